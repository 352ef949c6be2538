package cz.zalnevia.magent.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.MAgentApp;
import cz.zalnevia.magent.sql.SQLiteTaskUpdatable;

public class FragmentDetailComment extends FragmentData{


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
		setEditable( !mfReadOnly && mfEditable );

		return mEditText;
	}

	@Override
	public void setEditable(boolean flag) {
		super.setEditable(flag);
		// Uses mfEditable after super has run, so whatever the base class stored decides, not the
		// raw flag.
		mEditText.setEnabled( mfEditable );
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
