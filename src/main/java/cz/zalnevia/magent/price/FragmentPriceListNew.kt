/*
 * Lists ordinary price lists (tblPriceList rows with IDType 'P') and opens one in a tabbed detail.
 * FragmentPriceListNew runs QC, and choosing a row opens FragmentPriceDetail, which loads a
 * DaoPriceList through DS. Once that row is present, the detail builds three tabs (the edit form,
 * prices and quantity discounts), all given the same mArgs tagged with priceListOptions. The
 * nested FragmentDetail form fills its #getCurrency placeholders from the loaded row's currency.
 */
package cz.zalnevia.magent.price

import androidx.appcompat.app.AppCompatActivity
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

class FragmentPriceListNew : FragmentListNew<FragmentPriceListNew.QC>() {
    override var mTitle = "Ceníky"

    override var mDataClass = QC::class.java

    override var mCtxDetailEditor: Class<*> = FragmentPriceDetail::class.java

    override var mFormOptionsKey = priceListOptions

    class QC : MAQueryController<DaoLiveData>() {
        override var mTable = "tblPriceList"

        /**
         * Unlike the discount query, _text3 has no outer ifnull. When both b.Name and
         * IDPriceListBase are null, SQLite's || makes the whole column null. A null Coefficient
         * only drops the ' - n%' suffix.
         */
        override val mQuery: String
            get() = """select p.sqlite_rowid as _id, p.IDPriceList as id, p.IDPriceList as _ARGS_IDPriceList,
COALESCE(p.Name,p.IDPriceList)  as _text0,
'ID: '||p.IDPriceList as _text2,
p.Comment as _text1,
ifnull(b.Name,p.IDPriceListBase) || ifnull(' - ' || p.Coefficient||'%','') as _text3
from tblPriceList p
left join tblPriceList b on p.IDPriceListBase=b.IDPriceList
where p.IDType='P' ${'$'}AND_EXP${'$'}"""

        override val mSearchByDescriptor = "ID Ceníku:p.IDPriceList;Název:p.Name;Poznámka:p.Comment"

        override val mOrderByDescriptor = "Název:p.Name:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;ID:p.IDPriceList:p.IDPriceList:p.IDPriceList;"
    }

    class FragmentPriceDetail : FragmentViewPagerNew.TabLayout<FragmentPriceDetail.DS>() {
        override var mCommands = FragmentBaseNew.stdCommandsEmpty

        override var mDataClass = DS::class.java

        class DS : MADataSet<DaoPriceList>() {
            override var mTable = "tblPriceList"

            override val mDaoClass = DaoPriceList::class.java
        }

        override fun onAddTabs() {
            // Tabs are added only after the DAO has loaded. The options key is put into mArgs
            // before the three TabInfo entries are built with that same mArgs.
            mData.dao?.let {
                addFormOptionsKey(mArgs, priceListOptions)
                mAdapter.setTabs(arrayListOf(
                    FragmentViewPagerNew.TabInfo("Detail", FragmentDetail::class.java, mArgs),
                    FragmentViewPagerNew.TabInfo("Ceny", FragmentPriceProductListNew::class.java, mArgs),
                    FragmentViewPagerNew.TabInfo("Množstevní\nslevy", FragmentPriceDiscountListNew::class.java, mArgs)
                ))
            }
        }

        /**
         * As in the discount detail, the title falls back to the ID when Name is null and is set
         * before the base update.
         */
        override fun updateUI(enabled: Boolean) {
            if (enabled) {
                mData.dao?.let { dao ->
                    mTitle = Db.ifnull(dao.mName, dao.mIDPriceList)
                    mSubTitle = dao.mComment
                }
            }
            super.updateUI(enabled)
        }

        /**
         * The ID entry's count adds this list's rows in tblPriceListDetail and in
         * tblPriceListDiscount, and its query takes two ? parameters. The Offset entry's label and
         * hint contain #getCurrency, which mProperties resolves.
         */
        class FragmentDetail : FragmentDetailLayoutNew<DS>(
            "edit:ID:IDPriceList::roif select (select count(sqlite_rowid) from tblPriceListDetail where IDPriceList=?) + (select count(sqlite_rowid) from tblPriceListDiscount where IDPriceList=?);edit:Název:Name;list:Základní\nceník:IDPriceListBase:Vyberte základní ceník:select IDPriceList as _id, Name as Name from tblPriceList where IDType='P';edit:Sleva %:Coefficient:Sleva v procentech;edit:Sleva #getCurrency:Offset:Sleva v #getCurrency;edit:Popis:Comment:Místo pro poznámku::lines 3;",
            false) {
            override var mCommands = FragmentBaseNew.stdCommandsEditDelete

            override val mProperties = arrayOf(
                        "#getCurrency" to this::getCurrency
            )

            /**
             * Uses the list's own currency, or the default from MAgentApp.getCurrency() when that is
             * null.
             */
            val getCurrency: String get() = Db.ifnull(mData.dao?.mIDCurrency, MAgentApp.getCurrency())
        }
    }

    companion object {
        fun selectPriceList(activity: AppCompatActivity, block: (priceList: String?) -> Unit) {
        }
    }
}
