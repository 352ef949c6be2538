/*
 * List preference whose choices are the writable external storage paths from TS, each shown and
 * stored as its path string.
 */
package cz.zalnevia.magent.settings

import android.content.Context
import android.preference.ListPreference
import android.util.AttributeSet
import cz.zalnevia.magent.core.TS

class PreferenceExtStorageList(context: Context, attrs: AttributeSet) : ListPreference(context, attrs) {
	init {
		val paths = TS.getExternalWritablePaths(context).map { it.path }.toTypedArray()
		setEntries(paths)
		setEntryValues(paths)
	}
}
