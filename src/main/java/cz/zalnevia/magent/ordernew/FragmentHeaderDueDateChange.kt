/*
 * Handles an edit of the header due-date cell by writing the new value, which may be null, to the
 * order inside daoExecOnMainWithRevert.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentDetailBaseNew

private class FragmentHeaderDueDateChange(private val header: FragmentOrderDetailNew.FragmentHeader) :
    Function2<FragmentDetailBaseNew<FragmentOrderDetailNew.DSOrderDetail>.CellBase<out DaoLiveData.CellDataBase<String>>, String?, Boolean> {

    override fun invoke(cell: FragmentDetailBaseNew<FragmentOrderDetailNew.DSOrderDetail>.CellBase<out DaoLiveData.CellDataBase<String>>, value: String?): Boolean {
        header.mData.daoExecOnMainWithRevert(header.appCompatActivity) {
            header.order.dueDate = value
        }
        // Always returns false, and the cell argument is not used.
        return false
    }
}
