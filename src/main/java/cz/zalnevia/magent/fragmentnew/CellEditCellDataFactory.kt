/*
 * Returns a lambda that wraps a LiveString in CellEditData; the cell's mQuery and mRoifQuery are
 * read at each call.
 */
package cz.zalnevia.magent.fragmentnew

import cz.zalnevia.magent.data.DaoLiveData

@Suppress("FunctionName")
fun CellEditCellDataFactory(cell: FragmentDetailBaseNew.CellEdit): ((DaoLiveData.LiveString) -> FragmentDetailBaseNew.CellEditData) {
    return {liveData -> FragmentDetailBaseNew.CellEditData(liveData, cell.mQuery, cell.mRoifQuery) }
}
