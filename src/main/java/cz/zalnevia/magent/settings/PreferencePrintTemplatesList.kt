/*
 * List preference of print template directory names, preceded by the INTERNAL sentinel value with
 * a fixed label; each directory's name is both its label and its stored value.
 */
package cz.zalnevia.magent.settings

import android.content.Context
import android.preference.ListPreference
import android.util.AttributeSet
import cz.zalnevia.magent.core.TS

class PreferencePrintTemplatesList(context: Context, attrs: AttributeSet) : ListPreference(context, attrs) {
	companion object {
		const val INTERNAL = "<internal>"
	}
	init {
		val paths = TS.getPrintTemplateDirs(context).map { it.name }.toTypedArray()
		setEntryValues(arrayOf(INTERNAL) + paths)
		setEntries(arrayOf("(intern\u00ed \u0161ablony)") + paths)
	}
}
