/*
 * Extension helpers for null-coalescing, string matching and joining, column projections over row
 * lists, and moving row arguments between Cursor, ContentValues and Bundle. Across the Bundle and
 * Cursor helpers, the key decides the value type: "_ARGS" keys are Strings, "_ARGL" keys and
 * "sqlite_rowid" are Longs, "_ARGI" keys are Ints, and any other key is dropped. Null checks and
 * cursor reads go through Db, so its rules apply to the joins, the set setter and cursor access.
 */
package cz.zalnevia.magent

import android.content.ContentValues
import android.database.Cursor
import android.os.Bundle
import android.widget.EditText
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.data.DaoLiveData
import java.util.Locale

/**
 * Returns the first non-null argument, even an empty one, so ifnull(null, "", "a") gives "". If
 * every argument is null it gives "".
 */
fun ifnull(vararg args: String?)    : String { for (a in args) { a?.let { return it } }; return "" }

fun ifnull(vararg args: Int?)       : Int    { for (a in args) { a?.let { return it } }; return 0  }

fun ifnull(vararg args: Double?)    : Double { for (a in args) { a?.let { return it } }; return 0.0  }

fun isnull(s: String?)  : Boolean = s?.isEmpty() ?: true

fun isnull(s: Int?)     : Boolean = (s ?: 0) == 0

/**
 * Values within 1e-5 of zero count as null, so isnull(0.000001F) is true.
 */
fun isnull(s: Float?)   : Boolean = Math.abs(s ?: 0F) <= 1e-5

fun isnull(s: Double?)  : Boolean = Math.abs(s ?: 0.0) <= 1e-5

fun String.capitalizeFirstLetter() : String { return if (this.isNotEmpty()) this.substring(0, 1).uppercase(Locale.getDefault()) + this.substring(1) else this }

fun String.replaceCRLF() : String = this.replace("\r", " ").replace("\n", " ")

///@return -1 if given string is NOT one of the rest
/// index of the one that matches
fun String?.equalsToAny(vararg strings: String?) : Int {
    // A null receiver matches the first null argument, so null.equalsToAny("a", null) returns 1.
    var i = 0
    for (value in strings) {
        if (value == this) return i
        ++i
    }
    return -1
}

/**
 * Returns the index of the first argument that is a substring of the receiver, so
 * "UIDC".containsAny("ROWID", "UID") returns 1. A null receiver matches only a null argument, and
 * an empty argument matches any non-null receiver.
 */
fun String?.containsAny(vararg strings: String?) : Int {
    var i = 0
    for (value in strings) {
        if (this == null && value == null) return i
        if (this != null && value != null && this.contains(value)) return i
        ++i
    }
    return -1
}

/**
 * length must be between 0 and the string length; otherwise substring throws.
 */
fun String.right(length: Int) : String { return this.substring(this.length - length) }

/**
 * Matching is by substring, so any name containing one of these, such as "PAID" through "AID", is
 * treated as a sync column.
 */
fun String.isSyncColumn() : Boolean { return (containsAny("sqlite_rowid", "ROWID", "AID", "UID", "UIDC", "DC", "DM", "SYNCSTAT", "ROWSTAT") >= 0) }

/**
 * Entries for which Db.isDBFNull is true are left out and get no delimiter, so ["a", <null-like>,
 * "b"] joins to "a,b".
 */
fun List<String>.concat(delimiter: String) : String {
    val sb = StringBuilder(256)
    var isFirst = true
    for (str in this) {
        if (!Db.isDBFNull(str)) {
            if (isFirst) isFirst = false else sb.append(delimiter)
            sb.append(str)
        }
    }
    return sb.toString()
}

/**
 * With an empty field, "ok" becomes "Ok.". With the caret at the end and nothing selected, "Hi."
 * becomes "Hi.\nOk.". In every other case the raw text replaces the selection.
 */
fun EditText.replaceSelectionWith(text: String) {
    val src = this.text.toString()
    val oldPos = this.selectionStart
    val oldPosEnd = this.selectionEnd
    val substring =
        when {
            src.isEmpty()                                   -> "${text.capitalizeFirstLetter()}."
            oldPos == oldPosEnd && oldPos == src.length     -> "\n${text.capitalizeFirstLetter()}."
            else                                            -> text
        }
    this.text.replace(oldPos, oldPosEnd, substring)
    // The caret is moved on a later message of the view's handler, not right away, and lands at
    // oldPos plus the inserted length.
    this.handler.post { this.setSelection(oldPos + substring.length) }
}

/**
 * Rows with no cell at columnNo are skipped, so the result can be shorter than the receiver and
 * its indexes may not line up with the rows.
 */
fun  ArrayList<Array<String>>.projection(columnNo: Int) : ArrayList<String> {
    val list = ArrayList<String>(this@projection.size)
    this@projection.forEach { row ->
        if (columnNo < row.size) list.add(row[columnNo])
    }

    return list
}

/**
 * Missing or null values become "", so the result keeps one entry per row.
 */
fun ArrayList<ContentValues>.projection(column: String) : ArrayList<String> {
    val list = ArrayList<String>(this.size)
    this@projection.forEach { row ->
        list.add(row.getAsString(column) ?: "")
    }
    return list
}

fun ArrayList<ContentValues>.projection(lambda: (ContentValues) -> String?) : ArrayList<String> {
    val list = ArrayList<String>(this.size)
    this@projection.forEach { row ->
        list.add(lambda(row) ?: "")
    }

    return list
}

/**
 * The distinct JVM name keeps this from clashing with the ArrayList<ContentValues> overload, since
 * both erase to the same signature.
 */
@JvmName("projection_2")
fun ArrayList<out DaoLiveData>.projection(lambda: (DaoLiveData) -> String?) : Array<String> {
    return Array<String>(size)  { lambda(this@projection[it]) ?: "" }
}

@JvmName("projection_3")
fun ArrayList<out DaoLiveData>.projection(column: String) : Array<String> {
    return Array<String>(size)  { this@projection[it].getAsString(column) ?: "" }
}

/**
 * Every entry is kept, including null-like ones. Kotlin picks this overload over
 * List<String>.concat for ArrayList receivers because it is more specific.
 */
fun ArrayList<String>.concat(delimiter: String) : String {
    val sb = StringBuilder(512)
    var isFirst = true
    for (str in this) {
        if (isFirst) isFirst = false else sb.append(delimiter)
        sb.append(str)
    }
    return sb.toString()
}

/**
 * The getter joins entries with ';' and returns "" for an empty set, never null.
 */
var LinkedHashSet<String>.semicolonDelimitedString : String?
    get() {
        val sb = StringBuilder(512)
        var isFirst = true
        for (str in this) {
            if (isFirst) isFirst = false else sb.append(';')
            sb.append(str)
        }
        return sb.toString()
    }
    set(value) {
        // The setter clears the set first. A null value leaves it empty, Db.isDBFNull parts are
        // skipped, and repeated parts collapse into one entry.
        this.removeAll(this)
        val msplitted = value?.split(';')
        msplitted?.forEach {
            if (!Db.isDBFNull(it)) this.add(it)
        }
    }

//Property
var Bundle.arglSqlid : Long
    get() { return getLong("sqlite_rowid") }
    set(value) { putLong("sqlite_rowid", value) }

///returns Bundle with selected keys from the original bundle
fun Bundle.bundleFor(vararg args: String) : Bundle {
    // Only listed keys present in the receiver are copied. The "_ARGS" test runs before the Long
    // and Int cases, and listed keys with no known prefix are skipped.
    val bundle: Bundle = Bundle(args.size)
    args.forEach { key ->
        if (containsKey(key)) {
            if (key.startsWith("_ARGS")) bundle.putString(key, getString(key))
            else {
                when {
                    key == "sqlite_rowid" || key.startsWith("_ARGL")
                                                            -> bundle.putLong(key, getLong(key))
                    key.startsWith("_ARGI")
                                                            -> bundle.putInt(key, getInt(key))

                }
            }
        }
    }

    return bundle;
}

//returns Bundle with selected keys from the original content values
fun ContentValues.bundleFor(vararg args: String): Bundle {
    // A null Long or Int value is left out, but an "_ARGS" key is copied even when its value is
    // null.
    val bundle: Bundle = Bundle(args.size)
    args.forEach { key ->
        if (containsKey(key)) {
            if (key.startsWith("_ARGS")) {
                bundle.putString(key, getAsString(key))
            } else {
                when {
                    key == "sqlite_rowid" || key.startsWith("_ARGL") -> {
                        getAsLong(key)?.let { bundle.putLong(key, it) }
                    }
                    key.startsWith("_ARGI") -> {
                        getAsInteger(key)?.let { bundle.putInt(key, it) }
                    }
                }
            }
        }
    }

    return bundle;
}

//remove all columns except keys
fun ContentValues.projection(vararg keys: String): ContentValues {
    // Works on a copy, so the receiver is unchanged. Keys to drop are collected first, so the key
    // set is not changed while it is being iterated. The capacity is clamped at zero because more
    // keys may be listed than exist.
    val contentValues = ContentValues(this)
    val allColumns = contentValues.keySet()
    val toRemove = ArrayList<String>((contentValues.size() - keys.size).coerceAtLeast(0))
    allColumns.forEach {
        if (!keys.contains(it)) toRemove.add(it)
    }
    toRemove.forEach {
        contentValues.remove(it)
    }

    return contentValues
}

/**
 * Allows cursor["col"] to read the current row as a non-null string through Db.
 */
operator fun Cursor.get(col: String) : String = Db.getCursorStringNotNull(this, col)

/**
 * Reads the current row only. Here the prefixes need a trailing underscore ("_ARGS_"), unlike in
 * bundleFor.
 */
val Cursor.argsForPosition : Bundle
    get() {
        val args = Bundle()
        for (i in 0 until this.columnCount) {
            val name = this.getColumnName(i)
            if (name == "sqlite_rowid") {
                args.putLong(name, this.getLong(i))
            } else if (name.startsWith("_ARGS_")) {
                args.putString(name, this.getString(i))
            } else if (name.startsWith("_ARGL_")) {
                args.putLong(name, this.getLong(i))
            } else if (name.startsWith("_ARGI_")) {
                args.putInt(name, this.getInt(i))
            }
        }

        //Just in case the rowid column is not present, fall back to _id
        if (!args.containsKey("sqlite_rowid") && this.getColumnIndex("_id") >= 0)
            args.putLong("sqlite_rowid", Db.getCursorLong(this, "_id"))

        return args
    }

/**
 * Moves the cursor over every row, printing the listed columns, then moves it back, so a cursor at
 * -1 returns to -1. A null cursor prints nothing.
 */
fun Cursor?.dump(vararg columns: String) {
    this?.let { cursor ->
        val pos = cursor.position
        if (cursor.moveToFirst()) {
            do {
                columns.forEach { column ->
                    print("$column: ${Db.getCursorStringNotNull(cursor, column)}; ")
                }
                println()
            } while (cursor.moveToNext())
        }
        //restore cursor's original position
        cursor.moveToPosition(pos)
    }
}

//====================================Shortcuts
val Boolean.mimeForPdfHtml : String get() = if (this) "application/pdf" else "text/html"

/**
 * Turns a flag into the text "1" or "0".
 */
val Boolean.to01 : String get() = if (this) "1" else "0"
