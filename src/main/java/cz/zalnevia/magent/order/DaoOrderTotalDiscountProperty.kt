/*
 * Reads and writes a DaoOrder's mTotalDiscount through a property reference; set converts any
 * Number, such as an Int, to Double.
 */
package cz.zalnevia.magent.order

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class DaoOrderTotalDiscountProperty(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, DaoOrder::class.java, "mTotalDiscount", "getMTotalDiscount()D", 0
) {
    override fun get() = (receiver as DaoOrder).mTotalDiscount
    override fun set(value: Any?) {
       (receiver as DaoOrder).mTotalDiscount = (value as Number).toDouble()
    }
}
