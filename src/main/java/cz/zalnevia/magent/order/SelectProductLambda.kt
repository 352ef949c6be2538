/*
 * When invoked, selects this product's row in the order editor by its sqlid_product id.
 */
package cz.zalnevia.magent.order

import cz.zalnevia.magent.product.DaoProduct

internal class SelectProductLambda(private val edit: FragmentOrderEdit, private val product: DaoProduct): () -> Unit {

    override fun invoke() {
        edit.setSelectionById(product.mSqlid,"sqlid_product")
    }
}
