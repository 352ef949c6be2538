/*
 * Reads and writes a DaoOrder's mTotalVATDetail through a property reference; set converts any
 * Number, such as an Int, to Double.
 */
package cz.zalnevia.magent.order

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class DaoOrderTotalVATDetailProperty(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, DaoOrder::class.java, "mTotalVATDetail", "getMTotalVATDetail()D", 0
) {
    override fun get() = (receiver as DaoOrder).mTotalVATDetail
    override fun set(value: Any?) {
       (receiver as DaoOrder).mTotalVATDetail = (value as Number).toDouble()
    }
}
