/*
 * Stands between the print framework and another PrintDocumentAdapter, passing each lifecycle call
 * straight to the wrapped adapter. For layout and write, the caller's result callback is first
 * wrapped in LayoutCallbackProxy or WriteResultCallbackProxy, and those relay results back
 * unchanged. Calls reach the wrapped adapter in the order they arrive, on the calling thread,
 * because nothing is queued here.
 */
package android.print;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

/**
 * Wraps a PrintDocumentAdapter and forwards layout and write calls to it
 * through proxy callbacks.
 */
public class PrintDocumentAdapterProxy extends PrintDocumentAdapter {
    Context mContext;
    /**
     * This is the target of every forwarded call, and it must be non-null.
     */
    PrintDocumentAdapter mAdapter;
    ParcelFileDescriptor mDest;

    public PrintDocumentAdapterProxy(Context context, PrintDocumentAdapter adapter) {
        this.mContext = context;
        this.mAdapter = adapter;
    }


    @Override
    public void onStart() {
        mAdapter.onStart();
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        // A fresh wrapper is made for each layout pass, so every pass reports back to the callback
        // it was given.
        LayoutCallbackProxy layoutCallbackProxy = new LayoutCallbackProxy(callback);
        mAdapter.onLayout(oldAttributes, newAttributes, cancellationSignal, layoutCallbackProxy, metadata);
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // As with layout, each write gets its own wrapper around the caller's callback, and the
        // destination descriptor goes to the adapter as is.
        WriteResultCallbackProxy writeProxy = new WriteResultCallbackProxy(callback);
        mAdapter.onWrite(pageRanges, destination, cancellationSignal, writeProxy);
    }

    @Override
    public void onFinish() {
        // Forwarded to the wrapped adapter.
        mAdapter.onFinish();
    }

}
