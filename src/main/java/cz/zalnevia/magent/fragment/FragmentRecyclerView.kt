/*
 * Shows the rows of the query controller's cursor in a RecyclerView and adds a picker mode, a
 * check mode and drag reordering on top of the base fragment. Rows are built by the adapter
 * through the subclass's createViewHolder and bound from mData.mCursor. Row clicks go from the
 * holder to onItemClick or onItemLongClick. A long click can start check mode, where items are
 * toggled in mData, the count is shown as a title, and the Action item confirms the change and
 * then calls mData.updateCheckedItems. During a drag, itemTouchHelper and onBindViewHolder share
 * mFrom and mTo: rows are only moved visually until clearView saves the new order through
 * mData.moveItem.
 */
package cz.zalnevia.magent.fragment

import android.app.Activity
import android.database.Cursor
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import cz.zalnevia.magent.R
import cz.zalnevia.magent.copyArgs
import cz.zalnevia.magent.getLong
import cz.zalnevia.magent.getLongOrThrow
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.extensions.inflect
import cz.zalnevia.magent.extensions.messageYesNoCancel
import cz.zalnevia.magent.product.FragmentProductListBase
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MAQueryController.eCheckState
import cz.zalnevia.magent.sql.MAQueryController.eCheckableState
import cz.zalnevia.magent.xml.XMLTemplateProcessor

import java.util.StringTokenizer

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Display data in RecyclerView
 * using AdapterSql adapter
 */
abstract class FragmentRecyclerView<DATA : MAQueryController<out DaoLiveData>>(
    @LayoutRes layoutRes: Int = R.layout.fragment_recycler_view
) : FragmentRecyclerViewBase<DATA>(layoutRes) {
    /**
     * Intent extra keys used by startPicker and read back in onItemClick, plus the thumbnail size
     * used by bindHelperAsync.
     */
    companion object {
        const val COLS = "columns"
        const val ID = "id"
        const val PICKER = "picker"

        const val PICTURE_WIDTH = 144
        const val PICTURE_HEIGHT = 144

        /**
         * Starts ActivityFragmentHost hosting cls in picker mode and passes the result to
         * onResult. The COLS value is later split by onItemClick into name:type pairs; for
         * example, idKeyToReturn "code" gives "_id:long;code:string", so _id is returned as a long
         * and code as a string.
         */
        fun startPicker(activity: AppCompatActivity,
                        cls: Class<*>,
                        title: String?,
                        idKeyToReturn: String,
                        persistentKey: String,
                        staticFilter: String?,
                        args: Bundle?,
                        onResult: (Int, Intent?) -> Unit
        ) {
            val intent = Intent(activity, ActivityFragmentHost::class.java).apply {
                if (title.isnull().not())
                    putExtra("title", title)
                if (persistentKey.isnull().not())
                    putExtra("persistent_key", persistentKey)
                if (staticFilter.isnull().not())
                    putExtra("ARGSStaticFilter", staticFilter)
                if (null != args) {
                    // args are added after the optional extras, so they can overwrite title,
                    // persistent_key or ARGSStaticFilter. The picker, id, columns and class extras
                    // that follow overwrite any same keys in args.
                    putExtras(args)
                }
                putExtra(PICKER, true)
                putExtra(ID, idKeyToReturn)
                putExtra(COLS, "_id:long;" + idKeyToReturn + ":string")
                putExtra("class", cls.name)
            }
            ActivityFragmentHost.startActivityForResult(activity, intent, onResult)
        }
    }

    //<editor-fold desc="member variables">
    val itemTouchHelper: ItemTouchHelper by lazy {
        // Allows drag in all four directions and no swipe, because the swipe flags are 0.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END,
                0) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {

                // Refuses moves between different view types. mFrom is set only on the first move
                // of a drag and keeps the start position, while mTo follows the latest target.
                // Only notifyItemMoved runs here; the cursor keeps its old order until clearView.
                val adapter = recyclerView.adapter!!
                if (viewHolder.itemViewType != target.itemViewType) {
                    return false
                }

                if (null == mFrom) {
                    mFrom = viewHolder.bindingAdapterPosition
                }
                mTo = target.bindingAdapterPosition
                adapter.notifyItemMoved(viewHolder.bindingAdapterPosition, mTo!!)
                return true
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    // Dims the dragged row; clearView restores full alpha.
                    viewHolder?.itemView?.alpha = 0.5f
                }
            }

            // Runs when the drag ends. If no move happened, it only resets the row and the drag
            // state. Otherwise it hands from and to to mData.moveItem and reloads when that
            // returns true. Clearing mFrom and mTo afterwards stops the position remapping in
            // onBindViewHolder.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                if (null == mFrom  ||  null == mTo) {
                    viewHolder.itemView.alpha = 1.0f
                    mFrom = null
                    mTo = null
                    return
                }
                Log.d("itemTouchHelper", "AdapterSQL clearView($mFrom,$mTo)")
                // Copied into locals so the null checks smart-cast on these mutable properties.
                val from = mFrom
                val to = mTo
                if (null != from  &&  null != to) {
                    if (mData.moveItem(from, to)) {
                        reloadContent(null)
                    }
                    viewHolder.itemView.alpha = 1.0f
                }
                mFrom = null
                mTo = null
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // can be ignored
            }
        })
    }

    /**
     * Subclasses override these flags. RecyclerViewHolder reads the click flags in its init, so
     * they must be set before any holder is created.
     */
    protected open var mfHasDraggingHandle = false
    protected open var mfItemClick = false
    protected open var mfItemContextMenu = false
    protected open var mfItemLongClick = false

    /**
     * By default the adapter uses stable ids, because fStable defaults to true.
     */
    override var mAdapter: RecyclerView.Adapter<*> = RecyclerViewAdapter<RecyclerViewHolder>()

    /**
     * Drag state shared by itemTouchHelper and onBindViewHolder; null means no drag is in
     * progress.
     */
    var mFrom: Int? = null
    var mTo: Int? = null
    //</editor-fold>

    val isPicker: Boolean
        get() = mArgs.getBoolean(PICKER, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        if (mfItemContextMenu) {
            // mfItemLongClick is forced on here because holders attach their long-click listener
            // only when this flag is set.
            registerForContextMenu(mRecyclerView)
            mfItemLongClick = true
        }
    }

    //<editor-fold desc="on action item clicked handling">
    open fun toddleSelectAll(item: MenuItem) {
        // Toggles the check state in mData, then refreshes the menu icon, the checked mark (set
        // for any state other than SINGLE), the count title and the visible rows.
        mData.toddleCheckableState()
        item.setIcon(mData.getActionModeSelectAllIcon())
        item.isChecked = mData.meCheckState != eCheckState.SINGLE
        updateCheckedCnt()
        notifyVisibleItemsChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only group 0 items are handled here. CHECK and DELETE both start check mode with no item
        // preset. ACTION and SELECT_ALL are handled only while check mode is active; otherwise
        // they fall through to super.
        if (item.groupId != 0) {
            return super.onOptionsItemSelected(item)
        }

        val id = item.itemId
        when (id) {
            MAgentApp.CMD_CHECK,
            MAgentApp.CMD_DELETE -> {
                startCheckMode(null)
                return true
            }
            MAgentApp.CMD_ACTION -> {
                if (mData.meCheckableState != eCheckableState.INACTIVE) {
                    // The finalizer receives closeOnSave, and finishFragment decides from it.
                    onAction { finishFragment(it) }
                    return true
                }
            }
            MAgentApp.CMD_SELECT_ALL -> {
                if (mData.meCheckableState != eCheckableState.INACTIVE) {
                    toddleSelectAll(item)
                    return true
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {

        // Outside check mode, or for items of another group, the base class handles the click.
        if (mData.meCheckableState == eCheckableState.INACTIVE || item.groupId != 0) {
            return super.onActionItemClicked(mode, item)
        }

        when (item.itemId) {
            MAgentApp.CMD_SELECT_ALL -> {
                toddleSelectAll(item)
                return true
            }
            MAgentApp.CMD_ACTION -> {
                // After the action, check mode ends and the list reloads, so the saved changes
                // show.
                onAction {
                    stopCheckMode()
                    reloadContent(null)
                }
                return true
            }
        }
        return super.onActionItemClicked(mode, item)
    }

    open fun onAction(finalizer: ((Boolean) -> Unit)? = null) {
        // With nothing checked or unchecked, the finalizer runs at once with closeOnSave and no
        // dialog is shown. In the three-state mode the message reports both counts. In the
        // two-state mode it reports only the checked count. Any other state finalizes without
        // asking.
        val (cChecked, cUnchecked) = mData.getCntCheckedUnchecked()
        if (0 == cChecked  &&  0 == cUnchecked) {
            finalizer?.invoke(closeOnSave)
            return
        }
        var msg: String? = null
        var sd: String? = null
        when (mData.meCheckableState) {
            eCheckableState.CHECKBOX3STATE -> {
                msg = "Aktualizovat" + (if (null != mTitle) " '${mTitle}'" else "") + "?"
                // Each count is joined with the word forms picked by inflect for that count, for
                // example cChecked 3 and cUnchecked 1.
                sd = cChecked.toString()+" "+cChecked.inflect(arrayOf("záznam", "záznamy", "záznamů"))+" ${cChecked.inflect(arrayOf("bude", "budou", "bude"))} ${cChecked.inflect(arrayOf("přidán", "přidány", "přidáno"))}"+", $cUnchecked ${cUnchecked.inflect(arrayOf("odstraněn", "odstraněny", "odstraněno"))}"
            }
            eCheckableState.CHECKBOX2STATE -> {
                msg = "Odstranit '" + mTitle.ifnull() + "'?"
                sd = cChecked.toString()+" "+cChecked.inflect(arrayOf("záznam bude odstraněn", "záznamy budou odstraněny", "záznamů bude odstraněno"))
            }
            else -> {
                finalizer?.invoke(closeOnSave)
                return
            }
        }

        // msg and sd are non-null here because the else branch has already returned. One dialog
        // callback only runs the finalizer. The other saves the checked items through
        // mData.updateCheckedItems and runs the finalizer when that completes.
        appCompatActivity.messageYesNoCancel(
            msg!!,
            sd!!,
            {
                finalizer?.invoke(closeOnSave)
            }
        ) {
            mData.updateCheckedItems(this@FragmentRecyclerView) {
                finalizer?.invoke(closeOnSave)
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="check mode">
    open fun setNotStableIdAdapter() {
        // Replaces the shared mAdapter with one built with fStable false, then reloads so the new
        // adapter is filled.
        mAdapter = RecyclerViewAdapter<RecyclerViewHolder>(false)
        reloadContent(null)
    }

    override fun setSelectionByPosition(selection: Int) {
        // Both the old and the new row are notified so each rebinds. bindTo then compares
        // mSelectionId against each row's id, because mSelectionColumn is "_id".
        mAdapter.notifyItemChanged(mSelection)
        mSelection = selection
        mSelectionId = mAdapter.getItemId(selection)
        mSelectionColumn = "_id"
        mAdapter.notifyItemChanged(selection)
    }

    open fun onItemClick(viewHolder: RecyclerViewHolder, view: View) {
        // In picker mode, builds the result from the cursor row of the clicked holder. If the
        // cursor is missing or cannot move to that row, the result is RESULT_CANCELED. The
        // activity finishes either way. Outside picker mode, the row is selected, and if check
        // mode did not consume the click, the item is opened.
        if (isPicker) {
            val i = Intent()
            i.putExtra("sqlite_rowid", viewHolder.mId)
            val columns = mArgs.getString(COLS)
            val c = mData.mCursor
            val activity = appCompatActivity
            if (null == c || !c.moveToPosition(viewHolder.mPosition)) {
                activity.setResult(Activity.RESULT_CANCELED, i)
            } else {
                val sc = StringTokenizer(columns, ":;", false)
                while (sc.hasMoreTokens()) {
                    val column = sc.nextToken()
                    // Tokens are read in pairs, so a column name with no type makes nextToken
                    // throw. Columns missing from the cursor are skipped, and an unknown type
                    // throws.
                    val col_type = sc.nextToken()
                    val nidx = c.getColumnIndex(column)
                    if (0 <= nidx) {
                        when (col_type) {
                            "string" -> i.putExtra(c.getColumnName(nidx), c.getString(nidx))
                            "int" -> i.putExtra(c.getColumnName(nidx), c.getInt(nidx))
                            "long" -> i.putExtra(c.getColumnName(nidx), c.getLong(nidx))
                            else -> throw RuntimeException("unknown column type: $col_type")
                        }
                    }
                }
                i.putExtra(ID, mArgs.getString(ID))
                activity.setResult(Activity.RESULT_OK, i)
            }
            activity.finish()
        } else {
            setSelectionByPosition(viewHolder.mPosition)
            if (!checkItem(viewHolder)) {
                // onItemSelect runs 42 ms later on the handler. It reads viewHolder.mPosition at
                // that time, not at click time.
                handler.postDelayed(
                    { onItemSelect(
                        viewHolder.mPosition,
                        mArgs.copyArgs()) }, 42
                )
            }
        }
    }

    open fun onItemLongClick(viewHolder: RecyclerViewHolder, view: View): Boolean {

        // Starts check mode only when no action mode is open, delete is enabled and mData reports
        // the row as checkable. The holder is passed so its row starts checked.
        if (null == mActionMode  &&  isActionEnabled(MAgentApp.CMD_DELETE)  &&  mData.isItemCheckable(viewHolder.mId, viewHolder.mPosition)) {
            setSelectionByPosition(viewHolder.mPosition)
            handler.postDelayed({ startCheckMode(viewHolder) }, 42)
            return true
        }
        return false
    }

    open fun startCheckMode(viewHolder: RecyclerViewHolder?, fSimulate: Boolean = false) {

        with (mData) {
            // Every check mode starts in SINGLE state with the controller's default checkable
            // state.
            meCheckState = eCheckState.SINGLE
            meCheckableState = meDefaultCheckableState
        }

        if (fSimulate) {
            // With fSimulate, no ActionMode is created; the options menu is rebuilt from
            // stdCommandsAction instead.
            mCommands = stdCommandsAction        // simulate action mode by overriding mCommands
            appCompatActivity.invalidateOptionsMenu()
        } else {
            startActionMode()
        }

        // Checked items are cleared before the preset, so the hint row is the only checked item.
        mData.mCheckedItems.clear()
        if (mData.actionModeReloadContent) {
            // When the data asks for a reload, the preset happens in the reload callback, so the
            // row is toggled on fresh content.
            reloadContent {
                if (null != viewHolder) {
                    checkItem(viewHolder)             // preset the hint item as checked
                }
                notifyVisibleItemsChanged()
            }
        } else {
            if (null != viewHolder) {
                checkItem(viewHolder)             // preset the hint item as checked
            }
            notifyVisibleItemsChanged()
        }
    }

    open fun stopCheckMode() {
        stopActionMode()
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // A second action mode is refused while another one is open. Both items are added in group
        // 0, so onActionItemClicked handles them.
        if (null != mActionMode  &&  mActionMode != mode) {
            return false
        }
        // Ids 14 and 13 are the ones handled in onActionItemClicked and onOptionsItemSelected.
        menu.add(0, MAgentApp.CMD_SELECT_ALL, getCommandOrder(MAgentApp.CMD_SELECT_ALL), "Vše").setIcon(mData.getActionModeSelectAllIcon()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, MAgentApp.CMD_ACTION, getCommandOrder(MAgentApp.CMD_ACTION), "Akce").setIcon(mData.getActionModeActionIcon()).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        mActionItemId = 0
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // Leaving check mode resets both states and rebinds all rows, after a reload if the data
        // requires one. In any other case the base class handles it. mActionMode is cleared in
        // both cases.
        if (mData.meCheckableState != eCheckableState.INACTIVE) {
            mData.meCheckableState = eCheckableState.INACTIVE
            mData.meCheckState = eCheckState.SINGLE
            if (mData.actionModeReloadContent) {
                reloadContent { notifyAllItemsChanged() }
            } else {
                notifyAllItemsChanged()
            }
        } else {
            super.onDestroyActionMode(mode)
        }
        mActionMode = null
    }

    open fun checkItem(viewHolder: RecyclerViewHolder): Boolean {

        // Returns true only in check mode, after toggling the row in mData, rebinding it and
        // updating the count. onItemClick uses false as the signal to open the item instead.
        if (mData.meCheckableState != eCheckableState.INACTIVE) {
            mData.toddleCheck(viewHolder.mId, viewHolder.mPosition)
            mAdapter.notifyItemChanged(viewHolder.mPosition)
            updateCheckedCnt()
            return true
        }
        return false
    }

    fun updateCheckedCnt() {
        // The three-state title shows both counts, for example "+(4) -(2)" for 4 added and 2
        // removed. The two-state title shows only the checked count. It goes to the action mode
        // title when one is open, otherwise to the fragment title.
        if (mData.meCheckableState != eCheckableState.INACTIVE) {
            val (cChecked, cUnchecked) = mData.getCntCheckedUnchecked()
            val s = when (mData.meCheckableState) {
                eCheckableState.CHECKBOX3STATE -> "+($cChecked) -($cUnchecked)"
                eCheckableState.CHECKBOX2STATE -> "$cChecked"
                else -> when (mData.meDefaultCheckableState) {
                    eCheckableState.CHECKBOX3STATE -> "+($cChecked) -($cUnchecked)"
                    eCheckableState.CHECKBOX2STATE -> "$cChecked"
                    else -> "unknown checkable state"
                }
            }
            val mode = mActionMode
            if (null != mode) {
                mode.title = s
            } else {
                setTitle(s)
            }
        }
    }
    //</editor-fold>

    open fun <VH: RecyclerView.ViewHolder> recycleViewHolder(vh: VH) {
        // Hook called for each recycled holder; by default it does nothing.
        MAgentApp.nop()
    }

    /**
     * Called by onCreateViewHolder with the inflated row layout; the subclass returns its own
     * holder type.
     */
    abstract fun <VH: RecyclerView.ViewHolder> createViewHolder(layout: View): VH

    /**
     * Row holder: bindTo sets mId and mPosition from the cursor. mBackground keeps the layout's
     * own background so it can be restored when the row is not selected.
     */
    open inner class RecyclerViewHolder protected constructor(var mLayout: View) :
        RecyclerView.ViewHolder(mLayout), View.OnClickListener, View.OnLongClickListener
    {
        @JvmField var mId: Long = 0
        @JvmField var mPosition = -1
        @JvmField var mBackground: Drawable? = null

        init {
            mBackground = mLayout.background

            // Listeners are attached only at construction, so changing these flags later has no
            // effect on holders that already exist.
            if (mfItemClick)
                mLayout.setOnClickListener(this)
            if (mfItemLongClick)
                mLayout.setOnLongClickListener(this)
        }

        open fun bindTo(cursor: Cursor) {
            // The row id comes from "_id" when the cursor has that column, otherwise from
            // "sqlite_rowid".
            mId = cursor.getLongOrThrow((if (cursor.getColumnIndex("_id") >= 0) "_id" else "sqlite_rowid"))

            mPosition = cursor.position
            // For the two id columns, the match uses mId. For any other column, this row's value
            // of that column is compared with mSelectionId.
            val isSelected = if (mSelectionColumn == "_id"  ||  mSelectionColumn == "sqlite_rowid") (mSelectionId == mId)
            else ((mSelectionId == cursor.getLong(mSelectionColumn))) // assume unique values of selectionId_column
            mLayout.isSelected = isSelected
            if (isSelected) {
                mLayout.setBackgroundResource(R.drawable.list_item_selected)
            } else {
                mLayout.background = mBackground
            }
        }

        override fun onClick(view: View) {
            this@FragmentRecyclerView.onItemClick(this, view)
        }

        override fun onLongClick(view: View): Boolean {
            // Returning false while the context menu is in use lets the view show the context menu
            // for the long click.
            return if (!mfItemContextMenu) this@FragmentRecyclerView.onItemLongClick(this, view) else false
        }

        // descriptor[i] describes views[i]: fld[0] is the view type, fld[1] the column, and for
        // pictures fld[2] and fld[3] hold fallback name columns. Null views are skipped. Text and
        // edit views are filled at once. Pictures load on Dispatchers.Default in mData's
        // viewModelScope and are set on the main thread.
        fun bindHelperAsync(cursor: Cursor, descriptor: ArrayList<Array<String>>, vararg views: View?) {

            // Captured before the coroutine starts. Comparing it with mId later drops the bitmap
            // if this holder was rebound to another row in the meantime.
            val itemId = mId
            for (idx in descriptor.indices) {
                val hlp = views[idx]
                if (null == hlp) {
                    continue
                }
                val fld = descriptor[idx]
                val type = fld[0]
                var image = cursor.getString(fld[1])
                when (type) {
                    "edit" -> (hlp as EditText).setText(image.ifnull())
                    "text" -> (hlp as TextView).setText(image.ifnull())
                    "image", "thumbnail" -> {
                        val iview = hlp as ImageView
                        var bmap: Bitmap? = null
                        // The lookup name is read here, while the cursor is still on this row.
                        val lookupName = if (image.isnull()  &&  fld.size > 2) {
                            if (FragmentProductListBase.useEanAsPictureName) {
                                cursor.getString(fld[3])
                            } else { cursor.getString(fld[2]) }
                        } else null

                        mData.viewModelScope.launch(Dispatchers.Default) {
                            // if null, allow lookup eanname
                            // - if use_eanAsPictureName = true, eanname is in fd[3], otherwise in fd[2]
                            if (image.isnull()  &&  fld.size > 2) {
                                // The path returned by existsPicture is made relative to
                                // EXTERNAL_SYNC_PATH by cutting off that prefix and the separator
                                // after it. For example, with a 7-character sync path,
                                // "/x/sync/a.png" becomes "a.png".
                                image = lookupName
                                val picture = XMLTemplateProcessor.existsPicture( image )
                                image = picture?.path?.substring( TS.EXTERNAL_SYNC_PATH.path.length + 1)
                            }
                            if (null != image) {
                                try {
                                    val file = TS.getExternalSyncFile(image!!)
                                    if (itemId == mId  &&  file.exists()) {
                                        // For "image", getBitmap receives -1, -1; for "thumbnail",
                                        // it receives PICTURE_WIDTH and PICTURE_HEIGHT.
                                        bmap = when (type) {
                                            "image" -> file.getBitmap(-1, -1)
                                            else -> file.getBitmap(PICTURE_WIDTH, PICTURE_HEIGHT)
                                        }
                                    }
                                }
                                catch (e: Exception) {
                                    MAgentApp.nop()
                                    LOG.e(image!!, e)
                                }
                            }

                            // When no bitmap loaded, the image is cleared, so a recycled view does
                            // not keep the picture from its previous row.
                            if (itemId == mId) {
                                withContext(Dispatchers.Main) {
                                    bmap.let {
                                        if (null != it) iview.setImageBitmap(it)
                                        else iview.setImageDrawable(null)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //<editor-fold desc="RecyclerViewAdapter">
    open inner class RecyclerViewAdapter<VH: RecyclerViewHolder>(fStable: Boolean = true) : FragmentRecyclerViewBase<DATA>.AdapterSql<VH>(fStable) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            // Inflates mRowLayoutRes without attaching it, because RecyclerView attaches the row
            // itself.
            val view = LayoutInflater.from(parent.context)
                .inflate(mRowLayoutRes, parent, false)

            return createViewHolder<VH>(view) // dynamic (programmatic) dispatch
        }

        override fun onViewRecycled(holder: VH) {
            // Forwards recycled holders to the fragment's recycleViewHolder hook.
            recycleViewHolder(holder)
        }

        override fun onBindViewHolder(viewHolder: VH, position: Int) {
            var mposition = position
            // While a drag is in progress only notifyItemMoved has run and the cursor still holds
            // the old order, so each adapter position between mFrom and mTo is mapped back to a
            // cursor row. With mFrom=2 and mTo=5, position 5 binds row 2 and position 4 binds row
            // 5; with mFrom=5 and mTo=2, position 2 binds row 5 and position 3 binds row 2.
            // Outside that range, or with no drag, the position is used as is.
            if (null != mFrom  &&  null != mTo  &&  mFrom != mTo) {
                if (mposition >= min(mFrom!!, mTo!!) && mposition <= max(mFrom!!, mTo!!)) {
                    if (mFrom!! < mTo!!) {
                        if (mposition == mTo)
                            mposition = mFrom!!
                        else
                            mposition++
                    }
                    else {
                        if (mposition == mTo)
                            mposition = mFrom!!
                        else
                            mposition--
                    }
                }
            }
            // If the mapped position is past the cursor's end, the last row is bound and mPosition
            // records that row's position. With no cursor, nothing is bound.
            val c = mData.mCursor
            c?.let {
                if (it.moveToPosition(mposition)) {
                    viewHolder.mPosition = mposition
                }
                else {
                    it.moveToLast()
                    viewHolder.mPosition = it.position
                }
                viewHolder.bindTo(it)
            }
        }
    }
    //</editor-fold>
}
