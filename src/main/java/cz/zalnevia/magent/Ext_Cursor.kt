/*
 * Extension functions that read Cursor columns by name, treating a missing column and an SQL NULL
 * alike as null. NotNull and OrThrow variants are built on those nullable readers. argsForPosition
 * turns the current row into a Bundle, while dump and checkForStableIds walk every row from the
 * first.
 */
package cz.zalnevia.magent

import android.database.Cursor
import android.os.Bundle

import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Str

/**
 * ************   Metody na Cursor
 */

operator fun Cursor.get(col: String): String?
{
    return getString(col)
}

fun Cursor.getBoolean(col: Int): Boolean
{
    // Indices outside 0 until columnCount are rejected before the cursor is read, and a NULL cell
    // reaches Str.getBoolean as null.
    if (col < 0 || col >= columnCount)
        throw IllegalArgumentException()
    return Str.getBoolean(if (isNull(col)) null else getString(col))
}

fun Cursor.getBoolean(name: String): Boolean
{
    return Str.getBoolean(getString(name))
}

fun Cursor.getString(name: String): String?
{
    // getColumnIndex returns -1 for an unknown name, so callers cannot tell a missing column from
    // a NULL value.
    val i: Int = getColumnIndex(name)
    if (i >= 0)
    {
        return if (isNull(i)) null else getString(i)
    }
    return null
}

fun Cursor.getStringNotNull(name: String): String
{
    return ifnull(getString(name))
}

fun Cursor.getStringOrThrow(name: String): String
{
    return getString(name) ?: throw NullPointerException()
}

fun Cursor.getInt(name: String): Int?
{
    val i: Int = getColumnIndex(name)
    if (i >= 0)
    {
        return if (isNull(i)) null else getInt(i)
    }
    return null
}

fun Cursor.getIntNotNull(name: String): Int
{
    return ifnull(getInt(name))
}

fun Cursor.getIntOrThrow(name: String): Int
{
    return getInt(name) ?: throw NullPointerException()
}

fun Cursor.getLong(name: String): Long?
{
    val i: Int = getColumnIndex(name)
    if (i >= 0)
    {
        return if (isNull(i)) null else getLong(i)
    }
    return null
}

fun Cursor.getLongNotNull(name: String): Long
{
    return ifnull(getLong(name))
}

fun Cursor.getLongOrThrow(name: String): Long
{
    return getLong(name) ?: throw NullPointerException()
}

fun Cursor.getDouble(name: String): Double?
{
    val i: Int = getColumnIndex(name)
    if (i >= 0)
    {
        return if (isNull(i)) null else getDouble(i)
    }
    return null
}

fun Cursor.getDoubleNotNull(name: String): Double
{
    return ifnull(getDouble(name))
}

fun Cursor.getDoubleOrThrow(name: String): Double
{
    return getDouble(name) ?: throw NullPointerException()
}

fun Cursor.getObject(name: String): Any?
{
    val i: Int = getColumnIndex(name)
    if (i >= 0)
    {
        return getObject(i)
    }
    return null
}

fun Cursor.getObject(col: Int): Any?
{
    // Picks the getter from the cell's storage type: integers come back as Int, floats as Double
    // and blobs as ByteArray.
    return when (val type: Int = getType(col))
    {
        Cursor.FIELD_TYPE_NULL ->
        {
            null
        }
        Cursor.FIELD_TYPE_INTEGER ->
        {
            getInt(col)
        }
        Cursor.FIELD_TYPE_FLOAT ->
        {
            getDouble(col)
        }
        Cursor.FIELD_TYPE_STRING ->
        {
            getString(col)
        }
        Cursor.FIELD_TYPE_BLOB ->
        {
            getBlob(col)
        }
        else ->
        {
            throw MAgentException(Cursor::class.java.toString(), "unknown type ${type}")
        }
    }
}

/**
 * Reads the row the cursor is on now, so the cursor must be positioned on a valid row. Each
 * column's name prefix picks its Bundle type, and the name is kept as the key: ARGS_ gives a
 * String, ARGL_ a Long and ARGI_ an Int, and other columns are skipped. For example, _id=7 and
 * ARGS_NAME='x' give {ARGS_NAME='x', sqlite_rowid=7}.
 */
val Cursor.argsForPosition: Bundle
    get()
    {
        val out: Bundle = Bundle()
        for (n in 0 until columnCount)
        {
            val name = getColumnName(n)
            if (name == "sqlite_rowid")
                out.putLong(name, getLong(n))
            else if (name.startsWith("ARGS_"))
                out.putString(name, getString(n))
            else if (name.startsWith("ARGL_"))
                out.putLong(name, getLong(n))
            else if (name.startsWith("ARGI_"))
                out.putInt(name, getInt(n))
        }
        // _id is copied under sqlite_rowid only when no sqlite_rowid column exists. A NULL _id
        // makes getLongOrThrow throw.
        if (!out.containsKey("sqlite_rowid") && getColumnIndex("_id") >= 0)
            out.putLong("sqlite_rowid", getLongOrThrow("_id"))
        return out
    }

fun Cursor?.dump(vararg columns: String)
{
    if (this == null)
        return
    // The caller's position, even -1 before the first row, is saved so it can be restored after
    // the loop. An exception from getStringOrThrow skips that restore.
    val curposition = this.position
    if (moveToFirst())
    {
        do
        {
            for (column in columns)
            {
                print("${column}: ${getStringOrThrow(column)}; ")
            }
            println()
        }
        while (moveToNext())
    }
    moveToPosition(curposition)
}

/**
 * Returns false at the first row whose _id is missing, NULL or already seen, and true for an empty
 * cursor. The cursor stays where the scan stopped, not at its earlier position.
 */
fun Cursor.checkForStableIds(): Boolean
{
    val check = HashSet<Long>();
    if (moveToFirst())
    {
        do
        {
            val id = getLong("_id") ?: return false
            if (check.contains(id))
            {
                getString("IDProduct");
                return false
            }
            check.add(id);
        }
        while (moveToNext())
    }
    return true
}
