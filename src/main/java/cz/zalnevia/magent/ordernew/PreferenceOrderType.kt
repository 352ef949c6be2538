/*
 * Offers the IDOrderType values from tblOrderType, sorted by ID, as a settings ListPreference.
 * Entries and entry values are the same array, so the text shown is exactly the value stored.
 */
package cz.zalnevia.magent.ordernew

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import cz.zalnevia.magent.core.EntityQuery

class PreferenceOrderType(ctx: Context, attrs: AttributeSet?) : ListPreference(ctx,attrs) {

    constructor(ctx: Context): this(ctx,null) {}

    /**
     * The table is queried each time a preference instance is constructed.
     */
    init {
        val listOrderType = EntityQuery.from("tblOrderType").orderBy("IDOrderType").selectStringList("IDOrderType")
        val items = listOrderType.toTypedArray()
        entries = items
        entryValues = items
    }
}
