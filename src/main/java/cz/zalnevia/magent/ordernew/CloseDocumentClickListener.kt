/*
 * Dialog button handler like the cancel listener, but it validates with 43 and closes with the
 * flag false; it then asks to sync and finishes the activity.
 */
package cz.zalnevia.magent.ordernew

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.fragmentnew.FragmentDataNew

class CloseDocumentClickListener(
    private val detail: FragmentOrderDetailNew.DSOrderDetail,
    private val fragmentOwner: FragmentDataNew,
    private val activity: AppCompatActivity
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragmentOwner.validate(43) { _, ok ->
            if (!ok) return@validate
            detail.daoExecOnBackground(
                activity,
                onUi = { _ ->
                    detail.askToSync(activity) { activity.finish() } },
                onDao = suspend {
                    detail.dao?.closeDocument(activity, false)
                }
            )
        }

    }

}
