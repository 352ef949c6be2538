/*
 * Binds to one DaoOrder and exposes its mTotalVAT3 Double field as a Kotlin mutable property
 * reference that reads and writes it.
 */
package cz.zalnevia.magent.ordernew

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DaoOrderTotalVAT3Property(receiver: Any?) :
    MutablePropertyReference0Impl(receiver, DaoOrder::class.java, "mTotalVAT3", "getMTotalVAT3()D", 0) {

    override fun get(): Any? {
        return (this.receiver as DaoOrder).mTotalVAT3
    }

    /**
     * The value is cast to Number and stored as Double; an Int 5 becomes 5.0.
     */
    override fun set(value: Any?) {
        (this.receiver as DaoOrder).mTotalVAT3 = (value as kotlin.Number).toDouble()
    }
}
