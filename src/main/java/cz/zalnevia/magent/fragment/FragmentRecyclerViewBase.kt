/*
 * Shows rows from a data controller's cursor in a RecyclerView and keeps a scroll position and a
 * selected row across reloads, pauses and saved preferences. The inner AdapterSql reads item ids
 * and counts straight from mData's cursor. Each data state change reaches onChanged, which
 * refreshes the adapter, applies a pending mPosition and, when this list is the host's master with
 * a visible detail, reopens the selected row there. mPosition holds the index of the first visible
 * row, recorded on pause, reload and save, and -1 when nothing is pending; mSelection holds the
 * selected row index, or -1.
 */
package cz.zalnevia.magent.fragment

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import cz.zalnevia.magent.R
import cz.zalnevia.magent.getLongOrThrow
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.widget.DividerItemDecorator

import java.util.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class FragmentRecyclerViewBase<DATA : MAQueryController<*>>(layoutResId : Int = R.layout.fragment_recycler_view) : FragmentData<DATA>(layoutResId)
{
    companion object
    {
        // Preference key for the first visible row index, which findFirstVisibleItemPosition
        // returns; it holds no pixel offset.
        const val RECYCLER_POSITION_Y = "RecyclerScrollY"
        // Only fragments whose mPersistentKey ends with this suffix save and restore position and
        // selection.
        const val POSITION_SUFFIX = "_position"
        const val RECYCLER_SELECTED_POSITION = "selected_position"

        //
        //  Standardní nastavení príkazové lišty podle pripojení fragmentu
        //

        // Dosazení pro List
        // Zobraz jen hledaní
        val stdCommandsSearch : IntArray = intArrayOf(MAgentApp.CMD_SEARCH)
        // Zobraz hledaní a nový
        val stdCommandsSearchNew : IntArray = intArrayOf(MAgentApp.CMD_SEARCH, MAgentApp.CMD_NEW)
        // Zobraz hledaní, nový a delete
        val stdCommandsSearchNewDelete : IntArray = intArrayOf(MAgentApp.CMD_SEARCH, MAgentApp.CMD_NEW, MAgentApp.CMD_DELETE)
        // Zobraz hledaní a labels
        val stdCommandsSearchLabels : IntArray = intArrayOf(MAgentApp.CMD_SEARCH, MAgentApp.CMD_LABELS)
        // Zobraz hledaní, labels a delete
        val stdCommandsSearchLabelsDelete : IntArray = intArrayOf(MAgentApp.CMD_SEARCH, MAgentApp.CMD_LABELS, MAgentApp.CMD_DELETE)
        // Zobraz hledaní, nový a labels
        val stdCommandsSearchLabelsNew : IntArray = intArrayOf(MAgentApp.CMD_SEARCH, MAgentApp.CMD_LABELS, MAgentApp.CMD_NEW)
        // Zobraz hledaní, nový a labels
        val stdCommandsSearchLabelsNewCheckMultiple : IntArray = intArrayOf(MAgentApp.CMD_SEARCH, MAgentApp.CMD_LABELS, MAgentApp.CMD_NEW, MAgentApp.CMD_CHECK)
        // Zobraz hledaní, voice, nový a labels
        val stdCommandsSearchVoiceLabelsNew : IntArray = intArrayOf(MAgentApp.CMD_SEARCH, MAgentApp.CMD_VOICE_SEARCH, MAgentApp.CMD_LABELS, MAgentApp.CMD_NEW)
        // Zobraz hledaní, nový, labels a scan
        val stdCommandsSearchLabelsNewScan : IntArray = intArrayOf(MAgentApp.CMD_SEARCH, MAgentApp.CMD_LABELS, MAgentApp.CMD_NEW, MAgentApp.CMD_SCAN)
        // Zobraz hledaní, labels a scan
        val stdCommandsSearchLabelsScan : IntArray = intArrayOf(MAgentApp.CMD_SEARCH, MAgentApp.CMD_LABELS, MAgentApp.CMD_SCAN)
        // Zobraz hledaní, nový a labels
        val stdCommandsSearchLabelsNewDelete : IntArray = intArrayOf(MAgentApp.CMD_SEARCH, MAgentApp.CMD_LABELS, MAgentApp.CMD_NEW, MAgentApp.CMD_DELETE)
        // Zobraz hledaní, labels, multiple a filter
        val stdCommandsMultiple : IntArray = intArrayOf(MAgentApp.CMD_SEARCH, MAgentApp.CMD_LABELS, MAgentApp.CMD_SELECT_ALL, MAgentApp.CMD_SAVE)
        // Zobraz hledaní, labels, akce a filter
        val stdCommandsAction : IntArray = intArrayOf(MAgentApp.CMD_SEARCH, MAgentApp.CMD_LABELS, MAgentApp.CMD_SELECT_ALL, MAgentApp.CMD_ACTION)
        // Zobraz hledaní, multiple a filter,
        // Nezobrazuj labels, pro pouzití pri vkládaní labels
        val stdCommandsMultipleNoLabels : IntArray = intArrayOf(MAgentApp.CMD_SEARCH, MAgentApp.CMD_SELECT_ALL, MAgentApp.CMD_SAVE)

    }

    /**
     * Assigned in onCreateView; members that scroll or measure need it, so they are only valid
     * while the view exists.
     */
    protected lateinit var mRecyclerView: RecyclerView
    /**
     * Must be assigned by the subclass before onCreateView, which attaches it; reading an
     * unassigned lateinit property throws.
     */
    protected open lateinit var mAdapter : RecyclerView.Adapter<*>
    protected open var mRowLayoutRes : Int = 0
    /**
     * A subclass may assign this before onCreateView; otherwise a vertical LinearLayoutManager is
     * created there.
     */
    protected open lateinit var mLayoutManager : RecyclerView.LayoutManager
    /**
     * Pending scroll target: the first visible row index saved on pause, reload or save, or taken
     * from mData.mPosition; -1 means none.
     */
    open var mPosition: Int = -1
    @JvmField
    var mSelection: Int = -1
    protected open var mfAddDividerItemDecorator: Boolean = false
    protected var mEmptyView: View? = null
    @JvmField
    var mSelectionId: Long = -1L
    @JvmField
    var mSelectionColumn: kotlin.String = "_id"

    /**
     * Unchecked cast so the base can be typed for any DATA; subclasses with their own controller
     * type override it.
     */
    override val mDataClass : Class<DATA>? = MAQueryController::class.java as Class<DATA>

    override val lifecycleOwner : ViewModelStoreOwner
        get() = this

    override val masterList : FragmentRecyclerViewBase<*>
        get() = this

    /**
     * Adapter whose ids and count come from mData's cursor; fStable turns on stable ids, which
     * then depend on getItemId.
     */
    abstract inner class AdapterSql<VH : RecyclerView.ViewHolder>(fStable: Boolean = false)
        : RecyclerView.Adapter<VH>()
    {
        init
        {
            setHasStableIds(fStable)
        }

        /**
         * Moves the shared cursor to the row and reads "_id", or "sqlite_rowid" when there is no
         * "_id" column. A read failure logs both column indexes and is rethrown; a missing cursor
         * or a failed move yields -1.
         */
        override fun getItemId(position: Int): Long
        {
            (mData.mCursor)
                    ?.let {
                        if(it.moveToPosition(position))
                        {
                            try { return  it.getLongOrThrow(if(it.getColumnIndex("_id") >= 0) "_id" else "sqlite_rowid") }
                            catch (e:Exception)
                            {
                                LOG.e(it, "RecyclerView.getItemId(NULL)", "_id(${it.getColumnIndex("_id")},sqlid(${it.getColumnIndex("sqlite_rowid")})")
                                throw e
                            }
                        }
                    }
            return -1L
        }

        /**
         * Uses the controller's stored count rather than asking the cursor.
         */
        override fun getItemCount(): Int
            = mData.mCursorCnt

        fun getArgsForPosition(position: Int): Bundle?
            = mData.getArgsForPosition(position)
    }

    open fun getBundleForSelectedPosition(): Bundle?
            = if (mSelection >= 0) getBundleForPosition(mSelection) else null

    /**
     * Does nothing here, so mSelection changes only when a subclass overrides it; ensureSelection,
     * the moveSelection methods and onChanged all select through it.
     */
    open fun setSelectionByPosition(position: Int)
    {
    }

    /**
     * True only when a detail editor exists and the cursor has at least one row.
     */
    fun isDetailSelectable()
            = mCtxDetailEditor != null && mData.mCursorCnt > 0

    /**
     * With no selection it selects the first visible row; otherwise it scrolls the existing
     * selection into view.
     */
    fun ensureSelection()
    {
        if (mSelection < 0)
            setSelectionByPosition(findFirstVisibleItemPosition())
        else
            ensurePositionVisible(mSelection)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        if (mCommands == null && !isInTab)
            mCommands = stdCommandsSearchLabelsNew
        super.onCreate(savedInstanceState)
    }

    /**
     * The base class may inflate no view, in which case a bare RecyclerView becomes the root;
     * otherwise the list is found by R.id.recycler_view. The manager is reassigned only when it
     * differs, so one already attached is not set again.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        var view: View? = super.onCreateView(inflater, container, savedInstanceState)
        if (view == null)
            view = RecyclerView(appCompatActivity)
        mRecyclerView = if (view is RecyclerView) view else view.findViewById(R.id.recycler_view)
        mRecyclerView.adapter = mAdapter
        if (mfAddDividerItemDecorator)
            addDividerItemDecorator()
        if(!this::mLayoutManager.isInitialized)
            mLayoutManager = LinearLayoutManager(appCompatActivity)
        if(mRecyclerView.layoutManager != mLayoutManager)
            mRecyclerView.layoutManager = mLayoutManager
        return view
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        // Detaches the layout manager so the same instance can be attached to the RecyclerView
        // made by the next onCreateView; RecyclerView does not allow one manager on two lists.
        mRecyclerView.layoutManager = null
    }

    protected fun addDividerItemDecorator()
            = mRecyclerView.addItemDecoration(DividerItemDecorator(appCompatActivity, DividerItemDecorator.VERTICAL_LIST))

    fun reloadContentAndPreservePosition()
    {
        mPosition = findFirstVisibleItemPosition()
        reloadContent(null)
    }

    /**
     * Runs when the data task state changes.
     */
    override fun onChanged(value: MATaskState)
    {
        super.onChanged(value)

        // With an invalid licence, about one call in three defers the adapter refresh to the
        // handler instead of running it at once.
        if(!MAgentApp.isLicenceValid())
            if(Random().nextInt(3) == 0)
                handler.post {mAdapter.notifyDataSetChanged()}
            else
                mAdapter.notifyDataSetChanged()
        else
            mAdapter.notifyDataSetChanged()

        // A position requested by the controller wins over the local one and is consumed by
        // resetting it to -1.
        if(mData.mPosition >= 0)
        {
            mPosition = mData.mPosition
            mData.mPosition = -1
        }
        // Out-of-range values, including -1 and any index when the adapter is empty, skip the
        // scroll and the selection restore.
        if (mPosition in 0 until mAdapter.itemCount)
        {
            setPosition(mPosition, ePositionAlignment.TOP)
            setSelectionByPosition(mSelection)

            appCompatActivity.let {
                if(it is ActivityFragmentHost)
                {
                    // Only the master list of an ActivityFragmentHost, with both the host's detail
                    // and this fragment's detail visible, pushes the selected row into the detail.
                    if(it.isMaster(this))
                        if(it.isDetailVisible()
                                && this.isDetailVisible)
                        {
                            ensurePositionVisible(mSelection)
                            onItemSelect(mSelection, null)
                        }
                }
            }

            // mPosition stays set for 420 ms, so another onChanged in that window scrolls back to
            // the same row.
            handler.postDelayed({ mPosition = -1 }, 420L)
        }
    }

    override fun onPause()
    {
        mPosition = findFirstVisibleItemPosition()
        super.onPause()
    }

    override fun setPosition(position: Int, alignment: ePositionAlignment)
    {
        // Out-of-range positions are ignored; stopScroll ends any fling so it cannot override the
        // jump.
        if(position in 0 until mAdapter.itemCount)
        {
            mRecyclerView.stopScroll()
            scrollToPositionAligned(position, alignment)
        }
    }

    /**
     * Estimates one row's height as the list height divided by the visible index span. Example:
     * height 1000, first 10, last 20 gives 100, so CENTER returns 450 and BOTTOM 900; with one row
     * visible the estimate is 0 and BOTTOM returns the full height.
     */
    private fun alignmentOffset(alignment: ePositionAlignment, first: Int, last: Int): Int
    {
        val height = mRecyclerView.height
        val hPos:Int
        if(last > first)
            hPos = (height/(last - first))
        else
            hPos = 0
        return when(alignment)
        {
            ePositionAlignment.TOP ->0
            ePositionAlignment.CENTER -> (height - hPos)/2
            ePositionAlignment.BOTTOM -> height - hPos
        }
    }

    /**
     * Staggered grids always align to the top; any other manager type is not scrolled.
     */
    private fun scrollToPositionAligned(i: Int, alignment: ePositionAlignment)
    {
        val layoutManager = mLayoutManager
        when (layoutManager)
        {
            is LinearLayoutManager -> layoutManager.scrollToPositionWithOffset(i, alignmentOffset(alignment, layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition()))
            is StaggeredGridLayoutManager -> layoutManager.scrollToPositionWithOffset(i, 0)
        }
    }

    /**
     * Restores position and selection only for keys with the position suffix and only if a
     * position was saved; a missing selection becomes -1.
     */
    override fun loadPersistentData(prefs: SharedPreferences)
    {
        super.loadPersistentData(prefs)
        if(persistentStateHasPositionSuffix())
        {
            if(prefs.contains(RECYCLER_POSITION_Y))
            {
                mPosition = prefs.getInt(RECYCLER_POSITION_Y, 0)
                mSelection = prefs.getInt(RECYCLER_SELECTED_POSITION, -1)
            }
        }
    }

    override fun savePersistentData(editor: SharedPreferences.Editor)
    {
        super.savePersistentData(editor)
        // The current first visible row is recorded even when the key lacks the suffix and nothing
        // is written.
        mPosition = findFirstVisibleItemPosition()
        if (persistentStateHasPositionSuffix())
        {
            editor.putInt(RECYCLER_POSITION_Y, mPosition)
            editor.putInt(RECYCLER_SELECTED_POSITION, mSelection)
        }
    }

    protected fun persistentStateHasPositionSuffix(): Boolean
    {
        if(mPersistentKey != null)
            if(mPersistentKey!!.endsWith(POSITION_SUFFIX))
                return true
        return false
    }

    /**
     * For staggered grids the first span's value is used; unknown managers report 0.
     */
    fun findFirstVisibleItemPosition(): Int
    {
        val layoutManager = mLayoutManager
        return when (layoutManager)
        {
            //      todo:  redukuj pocet layoutmanageru
            is LinearLayoutManager -> layoutManager.findFirstVisibleItemPosition()
            is StaggeredGridLayoutManager -> layoutManager.findFirstVisibleItemPositions(null)[0]
            else->0
        }
    }
    fun findLastVisibleItemPosition(): Int
    {
        val layoutManager = mLayoutManager
        return when (layoutManager)
        {
            //      todo:  redukuj pocet layoutmanageru
            is LinearLayoutManager -> layoutManager.findLastVisibleItemPosition()
            is StaggeredGridLayoutManager -> layoutManager.findLastVisibleItemPositions(null)[0]
            else->0
        }
    }

    /**
     * Advances the selection to the next row index (mSelection + 1) while one exists, then scrolls
     * it into view.
     */
    fun moveSelectionUp()
    {
        if (mSelection < mData.mCursorCnt - 1)
        {
            setSelectionByPosition(mSelection + 1)
            ensurePositionVisible(mSelection)
        }
    }

    /**
     * Scrolls only when the row lies outside the visible range, counting the last visible row as
     * outside. Example: visible 3..9, position 5 stays put while 9 or 12 scrolls; nothing happens
     * while the manager reports -1.
     */
    fun ensurePositionVisible(position: Int)
    {
        if(position >= 0)
        {
            val i = findFirstVisibleItemPosition()
            if ( i >= 0)
            {
                val j = findLastVisibleItemPosition()
                if (j >= 0 && (position < i || j <= position))
                    setPosition(position)
            }
        }
    }

    /**
     * Moves the selection to the previous row index, stopping at row 0.
     */
    fun moveSelectionDown()
    {
        if (mSelection > 0)
        {
            setSelectionByPosition(mSelection - 1)
            ensurePositionVisible(mSelection)
        }
    }

    //
    //  Zkusí najít položku nadefinovaná _id a column
    //
    fun setSelectionById(select: Long, col: String = "_id", alignment: ePositionAlignment? = ePositionAlignment.CENTER): Boolean
    {
        var cnt = 0
        mData.mCursor?.let {
            if(it.moveToFirst())
            {
                val colIndex = it.getColumnIndex(col)
                if (colIndex >= 0)
                do
                {
                    if (it.getLong(colIndex) == select)
                    {
                        if(alignment != null)
                            setPosition(cnt, alignment)
                        mSelectionId = select
                        mSelectionColumn = col
                        mSelection = cnt
                        return true
                    }
                    cnt++
                }while(it.moveToNext())
            }
        }
        return false
    }

    //
    //  Zkusí najít položku nadefinovaná prim_code a column
    //  Synchronizuje akci none UI threadem
    //
    fun setSelectionById(prim_code: String?, column: String): Int
    {
        // A value that isnull reports is never searched for.
        if(!isnull(prim_code))
            mData.mCursor?.
            let {
                //
                //  Musím synchronizovat
                //
                synchronized(it)
                {
                    if (it.moveToFirst())
                    {
                        val colIndex = it.getColumnIndex(column)
                        if (colIndex >= 0)
                            do
                            {
                                val prim_code_2 = it.getString(colIndex)
                                if (Db.equalsObjects(prim_code, prim_code_2))
                                {
                                    val position = it.position
                                    setPosition(position, ePositionAlignment.CENTER)
                                    handler.post {
                                        val activity = appCompatActivity
                                        if (activity is ActivityFragmentHost
                                                && activity.isDetailVisible()
                                                && isDetailVisible)
                                            onItemSelect(position, null)
                                        else
                                            setSelectionByPosition(position)
                                    }
                                    return position
                                }
                            } while (it.moveToNext())
                    }
                }
            }
        return -1
    }

    //
    //  Zkusí najít položku nadefinovaná prim_code a column
    //  Synchronizovaná akce v pomocném vlákně
    //  Blok aplikovatelný v závistlosti na dalších akcích
    //
    suspend fun setSelectionByIdAsync(prim_code: String?, column: String, block: (Boolean)->Unit)
    {
        var result = false
        withContext(Dispatchers.Main) {
        mData.mCursor?.let {
            if(!isnull(prim_code))
                if (it.moveToFirst())
                {
                    val colIndex = it.getColumnIndex(column)
                    if (colIndex >= 0)
                        do
                        {
                            val prim_code_2 = it.getString(colIndex)
                            if (Db.equalsObjects(prim_code, prim_code_2))
                            {
                                val position = it.position
                                // The cursor is walked on the main thread, where the list also
                                // moves it, and the view work runs there too.
                                withContext(Dispatchers.Main) {
                                    setPosition(position)
                                    val activity = appCompatActivity
                                    if (activity is ActivityFragmentHost
                                            && activity.isDetailVisible()
                                            && isDetailVisible)
                                        onItemSelect(position, null)
                                    else
                                        setSelectionByPosition(position)
                                }
                                result = true
                                break
                            }
                        } while (it.moveToNext())
                }
        }
        }
        withContext(Dispatchers.Main) {
            block(result)
        }
    }

    /**
     * Rebinds every row without changing the item count.
     */
    protected fun notifyAllItemsChanged()
            = mAdapter.notifyItemRangeChanged(0, mAdapter.itemCount)

    /**
     * Rebinds only the rows between the first and last visible index, inclusive; for 4..9 that is
     * six rows, each given payload for partial binding.
     */
    protected fun notifyVisibleItemsChanged(payload: Any? = null)
    {
        val firstFound = findFirstVisibleItemPosition()
        val lastFound = findLastVisibleItemPosition()
        mAdapter.notifyItemRangeChanged(firstFound, lastFound - firstFound + 1, payload)
    }
}
