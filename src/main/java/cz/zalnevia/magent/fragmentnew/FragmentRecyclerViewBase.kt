/*
 * Shows rows from a cursor-backed query controller in a RecyclerView and keeps the scroll position
 * and selected row across reloads, pauses and restarts. onCreateView finds or builds the
 * RecyclerView, attaches the adapter and a layout manager, and onChanged notifies the adapter when
 * new data arrives. A pending position in mPositionY comes from reloadContentAndPreservePosition,
 * onPause, the data object or SharedPreferences, and onChanged scrolls to it. Selection lookups
 * scan mData.mCursor row by row. AdapterSql reads item ids and the row count from that same
 * cursor.
 */
package cz.zalnevia.magent.fragmentnew

import android.content.SharedPreferences
import android.os.Bundle
import android.provider.BaseColumns
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.widget.DividerItemDecorator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Subclasses must assign mAdapter before onCreateView runs, because it is a lateinit that is read
 * there without a check. They may also set mLayoutManager, mRowLayoutRes and
 * mfAddDividerItemDecorator.
 */
open class FragmentRecyclerViewBase<DATA : MAQueryController<*>> @JvmOverloads constructor(layoutRes: Int = R.layout.fragment_recycler_view) : FragmentDataNew<DATA>(layoutRes) {
    override val lifecycleOwner: ViewModelStoreOwner
        get() = this

    /**
     * Generic types are erased, so the raw MAQueryController class stands in for DATA unless a
     * subclass overrides this; the cast is unchecked.
     */
    override val mDataClass: Class<DATA>? = MAQueryController::class.java as Class<DATA>
    protected open var mRowLayoutRes = 0

    /**
     * This is the row index still waiting to be scrolled to. Null means there is nothing to
     * restore.
     */
    protected var mPositionY // Y pozice v prefs
            : Int? = null
    protected lateinit var mRecyclerView: RecyclerView
    protected open lateinit var mAdapter: RecyclerView.Adapter<*>
    protected var mEmptyView: View? = null
    protected open lateinit var mLayoutManager: RecyclerView.LayoutManager
    protected open var mfAddDividerItemDecorator = false
    /**
     * The id, adapter position and key column of the selected row. selectPosition and the
     * setSelectionById overloads keep them in step.
     */
    var mSelectedId: Long = 0
    var mSelectedPosition = RecyclerView.NO_POSITION
    var mSelectedColumn = BaseColumns._ID

    override fun onCreate(savedInstanceState: Bundle?) {
        // Default commands are set only when none are given and the fragment is not shown in a
        // tab. They must be set before super.onCreate, which presumably uses them.
        if (mCommands == null)
            if (!isInTab) {
                mCommands = stdCommandsSearchLabelsNew
            }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The base class may return no view; a bare RecyclerView is then created in code.
        var view = super.onCreateView(inflater, container, savedInstanceState)
        if (view == null) {
            view = RecyclerView(appCompatActivity)
        }
        if (view is RecyclerView) {
            mRecyclerView = view
        } else {
            // A non-RecyclerView layout must contain R.id.recycler_view, or this cast throws.
            mRecyclerView = view.findViewById<View>(R.id.recycler_view) as RecyclerView
        }
        // Parametry RecyclerView
        mRecyclerView.adapter = mAdapter
        if (mfAddDividerItemDecorator) addDividerItemDecorator()
        // If a subclass did not provide a layout manager, a vertical LinearLayoutManager is used.
        if (!::mLayoutManager.isInitialized) mLayoutManager = LinearLayoutManager(appCompatActivity)
        if (mRecyclerView.layoutManager != mLayoutManager) mRecyclerView.layoutManager = mLayoutManager
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A LayoutManager can be attached to only one RecyclerView at a time. Detaching it here
        // lets the same mLayoutManager instance be reused when the view is created again.
        mRecyclerView.layoutManager = null
    }

    protected fun addDividerItemDecorator() {
        // 1 = svislý seznam
        mRecyclerView.addItemDecoration(DividerItemDecorator(appCompatActivity, 1))
    }

    fun reloadContentAndPreservePosition() {
        // The first visible row is recorded before reloading, so that the next onChanged scrolls
        // back to it.
        mPositionY = findFirstVisibleItemPosition()
        reloadContent()
    }

    override fun onChanged(data: DATA?) {
        // Notifikovat Adapter o nových datech
        mAdapter.notifyDataSetChanged()
        // A position carried by the data object overrides the local one. It is cleared on the data
        // so that it is applied only once.
        if (data != null) {
            // Zjistit novou hodnotu mPositionY
            val dataPositionY = data.mPositionY
            if (dataPositionY != null) {
                mPositionY = dataPositionY
                data.mPositionY = null
            }
        }
        //Posunout se na aktuální mPosition, jinak tam necháme dle syst. zásad
        if (mPositionY != null) {
            // With no data or no cursor the count is -1, so no scroll happens. With position 12
            // and a 10-row cursor the row does not exist, and the scroll is skipped as well.
            val count = data?.mCursor?.count ?: -1 // Pokud je cursor vytvořen
            if (count > mPositionY!!) {
                setPosition(mPositionY!!, PositionAlignment.TOP)
                // Reselecting after the scroll refreshes the highlight and reloads mSelectedId
                // from the new data.
                selectPosition(mSelectedPosition)
            }
            // The pending position is dropped 240 ms later, so later data changes keep whatever
            // scroll the user makes.
            handler.postDelayed({ mPositionY = null }, 240) // vymazat mPositionY
        }
        // Standardní akce
        super.onChanged(data)
    }

    override fun onPause() {
        // Uložit polohu při Paused
        mPositionY = findFirstVisibleItemPosition()
        super.onPause()
    }

    /**
     * The item height is estimated as view height divided by the visible span. Example: height
     * 1000 and rows 3..7 give itemSize 250, so CENTER uses offset 375 and BOTTOM uses 750. If one
     * row or none is visible, itemSize is 0. Staggered grids always scroll to offset 0 and ignore
     * the alignment.
     */
    override fun setPosition(position: Int, alignment: PositionAlignment) {
        if (mLayoutManager is LinearLayoutManager) {
            val l = mLayoutManager as LinearLayoutManager
            val first = l.findFirstVisibleItemPosition()
            val last = l.findLastVisibleItemPosition()
            val size = mRecyclerView.height
            var itemSize = 0
            if (last > first) itemSize = size / (last - first)
            var dy = 0
            when (alignment) {
                PositionAlignment.TOP -> {
                }
                PositionAlignment.CENTER -> dy = (size - itemSize) / 2
                PositionAlignment.BOTTOM -> dy = size - itemSize
            }
            l.scrollToPositionWithOffset(position, dy)
        } else if (mLayoutManager is StaggeredGridLayoutManager) (mLayoutManager as StaggeredGridLayoutManager).scrollToPositionWithOffset(position, 0)
    }

    override fun loadPersistentData(prefs: SharedPreferences) {
        super.loadPersistentData(prefs)
        // State is restored only for fragments whose persistent key ends in POSITION_SUFFIX and
        // only if a position was saved before.
        if (persistentStateHasPositionSuffix() && prefs.contains(RECYCLER_POSITION_Y)) {
            mPositionY = prefs.getInt(RECYCLER_POSITION_Y, 0)
            mSelectedPosition = prefs.getInt(RECYCLER_SELECTED_POSITION, RecyclerView.NO_POSITION)
        }
    }

    override fun savePersistentData(editor: SharedPreferences.Editor) {
        super.savePersistentData(editor)
        // mPositionY is refreshed from the layout even when the key does not allow saving it.
        mPositionY = findFirstVisibleItemPosition()
        // Uložit mPositionY, pokud ji máme k dispozici a je zadán
        if (persistentStateHasPositionSuffix() && mPositionY != null) {
            editor.putInt(RECYCLER_POSITION_Y, mPositionY!!)
            editor.putInt(RECYCLER_SELECTED_POSITION, mSelectedPosition)
        }
    }

    /**
     * For a staggered grid only the first span's value is used. Any other layout manager yields 0.
     */
    fun findFirstVisibleItemPosition(): Int {
        return when (mLayoutManager) {
            is LinearLayoutManager -> {
                (mLayoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            }
            is StaggeredGridLayoutManager -> {
                (mLayoutManager as StaggeredGridLayoutManager).findFirstVisibleItemPositions(null)[0]
            }
            else -> {
                0
            }
        }
    }

    fun findLastVisibleItemPosition(): Int {
        return when (mLayoutManager) {
            is LinearLayoutManager -> {
                (mLayoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            }
            is StaggeredGridLayoutManager -> {
                (mLayoutManager as StaggeredGridLayoutManager).findLastVisibleItemPositions(null)[0]
            }
            else -> {
                0
            }
        }
    }

    fun moveSelectionUp() {
        // The selected index increases by one, staying below the cursor row count.
        if (mSelectedPosition < mData.mCursorCnt - 1) {
            selectPosition(mSelectedPosition + 1)
            ensurePositionVisible(mSelectedPosition)
        }
    }

    fun ensurePositionVisible(position: Int) {
        val first = findFirstVisibleItemPosition()
        val last = findLastVisibleItemPosition()
        // The last visible row counts as out of view because it may be only partly shown, so the
        // list is scrolled through the single-argument setPosition overload.
        if (position < first || position >= last) {
            setPosition(position)
        }
    }

    fun selectPosition(position: Int) {
        val prevPosition = mSelectedPosition
        mSelectedPosition = position
        // Relies on the adapter supplying ids for its positions, as AdapterSql does with stable
        // ids.
        mSelectedId = mAdapter.getItemId(position)
        // Both the old and the new row are redrawn, so the highlight moves from one to the other.
        mAdapter.notifyItemChanged(prevPosition)
        mAdapter.notifyItemChanged(mSelectedPosition)
    }

    fun moveSelectionDown() {
        if (mSelectedPosition > 0) {
            selectPosition(mSelectedPosition - 1)
            ensurePositionVisible(mSelectedPosition)
        }
    }

    protected fun notifyVisibleItemsChanged() {
        val firstVisible = findFirstVisibleItemPosition()
        val lastVisible = findLastVisibleItemPosition()
        // The range is inclusive; first 4 and last 9 give a count of 6.
        mAdapter.notifyItemRangeChanged(firstVisible, lastVisible - firstVisible + 1)
    }

    /**
     * Scans from the first row. The counter i matches the cursor position, and the first match
     * wins. A missing column gives false, and the cursor is left on the matched row.
     */
    fun setSelectionById(id: Long, col: String = BaseColumns._ID): Boolean {
        val cursor = mData.mCursor
        if (cursor != null && cursor.moveToFirst()) {
            val idx = cursor.getColumnIndex(col)
            if (idx < 0) return false
            var i = 0
            do {
                if (cursor.getLong(idx) == id) {
                    setPosition(i)
                    mSelectedId = id
                    mSelectedColumn = col
                    mSelectedPosition = i
                    return true
                }
                i++
            } while (cursor.moveToNext())
        }
        return false
    }

    /**
     * The scan runs on the caller's dispatcher, and the UI calls are switched to Main. block is
     * called on Main exactly once, with false when the id is null-like, there is no cursor, the
     * column is missing or no row matches.
     */
    suspend fun setSelectionByIdAsync(id: String?, column: String?, block: (Boolean) -> Unit) {
        var isFounded = false
        val cursor = mData.mCursor
        if (!Db.isDBFNull(id) && cursor != null && cursor.moveToFirst()) {
            val idx = cursor.getColumnIndex(column)
            if (idx >= 0) {
                do {
                    if (Db.equals(id, cursor.getString(idx))) {
                        val position = cursor.position
                        withContext(Dispatchers.Main) {
                            setPosition(position)
                            // When the host activity shows a detail pane and detail is enabled,
                            // the row is opened through onItemSelect; otherwise it is only
                            // selected.
                            if (appCompatActivity is ActivityFragmentHost && (appCompatActivity as ActivityFragmentHost).isDetailVisible && isDetailEnabled)
                                onItemSelect(position, null) else
                                setSelection(position)
                            isFounded = true
                        }
                        break
                    }
                } while (cursor.moveToNext())
            }
        }
        // Run block on Main thread
        withContext(Dispatchers.Main) { block(isFounded) }
    }

    /**
     * This is the synchronous form of setSelectionByIdAsync and must run on the main thread,
     * because it scrolls and selects directly.
     */
    fun setSelectionById(id: String?, column: String): Boolean {
        val cursor = mData.mCursor
        if (!Db.isDBFNull(id) && cursor != null && cursor.moveToFirst()) {
            val idx = cursor.getColumnIndex(column)
            if (idx >= 0) {
                do {
                    if (Db.equals(id, cursor.getString(idx))) {
                        val position = cursor.position
                        setPosition(position)
                        if (appCompatActivity is ActivityFragmentHost && (appCompatActivity as ActivityFragmentHost).isDetailVisible && isDetailEnabled) {
                            onItemSelect(position, null)
                        } else {
                            setSelection(position)
                        }
                        return true
                    }
                } while (cursor.moveToNext())
            }
        }
        return false
    }

    protected fun persistentStateHasPositionSuffix(): Boolean {
        // A null key counts as having no suffix.
        return mPersistentKey?.endsWith(POSITION_SUFFIX) == true
    }

    /**
     * Stable ids are enabled at construction so that RecyclerView can keep item identity across
     * notifyDataSetChanged.
     */
    abstract inner class AdapterSql<VH : RecyclerView.ViewHolder?> : RecyclerView.Adapter<VH>() {
        init {
            setHasStableIds(true)
        }

        override fun getItemId(position: Int): Long {
            val cursor = mData.mCursor
            // The _ID column is used when the cursor has one, and sqlite_rowid otherwise. NO_ID is
            // returned when there is no cursor or the position cannot be reached.
            return if (cursor != null && cursor.moveToPosition(position)) if (cursor.getColumnIndex(BaseColumns._ID) >= 0) Db.getCursorLong(cursor, BaseColumns._ID) else Db.getCursorLong(cursor, "sqlite_rowid") else RecyclerView.NO_ID
        }

        fun getId(position: Int): Any {
            val cursor = mData.mCursor
            // This returns the raw value of the "id" column, whatever its type, or the Long NO_ID
            // when the column or row is missing.
            return if (cursor != null && cursor.getColumnIndex("id") >= 0 && cursor.moveToPosition(position)) Db.getCursorObject(cursor, "id") else RecyclerView.NO_ID
        }

        override fun getItemCount(): Int {
            // Every count query is logged, together with the "class" argument from mArgs.
            Log.d("mAgentSQL", "AdapterSQL@@" + mArgs.getString("class") + " getItemCount(" + mData.mCursorCnt + ")")
            return mData.mCursorCnt
        }
    }

    companion object {
        const val RECYCLER_POSITION_Y = "RecyclerScrollY" // hodnota y
        const val RECYCLER_SELECTED_POSITION = "selected_position"
        /**
         * Position saving and restoring are both gated on this suffix.
         */
        const val POSITION_SUFFIX = "_position" // Fragment se zapamatuje jen tehdy pokud PersistentKey končí tímto řetězcem

        // Id příkazů CommandBaru
        val stdCommandsSearch = intArrayOf(2)
        /**
         * Each array is an ordered list of command bar ids; onCreate uses
         * stdCommandsSearchLabelsNew as the default.
         */
        val stdCommandsSearchNew = intArrayOf(2, 21)
        val stdCommandsSearchNewDelete = intArrayOf(2, 21, 25)
        val stdCommandsSearchLabels = intArrayOf(2, 3)
        val stdCommandsSearchLabelsDelete = intArrayOf(2, 3, 25)
        val stdCommandsSearchLabelsNew = intArrayOf(2, 3, 21)
        val stdCommandsSearchVoiceLabelsNew = intArrayOf(2, 48, 3, 21)
        val stdCommandsSearchLabelsNewScan = intArrayOf(2, 3, 21, 30)
        val stdCommandsSearchLabelsScan = intArrayOf(2, 3, 30)
        val stdCommandsSearchLabelsNewDelete = intArrayOf(2, 3, 21, 25)
        val stdCommandsMultiple = intArrayOf(2, 3, 14, 12)
        val stdCommandsMultipleNoLabels = intArrayOf(2, 14, 12)
    }
}
