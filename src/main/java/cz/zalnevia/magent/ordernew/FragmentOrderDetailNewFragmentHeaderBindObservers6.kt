/*
 * Cell-change observer for delivery type: each edited value, null included, is written to the
 * header's order inside daoExecOnMainWithRevert, which is given the header's activity.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentDetailBaseNew

class FragmentOrderDetailNewFragmentHeaderBindObservers6(private val header: FragmentOrderDetailNew.FragmentHeader) : (FragmentDetailBaseNew<FragmentOrderDetailNew.DSOrderDetail>.CellBase<out DaoLiveData.CellDataBase<String>>, String?) -> Boolean {
    override operator fun invoke(cell: FragmentDetailBaseNew<FragmentOrderDetailNew.DSOrderDetail>.CellBase<out DaoLiveData.CellDataBase<String>>, value: String?): Boolean {
        header.mData.daoExecOnMainWithRevert(header.appCompatActivity) { header.order.deliveryType = value }
        // Returns false for every value, so callers receive the same result whether or not the
        // write succeeded.
        return false
    }
}
