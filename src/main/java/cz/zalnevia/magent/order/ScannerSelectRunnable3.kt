/*
 * Tries to select the product's row by mSqlid; on failure it reloads content and posts a single
 * ScannerSelectRetryRunnable3 after 240 ms.
 */
package cz.zalnevia.magent.order

import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.product.DaoProduct

class ScannerSelectRunnable3(
    internal val fragment: FragmentOrderEditJava,
    internal val product: DaoProduct
) : Runnable {

    override fun run() {
        if (!fragment.setSelectionById(product.mSqlid)) {
            fragment.reloadContent()
            MAgentApp.inst.mHandler.postDelayed(ScannerSelectRetryRunnable3(this), 240)
        }
    }
}
