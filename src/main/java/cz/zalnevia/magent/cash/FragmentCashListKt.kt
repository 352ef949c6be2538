/*
 * Typed Bundle property that reads and writes the default currency id under ARGS_DefaultCurrency.
 */
@file:JvmName("FragmentCashListKt")

package cz.zalnevia.magent.cash

import android.os.Bundle

var Bundle.argsDefaultCurrency
    get() = getString("ARGS_DefaultCurrency")
    set(v) { putString("ARGS_DefaultCurrency", v) }
