/*
 * Shows the rows of the cursor held by an MAQueryController in a RecyclerView and reacts to taps,
 * long presses and drags. Each row is bound by RecyclerViewAdapter, which asks the subclass for a
 * holder through createViewHolder and fills it with RecyclerViewHolder.bindTo. A tap either ends
 * the activity with the chosen row's columns (picker mode) or selects and opens the row. A long
 * press or the multidelete action switches mData into checkbox mode inside an action mode. Drags
 * move rows only visually through mFrom/mTo until clearView asks mData to move the item. The
 * companion launches pickers and fills plain views from a column descriptor.
 */
package cz.zalnevia.magent.fragmentnew

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.AsyncTask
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
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ActivityResultReceiver
import cz.zalnevia.magent.copyArgs
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MAQueryController.CheckState
import cz.zalnevia.magent.sql.MAQueryController.CheckableState
import cz.zalnevia.magent.xml.XMLTemplateProcessor
import java.util.StringTokenizer
import java.util.WeakHashMap

/*
 *   získává data z mData:MAQueryController a zobrazuje je do rozhraní RecycleView
 */
abstract class FragmentRecyclerView<DATA:MAQueryController<*>>(resource: Int= R.layout.fragment_recycler_view)
    : FragmentRecyclerViewBase<DATA>(resource)
{
    /**
     * These flags decide which listeners bindTo attaches; they are read on every bind, so changing
     * one takes effect only for rows bound afterwards.
     */
    protected open var mfItemClick= false
    protected open var mfItemLongClick= false
    protected open var mfItemContextMenu= false
    protected open var mfHasCheckbox= false
    protected open var mfHasDraggingHandle= false

    override var mAdapter: RecyclerView.Adapter<*> = RecyclerViewAdapter<RecyclerViewHolder>()

    /**
     * Fragment je otevřen v režimu výběru jednoho záznamu
     */
    val isPicker: Boolean
        get()= mArgs.getBoolean(PICKER, false)


    /**
     * With the context menu on, long clicks must also be on so the row has a long-press listener;
     * onLongClick then returns false and the press reaches the registered context menu.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        if(mfItemContextMenu)
        {
            registerForContextMenu(mRecyclerView)
            mfItemLongClick= true
        }

    }


    /**
     * Create a Recycler ViewHolder object
     * @param layout Row item
     * @param VH ViewHolder od konkrétního adapteru
     */
    abstract fun <VH: RecyclerView.ViewHolder> createViewHolder(layout: View): VH


    /**
     * Keeps the row id and the cursor position from the last bindTo so click handlers can act on
     * the row after the cursor has moved on.
     */
    open inner class RecyclerViewHolder protected constructor(var mLayout: View) : RecyclerView.ViewHolder(mLayout), View.OnClickListener, View.OnLongClickListener
    {
        var mId: Long= 0
        var mPosition= -1
        var mBackground: Drawable?

        init {
            // The layout's own background is captured once, so a recycled holder that is no longer
            // selected can get it back in bindTo.
            mBackground= mLayout.background
        }

        open fun bindTo(cursor: Cursor)
        {
            // The id is read from "_id" when the cursor has that column, otherwise from
            // "sqlite_rowid".
            mId= if(cursor.getColumnIndex("_id") >= 0) Db.getCursorLong(cursor, "_id")
                 else Db.getCursorLong(cursor, "sqlite_rowid")
            mPosition= cursor.getPosition()

            // Listeners are only set here, never cleared, so a flag switched off later leaves them
            // on rows already bound.
            if(mfItemClick) mLayout.setOnClickListener(this)
            if(mfItemLongClick) mLayout.setOnLongClickListener(this)

            // When the selection is keyed by another column, that column of this row is compared;
            // e.g. mSelectedColumn "customer_id" with mSelectedId 5 marks every row whose
            // customer_id is 5.
            val fSelected= if(mSelectedColumn=="_id" || mSelectedColumn=="sqlite_rowid") mSelectedId==mId
                           else mSelectedId==Db.getCursorLong(cursor, mSelectedColumn)
            mLayout.isSelected= fSelected

            if(fSelected) mLayout.setBackgroundResource(R.drawable.list_item_selected)
            else mLayout.background= mBackground
        }


        override fun onClick(v: View)
        {
            this@FragmentRecyclerView.onItemClick(this, v)
        }


        override fun onLongClick(view: View): Boolean
        {
            // Returning false leaves the long press unconsumed so the context menu opens instead
            // of the fragment's own long-click handling.
            return if(mfItemContextMenu) false
                   else this@FragmentRecyclerView.onItemLongClick(this, view)
        }

    }

    /**
     * Stores the adapter id and resets the key column to "_id", so bindTo then matches on mId;
     * e.g. moving from row 3 to row 50 gives a distance of 47, so row 3 is not asked to redraw.
     */
    override fun setSelection(position: Int)
    {
        if(mSelectedPosition!=position)
        {
            if(Math.abs(mSelectedPosition-position) < 42) mAdapter.notifyItemChanged(mSelectedPosition) // redraw the previously selected row only if it is near
            mSelectedPosition= position
            mSelectedId= mAdapter.getItemId(position)
            mSelectedColumn= "_id"
            mAdapter.notifyItemChanged(position)
        }
    }

    open inner class RecyclerViewAdapter<VH:RecyclerViewHolder>: AdapterSql<VH>()
    {

        /**
         * Every row is inflated from the same mRowLayoutRes; the holder type comes from the
         * subclass.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH
        {
            val view= LayoutInflater.from(parent.context).inflate(mRowLayoutRes, parent, false)

            return this@FragmentRecyclerView.createViewHolder(view)

        }


        /**
         * During a drag notifyItemMoved has already shifted rows on screen while the cursor keeps
         * its order, so adapter positions between mFrom and mTo are mapped back to cursor rows.
         */
        override fun onBindViewHolder(viewHolder: VH, pos: Int)
        {
            var position= pos
            val from= mFrom
            val to= mTo
            if(from!=null && to!=null && from!=to && (position>=Math.min(from, to) && position<=Math.max(from, to)))
            {
                // Example from=2, to=5: position 5 shows cursor row 2 and positions 2..4 show rows
                // 3..5; for from=5, to=2 position 2 shows row 5 and positions 3..5 show rows 2..4.
                if(from<to)
                {
                    if(position==to) position= from
                    else position++
                } else
                {
                    if(position==to) position= from
                    else position--
                }
            }

            val cursor= mData.mCursor
            if(cursor!=null)
            {
                // The holder stores the cursor position, which is what click handling later passes
                // to moveToPosition and mData.
                if(cursor.moveToPosition(position)) viewHolder.mPosition= position
                else
                {
                    cursor.moveToLast()   // position past the end: bind the last row
                    viewHolder.mPosition= cursor.getPosition()
                }
                viewHolder.bindTo(cursor)
            }

        }
    }

    /**
     * mFrom is set by the first onMove of a drag and kept; mTo follows each move; both are cleared
     * in clearView and shape position mapping in onBindViewHolder.
     */
    var mFrom: Int?= null
    var mTo: Int?= null
    /**
     * Built on first access; drags are allowed in all four directions and swipes in none (swipe
     * flags 0).
     */
    val itemTouchHelper: ItemTouchHelper by lazy {
        val simpleItemTouchCallback= object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, 0)
        {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean
            {
                val adapter= recyclerView.getAdapter()!!
                // Rows of different view types are never swapped.
                if(viewHolder.getItemViewType()!=target.getItemViewType()) return false
                // Keeping the first position means a drag over rows 2→3→4 ends with mFrom=2,
                // mTo=4, and the data is moved once.
                if(mFrom==null) mFrom= viewHolder.getAdapterPosition()
                mTo= target.getAdapterPosition()

                adapter.notifyItemMoved(viewHolder.getAdapterPosition(), mTo!!)

                return true
            }

            // Called by the ItemTouchHelper when the user interaction with an element is over and it also completely finished its animation.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder)
            {
                super.clearView(recyclerView, viewHolder)
                if(mFrom!=null && mTo!=null)
                {
                    Log.d("itemTouchHelper", "AdapterSQL clearView($mFrom,$mTo)")
                    // The data is reordered only here, after the animation ends; the list reloads
                    // only when moveItem reports a change.
                    if(mData.moveItem(mFrom!!, mTo!!)) reloadContent()
                }

                // Undoes the 0.5 alpha set when the drag started.
                viewHolder.itemView.alpha= 1f

                // Clearing both makes onBindViewHolder map positions one-to-one again.
                mFrom= null
                mTo= null
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int)
            {
                super.onSelectedChanged(viewHolder, actionState)
                if(actionState==ItemTouchHelper.ACTION_STATE_DRAG && viewHolder!=null)
                {
                    viewHolder.itemView.alpha= 0.5f
                }
            }

            // vodorovný Swipe; prázdné, aby nedelali žádné akce
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }
        ItemTouchHelper(simpleItemTouchCallback)
    }


    /**
     * In picker mode the activity is finished with sqlite_rowid, the receiver id and the columns
     * listed in COLS; otherwise the tap selects the row or, in checkbox mode, toggles its check.
     */
    open fun onItemClick(viewHolder: RecyclerViewHolder, view: View)
    {
        if(isPicker)
        {
            val data= Intent()
            data.putExtra("sqlite_rowid", viewHolder.mId)
            data.putExtra(RECEIVER_ID, mArgs.getInt(RECEIVER_ID))

            val columns= mArgs.getString(COLS)
            val cursor= mData.mCursor
            var resultCode: Int

            val activity= appCompatActivity
            if(cursor!=null && cursor.moveToPosition(viewHolder.mPosition))
            {
                // Tokens come in name/type pairs; with RETURN_COLS "_id:long;id:string" the result
                // gets _id as a long and id as a string. A name without a type makes the second
                // nextToken throw.
                val tokenizer= StringTokenizer(columns, ":;", false)
                while(tokenizer.hasMoreTokens())  // push existing columns names
                {
                    val name= tokenizer.nextToken()!!  // column name
                    val type= tokenizer.nextToken()!!  // column type

                    val i= cursor.getColumnIndex(name)
                    // Columns the cursor lacks are skipped; an unknown type throws.
                    if(i<0) continue

                    when(type)
                    {
                        "string" -> data.putExtra(cursor.getColumnName(i), cursor.getString(i))
                        "int"    -> data.putExtra(cursor.getColumnName(i), cursor.getInt(i))
                        "long"   -> data.putExtra(cursor.getColumnName(i), cursor.getLong(i))
                        else     -> throw RuntimeException("unknown column type: $type")
                    }
                }

                resultCode= Activity.RESULT_OK
            } else
                resultCode= Activity.RESULT_CANCELED

            // The result intent is returned even when the row can no longer be reached, only with
            // RESULT_CANCELED.
            activity.setResult(resultCode, data)
            activity.finish()

        } else  // Plný režim ----------------------------------------------------
        {
            // checkItem returns true in checkbox mode, so the row is then only toggled and not
            // opened.
            setSelection(viewHolder.mPosition)
            if(!checkItem(viewHolder))
            {
                // The delayed callback reads viewHolder.mPosition when it runs, not when it is
                // posted.
                handler.postDelayed({ onItemSelect(viewHolder.mPosition, copyArgs(mArgs)) }, 42)
            }

        }
    }


    open fun onItemLongClick(viewHolder: RecyclerViewHolder, view: View): Boolean
    {
        // The press is consumed only when it starts deletion mode: no action mode yet, multidelete
        // enabled and the row checkable.
        if(mActionMode ==null && isActionEnabled(R.id.action_multidelete) && mData.isItemCheckable(viewHolder.mId, viewHolder.mPosition))
        {
            startDelete(viewHolder)
            return true
        }
        return false
    }



    /**
     * Action mode is started before the pressed row is checked, so updateCheckedCnt can write the
     * count to the action-mode title if mActionMode is set by then; the last redraw shows
     * checkboxes on all visible rows.
     */
    open fun startDelete(viewHolder: RecyclerViewHolder?= null)
    {
        mData.meCheckState= CheckState.INACTIVE
        mData.meCheckableState= CheckableState.CHECKBOX2STATE

        mfHasCheckbox= true

        startActionMode()

        if(viewHolder!=null) checkItem(viewHolder)

        notifyVisibleItemsChanged()
    }


    /**
     * Only group 0 items are handled; discard and select-all act only while rows are checkable and
     * otherwise fall through to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when(item.groupId)
        {
            0 ->
            {
                when (item.itemId)
                {
                    R.id.action_multidelete ->
                    {
                        startDelete()
                        return true
                    }
                    R.id.action_discard_items ->
                    {
                        if(mData.meCheckableState !=CheckableState.INACTIVE)
                        {
                            onDiscardItems()
                            return true
                        }
                    }
                    R.id.action_select_all ->
                    {
                        if(mData.meCheckableState !=CheckableState.INACTIVE)
                        {
                            toddleSelectAll(item)
                            return true
                        }
                    }
                    else ->
                    {
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }


    /**
     * The menu icon and checked flag follow the state mData holds after toggling.
     */
    open fun toddleSelectAll(item: MenuItem)
    {
        mData.toddleCheckState()
        item.icon= mData.selectAllIcon
        item.isChecked= mData.meCheckState != CheckState.INACTIVE
        updateCheckedCnt()
        notifyVisibleItemsChanged()
    }


    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean
    {
        // one action mode only
        if(mActionMode !=null && mActionMode !== mode) return false

        // Both items use group 0 so onActionItemClicked recognises them.
        menu.add(0, R.id.action_select_all, getCommandOrder(R.id.action_select_all), "Vše").setIcon(mData.selectAllIcon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, R.id.action_discard_items, getCommandOrder(R.id.action_discard_items), "Smazat").setIcon(if(MAgentApp.isThemeLight) R.drawable.ic_delete_black_32dp else R.drawable.ic_delete_white_32dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // reset the action item
        mActionItemId= 0

        return true
    }


    /**
     * Discard from here passes true so the action mode closes after the dialog.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean
    {
        if(mData.meCheckableState !=CheckableState.INACTIVE && item.groupId == 0)
        {
            when (item.itemId)
            {
                R.id.action_discard_items ->
                {
                    onDiscardItems(true)
                    return true
                }
                R.id.action_select_all ->
                {
                    toddleSelectAll(item)
                    return true
                }
                else ->
                {
                }
            }
        }
        return super.onActionItemClicked(mode, item)
    }


    /**
     * Leaving checkbox mode clears both check states and redraws visible rows; mActionMode is
     * cleared in both branches so a later long press can start a new mode.
     */
    override fun onDestroyActionMode(mode: ActionMode)
    {
        if(mData.meCheckableState !=CheckableState.INACTIVE)
        {
            mData.meCheckableState= CheckableState.INACTIVE
            mData.meCheckState= CheckState.INACTIVE
            mfHasCheckbox= false
            notifyVisibleItemsChanged()
        } else
        {
            super.onDestroyActionMode(mode)
        }
        mActionMode= null
    }


    /**
     * The first value of cntCheckedUnchecked is the checked count. With zero checked no dialog is
     * shown and only the action mode is closed when asked.
     */
    open fun onDiscardItems(fActionMode: Boolean= false)
    {
        val cntCheckedUnchecked= mData.cntCheckedUnchecked

        val cnt= cntCheckedUnchecked.first

        if(cnt>0)
        {
            // Cancel keeps the mode; No only closes the mode; Yes hands the checked rows to
            // mData.updateCheckedItems, whose callback reloads the list and then closes the mode.
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                .setTitle("Odstranit " + ifnull(mTitle) + "?")
                .setMessage(cnt.toString() + " " + inflect(cnt, arrayOf("záznam bude odstraněn", "záznamy budou odstraněny", "záznamů bude odstraněno")))
                .setNeutralButton(R.string.cancel, null)
                .setNegativeButton(R.string.no,
                                   DialogInterface.OnClickListener { _, _ ->
                                       if(fActionMode)
                                       {
                                           stopActionMode()
                                       }
                                   })
                .setPositiveButton(R.string.yes,
                                   DialogInterface.OnClickListener { _, _ ->
                                       mData.updateCheckedItems(this@FragmentRecyclerView) { _, _ ->
                                           this@FragmentRecyclerView.reloadContent()
                                           if(fActionMode) this@FragmentRecyclerView.stopActionMode()
                                       }

                                   }).create().show()
        } else if(fActionMode)
        {
            stopActionMode()
        }
    }


    /**
     * Returns whether the tap was used for checking; only the toggled row is redrawn.
     */
    open fun checkItem(viewHolder: RecyclerViewHolder): Boolean
    {
        if(mData.meCheckableState !=CheckableState.INACTIVE)
        {
            mData.toddleCheck(viewHolder.mId, viewHolder.mPosition)
            mAdapter.notifyItemChanged(viewHolder.mPosition)
            updateCheckedCnt()
            return true
        }
        return false
    }


    /**
     * With 3 rows checked and 7 unchecked, an open action mode shows "3" and otherwise the
     * fragment title becomes "+(3) -(7)".
     */
    fun updateCheckedCnt()
    {
        if(mData.meCheckableState !=CheckableState.INACTIVE)
        {
            val cntCheckedUnchecked= mData.cntCheckedUnchecked

            val cnt= cntCheckedUnchecked.first
            val cntUnchecked= cntCheckedUnchecked.second

            val actionMode= mActionMode
            if(actionMode!=null)
            {
                actionMode.setTitle(cnt.toString())
            } else
            {
                setTitle("+($cnt) -($cntUnchecked)")
            }
        }
    }


    companion object
    {
        const val PICKER= "picker"
        /**
         * pokud je otevřeno ve výběrovém režimu, tak obsahuje id receiveru
         */
        const val RECEIVER_ID= "receiver_id"
        /**
         * The string constant pro seznam sloupců vracených ve výsledném intentu.
         * Název a typ sloupce jsou odděleny ':', sloupce ';'
         */
        const val COLS= "columns"

        const val PICTURE_WIDTH= 144
        const val PICTURE_HEIGHT= 144

        // Default columns startPicker asks for, in the name:type;name:type form read by
        // onItemClick.
        const val RETURN_COLS= "_id:long;id:string"

        // Maps each ImageView to its latest load task; keys are weak, so views dropped elsewhere
        // do not stay held here.
        private val pendingLoads= WeakHashMap<ImageView, Any>()

        // The caller's args are added after title, persistent key and filter, so they can replace
        // those, while the picker flag, receiver id and columns are added last and always win.
        fun startPicker(cls: Class<*>, title: String?, activity: AppCompatActivity, receiverId: Int, persistentKey: String, staticFilter: String?, args: Bundle?, receiver: ActivityResultReceiver)
        {
            val data= Intent(activity, ActivityFragmentHost::class.java)
            if(!Db.isDBFNull(title)) data.putExtra("_ARGS_title", title)
            if(!Db.isDBFNull(persistentKey)) data.putExtra("persistent_key", persistentKey)
            if(!Db.isDBFNull(staticFilter)) data.putExtra(MAQueryController.STATIC_FILTER, staticFilter)
            if(args!=null) data.putExtras(args)
            data.putExtra(PICKER, true)     // picker
            data.putExtra(RECEIVER_ID, receiverId)  // return value
            data.putExtra(COLS, RETURN_COLS)  // return columns


            data.putExtra("class", cls.name)

            ActivityFragmentHost.startActivityForReceiver(activity, data, receiverId, receiver, null)
        }


        /**
         * Plní pohledy daty z cursoru
         * @param descriptor Textový deskriptor, převeden přes Db.prepareDescriptor;
         * typy pohledů: text, edit, image, thumbnail
         */
        fun bindHelper(cursor: Cursor, descriptor: String, vararg views: View?)
        {
            val data= Db.prepareDescriptor(descriptor)
            bindHelper(cursor, data, *views)
        }


        // Descriptor entries pair with views by index: data[0] is the view type, data[1] the
        // column and data[2] an optional fallback column for pictures. A null view is skipped but
        // still uses up its index; an unknown type does nothing.
        fun bindHelper(cursor: Cursor, descriptor: ArrayList<Array<String>>, vararg views: View?)
        {
            var i= 0
            for(data in descriptor)
            {
                val view= views[i++] ?: continue

                val type= data[0]
                var value= Db.getCursorString(cursor, data[1])

                when(type)
                {
                    "text" ->
                    {
                        val textView= view as TextView
                        textView.text= Db.ifnull(value)
                    }
                    "edit" ->
                    {
                        val editText= view as EditText
                        editText.setText(Db.ifnull(value))
                    }
                    "image", "thumbnail" ->
                    {
                        // Each picture is loaded by its own background task.
                        object: AsyncTask<Any, Int, Any>()
                        {
                            val imageView = view as ImageView
                            var bitmap: Bitmap? = null
                            /**
                             * The fallback name is read here, on the calling thread while the
                             * cursor is still on this row; doInBackground does not read the
                             * cursor.
                             */
                            val anotherFilename= if(data.size>2 && Db.isDBFNull(value)) Db.getCursorString(cursor, data[2]) else ""

                            override fun doInBackground(vararg params: Any?): Any
                            {
                                // if the file name is null, take the picture named by the alternative column
                                if(Db.isDBFNull(value) && data.size>2)
                                {
                                    val filePath= XMLTemplateProcessor.existsPicture(anotherFilename)?.path
                                    // The sync root path plus its separator is cut off to get the
                                    // relative name getExternalSyncFile takes; e.g. root "/s" and
                                    // "/s/a.jpg" give "a.jpg". With no picture found value becomes
                                    // null and nothing loads.
                                    value= if(filePath!=null) filePath.substring(1+TS.EXTERNAL_SYNC_PATH.path.length)
                                           else null
                                }
                                if(value!=null)
                                {
                                    val picture= TS.getExternalSyncFile(value!!)
                                    // Thumbnails are scaled to PICTURE_WIDTH × PICTURE_HEIGHT;
                                    // full images pass -1, -1.
                                    if(picture.exists()) bitmap= if(type== "thumbnail") picture.getBitmap(PICTURE_WIDTH, PICTURE_HEIGHT)
                                                                 else picture.getBitmap(-1, -1)
                                }
                                return Unit
                            }

                            override fun onPreExecute()
                            {
                                // Clearing first stops a recycled view from showing the previous
                                // row's picture; registering marks this task as the view's latest.
                                imageView.setImageDrawable(null)
                                pendingLoads[imageView]= this
                            }

                            override fun onPostExecute(result: Any)
                            {
                                // When the view has been rebound, a newer task owns it and this
                                // result is dropped.
                                if(pendingLoads[imageView]!==this) return
                                pendingLoads.remove(imageView)
                                if(bitmap!=null)
                                {
                                    imageView.setImageBitmap(bitmap)
                                    imageView.visibility= View.VISIBLE
                                } else
                                {
                                    // Without a picture the view is hidden rather than left empty.
                                    imageView.setImageDrawable(null)
                                    imageView.visibility= View.GONE
                                }
                            }

                        }.execute()

                    }
                }
            }
        }


    }
}
