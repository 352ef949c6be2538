/*
 * Reads and writes a DaoOrder's mTotalRounding through a property reference; set converts any
 * Number, such as an Int, to Double.
 */
package cz.zalnevia.magent.order

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class DaoOrderTotalRoundingProperty(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, DaoOrder::class.java, "mTotalRounding", "getMTotalRounding()D", 0
) {
    override fun get() = (receiver as DaoOrder).mTotalRounding
    override fun set(value: Any?) {
       (receiver as DaoOrder).mTotalRounding = (value as Number).toDouble()
    }
}
