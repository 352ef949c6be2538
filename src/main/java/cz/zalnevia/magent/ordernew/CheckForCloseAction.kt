/*
 * Callable that runs the owner's validation, then closes the document with the flag false in the
 * background and reports true to the finalizer.
 */
package cz.zalnevia.magent.ordernew

import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.fragmentnew.FragmentDataNew

class CheckForCloseAction(
    private val detail: FragmentOrderDetailNew.DSOrderDetail,
    private val activity: AppCompatActivity,
    private val finalizer: ((Boolean) -> Unit),
    private val fragmentOwner: FragmentDataNew

) : (() -> Unit) {
    override fun invoke() {
        // The validation result is ignored, so closing goes ahead even if it failed.
        fragmentOwner.validate(43) { _, _ ->
            detail.daoExecOnBackground(
                activity,
                onUi = { _ -> finalizer(true) },
                onDao = suspend {
                    detail.dao?.closeDocument(activity, false)
                }
            )
        }
    }
}
