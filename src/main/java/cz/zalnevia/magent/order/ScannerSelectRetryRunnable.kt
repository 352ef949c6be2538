/*
 * Retries selecting the scanned product's row in the outer runnable's fragment.
 */
package cz.zalnevia.magent.order

class ScannerSelectRetryRunnable(
    private val outer: ScannerSelectRunnable
) : Runnable {
    override fun run() {
        outer.fragment.setSelectionById(outer.product.mSqlid)
    }
}
