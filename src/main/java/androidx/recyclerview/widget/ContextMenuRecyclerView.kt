/*
 * A RecyclerView that supplies context-menu info for the row whose menu is requested.
 * showContextMenuForChild finds the row's adapter position. For SQL-backed adapters it stores the
 * position, item id and per-row args in mContextMenuInfo. getContextMenuInfo then hands that
 * object to the code that builds the menu.
 */
package androidx.recyclerview.widget

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.View

import cz.zalnevia.magent.fragment.FragmentRecyclerViewBase

class ContextMenuRecyclerView(context: Context,attrs : AttributeSet) : RecyclerView(context,attrs) {

    class RecyclerViewContextMenuInfo(public val position: Int,public val sqlid: Long,public val args: Bundle?) : ContextMenu.ContextMenuInfo {
    }

    /**
     * Set only when the adapter is an AdapterSql; otherwise it keeps whatever value it had before.
     */
    var mContextMenuInfo: RecyclerViewContextMenuInfo? = null

    override fun getContextMenuInfo(): ContextMenu.ContextMenuInfo? {
        return mContextMenuInfo
    }

    override fun showContextMenuForChild(originalView: View): Boolean {

        val position: Int = this.getChildAdapterPosition(originalView)
        // getChildAdapterPosition returns a negative value when the view has no adapter position,
        // for example during a pending layout change, so no info is built then.
        if (position >= 0) {
            // Context menu info is only filled for SQL-backed adapters
            val sqlAdapter = adapter as? FragmentRecyclerViewBase<*>.AdapterSql<*>
            if(sqlAdapter != null) {
                val id = sqlAdapter.getItemId(position)
                val args = sqlAdapter.getArgsForPosition(position)
                mContextMenuInfo = RecyclerViewContextMenuInfo(position, id, args)
            }
        }
        // The field is filled before the super call, so the menu built from this call sees this
        // row's info.
        return super.showContextMenuForChild(originalView)
    }


}
