/*
 * Toggles a stock item's assignment to an order-edit row from a checkable popup menu. Unchecking
 * deletes the matching order detail, while checking attaches the item to the row's detail or
 * creates a new one. Either change reloads the list and keeps the scroll position.
 */
package cz.zalnevia.magent.order

import android.view.MenuItem
import android.widget.PopupMenu
import cz.zalnevia.magent.ordernew.DaoOrderDetailJava
import cz.zalnevia.magent.stock.DaoStockItem
import java.util.ArrayList

class OrderEditLongClickListener(
    private val holder: FragmentOrderEditJava.OrderEditViewHolder,
    private val stockItems: ArrayList<*>
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        val i = item!!.itemId - 1
        val stockItem = (stockItems[i] as Pair<*, *>).first as DaoStockItem
        val checkMark = stockItem.mCv?.getAsBoolean("CheckMark") ?: false
        // Clicking flips the item's checked state, so the new mark is the opposite of
        // item.isChecked. Nothing happens unless it differs from the stored CheckMark, which
        // counts as false when mCv or the key is missing.
        val newCheckMark = !item.isChecked
        if (checkMark xor newCheckMark) {
            if (!newCheckMark) {
                DaoOrderDetailJava.deleteForOrderProductItem(FragmentOrderDetail.mOrder, holder.fragment.mData.mIdOrderDetailType, holder.mIdProduct, stockItem.mIDItem!!)
            } else {
                if (holder.mDetail != null) {
                    // A detail with no item yet takes this one and keeps the row's pieces;
                    // otherwise a second detail is created for this item with one piece.
                    if (holder.mDetail!!.mIDItem == null) {
                        holder.mDetail!!.mIDItem = stockItem.mIDItem;
                        holder.mDetail!!.setOrderPcs(holder.mPcs, false);
                    } else {
                        holder.mDetail = DaoOrderDetailJava.createNewForOrderProductItem(FragmentOrderDetail.mOrder, holder.fragment.mData.mIdOrderDetailType, holder.mIdProduct, holder.mPackaging, stockItem.mIDItem);
                        holder.mDetail!!.setOrderPcs(1.0, false);
                    }
                }
                val detail = holder.mDetail
                if (detail != null) {
                    detail.mExpiration = stockItem.mExpiration
                    detail.replace()
                }
            }
            holder.fragment.reloadContentAndPreservePosition()
        }
        return false
    }
}
