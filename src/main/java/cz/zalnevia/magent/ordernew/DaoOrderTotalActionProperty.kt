/*
 * Binds to one DaoOrder and exposes its mTotalAction Double field as a Kotlin mutable property
 * reference that can both read and write it.
 */
package cz.zalnevia.magent.ordernew

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DaoOrderTotalActionProperty(receiver: Any?) :
    MutablePropertyReference0Impl(receiver, DaoOrder::class.java, "mTotalAction", "getMTotalAction()D", 0) {

    override fun get(): Any? {
        return (this.receiver as DaoOrder).mTotalAction
    }

    /**
     * Accepts any Number and stores it as Double, so a Float 2.5f becomes 2.5.
     */
    override fun set(value: Any?) {
        (this.receiver as DaoOrder).mTotalAction = (value as kotlin.Number).toDouble()
    }
}
