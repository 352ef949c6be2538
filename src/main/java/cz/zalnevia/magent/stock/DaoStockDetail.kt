/*
 * Holds one product's stock row in tblStockDetail, adding two nullable quantity fields to
 * DaoStockDetailBase, and finds a product's row by climbing its chain of units.
 */
package cz.zalnevia.magent.stock

import android.content.ContentValues

import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.product.DaoProduct

class DaoStockDetail(

    cv: ContentValues? = null

) : DaoStockDetailBase("tblStockDetail", cv) {

    private val mBlockedDelegate = DoubleNullDelegate()
    private val mClientBlockedDelegate = DoubleNullDelegate()

    var mBlocked by mBlockedDelegate
    var mClientBlocked by mClientBlockedDelegate

    companion object {

        fun forSqlid (sqlid: Long)
            = DaoRowid.forSqlid (DaoStockDetail::class.java, sqlid)

        fun forIdStockIdProduct (stock: DaoStock, product: DaoProduct)
            = DaoStockDetailBase.forIdStockIdProduct(DaoStockDetail::class.java, "tblStockDetail", stock, product)

        /**
         * Each miss moves to daoProduct.daoUnit and multiplies productPow by that unit's
         * mPcsPerUnit; with no row for the product but a row for its unit holding 6 pieces, the
         * result is that row and 6.0. A null product gives null and 1.0.
         */
        fun getRecursiveForStockProduct (stock: DaoStock, product: DaoProduct?, createIfNotExists : Boolean = false)
                : Pair<DaoStockDetail?, Double> {
            var productPow = 1.0
            var dao: DaoStockDetail? = null
            var daoProduct = product
            while (dao == null && daoProduct != null) {
                dao = forIdStockIdProduct(stock, daoProduct)
                if (dao == null) {
                    val daoUnit = daoProduct.daoUnit
                    if (daoUnit == null)
                        break
                    productPow *= daoUnit.mPcsPerUnit.ifnull(1.0)
                    daoProduct = daoUnit
                }
            }
            // When the chain ends without a row, daoProduct is the last product tried, so the new
            // zero-stock row belongs to the top unit and productPow keeps every multiplier.
            if (dao == null && daoProduct != null && createIfNotExists) {
                dao = DaoStockDetail().apply {
                    mIDStock = stock.mIDStock
                    mIDProduct = daoProduct.mIDProduct
                    mStockPcs = 0.0
                }
            }
            return Pair (dao, productPow)
        }

    }

}
