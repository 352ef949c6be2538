/*
 * Adds a Bundle property that stores and reads the price-list ID under the ARGS_IDPriceList key.
 */
@file:JvmName("DaoPriceListBaseKt")

package cz.zalnevia.magent.price

import android.os.Bundle

var Bundle.argsIDPriceList: String?
    get() = this.getString(DaoPriceListBase.ARGS_IDPriceList)
    set(idPriceList) {
        this.putString(DaoPriceListBase.ARGS_IDPriceList, idPriceList)
    }
