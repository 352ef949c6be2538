/*
 * Fills a list preference with the type D rows of tblPriceList, sorted by name. Each label is "ID
 * - Name" and each value is the ID, with a leading "<Žádný>" entry whose value is an empty string.
 */
package cz.zalnevia.magent.price

import android.content.Context
import android.util.AttributeSet

import androidx.preference.ListPreference

import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.projectionHashMap

@Suppress("unused")
class PreferenceDiscount(
    ctx: Context,
    attrs: AttributeSet? = null
) : ListPreference(ctx, attrs) {

    init {
        val list = EntityQuery.from("tblPriceList")
            .where(EntityQuery.builder("IDType"), "D")
            .orderBy("Name")
            .selectMapList(arrayOf("IDPriceList", "Name"))
        entries = list.projectionHashMap {
            "${it["IDPriceList"]} - ${it["Name"]}"
        }.apply { add(0, "<Žádný>") }.toTypedArray()
        // Values come from the same list in the same order as the labels, so each index pairs a
        // label with its own ID.
        entryValues = list.projectionHashMap {
            it["IDPriceList"] as String
        }.apply { add(0, "") }.toTypedArray()
    }
}
