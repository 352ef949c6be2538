/*
 * Settings screen for the product list, built from the pref_product_list layout; its companion
 * holds the display flags and picks which product group label, if any, to show for a cursor index.
 */
package cz.zalnevia.magent.product

import android.database.Cursor
import cz.zalnevia.magent.R
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.settings.GlobalSettingsPreferenceValue

class FragmentProductListSettings : FragmentPreferenceNew(R.xml.pref_product_list)
{
    companion object
    {
        var displayImage           by GlobalSettingsPreferenceValue("ProductListImage", false)
        var displayPackaging       by GlobalSettingsPreferenceValue("ProductListPackaging", true)
        var displayAddOrderPcs     by GlobalSettingsPreferenceValue("ProductListAddOrderPcs", false)
        var displayMinPrice        by GlobalSettingsPreferenceValue("ProductListMinPrice", false)
        var displayEUPrice         by GlobalSettingsPreferenceValue("ProductListEUPrice", true)
        var displayGroup1          by GlobalSettingsPreferenceValue("ProductListGroup1", true)
        var displayGroup2          by GlobalSettingsPreferenceValue("ProductListGroup2", false)
        var displayGroup3          by GlobalSettingsPreferenceValue("ProductListGroup3", false)
        var displayGroup4          by GlobalSettingsPreferenceValue("ProductListGroup4", false)

        // Keep the order group 1 to 4: the shared getGroupName reads entry index-5, so index 6
        // checks displayGroup2 and, if it is set and Group2Name is non-null, yields "Sk2:" plus
        // that name.
        private val displayGroups = arrayOf(::displayGroup1, ::displayGroup2, ::displayGroup3, ::displayGroup4)

        // Indexes outside 5..8, or a disabled group, give null.
        fun getGroupName(cursor: Cursor, index: Int): String? = cz.zalnevia.magent.product.getGroupName(displayGroups, cursor, index)
    }
}
