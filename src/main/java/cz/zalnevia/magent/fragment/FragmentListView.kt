/*
 * Binds cursor rows to list cards that can hold up to ten texts, an image, a check box, a drag
 * handle and a grouping separator. The mRowLayoutRes getter looks at the cursor's _textN columns
 * once to choose a card layout and the number of texts. ListViewHolder sizes its text view array
 * from that number, so the getter must run with a cursor present before holders are created.
 * bindTo reads each text through getText and hides empty texts and rows. It then applies _color
 * and _picture and calls the bindTo hook for subclasses.
 */
package cz.zalnevia.magent.fragment

import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import cz.zalnevia.magent.Config
import cz.zalnevia.magent.R
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.getStringNotNull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.sql.MAQueryController

abstract class FragmentListView<DATA : MAQueryController<out DaoLiveData>>(@LayoutRes layoutRes: Int = R.layout.fragment_recycler_view) :
    FragmentRecyclerView<DATA>(layoutRes) {
    /**
     * Number of _textN columns bound per row, set by the mRowLayoutRes getter. It stays 0 until
     * then, which gives new holders no text views.
     */
    protected var mRowLayoutTexts = 0

    override var mfItemClick = true

    override var mfItemLongClick = true

    /**
     * Reads column _text<index> and passes it through processCurrency, processFormatMoney,
     * processDistance and processBreak in that order, each given the cursor. Subclasses may
     * override this to build the text another way.
     */
    open fun getText(cursor: Cursor, index: Int): String {
        val text: String = cursor.getStringNotNull("_text$index")
        return with(Utils) { processBreak(processDistance(processFormatMoney(processCurrency(text, cursor), cursor), cursor)) }
    }

    /**
     * Used only when the row has no _color value. It gives black on the light theme and white
     * otherwise.
     */
    protected open fun setViewColor(view: TextView?, parent: View?, c: Cursor) {
        // override me
        view?.setTextColor(if (MAgentApp.isThemeLight) Color.BLACK else Color.WHITE)
    }

    inner class ListViewHolder(layout: View) : RecyclerViewHolder(layout), View.OnTouchListener {
        var mGroupingSeparator : TextView? = layout.findViewById(R.id.separator)
        var mCheck : CheckedTextView? = layout.findViewById(R.id.check)
        var mImage : ImageView? = layout.findViewById(R.id.img)
        var mDraggingHandle : ImageButton? = layout.findViewById(R.id.reorder_handle)
        /**
         * Sized once at construction from mRowLayoutTexts, so holders made before the count is set
         * keep an empty array. The count must not exceed the ten ids in sTextViewResId.
         */
        var mTextViews: Array<TextView?> = arrayOfNulls(mRowLayoutTexts)
        var mRow1: LinearLayout? = null
        var mRow2: LinearLayout? = null
        var mRow3: LinearLayout? = null
        var mRow4: LinearLayout? = null

        init {
            for (i in 0 until mRowLayoutTexts)
                mTextViews[i] = layout.findViewById(sTextViewResId[i])
            mRow1 = layout.findViewById(R.id.row1)
            mRow2 = layout.findViewById(R.id.row2)
            mRow3 = layout.findViewById(R.id.row3)
            mRow4 = layout.findViewById(R.id.row4)
            // Only the image gets this holder as its click listener.
            mImage?.setOnClickListener(this)
        }

        override fun bindTo(c: Cursor) {
            // Holds the cursor's monitor during the whole bind, so other code that locks the same
            // cursor cannot move it between the column reads.
            synchronized(c) {
                super.bindTo(c)

                mCheck?.setVisibility(if (mData.isInCheckableState()) View.VISIBLE else View.GONE)
                val lengths = IntArray(mRowLayoutTexts)
                for (i in 0 until mRowLayoutTexts) {
                    // A failing column is left empty and hidden, and the others are still bound.
                    // Its length stays 0, so it counts as empty when rows are hidden.
                    try {
                        val text = getText(c, i)
                        val len = text.length
                        lengths[i] = len
                        val v = mTextViews[i]
                        if (v != null) {
                            v.text = text
                            v.visibility = if (len == 0) View.GONE else View.VISIBLE
                        }
                    } catch (ex: Exception) {
                        mTextViews[i]?.apply { text = ""; visibility = View.GONE }
                    }
                }

                // A row is hidden when both of its texts are empty: row 2 checks texts 1 and 3,
                // row 3 checks texts 4 and 5, and row 4 checks texts 6 and 7. For example, with 4
                // texts where _text1 and _text3 are both empty, row 2 is gone. Row 1 is never
                // hidden here.
                if (mRowLayoutTexts >= 4)
                    mRow2?.setVisibility(if (lengths[1] == 0 && lengths[3] == 0) View.GONE else View.VISIBLE)
                if (mRowLayoutTexts >= 5)
                    mRow3?.setVisibility(if (lengths[4] == 0 && lengths[5] == 0) View.GONE else View.VISIBLE)
                if (mRowLayoutTexts >= 8)
                    mRow4?.setVisibility(if (lengths[6] == 0 && lengths[7] == 0) View.GONE else View.VISIBLE)

                if (mfHasDraggingHandle)
                    mDraggingHandle?.let { view ->
                        val lp = view.layoutParams
                        // Makes the handle square by copying its height into its width.
                        lp.width = lp.height
                        view.layoutParams = lp
                        view.setOnTouchListener(this)
                    }

                c.getString("_color").let { color ->
                    if (!color.isnull()) {
                        // The words red and green map to darker shades on the light theme and
                        // lighter ones otherwise. Any other string goes to Color.parseColor, and a
                        // value it rejects falls back to black or white by theme. Only the first
                        // text is colored.
                        val colorInt = when (color) {
                            "red" -> if (MAgentApp.isThemeLight) 0xFFA00000.toInt() else 0xFFC00000.toInt()
                            "green" -> if (MAgentApp.isThemeLight) 0xFF00A000.toInt() else 0xFF00C000.toInt()
                            else -> try {
                                Color.parseColor(color)
                            } catch (e: Exception) {
                                if (MAgentApp.isThemeLight) Color.BLACK else Color.WHITE
                            }
                        }
                        mTextViews[0]?.setTextColor(colorInt)
                    } else setViewColor(mTextViews[0], mLayout, c)
                }

                // A null path, a missing file or an unreadable bitmap clears the image.
                c.getString("_picture").let { path ->
                    if (!path.isnull()) {
                        // The file is looked up through TS and requested at 144 by 144.
                        val bitmap: Bitmap? = TS.getExternalSyncFile(path!!).let {
                            if (it.exists()) it.getBitmap(144, 144) else null
                        }
                        if (bitmap != null)
                            mImage?.setImageBitmap(bitmap)
                        else
                            mImage?.setImageDrawable(null)
                    } else mImage?.setImageDrawable(null)
                }

                // Subclass hook, run after the standard fields are set and before the check state
                // and separator are applied.
                bindTo(this, c)
                mCheck?.setChecked(mData.getCheck(mId, mPosition))

                mData.manageGroupingSeparator(mGroupingSeparator, c)
            }
        }


        override fun onTouch(view: View?, event: MotionEvent) : Boolean {
            // Pressing the handle starts a drag at once. Returning true consumes every touch event
            // on the handle.
            if (event.actionMasked == MotionEvent.ACTION_DOWN)
                itemTouchHelper.startDrag(this)
            return true
        }
    }

    override fun <VH : RecyclerView.ViewHolder> createViewHolder(layout: View): VH {
        if (Config.DEBUG) if (mRowLayoutRes == 0) MAgentApp.nop()
        // The cast is unchecked, so callers must expect a ListViewHolder whatever VH they name.
        return ListViewHolder(layout) as VH
    }

    protected open fun bindTo(viewHolder: ListViewHolder, cursor: Cursor) {}

    companion object {
        /**
         * Ids in text order: index i shows column _text<i>.
         */
        val sTextViewResId = intArrayOf(
            R.id.text0,
            R.id.text1,
            R.id.text2,
            R.id.text3,
            R.id.text4,
            R.id.text5,
            R.id.text6,
            R.id.text7,
            R.id.text8,
            R.id.text9
        )
    }

    override var mRowLayoutRes: Int
        get() {
            // The layout is chosen only while the stored value is 0, so any nonzero value,
            // including one from the setter, is kept. The highest column present wins: a cursor
            // with _text0 to _text4 but no _text6 gets the 3-line layout with 6 texts. Without a
            // cursor nothing is chosen and 0 is returned.
            if (super.mRowLayoutRes == 0) {
                mData.mCursor?.let { c ->
                    if (c.getColumnIndex("_text6") >= 0) {
                        super.mRowLayoutRes = R.layout.card_4lines_8items
                        mRowLayoutTexts = 8
                    } else if (c.getColumnIndex("_text4") >= 0 ) {
                        super.mRowLayoutRes = R.layout.card_3lines_6items
                        mRowLayoutTexts = 6
                    } else if (c.getColumnIndex("_text3") >= 0 ) {
                        super.mRowLayoutRes = R.layout.card_2line_4items
                        mRowLayoutTexts = 4
                    } else if (c.getColumnIndex("_text1") >= 0 ) {
                        super.mRowLayoutRes = R.layout.card_1line_2items
                        mRowLayoutTexts = 2
                    } else {
                        // With no _text1, only _text0 is bound, and the 2-item layout is reused.
                        super.mRowLayoutRes = R.layout.card_1line_2items
                        mRowLayoutTexts = 1
                    }
                }
            }
            return super.mRowLayoutRes
        }
        set(rowLayoutRes) {
            // Setting a layout directly leaves mRowLayoutTexts unchanged.
            super.mRowLayoutRes = rowLayoutRes
        }

    override var mCommands: IntArray? = stdCommandsSearchLabelsNew
}
