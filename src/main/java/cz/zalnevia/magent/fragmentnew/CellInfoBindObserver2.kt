/*
 * Returns outer.evalProperties(mHint), recomputed on every call rather than cached.
 */
package cz.zalnevia.magent.fragmentnew

class CellInfoBindObserver2<DATA>(private val cell: FragmentDetailBaseNew<DATA>.CellInfo) : () -> String {

    override fun invoke(): String = cell.outer.evalProperties(cell.mHint)
}
