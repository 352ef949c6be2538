/*
 * On long press, opens the cell's autocomplete dropdown; returning false leaves the event
 * unconsumed.
 */
package cz.zalnevia.magent.fragmentnew

import android.view.View

class CellAutoLongClickListener<out DATA>(private val cell: FragmentDetailBaseNew<DATA>.CellAuto) : View.OnLongClickListener {

    override fun onLongClick(view: View?): Boolean {
        cell.mAutoComplete.showDropDown()
        return false
    }
}
