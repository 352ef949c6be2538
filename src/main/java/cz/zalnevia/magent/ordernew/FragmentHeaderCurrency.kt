/*
 * Supplies the header fragment's currency string, reading the property on each call.
 */
package cz.zalnevia.magent.ordernew

private class FragmentHeaderCurrency(private val header: FragmentOrderDetail.FragmentHeader) : () -> String {
    override fun invoke(): String {
        return header.getCurrency
    }
}
