/*
 * Takes the id of a selected client and assigns it as the order's client. The assignment happens
 * inside the detail's daoExecOnBackground rather than directly on the calling thread.
 */
package cz.zalnevia.magent.ordernew

import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.ordernew.FragmentOrderDetailNew.DSOrderDetail

internal class SelectClientCallback(private val order: DaoOrder,
                                    private val detail: DSOrderDetail,
                                    private val activity: AppCompatActivity,
                                    ): (String) -> Unit
{
    override fun invoke(idClientSelected: String) {
        detail.daoExecOnBackground(activity) { order.client = idClientSelected }
    }
}
