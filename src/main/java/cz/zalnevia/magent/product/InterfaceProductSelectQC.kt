/*
 * Saves and restores the selected group ids through SharedPreferences. It walks
 * InterfaceProductSelect.groupButtons and uses the first element of each entry to get or set a
 * value on this object.
 */
package cz.zalnevia.magent.product

import android.content.SharedPreferences

interface InterfaceProductSelectQC {
    fun loadPersistentData(prefs: SharedPreferences){
        InterfaceProductSelect.groupButtons.forEachIndexed { i, it ->
            it.first.set(this, prefs.getString(selectedGroupName(i), null))
        }
    }

    /**
     * Keys are 1-based, so index 0 gives selectedGroup1.
     */
    fun selectedGroupName(index: Int) = "selectedGroup${index+1}"

    fun savePersistentData(editor: SharedPreferences.Editor){
        InterfaceProductSelect.groupButtons.forEachIndexed { i, it ->
            editor.putString(selectedGroupName(i), it.first.get(this))
        }
    }

    var mSelectedIdGroup1: String?
    var mSelectedIdGroup2: String?
    var mSelectedIdGroup3: String?
    var mSelectedIdGroup4: String?


}
