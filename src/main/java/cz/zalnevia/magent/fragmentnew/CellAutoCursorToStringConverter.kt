/*
 * Converts a cursor row to the string in its "_id" column, as one shared converter for
 * SimpleCursorAdapter.
 */
package cz.zalnevia.magent.fragmentnew

import android.database.Cursor
import android.widget.SimpleCursorAdapter

@Suppress("DEPRECATION")
object CellAutoCursorToStringConverter : SimpleCursorAdapter.CursorToStringConverter {

    override fun convertToString(cursor: Cursor): CharSequence = cursor.getString(cursor.getColumnIndex("_id"))
}
