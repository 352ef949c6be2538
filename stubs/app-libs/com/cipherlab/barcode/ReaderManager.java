// Stand-in for the CipherLab barcode reader SDK (not served by any registry here): only the members mAgent calls.
package com.cipherlab.barcode;

import android.content.Context;

import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;

/**
 * The reader manager of a device without the CipherLab reader service: it never connects, so every
 * call reports false (no device) and no scan broadcast is ever sent.
 */
public class ReaderManager {
    private boolean connected;

    public static ReaderManager InitInstance(Context context) {
        return new ReaderManager();
    }

    public boolean ResetReaderToDefault() {
        return connected;
    }

    public boolean Get_ReaderOutputConfiguration(ReaderOutputConfiguration cfg) {
        return connected;
    }

    public boolean Set_ReaderOutputConfiguration(ReaderOutputConfiguration cfg) {
        return connected;
    }

    public boolean SoftScanTrigger() {
        return connected;
    }

    public void Release() {
        connected = false;
    }
}
