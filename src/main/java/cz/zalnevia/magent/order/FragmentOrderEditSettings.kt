/*
 * Provides an order-editing settings screen built from the pref_order_edit preference XML, with a
 * companion object that exposes the same settings as Boolean properties for other code. Each
 * property is delegated to GlobalSettingsPreferenceValue with a key string and a default, so reads
 * and writes go through that delegate, not a field in this class. Keys held in named constants are
 * shared between the properties and the binding step; the rest appear only as literals in their
 * delegate. onCreatePreferences lets the base class run first, then links the two filter-row keys.
 */
package cz.zalnevia.magent.order

import android.os.Bundle
import cz.zalnevia.magent.R
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.settings.GlobalSettingsPreferenceValue

class FragmentOrderEditSettings : FragmentPreferenceNew(R.xml.pref_order_edit) {
    /**
     * Constant keys and delegated Boolean settings; the second delegate argument is the default
     * given for that key.
     */
    companion object {
        val ScannerButton = "ScannerButton"
        val VoiceSearchButton = "VoiceSearchButton"
        val GroupSearchPanel = "GroupSearchPanel"
        val OrderEditFilter12 = "OrderEditFilter12"
        val OrderEditFilter34 = "OrderEditFilter34"
        val DetailPriceFormat = "DetailPriceFormat"
        val ShowPictures = "ShowPictures"
        val ShowOnStock = "ShowOnStock"
        val ShowOnPriceList = "ShowOnPriceList"
        val ShowOnDocument = "ShowOnDocument"
        val ShowOnOrderProposal = "ShowOnOrderProposal"
        val ShowOnProductListing = "ShowOnProductListing"
        val AllowZeroOrderPcs = "AllowZeroOrderPcs"

        /**
         * Declared var, so callers can assign it through the delegate as well as read it.
         */
        var barcodeIncrementPcs: Boolean by GlobalSettingsPreferenceValue(
            "OrderEditBarcodeIncrement",
            true,
        )
        var showHiddenProducts: Boolean by GlobalSettingsPreferenceValue(
            "OrderEditHiddenProducts",
            false,
        )
        var showIdProductWithName: Boolean by GlobalSettingsPreferenceValue(
            "OrderEditShowProductNameWithID",
            false,
        )
        /**
         * These display flags are declared val, so through this object callers can only read them,
         * not assign them.
         */
        val displayEan: Boolean by GlobalSettingsPreferenceValue("OrderEditEan", false)
        val displayNickname: Boolean by GlobalSettingsPreferenceValue("OrderEditNickname", false)
        val displayComment: Boolean by GlobalSettingsPreferenceValue("OrderEditComment", false)
        val displayPackaging: Boolean by GlobalSettingsPreferenceValue("OrderEditPackaging", true)
        val displayAddOrderPcs: Boolean by GlobalSettingsPreferenceValue(
            "OrderEditAddOrderPcs",
            false,
        )
        val displayOnStock: Boolean by GlobalSettingsPreferenceValue("OrderEditOnStock", true)
        val displayDiscount: Boolean by GlobalSettingsPreferenceValue("OrderEditDiscount", false)
        val displayMinPrice: Boolean by GlobalSettingsPreferenceValue("OrderEditMinPrice", false)
        var showPictures: Boolean by GlobalSettingsPreferenceValue(ShowPictures, false)
        var showOnStock: Boolean by GlobalSettingsPreferenceValue(ShowOnStock, true)
        var showOnPriceList: Boolean by GlobalSettingsPreferenceValue(ShowOnPriceList, true)
        var showOnDocument: Boolean by GlobalSettingsPreferenceValue(ShowOnDocument, false)
        var showOnOrderProposal: Boolean by GlobalSettingsPreferenceValue(ShowOnOrderProposal, false)
        var showOnProductListing: Boolean by GlobalSettingsPreferenceValue(
            ShowOnProductListing,
            false,
        )
        var allowZeroOrderPcs: Boolean by GlobalSettingsPreferenceValue(AllowZeroOrderPcs, true)
        var showScannerButton: Boolean by GlobalSettingsPreferenceValue(ScannerButton, false)
        var showVoiceSearchButton: Boolean by GlobalSettingsPreferenceValue(VoiceSearchButton, false)
        var showGroupSearchPanel: Boolean by GlobalSettingsPreferenceValue(GroupSearchPanel, false)
        /**
         * Stored under the OrderEditFilter12 key with default true; the next property uses
         * OrderEditFilter34 with default false, and these two keys are the ones passed to the
         * binding in onCreatePreferences.
         */
        var showFilterGroup13: Boolean by GlobalSettingsPreferenceValue(OrderEditFilter12, true)
        var showFilterGroup24: Boolean by GlobalSettingsPreferenceValue(OrderEditFilter34, false)
        var displayGroup1: Boolean by GlobalSettingsPreferenceValue("OrderEditGroup1", true)
        var displayGroup2: Boolean by GlobalSettingsPreferenceValue("OrderEditGroup2", false)
        var displayGroup3: Boolean by GlobalSettingsPreferenceValue("OrderEditGroup3", false)
        var displayGroup4: Boolean by GlobalSettingsPreferenceValue("OrderEditGroup4", false)
    }
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Called before the binding below, so the base class has done its own setup with the
        // preference XML given in the constructor first.
        super.onCreatePreferences(savedInstanceState, rootKey)

        // Hands both filter keys to the base-class helper together, so they are handled as one
        // pair, not as separate settings.
        bindBooleanAtLeastOnePreference(OrderEditFilter12, OrderEditFilter34)
    }
}
