/*
 * Reads and writes a DaoOrder's mBaseVAT1 through a property reference; set converts any Number,
 * such as an Int, to Double.
 */
package cz.zalnevia.magent.order

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class DaoOrderBaseVAT1Property(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, DaoOrder::class.java, "mBaseVAT1", "getMBaseVAT1()D", 0
) {
    override fun get() = (receiver as DaoOrder).mBaseVAT1
    override fun set(value: Any?) {
       (receiver as DaoOrder).mBaseVAT1 = (value as Number).toDouble()
    }
}
