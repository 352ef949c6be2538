/*
 * Preference screen for order lists, built from the pref_orders XML resource, with typed accessors
 * for its keys in the companion. Each accessor reads prefs on every get and writes through edit on
 * set, keeping no in-memory copy, so a change made elsewhere is seen on the next read.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.R
import cz.zalnevia.magent.settings.PreferenceFragmentNew

class FragmentOrderListNewSettings : PreferenceFragmentNew() {

    override val mIdResource = R.xml.pref_orders

    companion object {
        /**
         * The accessors below read and write under these same strings, so renaming one leaves
         * values already saved under the old key unreachable.
         */
        const val DEFAULT_ORDER_TYPE = "default_order_type"
        const val CHOOSE_CLIENT = "choose_client"
        const val CHOOSE_ORDER_TYPE = "choose_order_type"
        const val CHOOSE_PRICE_LIST = "choose_price_list"
        const val CHOOSE_PAYMENT_TYPE = "choose_payment_type"
        const val CHOOSE_DELIVERY_DATE = "choose_delivery_date"
        const val APP_ORDER_TYPE_PRICE_LIST = "app_order_type_price_list"

        /**
         * Nullable: returns null when no default order type has been stored.
         */
        var defaultOrderType
            get() = prefs.getString(DEFAULT_ORDER_TYPE, null)
            set(value) { edit { it.putString(DEFAULT_ORDER_TYPE,value) } }

        /**
         * chooseClient and chooseOrderType default to true when unset, while the price list,
         * payment type and delivery date choices default to false.
         */
        var chooseClient
            get() = prefs.getBoolean(CHOOSE_CLIENT, true)
            set(value) { edit { it.putBoolean(CHOOSE_CLIENT,value) } }

        var chooseOrderType
            get() = prefs.getBoolean(CHOOSE_ORDER_TYPE, true)
            set(value) { edit { it.putBoolean(CHOOSE_ORDER_TYPE,value) } }

        var choosePriceList
            get() = prefs.getBoolean(CHOOSE_PRICE_LIST, false)
            set(value) { edit { it.putBoolean(CHOOSE_PRICE_LIST, value) } }

        var choosePaymentType
            get() = prefs.getBoolean(CHOOSE_PAYMENT_TYPE, false)
            set(value) { edit { it.putBoolean(CHOOSE_PAYMENT_TYPE, value) } }

        var chooseDeliveryDate
            get() = prefs.getBoolean(CHOOSE_DELIVERY_DATE, false)
            set(value) { edit { it.putBoolean(CHOOSE_DELIVERY_DATE, value) } }

        /**
         * Defaults to true when unset; its key is APP_ORDER_TYPE_PRICE_LIST.
         */
        var orderTypePriceListPrefferred
            get() = prefs.getBoolean(APP_ORDER_TYPE_PRICE_LIST, true)
            set(value) { edit { it.putBoolean(APP_ORDER_TYPE_PRICE_LIST, value) } }
    }

}
