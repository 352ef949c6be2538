/*
 * Relays each layout outcome (finished document info with its changed flag, a failure message, or
 * cancellation) unchanged to the wrapped LayoutResultCallback.
 */
package android.print;

public class LayoutCallbackProxy extends PrintDocumentAdapter.LayoutResultCallback {

    /**
     * Receives every forwarded call and must be non-null, since no method checks it.
     */
    PrintDocumentAdapter.LayoutResultCallback mProxy;

    public LayoutCallbackProxy(PrintDocumentAdapter.LayoutResultCallback proxy) {
        this.mProxy = proxy;
    }

    @Override
    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        mProxy.onLayoutFinished(info, changed);
    }


    @Override
    public void onLayoutFailed(CharSequence error) {
        mProxy.onLayoutFailed(error);
    }

    @Override
    public void onLayoutCancelled() {
        mProxy.onLayoutCancelled();
    }
}
