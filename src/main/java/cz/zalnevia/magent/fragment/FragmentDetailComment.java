package cz.zalnevia.magent.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.MAgentApp;
import cz.zalnevia.magent.core.Metadata;
import cz.zalnevia.magent.sql.SQLiteTaskUpdatable;

public class FragmentDetailComment extends FragmentDataListenerBase {


	/**
	 * Returns a copy of args with sqlite_rowid added when a row of tblName has idFieldTo equal to
	 * idTo. Returns null when no row matches, meaning a rowid of 0 or below.
	 */
	public static Bundle getRowidForExternalTable( Bundle args, SQLiteTaskUpdatable task, String tblName, String idFieldTo, String idTo) {
		long rowid = Db.fetchLongNotNull("select sqlite_rowid from "+tblName+" where "+idFieldTo+"=?", idTo);
		if ( 0 < rowid) {
			Bundle b = new Bundle(args);
			b.putLong("sqlite_rowid", rowid);
			return b;
		}
		return null;
	}

	protected String mIdFieldComment = "Comment";

	/**
	 * The row that holds the comment: the detail task of the tab host (DETAIL_LOADER_TAG argument),
	 * or, with a table of its own, the row of mTableName named by the "sqlite_rowid" argument.
	 */
	protected SQLiteTaskUpdatable mTask;



	protected EditText mEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		super.onCreateView(inflater, parent, savedInstanceState);

		mEditText = new EditText(getActivity());
		mEditText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mEditText.setGravity(Gravity.TOP);
		mEditText.setTextColor(MAgentApp.getEditColorStateList());
		// Editable only when not read-only and the editable flag is set. mEditText must be
		// assigned before this because setEditable uses it.
		setEditable( !mfReadOnly && getMfEditable() );

		return mEditText;
	}

	@Override
	public void setEditable(boolean flag) {
		super.setEditable(flag);
		// Uses mfEditable after super has run, so whatever the base class stored decides, not the
		// raw flag.
		mEditText.setEnabled( getMfEditable() );
	}

	@Override
	public void updateData(boolean flag) {
		if( flag) { // get
			String s = mEditText.getText().toString();
			mTask.putValueIfChanged(null, mIdFieldComment, s);
		}
		else {
			try {
				String value = mTask.getString(null, mIdFieldComment);
				// A null column shows as empty text. Any read failure shows the field name with an
				// Err prefix instead of throwing.
				mEditText.setText(value != null ? value:"");
			}
			catch(Exception e) {
				mEditText.setText("Err: " + mIdFieldComment);
			}
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		if (mTask == null)
			mTask = SQLiteTaskUpdatable.init(this);
		// loads the text now and whenever the task reloads the row
		if (mTask != null)
			mTask.addUpdateDataListener(this);
	}

	@Override
	public void onPause() {
		// an editable comment writes its text to the task here (updateData(true))
		if (mTask != null)
			mTask.removeUpdateDataListener(this);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SQLiteTaskUpdatable.remove(this, mTask);
	}

	@Override
	public String getLoaderTag() {
		if (mTableName != null)
			return getClass().getName() + ":" + mArgs.getLong("sqlite_rowid", -1);
		return getArgumentString(SQLiteTaskUpdatable.DETAIL_LOADER_TAG);
	}

	/** A comment with a table of its own owns its task; otherwise it shares the host's. */
	@Override
	public boolean isTaskRoot() {
		return mTableName != null;
	}

	@Override
	public Cursor doInBackground(Object... params) {
		long rowid = mArgs.getLong("sqlite_rowid", -1);
		return loadRow(mTask, rowid);
	}

	/** The text reaches the view through updateData(false), which the task sends to its update listeners. */
	@Override
	public void onPostExecute(Cursor result) {
	}

	@Override
	public boolean isListenerActive() {
		return isAdded();
	}

	@Override
	public Metadata.Column getColumnInfo(String fieldId) {
		return Metadata.INSTANCE.getColumn(fieldId, mTask.mTableName);
	}

	/** The comment tab adds no values of its own to a new row. */
	@Override
	public void onInsertContentValues(ContentValues cv, SQLiteTaskUpdatable.UpdateSet US) {
	}

	@Override
	public void onUpdateQuery(SQLiteTaskUpdatable.UpdateSet US, ContentValues cv) {
		Db.INSTANCE.update(mTask.mTableName, cv, "sqlite_rowid=?", Db.sqlidArgs(US.mSqliteRowid));
	}

	@Override
	public void onItemDelete(Object item, boolean confirmed) {
		Db.delete(mTask.mTableName, "sqlite_rowid=?", String.valueOf(item));
	}

	@Override
	public void onCommit(boolean fCommit) {
		if (mTask != null && isTaskRoot())
			mTask.commit(fCommit);
		super.onCommit(fCommit);
	}

	@Override
	public void updateData(Bundle data) {
		mArgs.putAll(data);
		if (mTask != null)
			mTask.execute();
	}

	@Override
	public void updateDataInBackground() {
		mTask.waitForReady();
	}

	@Override
	public void enableOptionsMenu(boolean b) {
		setHasOptionsMenu(b);
	}

	public static class FragmentClientComment extends FragmentDetailComment {

		public FragmentClientComment() {
			mTableName = "tblClient";
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
			View v = super.onCreateView(inflater, parent, savedInstanceState);
			// mTask is assigned only after super.onCreateView has returned.
			mTask = SQLiteTaskUpdatable.init(this);
			return v;
		}

	}
}
