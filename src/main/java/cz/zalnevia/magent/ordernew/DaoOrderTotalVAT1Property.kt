/*
 * Wraps one DaoOrder so its mTotalVAT1 Double field can be read and written through a Kotlin
 * mutable property reference.
 */
package cz.zalnevia.magent.ordernew

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DaoOrderTotalVAT1Property(receiver: Any?) :
    MutablePropertyReference0Impl(receiver, DaoOrder::class.java, "mTotalVAT1", "getMTotalVAT1()D", 0) {

    override fun get(): Any? {
        return (this.receiver as DaoOrder).mTotalVAT1
    }

    /**
     * The value must be a Number; a Float 0.5f is stored as 0.5.
     */
    override fun set(value: Any?) {
        (this.receiver as DaoOrder).mTotalVAT1 = (value as kotlin.Number).toDouble()
    }
}
