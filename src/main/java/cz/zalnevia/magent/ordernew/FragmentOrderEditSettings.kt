package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.R
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.settings.GlobalPreferenceValue

// Fragment with preferences for order edit dialogs
class FragmentOrderEditSettings : FragmentPreferenceNew(R.xml.pref_order_edit) {
    companion object {
        val SHOW_ITEMS_ON_ORDER = "show_items_on_order"                   // show order items
        val BARCODE_INCREMENT_PCS = "barcode_increment_pcs"               // increment PCS on order item when scanning barcode
        val SHOW_GROUP_1 = "show_group_1"                                 // always show group 1 filter
        val SHOW_GROUP_2 = "show_group_2"                                 // always show group 2 filter
        val SHOW_GROUP_3 = "show_group_3"                                 // always show group 3 filter
        val SHOW_GROUP_4 = "show_group_4"                                 // always show group 4 filter

        /**
         * Order items are shown and scanning a barcode increments PCS unless the user turns these
         * off.
         */
        var showItemsOnOrder by GlobalPreferenceValue(SHOW_ITEMS_ON_ORDER, true)
        var barcodeIncrementPcs by GlobalPreferenceValue(BARCODE_INCREMENT_PCS, true)
        /**
         * Uses the order list's key, so this and FragmentOrderListSettings.showHiddenProducts read
         * and write the same stored value.
         */
        var showHiddenProducts by GlobalPreferenceValue(FragmentOrderListSettings.SHOW_HIDDEN_PRODUCTS, false)
        /**
         * Group filters are off until enabled.
         */
        var showGroup1 by GlobalPreferenceValue(SHOW_GROUP_1, false)
        var showGroup2 by GlobalPreferenceValue(SHOW_GROUP_2, false)
        var showGroup3 by GlobalPreferenceValue(SHOW_GROUP_3, false)
        var showGroup4 by GlobalPreferenceValue(SHOW_GROUP_4, false)
    }
}
