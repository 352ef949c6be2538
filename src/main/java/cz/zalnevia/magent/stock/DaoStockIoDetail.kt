/*
 * Stock movement detail kept in tblStockIODetail, loaded either by sqlid or by stock, document and
 * product ids together.
 */
package cz.zalnevia.magent.stock

import android.content.ContentValues

import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoRowid

final class DaoStockIoDetail(
    cv: ContentValues? = null
) : DaoStockDetailBase("tblStockIODetail", cv) {
    companion object {
        fun forSqlid(sqlid: Long) = DaoRowid.forSqlid(DaoStockIoDetail::class.java, sqlid)

        /**
         * Gives null without querying if any id is null; the ids bind to IDStock, IDDoc and
         * IDProduct in that order.
         */
        fun forIdStockIdDocIdProduct(idstock: String?, iddoc: String?, idproduct: String?) : DaoStockIoDetail? {
            return if (idstock != null && iddoc != null && idproduct != null) {
                DaoRowid.getWhere(DaoStockIoDetail::class.java, "tblStockIODetail", EntityQuery.builder(IDStock)
                        .and(IDDoc)
                        .and(IDProduct), idstock, iddoc, idproduct)
            } else {
                null
            }
        }
    }
}
