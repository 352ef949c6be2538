/*
 * Calls setIgnoreCallback before putting the changed string into mEditText.
 */
package cz.zalnevia.magent.fragmentnew

class CellEanOnChanged(private val cell: FragmentDetailBaseNew.CellEan) : (String) -> Unit {

    override fun invoke(changed: String) {
        cell.setIgnoreCallback()
        cell.mEditText.setText(changed)
    }
}
