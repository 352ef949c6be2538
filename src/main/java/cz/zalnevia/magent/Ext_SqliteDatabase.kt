/*
 * Runs raw SQL queries, returning a cursor already on its first row, or that row's first column as
 * text.
 */
package cz.zalnevia.magent

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * SQLiteDatabase 扩展
 */

fun SQLiteDatabase.getCursor(sql: String, vararg args: String): Cursor? {
    val cursor = rawQuery(sql, args)
    if (cursor.moveToFirst()) {
        return cursor
    }
    // An empty result closes the cursor here, so callers get null instead.
    cursor.close()
    return null
}

fun SQLiteDatabase.fetchString(sql: String, vararg args: String): String? {
    val cursor = getCursor(sql, *args)
    val str = cursor?.getString(0)
    cursor?.close()
    return str
}
