/*
 * Builds detail cells in code rather than only from the descriptor. addCell picks a cell type from
 * the first character of its flags, fills in name, row, column and default, and appends the cell
 * to mCells. The remaining flag characters go to addFlags.
 */
package cz.zalnevia.magent.fragmentnew

import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.sql.MADataSet

open class FragmentDetailCustomNew<DATA: MADataSet<out DaoLiveData>> constructor(descriptor: String, fTable: Boolean = false) : FragmentDetailLayoutNew<DATA> (descriptor, fTable) {
   protected var mListQuery: String? = null
   protected fun addCell(description: String, row: String, col: String, flags: String, def: String?) {
         when (flags[0]) {
            'B' -> CellCheck().also{
                     it.mName = description
                     it.mRow = row
                     it.mCol = col
                     it.mDefValue = def
                     addFlags(it, flags.substring(1))
                     mCells.add(it)
                  }
            'C' -> CellList().also {
                     it.mName = description
                     it.mRow = row
                     it.mCol = col
                     it.mDefValue = def
                     // The list query is fixed when the cell is added, so mListQuery must be set
                     // first; the row is appended in single quotes, e.g. row A1 adds 'A1'.
                     it.mQuery = mListQuery + "'" + row + "'"
                     addFlags(it, flags.substring(1))
                     mCells.add(it)
            }
            'I', 'F' -> CellEdit().also{
                     it.mName = description
                     it.mRow = row
                     it.mCol = col
                     it.mDefValue = def
                     it.meEditType = if ('F' == flags[0]) eCellEditInputType.FLOAT else eCellEditInputType.TEXT
                     addFlags(it, flags.substring(1))
                     mCells.add(it)
                  }
            'S' -> CellEdit().also {
               it.mName = description
               it.mRow = row
               it.mCol = col
               it.mDefValue = def
               it.meEditType = eCellEditInputType.TEXT
               addFlags(it, flags.substring(1))
               mCells.add(it)
            }
            else -> MAgentApp.nop()
         }
   }
   fun addFlags(c: CellBase<*>, flags: String) {
       if (flags.contains("0")) c.mfNotNull = true
       if (flags.contains("R")) c.setCellReadOnly(true)
   }
}
