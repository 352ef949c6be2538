/*
 * Sets the order type, records it as the list settings' last selected type, then marks the
 * header's data changed.
 */
package cz.zalnevia.magent.ordernew

private class SetOrderTypeAction(
    private val header: FragmentOrderDetail.FragmentHeader,
    private val value: String)
    : () -> Unit
{
    override fun invoke() {
        header.order.setOrderType(value)
        FragmentOrderListSettings.lastOrderTypeSelected = value
        header.mData.setOnChanged()
    }
}
