/*
 * Shows the catalog settings screen built from R.xml.pref_catalog and exposes its values as global
 * properties. When the screen is created, it passes groups of boolean keys to
 * bindBooleanAtLeastOnePreference, one group per call. The companion keys back delegated
 * properties that other code can read.
 */
package cz.zalnevia.magent.catalogSale

import android.os.Bundle
import cz.zalnevia.magent.R
import cz.zalnevia.magent.order.FragmentOrderEditSettings
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.settings.GlobalPreferenceValue
import cz.zalnevia.magent.settings.GlobalPreferenceValueAsString

class FragmentCatalogSettings : FragmentPreferenceNew(R.xml.pref_catalog)
{
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        bindBooleanAtLeastOnePreference(CatalogShowIdProduct, CatalogShowProductName, CatalogShowComment)
        // These filter keys belong to FragmentOrderEditSettings, so this screen edits the same
        // stored values as that settings screen.
        bindBooleanAtLeastOnePreference(FragmentOrderEditSettings.orderEditFilter12, FragmentOrderEditSettings.orderEditFilter34)
    }

    companion object {
        const val CatalogShowIdProduct = "CatalogShowIdProduct"
        const val CatalogShowProductName = "CatalogShowProductName"
        const val CatalogShowComment = "CatalogShowComment"
        const val CatalogCommentRows = "CatalogCommentRows"

        var showIDProduct by GlobalPreferenceValue(CatalogShowIdProduct, true)
        var showProductName by GlobalPreferenceValue(CatalogShowProductName, true)
        var showComment by GlobalPreferenceValue(CatalogShowComment, true)
        /**
         * The default is 3, and the delegate stores the value as a string.
         */
        var commentRows by GlobalPreferenceValueAsString(CatalogCommentRows, 3)

        /**
         * Recomputed on every read, so it is true as soon as any one of the four order-edit
         * display flags is set.
         */
        val showEtc: Boolean
            get() {
                return FragmentOrderEditSettings.displayPackaging || FragmentOrderEditSettings.displayAddOrderPcs || FragmentOrderEditSettings.displayOnStock || FragmentOrderEditSettings.displayMinPrice
            }
    }
}
