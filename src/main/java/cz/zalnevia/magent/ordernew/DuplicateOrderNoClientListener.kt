/*
 * Duplicates the order without choosing a client when the dialog is clicked, passing null for both
 * duplicate arguments. The work runs through the detail's daoExecOnBackground.
 */
package cz.zalnevia.magent.ordernew

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.fragmentnew.FragmentDataNew
import cz.zalnevia.magent.ordernew.FragmentOrderDetailNew.DSOrderDetail

internal class DuplicateOrderNoClientListener(private val order: DaoOrder,
                                                private val detail: DSOrderDetail,
                                                private val activity: AppCompatActivity,
                                                private val fragmentOwner: FragmentDataNew
                                                ): DialogInterface.OnClickListener
{
    override fun onClick(di: DialogInterface, i: Int)
    {
        // The callback replaces the fragment's current dao only if the delivered value is a
        // DaoOrder. Anything else is ignored, so the screen keeps the original order.
        detail.daoExecOnBackground(activity, { data ->
                if (data is DaoOrder) fragmentOwner.swapDao(data)
            },
            { order.duplicate(null, null) }
        )
    }

}
