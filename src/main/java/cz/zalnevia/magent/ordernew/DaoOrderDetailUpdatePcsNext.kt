/*
 * Callback that reapplies the detail's current mOrderPcs through updatePcs with both flags false,
 * then calls validator.next(activity, false). mOrderPcs is read when the callback runs, not when
 * it is built.
 */
package cz.zalnevia.magent.ordernew

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.data.Validator

internal class DaoOrderDetailUpdatePcsNext(
    private val detail: DaoOrderDetail,
    private val validator: Validator,
    private val activity: AppCompatActivity,
) : () -> Unit {
    override fun invoke() {
        detail.updatePcs(detail.mOrderPcs, false, false)
        validator.next(activity, false)
    }
}
