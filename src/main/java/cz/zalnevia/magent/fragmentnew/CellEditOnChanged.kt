/*
 * Calls setIgnoreCallback first, then shows the changed string through setEditText.
 */
package cz.zalnevia.magent.fragmentnew

class CellEditOnChanged(private val cell: FragmentDetailBaseNew.CellEdit) : (String) -> Unit {

    override fun invoke(changed: String) {
        cell.setIgnoreCallback()
        cell.setEditText(changed)
    }
}
