/*
 * Callback that stores the given detail on the row holder and, only when it is null, removes the
 * holder's tag before notifying.
 */
package cz.zalnevia.magent.order

internal class AfterTextChangedRemoveOrUpdate(val holder: FragmentOrderEdit.OrderEditViewHolder, val edit: FragmentOrderEdit)
    : (OrderDetailInterface?, Boolean) -> Unit {
    override fun invoke(odi: OrderDetailInterface?, skipListeners: Boolean) {
        with (edit) {
            holder.detailInterface = odi
            odi ?: mData.ifcOrder.removeDetailForTag(holder.mId)
            notifyUpdate(skipListeners)
        }
    }
}
