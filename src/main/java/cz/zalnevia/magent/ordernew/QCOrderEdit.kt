/*
 * Builds and runs the product list query for editing an order. It joins products with stock, price
 * list, the order's detail rows, order proposals and up to four product group trees, each join
 * controlled by a flag on this class or by FragmentOrderEditSettings. The order, client, stock and
 * price list are read through ifcOrder from the shared OrderModelGlobal every time they are used,
 * so each doInBackground sees the current order. doInBackground writes the SQL into mQuery, calls
 * executeQuery and then, if needed, fills mCursorProposalCnt. The filter flags are restored from
 * SharedPreferences with Cfg defaults and saved back under the same keys.
 */
package cz.zalnevia.magent.ordernew

import android.content.SharedPreferences
import android.os.Build

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.iif
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.extensions.StringBuilder2048
import cz.zalnevia.magent.extensions.plusAssign
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.product.DaoProductSet
import cz.zalnevia.magent.product.InterfaceProductSelectQC
import cz.zalnevia.magent.sql.MAQueryController

open class QCOrderEdit : MAQueryController<DaoLiveData>(), InterfaceProductSelectQC {
    override var mTable: String = "tblProduct"
    override val mSearchByDescriptor = "IDProduktu:p.IDProduct;EAN kód:p.Code;Název:p.Name;Zkratka:p.NickName;Poznámka:p.Comment"
    override val mOrderByDescriptor = "Název:p.Name,p.IDProduct:substr(p.Name,1,1):substr(p.Name,1,1):asc;" +
            "Řádek:d.Line:(d.Line-1)/10:CAST(((d.Line-1)/10)*10+1 AS text)||'-'||CAST(((d.Line-1)/10+1)*10 AS text):asc::noDefaultGroup;" +
            "ID Produktu:p.IDProduct,p.Name:p.IDProduct:p.IDProduct;"
    /**
     * Because it is lazy, the d alias keeps the detail table name read on first access.
     */
    override val mAliasMap by lazy { mapOf(Pair("d", tblDetail), Pair("p", "tblProduct")) }
    override var mSelectedIdGroup1: String? = null
    override var mSelectedIdGroup2: String? = null
    override var mSelectedIdGroup3: String? = null
    override var mSelectedIdGroup4: String? = null
    override var mQuery: String = ""
    /**
     * Nonzero only when the proposal filter is on, the main query returned no rows and the client
     * has a product listing; it then holds how many products that listing covers.
     */
    var mCursorProposalCnt = 0
    var mfShowPictures = true
    var mfUseBatches = false
    val idOrder get() = ifcOrder.idOrder
    val tblOrderColumn get() = ifcOrder.idOrderColumn  // row na kterem is filtruje podle IDOrder
    val tblDetail get() = ifcOrder.tblDetail
    val ifcOrder: OrderInterface
        get() = mOrderModel.ifc
    val idClient get() = ifcOrder.mIDClient
    val client get() = ifcOrder.client
    val idStock get() = ifcOrder.mIDStock
    val stock get() = ifcOrder.stock
    val idPriceList get() = ifcOrder.mIDPriceList
    val priceList get() = ifcOrder.priceList
    /**
     * Obtained once at construction; every order getter above goes through its ifc.
     */
    val mOrderModel = FragmentBase.globalViewModelProvider.get(OrderModelGlobal::class.java)
    var mfShowFilterPanel = false
    var mfEnabled = true
    var mfOnPriceList = false
    var mfOnStock = false
    var mfOnDocument = false
    var mfOnOrderProposal = false
    var mIdOrderDetailType: String? = null

    override suspend fun doInBackground() {
        // Every row gets a random _id rather than a product key.
        val sq = StringBuilder2048("select random() as _id\n,p.sqlite_rowid as product_sqlid,p.IDProduct as IDProduct,p.Flags as Flags\n,g1.Value as Color1, g2.Value as Color2, p.Picture as Picture\n")
        // With an order, the detail's packaging overrides the product's, and the detail row ids
        // are selected.
        if (!isnull(idOrder)) sq += ",coalesce(d.Packaging,p.Packaging) as Packaging,d.sqlite_rowid as detail_sqlid,d.IDItem as IDItem\n" else sq += ",p.Packaging as Packaging\n"
        // Joins up to three ancestor names and the group name with '/', e.g. "Food/Dairy/Milk". A
        // missing ancestor adds nothing, because name||'/' is null and coalesce turns it into ''.
        // The pg/ppg/pppg aliases are joined below only under the same flag, so the two checks
        // must stay paired.
        if (FragmentOrderEditSettings.showGroup1) sq += ",coalesce(pppg1.name||'/','') || coalesce(ppg1.name||'/','') || coalesce(pg1.name||'/','') || coalesce(g1.Name,p.Group1) as Group1Name\n"
        if (FragmentOrderEditSettings.showGroup2) sq += ",coalesce(pppg2.name||'/','') || coalesce(ppg2.name||'/','') || coalesce(pg2.name||'/','') || coalesce(g2.Name,p.Group2) as Group2Name\n"
        if (FragmentOrderEditSettings.showGroup3) sq += ",coalesce(pppg3.name||'/','') || coalesce(ppg3.name||'/','') || coalesce(pg3.name||'/','') || coalesce(g3.Name,p.Group3) as Group3Name\n"
        if (FragmentOrderEditSettings.showGroup4) sq += ",coalesce(pppg4.name||'/','') || coalesce(ppg4.name||'/','') || coalesce(pg4.name||'/','') || coalesce(g4.Name,p.Group4) as Group4Name\n"
        sq += "from tblProduct p\n"
        // A left join, so products with no stock row stay in the list with a null st.StockPcs.
        if (!isnull(idStock)) sq += "left join tblStockDetail st ON st.IDStock='${sqlText(idStock)}' AND st.IDProduct=p.IDProduct\n"
        // EntityQuery.innerIf(mfOnPriceList) supplies the join prefix, so this flag decides how
        // the price list rows limit the products.
        if (!isnull(idPriceList)) sq += EntityQuery.innerIf(mfOnPriceList) + "join tblPriceListDetail pl ON pl.IDPriceList='${sqlText(idPriceList)}' AND pl.IDProduct=p.IDProduct\n"
        // d is always joined because the hidden-product joins and the showItemsOnOrder test refer
        // to it; the client condition is added only when a client id is present.
        sq += EntityQuery.innerIf(mfOnDocument) + "join $tblDetail d on d.IDProduct=p.IDProduct and d.$tblOrderColumn='${sqlText(idOrder)}'" + iif(!isnull(idClient), " AND d.IDClient='${sqlText(idClient)}'") + "\n"

        if (mfOnOrderProposal && !isnull(idClient))
            // Matches proposals that belong to this client and proposals that have no client.
            sq += "inner join tblOrderProposal op ON op.IDProduct=p.IDProduct and (op.IDClient is null or op.IDClient='${sqlText(idClient)}')\n"
        if (!FragmentOrderEditSettings.showHiddenProducts) // před skupiny
            // dr is the detail row that d.IDRelated points to, and ps is that product's set entry
            // for this product; the where clause uses them to drop set members flagged hidden.
            sq += "left join ${tblDetail} dr on dr.rowid=d.IDRelated\nleft join tblProductSet ps on ps.IDSet=dr.IDProduct and ps.IDProduct=d.IDProduct\n"
        // g1 and g2 are always joined because Color1 and Color2 read them.
        sq += "left join tblProductGroup1 g1 on g1.IDGroup=p.Group1\n"
        if (FragmentOrderEditSettings.showGroup1)
            sq += "left join tblProductGroup1 pg1 on pg1.IDGroup=g1.IDParent\nleft join tblProductGroup1 ppg1 on ppg1.IDGroup=pg1.IDParent\nleft join tblProductGroup1 pppg1 on pppg1.IDGroup=ppg1.IDParent\n"
        sq += "left join tblProductGroup2 g2 on g2.IDGroup=p.Group2\n"
        if (FragmentOrderEditSettings.showGroup2)
            sq += "left join tblProductGroup2 pg2 on pg2.IDGroup=g2.IDParent\nleft join tblProductGroup2 ppg2 on ppg2.IDGroup=pg2.IDParent\nleft join tblProductGroup2 pppg2 on pppg2.IDGroup=ppg2.IDParent\n"
        // g3 and g4 are joined only when shown, since only the group name columns use them.
        if (FragmentOrderEditSettings.showGroup3)
            sq += "left join tblProductGroup3 g3 on g3.IDGroup=p.Group3\nleft join tblProductGroup3 pg3 on pg3.IDGroup=g3.IDParent\nleft join tblProductGroup3 ppg3 on ppg3.IDGroup=pg3.IDParent\nleft join tblProductGroup3 pppg3 on pppg3.IDGroup=ppg3.IDParent\n"
        if (FragmentOrderEditSettings.showGroup4)
            sq += "left join tblProductGroup4 g4 on g4.IDGroup=p.Group4\nleft join tblProductGroup4 pg4 on pg4.IDGroup=g4.IDParent\nleft join tblProductGroup4 ppg4 on ppg4.IDGroup=pg4.IDParent\nleft join tblProductGroup4 pppg4 on pppg4.IDGroup=ppg4.IDParent\n"
        sq += "where "
        if (!FragmentOrderEditSettings.showHiddenProducts)
            sq += "(ps.Flags is null or ps.Flags not like ('%${DaoProductSet.HIDDEN}%'))\nand"
        sq += "("
        if (FragmentOrderEditSettings.showItemsOnOrder) {
            // OR-ed with the whole filter group, so items already on the order show even when
            // other filters reject them.
            sq += "(d.sqlite_rowid is not null) or \n"
        }
        // 1=1 lets each following condition, including the order's productFilter, start with a
        // connector.
        sq += "(1=1 " + ifnull(ifcOrder.productFilter)
        val productListingGeneral = client?.mProductList == true
        val productListingGlobal = client?.mGlobalList == true
        if (mfOnOrderProposal) {
            if (client?.hasProductListing == true) {
                // Keeps products in the client's listing. A row with Number null or 0 lists the
                // product directly. Number N lists all products whose GroupN equals
                // plist.IDProduct; e.g. Number=2 with 'X' admits every product with Group2 'X'.
                // productListingGeneral matches the client's rows, productListingGlobal matches
                // rows with no client, and both joined with or.
                sq += "AND p.IDProduct in (select distinct p2.IDProduct from tblProduct p2\ninner join tblProductList plist on\n" +
                        "(${iif(productListingGeneral, "plist.IDClient='" + sqlText(idClient) + "'" + iif(productListingGlobal, "or "))}${iif(productListingGlobal, "plist.IDClient is null")})\n" +
                        "and ((p2.IDProduct=plist.IDProduct and (plist.Number is null or plist.Number=0))or(p2.Group1=plist.IDProduct and plist.Number=1)\n" +
                        "or(p2.Group2=plist.IDProduct and plist.Number=2)or(p2.Group3=plist.IDProduct and plist.Number=3)\n" +
                        "or(p2.Group4=plist.IDProduct and plist.Number=4)))\n"
            }
        }

        // Keeps products with stock, or products whose Flags contain 'V', whatever their stock.
        if (mfOnStock && !isnull(idStock)) {
            if (Build.VERSION_CODES.KITKAT >= Build.VERSION.SDK_INT) // older API levels match the flag with like instead of instr
                sq += "and (st.StockPcs>0 OR (p.Flags is not null and p.Flags like '%V%'))\n"
            else
                sq += "and (st.StockPcs>0 OR (p.Flags is not null and 0<instr(p.Flags,'V')))\n"
        }
        if (mfShowFilterPanel) {
            // like 'id%' also matches codes that begin with the selected id, e.g. '01' matches
            // '0105'.
            if (mSelectedIdGroup1 != null) sq += "and Group1 like '" + sqlText(mSelectedIdGroup1) + "%' "
            if (mSelectedIdGroup2 != null) sq += "and Group2 like '" + sqlText(mSelectedIdGroup2) + "%' "
            if (mSelectedIdGroup3 != null) sq += "and Group3 like '" + sqlText(mSelectedIdGroup3) + "%' "
            if (mSelectedIdGroup4 != null) sq += "and Group4 like '" + sqlText(mSelectedIdGroup4) + "%' "
        }
        // The $AND_EXP$ token is left as is in mQuery; the two parentheses close the (1=1 group
        // and the group opened after where.
        sq += " \$AND_EXP\$ )) \n"
        mQuery = sq.toString()
        executeQuery()

        // Uses the same listing conditions as the subquery above, but counts without the other
        // filters, so the screen can tell an empty listing apart from filters that hide all
        // products.
        mCursorProposalCnt = if (mfOnOrderProposal && mCursorCnt<=0)  if (client?.hasProductListing == true)
            Db.fetchIntNotNull("select count(*) from tblProduct p2\ninner join tblProductList plist on\n" +
                    "(${iif(productListingGeneral, "plist.IDClient='" + sqlText(idClient) + "'" + iif(productListingGlobal, "or "))}\n${iif(productListingGlobal, "plist.IDClient is null")})\n" +
                    "and ((p2.IDProduct=plist.IDProduct and (plist.Number is null or plist.Number=0))or(p2.Group1=plist.IDProduct and plist.Number=1)\n" +
                    "or(p2.Group2=plist.IDProduct and plist.Number=2)or(p2.Group3=plist.IDProduct and plist.Number=3)\n" +
                    "or(p2.Group4=plist.IDProduct and plist.Number=4))")
        else 0  else  0
    }

    /**
     * Doubles single quotes so the value can sit inside an SQL string literal; null becomes the
     * text "null".
     */
    private fun sqlText(value: Any?): String = value.toString().replace("'", "''")

    /**
     * Both supertypes define this method, so each is called explicitly.
     */
    override fun loadPersistentData(prefs: SharedPreferences) {
        super<InterfaceProductSelectQC>.loadPersistentData(prefs)
        super<MAQueryController>.loadPersistentData(prefs)
        mfShowPictures = prefs.getBoolean("show_pictures", Cfg.getBoolean("show_pictures"))
        mfShowFilterPanel = prefs.getBoolean("show_filter_panel", Cfg.getBoolean("show_filter_panel"))
        // Stays false when the order has no existing stock, whatever is stored; the same applies
        // to the price list flag. Both read ifcOrder, so the order model must be set before
        // loading.
        mfOnStock = stock?.exists == true && prefs.getBoolean("on_stock", Cfg.getBoolean("on_stock"))
        mfOnPriceList = priceList?.exists == true && prefs.getBoolean("on_price_list", Cfg.getBoolean("on_price_list"))
        mfOnDocument = prefs.getBoolean("on_document", Cfg.getBoolean("on_document"))
        mfOnOrderProposal = prefs.getBoolean("on_orderproposal", Cfg.getBoolean("on_orderproposal"))
    }
    /**
     * Keys must match those read in loadPersistentData.
     */
    override fun savePersistentData(editor: SharedPreferences.Editor) {
        super<InterfaceProductSelectQC>.savePersistentData(editor)
        super<MAQueryController>.savePersistentData(editor)
        editor.putBoolean("show_pictures", mfShowPictures)
        editor.putBoolean("show_filter_panel", mfShowFilterPanel)
        editor.putBoolean("on_stock", mfOnStock)
        editor.putBoolean("on_price_list", mfOnPriceList)
        editor.putBoolean("on_document", mfOnDocument)
        editor.putBoolean("on_orderproposal", mfOnOrderProposal)
    }
}
