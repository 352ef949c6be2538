/*
 * Top-level helpers for membership tests, bounds-checked indexing, null fallbacks, emptiness
 * checks, joining strings, inserting text into an EditText and projecting lists of rows or records
 * into lists of strings. No state is shared. The isAnyNull, isAllNotNull and isAllNull checks send
 * each value to the matching typed isnull overload. Several projections and joins use ifnull or
 * isnull, so null or blank entries become "" or are skipped.
 */
package cz.zalnevia.magent

import android.content.ContentValues
import android.widget.EditText
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.extensions.capitalizeFirstLetter
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract
import kotlin.math.abs

//#region Any

inline fun <T> T.isAnyOf(vararg values: T): Boolean {
	// Compares with ==, so equal but distinct objects match. An empty vararg returns false.
	for (v in values) if (this == v) return true
	return false
}

/**
 * A vararg T parameter compiles to an Array on the JVM, so this overload needs its own JVM name to
 * avoid clashing with the vararg form.
 */
@JvmName("isAnyOfArray")
infix fun <T> T.isAnyOf(values: Array<T>): Boolean = values.contains(this)
//#endregion

//#region Kotlin extensions
fun <E> Array<E>.eon(index: Int): E? =
	if (index >= 0 && index < size) this[index] else null

/**
 * Any index outside 0 until size, including a negative one, gives null instead of throwing. For
 * example, with size 3, index 3 gives null.
 */
fun <E> ArrayList<E>.eon(index: Int): E? =
	if (index >= 0 && index < size) this[index] else null

// o1 when value is set, otherwise an empty string
fun <T> ine(value: Any?, o1: T) =
	inn(value, o1, "")

/**
 * Only the presence of value decides the result, not its content. inn("", "a") returns "a" because
 * "" is not null.
 */
fun <T> inn(value: Any?, o1: T, o2: T? = null): T? =
	if (value != null) o1 else o2

// block(this) when this is set, otherwise null
inline fun <T, R> T?.inn(block: (T) -> R): R? =
	if (this != null) block(this) else null

/**
 * A null str2 also falls back to "".
 */
fun iif(flag: Boolean, str: String, str2: String? = null): String =
	if (flag) str else str2 ?: ""

/**
 * An explicit null d2 gives 0.0, the same as the default.
 */
fun iif(flag: Boolean, d1: Double, d2: Double? = 0.0): Double =
	if (flag) d1 else d2 ?: 0.0

// first non-null argument, or the type's empty value
fun ifnull(vararg args: String?): String {
	for (s in args) if (s != null) return s
	return ""
}

fun ifnull(vararg args: Int?): Int {
	for (i in args) if (i != null) return i
	return 0
}

fun ifnull(vararg args: Long?): Long {
	for (l in args) if (l != null) return l
	return 0L
}

fun ifnull(vararg args: Double?): Double {
	for (d in args) if (d != null) return d
	return 0.0
}

fun ifnull(vararg args: Float?): Float {
	for (f in args) if (f != null) return f
	return 0.0F
}

fun ifnull(vararg args: Boolean?): Boolean {
	for (b in args) if (b != null) return b
	return false
}

// extension forms: the receiver first, then the arguments
fun String?.ifnull(vararg args: String?): String = this ?: args.firstOrNull { it != null } ?: ""
fun Int?.ifnull(vararg args: Int?): Int = this ?: args.firstOrNull { it != null } ?: 0
fun Long?.ifnull(vararg args: Long?): Long = this ?: args.firstOrNull { it != null } ?: 0L
fun Double?.ifnull(vararg args: Double?): Double = this ?: args.firstOrNull { it != null } ?: 0.0
fun Float?.ifnull(vararg args: Float?): Float = this ?: args.firstOrNull { it != null } ?: 0.0F
fun Boolean?.ifnull(vararg args: Boolean?): Boolean = this ?: args.firstOrNull { it != null } ?: false
/**
 * Property forms take no fallbacks and give the type's empty value directly.
 */
val String?.ifnull: String get() = this ?: ""
val Int?.ifnull: Int get() = this ?: 0
val Long?.ifnull: Long get() = this ?: 0L
val Double?.ifnull: Double get() = this ?: 0.0
val Float?.ifnull: Float get() = this ?: 0.0F
val Boolean?.ifnull: Boolean get() = this ?: false
/**
 * Chains as a ifnull b. null ifnull null gives "".
 */
infix fun String?.ifnull(other: String?): String = this ?: other ?: ""
// first non-null item, or an empty string
@JvmName("ifnullArray")
fun Array<out String?>.ifnull(): String = firstOrNull { it != null } ?: ""

/**
 * A value counts as null when it is null, a zero number or a blank string. Any other type counts
 * only when it is null. isAnyNull("x", 0) is true because 0 counts.
 */
fun isAnyNull(vararg values: Any?): Boolean = values.any { if (it is String) isnull(it) else  if (it is Int) isnull(it) else if (it is Long) isnull(it) else if (it is Float) isnull(it) else if (it is Double) isnull(it) else it == null }

/**
 * An empty vararg returns true, since none of nothing matches.
 */
fun isAllNotNull(vararg values: Any?): Boolean = values.none { if (it is String) isnull(it) else  if (it is Int) isnull(it) else if (it is Long) isnull(it) else if (it is Float) isnull(it) else if (it is Double) isnull(it) else it == null }

/**
 * all() on an empty vararg is true, so isAllNull() with no arguments returns true.
 */
fun isAllNull(vararg values: Any?): Boolean = values.all { if (it is String) isnull(it) else  if (it is Int) isnull(it) else if (it is Long) isnull(it) else if (it is Float) isnull(it) else if (it is Double) isnull(it) else it == null }

fun isnull(value: Int?): Boolean = value == null || value == 0
fun isnull(value: Long?): Boolean = value == null || value == 0L
/**
 * Anything within 0.00001 of zero counts as null. For example, 0.000005 is null but 0.0001 is not.
 */
fun isnull(value: Float?): Boolean = value == null || abs(value) <= 0.00001
fun isnull(value: Double?): Boolean = value == null || abs(value) <= 0.00001
// empty after trimming spaces and control characters
@OptIn(ExperimentalContracts::class)
fun isnull(value: String?): Boolean {
	// The contract lets callers smart-cast value to String after a false result.
	contract { returns(false) implies (value != null) }
	// The trim predicate drops every char at or below space on both ends. "\t \n" trims to empty,
	// so it counts as null.
	return value == null || value.trim { it <= ' ' }.isEmpty()
}
@OptIn(ExperimentalContracts::class)
@JvmName("isnullExt")
fun String?.isnull(): Boolean {
	contract { returns(false) implies (this@isnull != null) }
	return isnull(this)
}
@JvmName("isnullExt")
fun Int?.isnull(): Boolean = isnull(this)
@JvmName("isnullExt")
fun Long?.isnull(): Boolean = isnull(this)
@JvmName("isnullExt")
fun Float?.isnull(): Boolean = isnull(this)
@JvmName("isnullExt")
fun Double?.isnull(): Boolean = isnull(this)
val String?.isnull: Boolean get() = isnull(this)
val Int?.isnull: Boolean get() = isnull(this)
val Long?.isnull: Boolean get() = isnull(this)
val Float?.isnull: Boolean get() = isnull(this)
val Double?.isnull: Boolean get() = isnull(this)

/**
 * Blank items are skipped, and bClear puts the delimiter only before the second and later appended
 * items. ["a", "", "b"] with "," gives "a,b".
 */
fun List<String>.concat(delimiter: String): String {
	var bClear = true
	val sb = StringBuilder(256)

	for (item in this)
		if (isnull(item) == false)
			sb.append(if (bClear) { bClear = false; "" } else delimiter).append(item)

	return sb.toString()
}

fun EditText.replaceSelectionWithBad(newText: String) {
	var nText = newText

	val currentText = text.toString()
	val cursorPositionStart = selectionStart
	val cursorPositionEnd = selectionEnd

	// An empty field gets the text with its first letter capitalized and "." appended. A caret
	// with no selection at the very end starts a new line with the same treatment. Any other case
	// inserts the text unchanged.
	if (currentText.isEmpty())
		nText = nText.capitalizeFirstLetter() + "."
	else if ((cursorPositionEnd == cursorPositionStart) && cursorPositionEnd == currentText.length - 0)
		nText = "\n" + newText.capitalizeFirstLetter() + "."

	text.replace(cursorPositionStart, cursorPositionEnd, nText)

	// Posting defers the caret move until after the current message. The caret lands just past the
	// inserted text: start 4 plus a 6-char insert gives 10.
	handler.post{
		setSelection(cursorPositionStart+nText.length) // cursorPositionStart
	}
}

fun EditText.replaceSelectionWith(newText: String) {
	var nText = newText

	val currentText = text.toString()
	// selectionStart exceeds selectionEnd after a backward selection. Ordering the bounds hands
	// replace a start no greater than its end.
	val cursorPositionStart = minOf(selectionStart, selectionEnd)
	val cursorPositionEnd = maxOf(selectionStart, selectionEnd)

	if (currentText.isEmpty())
		nText = nText.capitalizeFirstLetter() + "."
	else if ((cursorPositionEnd == cursorPositionStart) && cursorPositionEnd == currentText.length - 0)
		nText = "\n" + newText.capitalizeFirstLetter() + "."

	text.replace(cursorPositionStart, cursorPositionEnd, nText)

	// Start 3 with "Hi." inserted puts the caret at 6, after the new text.
	handler.post {
		setSelection(cursorPositionStart + nText.length)
	}
}
//#endregion

//#region Projections

fun <E>ArrayList<E>.projectionNN(lambda: (E) -> String?) =
	ArrayList<String>(this.size).apply { this@projectionNN.forEach { add(ifnull(lambda(it))) } }

/**
 * The lambda must return a non-null String. The result keeps one entry per map in the same order.
 */
fun ArrayList<HashMap<String, String>>.projectionHashMap(lambda: (item: HashMap<String, String>) -> String) =
	ArrayList<String>(this.size).apply { this@projectionHashMap.forEach { add(lambda(it)) } }

/**
 * Rows with no cell at column are skipped, so the result can be shorter than the receiver and its
 * indices need not line up with the rows.
 */
fun ArrayList<Array<String?>>.projectionArrayListNullable(column: Int) = ArrayList<String?>(this.size).apply {
	this@projectionArrayListNullable.forEach { if (it.size > column) add(it[column]) } }

/**
 * Null cells become "". Short rows are still skipped.
 */
fun ArrayList<Array<String?>>.projectionNN(column: Int) = ArrayList<String>(this.size).apply {
	this@projectionNN.forEach { if (it.size > column) add(ifnull(it[column])) } }

fun ArrayList<Array<String>>.projectionArrayListNN(column: Int)
	= ArrayList<String>(this.size).apply { this@projectionArrayListNN.forEach { if (it.size > column) add(it[column]) } }

/**
 * getAsString returns null for a missing key, which is stored as "".
 */
fun ArrayList<ContentValues>.projection(column: String)
	= ArrayList<String>(this.size).apply { this@projection.forEach { add(it.getAsString(column) ?: "") } }

fun ArrayList<ContentValues>.projectionContentValues(lambda: (it: ContentValues) -> String?): ArrayList<String>
	= ArrayList<String>(this.size).apply { this@projectionContentValues.forEach { add(lambda(it) ?: "") }  }

/**
 * The array has exactly size entries, and null lambda results become "".
 */
fun <T>ArrayList<out T>.projection(lambda: (T) -> String?): Array<String> where T : DaoLiveData
	= Array(size) { i -> lambda(this[i]) ?: "" }

fun ArrayList<out DaoLiveData>.projection_2(column: String): Array<String> = projection { it.getAsString(column) }
//endregion

//#region Strings

fun ArrayList<String>.concat(delimiter: String): String {
	// Unlike the List form, blank items are kept. ["a", "", "b"] with "," gives "a,,b".
	var bClear = true
	val sb = StringBuilder(512)
	for (item in this)
		sb.append(if (bClear) { bClear = false; "" } else delimiter).append(item)
	return sb.toString()
}

/**
 * The getter joins items with ';'. The setter empties the set, then adds each non-blank part of
 * the split string. A null value leaves the set empty, and duplicate parts collapse, keeping
 * first-seen order. Setting "a;;b;a" leaves {a, b}, which reads back as "a;b".
 */
var LinkedHashSet<String>.semicolonDelimitedString: String?
	get() {
		var bClear = true
		val sb = StringBuilder(512)
		for (item in this)
			sb.append(if (bClear) { bClear = false; "" } else ';').append(item)
		return sb.toString()
	}
	set(values) {
		removeAll(this)

		if (values != null)
			values.split(';').forEach { if (isnull(it) == false) add(it) }
	}

//endregion
