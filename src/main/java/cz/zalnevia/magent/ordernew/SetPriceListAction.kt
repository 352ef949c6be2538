/*
 * Sets the order's price list and then marks the header's data as changed.
 */
package cz.zalnevia.magent.ordernew

private class SetPriceListAction(
    private val header: FragmentOrderDetail.FragmentHeader,
    private val value: String)
    : () -> Unit
{
    override fun invoke() {
        header.order.setPriceList(value)
        header.mData.setOnChanged()
    }
}
