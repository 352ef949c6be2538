/*
 * Click callback that does nothing for a null detail; otherwise stores it on the holder, registers
 * it under the holder's tag and notifies.
 */
package cz.zalnevia.magent.order

internal class OnClickRegister(val holder: FragmentOrderEdit.OrderEditViewHolder, val edit: FragmentOrderEdit)
    : (OrderDetailInterface?, Boolean) -> Unit {
    override fun invoke(odi: OrderDetailInterface?, skipListeners: Boolean) {
        odi ?: return
        with (edit) {
            holder.detailInterface = odi
            mData.ifcOrder.registerDetailForTag(holder.mId, odi)
            notifyUpdate(skipListeners)
        }
    }
}
