/*
 * Produces a cursor in the background and receives it when still active.
 */
package cz.zalnevia.magent.sql;

import android.database.Cursor;

public interface SQLiteTaskListener {
	Cursor doInBackground(Object... params);
	void onPostExecute(Cursor result);
	boolean isListenerActive();
}
