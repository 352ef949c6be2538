/*
 * Lists price lists of type 'P', built by the QC query, and opens FragmentPriceDetail to edit one.
 * The detail host loads the row into DS, adds Detail, price and quantity-discount tabs that share
 * one argument bundle, and titles itself from the record. selectPriceList queries the same table
 * for a modal picker, stores the chosen position in FragmentOrderSettings and hands the chosen id
 * to a callback.
 */
package cz.zalnevia.magent.price

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.addFormOptionsKey
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.projectionNN
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.order.FragmentOrderSettings
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

import kotlin.math.min

class FragmentPriceList : FragmentListView<cz.zalnevia.magent.price.FragmentPriceList.QC>() {
    override var mTitle: String? = "Ceníky"
    override var mDataClass: Class<cz.zalnevia.magent.price.FragmentPriceList.QC>? = cz.zalnevia.magent.price.FragmentPriceList.QC::class.java
    override var mCtxDetailEditor: Class<*>? = cz.zalnevia.magent.price.FragmentPriceList.FragmentPriceDetail::class.java
    /**
     * Same key that onAddTabs adds to the detail tabs' arguments.
     */
    override var mFormOptionsKey: String? = cz.zalnevia.magent.price.priceListOptions

    class QC : MAQueryController<DaoLiveData>() {
        override var mTable = "tblPriceList"
        /**
         * Only IDType 'P' rows; the self join supplies the base list's name, falling back to
         * IDPriceListBase. For base Basic with Coefficient 10, _text3 reads 'Basic - 10%', and
         * just 'Basic' when Coefficient is null, since the concatenation turns null and ifnull
         * swaps in ''. The ${'$'} escapes keep $AND_EXP$ literal in the text.
         */
        override val mQuery = """select p.sqlite_rowid as _id, p.IDPriceList as ARGS_IDPriceList,
coalesce(p.Name,p.IDPriceList)  as _text0,
'ID: '||p.IDPriceList as _text2,
p.Comment as _text1,
ifnull(b.Name,p.IDPriceListBase) || ifnull(' - ' || p.Coefficient||'%','') as _text3
from tblPriceList p
left join tblPriceList b on p.IDPriceListBase=b.IDPriceList
where p.IDType='P' ${'$'}AND_EXP${'$'}"""
        override val mSearchByDescriptor="ID Ceníku:p.IDPriceList;Název:p.Name;Poznámka:p.Comment"
        override val mOrderByDescriptor= "Název:p.Name:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;ID:p.IDPriceList:p.IDPriceList:p.IDPriceList;"
    }

    class FragmentPriceDetail : FragmentViewPager.TabLayout<cz.zalnevia.magent.price.FragmentPriceList.FragmentPriceDetail.DS>() {
        /**
         * The host shows no commands of its own; edit and delete sit on the Detail tab.
         */
        override var mCommands: IntArray? = stdCommandsEmpty
        override var mDataClass: Class<cz.zalnevia.magent.price.FragmentPriceList.FragmentPriceDetail.DS>? = cz.zalnevia.magent.price.FragmentPriceList.FragmentPriceDetail.DS::class.java

        /**
         * With no record the pager gets no tabs. Each tab receives the same mArgs, already holding
         * the options key.
         */
        override fun onAddTabs() {
            if (mData.getDao() != null) {
                mArgs.addFormOptionsKey(cz.zalnevia.magent.price.priceListOptions)
                mAdapter.setTabs(arrayListOf(
                    FragmentViewPager.TabInfo(
                        "Detail",
                        cz.zalnevia.magent.price.FragmentPriceList.FragmentPriceDetail.FragmentDetail::class.java,
                        mArgs
                    ),
                    FragmentViewPager.TabInfo(
                        "Ceny",
                        cz.zalnevia.magent.price.FragmentPriceProductList::class.java,
                        mArgs
                    ),
                    FragmentViewPager.TabInfo(
                        "Množstevní\nslevy",
                        cz.zalnevia.magent.price.FragmentPriceDiscountList::class.java,
                        mArgs
                    )
                ))
            }
        }
        /**
         * The id stands in for a missing name; super.updateUI runs whether or not enabled is set,
         * after title and subtitle.
         */
        override fun updateUI(enabled : Boolean) {
            if (enabled) {
                val dao = mData.getDao()
                if (dao != null) {
                    mTitle = ifnull(dao.mName, dao.mIDPriceList);
                    mSubTitle = dao.mComment;
                }
            }
            super.updateUI(enabled)
        }

        /**
         * getDao on this dataset may be null, which onAddTabs and updateUI check first.
         */
        class DS : MADataSet<DaoPriceList>() {
            override var mTable = "tblPriceList"
            override val mDaoClass = DaoPriceList::class.java
        }

        /**
         * The id field carries a count query over tblPriceListDetail and tblPriceListDiscount for
         * the list; the base list picker offers only type 'P' lists, as the main list does.
         */
        class FragmentDetail : FragmentDetailLayout<DS>(
            "edit:ID:IDPriceList::roif select (select count(sqlite_rowid) from tblPriceListDetail where IDPriceList=?) + (select count(sqlite_rowid) from tblPriceListDiscount where IDPriceList=?);" +
                    "edit:Název:Name;" +
                    "list:Základní\nceník:IDPriceListBase:Vyberte základní ceník:select IDPriceList as _id, Name as Name from tblPriceList where IDType='P';" +
                    "edit:Sleva %:Coefficient:Sleva v procentech;" +
                    "edit:Sleva #getCurrency:Offset:Sleva v #getCurrency;" +
                    "edit:Popis:Comment:Místo pro poznámku::lines 3;"
        ) {
            override var mCommands: IntArray? = stdCommandsEditDelete

            /**
             * Ties the #getCurrency token in the layout spec and labels to the property below.
             */
            override val mProperties = arrayOf("#getCurrency" to this::getCurrency)
            /**
             * The record's mIDCurrency, with the default currency as the ifnull fallback when
             * there is no record or no currency.
             */
            @Suppress("unused") // voláno z mProperties
            val getCurrency:String
                get() = ifnull(mData.getDao()?.mIDCurrency, cz.zalnevia.magent.currency.DaoCurrency.getDefaultCurrency())
        }
    }

    companion object {
        /**
         * Presents every type 'P' list, ordered by id, in a dialog that cannot be dismissed
         * outside its buttons; block gets the checked row's IDPriceList only on Vybrat, never on
         * Zrušit.
         */
        fun selectPriceList(activity: AppCompatActivity, idPriceListToPreselect : String?, block : (String) -> Unit) {
            val rows = EntityQuery.from("tblPriceList")
                    .where(EntityQuery.builder("IDType"), "P")
                    .orderBy("IDPriceList")
                    .selectStringArrays("IDPriceList", "Name")
            // Both projections come from the same rows, so index i names one price list in each.
            val priceListIds = rows.projectionNN(0)
            val priceListNames = rows.projectionNN(1)
            // An id not found gives -1, so nothing is checked. With 3 lists and a saved index of
            // 5, min gives 2, the last list.
            val idx = if (idPriceListToPreselect != null) {
                priceListIds.indexOf(idPriceListToPreselect)
            } else {
                // An empty table gives -1 here as well.
                min(priceListIds.size - 1, FragmentOrderSettings.lastPriceListSelected)
            }
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                    .setTitle("Vyberte ceník")
                    .setSingleChoiceItems(priceListNames.toTypedArray(), idx, null)
                    .setCancelable(false)
                    .setNegativeButton("Zrušit", null)
                    .setPositiveButton("Vybrat") { dialog, _ ->
                        val selectedIndex : Int = (dialog as AlertDialog).listView.checkedItemPosition
                        // Saved before the lookup, so a later call without a preselected id starts
                        // from this position.
                        FragmentOrderSettings.lastPriceListSelected = selectedIndex
                        // nothing is checked when the preselected index is out of range
                        priceListIds.getOrNull(selectedIndex)?.let { block(it) }
                    }
                    .create().show()
        }
    }
}
