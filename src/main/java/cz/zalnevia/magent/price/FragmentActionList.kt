/*
 * Lists price-list rows of type 'A', titled "Slevy", and opens each one in a tabbed detail editor.
 * QC supplies the list SQL with its search and sort descriptors. The query aliases each row's id
 * as ARGS_IDPriceList, the same key that the Bundle extension argsIDPriceList uses.
 * FragmentActionDetail loads the row through DS and adds its three tabs only once a record exists.
 * It takes its toolbar text from the record. The field layout of FragmentDetail resolves its
 * #getCurrency token through the getCurrency property.
 */
package cz.zalnevia.magent.price

import cz.zalnevia.magent.addFormOptionsKey
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

import kotlin.reflect.KProperty0

class FragmentActionList : FragmentListView<FragmentActionList.QC >(){

    class QC : MAQueryController<DaoLiveData>() {
        override val mDaoClass=DaoPriceAction::class.java
        override var mTable:String="tblPriceList"
        /**
         * _text1 shortens the date range by what both dates share: the start shows only its day
         * when month and year match, day and month when only the year matches, and otherwise both
         * dates appear in full with '(žádný)' for a missing one. In _text3 the ' - ' coefficient
         * '%' suffix drops out when Coefficient is null, because concatenating null yields null.
         * ${'$'} keeps Kotlin from treating $AND_EXP$ as a string template.
         */
        override val mQuery=
            """select p.sqlite_rowid as _id, p.IDPriceList as id, p.IDPriceList as ARGS_IDPriceList,
coalesce(p.Name,p.IDPriceList) as _text0,
'ID: '||p.IDPriceList as _text2,
CASE
	WHEN strftime('%m.%Y',p.DateStart)=strftime('%m.%Y',p.DateEnd) THEN strftime('%d.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)
	WHEN strftime('%Y',p.DateStart)=strftime('%Y',p.DateEnd) THEN strftime('%d.%m.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)
	ELSE coalesce(strftime('%d.%m.%Y',p.DateStart),'(žádný)') || '-' || coalesce(strftime('%d.%m.%Y',p.DateEnd),'(žádný)') END AS _text1,
ifnull(ifnull(b.Name,p.IDPriceListBase),'') || ifnull(' - ' || p.Coefficient||'%','') as _text3
from tblPriceList p left join tblPriceList b on p.IDPriceListBase=b.IDPriceList
where p.IDType='A' ${'$'}AND_EXP$"""
        override val mSearchByDescriptor="ID Akce:p.IDPriceList;Název:p.Name;Poznámka:p.Comment"
        /**
         * The name ordering uses only the upper-cased first letter of Name.
         */
        override val mOrderByDescriptor="Název:p.Name:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;ID:p.IDPriceList:p.IDPriceList:p.IDPriceList;"
    }


    class FragmentActionDetail : FragmentViewPager.TabLayout<FragmentActionDetail.DS>() {
        class DS:MADataSet<DaoPriceAction>(){
            override var mTable: String="tblPriceList"
            override val mDaoClass=DaoPriceAction::class.java

        }

        /**
         * The ID field carries a query that sums the tblPriceListDetail and tblPriceListDiscount
         * rows for this price list; both '?' expect the same id.
         */
        class FragmentDetail :
            FragmentDetailLayout<DS>(
                    "edit:ID:IDPriceList::roif select (select count(sqlite_rowid) from tblPriceListDetail where IDPriceList=?) + " +
                        "(select count(sqlite_rowid) from tblPriceListDiscount where IDPriceList=?)"
                    +";edit:Název:Name:Název akce"
                    +";chkdate:Začátek:DateStart:Datum začátku akce"
                    +";chkdate:Konec:DateEnd:Datum konce akce"
                    +";list:Základní\nceník:IDPriceListBase:Vyberte základní ceník:select IDPriceList as _id, Name as Name from tblPriceList where IDType='P'"
                    +";edit:Sleva %:Coefficient:Sleva v procentech"
                    +";edit:Sleva #getCurrency:Offset:Sleva v #getCurrency"
                    +";edit:Popis:Comment:Místo pro popis akce:lines 3;"
            )
        {
            override val mProperties: Array<Pair<String, KProperty0<String>>> = arrayOf("#getCurrency" to ::getCurrency)

            override var mCommands:IntArray?=stdCommandsEditDelete
            override var mFormOptionsKey:String?="ActionOptions"

            val getCurrency:String get() =  ifnull(mData.getDao()?.mIDCurrency, DaoCurrency.getDefaultCurrency())

        }


        override var mCommands:IntArray?= stdCommandsEmpty

        override var mDataClass:Class<DS>? = DS::class.java
        override var mFormOptionsKey:String?="ActionOptions;Forms\\form_action_list\\Options"

        override fun onAddTabs() {
            // With no loaded record no tabs are added at all; the options key is added to mArgs
            // before the three tabs receive it.
            if (mData.getDao()==null) return

            mArgs.addFormOptionsKey("ActionOptions")
            mAdapter.setTabs(arrayListOf(
                FragmentViewPager.TabInfo("Detail", FragmentDetail::class.java,mArgs)
                ,FragmentViewPager.TabInfo("Ceny", FragmentPriceListPrices::class.java,mArgs)
                ,FragmentViewPager.TabInfo("Množstevní\nslevy", FragmentQuantityDiscountList::class.java,mArgs)
            ))
        }


        override fun updateUI(enabled:Boolean) {
            // run lets return@run skip the title update when no record is loaded, while
            // super.updateUI is still reached.
            if (enabled) run {
                val dao=mData.getDao() ?: return@run
                mTitle = ifnull(dao.mName,dao.mIDPriceList)
                mSubTitle = dao.mComment
            }
            super.updateUI(enabled)
        }




    }

    override var mTitle: String?="Slevy"


    override var mDataClass: Class<QC>? = QC::class.java

    override var mCtxDetailEditor: Class<*>? = FragmentActionDetail::class.java

    override var mFormOptionsKey: String? = "ActionOptions;Forms\\form_action_list\\Options"

}

const val actionOptions = "ActionOptions"
