/*
 * Stores and reads the order id in a Bundle under one fixed key.
 */
package cz.zalnevia.magent.order

import android.os.Bundle

var Bundle.argsIdOrder : String?
    get() = getString("ARGS_IDOrder")
    set(value) { putString("ARGS_IDOrder", value) }
