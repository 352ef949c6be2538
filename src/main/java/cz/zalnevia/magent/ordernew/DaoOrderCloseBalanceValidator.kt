/*
 * Wraps a DaoOrder as a Boolean predicate that returns validateBalance for the given flag.
 */
package cz.zalnevia.magent.ordernew

internal class DaoOrderCloseBalanceValidator(private val order: DaoOrder) : (Boolean) -> Boolean {
    override fun invoke(value: Boolean): Boolean {
        return order.validateBalance(value)
    }
}
