/*
 * Binds to one DaoOrder and exposes its mBaseVAT1 Double field as a readable and writable Kotlin
 * property reference.
 */
package cz.zalnevia.magent.ordernew

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DaoOrderBaseVAT1Property(receiver: Any?) :
    MutablePropertyReference0Impl(receiver, DaoOrder::class.java, "mBaseVAT1", "getMBaseVAT1()D", 0) {

    override fun get(): Any? {
        return (this.receiver as DaoOrder).mBaseVAT1
    }

    /**
     * Any Number is accepted and stored as Double, so an Int 3 becomes 3.0.
     */
    override fun set(value: Any?) {
        (this.receiver as DaoOrder).mBaseVAT1 = (value as kotlin.Number).toDouble()
    }
}
