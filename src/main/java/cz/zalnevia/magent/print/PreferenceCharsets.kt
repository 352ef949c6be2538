/*
 * Offers each available charset name that contains one of the code-page fragments in sets, using
 * the name as both label and value of a list preference.
 */
package cz.zalnevia.magent.print

import android.content.Context
import android.preference.ListPreference
import android.util.AttributeSet

import cz.zalnevia.magent.extensions.containsAny

import java.nio.charset.Charset

@Suppress("unused")
class PreferenceCharsets(
    ctx: Context,
    attrs: AttributeSet? = null
) : ListPreference(ctx, attrs) {

    init {
        entries = list.toTypedArray()
        entryValues = list.toTypedArray()
    }

    companion object {
        val sets = arrayOf("437", "850", "852", "853", "857", "858", "ISO-8859-", "dows-125")
        /**
         * Computed once in the companion and shared by every instance. A name is kept when
         * containsAny returns a non-negative value for the fragments.
         */
        val list = Charset.availableCharsets().keys.filter { it.containsAny(*sets) >= 0 }
    }
}
