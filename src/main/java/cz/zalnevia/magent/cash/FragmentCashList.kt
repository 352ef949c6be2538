/*
 * Lists cash registers from tblCash and starts the creation of new ones. The nested QC controller
 * supplies the list query, which maps columns onto the _id and _text0 to _text3 slots and fills
 * missing currencies from a default kept in its args. A negative position in onItemSelect goes to
 * startNewCash. It first checks DaoCash.checkIfCanAppend, then inserts either at once or after a
 * currency is picked. insertCash stores the new record and opens FragmentCashHeader on it in edit
 * mode.
 */
package cz.zalnevia.magent.cash

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.core.execWithMAgentException
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.sql.MAQueryController

class FragmentCashList : FragmentListView<FragmentCashList.QC>() {
    companion object {
        /**
         * This is the same key the Bundle.argsDefaultCurrency property uses, and the one the
         * query's $ARGS_DefaultCurrency$ placeholder names.
         */
        const val ARGS_DefaultCurrency = "ARGS_DefaultCurrency"
        val cashListConfig =
            ModuleConfig(FragmentCashList::class.java, "Forms\\main_frame\\FormAccess8")
        private fun insertCash(
            activity: AppCompatActivity,
            idCurrency: String) {
            val args = Bundle()
            val cash = DaoCash.createFor(idCurrency)
            // The record is stored before the editor starts, so the header editor opens on an
            // existing row identified by mSqlid.
            cash.replace()
            args.putLong("sqlite_rowid", cash.mSqlid)
            args.putBoolean("editable", true)
            args.putBoolean("edit_mode", true)
            ActivityFragmentHost.startActivity(activity, FragmentCashHeader::class.java, args)
        }

        fun startNewCash(activity: AppCompatActivity, viewModel: ViewModel, idCurrency: String?) {
            if (DaoCash.checkIfCanAppend(activity))
                // Both insert paths, direct and after currency selection, run inside
                // execWithMAgentException with the same activity.
                execWithMAgentException(activity) {
                    if (idCurrency == null)
                        // With no currency given, the insert runs only from the selection callback,
                        // so no cash record is written until a currency is picked.
                        DaoCurrency.selectCurrency(activity) { idCurrency ->
                            insertCash(activity, idCurrency)
                        }
                    else insertCash(activity, idCurrency)
                }
        }
    }
    override var mDataClass: Class<QC>? = QC::class.java
    override var mfItemContextMenu: Boolean = true
    /**
     * New items are edited in the header form, while existing items open their detail list.
     */
    override var mCtxAppendEditor: Class<*>? = FragmentCashHeader::class.java
    override var mCtxDetailEditor: Class<*>? = FragmentCashDetailList::class.java
    override var mPersistentKey: String? = "cash_list_position"
    override var mTitle: String? = "Pokladny"
    override fun onItemSelect(position: Int, args: Bundle?, editor: Class<*>?): Boolean {
        // a negative position starts creating a new cash
        if (position < 0) {
            startNewCash(getAppCompatActivity(this), mData, null)
            return true
        }
        return super.onItemSelect(position, args, editor)
    }
    class QC : MAQueryController<DaoCash>() {
        override var mTable: String = "tblCash"
        override fun initFromArgs(args: Bundle) {
            super.initFromArgs(args)
            // This is set after super.initFromArgs, so mArgs carries the current default currency
            // whenever the query is built.
            mArgs.argsDefaultCurrency = DaoCurrency.getDefaultCurrency()
        }
        override val mDaoClass: Class<DaoCash> = DaoCash::class.java
        /**
         * A row with Credit and IDCurrency both null lists a Credit of 0 and the default currency.
         * _text3 is a quoted literal whose $FormatMoneyN and $FormatCurrency markers refer to the
         * Credit and IDCurrency aliases defined above it.
         */
        override val mQuery: String =
            "SELECT sqlite_rowid AS _id,IDCash AS ARGS_IDCash,IDCurrency as ARGS_IDCurrency,\n" +
                    "Name AS _text0,\n" +
                    "Comment AS _text1,\n" +
                    "IDCash AS _text2,\n" +
                    "coalesce(Credit,0) as Credit,\n" +
                    "coalesce(IDCurrency,\$ARGS_DefaultCurrency\$) as IDCurrency,\n" +
                    "'\$FormatMoneyN(Credit) \$FormatCurrency(IDCurrency)' AS _text3\n" +
                    "FROM tblCash c"
        /**
         * Semicolon-separated label:column pairs make Name and IDCurrency searchable.
         */
        override val mSearchByDescriptor: String =
            "Název:Name;Měna:IDCurrency"
    }
}
