/*
 * Shows one stock record as a tabbed screen. DS ties the tblStock table to DaoStock rows. The init
 * block registers print, email and save commands that run on the loaded dao through
 * daoExecOnBackground. The toolbar title and subtitle come from that dao. Both tabs get the same
 * mArgs, and the nested FragmentDetail builds its form from a spec string.
 */
package cz.zalnevia.magent.stocknew

import androidx.lifecycle.LifecycleOwner

import cz.zalnevia.magent.R
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailLayoutNew
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.stock.DaoStock
import cz.zalnevia.magent.stock.DaoStockBase

class FragmentStockDetailNew: FragmentViewPagerNew.ScrollableTabLayout<FragmentStockDetailNew.DS>() {
    /**
     * The dataset type shared by this screen and its FragmentDetail tab, reading tblStock rows as
     * DaoStock objects.
     */
    class DS: MADataSet<DaoStock>() {
        override var mTable = "tblStock"
        override val mDaoClass: Class<DaoStock> = DaoStock::class.java
    }
    override var mDataClass: Class<DS>? = DS::class.java

    init {
        // Each action does nothing when no dao is loaded, and each returns true however the
        // background call turns out; the boolean argument picks PDF when true and HTML when false.
        commands(
                FragmentBaseNew.CommandActionItem(32, "Vytisknout doklad", R.drawable.printer_48, R.drawable.printer_48, menuAction = { _, _ ->
                    mData.daoExecOnBackground(appCompatActivity) { mData.dao?.printDoc(appCompatActivity) }
                    true
                }),
                FragmentBaseNew.Command(46, "Odeslat e-mailem jako PDF", menuAction = { _, _ ->
                    mData.daoExecOnBackground(appCompatActivity) { mData.dao?.emailDoc(appCompatActivity, true, null, null) }
                    true
                }),
                FragmentBaseNew.Command(47, "Odeslat e-mailem jako HTML", menuAction = { _, _ ->
                    mData.daoExecOnBackground(appCompatActivity) { mData.dao?.emailDoc(appCompatActivity, false, null, null) }
                    true
                }),
                FragmentBaseNew.Command(44, "Uložit jako PDF", menuAction = { _, _ ->
                    mData.daoExecOnBackground(appCompatActivity) { mData.dao?.saveDoc(appCompatActivity, true) }
                    true
                }),
                FragmentBaseNew.Command(45, "Uložit jako HTML", menuAction = { _, _ ->
                    mData.daoExecOnBackground(appCompatActivity) { mData.dao?.saveDoc(appCompatActivity, false) }
                    true
                }),
        )
    }

    override fun updateToolbar() {
        // When no dao is loaded, mTitle and mSubTitle keep their earlier values; they are set
        // before super.updateToolbar() runs.
        mData.dao?.also { mTitle = it.title; mSubTitle = it.mComment }
        super.updateToolbar()
    }

    override fun onAddTabs() {
        // Both tabs get the same mArgs.
        mAdapter.setTabs(arrayListOf(
                FragmentViewPagerNew.TabInfo("Detail", FragmentDetail::class.java, mArgs),
                FragmentViewPagerNew.TabInfo("Karty", cz.zalnevia.magent.stocknew.FragmentStockProductListNew::class.java, mArgs)
        ))
    }

    /**
     * Each semicolon-separated entry in the spec describes one cell, and its colon-separated
     * fields include SQL lookups that take a bound parameter.
     */
    class FragmentDetail: cz.zalnevia.magent.fragmentnew.FragmentDetailLayoutNew<DS>("edit:IDSkladu:IDStock::roif select count(sqlite_rowid) from tblStockDetail where IDStock=?;edit:Název:Label:Název skladu;listf:Typ:Type:Typ Skladu:S Hlavní,L Mobilní,G Komisní,R Reklamace,P POS_Materiály,E Externí;edit:Poznámka:Comment:Zadejte poznámku:lines 3;chklookupn:Zákazník:IDDoc:Vyberte zákazníka:SELECT Name AS Name FROM tblClient WHERE IDClient=?:ClientListAll;info_client:Adresa:lines 5") {
        override fun bindObservers(owner: LifecycleOwner) {
            super.bindObservers(owner)
            (getCell("info_client") as FragmentDetailBaseNew.CellInfo?)?.bindObserver(owner, DaoStockBase.IDDoc) { mData.dao?.client?.fullNameOnNewLine ?: "" }
        }
    }
}
