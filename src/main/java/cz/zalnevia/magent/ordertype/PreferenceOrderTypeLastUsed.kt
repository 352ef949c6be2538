/*
 * Offers every IDOrderType sorted ascending, after a leading "<Naposledy vybraný>" item, as a
 * ListPreference whose entries and stored values are the same strings, so picking the first item
 * stores that label text.
 */
package cz.zalnevia.magent.ordertype

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import cz.zalnevia.magent.core.EntityQuery

class PreferenceOrderTypeLastUsed constructor(ctx: Context, attrs: AttributeSet? = null) : ListPreference(ctx, attrs) {
	companion object {
		fun getList(): ArrayList<String> {
			val list = EntityQuery.from("tblOrderType").orderBy("IDOrderType").selectStringList("IDOrderType")
			list.add(0, "<Naposledy vybraný>")
			return list
		}
	}

	init {
		val list = getList().toTypedArray()
		entries = list
		entryValues = list
	}
}
