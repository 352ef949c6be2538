/*
 * Lets a fragment's onCreateContextMenu learn the adapter position, row id and extra arguments of
 * the long-pressed item.
 */
package cz.zalnevia.magent.fragment

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.View
import androidx.recyclerview.widget.RecyclerView

// send RecyclerViewContextMenuInfo to Fragment onCreateContextMenu

class ContextMenuRecyclerView(context:Context, attrs:AttributeSet) : RecyclerView(context, attrs) {
    class RecyclerViewContextMenuInfo(val position:Int, val sqlid:Long, val args:Bundle?) : ContextMenu.ContextMenuInfo
    var mContextMenuInfo:RecyclerViewContextMenuInfo? = null
    /**
     * Android reads this while it builds the menu, so it must be filled in before
     * super.showContextMenuForChild runs.
     */
    override fun getContextMenuInfo():ContextMenu.ContextMenuInfo? = mContextMenuInfo
    override fun showContextMenuForChild(originalView:View):Boolean {
        val position = getChildAdapterPosition(originalView)
        // A negative position, or an adapter that is not an AdapterSql, leaves the previous info
        // in place.
        if (position >= 0) {
            val adapter = adapter as? FragmentRecyclerViewBase<*>.AdapterSql<*>
            if (adapter != null) {
                val sqlid = adapter.getItemId(position)
                val args = adapter.getArgsForPosition(position)
                mContextMenuInfo = RecyclerViewContextMenuInfo(position, sqlid, args)
            }
        }
        return super.showContextMenuForChild(originalView)
    }
}
