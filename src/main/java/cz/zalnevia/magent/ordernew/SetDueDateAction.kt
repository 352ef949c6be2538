/*
 * Captures a due date string and, when invoked, stores it on the header's order.
 */
package cz.zalnevia.magent.ordernew

private class SetDueDateAction(
    private val header: FragmentOrderDetail.FragmentHeader,
    private val value: String)
    : () -> Unit
{
    override fun invoke() {
        header.order.setDueDate(value)
    }
}
