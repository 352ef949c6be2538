/*
 * Handles a choice in a photo row's popup menu by first looking up the DaoPhoto at the row's
 * current position. The edit branch opens a dialog whose OK button goes to PhotoCommentSaver. The
 * delete branch asks for confirmation before it removes anything and then reloads the list.
 */
package cz.zalnevia.magent.visit

import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu

import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.fragment.appCompatActivity

/**
 * Handles the long-click menu of a photo row: item 1 edits the comment, item 2 deletes the photo
 * file and its row.
 */
internal class ItemLongClickListener(private val owner: FragmentVisitPhoto<*>, val viewHolder: FragmentRecyclerView<*>.RecyclerViewHolder, private val view: View) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // The position is read when the menu item is clicked, so the row shown now is used; if no
        // DaoPhoto is found there, the click is not consumed.
        val dao = owner.mData.daoForPosition<DaoPhoto>(viewHolder.mPosition, "sqlite_rowid") ?: return false
        when (item.itemId) {
            1 -> {
                val input = EditText(owner.appCompatActivity).apply { setText(dao.mComment) }
                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(owner.appCompatActivity)
                    .setTitle("Upravit poznámku")
                    .setView(input)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, PhotoCommentSaver(this, input, dao))
                    .show()
            }
            2 -> owner.appCompatActivity.messageYesNo("Smazat", "Opravdu chcete smazat fotografii?") {
                // The order is file, then row, then reload, so the list stops showing the deleted
                // position.
                owner.mData.getFileForPosition(viewHolder.mPosition)?.delete()
                dao.delete()
                owner.reloadContent()
            }
            else -> return false
        }
        return true
    }
}
