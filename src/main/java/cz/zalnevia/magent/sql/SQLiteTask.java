/*
 * Holds the cursors produced by a listener-driven query. execute runs the listener's
 * doInBackground on the thread pool, marks the task ready, and passes the cursor to onPostExecute
 * on the main thread. If the listener is no longer active, that cursor is closed instead.
 * prepareDataSet swaps in the main cursor and closes the one it replaces, while named cursors and
 * objects can be stored alongside it. waitForReady blocks briefly until readiness, and getBundle
 * turns the current row into typed Bundle values using column metadata.
 */
package cz.zalnevia.magent.sql;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import cz.zalnevia.magent.EtcKt;
import cz.zalnevia.magent.core.LOG;
import cz.zalnevia.magent.core.MAgentApp;
import cz.zalnevia.magent.core.Metadata;
import cz.zalnevia.magent.core.Str;

import java.util.HashMap;

public class SQLiteTask<L extends SQLiteTaskListener> {
	static final boolean sSerialized = false;

	protected Cursor mCursor;
	public L mListener;
	
	/**
	 * Cleared by execute and close, set by notifyReady, and polled by waitForReady.
	 */
	public boolean mfReady = false;
	public boolean mfExecuted = false;
	public String mTableName = null;
	
	private HashMap<String, Cursor> mCursors = null;
	private HashMap<String, Object> mObjects = null;
	
	public SQLiteTask(final L listener) {
		mListener = listener;
	}
	
	public void execute(Object... params) {
		mfReady = false;
		mfExecuted = true;
		
		// Each call builds a new inner task, because an AsyncTask instance can run only once; the
		// thread pool lets several queries run in parallel.
		new SQLiteTaskInner().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	class SQLiteTaskInner extends AsyncTask<Object, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Object... params) {
			return SQLiteTask.this.doInBackground(params);
		}
		
		@Override
		protected void onPostExecute(final Cursor result) {
			SQLiteTask.this.onPostExecute(result);
		}
	}
	
	public Cursor doInBackground(Object... params) {
		try {
			Cursor cursor = mListener.doInBackground(params);
			// Readiness is signalled on the worker thread before onPostExecute reaches the main
			// thread. If the listener throws, the error is only logged, null is returned and
			// readiness is not signalled.
			notifyReady();
			return cursor;
		} catch (Exception e) {
			LOG.INSTANCE.e(this, e);
			return null;
		}
	}
	
	public void onPostExecute(Cursor result) {
		if (mListener.isListenerActive()) {
			mListener.onPostExecute(result);
		} else if (result != null && result != mCursor && (mCursors == null || !mCursors.containsValue(result))) {
			result.close();
		}
	}
	
	public boolean isReady() {
		return mfReady;
	}
	
	public synchronized boolean waitForReady() {
		// At most three 2-second waits, about 6 s in all. An interrupt ends that attempt early,
		// and the method returns false if still not ready.
		for(int i = 0; !mfReady && i<3; i++) {
			try {
				wait(2000);
			} catch (InterruptedException e) {
			}
		}
		
		if (!mfReady) {
			MAgentApp.Companion.nop();
		}
		
		return mfReady;
	}
	
	public synchronized void notifyReady() {
		mfReady = true;
		notifyAll();
	}
	
	public void prepareDataSet(final Cursor cursor, int count, final String tableName) {
		mTableName = tableName;
		Cursor previous = mCursor;
		
		mCursor = cursor;
		
		notifyReady();
		
		// Passing the same cursor again does not close it, because equals matches it to the new
		// main cursor.
		if (previous != null && !previous.equals(mCursor)) {
			previous.close();
		}
	}
	
	/**
	 * Reads the row mCursor is currently positioned on, so the cursor must already be moved to a
	 * row.
	 */
	public Bundle getBundle(String alias) {
		Bundle b = new Bundle();
		String[] columns = mCursor.getColumnNames();
		for(int i=0, n=columns.length; i<n; i++) {
			String columnName = columns[i];
			Metadata.Column column = Metadata.INSTANCE.getColumn(columnName, mTableName);
			int type;
			try {
				type = mCursor.getType(i);
			} catch(Exception e) {
				type = mCursor.getType(i);
			}
			switch(type) {
			case Cursor.FIELD_TYPE_BLOB: {
				b.putByteArray(columnName, mCursor.getBlob(i));
				break;
			}
			case Cursor.FIELD_TYPE_FLOAT: {
				b.putDouble(columnName, mCursor.getDouble(i));
				break;
			}
			case Cursor.FIELD_TYPE_INTEGER: {
				long value = mCursor.getLong(i);
				
				// The metadata type picks the Bundle type. For example, a decimal with no decimals
				// and length 9 becomes an int, while length 12 becomes a long. A bit value is true
				// only for 1.
				if (column == null) {
					b.putLong(columnName, value);
				} else
				if (column.getMType().equals("int")) {
					b.putLong(columnName, value);
				} else
				if (column.getMType().equals("decimal")) {
					if (column.getMDecimal() > 0) {
						b.putDouble(columnName, Double.valueOf(value + ""));
					} else
					if (column.getMLength() < 10) {
						b.putInt(columnName, (int) value);
					} else {
						b.putLong(columnName, value);
					}
				} else
				if (column.getMType().equals("money")) {
					b.putDouble(columnName, Double.valueOf(value + ""));
				} else
				if (column.getMType().equals("bit")) {
					b.putBoolean(columnName, value == 1);
				} else {
					b.putLong(columnName, value);
				}
				break;
			}
			// SQL NULL columns get no key in the bundle.
			case Cursor.FIELD_TYPE_NULL:
				break;
			case Cursor.FIELD_TYPE_STRING:
			default: {
				String value = mCursor.getString(i);
				// Types containing "char", such as varchar, stay strings. Int-typed text is parsed
				// with Integer.valueOf and then stored as a long.
				if (column == null || column.getMType().indexOf("char") >= 0) {
					b.putString(columnName, value);
				} else
				if (column.getMType().equals("int")) {
					// When EtcKt.isnull(value) holds, the key is omitted.
					if (!EtcKt.isnull(value)) {
						b.putLong(columnName, Integer.valueOf(value));
					}
				} else
				if (column.getMType().equals("decimal")) {
					if (column.getMDecimal()>0) {
						if (!EtcKt.isnull(value)) {
							b.putDouble(columnName, Str.INSTANCE.getDoubleNotNull(value));
						}
					} else
					if (column.getMLength() < 10) {
						if (!EtcKt.isnull(value)) {
							b.putInt(columnName, Integer.valueOf(value));
						}
					} else {
						if (!EtcKt.isnull(value)) {
							b.putLong(columnName, Long.valueOf(value));
						}
					}
				} else
				if (column.getMType().equals("money")) {
					if (!EtcKt.isnull(value)) {
						b.putDouble(columnName, Str.INSTANCE.getDoubleNotNull(value));
					}
				} else
				if (column.getMType().equals("bit")) {
					// Text "1" or "true", in any case, gives true; anything else gives false.
					String v = value.toLowerCase();
					b.putBoolean(columnName, v.equals("1") || v.equals("true"));
				} else {
					b.putString(columnName, value);
				}
				break;
			}
			}
		}
		return b;
	}

	public Cursor getCursor() {
		return mCursor;
	}
	
	public Cursor getCursor(final String alias) {
		if(alias == null) {
			return mCursor;
		} else {
			return mCursors != null ? mCursors.get(alias) : null;
		}
	}
	
	public Object getObject(final String alias) {
		return mObjects != null ? mObjects.get(alias) : null;
	}
	
	/**
	 * Resets both flags and closes the main and named cursors. The named entries and stored
	 * objects stay in their maps.
	 */
	public void close() {
		mfReady = false;
		mfExecuted = false;
		
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = null;

		if (mCursors != null) {
			for(Cursor c : mCursors.values()) {
				if (c != null) {
					c.close();
				}
			}
		}
	}
	
	public void putCursor(final String name, final Cursor cursor) {
		if (mCursors == null) {
			mCursors = new HashMap<String, Cursor>();
		}
		mCursors.put(name, cursor);
	}
	
	public void putObject(final String name, final Object o) {
		if (mObjects == null) {
			mObjects = new HashMap<String, Object>();
		}
		mObjects.put(name, o);
	}

	public int getCount() {
		// A missing or closed main cursor counts as zero rows.
		return mCursor == null || mCursor.isClosed() ? 0 : mCursor.getCount();
	}
}
