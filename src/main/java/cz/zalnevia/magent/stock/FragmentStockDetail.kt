/*
 * Builds a tabbed detail screen for one stock record read from tblStock. The DS data set loads
 * DaoStock rows, and the init block registers print, e-mail and save commands that all act on the
 * currently loaded DAO and do nothing when none is loaded. onToolbarUpdate copies the record's
 * title and comment into the toolbar. onAddTabs adds a form tab and a product-list tab that share
 * the same arguments, and the form tab refreshes the client address whenever the IDDoc field
 * changes.
 */
package cz.zalnevia.magent.stock

import androidx.lifecycle.LifecycleOwner
import cz.zalnevia.magent.R
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.fragment.FragmentDetailBase
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.printnew.PrintTraits
import cz.zalnevia.magent.sql.MADataSet

class FragmentStockDetail : FragmentViewPager.ScrollableTabLayout<FragmentStockDetail.DS>()
{
    /**
     * Ties the generic data set to the DaoStock class and the tblStock table, so mData.getDao() in
     * this fragment yields DaoStock.
     */
    class DS : MADataSet<DaoStock>()
    {
        override val mDaoClass = DaoStock::class.java
        override var mTable: String = "tblStock"
    }

    override var mDataClass: Class<DS>? = DS::class.java
    override var mFormOptionsKey: String? = "StockListOptions"

    init {
        // Each action returns true after calling execSuspend, whether or not a DAO was loaded.
        commands(*arrayOf(
            CommandActionItem(
                MAgentApp.CMD_PRINT,
                "Vytisknout doklad",
                R.drawable.printer_48,
                R.drawable.printer_48,
                action = { _, _ ->
                    execSuspend<Unit> {
                        mData.getDao()?.run {
                            // this@execSuspend hands the execSuspend receiver to the DAO routine,
                            // because inside run the plain this is the DAO.
                            printDocument(appCompatActivity, this@execSuspend,false)
                        }
                    }
                    true
                }
            ),
            Command(
                MAgentApp.CMD_EMAIL_AS_PDF,
                "Odeslat e-mailem jako PDF",
                action = { _, _ ->
                    execSuspend<Unit> {
                        mData.getDao()?.run {
                            // The PDF and HTML e-mail commands differ only in the eEmailKind
                            // argument; the save commands below follow the same pattern.
                            emailDocument(appCompatActivity, this@execSuspend,PrintTraits.eEmailKind.PDF,false, null, null)
                        }
                    }
                    true
                }
            ),
            Command(
                MAgentApp.CMD_EMAIL_AS_HTML,
                "Odeslat e-mailem jako HTML",
                action = { _, _ ->
                    execSuspend<Unit> {
                        mData.getDao()?.run {
                            emailDocument(appCompatActivity, this@execSuspend,PrintTraits.eEmailKind.Html,false, null, null)
                        }
                    }
                    true
                }
            ),
            Command(
                MAgentApp.CMD_SAVE_TO_PDF,
                "Uložit jako PDF",
                action = { _, _ ->
                    execSuspend<Unit> {
                        mData.getDao()?.run {
                            saveDocument(appCompatActivity, this@execSuspend,PrintTraits.eEmailKind.PDF,false)
                        }
                    }
                    true
                }
            ),
            Command(
                MAgentApp.CMD_SAVE_TO_HTML,
                "Uložit jako HTML",
                action = { _, _ ->
                    execSuspend<Unit> {
                        mData.getDao()?.run {
                            saveDocument(appCompatActivity, this@execSuspend,PrintTraits.eEmailKind.Html,false)
                        }
                    }
                    true
                }
            )

        ))
    }

    /**
     * Returns the loaded DAO so the caller can use it. With no record loaded it returns null and
     * leaves mTitle and mSubTitle as they were.
     */
    override fun onToolbarUpdate(): DaoStock?
    {
        mData.getDao()?.apply{
            // The qualifier is needed because inside apply an unqualified name would be looked up
            // on the DAO first.
            this@FragmentStockDetail.mTitle = title
            this@FragmentStockDetail.mSubTitle = mComment
            return this
        }
        return null
    }

    /**
     * The whole form is one literal of semicolon-separated cell specs. The info_client cell name
     * must match the key used in getCell below, or the address observer is never bound.
     */
    class FragmentDetail : FragmentDetailLayout<DS>("edit:IDSkladu:IDStock::roif " +
            "select count(sqlite_rowid) from tblStockDetail where IDStock=?;"+
            "edit:Název:Label:Název skladu;listf:Typ:Type:Typ Skladu:S Hlavní,L Mobilní,G Komisní,R Reklamace,P POS_Materiály,E Externí;"+
            "edit:Poznámka:Comment:Zadejte poznámku:lines 3;"+
            "chklookupn:Zákazník:IDDoc:Vyberte zákazníka:SELECT Name AS Name FROM tblClient WHERE IDClient=?:ClientListAll;" +
            "info_client:Adresa:lines 5")
    {
        override fun bindObservers(owner: LifecycleOwner) {
            super.bindObservers(owner)
            (getCell("info_client") as? FragmentDetailBase.CellInfo)?.apply {
                // The lambda reruns when IDDoc changes. It yields an empty string when there is no
                // DAO or no client.
                bindObserver(owner, arrayOf(DaoStockBase.IDDoc)) {
                    mData.getDao()?.client?.fullNameOnNewLine ?: ""
                }
            }
        }
    }

    /**
     * Both tabs receive the same mArgs.
     */
    override fun onAddTabs() {
        mAdapter.setTabs(arrayListOf(
            FragmentViewPager.TabInfo("Detail",FragmentDetail::class.java,mArgs),
            FragmentViewPager.TabInfo("Karty",FragmentStockProductList::class.java,mArgs)
        ))
    }
}
