/*
 * Adapts the print write callback so a finished write runs the supplied finalizer, while a failed
 * or cancelled write does nothing.
 */
package android.print

class MyWriteResultCallback(val finalizer : () -> Unit) : PrintDocumentAdapter.WriteResultCallback() {
    override fun onWriteFinished(pages: Array<out PageRange>) {
        finalizer.invoke()
    }
    override fun onWriteFailed(error: CharSequence) {
    }
    override fun onWriteCancelled() {
    }
}
