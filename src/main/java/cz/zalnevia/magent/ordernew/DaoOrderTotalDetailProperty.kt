/*
 * Wraps one DaoOrder so its mTotalDetail Double field can be read and written through a Kotlin
 * mutable property reference.
 */
package cz.zalnevia.magent.ordernew

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DaoOrderTotalDetailProperty(receiver: Any?) :
    MutablePropertyReference0Impl(receiver, DaoOrder::class.java, "mTotalDetail", "getMTotalDetail()D", 0) {

    override fun get(): Any? {
        return (this.receiver as DaoOrder).mTotalDetail
    }

    /**
     * A null or non-Number value fails the cast and throws; an Int 4 is stored as 4.0.
     */
    override fun set(value: Any?) {
        (this.receiver as DaoOrder).mTotalDetail = (value as kotlin.Number).toDouble()
    }
}
