/*
 * Lists price-list rows of IDType 'A' under the title "Slevy" and opens each in a tabbed editor.
 * The query controller turns each row into display columns: name or ID, the date range, and the
 * base list with its percentage. The detail host adds Detail, price and quantity-discount tabs
 * only once a DAO has loaded, and it titles itself from that DAO. The list, the tabs and the
 * detail form share the actionOptions key for their form options.
 */
package cz.zalnevia.magent.price

import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailLayoutNew
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew
import cz.zalnevia.magent.fragmentnew.addFormOptionsKey
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

const val actionOptions = "ActionListOptions"

class FragmentActionListNew : FragmentListNew<FragmentActionListNew.QC>() {
    override var mTitle: String? = "Slevy"
    override var mDataClass: Class<QC>? = QC::class.java
    override var mCtxDetailEditor: Class<*>? = FragmentActionDetail::class.java
    override var mFormOptionsKey: String? = actionOptions

    class QC : MAQueryController<DaoLiveData>() {
        override val mDaoClass = DaoAction::class.java
        override var mTable = "tblPriceList"
        /**
         * The date range is shortened by SQLite strftime. When both dates share month and year,
         * the output is "dd.-dd.mm.yyyy"; when they share only the year, it is
         * "dd.mm.-dd.mm.yyyy". A missing date makes both comparisons null, so that case falls to
         * ELSE, which prints '(žádný)' for the missing side. _text3 appends " - N%" only when
         * Coefficient is non-null, because concatenating a null gives null and ifnull then turns
         * it into ''. The backslashes keep $AND_EXP$ a literal rather than a Kotlin template.
         */
        override val mQuery = "select p.sqlite_rowid as _id, p.IDPriceList as id, p.IDPriceList as _ARGS_IDPriceList,\n" +
                "COALESCE(p.Name,p.IDPriceList) as _text0,\n" +
                "'ID: '||p.IDPriceList as _text2,\n" +
                "CASE\n" +
                "\tWHEN strftime('%m.%Y',p.DateStart)=strftime('%m.%Y',p.DateEnd) THEN strftime('%d.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)\n" +
                "\tWHEN strftime('%Y',p.DateStart)=strftime('%Y',p.DateEnd) THEN strftime('%d.%m.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)\n" +
                "\tELSE coalesce(strftime('%d.%m.%Y',p.DateStart),'(žádný)') || '-' || coalesce(strftime('%d.%m.%Y',p.DateEnd),'(žádný)') END AS _text1,\n" +
                "ifnull(ifnull(b.Name,p.IDPriceListBase),'') || ifnull(' - ' || p.Coefficient||'%','') as _text3\n" +
                "from tblPriceList p left join tblPriceList b on p.IDPriceListBase=b.IDPriceList\n" +
                "where p.IDType='A' \$AND_EXP\$"
        override val mSearchByDescriptor = "ID Ceníku:p.IDPriceList;Název:p.Name;Poznámka:p.Comment"
        override val mOrderByDescriptor =
                "Název:p.Name:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;" +
                "ID:p.IDPriceList:p.IDPriceList:p.IDPriceList;"
    }

    class FragmentActionDetail : FragmentViewPagerNew.TabLayout<FragmentActionDetail.DS>() {
        override var mCommands: IntArray? = FragmentBaseNew.getStdCommandsEmpty()
        override var mDataClass: Class<DS>? = DS::class.java

        class DS : MADataSet<DaoAction>() {
            override var mTable = "tblPriceList"
            override val mDaoClass = DaoAction::class.java
        }

        override fun onAddTabs() {
            // Without a loaded DAO, no tabs are added.
            mData.dao ?: return
            // The key is added to mArgs before the tabs are built, so all three tabs receive it
            // through the same Bundle.
            mArgs.addFormOptionsKey(actionOptions)
            mAdapter.setTabs(arrayListOf(
                    FragmentViewPagerNew.TabInfo("Detail",FragmentDetail::class.java,mArgs),
                    FragmentViewPagerNew.TabInfo("Ceny",FragmentPriceProductListNew::class.java,mArgs),
                    FragmentViewPagerNew.TabInfo("Množstevní\nslevy",FragmentPriceDiscountListNew::class.java,mArgs)
            ))
        }

        override fun updateUI(enabled: Boolean) {
            if ( enabled ) {
                // The title falls back to the ID when the name is null. The title is refreshed
                // only when enabled is true.
                mData.dao?.let { mTitle = Db.ifnull(it.mName,it.mIDPriceList); mSubTitle = it.mComment }
            }
            super.updateUI(enabled)
        }

        /**
         * The ID field's query counts rows that reference this IDPriceList in tblPriceListDetail
         * and in tblPriceListDiscount, and binds the ID to both placeholders. The base price list
         * can be chosen only from rows of IDType 'P'. The #getCurrency tokens in the labels are
         * resolved through mProperties.
         */
        class FragmentDetail : FragmentDetailLayoutNew<DS>(
            "edit:ID:IDPriceList::roif select (select count(sqlite_rowid) from tblPriceListDetail where IDPriceList=?) + (select count(sqlite_rowid) from tblPriceListDiscount where IDPriceList=?);" +
            "edit:Název:Name:Název akce;" +
            "chkdate:Začátek:DateStart:Datum začátku akce;" +
            "chkdate:Konec:DateEnd:Datum konce akce;" +
            "list:Základní\nceník:IDPriceListBase:Vyberte základní ceník:select IDPriceList as _id, Name as Name from tblPriceList where IDType='P';" +
            "edit:Sleva %:Coefficient:Sleva v procentech;" +
            "edit:Sleva #getCurrency:Offset:Sleva v #getCurrency;" +
            "edit:Popis:Comment:Místo pro popis akce:lines 3;"
        ){
            override var mCommands: IntArray? = FragmentBaseNew.getStdCommandsEditDelete()
            override var mFormOptionsKey: String? = actionOptions
            /**
             * Maps the #getCurrency token used in the form spec to the property below.
             */
            override val mProperties = arrayOf("#getCurrency" to ::getCurrency)

            /**
             * Uses the action's own currency when it has one, otherwise MAgentApp.getCurrency().
             */
            val getCurrency: String get() = Db.ifnull(mData.dao?.mIDCurrency, MAgentApp.getCurrency())
        }
    }
}
