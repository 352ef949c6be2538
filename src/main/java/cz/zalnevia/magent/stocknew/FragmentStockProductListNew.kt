/*
 * Shows the products held in one stock as a searchable, sortable list, taking the stock's row id
 * from the fragment arguments. The nested QC controller supplies the SQL, its two bound arguments
 * and the search and sort descriptors. The fragment reads row text through getText and stock
 * header data through QC's lazily loaded DaoStock. A toolbar command flips QC.mfOnStock and
 * reloads, so the next query either keeps only rows with positive StockPcs or keeps all rows.
 * Column _text3 carries a STOCK_PCS placeholder that getText fills with the quantity from
 * DaoStock.
 */
package cz.zalnevia.magent.stocknew

import android.database.Cursor

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.R
import cz.zalnevia.magent.get
import cz.zalnevia.magent.getArglSqlid
import cz.zalnevia.magent.getTo01
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.stock.DaoStock

class FragmentStockProductListNew : FragmentListNew<FragmentStockProductListNew.QC>() {

    companion object {
        const val CMD_ACTION_ONSTOCK = 1001
    }

    override var mDataClass: Class<QC>? = QC::class.java
    override var mfItemContextMenu = true
    override var mCtxDetailEditor: Class<*>? = FragmentStockProductDetailNew::class.java
    override var mPersistentKey: String? = "stock_product_list_position"

    init {
        // The icon lambda picks one of four drawables from the theme and the current mfOnStock
        // value. The action inverts the flag before reloadContent, so the reload reads the new
        // value through mQueryArgs.
        commands(
            FragmentBaseNew.CommandIconDynamic(
                CMD_ACTION_ONSTOCK, "Skladem", 2,
                { when {
                    MAgentApp.isThemeLight ->
                        if (mData.mfOnStock) R.drawable.ic_onstock_light_checked else R.drawable.ic_onstock_light_unchecked
                    else ->
                        if (mData.mfOnStock) R.drawable.ic_onstock_dark_checked else R.drawable.ic_onstock_dark_unchecked
                }},
                action = { cmd, item -> mData.mfOnStock = !mData.mfOnStock; reloadContent(); true }
            ),
        )
    }

    class QC : MAQueryController<DaoLiveData>() {
        override var mTable = "tblStockDetail"

        override val mQuery = buildString {
            append("select d.sqlite_rowid as _id,d.IDProduct AS IDProduct,p.Packaging as Packaging,\n")
            append("p.Name, g1.Value AS Color1, g2.Value AS Color2, p.Flags, p.EUPrice as EUPrice," + '\n')
            // Builds a path of up to four group levels joined by '/'. Because NULL||'/' is NULL, a
            // missing ancestor adds nothing: with "A" above "B" above "C" the result is "A/B/C".
            // If g1 has no match, the raw p.Group1 value is used.
            append("COALESCE(pppg1.name||'/','') || COALESCE(ppg1.name||'/','') || COALESCE(pg1.name||'/','') || COALESCE(g1.Name,p.Group1) AS Group1Name," + '\n')
            append("COALESCE(pppg2.name||'/','') || COALESCE(ppg2.name||'/','') || COALESCE(pg2.name||'/','') || COALESCE(g2.Name,p.Group2) AS Group2Name," + '\n')
            append("COALESCE(pppg3.name||'/','') || COALESCE(ppg3.name||'/','') || COALESCE(pg3.name||'/','') || COALESCE(g3.Name,p.Group3) AS Group3Name," + '\n')
            append("COALESCE(pppg4.name||'/','') || COALESCE(ppg4.name||'/','') || COALESCE(pg4.name||'/','') || COALESCE(g4.Name,p.Group4) AS Group4Name," + '\n')
            append("p.Name as _text0, d.IDProduct as _text2," + '\n')
            append("COALESCE(pppg1.name||'/','') || COALESCE(ppg1.name||'/','') || COALESCE(pg1.name||'/','') || COALESCE(g1.Name,p.Group1) \n")
            // If PcsPerUnit or the unit's Packaging is null, the whole suffix collapses to ''.
            // With 12 and "ks" it appends a new line and "Balení: 12 ks".
            append("|| ifnull('\nBalení: ' || p.PcsPerUnit || ' ' || u.Packaging,'') as _text1," + '\n')
            // STOCK_PCS is plain text here and is filled in getText. With Packaging "krabice" and
            // Blocked 5 the column reads "STOCK_PCS krabice (rez. 5)". With Blocked null or 0 the
            // bracket is omitted.
            append("'STOCK_PCS' || COALESCE(' ' || p.Packaging,'')  || CASE WHEN ifnull(d.Blocked,0)<>0 THEN ' (rez. ' || ifnull(d.Blocked,0)||')' ELSE '' END as _text3," + '\n')
            // The ${"$"} template yields a literal dollar sign, so the FormatMoneyN text stays
            // inside the string that SQLite returns and is not evaluated by SQLite.
            append("case when p.EUPrice is not null then 'Koncová cena:${"$"}FormatMoneyN(EUPrice)' else '' end as _text4,'' as _text5" + '\n')
            append("from tblStockDetail d" + '\n')
            append("inner join tblStock s on s.IDStock = d.IDStock" + '\n')
            append("LEFT JOIN tblProduct p ON p.IDProduct = d.IDProduct" + '\n')
            append("left join tblProduct u on u.IDProduct=p.IDUnit" + '\n')
            append(
                "LEFT JOIN tblProductGroup1 g1 ON g1.IDGroup=p.Group1" + '\n'
                + "LEFT JOIN tblProductGroup1 pg1 ON pg1.IDGroup=g1.IDParent" + '\n'
                + "LEFT JOIN tblProductGroup1 ppg1 ON ppg1.IDGroup=pg1.IDParent" + '\n'
                + "LEFT JOIN tblProductGroup1 pppg1 ON pppg1.IDGroup=ppg1.IDParent" + '\n'

                + "LEFT JOIN tblProductGroup2 g2 ON g2.IDGroup=p.Group2" + '\n'
                + "LEFT JOIN tblProductGroup2 pg2 ON pg2.IDGroup=g2.IDParent" + '\n'
                + "LEFT JOIN tblProductGroup2 ppg2 ON ppg2.IDGroup=pg2.IDParent" + '\n'
                + "LEFT JOIN tblProductGroup2 pppg2 ON pppg2.IDGroup=ppg2.IDParent" + '\n'

                + "LEFT JOIN tblProductGroup3 g3 ON g3.IDGroup=p.Group3" + '\n'
                + "LEFT JOIN tblProductGroup3 pg3 ON pg3.IDGroup=g3.IDParent" + '\n'
                + "LEFT JOIN tblProductGroup3 ppg3 ON ppg3.IDGroup=pg3.IDParent" + '\n'
                + "LEFT JOIN tblProductGroup3 pppg3 ON pppg3.IDGroup=ppg3.IDParent" + '\n'

                + "LEFT JOIN tblProductGroup4 g4 ON g4.IDGroup=p.Group4" + '\n'
                + "LEFT JOIN tblProductGroup4 pg4 ON pg4.IDGroup=g4.IDParent" + '\n'
                + "LEFT JOIN tblProductGroup4 ppg4 ON ppg4.IDGroup=pg4.IDParent" + '\n'
                + "LEFT JOIN tblProductGroup4 pppg4 ON pppg4.IDGroup=ppg4.IDParent" + '\n'
            )
            // The second parameter lifts the positive-stock filter only when it equals '0'. The
            // $AND_EXP$ token is emitted literally into the SQL text.
            append("WHERE s.sqlite_rowid=? AND (d.StockPcs>0 OR ?='0') ${'$'}AND_EXP${'$'}")
        }

        override val mSearchByDescriptor = "IDProduktu:d.IDProduct;Název:p.Name;Zkratka:p.NickName;Ean:p.Code"

        override val mOrderByDescriptor: String
            get() = buildString {
                append("Název:p.Name,p.IDProduct:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;")
                // Groups by stock in buckets of ten. Negative stock falls under -2 "Záporné" and
                // zero under -1 "0". StockPcs 15 gives CAST(14/10)*10 = 10, labelled "11 - 20".
                append("Stav skladu:d.StockPcs,p.Name,p.IDProduct:CASE WHEN d.StockPcs<0 THEN -2 WHEN d.StockPcs=0 THEN -1 ELSE CAST((d.StockPcs-1)/10 AS INT)*10 END:CASE WHEN d.StockPcs<0 THEN 'Záporné' WHEN d.StockPcs=0 THEN '0' ELSE (CAST((d.StockPcs-1)/10 AS INT)*10+1) || ' - ' || (CAST((d.StockPcs-1)/10 AS INT)*10+10) END:asc;")
                // With the numeric option set, IDs are cast to integers so "9" sorts before "10".
                if (Cfg.getBoolean("app_idproduct_numeric")) append("ID Produktu:cast(p.IDProduct as Integer),p.Name:p.IDProduct:p.IDProduct:::noDefaultGroup;")
                else append("ID Produktu:p.IDProduct,p.Name:p.IDProduct:p.IDProduct:::noDefaultGroup;")
                append("Skupina 1:Group1Name,Name:Group1Name:Group1Name::inner;")
                append("Skupina 2:Group2Name,Name:Group2Name:Group2Name::inner;")
                append("Skupina 3:Group3Name,Name:Group3Name:Group3Name::inner;")
                append("Skupina 4:Group4Name,Name:Group4Name:Group4Name::inner;")
            }

        /**
         * The order must match the placeholders: the stock row id comes first, then the flag. The
         * getter is re-evaluated, so a toggled mfOnStock takes effect on the next reload.
         */
        override val mQueryArgs
            get() = arrayOf(mArgs.getArglSqlid().toString(), mfOnStock.getTo01())

        var mfOnStock : Boolean = true

        /**
         * Loaded once on first access, so mArgs must already hold the stock id by then. getText
         * and updateToolbar both go through it.
         */
        val daoStock : DaoStock? by lazy { DaoStock.forSqlid(mArgs.getArglSqlid()) }
    }

    override fun getText(cursor: Cursor, index: Int): String {
        var t = super.getText(cursor, index)
        when(index) {
            3 -> {
                // the query leaves a STOCK_PCS placeholder that is filled with the current stock quantity
                val idproduct = cursor["IDProduct"]
                val packaging = cursor["Packaging"]
                // If daoStock is null, stockPcs is null and ifnull() supplies the value that gets
                // formatted.
                val stockPcs = mData.daoStock?.getStockPcs(idproduct, packaging, null)
                t = t.replace("STOCK_PCS", Utils.formatNumberUI(stockPcs.ifnull()), false)
            }
        }
        return t
    }

    override fun updateToolbar() {
        // The title and subtitle are set before the base call and are left unchanged when no stock
        // was found.
        mData.daoStock?.let {
            mTitle = Str.concat(": ", it.mIDStock, it.mLabel)
            mSubTitle = it.mComment.ifnull()
        }
        super.updateToolbar()
    }


}
