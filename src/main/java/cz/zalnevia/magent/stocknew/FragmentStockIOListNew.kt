/*
 * A list of stock movement documents from tblStockIO, filtered by a fixed movement type taken from
 * the subclass, by a state chosen in one spinner and by a stock chosen in another. QC runs the
 * list query and, in the background, also opens a cursor of stocks of type 'L' for the stock
 * spinner. When the data completes, initView binds that cursor, sets both spinner selections by
 * hand and only then attaches the listeners. Each selection writes the state or stock into mArgs
 * and reloads the list. A negative item position creates a new pending document after confirmation
 * and opens the detail editor, while existing documents open only while the pending state is
 * shown.
 */
package cz.zalnevia.magent.stocknew

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.SimpleCursorAdapter
import android.widget.Spinner
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.navigateToActivity
import cz.zalnevia.magent.bundleFor
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.IDGenerator
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.setArglSqlid
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.stock.DaoStockBase
import cz.zalnevia.magent.stock.DaoStockIo
import cz.zalnevia.magent.stock.getArgsIDStock
import cz.zalnevia.magent.stock.getArgsState
import cz.zalnevia.magent.stock.getArgsType
import cz.zalnevia.magent.stock.setArgsIDDoc
import cz.zalnevia.magent.stock.setArgsIDStock
import cz.zalnevia.magent.stock.setArgsState
import cz.zalnevia.magent.stock.setArgsType

/**
 * mType is written into the arguments as the movement type to filter on, and mTitle is also used
 * as the prefix of new document labels.
 */
abstract class FragmentStockIOListNew(val mType: String, override var mTitle: String?) : FragmentListNew<FragmentStockIOListNew.QC>(R.layout.stockio_list_new), AdapterView.OnItemSelectedListener {
    override var mDataClass: Class<QC>? = QC::class.java
    override var mCtxDetailEditor: Class<*>? = FragmentStockIODetailNew::class.java
    override var mPersistentKey: String? = "stockio_list"
    lateinit var mSpinState: Spinner
    lateinit var mSpinStock: Spinner
    lateinit var mStockAdapter: SimpleCursorAdapter

    /**
     * The query controller holds the list data and also a separate cursor of stocks that feeds the
     * stock spinner.
     */
    class QC : MAQueryController<DaoLiveData>() {
        var mCursorStock: Cursor? = null
        override var mTable = "tblOrder"
        /**
         * Each ${"$"} yields a literal dollar sign, so the query keeps $…$ tokens for the
         * controller, and the _ARGS_ aliases match the argument names that the WHERE clause
         * filters by.
         */
        override val mQuery = """SELECT s.sqlite_rowid AS _id,
s.IDStock as _ARGS_IDStock, s.IDDoc as _ARGS_IDDoc,s.Label as _ARGS_Label,s.Type as _ARGS_Type,s.State as _ARGS_State,s.Date as _ARGS_Date,s.Comment as _ARGS_Comment,
s.IDDoc AS _text0,
strftime(${"$"}DATEFMT${"$"},s.Date) as _text2,
COALESCE(s.Label,'') AS _text1,
s.Comment as _text3
from tblStockIO s
where s.Type=${"$"}_ARGS_Type${"$"} and IDStock=${"$"}_ARGS_IDStock${"$"} and State=${"$"}_ARGS_State${"$"} ${"$"}AND_EXP${"$"}
order by Date desc
"""
        /**
         * Semicolon-separated label:column pairs give three searchable columns.
         */
        override val mSearchByDescriptor = "ID Převodu:s.IDDoc;Označení:s.Label;Poznámka:s.Comment"
        override suspend fun doInBackground() {
            super.doInBackground()
            // The null check keeps the stock cursor from being reopened when doInBackground runs
            // again, so it stays open until onCleared.
            if (mCursorStock == null)
                // The columns are aliased _id and Name for the spinner adapter, and column 0 is
                // what onItemSelected reads back as IDStock.
                mCursorStock = Db.getCursor("""select s.IDStock as _id, s.Label as Name
from tblStock s where s.Type = 'L'""")
        }

        // The controller outlives a rotation, so its stock cursor is closed only when it is cleared.
        override fun onCleared() {
            super.onCleared()
            mCursorStock?.close()
            mCursorStock = null
        }
    }

    /**
     * The type is set after the base init, so the query always filters by this subclass's movement
     * type, and the base result is returned unchanged.
     */
    override fun initArgs(args: Bundle): Boolean {
        return super.initArgs(args).also {
            setArgsType(mData.mArgs, mType)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The spinners are found here but filled only after mData completes, because the stock
        // cursor is created in doInBackground.
        return super.onCreateView(inflater, container, savedInstanceState)?.apply {
            mSpinState = findViewById<View>(R.id.state) as Spinner
            mSpinStock = findViewById<View>(R.id.stock) as Spinner
            mData.onComplete {
                initView()
            }
        }
    }

    override fun isActionEnabled(actionId: Int): Boolean {
        return when (actionId) {
            // Action 21 is enabled only while the list shows pending documents.
            21 -> getArgsState(mData.mArgs)==DaoStockBase.STOCK_STATE_PENDING
            else -> super.isActionEnabled(actionId)
        }
    }

    override fun onItemSelect(position: Int, args: Bundle?): Boolean {
        if (position < 0) {
            // The ID is generated before the dialog opens, using a prefix chosen by type, e.g. the
            // IN operation gives "SIN" followed by the pattern, and any other type gives "UNK".
            var idDoc = IDGenerator.getNewID("tblStockIO", "IDDoc",
                    when(mType) {
                        DaoStockBase.STOCK_OPERATION_IN -> "SIN"
                        DaoStockBase.STOCK_OPERATION_OUT -> "SOUT"
                        DaoStockBase.STOCK_OPERATION_INVENTORY -> "INV"
                        else -> "UNK"
                    } + "#Y2#A3#J3", null)
            // Only inventory titles show the generated ID.
            val s = if (mType == DaoStockBase.STOCK_OPERATION_INVENTORY) "Nová $mTitle '$idDoc'" else "Nové $mTitle"
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                    .setTitle(s)
                    .setMessage("Chcete vytvořit nový skladový pohyb?")
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        DaoStockIo().apply {
                            // The qualified this@ is needed because inside apply mArgs and mTitle
                            // would otherwise resolve on the DAO, and the plain mType two lines
                            // down is the DAO's own field, filled from the args that initArgs set.
                            mIDStock = getArgsIDStock(this@FragmentStockIOListNew.mArgs)
                            mIDDoc = idDoc
                            mType = getArgsType(this@FragmentStockIOListNew.mArgs)
                            // New documents start as pending, so they match the default state
                            // filter and can be opened from the list.
                            mState = DaoStockBase.STOCK_STATE_PENDING
                            mLabel = "${this@FragmentStockIOListNew.mTitle} $idDoc"
                            mDate = SQLiteDateTime.getNowDateTime()
                            mComment = "Vytvořil: ${MAgentApp.userName}"
                            // The record is stored before navigating, and its mSqlid is then
                            // passed to the detail screen along with the new document ID.
                            replace()
                            navigateToActivity(appCompatActivity,this@FragmentStockIOListNew, FragmentStockIODetailNew::class.java, bundleFor(this@FragmentStockIOListNew.mArgs, "_ARGS_IDStock").apply {
                                setArgsIDDoc(this, idDoc)
                                setArglSqlid(this, mSqlid)
                            })
                        }
                    }
                    .create().show()
            return true
        }
        // Completed documents are not opened, and false is returned for them.
        return if (getArgsState(mData.mArgs)==DaoStockBase.STOCK_STATE_PENDING)
            super.onItemSelect(position, args)
        else
            false
    }


    fun initView() {
        mStockAdapter = SimpleCursorAdapter(
                activity,
                android.R.layout.simple_spinner_item,
                mData.mCursorStock,
                FragmentBaseNew.columns,
                FragmentBaseNew.to,
                0)
        mStockAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mSpinStock.setAdapter(mStockAdapter)

        // The handler is called directly for both spinners before the listeners are attached, so
        // the state and stock arguments are seeded and the list loads once per spinner.
        mSpinState.setSelection(0)
        onItemSelected(mSpinState, null, 0, 0)
        mSpinStock.setSelection(0)
        onItemSelected(mSpinStock, null, 0, 0)

        mSpinState.setOnItemSelectedListener(this)
        mSpinStock.setOnItemSelectedListener(this)
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val qc = mData
        when (parent.id) {
            R.id.state -> qc.mArgs.apply {
                // Position 0 means pending and any other position means completed, and
                // invalidating the menu makes isActionEnabled run again for the new state.
                setArgsState(this, if (position==0) DaoStockBase.STOCK_STATE_PENDING else DaoStockBase.STOCK_STATE_COMPLETED)
                appCompatActivity.invalidateOptionsMenu()
            }
            R.id.stock -> qc.mCursorStock?.let {
                // If the cursor cannot reach the position, the stock argument keeps its previous
                // value, but the list is still reloaded.
                if (it.moveToPosition(position))
                    setArgsIDStock(qc.mArgs, it.getString(0))
            }
        }
        // Every selection reloads the list, even when the value did not change.
        reloadContent()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        MAgentApp.nop()
    }
}
