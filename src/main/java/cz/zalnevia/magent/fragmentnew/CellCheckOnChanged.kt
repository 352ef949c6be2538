/*
 * Ignores the passed string and calls check with the cell's current value.
 */
package cz.zalnevia.magent.fragmentnew

class CellCheckOnChanged<out DATA>(private val cell: FragmentDetailBaseNew<DATA>.CellCheck):(String) -> Unit {

    override fun invoke(s: String) {
        cell.check(cell.value)
    }
}
