/*
 * Gives bound read and write access to a DaoOrder's mTotalDiscount Double field as a Kotlin
 * mutable property reference.
 */
package cz.zalnevia.magent.ordernew

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DaoOrderTotalDiscountProperty(receiver: Any?) :
    MutablePropertyReference0Impl(receiver, DaoOrder::class.java, "mTotalDiscount", "getMTotalDiscount()D", 0) {

    override fun get(): Any? {
        return (this.receiver as DaoOrder).mTotalDiscount
    }

    /**
     * The value is cast to Number and widened to Double, so a Long 15 is stored as 15.0.
     */
    override fun set(value: Any?) {
        (this.receiver as DaoOrder).mTotalDiscount = (value as kotlin.Number).toDouble()
    }
}
