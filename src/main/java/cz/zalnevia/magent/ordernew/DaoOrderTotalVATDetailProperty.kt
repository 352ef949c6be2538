/*
 * Wraps one DaoOrder so its mTotalVATDetail Double field can be read and written through a Kotlin
 * mutable property reference.
 */
package cz.zalnevia.magent.ordernew

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DaoOrderTotalVATDetailProperty(receiver: Any?) :
    MutablePropertyReference0Impl(receiver, DaoOrder::class.java, "mTotalVATDetail", "getMTotalVATDetail()D", 0) {

    override fun get(): Any? {
        return (this.receiver as DaoOrder).mTotalVATDetail
    }

    /**
     * A null or non-Number value fails the cast and throws; a Float 1.5f is stored as 1.5.
     */
    override fun set(value: Any?) {
        (this.receiver as DaoOrder).mTotalVATDetail = (value as kotlin.Number).toDouble()
    }
}
