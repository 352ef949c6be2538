/*
 * A detail fragment that builds its cells one at a time from descriptions. addCell picks the cell
 * type from the first character of a flags string and passes the rest of that string to addFlags
 * for the null and read-only options. Each built cell is appended to mCells.
 */
package cz.zalnevia.magent.fragment

import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.sql.MADataSet

open class FragmentDetailCustom<DATA : MADataSet<out DaoLiveData>> constructor(descriptor: String, fTable: Boolean = false)
                                                         : FragmentDetailLayout<DATA>(descriptor, fTable)
{
    /**
     * Prefix for the queries of list cells, and the row name in single quotes is appended to it.
     */
    protected var mListQuery: String? = null

    protected fun addCell(description: String, row: String, col: String, flags: String, def: String?) {
        // Empty flags throw at this index. For example, flags "F0R" make a FLOAT CellEdit with
        // mfNotNull and mfCellReadOnly set, while 't' and unknown letters add no cell.
        when (flags[0]) {
            't' -> { MAgentApp.nop() } // Tlacitko
            'B' -> CellCheck().also { cb ->
                cb.mName = description
                cb.mRow  = row
                cb.mCol  = col
                cb.mDefValue = def

                addFlags(cb, flags.substring(1))
                mCells.add(cb)
            }
            'C' -> CellList().also { cl ->
                cl.mName = description
                cl.mRow  = row
                cl.mCol  = col
                cl.mDefValue = def
                cl.mQuery = "$mListQuery'$row'"

                addFlags(cl, flags.substring(1))
                mCells.add(cl)
            }
            'F', 'I' -> CellEdit().also { et ->
                et.mName = description
                et.mRow  = row
                et.mCol  = col
                et.mDefValue = def
                et.meEditType = if ('F' == flags[0]) FragmentDetailBase.eCellEditInputType.FLOAT else FragmentDetailBase.eCellEditInputType.TEXT

                addFlags(et, flags.substring(1))
                mCells.add(et)
            }
            'S' -> CellEdit().also { et ->
                et.mName = description
                et.mRow  = row
                et.mCol  = col
                et.mDefValue = def
                // 'S' builds the same TEXT edit cell as 'I'.
                et.meEditType = FragmentDetailBase.eCellEditInputType.TEXT

                addFlags(et, flags.substring(1))
                mCells.add(et)
            }
            else -> { MAgentApp.nop() }
        }
    }

    fun addFlags(c: FragmentDetailBase<DATA>.CellBase<*>, flags: String) {
        // These markers may appear anywhere in the remainder and in any order, and other
        // characters are ignored.
        if (flags.contains("0")) c.mfNotNull = true
        if (flags.contains("R")) c.mfCellReadOnly = true
    }
}
