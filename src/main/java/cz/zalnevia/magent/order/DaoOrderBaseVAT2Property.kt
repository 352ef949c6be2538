/*
 * Reads and writes a DaoOrder's mBaseVAT2 through a property reference; set converts any Number,
 * such as an Int, to Double.
 */
package cz.zalnevia.magent.order

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class DaoOrderBaseVAT2Property(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, DaoOrder::class.java, "mBaseVAT2", "getMBaseVAT2()D", 0
) {
    override fun get() = (receiver as DaoOrder).mBaseVAT2
    override fun set(value: Any?) {
       (receiver as DaoOrder).mBaseVAT2 = (value as Number).toDouble()
    }
}
