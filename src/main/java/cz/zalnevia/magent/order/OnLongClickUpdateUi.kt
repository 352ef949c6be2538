/*
 * Long-click callback that ignores the passed detail and redraws the holder's row.
 */
package cz.zalnevia.magent.order

internal class OnLongClickUpdateUi(private val holder: FragmentOrderEdit.OrderEditViewHolder): (OrderDetailInterface) -> Unit {
    override fun invoke(it: OrderDetailInterface) { holder.updateViewHolderUI() }
}
