/*
 * Captures a delivery date string and, when invoked, stores it on the header's order.
 */
package cz.zalnevia.magent.ordernew

private class SetDeliveryDateAction(
    private val header: FragmentOrderDetail.FragmentHeader,
    private val value: String)
    : () -> Unit
{
    override fun invoke() {
        header.order.setDeliveryDate(value)
    }
}
