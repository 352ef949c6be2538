package cz.zalnevia.magent.fragment;

import android.database.Cursor;

import androidx.appcompat.app.AppCompatActivity;

import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.sql.MADataSetLiveData;
import cz.zalnevia.magent.sql.SQLiteTaskUpdatable;

/**
 * What the Java detail fragments on the Kotlin FragmentData share as data listeners of a row task
 * (FragmentViewPagerIndicatorBase, FragmentDetailComment): the table, the read-only flag, the parent,
 * and the arguments read from mArgs. Their row lives in their own task, so the Kotlin base gets a
 * data set that loads nothing.
 */
public abstract class FragmentDataListenerBase extends FragmentData<MADataSetLiveData> implements FragmentDataListener {

	protected String mTableName;
	protected boolean mfReadOnly = false;
	protected FragmentBase mFragmentParent;

	public FragmentDataListenerBase() {
	}

	protected FragmentDataListenerBase(int layout) {
		super(layout);
	}

	/** Loads the row of mTableName with this rowid into the task's data set, as its current row. */
	protected Cursor loadRow(SQLiteTaskUpdatable task, long rowid) {
		Cursor cursor = Db.getCursor("SELECT * FROM " + mTableName + " WHERE sqlite_rowid=?", Db.sqlidArgs(rowid));
		task.prepareDataSet(cursor, cursor != null ? cursor.getColumnIndex("sqlite_rowid") : 0, mTableName);
		task.setCurrentRow(rowid);
		return cursor;
	}

	@Override
	public Class<MADataSetLiveData> getMDataClass() {
		return MADataSetLiveData.class;
	}

	@Override
	public void setFragmentParent(FragmentBase f) {
		mFragmentParent = f;
	}

	@Override
	public void setReadOnly(boolean flag) {
		mfReadOnly = flag;
		if (flag) {
			setEditable(false);
		}
	}

	@Override
	public boolean validate(boolean flag) {
		return true;
	}

	/** false keeps the screen open (the subclass then finishes it itself). */
	@Override
	public boolean onBackPressed(AppCompatActivity parent) {
		return true;
	}

	@Override
	public String getArgumentString(String key) {
		return mArgs.getString(key);
	}

	@Override
	public boolean containsArgument(String key) {
		return mArgs.containsKey(key);
	}

	@Override
	public boolean getArgumentBoolean(String key) {
		return mArgs.getBoolean(key);
	}

	@Override
	public int getArgumentInt(String key) {
		return mArgs.getInt(key);
	}

	@Override
	public long getArgumentLong(String key) {
		return mArgs.getLong(key);
	}

	@Override
	public String getArgumentStringNotNull(String key) {
		return Db.ifnull(mArgs.getString(key));
	}
}
