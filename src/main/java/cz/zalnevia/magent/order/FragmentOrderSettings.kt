/*
 * Keeps order-related options as global preference-backed properties in the companion, along with
 * helpers that resolve which order type a new order starts with. getDefaultOrderType tries three
 * sources in turn. First is Opts.defMAgentOrderType. Next is the stored OrderSelectedOrderType
 * value, unless it contains "<". Last is the last order type used. The fragment builds its screen
 * from R.xml.pref_orders through its base class. In onViewCreated, when the Opts default matches
 * an entry of the order-type preference, that entry is forced and locked before
 * super.onViewCreated runs.
 */
package cz.zalnevia.magent.order

import android.os.Bundle
import android.view.View

import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.R
import cz.zalnevia.magent.ordertype.PreferenceOrderTypeLastUsed
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.settings.GlobalSettingsPreferenceValue

class FragmentOrderSettings : FragmentPreferenceNew(R.xml.pref_orders) {

    companion object {
        /**
         * Same key as the OrderSelectedOrderType constant and the preference looked up in
         * onViewCreated, so all three read and write one stored value.
         */
        var selectedOrderType by GlobalSettingsPreferenceValue<String?>("OrderSelectedOrderType", null)
        var useAddButtons by GlobalSettingsPreferenceValue<Boolean>("OrderAddButtons", true)
        var packagingShowName by GlobalSettingsPreferenceValue<Boolean>("OrderPackagingShowName", true)
        var packagingShowNumber by GlobalSettingsPreferenceValue<Boolean>("OrderPackagingShowNumber", true)
        var chooseClient by GlobalSettingsPreferenceValue<Boolean>("OrderChooseClient", true)
        var chooseOrderType by GlobalSettingsPreferenceValue<Boolean>("OrderChooseOrderType", true)
        var choosePriceList by GlobalSettingsPreferenceValue<Boolean>("OrderChoosePriceList", false)
        var chooseDiscount by GlobalSettingsPreferenceValue<Boolean>("OrderChooseDiscount", false)
        var choosePayment by GlobalSettingsPreferenceValue<Boolean>("OrderChoosePayment", false)
        var chooseDeliveryDate by GlobalSettingsPreferenceValue<Boolean>("OrderChooseDeliveryDate", false)
        var chooseProducts by GlobalSettingsPreferenceValue<Boolean>("OrderSelectProducts", false)

        /**
         * -1 means no remembered position, and selectPaymentType then opens with nothing checked.
         */
        var lastPaymentTypeSelected by GlobalSettingsPreferenceValue<Int>("LastPaymentTypeSelected", -1)

        var lastPriceListSelected by GlobalSettingsPreferenceValue<Int>("LastPriceListSelected", -1)

        const val ARGB_OnNewOrderGoToOrderEdit = "ARGB_OnNewOrderGoToOrderEdit"
        const val OrderSelectedOrderType = "OrderSelectedOrderType"
        const val LastOrderTypeSelected = "LastOrderTypeSelected"
        const val LastPaymentTypeSelected = "LastPaymentTypeSelected"
        const val LastPriceListSelected = "LastPriceListSelected"
        const val OrderEditStyle = "OrderEditStyle"
        fun getDefaultOrderType(): String? =
            Opts.defMAgentOrderType
                ?: prefs.getString(OrderSelectedOrderType, null)?.takeIf { !it.contains("<") }
                ?: getLastOrderTypeSelected()

        fun getLastOrderTypeSelected() =
            prefs.getString(LastOrderTypeSelected, null)

        fun setLastOrderTypeSelected(value: String?) {
            edit { putString(LastOrderTypeSelected, value) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs before super.onViewCreated so the forced value and locked state are in place when
        // the base class finishes setting up the view.
        val pref = findPreference<PreferenceOrderTypeLastUsed>("OrderSelectedOrderType")
        val defOrderType = Opts.defMAgentOrderType
        if (pref != null && defOrderType != null) {
            val index = pref.findIndexOfValue(defOrderType)
            // A negative index means the Opts value is not among the preference's entries, and the
            // preference stays editable.
            if (index>=0) {
                pref.title = pref.title.toString() + " (z mReports)"
                pref.setValueIndex(index)
                pref.isSelectable = false
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }

}
