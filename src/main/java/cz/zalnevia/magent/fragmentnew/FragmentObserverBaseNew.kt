/*
 * A fragment that observes one cell of a data set, the row mRow and column mCol, and passes its
 * string value to setData. mfObserverRegistered makes registration one-time: observers are bound
 * on reload and on data change, and removed when the view is destroyed. loadState can replace the
 * column from the "column" argument.
 */
package cz.zalnevia.magent.fragmentnew

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.sql.MADataSet

import kotlinx.coroutines.Job

@Suppress("UNCHECKED_CAST")

open class FragmentObserverBaseNew<out DS : MADataSet<out DaoLiveData>>
    (
    mCol: String,
    commands: IntArray? = null
) : FragmentDataNew<DS>() {

    companion object {
        const val COLUMN = "column"
    }

    //--- Observer interface ---

    val mObserver = Observer<String> { data ->
        if(!mfIgnoreCallback) {
            // The flag blocks nested callbacks while setData runs, so a change made from inside
            // setData is not delivered back into it.
            mfIgnoreCallback = true
            setData(data)
            mfIgnoreCallback = false
        }
    }

    open fun setData(data: String?) {}

    var mRow        : String? = null
    var mCol        : String  = mCol
    var mCellData   : DaoLiveData.CellData? = null

    override var mCommands: IntArray? = commands

    internal var mfIgnoreCallback = false

    override fun loadState() {
        super.loadState()
        // The !! throws if the "column" key is present with a null value.
        if(mArgs.containsKey(COLUMN)) mCol = mArgs.getString(COLUMN)!!
    }

    override fun onDestroyView() {
        removeObservers(this)
        super.onDestroyView()
    }

    override fun reloadContent(postExecCallback : () -> Unit) : Job {
        val job = super.reloadContent(postExecCallback)
        bindObservers(this)
        return job
    }

    /**
     * The registration flag makes this a no-op if the observer is already bound.
     */
    override fun onChanged(data: DS?) {
        bindObservers(this)
    }

    override fun removeObservers(owner: LifecycleOwner) {
        if(mfObserverRegistered) {
            // The key is the tab index shifted left 16 bits (tab 2 gives 131072). It must match
            // the key used in observe so that removal finds the same registration.
            mData?.get(mRow)?.removeObserver(mCol, mTabIndex shl 16, mObserver)
            mfObserverRegistered = false
        }
    }

    override fun bindObservers(owner: LifecycleOwner) {
        if(!mfObserverRegistered) {
            // The returned cell data is kept in mCellData, and the flag prevents a second
            // registration until removeObservers runs.
            mCellData = mData?.get(mRow)?.observe(owner, mCol, mTabIndex shl 16, mArgs, mObserver) as DaoLiveData.CellData?
            mfObserverRegistered = true
        }
    }
}
