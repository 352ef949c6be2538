/*
 * Function of a DaoBase that ignores its argument, calls order.recompute(), and always returns
 * null.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.data.DaoBase

internal class DaoOrderRecalculateIfNull(private val order: DaoOrder) : (DaoBase) -> Double? {
    override fun invoke(it: DaoBase): Double? {
        order.recompute()
        return null
    }
}
