/*
 * Builds a data-bound detail form from a descriptor string. Each descriptor row becomes one cell,
 * chosen by its tag prefix, and each cell creates its label and editor views and binds to a column
 * of the fragment's data set. The fragment keeps the cells in mCells in descriptor order and
 * applies editability and initial focus across them. It binds or removes every cell's observer
 * together, with mfObserverRegistered making repeat calls no-ops. Cells show data changes in
 * onChanged and write user edits back through setValue, using mfIgnoreCallback to drop the echo of
 * their own updates; some cell types also compute query results or cursors in their cell data's
 * doInBackground.
 */
package cz.zalnevia.magent.fragment

import android.content.DialogInterface
import android.database.Cursor
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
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

import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.barcode.BarcodeScanner
import cz.zalnevia.magent.barcode.BarcodeScannerListener
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.extensions.getAdapterValueString
import cz.zalnevia.magent.extensions.prepareDescriptor
import cz.zalnevia.magent.extensions.selectSpinnerValue
import cz.zalnevia.magent.extensions.setFocusWithKeyboard
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.replaceSelectionWith
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MATask
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.widget.DialogDatePickerFragment
import cz.zalnevia.magent.widget.InputFilterMinMax

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * mDescriptor is the text that createCells parses into cells, and layoutRes is passed on to
 * FragmentData. When the base class returns no view, onCreateView creates an empty ScrollView
 * instead.
 */
@Suppress("UNCHECKED_CAST")
abstract class FragmentDetailBase<DATA : MADataSet<out DaoLiveData>>(var mDescriptor:String
								   , @LayoutRes layoutRes: Int = 0   )
	: FragmentData<DATA>(layoutRes) {

	/**
	 * These two arrays map the cursor column "Name" to android.R.id.text1 for the
	 * SimpleCursorAdapter instances that CellAuto and CellList create.
	 */
	@JvmField val columns: Array<String?> = arrayOf("Name")
	@JvmField val to = intArrayOf(android.R.id.text1)
	/**
	 * One LayoutParams instance is handed to every view that uses it, so all such views share one
	 * object.
	 */
	internal val sLayoutParams: TableRow.LayoutParams =
		TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT)
	internal val sLayoutParamsWrap: TableRow.LayoutParams =
		TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT)
	internal val sLayoutParamsW1: TableRow.LayoutParams =
		TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f)
	/**
	 * Starts null and is created on the first call to getLayoutParamsW1Padd7, which CellList uses
	 * for its spinner.
	 */
	internal var sLayoutParamsW1Padd7: TableRow.LayoutParams? = null

	override val isDetailVisible: Boolean = false

	/**
	 * Holds the cells in descriptor order. A CopyOnWriteArrayList iterates over a snapshot, so the
	 * loops here still work when a cell callback adds or removes cells during the iteration.
	 */
	@JvmField protected val mCells = CopyOnWriteArrayList<CellBase<*>>()

	override fun onCreateView(inflater: LayoutInflater
		, container: ViewGroup?, savedInstanceState: Bundle?
	): View? {
		// The base class may supply an inflated layout. Otherwise the fallback ScrollView spans
		// the full width and wraps its content height.
		var rootView:View? = super.onCreateView(inflater, container, savedInstanceState)
		if (rootView == null) {
			rootView = ScrollView(appCompatActivity)
			rootView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		}
		return rootView
	}

	/**
	 * Removes cells from the end down to index, inclusive, and unbinds each cell's observer before
	 * dropping it. Working backwards keeps the lower indices valid: with five cells and index 3,
	 * cell 4 is removed first, then cell 3. If index is not below the size, nothing is removed.
	 */
	open fun removeFrom(index: Int, owner: LifecycleOwner) {
		for (i in mCells.size - 1 downTo index) {
			mCells[i].removeObserver(owner)
			mCells.removeAt(i)
		}
	}

	/**
	 * The setter passes the flag to every cell and swallows an exception from any single cell so
	 * that the remaining cells still update. Focus goes to the first CellEdit whose tag ends with
	 * "_focus" and which is editable afterwards. Focus is requested only after the loop, so it
	 * lands on a cell that is already enabled.
	 */
	override var isEditable: Boolean
		get() = super.isEditable
		set(editable) {
			super.isEditable = editable
			var cellFocus: CellEdit? = null
			for (cb in mCells) {
				try {
					cb.setEditable(editable)
					if (cb is CellEdit && cb.mTag.endsWith("_focus") && cb.isEditable() && cellFocus == null) {
						cellFocus = cb
					}
				} catch (e: Exception) {
					MAgentApp.nop()
				}
			}
			cellFocus?.setFocus()
		}

	/**
	 * Tags are matched exactly through hasTag. The setters change every matching cell, while
	 * getCellText and getCell return the first match or null.
	 */
	fun setCellName(tag: String, label: String) {
		for (cb in mCells) {
			if (cb.hasTag(tag)) {
				cb.setLabel(label)
			}
		}
	}

	fun setCellText(tag: String, text: String) {
		for (cb in mCells) {
			if (cb.hasTag(tag)) {
				cb.setText(text)
			}
		}
	}

	fun setBackgroundColor(@Suppress("SameParameterValue") tag: String, @ColorInt color: Int) {
		for (cb in mCells) {
			if (cb.hasTag(tag)) {
				cb.setBackgroundColor(color)
			}
		}
	}

	fun getCellText( tag: String): String? {
		for (cb in mCells) {
			if (cb.hasTag(tag)) {
				return cb.getText()
			}
		}
		return null
	}

	fun getCell( tag: String): CellBase<*>? {
		for (cb in mCells) {
			if (cb.hasTag(tag)) {
				return cb
			}
		}
		return null
	}

	/**
	 * Lazily creates the weighted match-parent params once and returns the same instance on every
	 * later call.
	 */
	protected fun getLayoutParamsW1Padd7(): TableRow.LayoutParams {
		if (sLayoutParamsW1Padd7 == null) {
			sLayoutParamsW1Padd7 = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f)
		}
		return sLayoutParamsW1Padd7!!
	}

	/**
	 * The "chk" prefix is stripped only to pick the class, and args[0] keeps the full tag so that
	 * isCheckable still sees it. Prefixes are checked in array order and the first match wins, so
	 * "listf" has to come before "list". For example, "chkedit_focus" becomes "edit_focus" and
	 * picks CellEdit. The reflective constructor lookup takes FragmentDetailBase because an inner
	 * class's Java constructor takes the outer instance as its parameter.
	 */
	protected fun createCell( index:Int, args: Array<String>): CellBase<*> {
		var tag = args[0]
		if (tag.startsWith("chk")) {
			tag = tag.substring(3)
		}
		var iCtor = arrayOf(
			"edit" to CellEdit::class.java
			, "lookup" to CellLookup::class.java
			, "listf" to CellListFixed::class.java
			, "list" to CellList::class.java
			, "info" to CellInfo::class.java
			, "auto" to CellAuto::class.java
			, "date" to CellDate::class.java
			, "check" to CellCheck::class.java
			, "text" to CellText::class.java
			, "ean" to CellEan::class.java
			)
		var result:CellBase<*>? = null
		var cellType:Class<*>? = null
		for (e in iCtor) {
			if (tag.startsWith(e.first)) {
				cellType = e.second
				break
			}
		}
		if (cellType != null) {
			result = ( cellType.getConstructor(FragmentDetailBase::class.java  
					).newInstance(this)  
					) as CellBase<*>
		}
		// A tag with no known prefix gets a CellUnknown, which marks itself failed.
		if (result == null) {
			result = CellUnknown()
		}
		// Parsing must come before createViews, because the views read parsed fields such as
		// mLines, mHint, mItems and the read-only flag.
		result.initFromDescriptor(index, args)
		result.createViews()
		return result
	}

	open fun createCells() {
		// Runs addCells over the whole mDescriptor inside withCatch.
		withCatch {
			addCells(mDescriptor)
		}
	}

	/**
	 * Appends cells, so new indices continue after the existing ones. A row with fewer than two
	 * parts is skipped and uses no index. Failed cells are still added, so their error label stays
	 * in mCells. Each successful cell takes the fragment's current mfEditable. The method returns
	 * the first editable cell whose tag ends with "_focus", or null.
	 */
	protected fun addCells(descriptors:String): CellBase<*>? {
		val descriptor = descriptors.prepareDescriptor()
		var cellIndex = mCells.size
		var cellFocus:CellBase<*>? = null
		for (args:Array<String> in descriptor) {
			if (args.size >= 2) {
				val cell = createCell(cellIndex, args)
				if (!cell.failed()) {
					cell.setEditable(mfEditable)
					if (cell.isEditable() && args[0].endsWith("_focus") && cellFocus == null) {
						cellFocus = cell
					}
					// Clears any row, so every new cell is bound through mData.get(null).
					if (cell.mRow != null) {
						cell.mRow = null
					}
				}
				mCells.add(cell)
				cellIndex++
			}
		}
		return cellFocus
	}

	/**
	 * A negative colIndex returns the whole value. Otherwise the value is split on ';' and the
	 * field is returned. For "a;b;c" with index 1 the result is "b", and with index 5 it is "". A
	 * null value yields arrayOfNulls(colIndex), whose size is never above colIndex, so it also
	 * gives "".
	 */
	fun parseValue( value: String?, colIndex:Int): String? {
		if (colIndex < 0) {
			return value
		}
		val values = splitValueToFields(value, colIndex)
		if (values.size > colIndex) {
			return values[colIndex].ifnull()
		}
		return ""
	}

	/**
	 * Trailing empty fields are dropped, so "a;b;;" splits into two fields, and asking for field 2
	 * returns "".
	 */
	internal fun splitValueToFields( value: String?, colIndex:Int): Array<String?> {
		return value?.split(";".toRegex())
			?.dropLastWhile { it.isEmpty() }
			?.toTypedArray<String?>()
			?: arrayOfNulls(colIndex)
	}

	override fun onResume() {
		super.onResume()
		// Observers are bound on resume only after the data task has executed. Before that,
		// onChanged(MATaskState) binds them.
		if (mData.meExecuted == MATask.eExecState.EXECUTED) {
			bindObservers(this)
		}
	}

	/**
	 * Removing first clears mfObserverRegistered, which forces bindObservers to attach every cell
	 * again to the data set's current rows.
	 */
	override fun onChanged(value: MATaskState) {
		super.onChanged(value)
		removeObservers(this)
		bindObservers(this)
	}

	/**
	 * Binds only the cells that have no observer and ignores mfObserverRegistered. This lets cells
	 * appended after bindObservers be bound without rebinding the others.
	 */
	fun fillMissingObservers(owner: LifecycleOwner) {
		for (cb in mCells) {
			if (!cb.hasObserver()) {
				cb.bindObserver(owner)
			}
		}
	}

	/**
	 * The flag makes the call idempotent. A second call does nothing until removeObservers resets
	 * it.
	 */
	override fun bindObservers(owner: LifecycleOwner) {
		if (!mfObserverRegistered) {
			for (cb in mCells) {
				cb.bindObserver(owner)
			}
			mfObserverRegistered = true
		}
	}

	override fun removeObservers(owner: LifecycleOwner) {
		if (mfObserverRegistered) {
			for (cb in mCells) {
				cb.removeObserver(owner)
			}
			mfObserverRegistered = false
		}
	}

	/**
	 * Order matters here: unbind the observers, let each cell release its own resources (scanner,
	 * cursors), empty the list, then let the base class tear down the view.
	 */
	override fun onDestroyView() {
		removeObservers(this)
		for (cb in mCells) {
			cb.onDestroyView()
		}
		mCells.removeAll(mCells)
		super.onDestroyView()
	}

	/**
	 * Empty hook with a default false flag; subclasses override it to lay out the cells.
	 */
	open fun refreshLayout(fAdd: Boolean = false) {
	}

	/**
	 * Default filter that accepts every cell; subclasses may exclude some.
	 */
	open fun shouldAddToLayout(cell: CellBase<*>): Boolean {
		return true
	}
						
	/**
	 * Each value is a prefix code that may follow the four-character type name in an edit tag.
	 */
	enum class eCellEditInputType(val value: String) {
		UNSIGNED("nu"),
		SIGNED("n"),
		FLOAT3("f3"),
		FLOAT4("f4"),
		MONEY("m"),
		FLOAT("f"),
		TEXT("");

		companion object {

			/**
			 * Returns the first constant, in declaration order, whose value is a prefix of id.
			 * That is why "nu" precedes "n" and "f3"/"f4" precede "f". TEXT has an empty value,
			 * which is a prefix of anything, so it acts as the fallback. For example, "nu_x" gives
			 * UNSIGNED, "f3" gives FLOAT3 and "x" gives TEXT.
			 */
			fun forId( id: String): eCellEditInputType {
				for (e in values()) {
					if (id.startsWith(e.value)) {
						return e
					}
				}
				return eCellEditInputType.TEXT
			}

			fun parseInputType( tag: String): eCellEditInputType {
				// Drops an optional "chk" prefix and then four characters, which is the length of
				// "edit". So "editf4_focus" yields "f4_focus" and maps to FLOAT4. The tag needs at
				// least four characters after "chk".
				val id = tag.removePrefix("chk").substring(4)
				return eCellEditInputType.forId(id)
			}
		}
	}

	/**
	 * Stores either "1" or "0", or, when descriptor field 4 gives a flag, adds or removes that
	 * flag inside a longer string value through Str.addFlag and Str.removeFlag.
	 */
	inner class CellCheck : CellBase<DaoLiveData.CellData>(), CompoundButton.OnCheckedChangeListener {

		lateinit var mCheckBox: AppCompatCheckBox
		@JvmField var mFlag: String? = null

		@Throws(MAgentException::class)
		override fun initFromDescriptor( index:Int,args: Array<String>): Array<String> {
			val d = super.initFromDescriptor(index, args)
			if (d.size > 4) {
				mFlag = d[4]
			}
			return d
		}

		override fun isEditable(): Boolean {
			return super.isEditable()
		}

		/**
		 * Re-derives the checked state from the value with callbacks suppressed, so refreshing the
		 * box does not write the value back.
		 */
		override fun setEditable( editable:Boolean) {
			mCheckBox.isEnabled = !mfCellReadOnly && editable
			if (mCellData != null) {
				setIgnoreCallback()
				check(getValue())
			}
			super.setEditable(editable)
		}

		override fun createViews() {
			super.createViews()
			mCheckBox = AppCompatCheckBox(appCompatActivity)
			mCheckBox.layoutParams = sLayoutParamsW1
			mCheckBox.setOnCheckedChangeListener(this)
			mViews.add(this.mCheckBox)
		}

		/**
		 * With a flag, the box is checked when the value contains the flag as a substring. Without
		 * one, Str.getBoolean decides on the value, with null mapped by ifnull.
		 */
		fun check( v: String?) {
			val flag = mFlag
			val check = if (flag != null) {
				v != null && v.contains(flag)
			} else {
				Str.getBoolean(v.ifnull())
			}
			setIgnoreCallback()
			mCheckBox.isChecked = check
		}

		/**
		 * When mAfterChangedBlock returns true it consumes the change. Otherwise the cell data
		 * processes the new field value and the box is refreshed from getValue in its completion.
		 */
		override fun onChanged( v:String?) {
			if (!mfIgnoreCallback) {
				val v2 = parseValue(v)
				if (!(mAfterChangedBlock?.invoke(this, v2) ?: false)    
						&& mCellData != null) {
					mCellData!!.onChanged(mData, v2) { s1 ->
						this.check(this.getValue())
					}
				}
			}
			super.onChanged(v)
		}

		/**
		 * This override also serves a "chk" label checkbox, because createViews registers the cell
		 * itself as that box's listener. With the flag "X", checking turns the old value into
		 * Str.addFlag(old, "X"), and unchecking applies Str.removeFlag.
		 */
		override fun onCheckedChanged( buttonView: CompoundButton, isChecked:Boolean) {
			if (!mfIgnoreCallback) {
				setIgnoreCallback()
				val mark = mFlag
				val newValue:String?
				if (mark != null) {
					val oldValue:String? = super.getValue()
					newValue = if (isChecked)
						Str.addFlag(oldValue, mark)
					else
						Str.removeFlag(oldValue, mark)
				} else {
					newValue = if (isChecked) "1" else "0"
				}
				setValue(newValue)
			}
		}

	}

	/**
	 * Mirrors its value in mDate and shows it on a button that opens a date picker. A "chk" label
	 * checkbox doubles as the switch between set and empty.
	 */
	inner class CellDate : CellBase<DaoLiveData.CellData>(), View.OnClickListener {

		@JvmField var mDate = SQLiteDateTime()
		lateinit var btnDate: Button

		override fun getText(): String? {
			return super.getText()
		}

		/**
		 * Parses the text into mDate and shows it only when the parsed date is valid.
		 */
		override fun setText( text: String?) {
			mDate.valueOf(text)
			setButtonText(mDate.isDateValid)
		}

		override fun isEditable(): Boolean {
			return super.isEditable()
		}

		override fun setEditable( editable:Boolean) {
			btnDate.isEnabled = !mfCellReadOnly && editable
			super.setEditable(editable)
		}

		override fun createViews() {
			super.createViews()
			btnDate = Button(appCompatActivity)
			btnDate.layoutParams = sLayoutParamsW1
			btnDate.setTextColor(MAgentApp.editColorStateList)
			if (mfCellReadOnly) {
				btnDate.isEnabled = false
			} else {
				btnDate.setOnClickListener(this)
			}
			mViews.add(btnDate)
		}

		/**
		 * When not ignoring, reloads mDate from the stored value and updates the button. In both
		 * cases mfIgnoreCallback is cleared directly here, ahead of the delayed reset that
		 * setIgnoreCallback schedules.
		 */
		override fun onChanged( v:String?) {
			if (!mfIgnoreCallback    ) {
				mDate.valueOf( getValue())
				setButtonText( ! mDate.isNull())
				super.onChanged( v)
			}
			mfIgnoreCallback = false
			super.onChanged(v)
		}

		/**
		 * An empty date is set to now first, so the picker opens on the current date. On the
		 * positive button the cell ticks its label checkbox, stores the ISO string and passes the
		 * same string to mAfterChangedBlock, whose result is not used. mCol serves as the dialog's
		 * fragment tag.
		 */
		override fun onClick( v: View) {
			val datePicker = DialogDatePickerFragment()
			if (mDate.isNull()) {
				mDate.setNow()
			}
			datePicker.init( mDate
				, { di, which ->
					if (DialogInterface.BUTTON_POSITIVE == which) {
						(mLabelView as? CheckBox)?.apply {
							isChecked = true
						}
						setButtonText(true)     
						setValue(mDate.toISOString()    )
						mAfterChangedBlock?.invoke(this, mDate.toISOString())
					}
				} )
			datePicker.show(appCompatActivity.supportFragmentManager, mCol)
		}

		/**
		 * There are three cases: a valid date shows its formatted text, an empty but editable cell
		 * shows mHint or a fixed placeholder, and an empty read-only cell shows nothing. A label
		 * checkbox is kept in step with fValid.
		 */
		internal fun setButtonText(fValid: Boolean) {
			(mLabelView as? CheckBox)?.apply {
				isChecked = fValid
			}
			if (fValid) {
				btnDate.text = mDate.dateFormat
			} else if (mfCellEditable) {
				btnDate.text = mHint ?: "Nastavit..."
			} else {
				btnDate.text = ""
			}
		}

		/**
		 * Unchecking saves the current ISO value in mValueBackup and stores null. Checking an
		 * empty date restores that backup, or now when there is none. So an uncheck followed by a
		 * check gives back the same date.
		 */
		override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
			if (isChecked && mDate.isNull()) {
				if (mValueBackup == null) {
					mDate.setNow()
				} else {
					mDate.valueOf(mValueBackup)
				}
				setIgnoreCallback()
				setValue(mDate.toISOString())
			}
			if (!isChecked && !mDate.isNull()) {
				mValueBackup = mDate.toISOString()
				mDate.setNull()
				setIgnoreCallback()
				setValue(null)
			}
			setButtonText(isChecked)
		}

	}

	/**
	 * Edits one column through an EditText with optional numeric formatting. With a query from
	 * descriptor fields 5 and up, the cell becomes read-only and shows the query result instead of
	 * the column value.
	 */
	open inner class CellEdit : CellBase<CellEditData>(), TextWatcher {

		/**
		 * With a query, the shown value is the cell data's mQueryResult, passed through ifnull.
		 */
		override fun getValue(): String? {
			if (mQuery == null) {
				return super.getValue()
			}
			return mCellData?.mQueryResult.ifnull()
		}

		/**
		 * After storing, the text is refreshed with callbacks suppressed, so afterTextChanged does
		 * not write the same value back.
		 */
		override fun setValue( v: String?) {
			if (mQuery == null) {
				super.setValue(v)
			}
			setIgnoreCallback()
			setEditText(getValue())
		}

		lateinit var mEditText: EditText
		lateinit var meEditType: eCellEditInputType
		@JvmField var mLines = 0
		@JvmField var mMinValue: String? = null
		@JvmField var mMaxValue: String? = null
		@JvmField var mQuery: String? = null
		@JvmField var mRoifQuery: String? = null  //read only if query
		/**
		 * Starts true so that listener calls during setup are ignored. createViews clears it as
		 * its last step.
		 */
		override var mfIgnoreCallback = true
		/**
		 * Builds a CellEditData that carries the display query and the read-only-if query, which
		 * are evaluated in its doInBackground.
		 */
		override val mCellDataFactory: ((DaoLiveData.LiveString) -> CellEditData)? =
			{ liveData -> CellEditData( liveData, mQuery, mRoifQuery) }

		override fun isEditable(): Boolean {
			return super.isEditable()
		}

		/**
		 * With a roif query the field is enabled only when that query's count, mRoifQueryCnt, is
		 * 0. While no cell data exists, the comparison is false and the field stays disabled.
		 */
		override fun setEditable( editable: Boolean) {
			var en = !mfCellReadOnly && editable
			if (mRoifQuery == null) {
				mEditText.isEnabled = en
			} else {
				en = mCellData?.mRoifQueryCnt == 0 && en
				mEditText.isEnabled = en
			}
			super.setEditable(editable)
		}

		@Throws(MAgentException::class)
		override fun initFromDescriptor( index:Int,args: Array<String>): Array<String> {
			val d = super.initFromDescriptor(index, args)
			if (!failed()) {
				meEditType = eCellEditInputType.parseInputType(mTag)
				if (d.size > 4) {
					val attrs:Array<String> = d[4].split(",".toRegex())
							   .dropLastWhile { it.isEmpty() }.toTypedArray()
					for (a in attrs) {
						val vals:Array<String> = a.split(" ".toRegex())
								  .dropLastWhile { it.isEmpty() }.toTypedArray()
						if (vals.size > 1) {
							if (vals[0] == "lines") {
								mLines = Str.getIntNotNull(vals[1])
							} else if (vals[0] == "roif") {
								mRoifQuery = a.substring(4)
							} else if (vals[0] == "default") {
								mDefValue = vals[1]
							} else if (vals[0] == "min") {
								mMinValue = vals[1]
							} else if (vals[0] == "max") {
								mMaxValue = vals[1]
							}
						}
					}
					if (d.size > 5) {
						mQuery = ""
						for (i in 5 until d.size) {
							if (mQuery!!.isNotEmpty()) {
								mQuery += ":"
							}
							mQuery += d[i]
						}
						mfCellReadOnly = true
					}
				}
			}
			return d
		}

		override fun createViews() {
			super.createViews()
			mEditText = EditText(appCompatActivity)
			mEditText.layoutParams = sLayoutParamsW1
			if (mLines > 0) {
				mEditText.minLines = mLines
			}
			mEditText.setTextColor(MAgentApp.editColorStateList)
			mHint?.let {
				mEditText.hint = evalProperties(it)
			}
			// A query cell has no column metadata, so it gets no length filter and no column-based
			// input type.
			val column = if (mQuery != null) null else Metadata.getColumn(mCol, mData.mTable)
			val filters = mutableListOf<InputFilter>()
			var iit = 0
			if (column != null) {
				// For decimal and money columns the length limit adds a third of the length plus
				// one when there are decimals. With mLength 10 and mDecimal 2, the limit is 10 + 3
				// + 1 = 14.
				iit = when (column.mType) {
					"decimal", "money" -> {
						filters += InputFilter.LengthFilter(    column.mLength
							+ column.mLength / 3
						+ if (column.mDecimal > 0) 1 else 0
						)
						InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
					}
					else -> {
						filters += InputFilter.LengthFilter(column.mLength)
						0
					}
					}
			}
			// The edit type decides the input type, except TEXT, which keeps whatever the column
			// metadata chose. An input type of 0 is never applied.
			iit = when (meEditType) {
				eCellEditInputType.TEXT -> iit
				eCellEditInputType.FLOAT,
				eCellEditInputType.FLOAT3,
				eCellEditInputType.FLOAT4,
				eCellEditInputType.MONEY -> InputType.TYPE_NUMBER_FLAG_DECIMAL or
						InputType.TYPE_NUMBER_FLAG_SIGNED or
						InputType.TYPE_CLASS_NUMBER  
				eCellEditInputType.SIGNED -> InputType.TYPE_NUMBER_FLAG_SIGNED or
						InputType.TYPE_CLASS_NUMBER  
				eCellEditInputType.UNSIGNED -> InputType.TYPE_CLASS_NUMBER  
			}
			if ((mMinValue != null) || (mMaxValue != null)) {
				filters += InputFilterMinMax(meEditType, mMinValue, mMaxValue)
			}
			if (filters.isNotEmpty()) {
				mEditText.filters = filters.toTypedArray()
			}
			if (iit != 0) {
				mEditText.inputType = iit
			}
			mEditText.addTextChangedListener(this)
			mViews.add(mEditText)
			mfIgnoreCallback = false
		}

		/**
		 * Numeric types pass through Utils.parseDouble and are formatted for display, with 3 or 4
		 * decimals for FLOAT3 and FLOAT4 and money formatting for MONEY. TEXT is shown unchanged.
		 */
		open fun setEditText( text: String?) {
			var v2 = text
			when (meEditType) {
				eCellEditInputType.TEXT -> {}
				eCellEditInputType.FLOAT -> v2 = Utils.formatNumberUI(Utils.parseDouble(v2))
				eCellEditInputType.FLOAT3 -> v2 = Utils.formatNumberUIn(Utils.parseDouble(v2), 3)
				eCellEditInputType.FLOAT4 -> v2 = Utils.formatNumberUIn(Utils.parseDouble(v2), 4)
				eCellEditInputType.MONEY -> v2 = Utils.formatMoneyUI(Utils.parseDouble(v2))
				eCellEditInputType.SIGNED -> v2 = Utils.formatNumberUI(Utils.parseDouble(v2))
				eCellEditInputType.UNSIGNED -> v2 = Utils.formatNumberUI(Utils.parseDouble(v2))
			}
			mEditText.setText(v2)
		}
						
		fun setFocus() {
			appCompatActivity.setFocusWithKeyboard(mEditText)
		}

		fun selectText() {
			mEditText.selectAll()
		}

		/**
		 * Hands the parsed field to the cell data. Its completion writes the text with callbacks
		 * suppressed, using the freshly fetched query result when the cell has a query. While
		 * ignoring, it only clears the flag.
		 */
		override fun onChanged(v:String?) {
			if (!mfIgnoreCallback) {
				setIgnoreCallback()
				val v2 = parseValue(v)
				if (mCellData != null) {
					mCellData!!.onChanged(mData, v2) { s1 ->
						setIgnoreCallback()
						// a cell with a query shows the result its cell data has just fetched
						setEditText(if (mQuery != null) getValue() else s1)
					}
				}
			} else {
				mfIgnoreCallback = false
			}
			super.onChanged(v)
		}
						
		/**
		 * Unchecking the label saves the value, then stores "" for a not-null column or null
		 * otherwise. Checking restores the saved value. Both paths run onChanged so the text
		 * follows.
		 */
		override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
			if (!isChecked) {
				mValueBackup = getValue()
				setValue( if (mfNotNull) "" else null)
				onChanged( null    )
			} else {
				setValue( mValueBackup)
				onChanged(mValueBackup    )
			}
		}
						
		/**
		 * Unless mAfterChangedBlock consumes the text, numeric types are normalised through
		 * Utils.parseDouble before being stored, and TEXT is stored as typed. super.setValue is
		 * used because this class's setValue rewrites the EditText, which would disturb typing.
		 */
		override fun afterTextChanged(s: Editable) {
			if (!mfIgnoreCallback) {
				setIgnoreCallback()
				var v = s.toString()
				if (!(mAfterChangedBlock?.invoke(this, v) ?: false)   ) {
					when (meEditType) {
						eCellEditInputType.TEXT -> {}
						eCellEditInputType.FLOAT,
						eCellEditInputType.FLOAT3,
						eCellEditInputType.FLOAT4,
						eCellEditInputType.MONEY,
						eCellEditInputType.UNSIGNED, eCellEditInputType.SIGNED
						-> v = Utils.parseDouble(Utils.parseDouble(v)).toString()
					}
										
					super.setValue(v)
				}
			} else {
				mfIgnoreCallback = false
			}
		}

		override fun setBackgroundColor( color: Int) {
			mEditText.setBackgroundColor(color)
		}

		override fun beforeTextChanged( s: CharSequence, start: Int, count: Int, after: Int) {
		}

		override fun onTextChanged( s: CharSequence, start: Int, before: Int, count: Int) {
		}

	}

	/**
	 * Holds the results of the cell's two optional queries, which its doInBackground fills from
	 * the current value.
	 */
	class CellEditData(liveData: DaoLiveData.LiveString, var mQuery: String?
		, var mRoifQuery: String?) : DaoLiveData.CellData(liveData)   {
		@JvmField var mRoifQueryCnt = 0
		@JvmField var mQueryResult: String? = null

		// one argument per '?' placeholder in the query
		fun prepareArgs( query:String, arg:String): Array<String> {
			val args = query.count { c -> c == '?' }
			return Array(args) {arg}
		}

		/**
		 * Every '?' in both queries is bound to the current value. For example, "select x from t
		 * where a=? or b=?" with value "5" gets ["5", "5"]. A null value skips both queries, and
		 * the previous results remain.
		 */
		override fun doInBackground(): (() -> Unit)? {
			val query = mQuery
			val queryCount = mRoifQuery
			val v = value
			if (queryCount != null && v != null) {
				val args = prepareArgs(queryCount, v)
				mRoifQueryCnt = Db.fetchIntOrThrow( queryCount, *args  )
			}
			if (query != null && v != null) {
				val args = prepareArgs(query, v)
				mQueryResult = Db.fetchStringOrThrow( query, *args  )
			}
			return null
		}

	}

	/**
	 * The label is a button that starts a barcode scanner, and the scanned code is inserted into
	 * an EditText. The field starts disabled until setEditable enables it.
	 */
	@Suppress("unused")
	open inner class CellEan : CellBase<DaoLiveData.CellData>(), View.OnClickListener, BarcodeScannerListener,
		TextWatcher {
		lateinit var mEditText: EditText
		@JvmField var mBarcodeScanner: BarcodeScanner? = null
		@JvmField var mFilter: String? = null

		override fun isEditable(): Boolean {
			return super.isEditable()
		}

		override fun setEditable(editable: Boolean) {
			mEditText.isEnabled = !mfCellReadOnly && editable
			super.setEditable(editable)
		}

		@Throws(MAgentException::class)
		override fun initFromDescriptor(idx:Int, args: Array<String>): Array<String> {
			val d = super.initFromDescriptor(idx, args)
			if (!failed()) {
				if (d.size > 4) {
					mFilter = Cfg.getString(d[4])
				}

			}
			return d
		}

		/**
		 * Does not call super.createViews, because here the label is a Button rather than a
		 * TextView or checkbox. It is still stored as mLabelView, so the shared label code applies
		 * to it.
		 */
		override fun createViews() {
			val lblBtn = Button(appCompatActivity)
			lblBtn.setOnClickListener(this)
			lblBtn.layoutParams = sLayoutParamsWrap
			lblBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f)   
			lblBtn.text = evalProperties(mName) + ":"
			mViews.add(lblBtn)
			mLabelView = lblBtn
			mEditText = EditText(appCompatActivity)
			mEditText.layoutParams = sLayoutParamsW1
			mEditText.isEnabled = false
			mEditText.setTextColor(MAgentApp.editColorStateList)
			mEditText.addTextChangedListener(this)
			mViews.add(mEditText)
		}

		/**
		 * The cell data's completion writes its text into the field with callbacks suppressed. The
		 * flag is cleared at the end either way.
		 */
		override fun onChanged( v: String?) {
			if (!mfIgnoreCallback) {
				setIgnoreCallback()
				val v2 = parseValue(v)
				if (mCellData != null) {
					mCellData!!.onChanged(mData, v2) { s1 ->
						setIgnoreCallback()
						mEditText.setText(s1)
					}
				}
			}
			super.onChanged(v)
			mfIgnoreCallback = false
		}

		/**
		 * Stores the typed or scanned text through super.setValue unless mAfterChangedBlock
		 * consumes it, and always clears the flag afterwards.
		 */
		override fun afterTextChanged(s: Editable) {
			if (!mfIgnoreCallback) {
				setIgnoreCallback()
				val v = s.toString()
				if (!(mAfterChangedBlock?.invoke(this, v) ?: false)    ) {
					setIgnoreCallback()
					super.setValue(v)
				}
			}
			mfIgnoreCallback = false
		}

		/**
		 * Removes every character of mFilter from the scanned code. With filter "- " and scan
		 * "12-34 5", the result is "12345". The code replaces the current selection, or is
		 * inserted at the cursor.
		 */
		override fun onScannerData( ean: String?, type: String?) {
			var eanx = ean
			mFilter?.let {
				for (i in it.indices) {
					eanx = eanx?.replace(it[i].toString(), "")
				}
			}
			mEditText.replaceSelectionWith(eanx.ifnull())   
		}

		override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
		}

		override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
		}

		/**
		 * The scanner is created, and taken through onCreate and onResume, only on the first
		 * click. Later clicks reuse it. Focus moves to the field before scanning, so the result
		 * lands there.
		 */
		override fun onClick(v: View?) {
			if (mBarcodeScanner == null) {
				mBarcodeScanner = BarcodeScanner(this, this@FragmentDetailBase)
				mBarcodeScanner!!.onCreate()
				mBarcodeScanner!!.onResume()
			}
			appCompatActivity.setFocusWithKeyboard(mEditText)
			mBarcodeScanner?.onScan()
		}
						
		/**
		 * Releases the scanner and nulls it, so a later click would build a new one.
		 */
		override fun onDestroyView() {
			if (mBarcodeScanner != null) {
				mBarcodeScanner!!.onPause()
				mBarcodeScanner!!.onDestroy()
				mBarcodeScanner = null
			}
		}
						
	}

	/**
	 * The value is an ID chosen in FragmentListPicker. The button shows "id: text", where the text
	 * comes from mFetchQuery.
	 */
	inner class CellLookup : CellBase<DaoLiveData.CellDataBase<String>>(), View.OnClickListener {

		lateinit var mFetchQuery: String
		lateinit var mPickerOrQuery: String
		lateinit var mSearch: String
		lateinit var btnLookup: Button

		override fun isEditable(): Boolean {
			return super.isEditable()
		}

		override fun setEditable( editable:Boolean) {
			btnLookup.isEnabled = !mfCellReadOnly && editable
			super.setEditable(editable)
		}

		/**
		 * Field 4 (fetch query) and field 5 (picker or query) are required, and a missing field 5
		 * throws MAgentException. Field 6, the search text, defaults to "".
		 */
		@Throws(MAgentException::class)
		override fun initFromDescriptor( index:Int,args: Array<String>): Array<String> {
			val d = super.initFromDescriptor(index, args)
			if (!failed()) {
				mFetchQuery = d[4]
				if (d.size > 5) {
					mPickerOrQuery = d[5]
					mSearch = if (d.size > 6) d[6] else ""
				} else
					throw MAgentException( "CellLookup($mTag)"
						, "mPickerOrQuery not set"
					)
			}
			return d
		}

		override fun createViews() {
			super.createViews()
			btnLookup = Button(appCompatActivity)
			btnLookup.layoutParams = sLayoutParamsW1
			btnLookup.setOnClickListener(this)
			btnLookup.setTextColor(MAgentApp.editColorStateList)
			mViews.add(btnLookup)
		}

		/**
		 * A null or invalid id shows the hint or a fixed placeholder. Otherwise the display text
		 * is fetched with mFetchQuery bound to id through execSuspend and set on the button once
		 * it arrives.
		 */
		fun setButtonText( id: String?, valid: Boolean = true) {
			if (id == null || !valid) {
				btnLookup.text = evalProperties(mHint) ?: "Vybrat..."
			} else {
				execSuspend(null, { s2 ->
					btnLookup.text = "$id: $s2"
				}, 0) {
					Db.fetchString(mFetchQuery, id)
				}
			}
		}

		/**
		 * The picker header is the evaluated hint or a fixed prompt. The chosen ID is fed through
		 * onChanged, and failures in starting the picker or handling the result go to
		 * MAgentApp.handleException.
		 */
		override fun onClick(v: View) {
			try {
				val hdr = evalProperties(mHint).ifnull("Vyberte...")
				FragmentListPicker.startPicker( appCompatActivity
                    , hdr
				    , mPickerOrQuery, mSearch
				    , { resultID ->
						try {
							onChanged(resultID)
						} catch (e: Exception) {
							MAgentApp.handleException(appCompatActivity, e)
						}
				} )
			} catch (e: Exception) {
				MAgentApp.handleException(appCompatActivity, e)
			}
		}

		/**
		 * Stores the ID and then refreshes the button, so the button text always follows the
		 * stored value.
		 */
		override fun onChanged( v:String?) {
			setValue(v)
			setButtonText(v)
			super.onChanged(v)
		}

		/**
		 * Unchecking the label saves the ID and clears the value, and checking it restores the
		 * saved ID.
		 */
		override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
			if (!isChecked) {
				mValueBackup = getValue()
				onChanged(null)
			} else {
				onChanged(mValueBackup)
			}
		}

	}

	/**
	 * A spinner over a fixed id/text list from descriptor field 4. mIDs and mValues run in
	 * parallel, with position i in both describing one entry.
	 */
	inner class CellListFixed : CellBase<DaoLiveData.CellData>(), Observer<String>
		, AdapterView.OnItemSelectedListener {

		lateinit var mSpinner: Spinner
		lateinit var mAdapter: ArrayAdapter<String>
		lateinit var mIDs: ArrayList<String?>
		lateinit var mValues: ArrayList<String>
		@JvmField var mfCallback = false

		override fun isEditable(): Boolean {
			return super.isEditable()
		}

		override fun setEditable(editable: Boolean) {
			mSpinner.isEnabled = !mfCellReadOnly && editable
			super.setEditable(editable)
		}

		override fun getValue(): String? {
			return super.getValue()
		}

		/**
		 * Selects the first position whose ID equals p. It returns false for a null value or when
		 * the value is absent, and leaves the selection alone in that case.
		 */
		private fun lookupValue(p: String?, fixed: CellListFixed): Boolean {
			if (!p.isnull()) {
				for (i in 0 until fixed.mIDs.size) {
					if (p == fixed.mIDs[i]) {
						fixed.mSpinner.setSelection(i)     
						return true
					}
				}
			}
			return false
		}

		/**
		 * The selection listener is detached while the selection is set in code and reattached 200
		 * ms later, so the spinner's own delayed callback is not taken as a user choice. An
		 * unknown value falls back to position 0. With mIDs [null, "A"], setValue("X") selects
		 * position 0 and stores null.
		 */
		override fun setValue(v: String?) {
			mSpinner.onItemSelectedListener = null
			if (!lookupValue(v, this)) {
				mSpinner.setSelection(0)     
				super.setValue(mIDs[0])
			} else {
				super.setValue(v)
			}
			mSpinner.postDelayed( { mSpinner.onItemSelectedListener = this    }, 200)
		}

		/**
		 * Reads the live spinner position rather than the stored value.
		 */
		fun getCurrentValue(): String? {
			return mIDs[mSpinner.selectedItemPosition]
		}

		override fun getText(): String? {
			return getCurrentValue()
		}

		/**
		 * The selection is posted to run after pending UI work, and a null text selects position
		 * 0. The listener is detached here and reattached 200 ms after the posted selection.
		 */
		override fun setText( text: String?) {
			mSpinner.onItemSelectedListener = null
			mSpinner.post( {
				if (!text.isnull()) {
					for (i in 0 until mIDs.size) {
						if (text == mIDs[i]) {
							mSpinner.setSelection(i)
							break
						}
					}
				} else {
					mSpinner.setSelection(0)     
				}
				mSpinner.postDelayed ( { mSpinner.onItemSelectedListener = this     }, 200)
			} )
		}

		/**
		 * Each entry in field 4 is "id text", split at the first space. For example, "A Alpha,B
		 * Beta two" gives IDs A and B with labels Alpha and "Beta two". Every entry must contain a
		 * space. Unless the cell is not-null, a null ID with an empty label comes first. Field 5
		 * equal to "callback" enables mAfterChangedBlock in onChanged. A failed cell, or one
		 * without field 4, gets a single null entry.
		 */
		@Throws(MAgentException::class)
		override fun initFromDescriptor( index:Int,args: Array<String>): Array<String> {
			val d = super.initFromDescriptor(index, args)
			if (!failed()) {
				if (d.size > 4) {
					val fixedValues:Array<String> = d[4].split(",".toRegex())
														 .dropLastWhile { it.isEmpty() }.toTypedArray()
					val fixedCount = if (mfNotNull) fixedValues.size else fixedValues.size + 1
					mIDs = ArrayList(fixedCount)
					mValues = ArrayList(fixedCount)
					if (!mfNotNull) {
						mIDs.add(null)
						mValues.add("")
					}
					for (fv in fixedValues) {
						val posSpace = fv.indexOf(' ')
						val id:String? = fv.substring(0, posSpace  )
						mIDs.add(id)
						val value = fv.substring(posSpace + 1)
						mValues.add(value)
					}
					if (d.size > 5) {
						if (d[5] == "callback") {
							mfCallback = true
						}
					}
				} else {
					mIDs = arrayListOf(null   )
					mValues = arrayListOf("(žádný)"    )
				}
			} else {
				mIDs = arrayListOf(null   )
				mValues = arrayListOf("(žádný)"    )
			}
			return d
		}

		override fun createViews() {
			super.createViews()
			mSpinner = Spinner(appCompatActivity)
			mSpinner.layoutParams = sLayoutParamsW1
			mSpinner.prompt = evalProperties(if (mHint.isnull()) mName else mHint)
			setItems( mIDs, mValues)
			mViews.add(mSpinner)
		}

		/**
		 * Replaces both lists and builds a new adapter. Item views are right-aligned, and only
		 * freshly inflated ones get bold type and 7 px right padding.
		 */
		fun setItems( ids: ArrayList<String?>, values: ArrayList<String>) {
			mValues = values
			mIDs = ids
			mAdapter = object : ArrayAdapter<String>(     
				appCompatActivity
				, android.R.layout.simple_spinner_item, android.R.id.text1
				, mValues
				) {
					override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
						val result = super.getView(position, convertView, parent) as TextView
						result.gravity = Gravity.END
						if (convertView == null) {
							result.setTypeface( null, Typeface.BOLD    )
							result.setPadding( result.paddingLeft, result.paddingTop
								, 7, result.paddingBottom  )
						}
						return result
					}
			}   
			mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
			mSpinner.adapter = mAdapter
		}

		/**
		 * Reattaches the listener. With callback enabled, a true result from mAfterChangedBlock
		 * ends processing. Otherwise the cell data handles v and then selects it in the spinner.
		 */
		override fun onChanged( v:String?) {
			if (!mfIgnoreCallback) {
				mSpinner.onItemSelectedListener = this
				setIgnoreCallback()
				if (mfCallback) {
					if (mAfterChangedBlock?.invoke(this, v) ?: false) {
						return super.onChanged(v)
					}
				}
				if (mCellData != null) {
					mCellData!!.onChanged( mData, v) { s1 ->
						setValue(v)
					}
				}
			}
			super.onChanged(v)
		}

		/**
		 * Takes the position from the spinner rather than the parameter. The ID is written only
		 * when mAfterChangedBlock does not consume it and cell data exists.
		 */
		override fun onItemSelected( parent: AdapterView<*>, view: View?
			, position:Int, id:Long) {
			if (!this.mfIgnoreCallback) {
				val pos = mSpinner.selectedItemPosition
				val v = mIDs[pos]
				val processed = mAfterChangedBlock?.invoke(this, v) ?: false
				if (!processed) {
					if (mCellData != null) {
						setIgnoreCallback()
						super.setValue(v)
					}
				}
			}
		}

		override fun onNothingSelected(parent: AdapterView<*>) {
		}

	}

	/**
	 * Read-only text bound through observeInfo to one or more columns. The cell key packs
	 * mTabIndex into the high 16 bits and mIndex into the low bits, so tab 1 with index 3 gives
	 * 65539.
	 */
	open inner class CellInfo : CellBase<DaoLiveData.CellDataInfo>()  {
		lateinit var mEditText: EditText
		@JvmField var mLines = 0
		override var mfCellReadOnly = true

		@Throws(MAgentException::class)
		override fun initFromDescriptor( index:Int,args: Array<String>): Array<String> {
			val d = super.initFromDescriptor(index, args)
			// Only the "lines" attribute is read here; other attributes are ignored.
			if (!failed() && d.size > 4) {
				val attrs:Array<String> = d[4].split(",".toRegex())
						   .dropLastWhile { it.isEmpty() }.toTypedArray()
				for (a in attrs) {
					val vals:Array<String> = a.split(" ".toRegex())
							  .dropLastWhile { it.isEmpty() }.toTypedArray()
					if (vals.size > 1) {
						if (vals[0] == "lines") {
							mLines = Str.getIntNotNull(vals[1])
						}
					}
				}
			}
			return d
		}

		override fun createViews() {
			super.createViews()
			mEditText = EditText(appCompatActivity)
			mEditText.layoutParams = sLayoutParamsW1
			mEditText.isEnabled = false
			if (mLines > 0) {
				mEditText.minLines = mLines
			}
			mEditText.setTextColor(MAgentApp.editColorStateList)
			// Returning true claims every drag event, so nothing can be dropped into this field.
			mEditText.setOnDragListener { view, event ->  
				true
			}  
			mViews.add(mEditText)
		}

		/**
		 * mCol may list several comma-separated columns, which are passed as an array. The hint
		 * block supplies evaluated text. Any exception is swallowed and the cell stays unbound.
		 */
		override fun bindObserver(owner: LifecycleOwner) {
			val cols = mCol.split(',').toTypedArray()
			try {
				mCellData = mData.get(mRow)  
					?.observeInfo( owner, cols,
						(mTabIndex shl 16) or mIndex, mArgs, this    )
						{  evalProperties(mHint) } as DaoLiveData.CellDataInfo?
			} catch (e: Exception) {
				MAgentApp.nop()
			}
		}

		/**
		 * Binds to the columns and text block that the caller supplies, instead of mCol and the
		 * hint.
		 */
		open fun bindObserver( owner: LifecycleOwner, columns: Array<String>, block: () -> String?  ) {
			mCellData = mData.get(mRow)  
					?.observeInfo( owner, columns,
						(mTabIndex shl 16) or mIndex, mArgs, this, block     ) as DaoLiveData.CellDataInfo?
		}

		/**
		 * Removes this observer once for each entry in the cell data's mObservers. When there is
		 * no cell data or no list, nothing is removed.
		 */
		override fun removeObserver(owner: LifecycleOwner) {
			if (mCellData != null) {
				val mObservers = mCellData!!.mObservers
				if (mObservers != null) {
					for (e: String in mObservers) {
						mData.get(mRow)?.removeObserver(this)  
					}
				}
			}
		}

		override fun setBackgroundColor( color: Int) {
			mEditText.setBackgroundColor(color)
		}

		/**
		 * The cell data update is posted to the main handler. Its completion puts the computed
		 * text into the field.
		 */
		override fun onChanged(v: String?) {
			super.onChanged(v)
			FragmentBase.handler.post {
				if (mCellData != null) {
					mCellData!!.onChanged( mData, getValue()) { s ->
						mEditText.setText(s)
					}
				}
			}
		}

	}

	/**
	 * Shows a label plus one text row per descriptor item. mItems keeps the whole descriptor, and
	 * mCol is replaced with the fixed name "CellText".
	 */
	open inner class CellText : CellBase<CellTextData>() {

		lateinit var mItems: Array<String>
		override val mCellDataFactory: ((DaoLiveData.LiveString) -> CellTextData)? =
				{ liveData -> CellTextData( liveData, mItems) }

		@Throws(MAgentException::class)
		override fun initFromDescriptor( index:Int, d:Array<String>): Array<String> {
			mItems = super.initFromDescriptor(index, d)
			mCol = "CellText"
			return mItems
		}

		/**
		 * Returns null so this cell does not report a label text.
		 */
		override fun getLabel(): String? {
			return null
		}

		/**
		 * Writes the new text into slot 0 of the cell data's mItemText and into the first view,
		 * but only once cell data and its item array exist.
		 */
		override fun setLabel( text: String?) {
			mCellData?.let { cd ->
				cd.mItemText?.let {
					it[0] = text
					val tv = (mViews[0] as TextView)
					tv.text = text
				}
			}
		}

		/**
		 * The first view in mViews is the label from super.createViews, and one right-aligned
		 * TextView follows for each descriptor item.
		 */
		override fun createViews() {
			super.createViews()
			for (i in mItems.indices) {
				val tv = TextView(appCompatActivity)
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
				if (MAgentApp.inst.isLargeTablet) {
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
				} else {
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
				}
				tv.layoutParams = sLayoutParams
				tv.setPadding(12, 3, 12, 3)
				tv.gravity = Gravity.END
				mViews.add(tv)
			}
		}

		/**
		 * When the cell data finishes, entries from index 1 of mItemText are copied into the views
		 * at the same positions in mViews.
		 */
		override fun onChanged( v:String?) {
			mCellData?.let { cd ->
				cd.onChanged( mData, v) { s ->
					for (i in 1 until (cd.mItemText.size)) {
						val tv = (mViews[i] as TextView)
						tv.text = cd.mItemText[i]
					}
				}
			}
			super.onChanged(v)
		}

	}

	/**
	 * Computes display text for descriptor fields from index 1 on. Each field is split on '$', and
	 * parts that name a column of the owner's table are replaced by that row's values.
	 */
	class CellTextData(liveData: DaoLiveData.LiveString, var mItems: Array<String>)
		: DaoLiveData.CellData(liveData) {

		@JvmField var mItemText: Array<String?> = arrayOfNulls( mItems.size   )

		override fun doInBackground(): (() -> Unit)? {
			val result = StringBuilder(512)
			// Results go into mItemText at one below the field's index, each starting as "".
			items@ for (i in 1 until mItems.size) {
				val item = mItems[i]
				val vals:Array<String> = item.split(Regex("\\$"))
						   .dropLastWhile { it.isEmpty() }.toTypedArray()
				result.setLength(0)
				mItemText[i - 1] = ""
				// A field whose first part starts with "select", in any case, is run as SQL:
				// column parts become '?' bound to their values. For example, "select Name from
				// Unit where ID=$UnitID" is run with UnitID's value. A null column value skips the
				// field and leaves "". A failed fetch shows "Error".
				if (vals.isNotEmpty() && vals[0].startsWith("select", true)   ) {
					val args = ArrayList<String>()
					for (j in vals.indices) {
						@Suppress("CascadeIf")
						if (Metadata.getColumn(vals[j], mLiveData.mOwner.daoTable) != null) {
							val v = mLiveData.mOwner.getAsString( vals[j]   )
							if (v == null) continue@items
							args.add(v)
							result.append('?'     )
						} else {
							result.append(vals[j]  )
						}
					}
					var s: String? = "Error"
					try {
						s = Db.fetchString( result.toString()
							, *args.toTypedArray()   )
					} catch (e: Exception) {
					}
					mItemText[i - 1] = s
				} else {
					// Plain fields are concatenated, with column values substituted and nulls
					// passed through ifnull. For example, "Qty: $Amount$ pcs" with Amount equal to
					// 12 gives "Qty: 12 pcs".
					for (j in vals.indices) {
						if (vals[j].isEmpty()) {
							MAgentApp.nop()
						} else if (Metadata.getColumn(vals[j], mLiveData.mOwner.daoTable) != null) {
							result.append( mLiveData.mOwner.getAsString( vals[j]  ).ifnull()  )
						} else {
							result.append(vals[j]  )
						}
					}
					mItemText[i - 1] = result.toString()
				}
			}
			return null
		}

	}

	/**
	 * Base for cursor-backed cells. Descriptor field 4 is the list query and fields 5 and up are
	 * its argument names. The cursor is built in the background and attached to mAdapter on the
	 * main thread.
	 */
	abstract inner class CellAutoListBase : CellBase<CellAutoListBaseData>() {

		lateinit var mAdapter: SimpleCursorAdapter
		lateinit var mQuery: String
		var mQueryArgs: Array<String>? = null
		override val mCellDataFactory: ((DaoLiveData.LiveString) -> CellAutoListBaseData)? =
				{ liveData -> CellAutoListBaseData( liveData, mTag, mQuery, mQueryArgs) }

		/**
		 * The cursor the adapter is currently showing, as tracked by the cell data.
		 */
		val cursor: Cursor?
			get() = mCellData?.mCursorAttachedInAdapter

		@Throws(MAgentException::class)
		override fun initFromDescriptor( index:Int,args: Array<String>): Array<String> {
			val d = super.initFromDescriptor(index, args)
			if (!failed() && (d.size > 4)) {
				try {
					mQuery = d[4]
					if (d.size > 5) {
						mQueryArgs = d.sliceArray(5 until d.size     )     
					}
				} catch (ex: Exception) {
					setFailed(args[0] )
				}
			}
			return d
		}

		/**
		 * Moves a newly built cursor (mCursor) into the adapter and closes the one it replaces.
		 * mCursorAttachedInAdapter then tracks it, and mCursor is cleared. An adapter left without
		 * a cursor gets the tracked one again.
		 */
		fun swapAdapterCursor() {
			if (mCellData != null) {
				if (mCellData?.mCursor != null) {
					val oldCursor = mAdapter.swapCursor(mCellData!!.mCursor)
					oldCursor?.close()
					mCellData?.mCursorAttachedInAdapter = mCellData!!.mCursor!!
					mCellData?.mCursor = null
				}
			}
			if (mAdapter.cursor == null && mCellData != null) {
				if (mCellData!!.mCursorAttachedInAdapter != null) {
					mAdapter.swapCursor(mCellData!!.mCursorAttachedInAdapter)
				}
			}
		}

		/**
		 * Does nothing when the query is unchanged. Otherwise the cell data rebuilds its cursor in
		 * the background and then runs block.
		 */
		open fun setQuery( query: String, block: (() -> Unit)? = null) {
			if (mQuery != query) {
				mQuery = query
				mCellData?.setQuery( query, block)
			}
		}

		/**
		 * Detaches the cursor from the adapter before closing it, and closes any cursor still
		 * pending.
		 */
		override fun onDestroyView() {
			mAdapter.swapCursor(null)
			mCellData?.mCursorAttachedInAdapter?.close()
			mCellData?.mCursorAttachedInAdapter = null
			mCellData?.swapCursor(null)
		}

	}

	inner class CellAutoListBaseData(liveData:DaoLiveData.LiveString
		, var mTag: String, var mQuery: String?, var mQueryArgs: Array<String>?)
				: DaoLiveData.CellData(liveData) {
		var mCursor: Cursor? = null
		var mCursorAttachedInAdapter: Cursor? = null

		/**
		 * Adds " order by Name" when the query has no ORDER BY. Argument names starting with "ARG"
		 * come from mArgs, and other names come from the owner row. Nulls become "".
		 */
		override fun doInBackground(): (() -> Unit)? {
			val baseQuery = mQuery
			if (baseQuery != null) {
				val colm:Metadata.Column? = Metadata.getColumn(mLiveData.mCol
						   , mLiveData.mOwner.daoTable   )
				// A nullable column, or a null value, means the list must offer an empty entry.
				val wasNullValue = (colm != null && !colm.mfNotNull) || value == null
				var query = baseQuery
				if (!query.contains("ORDER BY", true)) {
					query += " order by Name"
				}
				val altValues = mQueryArgs
				val args = Array(altValues?.size ?: 0) { "" }
				if (altValues != null) {
					for (iav in altValues.indices) {
						val vAlias:String = altValues[iav].trim()
						val valueDB = if (vAlias.startsWith("ARG")) {
							mArgs.getString(vAlias)
						} else {
							mLiveData.mOwner.getAsString(vAlias)
						}
						args[iav] = valueDB.ifnull()
					}
				}
				val cursor = Db.getCursor( query, *args   )
				// If the first column of any row is already null, that cursor is used as is.
				// Otherwise the query is rebuilt with a union that adds a null row.
				if (wasNullValue) {
					var cols: Array<String?>? = null
					if (cursor != null) {
						cols = cursor.columnNames as Array<String?>
						do {
							// the query already offers a null entry
							if (cursor.getString(0).isnull()) {
								swapCursor( cursor  )
								return null
							}
						} while (cursor.moveToNext())
						cursor.close()
					}
					// The union uses the query without any order, because ORDER BY must follow the
					// union; the query's own order, else Name, is appended after it.
					val orderAt = baseQuery.lastIndexOf("ORDER BY", ignoreCase = true).let { if (it < 0) baseQuery.length else it }
					var queryNull = baseQuery.substring(0, orderAt) + " union select null as _id, '(žádný)' as Name"
					if (cols != null) {
						// The added row gets null for every column after the first two, so both
						// sides of the union have the same width. For "select _id, Name, Code from
						// T", the union adds ",null as Code" and then " order by Name".
						for (i in 2 until cols.size) {
							queryNull += ",null as " + cols[i]
						}
					}
					queryNull += if (orderAt < baseQuery.length) " " + baseQuery.substring(orderAt) else " order by Name"
					swapCursor( Db.getCursor( queryNull, *args   )  )
				} else {
					swapCursor( cursor  )
				}
			}
			return null
		}

		/**
		 * Closes the pending cursor it replaces unless that cursor is already closed. Passing the
		 * same cursor again does nothing.
		 */
		fun swapCursor(cursor: Cursor?   ) {
			if (mCursor != cursor) {
				if (mCursor != null && !mCursor!!.isClosed) {
					mCursor!!.close()
				}
				mCursor = cursor
			}
		}

		/**
		 * doInBackground runs on Dispatchers.Default in the data set's viewModelScope. The
		 * returned action and then block run on Main.
		 */
		fun setQuery( query: String, block: (() -> Unit)? ) {
			mQuery = query
			mData.viewModelScope.launch(Dispatchers.Default) {
				val postAction = doInBackground()
				withContext(Dispatchers.Main) {
					postAction?.invoke()
					block?.invoke()
				}
			}
		}

	}

	/**
	 * Free text with an optional dropdown from the cursor. A threshold of 1000 characters keeps
	 * typing from opening the list, so it opens on long click. Closing it stores the current text.
	 */
	inner class CellAuto : CellAutoListBase(), TextWatcher {

		/**
		 * Reads column 0 at the cursor's current position.
		 */
		fun getId(): String? {
			return getID(0)
		}

		lateinit var mAutoComplete: AutoCompleteTextView

		override fun isEditable(): Boolean {
			return super.isEditable()
		}

		override fun setEditable( editable:Boolean) {
			mAutoComplete.isEnabled = !mfCellReadOnly && editable
			super.setEditable(editable)
		}

		override fun getText(): String? {
			return mAutoComplete.text.toString()
		}

		/**
		 * While ignoring, nothing is set. Otherwise the text is set with filtering off and the
		 * flag is held around it, so afterTextChanged skips this update.
		 */
		override fun setText( text: String?) {
			if (!mfIgnoreCallback) {
				mfIgnoreCallback = true
				mAutoComplete.setText(text, false)
				mfIgnoreCallback = false
			}  
		}

		override fun createViews() {
			super.createViews()
			mAutoComplete = AutoCompleteTextView(appCompatActivity)
			mAutoComplete.layoutParams = sLayoutParamsW1
			mAutoComplete.threshold = 1000
			mAutoComplete.setOnDismissListener {
				setValue(mAutoComplete.text.toString())
			}
			mAutoComplete.setOnLongClickListener {
				mAutoComplete.showDropDown()
				false
			}
			mAdapter = object : SimpleCursorAdapter( appCompatActivity
                , android.R.layout.simple_spinner_item
                , cursor
			    , columns, to, 0) {}
			mAdapter.setDropDownViewResource( 
				android.R.layout.simple_spinner_dropdown_item)
			// Picking an entry puts its _id, not its Name, into the text field.
			mAdapter.cursorToStringConverter = SimpleCursorAdapter.CursorToStringConverter {
				cursor -> cursor.getString(cursor.getColumnIndex("_id") )
			}
			mAutoComplete.setAdapter(mAdapter)
			mAutoComplete.addTextChangedListener(this)
			mViews.add(mAutoComplete)
		}

		/**
		 * When the cell data completes, the new cursor is swapped into the adapter and the text is
		 * set to v, with callbacks held off.
		 */
		override fun onChanged( v:String?) {
			if (!mfIgnoreCallback) {
				if (mCellData != null) {
					mCellData!!.onChanged( mData, v) { s1 ->
						mfIgnoreCallback = true
						swapAdapterCursor()
						mAutoComplete.setText(v ?: "")
						mfIgnoreCallback = false
					}
				}
			}
			super.onChanged(v)
		}

		fun getID(position:Int): String? {
			val cursor = this.cursor
			if (cursor != null) {
				return mAdapter.getAdapterValueString( cursor.position, position)
			}
			return null
		}

		/**
		 * Writes the text straight into the cell data's value, bypassing setValue and its field
		 * handling for mColIndex, unless mAfterChangedBlock consumes it.
		 */
		override fun afterTextChanged(s: Editable?) {
			if (!mfIgnoreCallback) {
				mfIgnoreCallback = true
				if (!(mAfterChangedBlock?.invoke(this, s.toString()  ) ?: false)    ) {
					if (mCellData != null) {
						mfIgnoreCallback = true
						mCellData?.value = s.toString()
						mfIgnoreCallback = false
					}
				}
				mfIgnoreCallback = false
			}
		}

		override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
		}

		override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
		}

	}

	/**
	 * A spinner over the cursor. Selecting an entry stores column 0 of the chosen row.
	 */
	inner class CellList : CellAutoListBase()
		, AdapterView.OnItemSelectedListener {

		lateinit var mSpinner: Spinner
		@JvmField var mfCallback = false     

		override fun isEditable(): Boolean {
			return super.isEditable()
		}

		/**
		 * A "chk" label checkbox is enabled and disabled together with the spinner.
		 */
		override fun setEditable( editable: Boolean) {
			val en = !mfCellReadOnly && editable
			mSpinner.isEnabled = en
			(mLabelView as? CheckBox)?.let {
				it.isEnabled = en
			}
			super.setEditable(editable)
		}

		override fun getValue(): String? {
			return super.getValue()
		}

		/**
		 * Selects the parsed field in the spinner through selectSpinnerValue. It does not write
		 * mCellData itself.
		 */
		override fun setValue(v: String?) {
			if (mCellData?.mCursorAttachedInAdapter == null) {
				MAgentApp.nop()
			}
			val p = this.parseValue(   v)
			mSpinner.selectSpinnerValue(p, 0, this   )
		}

		override fun createViews() {
			super.createViews()
			mSpinner = Spinner(appCompatActivity)
			mSpinner.layoutParams = getLayoutParamsW1Padd7()
			val sTag = if (mHint.isnull()) mName else mHint
			mSpinner.prompt = evalProperties(sTag)
			mAdapter = object : SimpleCursorAdapter( appCompatActivity
				, android.R.layout.simple_spinner_item
				, null, columns, to, 0) {}
			mAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item)
			mSpinner.adapter = mAdapter
			mViews.add(mSpinner)
		}

		/**
		 * After the new cursor arrives, the listener is detached, the selection reset and the
		 * cursor swapped. The stored value is then selected again. The listener and the caller's
		 * block wait for a posted message, so the reselection's callback is not taken as user
		 * input.
		 */
		override fun setQuery( query: String, block: (() -> Unit)? ) {
			super.setQuery( query, {
				mSpinner.onItemSelectedListener = null
				mSpinner.setSelection(0)
				swapAdapterCursor()
				mSpinner.selectSpinnerValue(getValue(), 0)
				mSpinner.post{
					mSpinner.onItemSelectedListener = this
					block?.invoke()
				}
							   } )
		}

		/**
		 * Same flow as CellListFixed, except that the fresh cursor is attached before the value is
		 * selected.
		 */
		override fun onChanged( v: String?) {
			if (!mfIgnoreCallback) {
				mSpinner.onItemSelectedListener = this
				setIgnoreCallback()
				if (mfCallback) {
					if (mAfterChangedBlock?.invoke(this, v) ?: false) {
						return super.onChanged(v)
					}
				}
				if (mCellData != null) {
					mCellData!!.onChanged( mData, v) { s1 ->
						swapAdapterCursor()
						setValue(v)
					}
				}
			}
			super.onChanged(v)
		}

		/**
		 * The label checkbox only enables or disables the spinner and does not change the value.
		 */
		override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
			mSpinner.isEnabled = isChecked
		}

		/**
		 * The value is column 0 of the selected row. It is stored unless mAfterChangedBlock
		 * consumes it.
		 */
		override fun onItemSelected( parent: AdapterView<*>, view: View
			, position:Int, id:Long) {
			if (!this.mfIgnoreCallback) {
				val v = mAdapter.getAdapterValueString( position, 0)
				setIgnoreCallback()
				val processed = mAfterChangedBlock?.invoke(this, v) ?: false
				if (!processed) {
					super.setValue(v)
				}
			}
		}

		override fun onNothingSelected(parent: AdapterView<*>) {
		}

	}

	/**
	 * Stands in for an unknown tag. It always marks itself failed, so its views are an error label
	 * holding the tag, followed by a bold label.
	 */
	inner class CellUnknown : CellBase<DaoLiveData.CellData>() {

		@Throws(MAgentException::class)
		override fun initFromDescriptor(index: Int, args: Array<String> ): Array<String> {
			val d = super.initFromDescriptor(index, args)
			setFailed( args[0]   )
			return d
		}

		override fun createViews() {
			super.createViews()
			mLabelView.text = "decriptor error"
			mLabelView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
		}

	}

	/**
	 * A cell receives its column value as an Observer<String> and reacts to its optional label
	 * checkbox. Subclasses add their own editor views to mViews and keep the value in mCellData.
	 */
	abstract inner class CellBase<CD : DaoLiveData.CellDataBase<String>>
		: Observer<String>, CompoundButton.OnCheckedChangeListener {

		/**
		 * Overridden by cells whose cell data keeps extra state, such as queries, items or
		 * cursors.
		 */
		open val mCellDataFactory: (( liveData: DaoLiveData.LiveString)
				-> CD)? = null

		@JvmField var mIndex = -1  //editor cell index
		@JvmField var mTag = ""
		lateinit var mName: String
		lateinit var mCol: String
		/**
		 * -1 means the whole value. A value of 0 or more selects one field of a ';'-separated
		 * value.
		 */
		@JvmField var mColIndex = -1   
		@JvmField var mHint: String? = null
		open var mfCellReadOnly  = false 
		open var mfNotNull  = false
		@JvmField var mRow: String? = null
		/**
		 * Holds the value saved when the label checkbox is unchecked, and it is restored when the
		 * box is checked again.
		 */
		@JvmField var mValueBackup: String? = null
		lateinit var mLabelView: TextView

		@JvmField var mCellData: CD? = null
		open var mDefValue: String? = null
		open var mfCellEditable = false  
		open var mfIgnoreCallback = false   
		/**
		 * When this block returns true it consumes a change, and the cell then skips its own
		 * write.
		 */
		@JvmField var mAfterChangedBlock: ((CellBase<CD>, String?) -> Boolean)? = null
		private var mTextViewErr: TextView? = null
		/**
		 * The cell's views in creation order. Most cells add their label first.
		 */
		@JvmField var mViews = mutableListOf<View>()

		@JvmField var mfAddedInLayout = false

		/**
		 * Default reaction to a label checkbox: it calls updateUI with isEnabled. Several cells
		 * override it to clear or restore their value.
		 */
		override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
			updateUI(isEnabled)
		}

		open fun getText(): String? {return null}

		open fun setText( text: String?) {}

		open fun onDestroyView() {
		}

		open fun setBackgroundColor( color: Int) {
		}

		/**
		 * A read-only cell is never editable, whatever flag was set.
		 */
		open fun isEditable(): Boolean {
			return !mfCellReadOnly && mfCellEditable
		}

		open fun setEditable( editable: Boolean) {
			if (!mfCellReadOnly) {
				mfCellEditable = editable
			}
			mLabelView.isEnabled = !mfCellReadOnly && editable
		}

		/**
		 * Sets the flag and schedules a reset 242 ms later, so callbacks in that window, including
		 * delayed echoes of the cell's own update, are dropped. Each call schedules its own reset.
		 */
		fun setIgnoreCallback() {
			mfIgnoreCallback = true
			FragmentBase.handler.postDelayed( { mfIgnoreCallback = false    }, 242)   
		}

		open fun getLabel(): String? {
			return mLabelView.text.toString()
		}

		open fun setLabel( value: String?) {
			mLabelView.text = value
		}

		/**
		 * A null value with a default stores that default into the cell data and returns it.
		 * Otherwise the field selected by mColIndex is returned.
		 */
		open fun getValue(): String? {
			val p = mCellData?.value
			if (p == null && !mDefValue.isnull()) {
				mCellData?.value = mDefValue
				return mDefValue
			}
			return this@FragmentDetailBase.parseValue(p, mColIndex)
		}

		open fun setValue(v: String?) {
			putValue(v, mColIndex)
		}

		/**
		 * The cell's own mColIndex decides whether the whole value is replaced, and colIndex
		 * chooses the field. For value "a;b" and colIndex 3, the fields grow to four, field 3 is
		 * set, and the fields are joined with ';' through Str.concat.
		 */
		fun putValue( value: String?, colIndex:Int) {
			if (mColIndex < 0) {
				mCellData?.value = value
				return
			}
			var values = this@FragmentDetailBase.splitValueToFields(mCellData?.value, mColIndex)
			if (colIndex >= values.size) {
				values = values.copyOf(colIndex + 1)
			}
			values[colIndex] = value
			mCellData?.value = Str.concat( ";", *values)
		}

		fun getValueAtIndex( colIndex:Int): String? {
			return this@FragmentDetailBase.parseValue(mCellData?.value, colIndex)
		}

		fun parseValue( value: String? ): String? {
			return this@FragmentDetailBase.parseValue(value, mColIndex)
		}

		@Throws(MAgentException::class)
		internal open fun initFromDescriptor( index:Int,args: Array<String>): Array<String> {
			mIndex = index
			for (i in args.indices) {
				args[i] = Db.replaceDateTimeFmt(args[i])
			}
			mTag = args[0]
			val tagParts:Array<String> = mTag.splitToSequence('_')
						.toList()
						.toTypedArray()
			val firstTagPart = tagParts[0]
			// The suffix of the tag's first '_' part sets the flags. "nro" means not-null and
			// read-only, "ro" means read-only and "n" means not-null. "nro" is tested first
			// because it also ends with "ro".
			if (firstTagPart.endsWith("nro")) {
				mfNotNull  = true
				mfCellReadOnly = true
			} else if (firstTagPart.endsWith("ro")) {
				mfCellReadOnly = true
			} else if (firstTagPart.endsWith("n")) {
				mfNotNull  = true
			}
			mName = args[1]
			val columnSpec = if (args.size > 2) args[2] else ""
			// A column spec such as "Qty@2" binds field 2 of column Qty. The part after '@' must
			// be an integer.
			if (columnSpec.contains("@")) {
				val columnParts:List<String> = columnSpec.splitToSequence("@")
							  .toList()
				if (columnParts.size > 1) {
					mCol = columnParts[0]
					mColIndex = columnParts[1].toInt()
				}
			} else {
				mCol = columnSpec
			}
			if (args.size > 3) {
				mHint = args[3]
			}
			return args
		}

		fun hasTag( tag: String): Boolean {
			return mTag == tag
		}
						
		/**
		 * Packs the tab index into the high 16 bits and the cell index into the low bits.
		 */
		val cellKey: Int get() {
			return (mTabIndex shl 16) or mIndex
		}
						
		fun hasObserver(): Boolean {
			return mData.get(mRow)?.hasObservers(this    )    ?: false
		}

		/**
		 * The new cell data is bound first, and the previous one is closed later on the main
		 * handler.
		 */
		open fun bindObserver(owner: LifecycleOwner) {
			val old = mCellData
			mCellData = mData.get(mRow)  
						?.observe<String, CD>( owner, this, mArgs
							   ) as CD?
			old?.let { cellData -> FragmentBase.handler.post {
				cellData.close()
			} }
		}

		open fun removeObserver(owner: LifecycleOwner) {
			mData.get(mRow)?.removeObserver(this)  
		}

		/**
		 * Reapplies the current value, for example after something outside the cell has changed
		 * it.
		 */
		open fun onChanged() {
			onChanged(getValue())
		}

		/**
		 * A name containing '#' is evaluated again on each change. A label checkbox shows whether
		 * the value is set, with its listener detached so this refresh does not fire it.
		 * hideIfNull tags hide the label's parent for null values.
		 */
		override fun onChanged(v: String?) {
			if ('#' in mName)
			{
				mLabelView.text = evalProperties(mName) + ":"
			}
			(mLabelView as? CheckBox)?.apply {
				setOnCheckedChangeListener(null)
				isChecked = !v.isnull()
				setOnCheckedChangeListener(this@CellBase)
			}
			if (isHideIfNull()) {
				val view = mLabelView.parent as? View
				view?.visibility = if(v.isnull()) View.GONE else View.VISIBLE
			}
		}

		/**
		 * A tag starting with "chk" gets a checkbox label wired to this cell; others get a plain
		 * TextView.
		 */
		open fun createViews() {
			if (isCheckable()) {
				val check = CheckBox(appCompatActivity)
				check.setOnCheckedChangeListener(this)
				check.layoutParams = sLayoutParamsWrap
				mLabelView = check
			} else {
				val lbl = TextView(appCompatActivity)
				lbl.layoutParams = sLayoutParams
				mLabelView = lbl
			}
			mLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f)   
			mLabelView.text = evalProperties(mName) + ":"
			mViews.add(mLabelView)
		}

		/**
		 * Adds a label showing the descriptor tag. Its presence is what failed() reports, so the
		 * rest of the cell's setup is skipped.
		 */
		protected fun setFailed( descriptor: String) {
			val lbl = TextView(appCompatActivity)
			lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f)   
			lbl.text = descriptor
			mViews.add(lbl)
			mTextViewErr = lbl
		}
						
		fun failed(): Boolean {
			return mTextViewErr != null
		}

		fun isCheckable(): Boolean {
			return mTag.startsWith("chk")
		}

		fun isHideIfNull(): Boolean {
			return mTag.contains("hideIfNull")
		}

		open fun alignTitleRight( right: Boolean) {
			if (right) {
				mLabelView.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
			} else {
				mLabelView.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
			}
		}
						
		/**
		 * Installs the block that cells consult before writing a change.
		 */
		open fun afterChanged( block: (   CellBase<CD>, String?  ) -> Boolean) {
			mAfterChangedBlock = block
		}
						
		/**
		 * Default check that always passes; subclasses may reject a value.
		 */
		open fun validate(cancel: Boolean): Boolean {
			return true
		}
						
	}
}
