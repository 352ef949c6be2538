/*
 * Gives bound read and write access to a DaoOrder's mBaseVAT3 Double field as a Kotlin mutable
 * property reference.
 */
package cz.zalnevia.magent.ordernew

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DaoOrderBaseVAT3Property(receiver: Any?) :
    MutablePropertyReference0Impl(receiver, DaoOrder::class.java, "mBaseVAT3", "getMBaseVAT3()D", 0) {

    override fun get(): Any? {
        return (this.receiver as DaoOrder).mBaseVAT3
    }

    /**
     * A null or non-Number value fails the cast and throws; an Int 7 is stored as 7.0.
     */
    override fun set(value: Any?) {
        (this.receiver as DaoOrder).mBaseVAT3 = (value as kotlin.Number).toDouble()
    }
}
