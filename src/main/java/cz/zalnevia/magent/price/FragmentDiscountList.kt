/*
 * Lists discounts, which are price-list rows of type D, and edits them in a single-form detail. QC
 * supplies the list rows, search fields and sort options to FragmentListView. FragmentDetail is
 * the detail editor, loading one row through DS as a DaoDiscount.
 */
package cz.zalnevia.magent.price

import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

const val discountOptions = "DiscountOptions"

class FragmentDiscountList : FragmentListView<FragmentDiscountList.QC>() {

    override var mTitle: String? = "Slevy"
    override var mDataClass: Class<QC>? = QC::class.java

    override var mCtxDetailEditor: Class<*>? = FragmentDetail::class.java
    override var mFormOptionsKey: String? = "$discountOptions;Forms\\form_discount_list\\Options"

    class QC: MAQueryController<DaoLiveData>() {

        override var mTable = "tblPriceList"
        /**
         * In _text3, a null Coefficient drops the " - n%" suffix, leaving only the base price
         * list's name, or its ID when the base row is missing. ${'$'} yields a literal $AND_EXP$
         * rather than Kotlin interpolation.
         */
        override val mQuery = """select p.sqlite_rowid as _id, p.IDPriceList as id,coalesce(p.Name,p.IDPriceList) as _text0, 'ID: '||p.IDPriceList as _text2, p.Comment as _text1,ifnull(ifnull(b.Name,p.IDPriceListBase),'') || ifnull(' - ' || p.Coefficient||'%','') as _text3 from tblPriceList p left join tblPriceList b on p.IDPriceListBase=b.IDPriceList where p.IDType='D' ${'$'}AND_EXP$"""

        override val mSearchByDescriptor = "ID Slevy:p.IDPriceList;Název:p.Name;Poznámka:p.Comment"

        override val mOrderByDescriptor = "Název:p.Name:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;ID:p.IDPriceList:p.IDPriceList:p.IDPriceList;"


    }

    /**
     * Unlike the client-action form, the roif query counts only tblPriceListDetail rows.
     * Coefficient and Offset use editf rather than edit.
     */
    class FragmentDetail : FragmentDetailLayout<FragmentDetail.DS>(
            "edit:ID:IDPriceList::roif select count(sqlite_rowid) from tblPriceListDetail where IDPriceList=?;" +
            "edit:Název:Name" +
            ";list:Základní\nceník:IDPriceListBase:Vyberte základní ceník:" +
            "select IDPriceList as _id, Name as Name from tblPriceList where IDType='P'" +
            ";editf:Sleva %:Coefficient" +
            ";editf:Sleva:Offset" +
            ";edit:Popis:Comment:Místo pro poznámku:lines 3" +
            ";"){

        override var mDataClass: Class<DS>? = DS::class.java

        override var mFormOptionsKey: String? = "$discountOptions;Forms\\form_discount_list\\Options"

        override fun updateUI(enabled: Boolean) {
            if (enabled) {
                // Falls back to the ID when the discount has no name, and is applied before the
                // base updateUI.
                mData.getDao()?.let { dao ->
                    mTitle = dao.mName.ifnull(dao.mIDPriceList)
                    mSubTitle = dao.mComment
                }
            }
            super.updateUI(enabled)
        }

        class DS: MADataSet<DaoDiscount>() {
            override var mTable = "tblPriceList"
            override val mDaoClass = DaoDiscount::class.java
        }
    }
}
