/*
 * Adds a collapsible search field to the options menu and keeps the submitted text as the item's
 * mID. onCreateOptionsMenu must run before any listener fires, since it sets mActionItem; when a
 * saved mID is present, the field opens already expanded with that text. Submitting text that
 * differs from mID by Db.equalsObjects stores it, or null when isnull holds, and notifies the
 * interface. Collapsing always clears mID and notifies, even when it was already null. Typing
 * without submitting changes nothing.
 */
package cz.zalnevia.magent.widget

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import androidx.appcompat.widget.SearchView

import cz.zalnevia.magent.R
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.isnull

class ActionItemSearch(ifc: ActionItemInterface, key: String, id: Int) : ActionItemBase(ifc, key, id), SearchView.OnQueryTextListener {

    private val mSearchCmdId = id

    fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater, resId: Int) {

        menu.add(Menu.NONE, mSearchCmdId, Menu.NONE, "Hledat")?.also { item ->
            item.setIcon(resId)
            item.setActionView(R.layout.collapsible_edittext)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            (item.actionView as SearchView).apply {

                if (!isnull(mID)) {
                    // This runs before setOnActionExpandListener below, so this first opening does
                    // not reach onMenuItemActionExpand.
                    item.expandActionView()
                    setQuery(mID, false)
                }
                setOnQueryTextListener(this@ActionItemSearch)
            }
            item.setOnActionExpandListener(this)
            mActionItem = item
        }
    }

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        if (!isnull(mID)) (mActionItem.actionView as SearchView?)?.setQuery(mID, true)
        return super.onMenuItemActionExpand(item)
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        mID = null
        mInterface.onActionItemChanged(this)
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        if (!mActionItem.isActionViewExpanded) return false
        val id = if (isnull(query)) null else query
        if (!Db.equalsObjects(mID, id)) {
            mID = id
            mInterface.onActionItemChanged(this)
        }
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        return true
    }
}
