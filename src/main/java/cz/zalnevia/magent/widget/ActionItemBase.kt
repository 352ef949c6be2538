/*
 * Base for a menu action item whose value mID is stored in SharedPreferences under mPersistentKey,
 * and whose expansion collapses the other given items. setOtherActionItems must run before the
 * item first expands, since the expand handler reads that lateinit array. loadPersistentData
 * changes mID only when the key exists, so an absent key keeps the current value. Saving a null
 * mID through putString removes the key.
 */
package cz.zalnevia.magent.widget

import android.content.SharedPreferences
import android.view.MenuItem

abstract class ActionItemBase(
    protected var mInterface: ActionItemInterface,
    protected var mPersistentKey: String,
    var mCmdId: Int
) : MenuItem.OnActionExpandListener {

    protected lateinit var mOtherActionItems: Array<out MenuItem>
    lateinit var mActionItem: MenuItem
    var mID: String? = null

    fun loadPersistentData(prefs: SharedPreferences) {
        if (prefs.contains(mPersistentKey))
            mID = prefs.getString(mPersistentKey, null)
    }


    fun savePersistentData(editor: SharedPreferences.Editor) {
        editor.putString(mPersistentKey, mID)
    }

    fun setOtherActionItems(vararg items: MenuItem) {
        mOtherActionItems = items
    }

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        collapseOtherActionViews(*mOtherActionItems)
        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        return true
    }

    companion object {

        fun collapseOtherActionViews(vararg items: MenuItem) {
            for (item in items) {
                if (item.isActionViewExpanded) {
                    item.collapseActionView()
                }
            }
        }
    }
}
