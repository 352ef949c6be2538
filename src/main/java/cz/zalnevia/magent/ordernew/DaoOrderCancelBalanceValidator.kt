/*
 * Turns a DaoOrder into a Boolean predicate that passes its argument to validateBalance.
 */
package cz.zalnevia.magent.ordernew

internal class DaoOrderCancelBalanceValidator(private val order: DaoOrder) : (Boolean) -> Boolean {
    override fun invoke(value: Boolean) = order.validateBalance(value)
}
