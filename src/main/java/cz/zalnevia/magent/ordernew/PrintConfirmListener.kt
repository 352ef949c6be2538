/*
 * Closes the order's document after a dialog click, but only once the owning fragment's validation
 * succeeds. The supplied action is the result callback.
 */
package cz.zalnevia.magent.ordernew

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.fragmentnew.FragmentDataNew
import cz.zalnevia.magent.ordernew.FragmentOrderDetailNew.DSOrderDetail

    internal class PrintConfirmListener(private val order: DaoOrder,
                                        private val detail: DSOrderDetail,
                                        private val activity: AppCompatActivity,
                                        private val fragmentOwner: FragmentDataNew,
                                        private val action: suspend (Any?) -> Unit
    ): DialogInterface.OnClickListener
    {
        override fun onClick(di: DialogInterface, i: Int) {
            // Validation runs first with code 43. When validated is false, closeDocument is never
            // requested and the action never runs.
            fragmentOwner.validate(43) { _, validated ->
                if (validated) detail.daoExecOnBackground(activity, action, { order.closeDocument(activity, false) })
            }
        }
    }
