/*
 * Dialog button handler: once the owning fragment's validation succeeds, it closes the document
 * through the DAO on a background call with the flag true, then asks to sync before finishing the
 * activity.
 */
package cz.zalnevia.magent.ordernew

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.fragmentnew.FragmentDataNew

class CancelDocumentClickListener(
    private val detail: FragmentOrderDetailNew.DSOrderDetail,
    private val fragmentOwner: FragmentDataNew,
    private val activity: AppCompatActivity
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragmentOwner.validate(42) { _, ok ->
            if (!ok) return@validate
            detail.daoExecOnBackground(
                activity,
                onUi = { _ ->
                    detail.askToSync(activity) { activity.finish() }
                },
                onDao = suspend {
                    // The safe call means a null dao closes nothing.
                    detail.dao?.closeDocument(activity, true)
                }
            )
        }

    }

}
