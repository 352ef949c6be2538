/*
 * Reads and writes a DaoOrder's mTotalVAT1 through a property reference, exactly as
 * DaoOrderTotalVAT1Property does; set converts any Number to Double.
 */
package cz.zalnevia.magent.order

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class DaoOrderTotalVAT1Property2(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, DaoOrder::class.java, "mTotalVAT1", "getMTotalVAT1()D", 0
) {
    override fun get() = (receiver as DaoOrder).mTotalVAT1
    override fun set(value: Any?) {
       (receiver as DaoOrder).mTotalVAT1 = (value as Number).toDouble()
    }
}
