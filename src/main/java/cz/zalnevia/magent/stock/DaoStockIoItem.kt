/*
 * Stock movement item kept in tblStockIOItem. Its companion loads by sqlid or passes the stock,
 * product and item lookup to DaoStockItemBase with this class and table.
 */
package cz.zalnevia.magent.stock

import android.content.ContentValues

import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.product.DaoProduct

/**
 * Zmena zasob
 */

final class DaoStockIoItem(
    cv: ContentValues? = null
) : DaoStockItemBase("tblStockIOItem", cv) {
    companion object {
        fun forSqlid(sqlid: Long) = DaoRowid.forSqlid(DaoStockIoItem::class.java, sqlid)

        fun forIdStockIdProductIdItem(
            daoStock: DaoStock?,
            daoProduct: DaoProduct?,
            idItem: String?
        ): DaoStockIoItem? = DaoStockItemBase.forIdStockIdProductIdItem(DaoStockIoItem::class.java, "tblStockIOItem", daoStock, daoProduct, idItem)
    }
}
