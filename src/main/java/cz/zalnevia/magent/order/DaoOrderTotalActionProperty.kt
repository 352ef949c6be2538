/*
 * Reads and writes a DaoOrder's mTotalAction through a property reference; set converts any
 * Number, such as an Int, to Double.
 */
package cz.zalnevia.magent.order

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class DaoOrderTotalActionProperty(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, DaoOrder::class.java, "mTotalAction", "getMTotalAction()D", 0
) {
    override fun get() = (receiver as DaoOrder).mTotalAction
    override fun set(value: Any?) {
       (receiver as DaoOrder).mTotalAction = (value as Number).toDouble()
    }
}
