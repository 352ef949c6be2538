/*
 * Sends the cell value to CellDataInfo.onChanged, whose callback fills mEditText; nothing happens
 * when mCellData is null.
 */
package cz.zalnevia.magent.fragmentnew

import cz.zalnevia.magent.data.DaoLiveData

class CellInfoOnChangedRunnable<DATA>(private val cell: FragmentDetailBaseNew<DATA>.CellInfo) : Runnable {

    override fun run() {
        (cell.mCellData as DaoLiveData.CellDataInfo?)?.onChanged(cell.value) { cell.mEditText.setText(it) }
    }
}
