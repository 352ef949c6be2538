/*
 * Resumes a suspended Boolean continuation from a chosen option index: 0 opens order-detail
 * editing and resumes true once that screen calls back, 1 resumes false, and 2 resumes true at
 * once.
 */
package cz.zalnevia.magent.order

import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.stock.StockState
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private class DaoOrderValidateStockCallback(
    private val spa: StockState.StockProductAmount,
    private val activity: AppCompatActivity,
    private val continuation: Continuation<Boolean>
) : (Int) -> Unit {

    override fun invoke(which: Int) {
        // Any other index resumes nothing, so the caller stays suspended.
        when(which) {
            0 -> {
                val odl = spa.getOrderDetailSqlidList()
                // With more than one detail id, a list screen opens; otherwise the first entry of
                // mOrderDetailList is edited directly.
                if (odl.size > 1) {
                    FragmentOrderDetail.FragmentDetail.startForDetailSqlidList(activity, odl) {
                        continuation.resume(true)
                    }
                } else {
                    FragmentOrderDetailEdit.startFor(activity, spa.mOrderDetailList[0]) {
                        continuation.resume(true)
                    }
                }
            }
            1 -> {
                continuation.resume(false)
            }
            2 -> {
                continuation.resume(true)
            }
        }
    }
}
