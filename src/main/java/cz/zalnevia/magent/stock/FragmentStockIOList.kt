/*
 * Shows a list of stock movement documents from tblStockIO, filtered by a fixed operation type
 * plus a stock and a state picked in two spinners. The QC controller runs the list query and, in
 * the background, loads a cursor of type 'L' stocks for the stock spinner. When the controller
 * completes, initView builds the spinner adapter from that cursor and primes both filters. After
 * that, each spinner change writes into mData.mArgs and reloads the list. A negative item position
 * instead asks for confirmation, inserts a pending movement with a generated document ID and opens
 * it in FragmentStockIODetail.
 */
package cz.zalnevia.magent.stock

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.SimpleCursorAdapter
import android.widget.Spinner

import cz.zalnevia.magent.App
import cz.zalnevia.magent.R
import cz.zalnevia.magent.bundleFor
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.arglSqlid
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.IDGenerator
import cz.zalnevia.magent.extensions.navigateToDetail
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.sql.SQLiteDateTime

//*******************************************************************************************************************************
// FragmentStockIOList
//*******************************************************************************************************************************
abstract class FragmentStockIOList(val mType: String, override var mTitle: String?) : FragmentListView<FragmentStockIOList.QC>(R.layout.stockio_list_new), AdapterView.OnItemSelectedListener {

override var mDataClass: Class<QC>? = QC::class.java
override var mCtxDetailEditor: Class<*>? = FragmentStockIODetail::class.java
/**
 * This key is a literal in the abstract class, so every subclass, both inbound and inventory,
 * shares the same persistent key.
 */
override var mPersistentKey: String? = "stockio_list"

/**
 * The type is assigned after super.initArgs, so this subclass's fixed mType is the final value
 * whatever the base put there; the query's $ARGS_Type$ filter depends on it.
 */
override fun initArgs(args: Bundle) {
    super.initArgs(args)
    mData.mArgs.argsType = mType
}
//-------------------------------------------------------------------------------------------------------------------------------
lateinit var mStockAdapter: SimpleCursorAdapter
/**
 * Both spinners are lateinit and are only assigned in onCreateView when the inflated view is
 * non-null; using them earlier throws.
 */
lateinit var mSpinStock: Spinner
lateinit var mSpinState: Spinner
//-------------------------------------------------------------------------------------------------------------------------------
// QC - query controller
//-------------------------------------------------------------------------------------------------------------------------------
class QC : MAQueryController<DaoLiveData>() {
    /**
     * ARGS_* aliases carry each row's key fields, and _text0.._text3 are the display columns. The
     * $ARGS_Type$, $ARGS_IDStock$ and $ARGS_State$ tokens bind to the matching args, and $AND_EXP$
     * carries any extra search condition. A null Label shows as an empty string, and rows come
     * newest first.
     */
    override val mQuery: String="SELECT s.sqlite_rowid AS _id,\n"+
               "s.IDStock as ARGS_IDStock, s.IDDoc as ARGS_IDDoc,s.Label as ARGS_Label,s.Type as ARGS_Type,s.State as ARGS_State,s.Date as ARGS_Date,s.Comment as ARGS_Comment,\n"+
               "s.IDDoc AS _text0,\n"+
               "strftime(\$DATEFMT\$,s.Date) as _text2,\n"+
               "coalesce(s.Label,'') AS _text1,\n"+
               "s.Comment as _text3\n"+
               "from tblStockIO s\n"+
               "where s.Type=\$ARGS_Type\$ and IDStock=\$ARGS_IDStock\$ and State=\$ARGS_State\$ \$AND_EXP\$\n"+
               "order by Date desc\n"
    //------------
    override var mTable: String="tblStockIO"
    /**
     * Semicolon-separated label:column pairs; for example the third entry searches s.Comment.
     */
    override var mSearchByDescriptor: String="ID Převodu:s.IDDoc;Označení:s.Label;Poznámka:s.Comment"
    //------------
    var mCursorStock: Cursor?=null
    /**
     * The stock cursor is queried only while it is null, so reloads reuse the one cursor until
     * onCleared closes it.
     */
    override suspend fun doInBackground(): MATaskState {
        // _id is the IDStock and Name is the label. onItemSelected relies on column 0 being the
        // stock ID.
        if (mCursorStock==null) mCursorStock=Db.getCursor("select s.IDStock as _id, s.Label as Name\n"+
                                                          "from tblStock s where s.Type = 'L'")
        // After the stock cursor exists, the regular list query runs.
        return super.doInBackground()
    }//background
    // The controller outlives a rotation, so its stock cursor is closed only when it is cleared.
    override fun onCleared() {
        super.onCleared()
        mCursorStock?.close()
        // Clearing the field lets a later doInBackground reopen the cursor instead of reusing a
        // closed one.
        mCursorStock=null
    }//onCleared
}//class-QC
//-------------------------------------------------------------------------------------------------------------------------------
// onCreateView
//-------------------------------------------------------------------------------------------------------------------------------
override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val rv=super.onCreateView(inflater, container, savedInstanceState)
    if (rv!=null) {
        // The casts assume the layout's state and stock views are Spinners; any other view type
        // throws ClassCastException.
        mSpinState   =rv.findViewById<View>(R.id.state) as Spinner
        mSpinStock   =rv.findViewById<View>(R.id.stock) as Spinner
        //--------------------------------------------------------------------------------------
        mData.setOnComplete{
            initView()
        }//onComplete
    }//rv!=null
    return rv
}//onCreateView
//-------------------------------------------------------------------------------------------------------------------------------
// isActionEnabled
//-------------------------------------------------------------------------------------------------------------------------------
override fun isActionEnabled(actionId: Int): Boolean {
    return when (actionId) {
        // New movements can only be created while the list shows pending documents. A new row is
        // always pending, so it belongs to the list being shown.
        MAgentApp.CMD_NEW-> mData.mArgs.argsState==DaoStockBase.CompStockBase.STOCK_STATE_PENDING
        else -> super.isActionEnabled(actionId)
    }
}//isActionEnabled
//-------------------------------------------------------------------------------------------------------------------------------
// onItemSelect
//-------------------------------------------------------------------------------------------------------------------------------
override fun onItemSelect(position: Int, args: Bundle?, editor: Class<*>?): Boolean {
    // A negative position means a new movement was requested rather than an existing row.
    if (position<0) {
        //--------------------------------------------------------------------------------------
        // novy pohyb
        //--------------------------------------------------------------------------------------
        val IDDocNew=IDGenerator.getNewID("tblStockIO"
                                                                   ,DaoStockBase.CompStockBase.IDDoc
                                                                   ,(when (mType) {
                                                                        DaoStockBase.CompStockBase.STOCK_OPERATION_IN-> "SIN"
                                                                        DaoStockBase.CompStockBase.STOCK_OPERATION_OUT-> "SOUT"
                                                                        DaoStockBase.CompStockBase.STOCK_OPERATION_INVENTORY-> "INV"
                                                                        else-> "UNK"
                                                                    })+"#Y2#A3#J3"
                                                                   ,null)
        // Only the inventory title includes the generated ID.
        val TitleNew=(when (mType) {
            DaoStockBase.CompStockBase.STOCK_OPERATION_INVENTORY->"Nová $mTitle '$IDDocNew'"
            else-> "Nové $mTitle"
        })
        //--------------------------------------------------------------------------------------
        with (ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity(this))) {
            setTitle(TitleNew)
            setMessage("Chcete vytvořit nový skladový pohyb?")
            setNegativeButton(android.R.string.no, null)
            setPositiveButton(android.R.string.yes) { dialog, which ->
                val IDStock=mData.mArgs.argsIDStock
                // If no stock has been selected, confirming does nothing: no row is inserted and
                // nothing opens.
                if (!IDStock.isnull()) {
                    //--------------------------------------------------------------------------------------
                    // INSERT do DB tblStockIO
                    //--------------------------------------------------------------------------------------
                    val dao=DaoStockIo()
                    dao.mIDStock=IDStock
                    dao.mIDDoc=IDDocNew
                    dao.mType=mData.mArgs.argsType
                    dao.mState=DaoStockBase.CompStockBase.STOCK_STATE_PENDING
                    // The label joins the screen title and the new document ID, for example title
                    // "Inventura" and ID X give "Inventura X".
                    dao.mLabel="$mTitle $IDDocNew"
                    dao.mDate=SQLiteDateTime.nowDateTime
                    dao.mComment="Vytvořil: ${App.getUserName()}"
                    // replace() must run before navigation, because dao.mSqlid is read for the
                    // detail arguments below.
                    dao.replace()
                    //--------------------------------------------------------------------------------------
                    // navigateToDetail
                    //--------------------------------------------------------------------------------------
                    getAppCompatActivity(this@FragmentStockIOList).navigateToDetail(this@FragmentStockIOList,
                                     FragmentStockIODetail::class.java,
                                     mData.mArgs.bundleFor("ARGS_IDStock", "ARGS_Type", "ARGS_State")
                                        .apply { 
                                            argsIDDoc = IDDocNew
                                            arglSqlid = dao.mSqlid
                                        }//apply
                                    )
                }//IDStock notnull
            }
            create().show()
        }//with
        //--------------------------------------------------------------------------------------
        return true
    }//position<0
    // Non-negative positions, meaning existing rows, use the base behaviour with the configured
    // detail editor.
    return super.onItemSelect(position, args, editor)
}//onItemSelect
//-------------------------------------------------------------------------------------------------------------------------------
fun initView() {
    //--------------------------------------------------------------------------------------
    // mStockAdapter
    //--------------------------------------------------------------------------------------
    mStockAdapter= SimpleCursorAdapter(activity, android.R.layout.simple_spinner_item, mData.mCursorStock
                                       ,FragmentBase.columns,FragmentBase.to,0)
    mStockAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    mSpinStock.adapter=mStockAdapter
    //--------------------------------------------------------------------------------------
    // init selection update filter
    //--------------------------------------------------------------------------------------
    mSpinState.setSelection(0)
    onItemSelected(mSpinState, null, 0, 0)
    mSpinStock.setSelection(0)
    onItemSelected(mSpinStock, null, 0, 0)
    //--------------------------------------------------------------------------------------
    // OnItemSelectedListener
    //--------------------------------------------------------------------------------------
    mSpinState.onItemSelectedListener= this
    mSpinStock.onItemSelectedListener= this
    //--------------------------------------------------------------------------------------
}//initView
//-------------------------------------------------------------------------------------------------------------------------------
// onItemSelected onNothingSelected
//-------------------------------------------------------------------------------------------------------------------------------
override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
    // Both spinners share this listener, so the view id decides which filter changes.
    when (parent.id) {
        R.id.state-> {
            // Position 0 means pending and any other position means completed. The menu is
            // invalidated because isActionEnabled(CMD_NEW) depends on this state.
            mData.mArgs.argsState = if (position==0) DaoStockBase.CompStockBase.STOCK_STATE_PENDING else DaoStockBase.CompStockBase.STOCK_STATE_COMPLETED
            getAppCompatActivity(this).invalidateOptionsMenu()
        }
        R.id.stock-> {
            mData.mCursorStock?.let {
                // Spinner positions match cursor rows because the adapter is built on this cursor.
                // If the move fails, the previous stock ID stays.
                if (it.moveToPosition(position)) {
                    mData.mArgs.argsIDStock = it.getString(0)
                }
            }//mCursorStock
        }
    }//when
    // Every selection reloads the list, even when the id matched neither spinner.
    reloadContent(null)
}//OnItemSelected
//-------------------------------------------------------------------------------------------------------------------------------
override fun onNothingSelected(parent: AdapterView<*>?) {
    // With nothing selected, the filters stay as they were and no reload happens.
    MAgentApp.nop()
}//onNothingSelected
//-------------------------------------------------------------------------------------------------------------------------------
}//class-FragmentStockIOList
