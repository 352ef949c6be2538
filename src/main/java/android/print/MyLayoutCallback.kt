/*
 * Implements the print layout callback with empty handlers, so all three layout outcomes are
 * ignored.
 */
package android.print

class MyLayoutCallback : PrintDocumentAdapter.LayoutResultCallback() {
    override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
    }
    override fun onLayoutFailed(error: CharSequence) {
    }
    override fun onLayoutCancelled() {
    }
}
