/*
 * Handles an edit of the header discount cell inside daoExecOnMainWithRevert. An order without
 * lines gets the discount at once. Otherwise a yes/no dialog decides which flag is passed to
 * setDiscount.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.activity.messageYesNo
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentDetailBaseNew

private class FragmentHeaderDiscountChange(private val header: FragmentOrderDetailNew.FragmentHeader) :
    Function2<FragmentDetailBaseNew<FragmentOrderDetailNew.DSOrderDetail>.CellBase<out DaoLiveData.CellDataBase<String>>, String?, Boolean> {

    override fun invoke(cell: FragmentDetailBaseNew<FragmentOrderDetailNew.DSOrderDetail>.CellBase<out DaoLiveData.CellDataBase<String>>, value: String?): Boolean {
        // The activity is passed so the wrapper can run on the main thread and show the dialog.
        header.mData.daoExecOnMainWithRevert(header.appCompatActivity) {
            // with existing lines the user picks whether the new discount is applied to the whole document
            if(!header.order.hasDetail) header.order.setDiscount(value, false)
            else messageYesNo(
                header.appCompatActivity,
                "Změna slevy",
                "Chcete nastavit novou slevu pro celý doklad?",
                { header.order.setDiscount(value, false) },
                { header.order.setDiscount(value, true) }
            )
        }
        // Returns false on every path and never reads the cell argument.
        return false
    }
}
