/*
 * Shows one tblStockDetail record as a tabbed page with a detail form and a list of its batch
 * items. The toolbar title and subtitle are taken from the loaded DAO. A command opens the
 * product's own detail activity. The items tab builds its query arguments from the parent's DAO,
 * so that DAO must be loaded before those arguments are first read.
 */
package cz.zalnevia.magent.stock

import cz.zalnevia.magent.R
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.product.FragmentProductDetail
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

class FragmentStockProductDetail : FragmentViewPager.ScrollableTabLayout<FragmentStockProductDetail.DS>() {
    override var mDataClass = DS::class.java

    init {
        // Command 32 passes null as the product ID when no DAO is loaded.
        commands(
            CommandActionItem(32, "Otevřít produkt",
                R.drawable.product,
                R.drawable.product) { _, _ ->
                FragmentProductDetail.startActivityForIdProduct(
                    getAppCompatActivity(this), mData.getDao()?.mIDProduct)
                true
            })
    }

    override fun onToolbarUpdate(): DaoStockDetail? {
        // Returns the loaded DAO after setting the titles; with no DAO the titles stay unchanged
        // and null is returned.
        mData.getDao()?.let { ad ->
            mTitle = ifnull(ad.stock?.mLabel, ad.mIDStock)
            mSubTitle = ifnull(ad.product?.mName, ad.product?.mIDProduct)
            return ad
        }
        return null
    }

    override fun onAddTabs() {
        mAdapter.setTabs(arrayListOf(
            FragmentViewPager.TabInfo("Detail", FragmentDetail::class.java, mArgs),
            FragmentViewPager.TabInfo("Šarže", FragmentItems::class.java, mArgs)
        ))
    }

    class DS : MADataSet<DaoStockDetail>() {
        override var mTable: String = "tblStockDetail"
        override val mDaoClass: Class<DaoStockDetail> = DaoStockDetail::class.java
    }

    /**
     * Semicolon-separated entries of colon-separated parts; StockPcs uses editf, while the other
     * three use editro and dotted paths into the related product.
     */
    class FragmentDetail : FragmentDetailLayout<DS>(
        "editro:ID Produktu:IDProduct;" +
        "editro:Název:product.Name:Název produktu;" +
        "editf:Skladem:StockPcs:Počet mj skladem;"+
        "editro:Jednotka:product.Packaging:Balení;")

    class FragmentItems : FragmentListView<FragmentItems.QC>() {
        override var mDataClass: Class<QC>
                = QC::class.java

        class QC : MAQueryController<DaoLiveData>() {
            override var mTable: String = "tblStockItem"
            /**
             * The newline and expiration are added to _text1 only when Expiration is non-null, and
             * packaging to _text3 only when known. The two ? placeholders take IDStock and then
             * IDProduct, matching mQueryArgs.
             */
            override val mQuery =
                "select i.sqlite_rowid as _id,p.Name as _text0,\n" +
                "i.IDItem || coalesce('\n'||strftime(\$DATEFMT\$,i.Expiration),'') as _text1,\n" +
                "i.IDProduct as _text2,\n" +
                "i.StockPcs||coalesce(' ' || p.Packaging,'') as _text3\n" +
                "from tblStockItem i\n" +
                "left join tblProduct p on p.IDProduct=i.IDProduct\n" +
                "where i.IDStock=? AND i.IDProduct=? \$AND_EXP\$"
            /**
             * Evaluated once on first access and never refreshed; !! throws if the parent's DAO is
             * missing, is not a DaoStockDetail, or lacks either ID.
             */
            override val mQueryArgs by lazy {
                (parent?.getDao() as? DaoStockDetail)!!.let {
                    arrayOf(it.mIDStock!!,it.mIDProduct!!) }
            }
            override var mSearchByDescriptor = "ID Produktu:p.IDProduct;Název:p.Name;" +
                    "Poznámka:p.Comment;Zkratka:p.NickName;EAN:p.Code"
            override val mOrderByDescriptor =
                "Název:p.Name,p.IDProduct:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;" +
                "ID Produktu:p.IDProduct,p.Name:p.IDProduct:p.IDProduct:::noDefaultGroup;" +
                "Šarže:i.IDItem:i.IDItem:i.IDItem"
        }
    }
}
