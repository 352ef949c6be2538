/*
 * Handles the date dialog's buttons by ticking the label if it is a CheckBox, updating the button
 * text and storing mDate as an ISO string.
 */
package cz.zalnevia.magent.fragmentnew

import android.content.DialogInterface
import android.widget.CheckBox

class CellDateOnClick<out DATA>(private val cell: FragmentDetailBaseNew<DATA>.CellDate)
    : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        // Any other button leaves the cell unchanged.
        if (DialogInterface.BUTTON_POSITIVE == i) {
            (cell.mLabelView as? CheckBox)?.isChecked = true
            cell.setButtonText(true)
            cell.value = cell.mDate.toISOString()
        }
    }
}
