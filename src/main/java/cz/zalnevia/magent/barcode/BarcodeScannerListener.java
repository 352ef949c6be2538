/*
 * Callback that receives scanned barcode text together with its symbology name.
 */
package cz.zalnevia.magent.barcode;

public interface BarcodeScannerListener {
    void onScannerData(String barcode, String symbology);
}
