/*
 * Reads and writes a DaoOrder's mTotalVAT3 through a property reference; set converts any Number,
 * such as an Int, to Double.
 */
package cz.zalnevia.magent.order

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class DaoOrderTotalVAT3Property(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, DaoOrder::class.java, "mTotalVAT3", "getMTotalVAT3()D", 0
) {
    override fun get() = (receiver as DaoOrder).mTotalVAT3
    override fun set(value: Any?) {
       (receiver as DaoOrder).mTotalVAT3 = (value as Number).toDouble()
    }
}
