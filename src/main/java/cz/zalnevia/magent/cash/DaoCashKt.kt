/*
 * Bundle properties that read and write the cash and currency IDs under DaoCash's argument keys.
 */
@file:JvmName("DaoCashKt")

package cz.zalnevia.magent.cash

import android.os.Bundle

var Bundle.argsIdCurrency: String?
    get() = getString(DaoCash.ARGS_IDCurrency)
    set(idCurrency) = putString(DaoCash.ARGS_IDCurrency, idCurrency)

var Bundle.argsIdCash: String?
    get() = getString(DaoCash.ARGS_IDCash)
    set(idCash) = putString(DaoCash.ARGS_IDCash, idCash)
