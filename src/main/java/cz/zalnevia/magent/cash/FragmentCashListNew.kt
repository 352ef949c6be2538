/*
 * Lists every cash register in tblCash, opening FragmentCashHeaderNew to add one and
 * FragmentCashDetailListNew for a row's details. QC's query aliases IDCash and IDCurrency to the
 * same keys that the detail list reads as its arguments.
 */
package cz.zalnevia.magent.cash

import android.os.Bundle
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.sql.MAQueryController

class FragmentCashListNew : FragmentListNew<FragmentCashListNew.QC>() {

    override var mDataClass = QC::class.java
    protected override var mfItemContextMenu = true
    override var mCtxAppendEditor: Class<*> = FragmentCashHeaderNew::class.java
    override var mCtxDetailEditor: Class<*> = FragmentCashDetailListNew::class.java
    override var mPersistentKey = "cash_list_position"
    override var mTitle = "Pokladny"

    class QC : MAQueryController<DaoCash>() {
        override var mTable = "tblCash"
        override val mDaoClass = DaoCash::class.java
        /**
         * _text3 falls back to a credit of 0 and, when the currency is missing, to the
         * default-currency token; for example Credit 150 with IDCurrency 'EUR' gives '150 EUR'.
         */
        override val mQuery
            get() =
            """SELECT sqlite_rowid AS _id,IDCash AS _ARGS_IDCash,IDCurrency as _ARGS_IDCurrency,
Name AS _text0,
Comment AS _text1,
IDCash AS _text2,
COALESCE(Credit,0) || ' ' || COALESCE(IDCurrency,${'$'}_ARGS_DefaultCurrency${'$'}) AS _text3
FROM tblCash c"""
        override val mSearchByDescriptor = "Název:Name;Měna:IDCurrency"

        override fun initFromArgs(args: Bundle) {
            super.initFromArgs(args)
            // Runs after super, so the app currency overwrites any default currency already copied
            // into mArgs.
            mArgs.argsDefaultCurrency = MAgentApp.getCurrency()
        }
    }

    companion object {
        const val ARGS_DefaultCurrency = "_ARGS_DefaultCurrency"
    }
}
