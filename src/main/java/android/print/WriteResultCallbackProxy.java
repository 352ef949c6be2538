/*
 * Relays each write outcome (written page ranges, a failure message, or cancellation) unchanged to
 * the wrapped WriteResultCallback, which PrintDocumentAdapterProxy creates for each onWrite call.
 */
package android.print;

public class WriteResultCallbackProxy extends PrintDocumentAdapter.WriteResultCallback {
    PrintDocumentAdapter.WriteResultCallback mProxy;

    public WriteResultCallbackProxy(PrintDocumentAdapter.WriteResultCallback proxy) {
        this.mProxy = proxy;
    }

    @Override
    public void onWriteFinished(PageRange[] pages) {
        // The same array reference is passed on and is not copied.
        mProxy.onWriteFinished(pages);
    }

    @Override
    public void onWriteFailed(CharSequence error) {
        mProxy.onWriteFailed(error);
    }


    @Override
    public void onWriteCancelled() {
        mProxy.onWriteCancelled();
    }
}
