/*
 * Shows the products held in one stock, chosen by the row id in the fragment arguments. The nested
 * controller QC supplies the SQL, its two arguments, the sort and group descriptors and the
 * searchable columns. The fragment draws the rows and, for the fourth text column, swaps a
 * placeholder for the quantity computed by the stock record. A toolbar command flips QC.mfOnStock
 * and reloads, which changes the second query argument and so decides whether items with no stock
 * are listed. The title and subtitle come from the same stock record that QC loads lazily.
 */
package cz.zalnevia.magent.stock

import android.database.Cursor
import android.view.MenuItem
import cz.zalnevia.magent.R
import cz.zalnevia.magent.arglSqlid
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.extensions.to01
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.get
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.MAQueryController

class FragmentStockProductList : FragmentListView<FragmentStockProductList.QC>() {

    companion object {
        /**
         * Command id under which the on-stock toggle is registered in init.
         */
        const val CMD_ACTION_ONSTOCK = 101
    }

    override var mDataClass = QC::class.java
    override var mfItemContextMenu = true
    override var mCtxDetailEditor: Class<*>? = FragmentStockProductDetail::class.java
    override var mPersistentKey: String? = "stock_product_list_position"

    /**
     * The product is looked up for every column, but it is used only for index 3, the _text3
     * column. That column starts with the literal STOCK_PCS, so the quantity shown is computed in
     * code rather than read from d.StockPcs.
     */
    override fun getText(cursor: Cursor, index: Int): String {
        val text = super.getText(cursor, index)
        val product = DaoProduct.forIdProduct(cursor.get("IDProduct"))
        return if (3==index && product!=null) {
            // Replace the STOCK_PCS placeholder with the current stock quantity
            val s = cursor.get("Packaging")
            // d is null when daoStock is null, for example when no stock matches the row id;
            // ifnull converts it before formatting. The replace is case-sensitive and replaces
            // every occurrence.
            val d = mData.daoStock?.getStockPcs(product, s, null)
            text.replace("STOCK_PCS", Utils.formatNumberUI(ifnull(d)), false)
        }
        else text
    }

    /**
     * Returns the stock record after setting the title to its id and label joined by ": ". When no
     * record is loaded it returns null and leaves the title and subtitle as they were.
     */
    override fun onToolbarUpdate(): DaoStock? {
        val dao = mData.daoStock
        dao?.let {
            mTitle = Str.concat(": ", it.mIDStock, it.mLabel)
            mSubTitle = ifnull(it.mComment)
            return dao
        }
        return null
    }

    class QC: MAQueryController<DaoLiveData>() {
        /**
         * Resolved once, on first access, from the row id in mArgs; later changes to the arguments
         * do not reload it.
         */
        val daoStock by lazy { DaoStock.forSqlid(mArgs.arglSqlid) }
        override var mTable = "tblStockDetail"
        /**
         * Each GroupNName walks up to three parent levels and joins the names with '/'. For
         * example, group B whose parent is A gives "A/B". If the product's group id has no
         * matching row, the raw id is used instead. _text3 adds " (rez. n)" only when Blocked is
         * nonzero, so Blocked 3 with packaging ks gives "STOCK_PCS ks (rez. 3)".
         */
        override val mQuery =
                "select d.sqlite_rowid as _id,d.IDProduct AS IDProduct,p.Packaging as Packaging,\n" +
                        "p.Name, g1.Value AS Color1, g2.Value AS Color2, p.Flags, p.EUPrice as EUPrice,\n" +
                        "coalesce(pppg1.name||'/','') || coalesce(ppg1.name||'/','') || coalesce(pg1.name||'/','') || coalesce(g1.Name,p.Group1) AS Group1Name,\n" +
                        "coalesce(pppg2.name||'/','') || coalesce(ppg2.name||'/','') || coalesce(pg2.name||'/','') || coalesce(g2.Name,p.Group2) AS Group2Name,\n" +
                        "coalesce(pppg3.name||'/','') || coalesce(ppg3.name||'/','') || coalesce(pg3.name||'/','') || coalesce(g3.Name,p.Group3) AS Group3Name,\n" +
                        "coalesce(pppg4.name||'/','') || coalesce(ppg4.name||'/','') || coalesce(pg4.name||'/','') || coalesce(g4.Name,p.Group4) AS Group4Name,\n" +
                        "p.Name as _text0, d.IDProduct as _text2,\n" +
                        "coalesce(pppg1.name||'/','') || coalesce(ppg1.name||'/','') || coalesce(pg1.name||'/','') || coalesce(g1.Name,p.Group1) \n" +
                        "|| ifnull('\nBalení: ' || p.PcsPerUnit || ' ' || u.Packaging,'') as _text1,\n" +
                        "'STOCK_PCS' || coalesce(' ' || p.Packaging,'')  || CASE WHEN ifnull(d.Blocked,0)<>0 THEN ' (rez. ' || ifnull(d.Blocked,0)||')' ELSE '' END as _text3,\n" +
                        "case when p.EUPrice is not null then 'Koncová cena:\$FormatMoneyN(EUPrice)' else '' end as _text4,'' as _text5\n" +
                        "from tblStockDetail d\n" +
                        "inner join tblStock s on s.IDStock = d.IDStock\n" +
                        "LEFT JOIN tblProduct p on p.IDProduct = d.IDProduct\n" +
                        "left join tblProduct u on u.IDProduct=p.IDUnit\n" +
                        "left join tblProductGroup1 g1 on g1.IDGroup=p.Group1\n" +
                        "left join tblProductGroup1 pg1 on pg1.IDGroup=g1.IDParent\n" +
                        "left join tblProductGroup1 ppg1 on ppg1.IDGroup=pg1.IDParent\n" +
                        "left join tblProductGroup1 pppg1 on pppg1.IDGroup=ppg1.IDParent\n" +
                        "left join tblProductGroup2 g2 on g2.IDGroup=p.Group2\n" +
                        "left join tblProductGroup2 pg2 on pg2.IDGroup=g2.IDParent\n" +
                        "left join tblProductGroup2 ppg2 on ppg2.IDGroup=pg2.IDParent\n" +
                        "left join tblProductGroup2 pppg2 on pppg2.IDGroup=ppg2.IDParent\n" +
                        "left join tblProductGroup3 g3 on g3.IDGroup=p.Group3\n" +
                        "left join tblProductGroup3 pg3 on pg3.IDGroup=g3.IDParent\n" +
                        "left join tblProductGroup3 ppg3 on ppg3.IDGroup=pg3.IDParent\n" +
                        "left join tblProductGroup3 pppg3 on pppg3.IDGroup=ppg3.IDParent\n" +
                        "left join tblProductGroup4 g4 on g4.IDGroup=p.Group4\n" +
                        "left join tblProductGroup4 pg4 on pg4.IDGroup=g4.IDParent\n" +
                        "left join tblProductGroup4 ppg4 on ppg4.IDGroup=pg4.IDParent\n" +
                        "left join tblProductGroup4 pppg4 on pppg4.IDGroup=ppg4.IDParent\n" +
                        "where s.sqlite_rowid=? AND (d.StockPcs>0 OR ?='0') \$AND_EXP\$"
        /**
         * The order must match the placeholders: first the stock row id, then the flag compared
         * with '0'. When that argument is '0', the StockPcs>0 filter is bypassed and all rows are
         * shown.
         */
        override val mQueryArgs
            get() = arrayOf(
                mArgs.arglSqlid.toString(),
                mfOnStock.to01
        )
        /**
         * Entries are separated by ';' and their fields by ':'. The stock entry buckets quantities
         * by tens: 1 to 10 gives key 0 and caption "1 - 10", and 15 gives (14)/10 → 1, so key 10
         * and caption "11 - 20". Zero maps to -1 and negatives to -2. With fNumericIDProduct set,
         * ids are cast to integers, so 9 sorts before 10.
         */
        override val mOrderByDescriptor
            get() = "Název:p.Name,p.IDProduct:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;" +
                    "Stav skladu:d.StockPcs,p.Name,p.IDProduct:CASE WHEN d.StockPcs<0 THEN -2 WHEN d.StockPcs=0 THEN -1 ELSE CAST((d.StockPcs-1)/10 AS INT)*10 END:" +
                        "CASE WHEN d.StockPcs<0 THEN 'Záporné' WHEN d.StockPcs=0 THEN '0' ELSE (CAST((d.StockPcs-1)/10 AS INT)*10+1) || ' - ' || (CAST((d.StockPcs-1)/10 AS INT)*10+10) END:asc;" +
                    (if (ActivitySettings.PreferenceFragmentApp.fNumericIDProduct) "ID Produktu:cast(p.IDProduct as Integer),p.Name:p.IDProduct:p.IDProduct:::noDefaultGroup;"
                    else "ID Produktu:p.IDProduct,p.Name:p.IDProduct:p.IDProduct:::noDefaultGroup;") +
                    "Skupina 1:Group1Name,Name:Group1Name:Group1Name::inner;" +
                    "Skupina 2:Group2Name,Name:Group2Name:Group2Name::inner;" +
                    "Skupina 3:Group3Name,Name:Group3Name:Group3Name::inner;" +
                    "Skupina 4:Group4Name,Name:Group4Name:Group4Name::inner;"
        /**
         * Each caption maps to the column it searches: product id, name, nickname or code.
         */
        override var mSearchByDescriptor = "IDProduktu:d.IDProduct;Název:p.Name;Zkratka:p.NickName;Ean:p.Code"

        /**
         * Starts true, so the list first shows only items with positive stock.
         */
        var mfOnStock = true
    }

    init {
            // The icon lambda picks one of four drawables from the theme and the flag, and it is
            // evaluated each time the icon is needed, so it follows the toggle. The action flips
            // the flag and then reloads, so the query runs again with the new argument.
            commands(CommandIconDynamic(CMD_ACTION_ONSTOCK,"Skladem",MenuItem.SHOW_AS_ACTION_ALWAYS, { if (MAgentApp.isThemeLight) if (mData.mfOnStock) R.drawable.ic_onstock_light_checked else R.drawable.ic_onstock_light_unchecked else if (mData.mfOnStock) R.drawable.ic_onstock_dark_checked else R.drawable.ic_onstock_dark_unchecked },
                action = {_,_-> mData.mfOnStock = !mData.mfOnStock; reloadContent(null);true}))

    }
}
