/*
 * A Runnable that clears the cell's mfIgnoreCallback flag when run.
 */
package cz.zalnevia.magent.fragmentnew

class CellBaseSetIgnoreCallbackRunnable(private val cell: FragmentDetailBaseNew.CellBase) : Runnable {

    override fun run() {
        cell.mfIgnoreCallback = false
    }
}
