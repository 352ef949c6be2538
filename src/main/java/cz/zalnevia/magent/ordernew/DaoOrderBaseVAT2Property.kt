/*
 * Wraps one DaoOrder so its mBaseVAT2 field can be read and written through a Kotlin mutable
 * property reference.
 */
package cz.zalnevia.magent.ordernew

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DaoOrderBaseVAT2Property(receiver: Any?) :
    MutablePropertyReference0Impl(receiver, DaoOrder::class.java, "mBaseVAT2", "getMBaseVAT2()D", 0) {

    override fun get(): Any? {
        return (this.receiver as DaoOrder).mBaseVAT2
    }

    /**
     * The value must be a Number; it is widened to Double, so a Long 10 is stored as 10.0.
     */
    override fun set(value: Any?) {
        (this.receiver as DaoOrder).mBaseVAT2 = (value as kotlin.Number).toDouble()
    }
}
