/*
 * Base preference fragment that loads its screen from the XML resource a subclass names in
 * mIdResource, and gives shared access to the app's default SharedPreferences.
 */
package cz.zalnevia.magent.settings

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import cz.zalnevia.magent.core.MAgentApp

abstract class PreferenceFragmentNew : PreferenceFragmentCompat() {

    abstract val mIdResource : Int

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(mIdResource, rootKey)
    }

    companion object {
        fun getPrefs() : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(
            MAgentApp.inst.applicationContext)
        /**
         * Runs block on one editor, then apply() writes the changes asynchronously; if block
         * throws, nothing is applied.
         */
        fun edit(block: (SharedPreferences.Editor) -> Unit){
            val editor = getPrefs().edit()
            block(editor)
            editor.apply()
        }
    }
}
