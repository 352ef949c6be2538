/*
 * Keeps a cursor-backed result set registered under a loader tag and layers per-row pending edits
 * on top of it, so fragments can read and change column values before they are written back.
 * prepareDataSet indexes each cursor row by its key column into an UpdateSet entry. Reads first
 * check that row's pending string values and otherwise read the cursor at the row's position,
 * converting by the column type that Metadata reports. The put methods store edits as strings, and
 * commit hands each dirty row's values to the listener's onUpdateQuery and then drops them. After
 * each load, registered dependent listeners are refreshed through AsyncTasks that call
 * updateDataInBackground and then updateData(false).
 */
package cz.zalnevia.magent.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import cz.zalnevia.magent.EtcKt;
import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.LOG;
import cz.zalnevia.magent.core.MAgentApp;
import cz.zalnevia.magent.core.Metadata;
import cz.zalnevia.magent.core.Str;
import cz.zalnevia.magent.core.Utils;
import cz.zalnevia.magent.extensions.Ext_StringKt;
import cz.zalnevia.magent.fragment.FragmentBaseListener;
import cz.zalnevia.magent.fragment.FragmentDataListener;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SQLiteTaskUpdatable extends SQLiteTask<FragmentDataListener> {

	public static final String LOADER_PREFIX = "loader_prefix";
	public static final String USER_LOADER_TAG = "loader_users";
	public static final String LIST_LOADER_TAG = "loader_list";
	/**
	 * Argument key under which a listener carries the loader tag of its detail task; getDetailTask
	 * reads it.
	 */
	public static final String DETAIL_LOADER_TAG = "loader_detail";	
	
	/**
	 * Rowid of the current row as set by setCurrentRow; putString uses 0 instead when this is
	 * negative and it has to create a row entry.
	 */
	public long mSqliteRowid;
	public String mLoaderTag;
	/**
	 * String form of mSqliteRowid, used as the row key whenever a method receives a null rowKey;
	 * it is null when the rowid is negative.
	 */
	public String mCurrentRow;

	/**
	 * Process-wide registry of tasks by loader tag, through which separate fragments share one
	 * loaded data set and its pending edits.
	 */
	public static ConcurrentHashMap<String,SQLiteTaskUpdatable> mTaskMap = new ConcurrentHashMap<String,SQLiteTaskUpdatable>();

	/**
	 * Maps a row key (the key column's value) to that row's cursor position and pending edits; it
	 * is rebuilt on every prepareDataSet and is null until the first one.
	 */
	ConcurrentHashMap<String,UpdateSet> mRowMap;
	
	public static SQLiteTaskUpdatable getTask(String loader) {
		return mTaskMap.get(loader);
	}

	public static SQLiteTaskUpdatable getDetailTask(FragmentBaseListener listener) {
		String detailLoader = listener.getArgumentString(DETAIL_LOADER_TAG);
		return (detailLoader != null) ? SQLiteTaskUpdatable.getTask(detailLoader) : null;
	}

	/**
	 * Returns the task registered for the listener's loader tag, creating and registering one if
	 * none exists; a listener without a loader tag gets null. An existing task is handed to a new
	 * listener only when that listener is the task root, and other listeners reuse it without
	 * replacing its listener.
	 */
	public static SQLiteTaskUpdatable init(FragmentDataListener mListener) {
		SQLiteTaskUpdatable mTask = null;
		String loaderTag = mListener.getLoaderTag();
		if (loaderTag != null) {
			mTask = mTaskMap.get(loaderTag);
			if (mTask != null) {
				if (mListener.isTaskRoot())
					mTask.mListener = mListener;
			}
			else {
				mTask = new SQLiteTaskUpdatable(mListener, loaderTag);
				mTaskMap.put(loaderTag, mTask);
			}
		}
		return mTask;
	}

	/**
	 * Unregisters and closes the task only when the caller is the task-root listener; calls from
	 * other listeners leave the shared task in place.
	 */
	public static void remove(FragmentDataListener listener, SQLiteTaskUpdatable mTask) {
		if ((mTask != null) && listener.isTaskRoot()) {
			mTaskMap.remove(mTask.mLoaderTag);
			mTask.close();
		}
		
	}

	/**
	 * Dependent listeners refreshed after each load; copy-on-write lets the loops below iterate
	 * while listeners are added or removed.
	 */
	protected CopyOnWriteArrayList<UpdateInfo> mUpdateInfo = new CopyOnWriteArrayList<>();

	public SQLiteTaskUpdatable(FragmentDataListener listener, String loaderTag) {
		super(listener);
		this.mLoaderTag = loaderTag;
	}
	
	/**
	 * Registers a dependent listener and starts its first refresh at once, so it gets data without
	 * waiting for the next load.
	 */
	public void addUpdateDataListener(final FragmentDataListener listener) {
		// Create new UpdateInfo object
		UpdateInfo update = new UpdateInfo(listener);
		mUpdateInfo.add(update);

		update.execute();
	}
	
	/**
	 * Editable listeners get updateData(true) before they are dropped; entries are matched by
	 * identity.
	 */
	public void removeUpdateDataListener(FragmentDataListener listener) {
		if (listener.isEditable())
			listener.updateData(true);
		for (int i = 0; i < mUpdateInfo.size(); i++)
			if (mUpdateInfo.get(i).mListener == listener)
				mUpdateInfo.remove(i);
	}
	
	public void clearFlags() {
		for (UpdateInfo update : mUpdateInfo)
			update.clearFlags();
	}
	
	/**
	 * Calls updateData on the calling thread for every listener, bypassing the background step and
	 * the run-once flags.
	 */
	public void updateDataListenersImmediate(boolean forget) {
		for (UpdateInfo update : mUpdateInfo)
			update.mListener.updateData(forget);
	}

	/**
	 * Resets each listener's flag before executing it, so every listener starts a refresh on this
	 * call; if one fails to start, the failure is logged and the remaining listeners still run.
	 */
	public void updateDataListeners() {
		for (UpdateInfo update : mUpdateInfo) {
			update.clearFlags();
			try {
				update.execute();
			}
			catch(Exception e) {
				LOG.INSTANCE.put(0, "SqliteTaskUpdatable", e);
			}
		}
	}

	@Override
	public void execute(Object... params) {
		// Flags are cleared before loading, so listeners already refreshed for the previous data
		// can refresh again after this load.
		clearFlags();
		super.execute(params);
	}
	
	@Override
	public void onPostExecute(Cursor cursor) {
		super.onPostExecute(cursor);
		// Dependents are refreshed only after the superclass has handled the new cursor.
		updateDataListeners();
	}
	
    /**
     * Goes through getString, so a pending edit of ROWSTAT takes precedence over the cursor value.
     */
    public String getRowstat(String rowKey) {
		return getString(rowKey, "ROWSTAT");
	}
	
	/**
	 * Drops a pending edit for the column and returns the value now visible, normally the
	 * cursor's.
	 */
	public String restoreValue(String rowKey, String key) {
		if (waitForReady()) {
			UpdateSet updateSet =
				mRowMap.get(rowKey != null ? rowKey : mCurrentRow);
			if (updateSet != null)
				updateSet.removeValue(key);
		}
		return getString(rowKey, key);
	}
	
	/**
	 * True whenever a pending edit exists for the column, including one that sets null (kept as an
	 * empty string) or one equal to the cursor value.
	 */
	public boolean isValueChanged(String rowKey, String key) {
		boolean retval = false;
		if (waitForReady()) {
			UpdateSet updateSet =
				mRowMap.get(rowKey != null ? rowKey : mCurrentRow);
			retval = (updateSet != null) && (updateSet.getValue(key) != null);
		}
		return retval;
	}

	/**
	 * Keys starting with _ARG are checked against the listener arguments, and any other key must
	 * be alphanumeric. A key counts as a column when its row exists and either has a pending edit
	 * for it or the cursor has a column of that name, compared case-insensitively.
	 */
	public boolean isColumnName(String rowKey, String key) {
		if (key.startsWith("_ARG"))
			return mListener.containsArgument(key);
		else if (!Ext_StringKt.isAlphaNumeric(key))
			return false;

		if (waitForReady()) {
			UpdateSet updateSet =
				mRowMap.get(rowKey != null ? rowKey : mCurrentRow);
			if (updateSet == null)
				return false;
			else if (updateSet.getValue(key) != null)
				return true;
			else if (mCursor != null) {
				String[] colnames = mCursor.getColumnNames();
				if (colnames != null)
				for (String colName : colnames)
					if (colName.equalsIgnoreCase(key))
						return true;
			}
		}
		
		return false;
	}

	/**
	 * Resolves the row entry and, when there is a cursor, moves the cursor to that row so callers
	 * can read it by column index. Returns null when the data is not ready, there is no row key,
	 * the key is unknown or the move fails.
	 */
	private UpdateSet getRow(String rowKey) {
		if (!waitForReady())
			return null;
		
		if (rowKey == null)
			rowKey = mCurrentRow;
		if (rowKey == null)
			return null;
		
		UpdateSet updateSet = mRowMap.get(rowKey);
		if (updateSet == null)
			return null;
		else if ((mCursor != null) && !mCursor.moveToPosition(updateSet.mPos))
			return null;
		else
			return updateSet;
	}
	
	/**
	 * Builds ContentValues for a row: pending edits are converted from strings by the Metadata
	 * column type, and other columns are copied from the cursor by field type.
	 */
	public ContentValues getValues(String rowKey) {
		UpdateSet updateSet = getRow(rowKey);
		if (updateSet == null)
			return null;
			
		ContentValues values = new ContentValues();
		String[] keys = updateSet.getColumnNames();
		// Cursor column names replace the pending-edit names whenever a cursor exists, which keeps
		// index i aligned with cursor columns for the getType calls below.
		if (mCursor != null) {
			keys = mCursor.getColumnNames();
		}
		if (keys == null)
			return null;
		for (int i = 0; i < keys.length; i++) {
			String columnName = keys[i];
			Metadata.Column column = Metadata.INSTANCE.getColumn(columnName, mTableName);
			String value = updateSet.getValue(columnName);
			
			// An empty pending value becomes SQL null only for int and decimal columns.
			if (value != null) // overwrite with changed value !
				if (column == null)
					values.put(columnName, value);
				else if (value.isEmpty() && (column.getMType().equals("int") || column.getMType().equals("decimal")))
					values.putNull(columnName);
				else if (column.getMType().equals("int")) {
					long v = Long.valueOf(value);
					values.put(columnName, v);
				}
				else if (column.getMType().equals("decimal")) {
					// A decimal column with a scale is stored as a double. Without one, a length
					// below 10 fits an int and anything longer goes to a long: "123" with length 9
					// puts int 123, and with length 12 puts long 123.
					if (column.getMDecimal() > 0) {
						double v = Str.INSTANCE.getDoubleNotNull(value);
						values.put(columnName, v);
					} else {
						if (column.getMLength() < 10) {
							int v = Integer.valueOf(value);
							values.put(columnName, v);
						} else {
							long v = Long.valueOf(value);
							values.put(columnName, v);
						}
					}
				}
				else if (column.getMType().equals("money")) {
					double v = Str.INSTANCE.getDoubleNotNull(value);
					values.put(columnName, v);
				}
				else if (column.getMType().equals("bit")) {
					// Only the exact string "1" is true; "true" or any other text stores false.
					boolean b = value.equals("1");
					values.put(columnName, b);
				}
				else
					values.put(columnName, value);
			else // not changed column, according data type
			switch(mCursor.getType(i)) {
				// Integer cursor values are reshaped by column type to match what a pending edit
				// of that column would produce: a money column holding 5 yields the double 5.0,
				// and a bit column holding 1 yields true.
				case Cursor.FIELD_TYPE_INTEGER:
					long v = mCursor.getLong(i);
					if (column == null)
						values.put(columnName, v);
					else if (column.getMType().equals("int"))
						values.put(columnName, v);
					else if (column.getMType().equals("decimal")) {
						if (column.getMDecimal() > 0)
							values.put(columnName, Double.valueOf("" + v));
						else if (column.getMLength() < 10)
							values.put(columnName, (int)v);
						else
							values.put(columnName, v);
						}
					else if (column.getMType().equals("money"))
						values.put(columnName, Double.valueOf("" + v));
					else if (column.getMType().equals("bit"))
						values.put(columnName, v == 1);
					else
						values.put(columnName, v);
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					values.put(columnName, mCursor.getDouble(i));
					break;
				case Cursor.FIELD_TYPE_BLOB:
					values.put(columnName, mCursor.getBlob(i));
					break;
				// Any other field type, including string and null, is copied with getString.
				default:
					values.put(columnName, mCursor.getString(i));
					break;
			}
		}
		return values;
	}

	@Override
	public Bundle getBundle(String key) {
		UpdateSet updateSet = getRow(key);
		if (updateSet == null)
			return null;
		
		Bundle bundle = new Bundle();
			
		String[] keys = updateSet.getColumnNames();
		if (mCursor != null)
			keys = mCursor.getColumnNames();
		if (keys == null)
			return null;
		
		for (int i = 0, l = keys.length; i < l; i++) {
			String columnName = keys[i];
			Metadata.Column column = Metadata.INSTANCE.getColumn(columnName, mTableName);
			String value = updateSet.getValue(columnName);
			
			if (value != null) // overwrite with changed value !
				if (column == null)
					bundle.putString(columnName, value);
				else if (value.isEmpty() && (column.getMType().equals("int") || column.getMType().equals("decimal"))) {
					// a pending null is left out, like a null cursor field
				}
				else if (column.getMType().equals("int")) {
					long v = Long.valueOf(value);
					bundle.putLong(columnName, v);
				}
				else if (column.getMType().equals("decimal")) {
					if (column.getMDecimal() > 0) {
						double v = Str.INSTANCE.getDoubleNotNull(value);
						bundle.putDouble(columnName, v);
					} else {
						if (column.getMLength() < 10) {
							int v = Integer.valueOf(value);
							bundle.putInt(columnName, v);
						} else {
							long v = Long.valueOf(value);
							bundle.putLong(columnName, v);
						}
					}
				}
				else if (column.getMType().equals("money")) {
					double v = Str.INSTANCE.getDoubleNotNull(value);
					bundle.putDouble(columnName, v);
				}
				else if (column.getMType().equals("bit")) {
					boolean b = value.equals("1");
					bundle.putBoolean(columnName, b);
				}
				else
					bundle.putString(columnName, value);
			else // not changed column, according data type
			{
				int fieldType;
				// If the second getType after repositioning also fails, that exception is not
				// caught and reaches the caller.
				try {
					fieldType = mCursor.getType(i);
				}
				catch(Exception e) {
					// reposition the cursor on the requested row and retry
					getRow(key);
					fieldType = mCursor.getType(i);
				}
				switch(fieldType) {
					case Cursor.FIELD_TYPE_NULL:
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						long v = mCursor.getLong(i);
						if (column == null)
							bundle.putLong(columnName, v);
						else if (column.getMType().equals("int"))
							bundle.putLong(columnName, v);
						else if (column.getMType().equals("decimal")) {
							if (column.getMDecimal() > 0)
								bundle.putDouble(columnName, Double.valueOf("" + v));
							else if (column.getMLength() < 10)
								bundle.putInt(columnName, (int)v);
							else
								bundle.putLong(columnName, v);
								}
						else if (column.getMType().equals("money"))
							bundle.putDouble(columnName, Double.valueOf("" + v));
						else if (column.getMType().equals("bit"))
							bundle.putBoolean(columnName, v == 1);
						else
							bundle.putLong(columnName, v);
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						bundle.putDouble(columnName, mCursor.getDouble(i));
						break;
					case Cursor.FIELD_TYPE_STRING:
						String value2 = mCursor.getString(i);
						// Column types containing "char" keep the text, while numeric types skip
						// values that EtcKt.isnull flags instead of parsing them.
						if (column == null || column.getMType().indexOf("char") >= 0)
							bundle.putString(columnName, value2);
						else if (column.getMType().equals("int")) {
							if (!EtcKt.isnull(value2))
								bundle.putLong(columnName, Long.valueOf(value2));
						}
						else if (column.getMType().equals("decimal")) {
							if (column.getMDecimal() > 0) {
								if (!EtcKt.isnull(value2))
									bundle.putDouble(columnName, Str.INSTANCE.getDoubleNotNull(value2));
							} else {
								if (column.getMLength() < 10) {
									if (!EtcKt.isnull(value2))
										bundle.putInt(columnName, Integer.valueOf(value2));
								} else {
									if (!EtcKt.isnull(value2))
										bundle.putLong(columnName, Long.valueOf(value2));
								}
							}
						}
						else if (column.getMType().equals("money")) {
							if (!EtcKt.isnull(value2))
								bundle.putDouble(columnName, Str.INSTANCE.getDoubleNotNull(value2));
						}
						else if (column.getMType().equals("bit")) {
							// Bit text is matched case-insensitively, so "1", "true" and "TRUE"
							// give true and anything else gives false.
							value2 = value2.toLowerCase();
							bundle.putBoolean(columnName, value2.equals("1") || value2.equals("true"));
						}
						else
							bundle.putString(columnName, value2);
						break;
					case Cursor.FIELD_TYPE_BLOB:
						bundle.putByteArray(columnName, mCursor.getBlob(i));
						break;
				}
			}
		}
		
		return bundle;
	}

	/**
	 * An _ARG column comes from the listener arguments without a row lookup. A pending value is
	 * returned, formatted for money and decimal columns, only when Metadata knows the column;
	 * otherwise the cursor value at the row's position is read and formatted by field type.
	 */
	public String getString(String rowKey, String colName) {
		String value = null;
		
		if (colName.startsWith("_ARG"))
			return mListener.getArgumentString(colName);
			
		UpdateSet updateSet = getRow(rowKey);
		if (updateSet == null)
			return null;
			
		Metadata.Column column = Metadata.INSTANCE.getColumn(colName, mTableName);
		
		value = updateSet.getValue(colName);
		if ((value != null) && (column != null)) {
			if (column.getMType().equals("money"))
				value = Utils.INSTANCE.formatMoneyUI(value);
			else if (column.getMType().equals("decimal"))
				value = Utils.INSTANCE.formatNumberUI(value);
		}
		else if (mCursor != null) {
			int columnIdx = mCursor.getColumnIndex(colName);
			// An unknown column name gives null rather than an exception.
			if (columnIdx == -1)
				return null;
			int fieldType;
			try {
				fieldType = mCursor.getType(columnIdx);
			}
			catch(Exception e) {
				// reposition the cursor on the requested row and retry
				getRow(rowKey);
				fieldType = mCursor.getType(columnIdx);
			}
			switch(fieldType) {
			case Cursor.FIELD_TYPE_NULL:
				break;
			case Cursor.FIELD_TYPE_INTEGER:
				long v = mCursor.getLong(columnIdx);
				if (column != null && column.getMType().equals("money"))
					value = Utils.INSTANCE.formatMoneyUI(v);
				else
					value = "" + v;
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				double d = mCursor.getDouble(columnIdx);
				if (column != null && column.getMType().equals("money"))
					value = Utils.INSTANCE.formatMoneyUI(d);
				else
					value = Utils.INSTANCE.formatNumberUI(d);
				break;
			default:
				value = mCursor.getString(columnIdx);
				if (column != null && column.getMType().equals("money"))
					value = Utils.INSTANCE.formatMoneyUI(value);
				else if (column != null && column.getMType().equals("decimal"))
					value = Utils.INSTANCE.formatNumberUI(value);
			}
		}
		
		return value;
	}

	public Double getDouble(String rowKey, String colName) {
		return Str.INSTANCE.getDouble(getString(rowKey, colName));
	}
	
	/**
	 * Unlike getString, this reads raw values. A pending empty string (a pending null) gives null,
	 * other pending text is parsed with Long.valueOf, and otherwise the cursor is read at the
	 * row's position. A missing column or a failed read gives null.
	 */
	public Long getLong(String rowKey, String colName) {
		if (colName.startsWith("_ARG"))
			return mListener.getArgumentLong(colName);
		
		if (!waitForReady())
			return null;
		rowKey = (rowKey == null) ? mCurrentRow : rowKey;
		UpdateSet updateSet = mRowMap.get(rowKey);
		if (updateSet == null)
			return null;
		
		String value = updateSet.getValue(colName);
		if (value != null)
			return value.isEmpty() ? null : Long.valueOf(value);
		
		if ((mCursor != null) &&
				mCursor.moveToPosition(updateSet.mPos)) {
			try {
				return mCursor.getLong(mCursor.getColumnIndexOrThrow(colName));
			}
			catch(Exception e) {
				return null;
			}
		}
		else
			return null;
	}

	/**
	 * Same lookup as getLong, but pending text is parsed as an int and the cursor is read with
	 * getInt.
	 */
	public Integer getInt(String rowKey, String colName) {
		if (colName.startsWith("_ARG"))
			return mListener.getArgumentInt(colName);

		if (!waitForReady())
			return null;
		rowKey = (rowKey == null) ? mCurrentRow : rowKey;
		UpdateSet updateSet = mRowMap.get(rowKey);
		if (updateSet == null)
			return null;
		
		String value = updateSet.getValue(colName);
		if (value != null)
			return value.isEmpty() ? null : Integer.valueOf(value);
		
		if ((mCursor != null) &&
				mCursor.moveToPosition(updateSet.mPos)) {
			try {
				return mCursor.getInt(mCursor.getColumnIndexOrThrow(colName));
			}
			catch(Exception e) {
				return null;
			}
		}
		else
			return null;
	}

	/**
	 * Pending text and cursor text are both interpreted by Str.getBoolean.
	 */
	public Boolean getBoolean(String rowKey, String colName) {
		if (colName.startsWith("_ARG"))
			return mListener.getArgumentBoolean(colName);

		if (!waitForReady())
			return null;
		rowKey = (rowKey == null) ? mCurrentRow : rowKey;
		UpdateSet updateSet = mRowMap.get(rowKey);
		if (updateSet == null)
			return null;
		
		String value = updateSet.getValue(colName);
		if (value != null)
			return Str.INSTANCE.getBoolean(value);
		
		if ((mCursor != null) &&
				mCursor.moveToPosition(updateSet.mPos)) {
			try {
				return Str.INSTANCE.getBoolean(mCursor.getString(mCursor.getColumnIndexOrThrow(colName)));
			}
			catch(Exception e) {
				return null;
			}
		}
		else
			return null;
	}
	
	/**
	 * Booleans are stored as "1" or "0", the form that getValues and getBundle read back for bit
	 * columns.
	 */
	public void putBoolean(String rowKey, String key, Boolean value) {
		putString(rowKey, key,
			(value == null) ? null : (value ? "1" : "0"));
	}
	
	public void putInteger(String rowKey, String key, Integer value) {
		putString(rowKey, key, (value == null) ? null : value.toString());
	}
		
	public void putLong(String rowKey, String key, Long value) {
		putString(rowKey, key, (value == null) ? null : value.toString());
	}

	public void putDouble(String rowKey, String key, Double value) {
		if (EtcKt.isnull(value))
			value = 0d;
		// Four fixed decimals with Locale.US keep a dot as the separator whatever the device
		// locale is, so 2.5 becomes "2.5000".
		putString(rowKey, key, String.format(Locale.US, "%.4f", value));
	}

	/**
	 * For a row key not in the map, creates an entry at cursor position 0 carrying the current
	 * rowid (0 when negative), so edits to that row are still kept for commit.
	 */
	public void putString(String rowKey, String key, String value) {
		rowKey = (rowKey == null) ? mCurrentRow : rowKey;
		UpdateSet updateSet = mRowMap.get(rowKey);
		if (updateSet == null)
			mRowMap.put(rowKey,
					updateSet = new UpdateSet(0,
						(mSqliteRowid >= 0 ? mSqliteRowid : 0), rowKey));
		updateSet.putValue(key, value);
	}

	/**
	 * Wraps one column value, formatted as getString returns it, under a different bundle key.
	 */
	public Bundle getBundleString(String rowKey, String colName, String dstKey) {
		String value = getString(rowKey, colName);
		Bundle bundle = new Bundle();
		bundle.putString(dstKey, value);
		return bundle;
	}
	
	/**
	 * The key is left out of the bundle when the value is null.
	 */
	public Bundle getBundleInt(String rowKey, String colName, String dstKey) {
		String value = getString(rowKey, colName);
		Bundle bundle = new Bundle();
		if (value != null)
			bundle.putInt(dstKey, Str.getIntNotNull(value));
		return bundle;
	}
	
	public Bundle getBundleLong(String rowKey, String colName, String dstKey) {
		String value = getString(rowKey, colName);
		Bundle bundle = new Bundle();
		if (value != null)
			bundle.putLong(dstKey, Long.valueOf(value));
		return bundle;
	}
	
	/**
	 * Compares against the value in the form getString returns it, so money and decimal columns
	 * are compared in their UI format.
	 */
	public void putValueIfChanged(String rowKey, String columnName, String value) {
		if (!Db.INSTANCE.equalsObjects(getString(rowKey, columnName), value))
			putString(rowKey, columnName, value);
	}

	public void setCurrentRow(long rowid) {
		mSqliteRowid = rowid;
		mCurrentRow = (rowid < 0) ? null : String.valueOf(rowid);
	}
	
	/**
	 * Moves this task's registry entry to the new tag, replacing any task already registered under
	 * that tag.
	 */
	public void setLoaderTag(String loaderTag) {
		SQLiteTaskUpdatable.mTaskMap.remove(mLoaderTag);
		this.mLoaderTag = loaderTag;
		SQLiteTaskUpdatable.mTaskMap.put(loaderTag, this);
	}
	
	@Override
	public void prepareDataSet(Cursor cursor, int keyColumnIdx, String tableName) {
		this.mTableName = tableName;
		if (mRowMap != null)
			mRowMap.clear();
		else
			mRowMap = new ConcurrentHashMap<String,UpdateSet>();
		try {
			if ((cursor != null) && cursor.moveToFirst()) {
				int idx = 0;
				do {
					String key = cursor.getString(keyColumnIdx);
					int rowidIdx = cursor.getColumnIndex("sqlite_rowid");
					long rowid = (rowidIdx >= 0) ? cursor.getLong(rowidIdx) : 0;
					// Rows with a null key are not indexed, but idx still advances so later
					// entries keep their true cursor positions.
					if (key != null)
						mRowMap.put(key, new UpdateSet(idx, rowid, key));
					idx++;
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception ex) {
			// When iteration fails, the rows indexed so far are kept and the new cursor is still
			// installed.
			if (cursor.isClosed())
				MAgentApp.Companion.nop();
		}
		
		Cursor oldCursor = mCursor;
		mCursor = cursor;
		// Readers waiting in waitForReady resume only after the new cursor is in place; the old
		// cursor is closed afterwards, unless it is the same object.
		notifyReady();
		if ((oldCursor != null) && !oldCursor.equals(mCursor))
			oldCursor.close();
	}

	/**
	 * Commits every row; with execute false, the pending edits are only discarded.
	 */
	public void commit(boolean execute) {
		if (mRowMap != null)
			for (UpdateSet updateSet : mRowMap.values()) {
				updateSet.commit(execute);
			}
	}
	
	public boolean isDirty() {
		boolean dirty = false;
		
		if (mRowMap != null)
			for (UpdateSet updateSet : mRowMap.values()) {
				boolean updateSetDirty = updateSet.isDirty();
				// True only at the row where dirty first turns true; the branch calls a no-op.
				if (dirty ^ (dirty | updateSetDirty)) // XOR
					MAgentApp.Companion.nop();
				dirty |= updateSetDirty;
			}

		return dirty;
	}
	
    @Override
	public int getCount() {
		// Counts cursor rows rather than row-map entries, so rows added only through putString are
		// not included.
		return mCursor.getCount();
	}

	/**
	 * Pending edits of one row, kept as strings keyed by column name; mPos is the row's cursor
	 * position, used to reposition the cursor before reads.
	 */
	public class UpdateSet {
	
		public int mPos;
		public long mSqliteRowid;
		public String mRowKey;
	
		/**
		 * Null until the first putValue and reset to null by commit; isDirty tests exactly this.
		 */
		ConcurrentHashMap<String,String> mUpdateSet = null;
		public UpdateSet(int pos, long rowid, String key) {
			mPos = pos;
			mSqliteRowid = rowid;
			mRowKey = key;
		}
		
		public boolean isDirty() {
			return (mUpdateSet != null); // contents may be not dirty _!_
		}

		/**
		 * With execute set, passes this row and its edits to the listener's onUpdateQuery,
		 * skipping keys that EtcKt.isnull rejects. In both cases the edits are dropped afterwards.
		 */
		public void commit(boolean execute) {
			if (mUpdateSet == null)
				return;
					
			if (execute) {
				ContentValues values = new ContentValues();
				for (String key : mUpdateSet.keySet()) {
					if (EtcKt.isnull(key))
						continue;
					String value = mUpdateSet.get(key);
					values.put(key, (value == "") ? null : value);
				}
				SQLiteTaskUpdatable.this.mListener.onUpdateQuery(this, values);
			}
			
			mUpdateSet.clear();
			mUpdateSet = null;
		}
	
		String getValue(String key) {
			return
				(mUpdateSet != null)
				? mUpdateSet.get(key)
				: null;
		}
		
		public void putValue(String key, String value) {
			if (mUpdateSet == null)
				mUpdateSet = new ConcurrentHashMap<String,String>();

			// null is stored as "" and committed as null again
			mUpdateSet.put(key, (value == null) ? "" : value);
		}
		
		public boolean removeValue(String key) {
			return
				(mUpdateSet != null) &&
				(mUpdateSet.remove(key) != null);
		}
		
		/**
		 * For an empty pending map the result is a one-element array holding null, because toArray
		 * fills the supplied array and nulls the slot after the last element.
		 */
		public String[] getColumnNames() {
			return
				(mUpdateSet == null)
				? null
				: mUpdateSet.keySet().toArray(new String[1]);
		}
		
	}
	
	/**
	 * Tracks one dependent listener and starts at most one refresh for it between flag resets.
	 */
	protected static class UpdateInfo {
		/**
		 * False selects the thread pool, so refreshes of different listeners can run in parallel.
		 */
		static final boolean sSerialized = false;
		AtomicBoolean mfExecuted = new AtomicBoolean(false);
		FragmentDataListener mListener;
		
		UpdateInfo(FragmentDataListener listener) {
			mListener = listener;
		}
		
		public void clearFlags() {
			mfExecuted.set(false);
		}
		
		public void execute() {
			// compareAndSet lets only the first execute after clearFlags start a task; later calls
			// do nothing until the flag is cleared again.
			if (mfExecuted.compareAndSet(false, true)) {
				new UpdateTask(mListener).executeOnExecutor(
					sSerialized
					? AsyncTask.SERIAL_EXECUTOR
					: AsyncTask.THREAD_POOL_EXECUTOR
				);
			}
		}
		
		/**
		 * Runs the listener's background update off the main thread, then calls updateData(false)
		 * from onPostExecute, which AsyncTask runs on the main thread.
		 */
		static class UpdateTask extends AsyncTask<Void, Void, Void> {
			FragmentDataListener mUpdateListener;
			
			public UpdateTask(FragmentDataListener updateListener) {
				mUpdateListener = updateListener;
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				mUpdateListener.updateDataInBackground();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				mUpdateListener.updateData(false);
			}
			
			@Override
			protected void onCancelled(Void result) {
				super.onCancelled(result);
			}
		}
		
	}
}
