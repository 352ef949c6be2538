/*
 * Accepts every drag event by returning true and takes no other action.
 */
package cz.zalnevia.magent.fragmentnew

import android.view.DragEvent
import android.view.View

object CellInfoDragListener : View.OnDragListener {

    override fun onDrag(view: View?, event: DragEvent?): Boolean {
        return true
    }
}
