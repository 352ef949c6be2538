/*
 * A RecyclerView list fragment that shapes each row from a query cursor. The mRowLayoutRes getter
 * looks at which "_textN" and check columns the cursor has, then picks a row layout and sets
 * mRowLayoutRows and mfHasCheckbox. ListViewHolder reads those values, so the getter must run
 * before any holder is built. bindTo fills up to mRowLayoutRows text views through getText,
 * colours the first line from "_color", loads a "_picture" bitmap and sets up the checkbox and
 * drag handle. It then calls the subclass hook and asks the controller for the check state and the
 * grouping separator.
 */
package cz.zalnevia.magent.fragmentnew

import android.database.Cursor
import android.graphics.Color
import android.os.Build.VERSION.SDK_INT
import android.view.MotionEvent
import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import cz.zalnevia.magent.R
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.sql.MAQueryController

@Suppress("UNCHECKED_CAST")
abstract class FragmentListNew<out DATA : MAQueryController<out DaoLiveData>>(@LayoutRes layoutRes: Int = R.layout.fragment_recycler_view) : FragmentRecyclerView<DATA>(layoutRes) {
    companion object {
        /**
         * The array index is the N in "_textN". Only the first mRowLayoutRows entries are looked
         * up.
         */
        val sTextViewResId = intArrayOf(
            R.id.text0, R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6, R.id.text7, R.id.text8, R.id.text9)
    }


    inner class ListViewHolder(layout: View) : FragmentRecyclerView<DATA>.RecyclerViewHolder(layout), View.OnTouchListener {

        var mGroupingSeparator : TextView? = null
        var mCheck             : CheckedTextView? = null
        var mImage             : ImageView? = null

        var mDraggingHandle    : ImageButton? = null

        /**
         * The size comes from mRowLayoutRows when the holder is built. If the layout getter has
         * not set it yet, the array is empty and no text is bound.
         */
        var mTextViews = arrayOfNulls<TextView>(mRowLayoutRows)

        init {
            mGroupingSeparator= mLayout.findViewById(R.id.separator)
            mCheck    = mLayout.findViewById(R.id.check)              // CheckedTextView -----------vv-
            mImage    = mLayout.findViewById(R.id.img)                // ImageView -----------------vv
            mDraggingHandle = mLayout.findViewById(R.id.reorder_handle)
            for(i in 0 until mRowLayoutRows) {
                mTextViews[i] = mLayout.findViewById(sTextViewResId[i])
            }
        }



        override fun bindTo(cursor: Cursor) {
            super.bindTo(cursor)

            // mfHasCheckbox is set by the mRowLayoutRes getter when the cursor has a "_check" or
            // "_ARGI_check" column.
            mCheck?.visibility = if(mfHasCheckbox) View.VISIBLE else View.GONE

            for(i in 0 until mRowLayoutRows) {
                // A failing row is left blank.
                try {
                    mTextViews[i]?.text = getText(cursor, i)
                }catch (e : Exception) {
                    mTextViews[i]?.text = ""
                    MAgentApp.nop()
                }
            }


            if(mfHasDraggingHandle) {
                mDraggingHandle?.also {
                    // This makes the handle square by setting its width to its height, then
                    // reassigns the params so the change takes effect.
                    it.layoutParams.also { lp -> lp.width = lp.height; it.layoutParams = lp }
                    it.setOnTouchListener(this)
                }
            }

            // The first line defaults to a colour that follows the theme. "red" and "green" get
            // fixed shades per theme, and any other value such as "#FF8800" goes through
            // Color.parseColor. A value that cannot be parsed keeps the default.
            var color1 = if(MAgentApp.isThemeLight) Color.BLACK else Color.WHITE
            val color  = Db.getCursorStringNotNull(cursor, "_color")
            if(!Db.isDBFNull(color)) {
                if (color == "red") color1 = if(MAgentApp.isThemeLight) 0xFFA00000.toInt() else 0xFFC00000.toInt()
                else if (color == "green") color1 = if(MAgentApp.isThemeLight) 0xFF00A000.toInt() else 0xFF00C000.toInt()
                else try {
                    color1 = Color.parseColor(color)
                }
                catch(e: Exception) { }
            }
            mTextViews[0]?.setTextColor(color1)
            val pic = Db.getCursorStringNotNull(cursor, "_picture")
            if (!Db.isDBFNull(pic)) {
                val fs = TS.getExternalSyncFile(pic)
                // When the file is missing or gives no bitmap, the image is cleared, so a recycled
                // holder does not keep the previous row's picture.
                val bm = if (fs.exists()) fs.getBitmap(144, 144) else null
                if (bm != null) mImage?.setImageBitmap(bm)
                else    mImage?.setImageDrawable(null)
            } else mImage?.setImageDrawable(null)

            // The subclass hook runs after the standard binding, so it can override text, colour
            // or image.
            bindTo(this, cursor)

            // The check state comes from the controller and is keyed by this row's id and
            // position.
            mCheck?.also { it.isChecked = (mData as MAQueryController<*>).getCheck(mId, mPosition) }
            (mData as MAQueryController<*>).manageGroupingSeparator(mGroupingSeparator, cursor)
        }

        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            // A press on the handle starts a drag. Returning true consumes every touch event on
            // the handle.
            if(event.actionMasked == MotionEvent.ACTION_DOWN) itemTouchHelper.startDrag(this)
            return true
        }
    }

    override var mCommands: IntArray? = getStdCommandsSearchLabelsNew()

    /**
     * The layout is chosen lazily, on the first read that finds a cursor. For example, a cursor
     * with _text0 to _text3 but no _text5 gets the four-item layout and 4 rows. With no cursor the
     * value stays 0 and 0 is returned.
     */
    override var mRowLayoutRes: Int
        get() {
            if(super.mRowLayoutRes == 0) (mData as MAQueryController<*>).mCursor?.also {
                mfHasCheckbox = it.getColumnIndex("_check") >= 0 || (it.getColumnIndex("_ARGI_check") >= 0)
                if(it.getColumnIndex("_text5") >= 0) {
                    // SDK_INT above 19 selects the card layouts, and older versions get the
                    // alternative layouts.
                    super.mRowLayoutRes = if(SDK_INT>19) R.layout.card_new_three_line_6item    else R.layout.card19_new_two_line_4item
                    mRowLayoutRows = 6
                } else if(it.getColumnIndex("_text3") >= 0) {
                    super.mRowLayoutRes = if(SDK_INT>19) R.layout.card_new_two_line_4item      else R.layout.card19_new_two_line_4item
                    mRowLayoutRows = 4
                } else if(it.getColumnIndex("_text1") >= 0) {
                    super.mRowLayoutRes = if(SDK_INT>19) R.layout.card_new_single_line_2item   else R.layout.rel_new_single_line_2item
                    mRowLayoutRows = 2
                } else {
                    super.mRowLayoutRes = if(SDK_INT>19) R.layout.card_new_single_line_2item   else R.layout.rel_new_single_line_2item
                    mRowLayoutRows = 1
                }
            }

            return super.mRowLayoutRes
        }
        set(v) {
            super.mRowLayoutRes = v
        }

    override var mfItemClick     = true
    override var mfItemLongClick = true

    /**
     * This is the number of text lines bound per row. The layout getter sets it from the cursor
     * columns.
     */
    protected open var mRowLayoutRows  = 0

    protected open fun bindTo(viewHolder: ListViewHolder, cursor: Cursor) {}

    override fun <VH : RecyclerView.ViewHolder> createViewHolder(layout: View) = ListViewHolder(layout) as VH

    @Suppress("SameParameterValue")
    open fun getText(cursor: Cursor, index: Int): String {
        val s = Db.getCursorStringNotNull(cursor, "_text$index")
        val s1 = Utils.processDistance(Utils.processFormatMoney(s, cursor), cursor)
        return Utils.processBreak(s1)
    }
}
