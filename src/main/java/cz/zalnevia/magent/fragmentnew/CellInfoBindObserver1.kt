/*
 * Supplies the cell's mHint as evaluated by the outer fragment's evalProperties.
 */
package cz.zalnevia.magent.fragmentnew

class CellInfoBindObserver1<DATA>(private val cell: FragmentDetailBaseNew<DATA>.CellInfo) : () -> String {

    override fun invoke(): String = cell.outer.evalProperties(cell.mHint)
}
