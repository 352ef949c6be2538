/*
 * Reads and writes a DaoOrder's mTotalVAT2 through a property reference; set converts any Number,
 * such as an Int, to Double.
 */
package cz.zalnevia.magent.order

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class DaoOrderTotalVAT2Property(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, DaoOrder::class.java, "mTotalVAT2", "getMTotalVAT2()D", 0
) {
    override fun get() = (receiver as DaoOrder).mTotalVAT2
    override fun set(value: Any?) {
       (receiver as DaoOrder).mTotalVAT2 = (value as Number).toDouble()
    }
}
