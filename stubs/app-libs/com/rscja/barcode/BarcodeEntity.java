// Stand-in for the Chainway (rscja) barcode SDK (not served by any registry here): only the members mAgent calls.
package com.rscja.barcode;

/** One decode result: result code 1 = success, the decoded text and its symbology name. */
public class BarcodeEntity {
    private final int resultCode;
    private final String barcodeData;
    private final String barcodeName;

    public BarcodeEntity(int resultCode, String barcodeData, String barcodeName) {
        this.resultCode = resultCode;
        this.barcodeData = barcodeData;
        this.barcodeName = barcodeName;
    }

    public int getResultCode() { return resultCode; }
    public String getBarcodeData() { return barcodeData; }
    public String getBarcodeName() { return barcodeName; }
}
