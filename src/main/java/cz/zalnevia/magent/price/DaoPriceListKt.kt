/*
 * Adds a nullable price-list id argument to Bundle, stored under a fixed key.
 */
package cz.zalnevia.magent.price

import android.os.Bundle

var Bundle.argsIDPriceList : String?
    get() = getString("ARGS_IDPriceList")
    set(v) = putString("ARGS_IDPriceList",v)
