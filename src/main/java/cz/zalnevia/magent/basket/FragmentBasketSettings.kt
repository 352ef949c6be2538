/*
 * Shows the basket display preferences from R.xml.pref_basket and exposes the same settings to the
 * rest of the app. The fragment links three boolean switches through
 * bindBooleanAtLeastOnePreference. The companion keeps the preference keys private and shares them
 * only through getters. It also backs global properties with GlobalSettingsPreferenceValue under
 * those same keys, with defaults of true, true and false.
 */
package cz.zalnevia.magent.basket

import android.os.Bundle
import cz.zalnevia.magent.R
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.settings.GlobalSettingsPreferenceValue

class FragmentBasketSettings : FragmentPreferenceNew(R.xml.pref_basket)
{
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        // Runs after super, so the preferences from the XML already exist when they are bound.
        bindBooleanAtLeastOnePreference(BasketShowIdProduct, BasketShowProductName, BasketShowBatches)
    }

    companion object {
        private const val BasketShowIdProduct = "BasketShowIdProduct"
        private const val BasketShowProductName = "BasketShowProductName"
        private const val BasketShowBatches = "BasketShowBatches"

        fun getBasketShowIdProduct(): String = BasketShowIdProduct
        fun getBasketShowProductName(): String = BasketShowProductName
        fun getBasketShowBatches(): String = BasketShowBatches

        /**
         * Each property uses the same key the fragment binds, so it reads the value that screen
         * changes.
         */
        var showIDProduct by GlobalSettingsPreferenceValue(BasketShowIdProduct, true)
        var showProductName by GlobalSettingsPreferenceValue(BasketShowProductName, true)
        var showBatchesSerialNr by GlobalSettingsPreferenceValue(BasketShowBatches, false)

    }
}
