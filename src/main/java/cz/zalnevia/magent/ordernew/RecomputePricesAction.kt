/*
 * Runs the DAO's price recomputation through the data holder's background-with-transaction helper,
 * passing the activity and a progress text.
 */
package cz.zalnevia.magent.ordernew

import android.app.ProgressDialog
import cz.zalnevia.magent.fragment.getAppCompatActivity
import kotlinx.coroutines.CoroutineScope

private class RecomputePricesAction(private val detail: FragmentOrderDetail) : () -> Unit {
    override fun invoke() {
        detail.mData.daoExecOnBackgroundWithTransaction (
            detail.getAppCompatActivity(),
            "Přepočítávám ceny")
        { _: CoroutineScope, _: ProgressDialog ->
            detail.mData.dao?.recomputePrices()
        }
    }
}
