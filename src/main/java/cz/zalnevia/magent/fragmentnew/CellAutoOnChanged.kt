/*
 * On change, swaps in a new adapter cursor and sets the captured text t, empty if null.
 */
package cz.zalnevia.magent.fragmentnew

class CellAutoOnChanged<out DATA>(private val cell: FragmentDetailBaseNew<DATA>.CellAuto,
                                  private val t: String?) : (String) -> Unit {

    override fun invoke(s: String) {
        // The flag stays true only while the swap and setText run.
        cell.mfIgnoreCallback = true
        cell.swapAdapterCursor()
        cell.mAutoComplete.setText(t ?: "")
        cell.mfIgnoreCallback = false
    }
}
