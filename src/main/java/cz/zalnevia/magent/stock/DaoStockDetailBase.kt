/*
 * Abstract base for stock detail rows that link a stock, a document and a product to a piece
 * count. Subclasses supply their own table name. The companion finds a row by stock and product,
 * and the stock and product objects are loaded lazily from the stored ids.
 */
package cz.zalnevia.magent.stock

import android.content.ContentValues

import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoBase
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.product.DaoProduct

abstract class DaoStockDetailBase(
    table: String,
    cv: ContentValues? = null
) : DaoLiveData(table, cv) {
    var mIDStock by DaoBase.StringNullDelegate()
    var mIDDoc by DaoBase.StringNullDelegate()
    var mIDProduct by DaoBase.StringNullDelegate()
    var mStockPcs by DaoBase.DoubleDelegate()
    var mReqPcs by DaoBase.DoubleNullDelegate()
    var mOldStockPcs by DaoBase.DoubleNullDelegate()

    /**
     * The map is rebuilt on each read and exposes the lazily loaded product under the key
     * "product".
     */
    override val mDaoMap: Map<String, DaoLiveData?>?
        get() = mapOf(
            "product" to product
        )

    /**
     * Both lazy values read the id once, on first access, so later changes to mIDStock or
     * mIDProduct do not reach them.
     */
    val stock by lazy { DaoStock.forIdStock(mIDStock) }
    val product by lazy { DaoProduct.forIdProduct(mIDProduct) }

    companion object {
        const val IDStock = "IDStock"
        const val IDDoc = "IDDoc"
        const val IDProduct = "IDProduct"
        const val StockPcs = "StockPcs"
        const val ReqPcs = "ReqPcs"    //mnozstvi v ramci dokumentu
        const val OldStockPcs = "OldStockPcs" //stary stav pri editaci (pri smazani se odecte)

        /**
         * Returns null without a query when either object or its id is null; otherwise the two ids
         * are bound to IDStock and IDProduct in that order.
         */
        fun <T : DaoStockDetailBase> forIdStockIdProduct(cls: Class<T>, table: String, daoStock: DaoStock?, daoProduct: DaoProduct?) : T? {
            val idstock = daoStock?.mIDStock
            val idproduct = daoProduct?.mIDProduct
            if (idstock != null && idproduct != null) {
                return DaoRowid.getWhere(cls, table, EntityQuery.builder(IDStock)
                    .and(IDProduct), idstock, idproduct)
            } else {
                return null
            }
        }
    }
}
