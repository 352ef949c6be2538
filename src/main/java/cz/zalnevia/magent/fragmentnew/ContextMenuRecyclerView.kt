/*
 * Lets a RecyclerView supply context-menu info for a long-pressed row: showContextMenuForChild
 * records the row's position and ids before the menu opens, and getContextMenuInfo hands that
 * record to the menu callbacks.
 */
package cz.zalnevia.magent.fragmentnew

import android.content.Context
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ContextMenuRecyclerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {
   var mContextMenuInfo: RecyclerViewContextMenuInfo? = null

   class RecyclerViewContextMenuInfo(val position : Int, val sqlid : Long, val id : Any) : ContextMenu.ContextMenuInfo

   override fun getContextMenuInfo(): ContextMenu.ContextMenuInfo? {
      return mContextMenuInfo
   }

   override fun showContextMenuForChild(originalView: View): Boolean {
      val position = this.getChildAdapterPosition(originalView)
      // A child with no adapter position (-1) keeps the previous info, and ids are taken only when
      // the adapter is an AdapterSql.
      if (position >= 0) {
         val adapter = getAdapter()
         (adapter as? FragmentRecyclerViewBase.AdapterSql)?.let {
            val id = it.getItemId(position)
            val sqlid = it.getId(position)
            mContextMenuInfo = RecyclerViewContextMenuInfo(position, id, sqlid)
         }
      }
      return super.showContextMenuForChild(originalView)
   }

}
