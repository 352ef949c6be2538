/*
 * Reads and writes a DaoOrder's mBaseVAT3 through a property reference; set converts any Number,
 * such as an Int, to Double.
 */
package cz.zalnevia.magent.order

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class DaoOrderBaseVAT3Property(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, DaoOrder::class.java, "mBaseVAT3", "getMBaseVAT3()D", 0
) {
    override fun get() = (receiver as DaoOrder).mBaseVAT3
    override fun set(value: Any?) {
       (receiver as DaoOrder).mBaseVAT3 = (value as Number).toDouble()
    }
}
