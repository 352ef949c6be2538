/*
 * Binds to one DaoOrder and reads and writes the same mTotalVAT1 field that
 * DaoOrderTotalVAT1Property exposes, as a Kotlin mutable property reference.
 */
package cz.zalnevia.magent.ordernew

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DaoOrderTotalVAT1Property2(receiver: Any?) :
    MutablePropertyReference0Impl(receiver, DaoOrder::class.java, "mTotalVAT1", "getMTotalVAT1()D", 0) {

    override fun get(): Any? {
        return (this.receiver as DaoOrder).mTotalVAT1
    }

    /**
     * A null or non-Number value fails the cast and throws; an Int 2 becomes 2.0.
     */
    override fun set(value: Any?) {
        (this.receiver as DaoOrder).mTotalVAT1 = (value as kotlin.Number).toDouble()
    }
}
