/*
 * Bundle property for the ARGB_OnNewOrderGoToOrderEdit flag, which reads false when the key was
 * never put.
 */
@file:JvmName("FragmentOrderSettingsKt")

package cz.zalnevia.magent.order

import android.os.Bundle

var Bundle.argbOnNewOrderGoToOrderEdit: Boolean
    get() = getBoolean(FragmentOrderSettings.ARGB_OnNewOrderGoToOrderEdit)
    set(value) {
        putBoolean(FragmentOrderSettings.ARGB_OnNewOrderGoToOrderEdit, value)
    }
