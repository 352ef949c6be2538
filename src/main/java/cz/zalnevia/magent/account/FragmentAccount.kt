/*
 * Shows the accounts from tblAccount as a checkable list and lets the user add, open or delete
 * accounts. The fragment's data object is the query controller QC, which also holds the shared
 * OrderModelGlobal. Clicking a row or adding an account sets the current account on that model.
 * Changes posted to its detailLiveData come back through detailObserver, which either reloads or
 * repaints the list. Checked rows are tracked in mData, and updateUI shows the delete button only
 * while at least one row is checked.
 */
package cz.zalnevia.magent.account

import android.database.Cursor
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cz.zalnevia.magent.R
import cz.zalnevia.magent.getStringOrThrow
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.extensions.refreshDetailFragment
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.order.OrderModelGlobal
import cz.zalnevia.magent.sql.execOnWriterWithProgressAndTransaction
import cz.zalnevia.magent.sql.MAQueryController

class FragmentAccount()
    : FragmentRecyclerView<FragmentAccount.QC>(R.layout.fragment_accounts) {

    override var mCommands: IntArray? = stdCommandsEmpty
    override var mRowLayoutRes: Int = R.layout.fragment_account_card
    override var mPersistentKey: String? = "fragment_account_list"
    override var mDataClass: Class<QC>? = QC::class.java

    override var mTitle: String? = "Účty"

    /**
     * Vyvola refresh dat v attached fragmentech.
     */
    fun notifyMaster(fReload: Boolean) {
        // postValue delivers fReload to masterLiveData observers on the main thread, so this can
        // be called from any thread.
        mData.mOrderModel.masterLiveData.postValue(fReload)
    }

    // observer zmen v detailu
    val detailObserver = object : Observer<Boolean> {
        override fun onChanged(fReload: Boolean) {
            // True means rows may have been added or removed, so the query reruns. False only
            // rebinds the visible rows, keeping the cursor and scroll position.
            if (fReload) {
                reloadContent(null)
            } else {
                notifyVisibleItemsChanged()
            }
        }
    }

    override fun initFragmentData() {
        super.initFragmentData()

        // mOrderModel is lateinit in QC, so every later use of mData.mOrderModel (viewModel, row
        // clicks, notifyMaster, onDestroy) depends on this assignment having run.
        mData.mOrderModel = globalViewModelProvider.get(OrderModelGlobal::class.java)
        // The fragment is the lifecycle owner of this subscription, and onDestroy also removes the
        // observer explicitly.
        mData.mOrderModel.detailLiveData.observe(this, detailObserver)
    }

    override fun onDestroy() {
        mData.mOrderModel.detailLiveData.removeObserver(detailObserver)
        super.onDestroy()
    }

    val viewModel: OrderModelGlobal
        get() = mData.mOrderModel


    /*
     *
     ****************************************************************************************
     * UI
     ****************************************************************************************
     */

    lateinit var mFabNew: FloatingActionButton
    lateinit var mFabDelete: FloatingActionButton

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mFabNew = view.findViewById(R.id.fab_new)
        mFabNew.setOnClickListener {
        // The new account is made current before the reload, so the list keeps its position and
        // the detail side sees that account.
        DaoAccount.addAccount(getAppCompatActivity(fragment = this))
            { newAccount ->
                // vyvolam obnovu obsahu a nechavam vybraný item viditelný
                mData.mOrderModel.setCurrentAccount(newAccount)
                reloadContentAndPreservePosition()
            }
        }

        mFabDelete = view.findViewById(R.id.fab_delete)
        mFabDelete.setOnClickListener {
            deleteSelectedAccounts()
        }


        super.onViewCreated(view, savedInstanceState)  // DULEZITE!
    }

    fun deleteSelectedAccounts() {
        getAppCompatActivity(fragment = this).messageYesNo(
            "Odstranit"
            , "Opravdu chcete odstranit vybrané účty?"
            , handlerYes = {
                execOnWriterWithProgressAndTransaction(
                    "Odstraňuji vybrané účty..."
                    , { reloadContent(null) })
                    {
                        // Every tracked entry is visited and only the checked ones are deleted,
                        // all inside one write transaction. The reload callback runs afterwards
                        // even when nothing was checked.
                        mData.mCheckedItems.values.forEach {
                            if (it.checked) {
                                DaoAccount.deleteAccount(it.sqlid)  // rovnou odstranim entitu z DB
                            }
                        }
                    }
            }
        )
    }


    override fun updateUI(fDataWereChanged: Boolean) {
        super.updateUI(fDataWereChanged)
        setTitle(ifnull(viewModel.ifc.title))

        // fabs
        if (mData.getCntCheckedUnchecked().component1() > 0) {
            mFabNew.visibility = View.GONE;
            mFabDelete.visibility = View.VISIBLE;
        } else {
            mFabDelete.visibility = View.GONE
            mFabNew.visibility = View.VISIBLE
        }
    }

    override fun <VH : RecyclerView.ViewHolder> createViewHolder(layout: View): VH {
        // This cast is unchecked, so callers get an AccountViewHolder whatever VH they ask for.
        return AccountViewHolder(layout) as VH
    }


    inner class AccountViewHolder(layout: View) : RecyclerViewHolder(layout)
    , View.OnClickListener
    , CompoundButton.OnCheckedChangeListener
    {

        lateinit var mAccountName: String
        lateinit var mIdAccount: String

        var mCheck: CheckBox
        var mTextName: TextView
        var mTextPrice: TextView

        init {
            mCheck = layout.findViewById(R.id.check)
            mCheck.setOnCheckedChangeListener(this)

            mTextName = layout.findViewById(R.id.name)
            mTextPrice = layout.findViewById(R.id.price)

            layout.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val orderModel = mData.mOrderModel
            // mIdAccount comes from the last bindTo call. Setting it as current, together with
            // basketVisible, decides what the refreshed detail fragment shows.
            orderModel.setCurrentAccount(mIdAccount)

            orderModel.basketVisible = true
            getAppCompatActivity(fragment = this@FragmentAccount).refreshDetailFragment()
        }

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            // isChecked is not used; mData.toddleCheck is given the row's mId and mPosition.
            // updateUI(true) then re-evaluates which button is visible.
            mData.toddleCheck(mId, mPosition)
            updateUI(true)
        }

        override fun bindTo(crs: Cursor) {
            super.bindTo(crs)

            // These column names are the aliases produced by QC.mQuery and equal the companion
            // constants.
            mIdAccount = crs.getStringOrThrow("ARGS_IdAccount")
            mAccountName = crs.getStringOrThrow("ARGS_Name")

            mTextName.text = mAccountName
            mTextPrice.text = "unk,-"

        }
    }

    companion object {
        const val ARGS_IdAccount = "ARGS_IdAccount"
        const val ARGS_Name = "ARGS_Name"
    }

    class QC()
        : MAQueryController<DaoAccount>()
    {
        /**
         * viewModel hlavní aktivity
         */
        lateinit var mOrderModel: OrderModelGlobal


        /**
         * _id gives each row its identity for the list, and the ARGS_ aliases are the columns
         * bindTo reads.
         */
        override val mQuery = "select sqlite_rowid as _id,\n" +
                "ROWID as ARGS_IdAccount,\n" +
                "Name as ARGS_Name\n" +
                "from tblAccount"
        override val mDaoClass: Class<DaoAccount>
            get() = DaoAccount::class.java
        override var mTable: String = "tblAccount"
        /**
         * Rows get a two-state checkbox, whose state is kept in mData.mCheckedItems and read by
         * deleteSelectedAccounts and updateUI.
         */
        override var meCheckableState = eCheckableState.CHECKBOX2STATE
    }

}
