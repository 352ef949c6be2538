/*
 * Reads and writes a DaoOrder's mTotalDetail through a property reference; set converts any
 * Number, such as an Int, to Double.
 */
package cz.zalnevia.magent.order

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class DaoOrderTotalDetailProperty(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, DaoOrder::class.java, "mTotalDetail", "getMTotalDetail()D", 0
) {
    override fun get() = (receiver as DaoOrder).mTotalDetail
    override fun set(value: Any?) {
       (receiver as DaoOrder).mTotalDetail = (value as Number).toDouble()
    }
}
