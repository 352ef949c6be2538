/*
 * Typed Bundle accessor for the default-currency key; returns null when the key is unset.
 */
package cz.zalnevia.magent.cash

import android.os.Bundle

var Bundle.argsDefaultCurrency: String?
    get() = getString(FragmentCashListNew.ARGS_DefaultCurrency)
    set(value) = putString(FragmentCashListNew.ARGS_DefaultCurrency, value)
