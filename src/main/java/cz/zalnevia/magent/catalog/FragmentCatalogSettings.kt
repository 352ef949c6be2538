/*
 * Defines the catalog settings screen, built from the pref_catalog XML resource, and a companion
 * object through which other code reads and writes the catalog display options. The stored options
 * are properties delegated to global preferences under the key constants, each defaulting to true
 * except the comment row count, which defaults to 3. On setup the screen passes groups of related
 * boolean keys, including two order edit filter keys, to a shared binding helper.
 */
package cz.zalnevia.magent.catalog

import android.os.Bundle

import cz.zalnevia.magent.R
import cz.zalnevia.magent.order.FragmentOrderEditSettings
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.settings.GlobalSettingsPreferenceValue
import cz.zalnevia.magent.settings.GlobalSettingsPreferenceValueAsString

class FragmentCatalogSettings : FragmentPreferenceNew(R.xml.pref_catalog) {

    companion object {

        const val CatalogShowIdProduct = "CatalogShowIdProduct"
        const val CatalogShowProductName = "CatalogShowProductName"
        const val CatalogShowComment = "CatalogShowComment"
        const val CatalogCommentRows = "CatalogCommentRows"
        /**
         * This key keeps the OrderEdit prefix but backs showPricePcsDiscount in the catalog
         * options.
         */
        const val OrderEditPricePcsDiscount = "OrderEditPricePcsDiscount"

        // True when any of the extra order edit values is displayed
        val showEtc: Boolean
        get() {

            return FragmentOrderEditSettings.displayPackaging
                    || FragmentOrderEditSettings.displayAddOrderPcs
                    || FragmentOrderEditSettings.displayOnStock
                    || FragmentOrderEditSettings.displayMinPrice
                    || FragmentOrderEditSettings.displayDiscount
        }

        var showIDProduct: Boolean
            by GlobalSettingsPreferenceValue(CatalogShowIdProduct, true)

        var showProductName: Boolean
            by GlobalSettingsPreferenceValue(CatalogShowProductName, true)

        var showPricePcsDiscount: Boolean
            by GlobalSettingsPreferenceValue(OrderEditPricePcsDiscount, true)

        var showComment: Boolean
            by GlobalSettingsPreferenceValue(CatalogShowComment, true)

        /**
         * Uses the string-valued delegate, so callers see an Int while the preference is held as
         * text under CatalogCommentRows.
         */
        var commentRows:Int
            by GlobalSettingsPreferenceValueAsString(CatalogCommentRows, 3)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        // Runs after the base setup, which receives R.xml.pref_catalog through the constructor.
        bindBooleanAtLeastOnePreference(CatalogShowIdProduct, CatalogShowProductName, CatalogShowComment)
        bindBooleanAtLeastOnePreference(FragmentOrderEditSettings.OrderEditFilter12, FragmentOrderEditSettings.OrderEditFilter34)
    }

}
