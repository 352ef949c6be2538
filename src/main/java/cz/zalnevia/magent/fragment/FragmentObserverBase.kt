/*
 * Observes one cell of the data set, chosen by mRow and mCol, and passes each new value to
 * setData. Observation starts after reloadContent, stops in onDestroyView, and is rebound on every
 * task-state change. mfObserverRegistered keeps it to one registration at a time.
 */
package cz.zalnevia.magent.fragment

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MATaskState

open class FragmentObserverBase<DS: MADataSet<out DaoLiveData>>(column: String) :
    FragmentData<DS>() {
    var mCol: String = column
    @JvmField
    var mRow : String? = null
    var mCellData: DaoLiveData.CellData? = null
    internal var mfIgnoreCallback = false

    // Forwards cell value changes to setData, ignoring re-entrant updates
    val mObserver: Observer<String> = Observer { s ->
        if (!mfIgnoreCallback) {
            mfIgnoreCallback = true
            setData(s)
            mfIgnoreCallback = false
        }
    }

    override fun loadState() {
        super.loadState()
        if (mArgs.containsKey(COLUMN))
            // A column argument replaces the column given to the constructor.
            mCol = mArgs.getString(COLUMN)!!
    }

    override fun reloadContent(finalizer: (() -> Unit)?) = super.reloadContent(finalizer).also {
        bindObservers(this)
    }

    override fun onDestroyView() {
        removeObservers(this)
        super.onDestroyView()
    }

    override fun onChanged(t: MATaskState) {
        // As in FragmentDetailBase: a reload brings new rows, so the cell binds to the current one.
        removeObservers(this)
        bindObservers(this)
    }

    open fun setData(data: String?) {
        // override me
    }

    override fun removeObservers(owner: LifecycleOwner) {
        if (mfObserverRegistered) {
            // The key mTabIndex shl 16 must match the one used in bindObservers, or the observer
            // stays attached.
            mData[mRow]?.removeObserver(mCol, mTabIndex shl 16, mObserver)
            mfObserverRegistered = false
        }
    }

    override fun bindObservers(owner: LifecycleOwner) {
        if (!mfObserverRegistered) {
            mCellData = mData[mRow]?.observe<String, DaoLiveData.CellData>(owner, mCol, mTabIndex shl 16, mArgs, mObserver)
            mfObserverRegistered = true
        }
    }

    companion object {
        const val COLUMN = "column"
    }
}
