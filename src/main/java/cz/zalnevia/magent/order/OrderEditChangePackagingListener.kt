/*
 * Applies a packaging chosen from a popup menu to the order-edit row's mDetail, then stores it and
 * reloads the list, keeping the scroll position.
 */
package cz.zalnevia.magent.order

import android.content.ContentValues
import android.view.MenuItem
import android.widget.PopupMenu
import cz.zalnevia.magent.core.Db
import java.util.ArrayList

class OrderEditChangePackagingListener(
    private val holder: FragmentOrderEditJava.OrderEditViewHolder,
    private val packagingItems: ArrayList<*>
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // Menu item ids start at 1, so id 3 reads packagingItems[2].
        val i = item!!.itemId - 1
        val idProduct = (packagingItems[i] as ContentValues).getAsString("IDProduct")
        val packaging = (packagingItems[i] as ContentValues).getAsString("Packaging")
        if (!(Db.equals(idProduct, holder.mIdProduct) && Db.equals(packaging, holder.mPackaging))) {
            // updateSum runs only when setProductPackaging returns true, but replace and the
            // reload run whenever the chosen product or packaging differs from the row's.
            if (holder.mDetail!!.setProductPackaging(idProduct, packaging)) holder.mDetail!!.updateSum()
            holder.mDetail!!.replace()
            holder.fragment.reloadContentAndPreservePosition()
        }
        return false
    }
}
