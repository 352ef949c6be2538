/*
 * Binds to one DaoOrder and exposes its mTotalRounding Double field as a Kotlin mutable property
 * reference for reading and writing.
 */
package cz.zalnevia.magent.ordernew

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DaoOrderTotalRoundingProperty(receiver: Any?) :
    MutablePropertyReference0Impl(receiver, DaoOrder::class.java, "mTotalRounding", "getMTotalRounding()D", 0) {

    override fun get(): Any? {
        return (this.receiver as DaoOrder).mTotalRounding
    }

    /**
     * Any Number is accepted and widened, so an Int -1 is stored as -1.0; other types throw.
     */
    override fun set(value: Any?) {
        (this.receiver as DaoOrder).mTotalRounding = (value as kotlin.Number).toDouble()
    }
}
