/*
 * Lists discount price lists (tblPriceList rows with IDType 'D') and edits one in a detail form.
 * The list fragment runs the QC query, and its mCtxDetailEditor opens FragmentDetail, which loads
 * the row through DS as a DaoDiscount. Both fragments use the same discountListOptions key.
 */
package cz.zalnevia.magent.price

import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentDetailLayoutNew
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

const val discountListOptions = "DiscountListOptions"

class FragmentDiscountListNew : FragmentListNew<FragmentDiscountListNew.QC>() {
    override var mTitle = "Slevy"

    override var mDataClass = QC::class.java

    override var mCtxDetailEditor: Class<*> = FragmentDetail::class.java

    override var mFormOptionsKey = discountListOptions

    class QC : MAQueryController<DaoLiveData>() {
        override var mTable = "tblPriceList"

        /**
         * _text3 joins the base list's name, or its raw ID when the join finds no name, with the
         * coefficient. For example, base 'Základní' with Coefficient 10 gives 'Základní - 10%',
         * and a null Coefficient gives just 'Základní'. The outer ifnull turns a missing base into
         * ''. The ${'$'} escapes keep $AND_EXP$ literal instead of a Kotlin template.
         */
        override val mQuery: String
            get() = """select p.sqlite_rowid as _id, p.IDPriceList as id,COALESCE(p.Name,p.IDPriceList) as _text0, 'ID: '||p.IDPriceList as _text2, p.Comment as _text1,ifnull(ifnull(b.Name,p.IDPriceListBase),'') || ifnull(' - ' || p.Coefficient||'%','') as _text3 from tblPriceList p left join tblPriceList b on p.IDPriceListBase=b.IDPriceList where p.IDType='D' ${'$'}AND_EXP${'$'}"""

        override val mSearchByDescriptor = "ID Ceníku:p.IDPriceList;Název:p.Name;Poznámka:p.Comment"

        override val mOrderByDescriptor = "Název:p.Name:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;ID:p.IDPriceList:p.IDPriceList:p.IDPriceList;"
    }

    /**
     * Layout entries are separated by ';'. The ID entry carries a count of this list's
     * tblPriceListDetail rows, and the base list choice offers only IDType 'P' lists.
     */
    class FragmentDetail : FragmentDetailLayoutNew<FragmentDetail.DS>(
        "edit:ID:IDPriceList::roif select count(sqlite_rowid) from tblPriceListDetail where IDPriceList=?;edit:Název:Name;list:Základní\nceník:IDPriceListBase:Vyberte základní ceník:select IDPriceList as _id, Name as Name from tblPriceList where IDType='P';editf:Sleva %:Coefficient;editf:Sleva:Offset;edit:Popis:Comment:Místo pro poznámku::lines 3;",
            false
    ) {
        override var mFormOptionsKey = discountListOptions

        override var mDataClass = DS::class.java

        class DS : MADataSet<DaoDiscount>() {
            override var mTable = "tblPriceList"

            override val mDaoClass = DaoDiscount::class.java
        }

        /**
         * The title falls back to the list ID when Name is null, and it is set before
         * super.updateUI runs.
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
    }
}
