/*
 * Callback that stores the given order detail on the row holder, registers it (even when null)
 * under the holder's tag, then notifies with the skip flag.
 */
package cz.zalnevia.magent.order

internal class AfterTextChangedRegister(val holder: FragmentOrderEdit.OrderEditViewHolder, val edit: FragmentOrderEdit)
    : (OrderDetailInterface?, Boolean) -> Unit {
    override fun invoke(odi: OrderDetailInterface?, skipListeners: Boolean) {
        with (edit) {
            holder.detailInterface = odi
            mData.ifcOrder.registerDetailForTag(holder.mId, odi)
            notifyUpdate(skipListeners)
        }
    }
}
