/*
 * Moves the detail fragment's selection to the entry matched by the scanned product's mSqlid under
 * the key product_sqlid.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.product.DaoProduct

private class SelectScannedProductAction(
    private val detail: FragmentOrderDetail.FragmentDetail,
    private val product: DaoProduct)
    : () -> Unit {
    override fun invoke() {
        detail.setSelectionById(product.mSqlid, "product_sqlid")
    }
}
