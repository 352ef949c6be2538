/*
 * Fills a list preference with stocks read from tblStock when it is constructed, sorted by label
 * and then by id. Both arrays get an extra first item, a placeholder label with an empty value, so
 * each entry stays at the same index as its value.
 */
package cz.zalnevia.magent.stock

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.projectionHashMap

class PreferenceStock(ctx: Context, attrs: AttributeSet? = null): ListPreference(ctx, attrs) {

    init {
        // Prefetch list of stocks
        val idStockKey = DaoStockBase.CompStockBase.IDStock
        val labelKey = DaoStockBase.CompStockBase.Label
        // List names
        EntityQuery.from("tblStock")
            .orderBy(labelKey)
            .orderBy(idStockKey)
            .selectMapList(arrayOf(idStockKey, labelKey)).apply {
                // Labels are formatted as "id - label". Values are the bare ids.
                entries = projectionHashMap {
                    "${it[idStockKey]} - ${it[labelKey]}" }.apply { add(0, "<Žádný>") }.map { it as CharSequence }.toTypedArray()
                // List ids
                entryValues = projectionHashMap { it[idStockKey] as String }
                    .apply{add(0, "") }.map {it -> it as CharSequence? }.toTypedArray()
            }
    }
}
