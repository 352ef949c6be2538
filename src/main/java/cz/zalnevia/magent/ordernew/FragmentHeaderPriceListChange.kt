/*
 * Handles an edit of the header price-list cell by setting priceList inside
 * daoExecOnMainWithRevert and then marking the data as changed.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentDetailBaseNew

private class FragmentHeaderPriceListChange(private val header: FragmentOrderDetailNew.FragmentHeader) :
    Function2<FragmentDetailBaseNew<FragmentOrderDetailNew.DSOrderDetail>.CellBase<out DaoLiveData.CellDataBase<String>>, String?, Boolean> {

    override fun invoke(cell: FragmentDetailBaseNew<FragmentOrderDetailNew.DSOrderDetail>.CellBase<out DaoLiveData.CellDataBase<String>>, value: String?): Boolean {
        header.mData.daoExecOnMainWithRevert(header.appCompatActivity) {
            header.order.priceList = value
            // Runs after the assignment in the same block, so listeners see the new price list.
            header.mData.setOnChanged()
        }
        // Always returns false, and the cell argument is not used.
        return false
    }
}
