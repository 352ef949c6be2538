package cz.zalnevia.magent.fragmentnew

import android.os.Bundle

/**
 * Stores the key under "form_options_key" in this Bundle.
 */
fun Bundle.addFormOptionsKey(formOptionsKey: String) { putString("form_options_key", formOptionsKey) }
