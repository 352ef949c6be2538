/*
 * When the autocomplete dropdown closes, copies the field's current text into the cell's value.
 */
package cz.zalnevia.magent.fragmentnew

import android.widget.AutoCompleteTextView

class CellAutoOnDismissListener<out DATA>(private val cell: FragmentDetailBaseNew<DATA>.CellAuto) : AutoCompleteTextView.OnDismissListener {

    override fun onDismiss() {
        cell.value = cell.mAutoComplete.text.toString()
    }
}
