/*
 * Shows one stock-detail record, a product held in a stock, as a tabbed view. DS loads the
 * DaoStockDetail record, and updateToolbar titles the view from that record's stock and product.
 * onAddTabs builds a field-layout tab and a list of that product's items in the stock, and both
 * tabs get the same mArgs. A toolbar command opens the product's own detail.
 */
package cz.zalnevia.magent.stocknew

import cz.zalnevia.magent.R
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailLayoutNew
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.product.FragmentProductDetailNew
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.stock.DaoStockDetail

class FragmentStockProductDetailNew: FragmentViewPagerNew.ScrollableTabLayout<FragmentStockProductDetailNew.DS>() {
    override var mDataClass: Class<DS>? = DS::class.java

    init {
        // The handler reads mData.dao when the command fires, not at init time, so it uses
        // whichever record is loaded at that moment, and then returns true.
        commands(FragmentBaseNew.CommandActionItem(32, "Otevřít produkt", R.drawable.product, R.drawable.product) { _, _ ->
            FragmentProductDetailNew.startActivityForIdProduct(appCompatActivity, mData.dao?.mIDProduct)
            true
        })
    }

    class DS: MADataSet<DaoStockDetail>() {
        override var mTable: String = "tblStockDetail"
        override val mDaoClass = DaoStockDetail::class.java

    }

    override fun updateToolbar() {
        // When no record is loaded, mTitle and mSubTitle are left unchanged before
        // super.updateToolbar runs.
        mData.dao?.also { dao ->
            mTitle = ifnull(dao.stock?.mLabel, dao.mIDStock)
            mSubTitle = ifnull(dao.product?.mName, dao.product?.mIDProduct)
        }
        super.updateToolbar()
    }

    override fun onAddTabs() {
        mAdapter.setTabs(arrayListOf(
            FragmentViewPagerNew.TabInfo("Detail", FragmentDetail::class.java, mArgs),
            FragmentViewPagerNew.TabInfo("Šarže", FragmentItems::class.java, mArgs)
        ))
    }

    class FragmentItems : FragmentListNew<FragmentItems.QC>() {
        override var mDataClass: Class<QC>? = FragmentItems.QC::class.java

        class QC :MAQueryController<DaoLiveData>() {
            override var mTable: String = "tblStockItem"
            /**
             * Rows are filtered by the two ? placeholders, stock and product. _text1 is IDItem,
             * plus a newline and the formatted date only when Expiration is non-null. _text3 joins
             * StockPcs with the packaging when the joined product has one.
             */
            override val mQuery: String? =
        "select i.sqlite_rowid as _id,p.Name as _text0,\n" +
        "i.IDItem || COALESCE('\n'||" +
        "strftime(\$DATEFMT\$,i.Expiration),'') as _text1,\n" +
        "i.IDProduct as _text2,\n" +
        "i.StockPcs||COALESCE(' ' || p.Packaging,'') as _text3\n" +
        "from tblStockItem i\n" +
        "left join tblProduct p on p.IDProduct=i.IDProduct\n" +
        "where i.IDStock=? AND i.IDProduct=? \$AND_EXP\$"

            // stock and product of the parent detail record
            override val mQueryArgs: Array<String> by lazy { (parent!!.dao as? DaoStockDetail)!!.let { arrayOf(it.mIDStock, it.mIDProduct) } }

            override val mSearchByDescriptor: String?
                get() = "ID Produktu:p.IDProduct;Název:p.Name;Poznámka:p.Comment;Zkratka:p.NickName;EAN:p.Code"

            override val mOrderByDescriptor: String?
                get() = "Název:p.Name,p.IDProduct:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;ID Produktu:p.IDProduct,p.Name:p.IDProduct:p.IDProduct:::noDefaultGroup;Šarže:i.IDItem:i.IDItem:i.IDItem"
        }
    }

    class FragmentDetail : FragmentDetailLayoutNew<DS>("editro:ID Produktu:IDProduct;editro:Název:product.Name:Název produktu;editf:Skladem:StockPcs:Počet mj skladem;editro:Jednotka:product.Packaging:Balení;")
}
