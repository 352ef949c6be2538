/*
 * Typed accessors for the currency and cash-register keys in a Bundle; each getter returns null
 * when its key is absent.
 */
package cz.zalnevia.magent.cash

import android.os.Bundle

var Bundle.argsIdCurrency: String?
    get() = getString(FragmentCashDetailListNew.ARGS_IDCurrency)
    set(value) = putString(FragmentCashDetailListNew.ARGS_IDCurrency, value)

var Bundle.argsIdCash: String?
    get() = getString(FragmentCashDetailListNew.ARGS_IDCash)
    set(value) = putString(FragmentCashDetailListNew.ARGS_IDCash, value)
