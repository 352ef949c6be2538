/*
 * Lets the user pick a client after a dialog click, then duplicates the order for that client. The
 * work runs through the detail's daoExecOnBackground, and the owning fragment may receive the new
 * order. The picker gets the order type's address type and client type ids, and both are null when
 * the order has no type.
 */
package cz.zalnevia.magent.ordernew

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.client.FragmentClientListNewBase
import cz.zalnevia.magent.fragmentnew.FragmentDataNew
import cz.zalnevia.magent.ordernew.FragmentOrderDetailNew.DSOrderDetail

internal class DuplicateOrderClientListener(private val order: DaoOrder,
                                            private val detail: DSOrderDetail,
                                            private val activity: AppCompatActivity,
                                            private val fragmentOwner: FragmentDataNew
                                                ): DialogInterface.OnClickListener
{
    override fun onClick(di: DialogInterface, i: Int)
    {
        // The result callback swaps the fragment's dao only when it receives a DaoOrder. Any other
        // value leaves the shown order unchanged.
        FragmentClientListNewBase.selectClient(activity, order.orderType?.mIDAddressType, order.orderType?.mIDClientType) { idClientSelected ->
                    detail.daoExecOnBackground(activity, { data ->
                            if (data is DaoOrder) fragmentOwner.swapDao(data)
                        },
                        { order.duplicate(idClientSelected, null) })

                }
    }
}
