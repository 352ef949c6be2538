/*
 * Returns a lambda that wraps a LiveString in CellAutoListBaseData; base's mTag, mQuery and
 * mQueryArgs are read at each call.
 */
package cz.zalnevia.magent.fragmentnew

import cz.zalnevia.magent.data.DaoLiveData

@Suppress("FunctionName")
fun CellAutoListBaseCellDataFactory(base: FragmentDetailBaseNew.CellAutoListBase): ((DaoLiveData.LiveString) -> FragmentDetailBaseNew.CellAutoListBaseData) {
    return { liveData -> FragmentDetailBaseNew.CellAutoListBaseData(liveData, base.mTag, base.mQuery, base.mQueryArgs) }
}
