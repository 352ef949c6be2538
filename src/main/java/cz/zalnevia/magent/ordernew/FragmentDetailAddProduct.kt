/*
 * Callback that adds a product line to the order and saves it with replace(); if a line came back
 * and product is non-null, it reloads the content and selects that line.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.sql.SQLiteDateTime
import kotlin.jvm.internal.Ref

internal class FragmentDetailAddProduct(
    private val fragment: FragmentOrderDetailNew.FragmentDetail,
    private val idProduct: String,
    private val pcs: Ref.ObjectRef<*>,
    private val idItem: String,
    private val exp: Ref.ObjectRef<*>,
    private val product: DaoProduct?
) : Function0<Unit> {
    override fun invoke() {
        // pcs must hold a Double or null and exp an SQLiteDateTime or null, otherwise these casts
        // throw.
        val detail = fragment.mData.order.addProduct(idProduct, pcs.element as Double?, idItem, exp.element as SQLiteDateTime?, true)
        fragment.mData.order.replace()
        if(detail != null && product != null) {
            fragment.reloadContent { fragment.setSelectionById(detail.mSqlid) }
        }
    }
}
