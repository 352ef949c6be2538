/*
 * Declares one callback contract that takes a request code, a result code, an optional Intent and
 * a no-argument block.
 */
package cz.zalnevia.magent.activity

import android.content.Intent

interface ActivityResultReceiver {
    fun onResult (requestCode: Int, resultCode: Int, intent: Intent?, block: () -> Unit)
}
