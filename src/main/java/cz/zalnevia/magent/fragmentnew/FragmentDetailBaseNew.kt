/*
 * Builds a form-like detail screen from a text descriptor. Each descriptor entry becomes a cell
 * object that owns a label view and one or more editor views, such as an edit box, spinner,
 * autocomplete, date button, lookup button, checkbox, barcode field, info box or computed text
 * rows. Each cell is bound to one column of a live data row. createCell picks the cell class by
 * tag prefix, initFromDescriptor parses the entry and createViews fills mViews; placing those
 * views is left to refreshLayout. bindObserver attaches every cell to the row's live data, and
 * data then flows both ways: onChanged pushes stored values into widgets, and widget listeners
 * write back through value, with mfIgnoreCallback guarding against echo. Edit, auto, list and text
 * cells hand queries to their CellData subclasses, which run them in doInBackground.
 */
package cz.zalnevia.magent.fragmentnew

import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ScrollView
import android.widget.SimpleCursorAdapter
import android.widget.Spinner
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.activity.ActivityResultReceiver
import cz.zalnevia.magent.barcode.BarcodeScanner
import cz.zalnevia.magent.barcode.BarcodeScannerListener
import cz.zalnevia.magent.core.AsyncBlock
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoLiveData.CellData
import cz.zalnevia.magent.data.DaoLiveData.CellDataBase
import cz.zalnevia.magent.data.DaoLiveData.CellDataInfo
import cz.zalnevia.magent.data.DaoLiveData.LiveString
import cz.zalnevia.magent.fragment.FragmentListPicker
import cz.zalnevia.magent.sql.AsyncWorker
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MATask
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.widget.DialogDatePickerFragment

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Base detail fragment composed of dynamic cells (edit/lookup/list/check/date/auto/ean/text).
 */
abstract class FragmentDetailBaseNew<DATA : MADataSet<out DaoLiveData>>(var mDescriptor: String) :
    FragmentDataNew<DATA>() {

    /**
     * Assigned only in onCreateView; being lateinit, reading it earlier throws.
     */
    protected lateinit var mScrollView: ScrollView
    /**
     * Backing field for layoutParamsW1Padd7; it stays null until the getter first runs.
     */
    internal var sLayoutParamsW1Padd7: TableRow.LayoutParams? = null
    /**
     * Lazily creates one weight-1 match-parent LayoutParams and caches it, so every view that uses
     * it in this fragment (the CellList spinner) shares a single instance.
     */
    protected val layoutParamsW1Padd7: TableRow.LayoutParams
        get() {
            if (sLayoutParamsW1Padd7 == null) {
                sLayoutParamsW1Padd7 = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT, 1.0f
                )
                val density = appCompatActivity.resources.displayMetrics.density
            }
            return sLayoutParamsW1Padd7!!
        }

    /**
     * Maps the cursor column "Name" to android.R.id.text1 of the simple spinner item layouts used
     * by the CellAuto and CellList cursor adapters, so their query cursors must expose a Name
     * column.
     */
    val columns = arrayOf("Name")
    val to = intArrayOf(android.R.id.text1)

    /**
     * These three LayoutParams objects are shared by the views of every cell, so changing a field
     * on one of them changes the layout of all views that use it.
     */
    internal val sLayoutParams = TableRow.LayoutParams(
        TableRow.LayoutParams.MATCH_PARENT,
        TableRow.LayoutParams.MATCH_PARENT
    )
    internal val sLayoutParamsWrap = TableRow.LayoutParams(
        TableRow.LayoutParams.WRAP_CONTENT,
        TableRow.LayoutParams.MATCH_PARENT
    )
    internal val sLayoutParamsW1 = TableRow.LayoutParams(
        TableRow.LayoutParams.MATCH_PARENT,
        TableRow.LayoutParams.MATCH_PARENT, 1f
    )

    /**
     * Cells in descriptor order. The copy-on-write list lets the many for-each loops below run on
     * a snapshot while cells are added or removed.
     */
    protected var mCells = CopyOnWriteArrayList<CellBase<*>>()

    /**
     * Picks the cell class by the tag in descriptor[0], builds it through reflection, parses the
     * descriptor and creates its views, in that order, because createViews reads fields set by
     * initFromDescriptor.
     */
    protected fun createCell(index: Int, descriptor: Array<String>): CellBase<*> {
        // A leading chk only turns the label into a checkbox; it is stripped for type matching,
        // while mTag keeps it. Example: chkedit_Price is matched as edit_Price and becomes a
        // CellEdit.
        val cellTagPrefix = descriptor[0].let { if (it.startsWith("chk")) it.substring(3) else it }
        // In priority order
        val cellTypes: Array<Pair<String, Class<*>>> = arrayOf(
            "edit" to CellEdit::class.java,
            "lookup" to CellLookup::class.java,
            "listf" to CellListFixed::class.java,
            "list" to CellList::class.java,
            "info" to CellInfo::class.java,
            "auto" to CellAuto::class.java,
            "date" to CellDate::class.java,
            "check" to CellCheck::class.java,
            "text" to CellText::class.java,
            "ean" to CellEan::class.java
        )

        // First prefix match wins, so listf must come before list: a tag such as listfn_State also
        // starts with list but must become a CellListFixed.
        for ((prefix, cls) in cellTypes) {
            if (cellTagPrefix.startsWith(prefix)) {
                // Every cell class here is an inner class, so its JVM constructor takes the
                // enclosing fragment as its only parameter; that is why the enclosing fragment
                // class is the argument type.
                val cell = cls.getConstructor(FragmentDetailBaseNew::class.java).newInstance(this) as CellBase<*>
                cell.initFromDescriptor(index, descriptor)
                cell.createViews()
                return cell
            }
        }

        // Tags matching no prefix still produce a cell, which marks itself failed and shows an
        // error label instead of throwing.
        val cell = CellUnknown()
        cell.initFromDescriptor(index, descriptor)
        cell.createViews()
        return cell
    }

    /**
     * Parses the descriptor with Db.prepareDescriptor and appends one cell per entry that has at
     * least a tag and a name. Returns the first editable cell whose tag ends in _focus, or null if
     * there is none.
     */
    fun addCells(descriptor: String): CellBase<*>? {
        var focusCell: CellBase<*>? = null
        // Numbering continues from the current list size, so repeated calls give appended cells
        // indexes that match their list positions; skipped short entries use no index.
        var index = mCells.size
        for (cd in Db.prepareDescriptor(descriptor)) {
            // Failed cells are still appended so that their error view can be laid out, but they
            // do not get the editable flag.
            if (cd.size >= 2) {
                val cell = createCell(index, cd)
                if (!cell.failed()) {
                    cell.isEditable = mfEditable
                    // Only the first matching cell is kept. Unlike the isEditable setter, any cell
                    // type can be returned here, not just CellEdit.
                    if (cell.isEditable && cd[0].endsWith("_focus") && focusCell == null) {
                        focusCell = cell
                    }
                    if (cell.mRow != null) {
                        cell.mRow = null
                    }
                }
                mCells.add(cell)
                index++
            }
        }
        return focusCell
    }

    protected open fun createCells() {
        addCells(mDescriptor)
    }

    /**
     * Observers are attached here only once the data task has reached EXECUTED; before that, the
     * binding happens in onChanged when the data arrives.
     */
    override fun onResume() {
        super.onResume()
        if (mData.meExecuted == MATask.eExecState.EXECUTED) {
            bindObservers(this)
        }
    }

    /**
     * A new data set unbinds every cell and binds it again, so that each cell observes the current
     * row objects. The registration flag makes both calls safe to repeat.
     */
    override fun onChanged(data: DATA) {
        super.onChanged(data)
        removeObservers(this)
        bindObservers(this)
    }

    /**
     * The flag makes repeated binds no-ops until removeObservers runs, so each cell registers at
     * most once per bind cycle.
     */
    override fun bindObservers(owner: LifecycleOwner) {
        if (!mfObserverRegistered) {
            mCells.forEach { cell ->
                cell.bindObserver(owner)
            }
            mfObserverRegistered = true
        }
    }

    override fun removeObservers(owner: LifecycleOwner) {
        if (mfObserverRegistered) {
            mCells.forEach { cell ->
                cell.removeObserver(owner)
            }
            mfObserverRegistered = false
        }
    }

    /**
     * Order matters: observers are detached first, then each cell frees its own resources (CellEan
     * drops its scanner), and finally the list is emptied so that the next view creation starts
     * with no cells.
     */
    override fun onDestroyView() {
        removeObservers(this)
        mCells.forEach(CellBase<*>::onDestroyView)
        // Removing the list from itself empties it; on a copy-on-write list this is a single
        // replacement of the backing array.
        mCells.removeAll(mCells)
        super.onDestroyView()
    }

    /**
     * Uses the layout from the superclass when there is one; when it returns null, builds a
     * full-width ScrollView with content height as the root.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        var v = super.onCreateView(inflater, container, savedInstanceState)
        if (v == null) {
            v = ScrollView(appCompatActivity)
            (v as ScrollView).layoutParams =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Any other root type is rejected with an IllegalStateException, because mScrollView must
        // hold a ScrollView.
        if (v !is ScrollView) {
            throw IllegalStateException("FragmentDetailBaseNew must create ScrollView layout")
        }
        mScrollView = v
        return v
    }

    /**
     * Removes cells from the end down to index inclusive and detaches each one from the row.
     * Example: with 5 cells and index 3, cells 4 and 3 are removed. An index at or beyond the size
     * removes nothing. onDestroyView is not called on the removed cells.
     */
    open fun removeFrom(index: Int, owner: LifecycleOwner) {
        var i = mCells.size - 1
        while (i >= index) {
            mCells.get(i).removeObserver(owner)
            mCells.removeAt(i)
            i--
        }
    }

    /**
     * Stores the fragment flag, pushes it to every cell, then focuses the first editable CellEdit
     * whose tag ends in _focus, only after all cells have been updated.
     */
    override var isEditable: Boolean
        get() = super.isEditable
        set(editable) {
            super.isEditable = editable
            var edit: CellEdit? = null
            for (cell in mCells) {
                // An exception from one cell's setter is swallowed, so the remaining cells are
                // still updated.
                try {
                    cell.isEditable = mfEditable
                    if (cell is CellEdit && cell.mTag.endsWith("_focus") && cell.isEditable && edit == null) {
                        edit = cell
                    }
                } catch (e: Exception) {
                    MAgentApp.nop()
                }
            }
            // Focus is requested at most once, and only when some CellEdit qualified.
            edit?.setFocus()
        }

    /**
     * The tag must match the full descriptor tag, modifiers included, such as editn_Name. Every
     * cell with that tag is updated, so duplicated tags all change.
     */
    fun setCellName(tag: String, label: String) {
        for (cell in mCells) {
            if (cell.hasTag(tag)) {
                cell.label = label
            }
        }
    }

    fun setCellText(tag: String, text: String) {
        for (cell in mCells) {
            if (cell.hasTag(tag)) {
                cell.text = text
            }
        }
    }

    fun setBackgroundColor(tag: String, color: Int) {
        for (cell in mCells) {
            if (cell.hasTag(tag)) {
                cell.setBackgroundColor(color)
            }
        }
    }

    /**
     * Returns the text of the first cell with the tag, or null when none matches. Cells that do
     * not override text also return null.
     */
    fun getCellText(tag: String): String? {
        for (cell in mCells) {
            if (cell.hasTag(tag)) {
                return cell.text
            }
        }
        return null
    }

    fun getCell(tag: String): CellBase<*>? {
        for (cell in mCells) {
            if (cell.hasTag(tag)) {
                return cell
            }
        }
        return null
    }

    /**
     * Common state and behaviour of one form cell. The expected call order is initFromDescriptor,
     * createViews, then bindObserver, after which onChanged receives row values. It also listens
     * to its own label when the label is a checkbox.
     */
    abstract inner class CellBase<CD : CellDataBase<String>> : Observer<String>,
        CompoundButton.OnCheckedChangeListener {
        /**
         * Row key passed to mData.get when binding and unbinding.
         */
        var mRow: String? = null
        lateinit var mName: String

        var mTag = ""
        var mIndex = -1
        var mViews: MutableList<View> = ArrayList()
        var mHint: String? = null
        lateinit var mCol: String

        lateinit var mLabelView: TextView
        private var mTextViewErr: TextView? = null

        var mfAddedInLayout = false
        /**
         * Set from the tag modifier in initFromDescriptor; edit and list cells use it to choose
         * between an empty string and null.
         */
        open var mfNotNull = false
        /**
         * Raised while code itself changes a widget or the data, so that the listener calls this
         * causes are not written back. Subclasses differ in when they clear it: at once, after a
         * delay, or on the next callback.
         */
        open var mfIgnoreCallback = false
        var mCellData: CD? = null
        open var mDefValue: String? = null
        /**
         * Null in the base class; cells that need a CellData subclass with background work
         * override it to wrap the live string in their own type.
         */
        open val mCellDataFactory: ((LiveString) -> CD)? = null
        /**
         * A chk tag prefix makes the label a CheckBox whose checked state follows whether the
         * value is set.
         */
        val isCheckable: Boolean
            get() = mTag.startsWith("chk")
        open var isCellReadOnly: Boolean = false
        /**
         * The getter combines the cell's read-only flag with mfEditable. mfEditable belongs to the
         * enclosing fragment, so setting it on one cell writes the flag shared by all cells.
         */
        open var isEditable: Boolean
            get() = !isCellReadOnly && mfEditable
            set(editable) {
                mfEditable = editable
                mLabelView.isEnabled = !isCellReadOnly && editable
            }

        /**
         * Raises mfIgnoreCallback and posts a reset that runs 142 ms later on the app handler;
         * listener calls inside that window are ignored. When calls overlap, the first posted
         * reset clears the flag for all of them.
         */
        fun setIgnoreCallback() {
            mfIgnoreCallback = true
            MAgentApp.inst.mHandler.postDelayed({ mfIgnoreCallback = false }, 142)
        }

        open var label: String?
            get() = mLabelView.text.toString()
            set(s) {
                mLabelView.text = s
            }

        /**
         * Returns the cell's slot of the stored value, or the default when nothing is stored.
         */
        open var value: String?
            get() {
                val cellValue = mCellData?.value
                // When the stored value is null and mDefValue is not DB-null by Db.isDBFNull, the
                // default is written into the cell data before it is returned, so reading value
                // can change the row.
                if (cellValue == null && !Db.isDBFNull(mDefValue)) {
                    mCellData?.value = mDefValue
                    return mDefValue
                }
                return parseValue(cellValue, mColIndex)
            }
            set(v) {
                putValue(v, mColIndex)
            }

        var mValueBackup: String? = null

        /**
         * Writes a whole value when mColIndex is negative; otherwise it splits the stored value on
         * ';', replaces one slot and passes the fields with ';' to Db.concatenate.
         */
        fun putValue(s: String?, colIndex: Int) {
            if (mColIndex < 0) {
                mCellData?.value = s
            } else {
                var values = splitValueToFields(mCellData?.value)
                // Grows the field array when the slot lies past the end. Example: stored a;b with
                // colIndex 3 gives the fields a, b, null, s.
                if (colIndex >= values.size) {
                    values = values.copyOf(colIndex + 1)
                }
                values[colIndex] = s
                mCellData?.value = Db.concatenate(';', *values)
            }
        }

        fun getValueAtIndex(colIndex: Int): String? {
            return parseValue(mCellData?.value, colIndex)
        }

        fun parseValue(s: String?): String? {
            return parseValue(s, mColIndex)
        }

        /**
         * A negative colIndex returns s unchanged. Otherwise it takes the slot from the ';'-split
         * fields, or an empty string when there are too few. Example: 10;20;30 at index 1 gives 20
         * before Db.ifnull, and at index 5 gives an empty string.
         */
        fun parseValue(s: String?, colIndex: Int): String? {
            if (colIndex < 0) return s
            val values = splitValueToFields(s)
            return if (values.size > colIndex) Db.ifnull(values[colIndex]) else ""
        }

        /**
         * A null value yields mColIndex + 1 null slots, so putValue can fill any slot of the
         * cell's own column.
         */
        internal fun splitValueToFields(s: String?): Array<String?> {
            if (s == null) {
                return arrayOfNulls(mColIndex + 1)
            }
            // Trailing empty fields are dropped. Example: a;;b;; gives a, an empty field and b,
            // and an empty string gives no fields at all.
            return s.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray<String?>()
        }

        internal open fun initFromDescriptor(index: Int, descriptor: Array<String>): Array<String> {
            mIndex = index
            val len = descriptor.size
            // Every field is run through Db.replaceDateTimeFmt and written back into the caller's
            // array, so subclasses and CellText's saved copy see the replaced text.
            for (i in 0 until len) {
                descriptor[i] = Db.replaceDateTimeFmt(descriptor[i])
            }
            mTag = descriptor[0]
            // The modifier is the part of the tag before the first underscore and is tested by
            // suffix. nro is tested before ro and n, so editnro_X gets both not-null and
            // read-only, while editro_X gets read-only only.
            val modifier = mTag.split('_').toTypedArray()[0]
            when {
                modifier.endsWith("nro") -> {
                    mfNotNull = true
                    isCellReadOnly = true
                }

                modifier.endsWith("ro") -> {
                    isCellReadOnly = true
                }

                modifier.endsWith("n") -> {
                    mfNotNull = true
                }
            }
            mName = descriptor[1]
            val col = if (descriptor.size > 2) descriptor[2] else ""
            // Qty@2 gives mCol Qty and mColIndex 2. An index that is not a number makes toInt
            // throw a NumberFormatException out of createCell.
            val colTokens = col.split("@")
            if (colTokens.size > 1) {
                mCol = colTokens[0]
                mColIndex = colTokens[1].toInt()
            } else {
                mCol = col
            }
            if (descriptor.size > 3) mHint = descriptor[3]
            return descriptor
        }

        /**
         * -1 means the cell uses the whole stored value rather than one ';'-separated slot.
         */
        var mColIndex = -1

        fun hasTag(tag: String): Boolean {
            return mTag == tag
        }

        /**
         * Packs the tab index into the upper 16 bits and the cell index into the lower 16.
         * Example: tab 2, cell 5 gives 0x20005, which is 131077.
         */
        val cellKey: Int
            get() = (mTabIndex shl 16) or mIndex

        /**
         * Re-observes the row and replaces mCellData; when the row is missing, mCellData becomes
         * null. The old cell data is detached in a posted runnable, so the removal runs only after
         * the current call has finished.
         */
        open fun bindObserver(owner: LifecycleOwner) {
            val oldValue = mCellData
            @Suppress("UNCHECKED_CAST")
            mCellData = mData.get(mRow)?.observe(owner, this, mArgs) as CD?
            oldValue?.let {
                // Posting delays the removal to a later message on the app handler instead of
                // doing it during the new registration.
                MAgentApp.inst.mHandler.post(Runnable {
                    oldValue.removeObserver(owner)
                })
            }
        }

        open fun removeObserver(owner: LifecycleOwner) {
            mData.get(mRow)?.removeObserver(this)
        }

        /**
         * Base reaction to a new value: it refreshes a label whose name contains '#' through
         * evalProperties, and syncs a checkbox label.
         */
        override fun onChanged(t: String?) {
            if (mName.contains('#')) {
                mLabelView.text = "${evalProperties(mName)}:"
            }
            (mLabelView as? CheckBox)?.let {
                // The listener is detached while isChecked is set and then attached again, so
                // updating from data does not fire onCheckedChanged. The box is checked when t is
                // not DB-null by Db.isDBFNull.
                it.setOnCheckedChangeListener(null)
                it.isChecked = !Db.isDBFNull(t)
                it.setOnCheckedChangeListener(this)
            }
        }

        /**
         * Adds the label as the first entry of mViews. Subclasses call this before adding their
         * own views, and CellText relies on that order when it indexes mViews.
         */
        open fun createViews() {
            if (isCheckable) {
                mLabelView = CheckBox(appCompatActivity).apply {
                    setOnCheckedChangeListener(this@CellBase)
                    layoutParams = sLayoutParamsWrap
                }
            } else {
                mLabelView = TextView(appCompatActivity).apply {
                    layoutParams = sLayoutParams
                }
            }
            // Each label gets 20sp text, the evaluated name followed by a colon, and MAgentApp
            // scaling.
            mLabelView.run {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                text = "${evalProperties(mName)}:"
                MAgentApp.scaleView(this)
                mViews.add(this)
            }
        }

        /**
         * Adds a text view showing the bad descriptor and marks the cell failed; failed() reports
         * only whether this view exists.
         */
        protected fun setFailed(descriptor: String) {
            val view = TextView(appCompatActivity)
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            view.text = descriptor
            mViews.add(view)
            mTextViewErr = view
        }

        /**
         * True only after setFailed; addCells uses it to skip the editable setup.
         */
        fun failed(): Boolean {
            return mTextViewErr != null
        }

        open fun alignTitleRight(right: Boolean) {
            if (right) {
                mLabelView.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
            } else {
                mLabelView.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
            }
        }

        open fun onDestroyView() {}

        /**
         * Optional hook run on changes; a true result tells the cell to skip its own handling of
         * the new value, such as writing it into the data.
         */
        internal var mAfterChangedBlock: ((cell: CellBase<CD>, value: String?) -> Boolean)? = null

        open fun afterChanged(block: (cell: CellBase<CD>, value: String?) -> Boolean) {
            mAfterChangedBlock = block
        }

        /**
         * The default reaction to the label checkbox is updateUI(isEnabled); edit, list, date and
         * lookup cells override it to clear or restore their value or to enable their control.
         */
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            updateUI(isEnabled)
        }

        /**
         * By default a cell has no text: the getter returns null and the setter does nothing.
         */
        open var text: String?
            get() = null
            set(s) {}

        open fun setBackgroundColor(color: Int) {}

        /**
         * Validates input data
         * @param cancel Cancel if data are invalid
         * @return True if valid
         */
        open fun validate(cancel: Boolean): Boolean {
            return true
        }
    } // CellBase

    /**
     * Accepts an edit only when the resulting text is a number within the optional bounds; mMin
     * and mMax are parsed for every check.
     */
    class InputFilterMinMax(
        val mType: eCellEditInputType,
        val mMin: String?,
        val mMax: String?
    ) : InputFilter {
        override fun filter(
            source: CharSequence, start: Int, end: Int,
            dest: Spanned,
            dstart: Int, dend: Int
        ): CharSequence? {
            // Rebuilds the text as it would read after the edit: dest with the range from dstart
            // to dend replaced by the new source chars.
            try {
                val result = dest.subSequence(0, dstart).toString() +
                    source.subSequence(start, end).toString() +
                    dest.subSequence(dend, dest.length).toString()
                // Partial inputs that cannot parse yet are allowed, so the user can start typing a
                // negative or decimal number.
                if (result.isEmpty() || result == "-" || result == "." || result == "-.") {
                    return null
                }
                if (isInRange(result)) {
                    return null
                }
            } catch (_: NumberFormatException) {
            }
            // Returning an empty string rejects the edit; this is also the result when the text
            // fails to parse, for example 1.5 in a SIGNED field.
            return ""
        }

        /**
         * Bounds are checked by sign: the minimum only for negative values and the maximum only
         * for non-negative ones. Example: with min 5 and max 100, 3 passes because no minimum
         * check runs, while 123 fails. TEXT input is always in range.
         */
        private fun isInRange(value: String): Boolean {
            when (mType) {
                eCellEditInputType.MONEY, eCellEditInputType.FLOAT -> {
                    val floatValue = value.toDouble()
                    // Both bounds are parsed as decimals here and as integers in the integer
                    // branch below, so a bound that does not parse makes the filter reject every
                    // edit.
                    mMin?.let { if (floatValue < 0 && floatValue < mMin.toDouble()) return false }
                    mMax?.let { if (floatValue >= 0 && floatValue > mMax.toDouble()) return false }
                }

                eCellEditInputType.SIGNED, eCellEditInputType.UNSIGNED -> {
                    val intValue = value.toInt()
                    mMin?.let { if (intValue < 0 && intValue < mMin.toInt()) return false }
                    mMax?.let { if (intValue >= 0 && intValue > mMax.toInt()) return false }
                }

                else -> {
                    return true
                }
            }
            return true
        } // isInRange
    } // InputFilterMinMax

    /**
     * Empty hook that subclasses override to lay out cell views; fAdd defaults to false.
     */
    open fun refreshLayout(fAdd: Boolean = false) {
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // CELL DATA DEFINITIONS

    // Info ///////////////////////////////////////////////////////////////////////////
    open inner class CellInfo() : CellBase<CellDataInfo>() {
        /**
         * Info cells are always read-only and show their text in a disabled EditText that ignores
         * drops.
         */
        override var isCellReadOnly = true
        lateinit var mEditText: EditText
        internal var mLines = 0

        override fun initFromDescriptor(index: Int, descriptor: Array<String>): Array<String> {
            val ret = super.initFromDescriptor(index, descriptor)
            if (!failed() && descriptor.size > 4) {
                var tokens: Array<String>
                val opts = descriptor[4].split(",").dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                for (i in opts.indices) {
                    tokens = opts[i].split(" ").dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    if (tokens.size > 1) {
                        if (tokens[0] == "lines") mLines = Str.getIntNotNull(tokens[1])
                    }
                }
            }
            return ret
        }

        override fun createViews() {
            super.createViews()
            mEditText = EditText(appCompatActivity).apply {
                layoutParams = sLayoutParamsW1
                setEnabled(false)
                if (mLines > 0) setMinLines(mLines)
                setTextColor(MAgentApp.editColorStateList)
                MAgentApp.scaleView(this)
                // Consume drag events so nothing can be dropped into the read-only field
                setOnDragListener(View.OnDragListener { _, _ -> true })
                mViews.add(this)
            }
        }

        override fun setBackgroundColor(color: Int) {
            mEditText.setBackgroundColor(color)
        }

        /**
         * Binds only once, while mCellData is still null. mCol is treated as a comma-separated
         * column list, the key is the packed cell key, and the supplied block returns the cell's
         * value passed through Db.ifnull.
         */
        override fun bindObserver(owner: LifecycleOwner) {
            if (mCellData == null) {
                val tokens = mCol.split(",").toTypedArray()
                // On an exception the same call is tried once more; a second failure propagates to
                // the caller.
                try {
                    mCellData = mData.get(mRow)?.observeInfo(
                        owner, tokens, (mTabIndex shl 16) or mIndex, mArgs, this, { Db.ifnull(value) }
                    ) as CellDataInfo?
                } catch (_: Exception) {
                    MAgentApp.nop()
                    mCellData = mData.get(mRow)?.observeInfo(
                        owner, tokens, (mTabIndex shl 16) or mIndex, mArgs, this, { Db.ifnull(value) }
                    ) as CellDataInfo?
                }
            }
        }

        /**
         * Same one-time binding as above, but the caller supplies the columns and the block that
         * produces the text.
         */
        open fun bindObserver(owner: LifecycleOwner, columns: Array<String>, block: () -> String) {
            mCellData ?: run {
                mCellData = mData.get(mRow)?.observeInfo(
                    owner, columns, (mTabIndex shl 16) or mIndex, mArgs, this, block
                ) as CellDataInfo?
            }
        }

        override fun removeObserver(owner: LifecycleOwner) {
            mCellData?.mObservers?.let { observers ->
                for (key in observers) {
                    mData.get(mRow)?.removeObserver(this)
                }
            }
        }

        /**
         * The text is set in a posted runnable on FragmentBaseNew.handler; unlike other cells this
         * does not call super, so the label is not refreshed here.
         */
        override fun onChanged(t: String?) {
            FragmentBaseNew.handler.post(Runnable {
                mEditText.setText(value)
            })
        }
    }

    // Auto ///////////////////////////////////////////////////////////////////////////
    abstract inner class CellAutoListBase : CellBase<CellAutoListBaseData>() {
        /**
         * Builds the CellData subclass that runs the list query with this cell's tag, query and
         * argument names.
         */
        override val mCellDataFactory: (LiveString) -> CellAutoListBaseData =
            { liveData -> CellAutoListBaseData(liveData, mTag, mQuery, mQueryArgs) }

        lateinit var mAdapter: SimpleCursorAdapter
        lateinit var mQuery: String
        var mQueryArgs: Array<String>? = null
        /**
         * The cursor currently attached to the adapter, as recorded in the cell data; null before
         * the first load.
         */
        val cursor: Cursor?
            get() {
                return mCellData?.mCursorAttachedInAdapter
            }

        /**
         * Field 4 is the SQL query and fields 5 onward are argument names. When field 4 is
         * missing, mQuery stays uninitialized.
         */
        override fun initFromDescriptor(index: Int, descriptor: Array<String>): Array<String> {
            val ret = super.initFromDescriptor(index, descriptor)
            if (!failed() && descriptor.size > 4) {
                try {
                    mQuery = descriptor[4]
                    if (descriptor.size > 5) mQueryArgs = descriptor.copyOfRange(5, descriptor.size)
                } catch (_: Exception) {
                    setFailed(descriptor[0])
                }
            }
            return ret
        }

        /**
         * Moves a freshly loaded cursor from mCursor into the adapter, closes the cursor it
         * replaced, records the new one as attached and clears the pending slot, so each cursor is
         * owned by only one of the two fields.
         */
        fun swapAdapterCursor() {
            mCellData?.let {
                val newCursor = it.mCursor
                if (newCursor != null) {
                    val oldCursor = mAdapter.swapCursor(newCursor)
                    if (oldCursor != null && !oldCursor.isClosed) {
                        oldCursor.close()
                    }
                    mCellData?.mCursorAttachedInAdapter = newCursor
                    mCellData?.mCursor = null
                }
            }
            // When the adapter holds no cursor but one is recorded as attached, that cursor is put
            // back into the adapter.
            if (mAdapter.cursor == null) {
                mCellData?.mCursorAttachedInAdapter?.let(mAdapter::swapCursor)
            }
        }

        /**
         * Only a changed query starts a reload; block runs after the background load, through the
         * cell data's setQuery.
         */
        open fun setQuery(query: String, block: (() -> Unit)? = null) {
            if (mQuery != query) {
                mQuery = query
                mCellData?.setQuery(query, block)
            }
        }

    } // CellAutoListBase

    /**
     * Runs a cell's list query in the background. The second CellData argument is whether mQuery
     * is not DB-null by Db.isDBFNull.
     */
    class CellAutoListBaseData(
        liveData: LiveString,
        var mTag: String,
        var mQuery: String?,
        var mQueryArgs: Array<String>?
    ) : CellData(liveData, !Db.isDBFNull(mQuery)) {
        /**
         * A cursor loaded in the background and waiting to be attached; swapCursor closes any
         * earlier pending cursor it replaces.
         */
        var mCursor: Cursor? = null
        /**
         * The cursor the adapter currently uses, set by swapAdapterCursor.
         */
        var mCursorAttachedInAdapter: Cursor? = null

        fun swapCursor(cursor: Cursor?) {
            if (mCursor !== cursor) {
                mCursor?.takeIf { !it.isClosed }?.close()
                mCursor = cursor
            }
        }

        /**
         * Builds the query with its arguments, runs it and leaves the resulting cursor in mCursor.
         * A blank row is offered when the column allows null or when there is no value yet.
         */
        override fun doInBackground(): AsyncBlock? {
            mQuery?.let { query ->
                val column = Metadata.getColumn(mLiveData.mCol, mLiveData.mOwner.daoTable)
                // Column metadata is looked up by the live data's column in the owner's table;
                // with no metadata, only a null value turns the blank row on.
                val fBlankOption = (column != null && !column.mfNotNull) || value == null
                val hasOrderBy = query.contains("ORDER BY", true)
                // A query without ORDER BY, tested case-insensitively, is sorted by Name.
                val orderedQuery = if (!hasOrderBy) "$query order by Name" else query
                val queryArgs = mQueryArgs
                // Argument names starting with _ARG are read from the mArgs bundle and the others
                // from the owner row. Example: the names IDFirm and _ARG1 give the row's IDFirm
                // value and mArgs' _ARG1 string, each passed through Db.ifnull.
                val args = Array(queryArgs?.size ?: 0) { i ->
                    val varName = queryArgs!![i].trim()
                    Db.ifnull(
                        if (varName.startsWith("_ARG"))
                            mArgs.getString(varName)
                        else
                            mLiveData.mOwner.getAsString(varName)
                    )
                }
                val cursor = Db.getCursor(orderedQuery, *args)
                // A tag with n as its fifth character, such as listn_Type, uses the query result
                // as is, with no blank row.
                if (mTag.length > 4 && mTag.get(4) == 'n') {
                    swapCursor(cursor)
                } else {
                    // The column names are captured so that the blank row added below can list the
                    // same columns.
                    var colNames: Array<String>? = null
                    if (fBlankOption) {
                        cursor?.let {
                            colNames = it.columnNames
                            // When the result already has a row whose first column is DB-null,
                            // that cursor is used as is and no blank row is added.
                            do {
                                if (Db.isDBFNull(it.getString(0))) {
                                    swapCursor(it)
                                    return null
                                }
                            } while (it.moveToNext())
                            it.close()
                        }
                        // Make a query with blank item, columns must match cursor columns
                        val orderByIndex = if (hasOrderBy) query.lastIndexOf("ORDER BY", ignoreCase = true) else -1
                        // The ORDER BY clause is moved after the union so that it sorts both
                        // parts. Example: select _id, Name, Code from T ORDER BY Code becomes the
                        // query, then union select null as _id with the fixed label as Name and
                        // null as Code, then ORDER BY Code.
                        val baseQuery = if (orderByIndex >= 0) query.substring(0, orderByIndex) else query
                        val orderBy = if (orderByIndex >= 0) query.substring(orderByIndex) else "order by Name"
                        var queryWithBlank = "$baseQuery union select null as _id, '(žádný)' as Name"
                        // Columns from index 2 onward become null columns, since the blank row
                        // already provides _id and Name as the first two.
                        colNames?.let { names ->
                            for (i in 2 until names.size) {
                                queryWithBlank += ",null as " + names[i]
                            }
                        }
                        // The rebuilt query reuses the same args, because the union part adds no
                        // placeholders.
                        swapCursor(Db.getCursor("$queryWithBlank $orderBy", *args))
                    } else {
                        swapCursor(cursor)
                    }
                }
                mfBackground = false
            }
            return null
        }

        /**
         * Replaces the query, reloads it on an AsyncWorker and then posts block to the app
         * handler, so block runs on the main thread after the cursor is ready.
         */
        fun setQuery(query: String, block: (() -> Unit)?) {
            mQuery = query
            AsyncWorker {
                doInBackground()
                MAgentApp.inst.mHandler.post { block?.invoke() }
                null
            }.execAsync()
        }
    } // CellAutoListBaseData

    /**
     * Autocomplete cell backed by a query cursor, whose Name column supplies the suggestions.
     */
    inner class CellAuto : CellAutoListBase(), TextWatcher {
        lateinit var mAutoComplete: AutoCompleteTextView

        /**
         * Shorthand for getID with index 0.
         */
        fun getId(): String? {
            return getID(0)
        }

        override var isEditable: Boolean
            get() = super.isEditable
            set(editable) {
                mAutoComplete.isEnabled = !isCellReadOnly && editable
                super.isEditable = editable
            }

        /**
         * The setter does nothing while mfIgnoreCallback is up; otherwise it raises the flag so
         * afterTextChanged does not write the text back, and it passes false to skip filtering.
         */
        override var text: String?
            get() = mAutoComplete.text.toString()
            set(s) {
                // A value arriving while the cell is already ignoring callbacks is therefore never
                // shown.
                if (!mfIgnoreCallback) {
                    mfIgnoreCallback = true
                    mAutoComplete.setText(s, false)
                    mfIgnoreCallback = false
                }
            }

        /**
         * The adapter is created with whatever cursor is already attached, null on the first
         * build, and swapAdapterCursor fills it later.
         */
        override fun createViews() {
            super.createViews()
            mAutoComplete = AutoCompleteTextView(appCompatActivity).apply {
                layoutParams = sLayoutParamsW1
                threshold = 1000 // Disable the default filtering by user input
                // Closing the dropdown clears the flag, so typing afterwards is written to the
                // data again.
                setOnDismissListener(AutoCompleteTextView.OnDismissListener { mfIgnoreCallback = false })
                // Since the threshold blocks suggestions while typing, a long press is the way to
                // open the list.
                setOnLongClickListener(View.OnLongClickListener {
                    mAutoComplete.showDropDown()
                    true
                })
                mAdapter = object : SimpleCursorAdapter(
                    appCompatActivity,
                    android.R.layout.simple_spinner_item,
                    mCellData?.mCursorAttachedInAdapter, columns, to, 0
                ) {
                    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
                        super.getDropDownView(position, convertView, parent).also { MAgentApp.scaleView(it as TextView) }
                }
                mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                // Picking an item puts its Name column into the field; getColumnIndexOrThrow
                // throws when the cursor has no Name column.
                mAdapter.setCursorToStringConverter(SimpleCursorAdapter.CursorToStringConverter { cursor ->
                    cursor.getString(cursor.getColumnIndexOrThrow("Name"))
                })
                setAdapter(mAdapter)
                addTextChangedListener(this@CellAuto)
                mViews.add(this)
            }
        }

        /**
         * Hands the value to the cell data; its completion block attaches the new cursor and shows
         * the text. Label handling in super runs even while callbacks are ignored.
         */
        override fun onChanged(t: String?) {
            if (!mfIgnoreCallback) {
                mCellData?.onChanged(t) {
                    swapAdapterCursor()
                    text = t
                }
            }
            super.onChanged(t)
        }

        /**
         * Reads from the adapter at the cursor's current row, passing that row position and the
         * given index to Db.getAdapterValueString; null when no cursor is attached.
         */
        fun getID(position: Int): String? {
            return cursor?.let {
                Db.getAdapterValueString(mAdapter, it.position, position)
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        /**
         * User typing is offered to the after-changed hook first and written into the cell data
         * only when the hook returns false or is absent. The flag is raised for the whole call so
         * that nested text events are ignored.
         */
        override fun afterTextChanged(s: Editable?) {
            if (!mfIgnoreCallback) {
                mfIgnoreCallback = true
                val text = s.toString()
                val fReturn = mAfterChangedBlock?.invoke(this, text) ?: false
                if (!fReturn) {
                    mCellData?.let {
                        mfIgnoreCallback = true
                        it.value = text
                        mfIgnoreCallback = false
                    }
                }
                mfIgnoreCallback = false
            }
        }
    } // CellAuto

    // Text ///////////////////////////////////////////////////////////////////////////
    class CellTextData(liveData: LiveString, var mItems: Array<String>) : CellData(liveData, true) {
        /**
         * One result slot per descriptor field; fields from index 1 fill slots starting at 0, so
         * the last slot is never computed.
         */
        var mItemText: Array<String?>

        init {
            MAgentApp.nop()
            mItemText = arrayOfNulls(mItems.size)
        }

        /**
         * Computes display text for each descriptor field after the tag by splitting it on '$' and
         * putting the owner row's column values where tokens are column names.
         */
        override fun doInBackground(): AsyncBlock? {
            run {
                val sb = StringBuilder(512)
                val len = mItems.size
                for (i in 1..len - 1) {
                    sb.setLength(0)
                    val pattern = "\\$"
                    // Example: Qty $Count$ pcs splits into Qty, Count and pcs with their spaces;
                    // if Count is a column holding 5, the slot becomes Qty 5 pcs.
                    val opts = pattern.toRegex().split(mItems[i]).dropLastWhile { it.isEmpty() }.toTypedArray()
                    mItemText[i - 1] = ""
                    // A field whose first token starts with select, in any case, is run as SQL.
                    // Column tokens become ? placeholders bound to the row's values, for example
                    // select Name from Firm where _id=$IDFirm.
                    if (opts[0].startsWith("select", true)) {
                        val argList = ArrayList<String>()
                        var fError = false
                        for (j in opts.indices) {
                            // Set column value from live data
                            val column = Metadata.getColumn(opts[j], mLiveData.mOwner.daoTable)
                            // A column whose row value is null stops the build, and the slot keeps
                            // the empty string set above.
                            if (column != null) {
                                val value = mLiveData.mOwner.getAsString(opts[j])
                                if (value == null) {
                                    fError = true
                                    break
                                }
                                argList.add(value)
                                sb.append('?')
                                continue
                            }
                            sb.append(opts[j])
                        }
                        // The slot receives the result of Db.fetchString for the assembled SQL and
                        // collected arguments.
                        if (!fError) mItemText[i - 1] =
                            Db.fetchString(sb.toString(), *argList.toTypedArray())
                    } else {
                        // Outside SQL mode, empty tokens are skipped, column tokens become the row
                        // value through Db.ifnull, and any other token is copied literally.
                        for (j in opts.indices) {
                            if (opts[j].isEmpty()) {
                                MAgentApp.nop()
                            } else {
                                // Set column value from live data
                                val column = Metadata.getColumn(opts[j], mLiveData.mOwner.daoTable)
                                if (column != null) {
                                    sb.append(Db.ifnull(mLiveData.mOwner.getAsString(opts[j])))
                                } else {
                                    sb.append(opts[j])
                                }
                            }
                        }
                        mItemText.set(i - 1, sb.toString())
                    }
                }
            }
            return null
        }
    }

    /**
     * Shows one computed text row per descriptor field below its label and refreshes them whenever
     * the row changes.
     */
    open inner class CellText : CellBase<CellTextData>() {
        /**
         * Passes the whole saved descriptor to the cell data, which computes the text rows.
         */
        override val mCellDataFactory: (LiveString) -> CellTextData =
            { liveData -> CellTextData(liveData, mItems) }

        lateinit var mItems: Array<String>

        /**
         * The whole descriptor is kept, tag included, after the in-place replacement done by the
         * base class.
         */
        override fun initFromDescriptor(index: Int, descriptor: Array<String>): Array<String> {
            val ret = super.initFromDescriptor(index, descriptor)
            mItems = descriptor // Save entire descriptor
            return ret
        }

        /**
         * The getter always returns null. The setter writes slot 0 and the label view, mViews[0],
         * but only once cell data is bound.
         */
        override var label: String?
            get() = null
            set(s) {
                mCellData?.let {
                    it.mItemText[0] = s
                    (mViews[0] as TextView).setText(s)
                }
            }

        /**
         * Adds one right-aligned TextView per descriptor field after the label, so mViews has one
         * more entry than mItems.
         */
        override fun createViews() {
            super.createViews()
            mItems.forEach {
                TextView(appCompatActivity).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                    // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so this replaces the 20sp set above:
                    // 20sp on large tablets and 18sp otherwise.
                    if (MAgentApp.inst.isLargeTablet)
                        setTextSize(2, 20f)
                    else
                        setTextSize(2, 18f)
                    layoutParams = sLayoutParams
                    setPadding(12, 3, 12, 3)
                    MAgentApp.scaleView(this)
                    gravity = Gravity.END
                    mViews.add(this)
                }
            }
        }

        /**
         * After the cell data finishes, slot i goes to view i + 1 because view 0 is the label; the
         * uncomputed last slot shows as empty text.
         */
        override fun onChanged(t: String?) {
            mCellData?.onChanged(t) {
                mCellData?.mItemText?.forEachIndexed { i, itemText ->
                    (mViews[i + 1] as TextView).text = itemText
                }
            }

            super.onChanged(t)
        }
    } // CellText


    /**
     * Holds background results for an edit cell: mQuery yields display text, and the roif query
     * yields a row count that controls editability.
     */
    class CellEditData(liveData: LiveString, var mQuery: String?, var mRoifQuery: String?) :
        CellData(liveData, !Db.isDBFNull(mQuery) || !Db.isDBFNull(mRoifQuery)) {
        var mQueryResult: String? = null
        var mRoifQueryCnt = 0

        /**
         * Repeats arg once per '?' in the query. Example: a query with two placeholders and arg 7
         * gives two copies of 7. Every '?' counts, including one inside a string literal.
         */
        fun prepareArgs(query: String, arg: String): Array<String> {
            val count = query.toCharArray().count { char -> char == '?' }
            return Array(count) { arg }
        }

        /**
         * Runs only when the cell has a value. Both queries get that value for every placeholder,
         * and their results are stored for the UI to read.
         */
        override fun doInBackground(): AsyncBlock? {
            val roifQuery = mRoifQuery
            val query = mQuery
            value?.let { parameter ->
                if (roifQuery != null) {
                    val args = prepareArgs(roifQuery, parameter)
                    mRoifQueryCnt = Db.fetchIntNotNull(roifQuery, *args)
                }
                if (query != null) {
                    val args = prepareArgs(query, parameter)
                    mQueryResult = Db.fetchStringNotNull(query, *args)
                }
            }
            return null
        } // doInBackground()
    } // CellEditData

    // Edit ///////////////////////////////////////////////////////////////////////////
    enum class eCellEditInputType(val value: String) {
        /**
         * The letter that follows edit in a tag chooses how input is filtered and formatted;
         * TEXT's empty code is the fallback.
         */
        TEXT(""), SIGNED("s"), UNSIGNED("u"), FLOAT("f"), MONEY("m");

        companion object {
            private val types = values().associateBy(eCellEditInputType::value)

            /**
             * Unknown codes map to TEXT.
             */
            fun forId(id: String): eCellEditInputType {
                return values().firstOrNull { it.value == id } ?: TEXT
            }

            /**
             * Reads the single character after edit. Example: editm_Price gives m, which is MONEY;
             * edit_Name gives the underscore, so TEXT; editnro_X gives n, also TEXT.
             */
            fun parseInputType(tag: String): eCellEditInputType {
                // createCell chooses CellEdit only for tags starting with edit after chk is
                // removed, so here indexOf always finds it.
                val matchChar = tag.indexOf("edit") + 4
                return forId(if (matchChar >= 0 && matchChar < tag.length) tag[matchChar].toString() else "")
            }
        }
    }

    /**
     * Text or number input bound to a column, optionally shown as read-only query output, with
     * bounds, formatting and a roif lock.
     */
    open inner class CellEdit : CellBase<CellEditData>(), TextWatcher {
        /**
         * Passes both optional queries to the cell data so they run in the background.
         */
        override val mCellDataFactory: (LiveString) -> CellEditData =
            { liveData -> CellEditData(liveData, mQuery, mRoifQuery) }

        /**
         * With a display query the cell shows the query result, empty until it is computed;
         * otherwise it uses the stored slot.
         */
        override var value: String?
            get() {
                if (mQuery != null) {
                    return mCellData?.mQueryResult ?: ""
                }
                return super.value
            }
            set(v) {
                // Query cells never write to the row. Either way, the flag is raised and the field
                // is reformatted from value.
                if (mQuery == null) {
                    super.value = v
                }
                setIgnoreCallback()
                setEditText(value)
            }

        lateinit var mEditText: EditText
        internal var mMinValue: String? = null
        internal var mMaxValue: String? = null
        lateinit var meEditType: eCellEditInputType
        internal var mQuery: String? = null
        internal var mRoifQuery: String? = null
        /**
         * Starts true so that text events during view setup are ignored; createViews clears it as
         * its last step.
         */
        override var mfIgnoreCallback = true
        internal var mLines = 0

        /**
         * With a roif query the field is enabled only when cell data exists and the query counted
         * zero rows, so it stays disabled until that result is there.
         */
        override var isEditable: Boolean
            get() = super.isEditable
            set(editable) {
                val fEditable = !isCellReadOnly && editable
                // 'roif' query requires handled editability!
                if (mRoifQuery == null) {
                    mEditText.isEnabled = fEditable
                } else {
                    // The cell data is copied to a local so that the null check and the count read
                    // the same object.
                    val cellData = mCellData
                    mEditText.isEnabled = (cellData != null) && (cellData.mRoifQueryCnt == 0) && fEditable
                }
                super.isEditable = editable
            }

        /**
         * Parses the input type from the tag and then the comma-separated options in field 4:
         * lines, roif, default, min and max, each written as name value.
         */
        override fun initFromDescriptor(index: Int, descriptor: Array<String>): Array<String> {
            val ret = super.initFromDescriptor(index, descriptor)
            if (!failed()) {
                meEditType = eCellEditInputType.parseInputType(mTag)
                if (descriptor.size > 4) {
                    var tokens: Array<String>
                    // Options are split on commas, so an option value, including a roif query,
                    // ends at the first comma.
                    val opts = descriptor[4].split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (i in opts.indices) {
                        tokens = opts[i].split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (tokens.size > 1) {
                            if (tokens[0] == "lines") {
                                mLines = Str.getIntNotNull(tokens[1])
                            } else if (tokens[0] == "roif") {
                                // Keeps everything after the first four characters of the option,
                                // so the query keeps its leading space.
                                mRoifQuery = opts[i].substring(4)
                            } else if (tokens[0] == "default") {
                                mDefValue = tokens[1]
                            } else if (tokens[0] == "min") {
                                mMinValue = tokens[1]
                            } else if (tokens[0] == "max") {
                                mMaxValue = tokens[1]
                            }
                        }
                    }
                    // Fields 5 onward are joined with ':' into a display query, and the cell
                    // becomes read-only. Example: fields a and b give a:b.
                    if (descriptor.size > 5) {
                        mQuery = ""
                        for (i in 5..descriptor.size - 1) {
                            if (mQuery!!.isNotEmpty()) mQuery += ":"
                            mQuery += descriptor[i]
                        }
                        isCellReadOnly = true
                    }
                }
            }
            return ret
        }

        /**
         * Builds the EditText, taking length limits from column metadata and the keyboard type
         * from the tag, then clears the ignore flag.
         */
        override fun createViews() {
            super.createViews()
            mEditText = EditText(appCompatActivity).apply {
                layoutParams = sLayoutParamsW1
                if (mLines > 0) {
                    setMinLines(mLines)
                }
                setTextColor(MAgentApp.editColorStateList)
                MAgentApp.scaleView(this)
                mHint?.let {
                    hint = evalProperties(mHint)
                }
                // Query cells skip the metadata lookup, so they get no length filter and no
                // decimal keyboard from the column.
                val column = if (mQuery == null) Metadata.getColumn(mCol, mData.mTable) else null
                var nInputType = 0
                val filters = ArrayList<InputFilter>()
                column?.apply {
                    if (mType == "money" || mType == "decimal") {
                        var decSep = 0
                        if (column.mDecimal > 0) decSep = 1
                        // Leaves room for separators. Example: length 10 with decimals gives 10 +
                        // 3 + 1 = 14 characters.
                        val inputLength = column.mLength + column.mLength / 3 + decSep // Include possible delimiters
                        filters.add(InputFilter.LengthFilter(inputLength))
                        nInputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    } else {
                        filters.add(InputFilter.LengthFilter(column.mLength))
                    }
                }
                // The tag's input type overrides the column's keyboard choice; TEXT keeps whatever
                // the column chose.
                when (meEditType) {
                    eCellEditInputType.SIGNED ->
                        nInputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED

                    eCellEditInputType.UNSIGNED ->
                        nInputType = InputType.TYPE_CLASS_NUMBER

                    eCellEditInputType.FLOAT,
                    eCellEditInputType.MONEY ->
                        nInputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL

                    else -> {
                    }
                }
                // The range filter is added only when a bound was given in the options.
                if (mMinValue != null || mMaxValue != null) {
                    filters.add(InputFilterMinMax(meEditType, mMinValue, mMaxValue))
                }
                if (filters.size > 0) {
                    setFilters(filters.toTypedArray())
                }
                // InputType.TYPE_NULL is 0, so a cell with neither metadata nor a numeric type
                // keeps the EditText's default input type.
                if (nInputType != InputType.TYPE_NULL) {
                    inputType = nInputType
                }

                addTextChangedListener(this@CellEdit)
                mViews.add(this)
            }
            mfIgnoreCallback = false
        }

        /**
         * FLOAT and MONEY text goes through Utils.formatMoneyUI and SIGNED and UNSIGNED through
         * Utils.formatNumberUI, both after Utils.parseDouble; TEXT is shown as given.
         */
        open fun setEditText(s: String?) {
            var text = s
            when (meEditType) {
                eCellEditInputType.TEXT -> {}
                eCellEditInputType.FLOAT,
                eCellEditInputType.MONEY ->
                    text = Utils.formatMoneyUI(Utils.parseDouble(text))
                eCellEditInputType.SIGNED,
                eCellEditInputType.UNSIGNED ->
                    text = Utils.formatNumberUI(Utils.parseDouble(text))
            }
            mEditText.setText(text)
        }

        fun setFocus() {
            setFocusWithKeyboard(mEditText)
        }

        fun selectText() {
            mEditText.selectAll()
        }

        // mValueBackup - used to catch former value while editable
        override fun onChanged(t: String?) {
            // When the flag is down, it raises the flag and hands the parsed slot to the cell
            // data, whose completion formats the text. When the flag is up, this one change is
            // swallowed and the flag cleared, so each programmatic write skips exactly one
            // callback.
            if (!mfIgnoreCallback) {
                setIgnoreCallback()
                mCellData?.onChanged(parseValue(t)) {
                    setEditText(value)
                }
            } else {
                mfIgnoreCallback = false
            }
            super.onChanged(t)
        }

        /**
         * Unchecking backs up the current value and clears it, to an empty string for not-null
         * cells and null otherwise; checking restores the backup and shows it.
         */
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (!isChecked) {
                mValueBackup = value
                value = if (mfNotNull) "" else null
                onChanged(null)
            } else {
                value = mValueBackup
                onChanged(mValueBackup)
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        /**
         * Uses the same one-shot flag as onChanged. A true result from the hook vetoes the write.
         */
        override fun afterTextChanged(s: Editable) {
            if (!mfIgnoreCallback) {
                setIgnoreCallback()
                val fReturn = mAfterChangedBlock?.invoke(this, s.toString()) ?: false
                // Writes through the base setter, which skips this class's reformatting, so the
                // text is not replaced while the user types.
                if (!fReturn) super.value = s.toString()
            } else {
                mfIgnoreCallback = false
            }
        }

        override fun setBackgroundColor(color: Int) {
            mEditText.setBackgroundColor(color)
        }
    } // CellEdit

    // List ////////////////////////////////////////////////////////////////////////////
    inner class CellList : CellAutoListBase(), AdapterView.OnItemSelectedListener {
        /**
         * Only onChanged reads this flag: when true, the after-changed hook sees incoming values.
         */
        var mfCallback = false
        lateinit var mSpinner: Spinner

        override var isEditable: Boolean
            get() = super.isEditable
            set(editable) {
                val fEditable = !isCellReadOnly && editable
                mSpinner.isEnabled = fEditable
                (mLabelView as? CheckBox)?.let {
                    it.setEnabled(fEditable)
                }
                super.isEditable = editable
            }

        override var value: String?
            get() = super.value
            set(v) {
                // Selection needs a loaded cursor; without one the value is neither stored nor
                // shown.
                val cursor = mAdapter.cursor
                cursor ?: return
                // The parsed slot is compared with column 0 of each cursor row.
                val cellValue = parseValue(v)
                for (i in 0 until cursor.count) {
                    if (!cursor.moveToPosition(i)) return
                    val cursorValue = cursor.getString(0)
                    if (Db.equals(cursorValue, cellValue)) {
                        super.value = cellValue
                        // The listener is detached while selecting and attached again in a posted
                        // runnable, so the selection event caused by code does not count as a user
                        // choice.
                        mSpinner.onItemSelectedListener = null
                        mSpinner.setSelection(i)
                        mSpinner.post(Runnable {
                            mSpinner.onItemSelectedListener = this@CellList
                        })
                        return
                    }
                } // for

                // Fall back on first item in list
                mfIgnoreCallback = false
                // With no match the flag is cleared and row 0 is selected; if the listener is
                // attached, the resulting selection event writes row 0's id back.
                mSpinner.setSelection(0)
            }

        /**
         * The spinner prompt is the hint, or the label name when the hint is DB-null, run through
         * evalProperties.
         */
        override fun createViews() {
            super.createViews()
            mSpinner = Spinner(appCompatActivity).apply {
                // Uses the cached weighted LayoutParams shared through layoutParamsW1Padd7.
                layoutParams = layoutParamsW1Padd7
                prompt = evalProperties(if (Db.isDBFNull(mHint)) mName else mHint)
            }
            // Adapter
            mAdapter = object : SimpleCursorAdapter(
                appCompatActivity,
                android.R.layout.simple_spinner_item,
                null, columns, to, 0
            ) {
                override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
                    super.getDropDownView(position, convertView, parent).also { MAgentApp.scaleView(it as TextView) }
            }
            // The adapter starts with no cursor; swapAdapterCursor supplies one after each load.
            mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            mSpinner.setAdapter(mAdapter)
            mViews.add(mSpinner)
        } // createViews()

        /**
         * After a reload the new cursor is attached before the caller's block runs.
         */
        override fun setQuery(query: String, block: (() -> Unit)?) {
            super.setQuery(query) {
                swapAdapterCursor()
                block?.invoke()
            }
        }

        /**
         * When the flag is down, it arms the selection listener and then lets the hook, when
         * mfCallback is set, veto the value; otherwise the cell data's completion attaches the
         * cursor and selects the value.
         */
        override fun onChanged(t: String?) {
            if (!mfIgnoreCallback) {
                mSpinner.onItemSelectedListener = this // Arm the handler
                setIgnoreCallback()
                // A loop that runs once, so that break can skip the rest of the handling.
                do {
                    if (mfCallback) {
                        if (mAfterChangedBlock?.invoke(this, t) ?: false) break
                    }
                    mCellData?.onChanged(t) {
                        swapAdapterCursor()
                        value = t
                    }
                } while (false)
            }
            if (mTag == "listn_IDPaymentType") MAgentApp.nop()
            super.onChanged(t)
        }

        /**
         * The label checkbox only enables or disables the spinner; the stored value is left as it
         * is.
         */
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            mSpinner.isEnabled = isChecked
        }

        /**
         * Handles selections made by the user; while the ignore flag is up, events caused by code
         * are skipped.
         */
        override fun onItemSelected(
            parent: AdapterView<*>,
            view: View?,
            position: Int,
            id: Long
        ) {
            MAgentApp.scaleView(view as TextView?)
            // Handle only user selections
            if (!mfIgnoreCallback) {
                // The id is column 0 of the adapter row at the selected position, read through
                // Db.getAdapterValueString.
                val selectedId = Db.getAdapterValueString(mAdapter, position, 0)
                setIgnoreCallback()
                if (mAfterChangedBlock?.invoke(this, selectedId) ?: false) return
                super.value = selectedId
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    } // CellList

    // ListFixed /////////////////////////////////////////////////////////////////////
    inner class CellListFixed : CellBase<CellData>(), Observer<String>, AdapterView.OnItemSelectedListener {
        /**
         * Spinner over a fixed ID and label list taken from the descriptor; mIDs and mValues are
         * parallel by index.
         */
        lateinit var mSpinner: Spinner
        lateinit var mValues: ArrayList<String>
        lateinit var mIDs: ArrayList<String?>
        lateinit var mAdapter: ArrayAdapter<String>
        var mfCallback = false

        override var isEditable: Boolean
            get() = super.isEditable
            set(editable) {
                mSpinner.isEnabled = !isCellReadOnly && editable
                super.isEditable = editable
            }

        override var value: String?
            get() = super.value
            set(v) {
                // Looks up the parsed slot in mIDs and selects it when found.
                val selectValue: () -> Boolean = {
                    val index = mIDs.indexOf(parseValue(v))
                    if (index >= 0) mSpinner.setSelection(index)
                    index >= 0
                }
                // Prevent the callback chain!
                mSpinner.onItemSelectedListener = null
                // The listener stays detached during this change; an unknown value selects the
                // first item and stores its ID, which is null for lists that allow null.
                when {
                    selectValue() -> {
                        super.value = v
                    }

                    else -> {
                        // Fall back on first item in list
                        mSpinner.setSelection(0)
                        super.value = mIDs[0]
                    }
                }
                // Re-arm the selection handler after a delay
                mSpinner.postDelayed(Runnable {
                    // The listener is attached again 200 ms later, so the selection events caused
                    // above are not treated as user input.
                    mSpinner.onItemSelectedListener = this@CellListFixed
                }, 200)
            }

        /**
         * The ID at the spinner's current position.
         */
        val currentValue: String?
            get() = mIDs[mSpinner.selectedItemPosition]

        override var text: String?
            get() = currentValue
            set(s) {
                // The selection is posted to run after pending spinner work; an unknown ID selects
                // item 0.
                mSpinner.onItemSelectedListener = null
                mSpinner.post(Runnable {
                    mSpinner.setSelection(mIDs.indexOf(s).coerceAtLeast(0))
                    mSpinner.onItemSelectedListener = this@CellListFixed
                })
            }

        override fun initFromDescriptor(index: Int, descriptor: Array<String>): Array<String> {
            val ret = super.initFromDescriptor(index, descriptor)
            if (!failed() && descriptor.size > 4) {
                // Each comma-separated entry must hold an ID, a space, then a label. Example: A
                // Active,P Passive gives IDs A and P with labels Active and Passive.
                val values = descriptor[4].split(",").dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                // Lists that allow null get an extra first item with a null ID and an empty label.
                val len = if (mfNotNull) values.size else values.size + 1
                mIDs = ArrayList(len)
                mValues = ArrayList(len)
                if (!mfNotNull) {
                    mIDs.add(null) // Null value
                    mValues.add("") // Empty
                }
                var sp1: Int
                values.forEach {
                    sp1 = it.indexOf(' ')
                    mIDs.add(it.substring(0, sp1))
                    mValues.add(it.substring(sp1 + 1))
                }
                // Field 5 set to callback lets the after-changed hook see values from onChanged.
                if (descriptor.size > 5) {
                    if (descriptor.get(5) == "callback") mfCallback = true
                }
            } else {
                // Add empty
                mIDs = arrayListOf(null)
                // Without a usable item list, the spinner shows a single null item with a fixed
                // label.
                mValues = arrayListOf("(žádný)")
            }
            return ret
        }

        /**
         * Replaces both lists and builds a new adapter over the labels; it uses mSpinner, so
         * createViews must have run.
         */
        fun setItems(ids: ArrayList<String?>, values: ArrayList<String>) {
            mValues = values
            mIDs = ids
            mAdapter = object : ArrayAdapter<String>(
                appCompatActivity,
                android.R.layout.simple_spinner_item, mValues
            ) {
                override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
                    super.getDropDownView(position, convertView, parent).also { MAgentApp.scaleView(it as TextView) }
            }
            mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            mSpinner.setAdapter(mAdapter)
        }

        override fun createViews() {
            super.createViews()
            mSpinner = Spinner(appCompatActivity).apply {
                layoutParams = sLayoutParamsW1
                prompt = evalProperties(if (Db.isDBFNull(mHint)) mName else mHint)
            }
            // Fills the spinner from the lists parsed in initFromDescriptor.
            setItems(mIDs, mValues)
            mViews.add(mSpinner)
        }

        /**
         * Same pattern as CellList: it arms the listener, raises the flag, lets the hook veto,
         * then the cell data's completion selects the value.
         */
        override fun onChanged(t: String?) {
            do {
                if (!mfIgnoreCallback) {
                    mSpinner.onItemSelectedListener = this // Arm the handler
                    setIgnoreCallback()
                    if (mfCallback) {
                        if (mAfterChangedBlock?.invoke(this, t) ?: false) break
                    }
                    mCellData?.onChanged(t) {
                        value = t
                    }
                }
            } while (false)
            super.onChanged(t)
        }

        override fun onItemSelected(
            parent: AdapterView<*>, view: View?, position: Int, id: Long
        ) {
            MAgentApp.scaleView(view as TextView?)
            // Ignore selections set from code
            if (!mfIgnoreCallback) {
                // The spinner's selected position is used rather than the position argument.
                val idAtPosition = mSpinner.selectedItemPosition
                val newValue = mIDs[idAtPosition]
                if (mAfterChangedBlock?.invoke(this, newValue) ?: false) return
                // Nothing is stored until cell data is bound.
                if (mCellData != null) {
                    setIgnoreCallback()
                    super.value = newValue
                }
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    } // CellListFixed

    // Check //////////////////////////////////////////////////////////////////////////
    inner class CellCheck : CellBase<CellData>(), CompoundButton.OnCheckedChangeListener {
        /**
         * Checkbox bound either to a boolean value or to one flag inside a flag string.
         */
        lateinit var mCheckBox: AppCompatCheckBox
        /**
         * From field 4. When set, checked means the stored value contains this string; otherwise
         * the value is read with Str.getBoolean.
         */
        var mFlag: String? = null

        override var isEditable: Boolean
            get() = super.isEditable
            set(editable) {
                mCheckBox.setEnabled(!isCellReadOnly && editable)
                // Once bound, the box is reset and then checked again from the value with the flag
                // raised, so the redraw is not written back.
                if (mCellData != null) {
                    setIgnoreCallback()
                    mCheckBox.isChecked = false
                    check(value)
                }
                super.isEditable = editable
            }

        override fun initFromDescriptor(index: Int, descriptor: Array<String>): Array<String> {
            val ret = super.initFromDescriptor(index, descriptor)
            if (descriptor.size > 4) {
                mFlag = descriptor[4]
            }
            return ret
        }

        override fun createViews() {
            super.createViews()
            mCheckBox = AppCompatCheckBox(appCompatActivity).apply {
                layoutParams = sLayoutParamsW1
                setOnCheckedChangeListener(this@CellCheck)
                mViews.add(this)
            }
        }

        /**
         * Contains is a plain substring test. Example: flag X in value AXB is checked; a null
         * value with a flag is unchecked.
         */
        fun check(s: String?) {
            val fChecked: Boolean
            when {
                mFlag != null -> {
                    // Match flag in value
                    fChecked = s?.contains(mFlag!!) ?: false
                }

                else -> {
                    // Boolean
                    fChecked = Str.getBoolean(s)
                }
            }
            setIgnoreCallback()
            mCheckBox.isChecked = fChecked
        }

        /**
         * The parsed slot goes to the hook first; unless vetoed, the cell data's completion sets
         * the box from this.value.
         */
        override fun onChanged(t: String?) {
            if (!mfIgnoreCallback) {
                val value = parseValue(t)
                val fReturn = mAfterChangedBlock?.invoke(this, value) ?: false
                if (!fReturn) {
                    mCellData?.onChanged(value) {
                        check(this.value)
                    }
                }
            }
            super.onChanged(t)
        }

        /**
         * Turns a user click into a new value written through this.value.
         */
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (!mfIgnoreCallback) {
                setIgnoreCallback()
                val newValue = when {
                    mFlag != null -> {
                        // In flag mode the new value is built from the current one with
                        // Str.addFlag or Str.removeFlag, so other flags in the string stay.
                        val oldValue = super.value
                        when {
                            isChecked ->
                                Str.addFlag(oldValue, mFlag!!)
                            else ->
                                Str.removeFlag(oldValue, mFlag!!)
                        }
                    }
                    else -> {
                        // In boolean mode the value stored is the text 1 or 0.
                        when {
                            isChecked -> "1"
                            else -> "0"
                        }
                    }
                }
                this.value = newValue
            }
        }
    } // CellCheck

    // Date ///////////////////////////////////////////////////////////////////////////
    inner class CellDate : CellBase<CellData>(), View.OnClickListener {
        /**
         * Button showing the formatted date; clicking it opens a date picker.
         */
        lateinit var btnDate: Button
        /**
         * Parsed copy of the cell value that the button, dialog and label checkbox all read.
         */
        var mDate = SQLiteDateTime()

        /**
         * Parses s into mDate and shows it when valid.
         */
        override var text: String?
            get() = super.text
            set(s) {
                mDate.valueOf(s)
                setButtonText(mDate.mfDateValid)
            }

        override var isEditable: Boolean
            get() = super.isEditable
            set(editable) {
                val fEditable = !isCellReadOnly && editable
                btnDate.isEnabled = fEditable
                super.isEditable = editable
            }

        /**
         * Read-only cells get a disabled button with no click listener.
         */
        override fun createViews() {
            super.createViews()
            btnDate = Button(appCompatActivity).apply {
                layoutParams = sLayoutParamsW1
                setTextColor(MAgentApp.editColorStateList)
                when {
                    isCellReadOnly -> this.setEnabled(false)
                    else -> setOnClickListener(this@CellDate)
                }
                mViews.add(this)
            }
        }

        /**
         * The date is re-parsed from this.value, not from t, and the label update runs only while
         * the flag is down; the flag is always cleared afterwards.
         */
        override fun onChanged(t: String?) {
            if (!mfIgnoreCallback) {
                mDate.valueOf(value)
                setButtonText(!mDate.isNull())
                super.onChanged(t)
            }
            mfIgnoreCallback = false
        }

        /**
         * Opens the picker on the current date, or on now when there is none, with mCol as its
         * fragment tag; on confirm it stores the ISO string.
         */
        override fun onClick(v: View) {
            DialogDatePickerFragment().apply {
                if (mDate.isNull()) mDate.setNow()
                init(mDate, DialogInterface.OnClickListener { _, _ ->
                    setIgnoreCallback()
                    value = mDate.toISOString()
                    setButtonText(true)
                })
                show(appCompatActivity.supportFragmentManager, mCol)
            }
        }

        /**
         * The label checkbox, if any, mirrors whether a date is set. The button shows the
         * formatted date, otherwise the hint or a fixed placeholder while editable, otherwise
         * nothing.
         */
        internal fun setButtonText(fValid: Boolean) {
            (mLabelView as? CheckBox)?.let { it ->
                it.isChecked = fValid
            }
            when {
                fValid -> {
                    btnDate.text = mDate.dateFormat
                }
                mfEditable -> {
                    btnDate.text = mHint ?: "Nastavit..."
                }
                else -> {
                    btnDate.text = ""
                }
            }
        }

        /**
         * Checking with no date restores the backed-up date, or now when there is none; unchecking
         * a set date backs it up and stores null. The button is refreshed in both cases.
         */
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked && mDate.isNull()) {
                when {
                    mValueBackup == null -> {
                        mDate.setNow()
                    }
                    else -> {
                        mDate.valueOf(mValueBackup)
                    }
                }
                setIgnoreCallback()
                this.value = mDate.toISOString()
            }
            if (!isChecked && !mDate.isNull()) {
                mValueBackup = mDate.toISOString()
                mDate.setNull()
                setIgnoreCallback()
                this.value = null
            }
            setButtonText(isChecked)
        }
    } // CellDate

    // EditEan ////////////////////////////////////////////////////////////////////////
    open inner class CellEan : CellBase<CellData>(), View.OnClickListener,
        BarcodeScannerListener, TextWatcher {
        /**
         * Holds the scanned or stored code; it starts disabled, and isEditable enables it.
         */
        lateinit var mEditText: EditText
        var mBarcodeScanner: BarcodeScanner? = null
        /**
         * Characters to strip from scanned codes, read with Cfg.getString using the key in field
         * 4.
         */
        var mFilter: String? = null

        override var isEditable: Boolean
            get() = super.isEditable
            set(editable) {
                val fEditable = !isCellReadOnly && editable
                mEditText.setEnabled(fEditable)
                super.isEditable = editable
            }

        /**
         * Field 4 is treated as a key for Cfg.getString, not as the filter itself.
         */
        override fun initFromDescriptor(index: Int, descriptor: Array<String>): Array<String> {
            val ret = super.initFromDescriptor(index, descriptor)
            if (!failed() && descriptor.size > 4) {
                mFilter = Cfg.getString(descriptor[4])
            }
            return ret
        }

        /**
         * Replaces the base label with a Button that starts a scan; this does not call super, so
         * only the checkbox-free label is created.
         */
        override fun createViews() {
            mLabelView = Button(appCompatActivity).apply {
                setOnClickListener(this@CellEan)
                layoutParams = sLayoutParamsWrap
            }
            mLabelView.also {
                it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                it.setText(evalProperties(mName) + ":")
                MAgentApp.scaleView(it)
                mViews.add(it)
            }
            mEditText = EditText(appCompatActivity).apply {
                layoutParams = sLayoutParamsW1
                isEnabled = false
                setTextColor(MAgentApp.editColorStateList)
                MAgentApp.scaleView(this)
                addTextChangedListener(this@CellEan)
                mViews.add(this)
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        /**
         * Unless the hook vetoes, typed text is written through the base setter; the flag is
         * cleared at the end whatever happened.
         */
        override fun afterTextChanged(s: Editable) {
            if (!mfIgnoreCallback) {
                do {
                    setIgnoreCallback()
                    if (mAfterChangedBlock?.invoke(this, s.toString()) ?: false) break
                    setIgnoreCallback()
                    super.value = s.toString()
                } while (false)
            }
            mfIgnoreCallback = false
        }

        /**
         * Shows the parsed slot once the cell data finishes, then clears the flag whether or not
         * this call was ignored.
         */
        override fun onChanged(t: String?) {
            if (!mfIgnoreCallback) {
                setIgnoreCallback()
                mCellData?.onChanged(parseValue(t)) {
                    mEditText.setText(value)
                }
            }
            super.onChanged(t)
            mfIgnoreCallback = false
        }

        // Called from BarcodeScanner
        override fun onScannerData(ean: String?, type: String?) {
            // Each character of the filter is removed from the scan. Example: filter - on 123-45
            // stores 12345. Without a filter the scan is stored as is.
            if (mFilter == null) {
                super.value = ean
            } else {
                var value: String? = ean
                for (item in mFilter!!.toCharArray()) {
                    value = value?.replace(item.toString(), "")
                }
                super.value = value
            }
        }

        // Button click handler
        override fun onClick(v: View?) {
            // The scanner is created on first use with this cell as listener and the fragment as
            // host, and its onActivityCreated runs once before the first scan.
            if (mBarcodeScanner == null) {
                mBarcodeScanner = BarcodeScanner(this@CellEan, this@FragmentDetailBaseNew)
                mBarcodeScanner?.onActivityCreated()
            }
            mBarcodeScanner?.onScan()
        }

        /**
         * Frees the scanner so that the next click after the view is rebuilt creates a new one.
         */
        override fun onDestroyView() {
            mBarcodeScanner?.onDestroy()
            mBarcodeScanner = null
        }
    } // CellEan

    // Lookup /////////////////////////////////////////////////////////////////////////
    inner class CellLookup : CellBase<LiveString>(), View.OnClickListener,
        ActivityResultReceiver {
        /**
         * Button that opens a picker for an ID and shows a fetched display text for the chosen ID.
         */
        lateinit var btnLookup: Button
        lateinit var mFetchQuery: String
        lateinit var mPickerOrQuery: String
        lateinit var mSearch: String

        override var isEditable: Boolean
            get() = super.isEditable
            set(editable) {
                val fEditable = !isCellReadOnly && editable
                btnLookup.isEnabled = fEditable
                super.isEditable = editable
            }

        /**
         * Field 4 is the fetch query, field 5 a picker name or a SELECT query, and field 6 the
         * search text. A missing field 4 throws here; a missing field 5 leaves mPickerOrQuery
         * uninitialized, so a click then throws inside onClick's try.
         */
        override fun initFromDescriptor(index: Int, descriptor: Array<String>): Array<String> {
            val ret = super.initFromDescriptor(index, descriptor)
            if (!failed()) {
                mFetchQuery = descriptor[4]
                if (descriptor.size > 5) mPickerOrQuery = descriptor[5]
                mSearch = if (descriptor.size > 6) descriptor[6] else ""
            }
            return ret
        }

        override fun createViews() {
            super.createViews()
            btnLookup = Button(appCompatActivity).apply {
                layoutParams = sLayoutParamsW1
                setOnClickListener(this@CellLookup)
                setTextColor(MAgentApp.editColorStateList)
                MAgentApp.scaleView(this)
                mViews.add(this)
            }
        }

        /**
         * A null ID shows the evaluated hint or a fixed placeholder; otherwise the display text is
         * fetched on an AsyncWorker and posted to the button, falling back to the ID itself.
         */
        fun setButtonText(id: String?, valid: Boolean = true) {
            if (id == null || !valid) {
                btnLookup.text = evalProperties(mHint) ?: "Vybrat..."
            } else {
                // Fetch value
                AsyncWorker {
                    val fetched = Db.fetchString(mFetchQuery, id)
                    btnLookup.post { btnLookup.text = fetched ?: id }
                    null
                }.execAsync()
            }
        } // setButtonText()

        /**
         * A picker value starting with SELECT, in any case, runs a query picker that returns _id
         * and id columns; any other value is passed as a picker name. Exceptions go to
         * MAgentApp.handleException.
         */
        override fun onClick(v: View) {
            try {
                val picker = mPickerOrQuery.uppercase()
                if (picker.startsWith("SELECT")) {
                    // Picker: Query
                    FragmentListPicker.startPicker(appCompatActivity,
                        null, null,
                        null, null, mPickerOrQuery, "_id:long;id:string",
                        mSearch, null, null, this, 0, null)
                } else {
                    // Picker: Fullscreen/List
                    FragmentListPicker.startPicker(mPickerOrQuery, appCompatActivity, this, 0)
                }
            } catch (e: Exception) {
                MAgentApp.handleException(appCompatActivity, e)
            }
        }

        /**
         * The picker's id extra goes through onChanged, which stores it and refreshes the button;
         * a null intent is ignored.
         */
        override fun onResult(requestCode: Int, resultCode: Int, intent: Intent?, block: (() -> Unit)?) {
            intent?.let {
                try {
                    onChanged(intent.getStringExtra("id"))
                } catch (e: Exception) {
                    MAgentApp.handleException(appCompatActivity, e)
                }
            }
        }

        /**
         * Not guarded by the ignore flag: every call stores t in the row and starts a new fetch
         * for the button text.
         */
        override fun onChanged(t: String?) {
            value = t
            setButtonText(t)
            super.onChanged(t)
        }

        /**
         * Unchecking backs up the value and clears it; checking restores the backup.
         */
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (!isChecked) {
                mValueBackup = value
                onChanged(null)
            } else {
                onChanged(mValueBackup)
            }
        }
    } // CellLookup

    /**
     * Fallback for unrecognized tags: it always marks itself failed and shows a bold error label.
     */
    inner class CellUnknown : CellBase<CellData>() {
        override fun initFromDescriptor(index: Int, descriptor: Array<String>): Array<String> {
            val ret = super.initFromDescriptor(index, descriptor)
            setFailed(descriptor[0])
            return ret
        }

        /**
         * Overrides the label text set by the base class.
         */
        override fun createViews() {
            super.createViews()
            mLabelView.run {
                text = "decriptor error"
                typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            }
        }
    } // CellUnknown
}
