/*
 * Keeps the price-list display switches as global preferences, with pref_price_list as the
 * preference screen. It resolves a group name for a cursor row by passing the four group flags, in
 * order 1 to 4, to the product package's getGroupName.
 */
package cz.zalnevia.magent.price

import android.database.Cursor
import cz.zalnevia.magent.R
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.settings.GlobalSettingsPreferenceValue
import kotlin.reflect.KMutableProperty0

class FragmentPriceListSettings : FragmentPreferenceNew(R.xml.pref_price_list) {

    companion object {
        /**
         * Each flag is read and written through its own GlobalSettingsPreferenceValue key, so
         * every caller of the companion sees one shared value.
         */
        var displayImage by GlobalSettingsPreferenceValue("PriceListImage", true)
        var displayItem by GlobalSettingsPreferenceValue("PriceListItem", false)
        var displayGroup1 by GlobalSettingsPreferenceValue("PriceListGroup1", true)
        var displayGroup2 by GlobalSettingsPreferenceValue("PriceListGroup2", false)
        var displayGroup3 by GlobalSettingsPreferenceValue("PriceListGroup3", false)
        var displayGroup4 by GlobalSettingsPreferenceValue("PriceListGroup4", false)

        /**
         * Holds property references instead of copies, so the callee works with the live flags.
         */
        private val displayGroups: Array<KMutableProperty0<Boolean>> = arrayOf(::displayGroup1, ::displayGroup2, ::displayGroup3, ::displayGroup4)

        fun getGroupName(cursor: Cursor, index: Int): String? =
            cz.zalnevia.magent.product.getGroupName(displayGroups, cursor, index)
    }
}
