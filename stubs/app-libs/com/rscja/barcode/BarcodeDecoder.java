// Stand-in for the Chainway (rscja) barcode SDK (not served by any registry here): only the members mAgent calls.
package com.rscja.barcode;

import android.content.Context;

/**
 * The decoder of a device without a Chainway scan engine: open() finds no engine, so startScan()
 * never delivers a scan to the callback.
 */
public class BarcodeDecoder {
    public interface DecodeCallback {
        void onDecodeComplete(BarcodeEntity barcodeEntity);
    }

    private DecodeCallback callback;
    private boolean opened;

    /** True when the scan engine is open; this device has none. */
    public boolean open(Context context) {
        opened = false;
        return opened;
    }

    public void close() {
        opened = false;
        callback = null;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    /** Starts a scan on the engine: false when no engine is open, so nothing is decoded. */
    public boolean startScan() {
        return opened && callback != null;
    }
}
