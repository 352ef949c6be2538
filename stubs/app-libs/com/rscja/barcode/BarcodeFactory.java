// Stand-in for the Chainway (rscja) barcode SDK (not served by any registry here): only the members mAgent calls.
package com.rscja.barcode;

/** Hands out the device's barcode decoder. */
public final class BarcodeFactory {
    private static final BarcodeFactory instance = new BarcodeFactory();

    private BarcodeFactory() {}

    public static BarcodeFactory getInstance() {
        return instance;
    }

    public BarcodeDecoder getBarcodeDecoder() {
        return new BarcodeDecoder();
    }
}
