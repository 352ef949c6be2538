/*
 * Callback that first sets the detail's pieces to the captured available amount through
 * updatePcs(available, false, false), then calls validator.next(activity, true). The update always
 * runs before next.
 */
package cz.zalnevia.magent.ordernew

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.data.Validator

internal class DaoOrderDetailUpdatePcsAvailable(
    private val detail: DaoOrderDetail,
    private val available: Double,
    private val validator: Validator,
    private val activity: AppCompatActivity,
) : () -> Unit {
    override fun invoke() {
        detail.updatePcs(available, false, false)
        validator.next(activity, true)
    }
}
