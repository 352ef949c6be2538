/*
 * Sets a discount on the header's order, asking first through a two-choice dialog only when the
 * order already has detail.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.fragment.getAppCompatActivity

private class ApplyDiscountAction(
    private val header: FragmentOrderDetail.FragmentHeader,
    private val value: String)
    : () -> Unit
{
    override fun invoke() {
        if (!header.order.hasDetail) {
            header.order.setDiscount(value, false)
        } else {
            // The first callback passes false to setDiscount and the second passes true; an order
            // without detail always gets false directly.
            header.getAppCompatActivity().messageYesNo(
                "Změna slevy",
                "Chcete nastavit novou slevu pro celý doklad?",
                { header.order.setDiscount(value, false) },
                { header.order.setDiscount(value, true) })
        }
    }
}
