/*
 * Reads and writes a DaoOrder's mTotalVAT1 through a property reference; set converts any Number,
 * such as an Int, to Double.
 */
package cz.zalnevia.magent.order

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class DaoOrderTotalVAT1Property(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, DaoOrder::class.java, "mTotalVAT1", "getMTotalVAT1()D", 0
) {
    override fun get() = (receiver as DaoOrder).mTotalVAT1
    override fun set(value: Any?) {
       (receiver as DaoOrder).mTotalVAT1 = (value as Number).toDouble()
    }
}
