/*
 * When invoked, selects the given product in the editor by mSqlid, keyed as product_sqlid.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.product.DaoProduct

internal class
SelectProductAction (
    private val edit: FragmentOrderEdit,
    private val product: DaoProduct
) : () -> Unit {
    override fun invoke() {
        edit.setSelectionById(product.mSqlid, "product_sqlid")
    }
}
