/*
 * Reloads a list cell's spinner with its listener detached. It selects the first row, swaps the
 * cursor and reassigns value.
 */
package cz.zalnevia.magent.fragmentnew

class CellListSetQuery<out DATA>(private val cell: FragmentDetailBaseNew<DATA>.CellList, private val block: (() -> Unit)?) : (() -> Unit) {

    override fun invoke() {
        cell.mSpinner.let { spinner ->
            spinner.onItemSelectedListener = null                   // detached while selection and cursor change, restored in post
            spinner.setSelection(0)
            cell.swapAdapterCursor()
            cell.value = cell.value
            // The listener is reattached and block runs only once the spinner's message queue
            // reaches this post.
            spinner.post {
                spinner.onItemSelectedListener = cell
                block?.invoke()
            }
        }
    }
}
