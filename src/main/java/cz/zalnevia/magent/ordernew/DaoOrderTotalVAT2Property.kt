/*
 * Gives bound read and write access to a DaoOrder's mTotalVAT2 Double field as a Kotlin mutable
 * property reference.
 */
package cz.zalnevia.magent.ordernew

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DaoOrderTotalVAT2Property(receiver: Any?) :
    MutablePropertyReference0Impl(receiver, DaoOrder::class.java, "mTotalVAT2", "getMTotalVAT2()D", 0) {

    override fun get(): Any? {
        return (this.receiver as DaoOrder).mTotalVAT2
    }

    /**
     * Any Number is accepted and widened to Double, so a Long 8 is stored as 8.0.
     */
    override fun set(value: Any?) {
        (this.receiver as DaoOrder).mTotalVAT2 = (value as kotlin.Number).toDouble()
    }
}
