package cz.zalnevia.magent.ordernew

import android.os.Bundle
import android.view.View
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.R
import cz.zalnevia.magent.ordertype.PreferenceOrderTypeLastUsed
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.settings.GlobalPreferenceValue

// Fragment with preferences for Order List and New Order dialogs
class FragmentOrderListSettings : FragmentPreferenceNew(R.xml.pref_orders) {
    companion object {
        var selectedOrderType by GlobalPreferenceValue<String?>(SELECTED_ORDER_TYPE, null)

        var chooseClient by GlobalPreferenceValue(CHOOSE_CLIENT, true)
        var chooseOrderType by GlobalPreferenceValue(CHOOSE_ORDER_TYPE, true)
        var choosePriceList by GlobalPreferenceValue(CHOOSE_PRICE_LIST, false)
        var choosePaymentType by GlobalPreferenceValue(CHOOSE_PAYMENT_TYPE, false)
        var chooseDeliveryDate by GlobalPreferenceValue(CHOOSE_DELIVERY_DATE, false)
        var orderTypePriceListPrefferred by GlobalPreferenceValue(APP_ORDER_TYPE_PRICE_LIST, true)
        var orderTypePaymentTypePrefferred by GlobalPreferenceValue(APP_ORDER_TYPE_PAYMENT_TYPE, true)
        var showHiddenProducts by GlobalPreferenceValue(SHOW_HIDDEN_PRODUCTS, false)
        var showIdProductWithName by GlobalPreferenceValue(SHOW_ID_PRODUCT_WITH_NAME, false)
        var useProductCatalog by GlobalPreferenceValue(USE_PRODUCT_CATALOG, false)
        /**
         * Both default to -1 until a selection has been stored.
         */
        var lastPaymentTypeSelected by GlobalPreferenceValue(LAST_PAYMENT_TYPE_SELECTED, -1)
        var lastPriceListSelected by GlobalPreferenceValue(LAST_PRICE_LIST_SELECTED, -1)

        /**
         * Kept under its own key, separate from SELECTED_ORDER_TYPE; null until first set.
         */
        var lastOrderTypeSelected: String?
            get() = prefs.getString(LAST_ORDER_TYPE_SELECTED, null)
            set(value) {
                edit { putString(LAST_ORDER_TYPE_SELECTED, value) }
            }

        /**
         * Precedence: Opts.defMAgentOrderType, then the stored selected_order_type unless it
         * contains "<", then the last order type chosen. May return null when none of these is
         * set.
         */
        val defaultOrderType: String? get() {
            Opts.defMAgentOrderType?.let { defOrderType ->
                return defOrderType
            }

            prefs.getString(SELECTED_ORDER_TYPE, null)?.let { selOrderType ->
                if (!selOrderType.contains("<")) return selOrderType
            }
            return lastOrderTypeSelected
        }


        const val SELECTED_ORDER_TYPE = "selected_order_type"           // app: order type used for new orders
        const val CHOOSE_CLIENT = "choose_client"                       // show client selection dialog
        const val CHOOSE_ORDER_TYPE = "choose_order_type"               // show order type choose dialog
        const val CHOOSE_PAYMENT_TYPE = "choose_payment_type"           // show payment type choose dialog
        const val CHOOSE_PRICE_LIST = "choose_price_list"               // show price list choose dialog
        const val CHOOSE_DELIVERY_DATE = "choose_delivery_date"         // show delivery date selection dialog
        const val APP_ORDER_TYPE_PRICE_LIST = "app_order_type_price_list"    // app: price list used for order type
        const val APP_ORDER_TYPE_PAYMENT_TYPE = "app_order_type_payment_type"   // app: payment type used for order type
        const val LAST_ORDER_TYPE_SELECTED = "last_order_type_selected"
        const val SHOW_HIDDEN_PRODUCTS = "show_hidden_products"         // show all products, including hidden ones
        const val SHOW_ID_PRODUCT_WITH_NAME = "show_id_product_with_name"   // show product id before product name
        const val USE_PRODUCT_CATALOG = "use_product_catalog"           // show product catalog instead of product list for product selection
        const val LAST_PAYMENT_TYPE_SELECTED = "last_payment_type_selected"
        const val LAST_PRICE_LIST_SELECTED = "last_price_list_selected"
    }


    // handle hidden preference for order type from mreports
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Same key as SELECTED_ORDER_TYPE; the nullable cast yields null when the screen has no
        // such preference.
        val prefOrderType = findPreference("selected_order_type") as PreferenceOrderTypeLastUsed?
        Opts.defMAgentOrderType?.let {
            // return@let leaves only the let block, so super.onViewCreated below still runs.
            if (prefOrderType == null) return@let

            val idx = prefOrderType.findIndexOfValue(it)
            // findIndexOfValue gives -1 when the value is not among the entries; the preference
            // then stays editable.
            if (idx < 0) return@let             // to be sure order type is valid

            prefOrderType.title = "${prefOrderType.title} (z mReports)"
            // Selects the Opts value and marks its origin in the title; the row is then made
            // unselectable so it cannot be changed here.
            prefOrderType.setValueIndex(idx)
            prefOrderType.isSelectable = false
        }


        super.onViewCreated(view, savedInstanceState)
    }
}
