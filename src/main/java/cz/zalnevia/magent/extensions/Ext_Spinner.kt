/*
 * Reads a Spinner's selection and sets it by a column value; the adapter must be a
 * SimpleCursorAdapter, or the casts throw.
 */
package cz.zalnevia.magent.extensions

import android.database.Cursor
import android.widget.AdapterView
import android.widget.SimpleCursorAdapter
import android.widget.Spinner

import cz.zalnevia.magent.core.Db

fun Spinner.getSpinnerValue(col: Int): String? {
	val spCel = this.selectedItemPosition
	// Position -1 means nothing is selected, so null is returned instead of reading a cursor.
	return if (-1 == spCel) null else {
		((this.adapter as SimpleCursorAdapter).getItem(spCel) as Cursor)
			.getString(col)
	}
}

fun Spinner.selectSpinnerValue(
        value: String?, col: Int,
        listener: AdapterView.OnItemSelectedListener? = null): Boolean {
    val adapter: SimpleCursorAdapter =
    (this.getAdapter() as SimpleCursorAdapter)
    val count: Int = adapter.count
    for (spCel in 0..count - 1) {
        // The first row whose column value matches under Db.equalsObjects is selected; if no row
        // matches, the function returns false.
        if (Db.equalsObjects(value, adapter.getAdapterValueString(spCel, col))) {
            if (null != listener)
                // When a listener is passed, the spinner's listener is cleared before setSelection
                // and the passed one is installed afterwards.
                this.setOnItemSelectedListener(null)
            this.setSelection(spCel)
            if (null != listener)
            this.setOnItemSelectedListener(listener)
            return true
        }
    }
    return false
}
