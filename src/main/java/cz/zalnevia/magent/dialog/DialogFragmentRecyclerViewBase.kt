/*
 * Base class for dialog fragments that show a RecyclerView list fed by an MATask. The parent class
 * first inflates mLayoutRes into mView and subscribes to the task. onCreateView then finds the
 * list and attaches the subclass's adapter, an optional click listener and a layout manager. After
 * that, every task state change redraws the whole adapter.
 */
package cz.zalnevia.magent.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.zalnevia.magent.R
import cz.zalnevia.magent.sql.MATask
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.widget.RecyclerItemClickListener

abstract class DialogFragmentRecyclerViewBase<DATA: MATask>
    : DialogFragmentBase<DATA>(), RecyclerItemClickListener.OnItemClickListener {

    protected var mPositionY: Int? = null
    /**
     * When true, onCreateView adds a RecyclerItemClickListener, so onItemClick and onItemLongPress
     * get called for touched rows.
     */
    open var mfRecyclerItemClickListener: Boolean = false
    open var mRowLayoutRes: Int = 0          // souborový layout základního řádku

    lateinit var mRecyclerView: RecyclerView
    open lateinit var mLayoutManager: RecyclerView.LayoutManager
    open lateinit var mAdapter: RecyclerView.Adapter<*>
    override var mLayoutRes: Int = R.layout.fragment_recycler_view

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The parent inflates the layout only when mLayoutRes is positive, and mView is read right
        // after this call.
        super.onCreateView(inflater, container, savedInstanceState)
        // The inflated root may itself be the list, or it may contain one with the id
        // recycler_view.
        mRecyclerView = if (mView is RecyclerView) {
            mView as RecyclerView
        }
        else {
            mView.findViewById<View>(R.id.recycler_view) as RecyclerView
        }
        // mAdapter is lateinit, so a subclass must assign it before the view is created.
        mRecyclerView.adapter = mAdapter
        if (mfRecyclerItemClickListener)
            mRecyclerView.addOnItemTouchListener(RecyclerItemClickListener(getAppCompatActivity(), this))

        // je-li layoutManager nastaven nedělá nic, není-li nastaven přiřadí defaultní LinearLayoutManager
        if (!::mLayoutManager.isInitialized) mLayoutManager = LinearLayoutManager(getAppCompatActivity())
        // The manager is set only when it differs, so a manager that is already attached is not
        // set again.
        if (mRecyclerView.layoutManager != mLayoutManager) mRecyclerView.layoutManager = mLayoutManager
        return mView
    }

    /**
     * The task does not say which rows changed, so the whole list is refreshed.
     */
    override fun onChanged(value: MATaskState) {                       // při dokončení asynchroního tasku
        mAdapter.notifyDataSetChanged()
    }

    override fun onItemClick(childView: View, position: Int) {}

    override fun onItemLongPress(childView: View, position: Int) {}
}
