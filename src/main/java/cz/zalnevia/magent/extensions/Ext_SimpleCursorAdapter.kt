/*
 * Reads a column from the cursor row at an adapter position, returning null when the adapter item
 * is null.
 */
package cz.zalnevia.magent.extensions

import android.database.Cursor
import android.widget.SimpleCursorAdapter

fun SimpleCursorAdapter.getAdapterValueString(pos: Int, col: Int): String?
    = (this.getItem(pos) as Cursor?)?.getString(col)

fun SimpleCursorAdapter.getAdapterValueInt(pos: Int, col: Int): Int?
    = (this.getItem(pos) as Cursor?)?.getInt(col)
