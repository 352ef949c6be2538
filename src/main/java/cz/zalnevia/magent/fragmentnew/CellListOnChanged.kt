/*
 * Ignores its argument, swaps the adapter cursor, then sets the captured t, which may be null, as
 * value.
 */
package cz.zalnevia.magent.fragmentnew

class CellListOnChanged<out DATA>(private val cell: FragmentDetailBaseNew<DATA>.CellList, private val t: String?) : (String) -> Unit {

    override fun invoke(s: String) {
        cell.swapAdapterCursor()
        cell.value = t
    }
}
