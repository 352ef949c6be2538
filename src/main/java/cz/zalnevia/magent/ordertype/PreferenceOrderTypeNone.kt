/*
 * Offers every IDOrderType sorted ascending as a ListPreference, led by a "<Žádný>" item whose
 * stored value is an empty string rather than the label. The init block builds labels and values
 * from one query.
 */
package cz.zalnevia.magent.ordertype

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import cz.zalnevia.magent.projectionHashMap
import cz.zalnevia.magent.core.EntityQuery

class PreferenceOrderTypeNone constructor(ctx: Context, attrs: AttributeSet? = null) : ListPreference(ctx, attrs) {
	companion object {
		fun getList(): ArrayList<String> {
			val list = EntityQuery.from("tblOrderType").orderBy("IDOrderType").selectStringList("IDOrderType")
			list.add(0, "<Žádný>")
			return list
		}
	}

	init {
		val rows = EntityQuery.from("tblOrderType").orderBy("IDOrderType").selectMapList(arrayOf("IDOrderType"))
		val list = rows.projectionHashMap { it["IDOrderType"] as String }
		list.add(0, "<Žádný>")
		entries = list.toTypedArray()
		val values = rows.projectionHashMap { it["IDOrderType"] as String }
		// Inserting the empty value at index 0 keeps the values aligned with the entries, which
		// also begin with the "<Žádný>" item.
		values.add(0, "")
		entryValues = values.toTypedArray()
	}
}
