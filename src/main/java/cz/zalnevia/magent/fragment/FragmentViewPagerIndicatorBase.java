package cz.zalnevia.magent.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import cz.zalnevia.magent.EtcKt;
import cz.zalnevia.magent.R;
import cz.zalnevia.magent.activity.ActivityFragmentHost;
import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.MAgentApp;
import cz.zalnevia.magent.core.Metadata;
import cz.zalnevia.magent.data.IDGenerator;
import cz.zalnevia.magent.sql.SQLiteTaskUpdatable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Tab host of the old Java screens: a ViewPager with a page indicator, filled by onAddTabs through
 * a FragmentPagerScrollableAdapter (layout R.layout.fragment_view_pager_indicator with the ids
 * pager and indicator).
 */
public abstract class FragmentViewPagerIndicatorBase extends FragmentDataListenerBase {

	protected FragmentPagerScrollableAdapter mAdapter;

	/**
	 * The row of mTableName named by the "sqlite_rowid" argument. The tabs find this task by the
	 * DETAIL_LOADER_TAG argument; the same row is the current row of mData for the cell tabs.
	 */
	public SQLiteTaskUpdatable mTask;
	/** "column:value;" pairs of a new row (no rowid in the arguments); a value with '#' is generated. */
	protected String mFormIDTemplate;
	protected boolean mfOptionsMenu = true;
	protected String mTitle;
	protected String mFormOptionsKey;

	public FragmentViewPagerIndicatorBase() {
		super(R.layout.fragment_view_pager_indicator);
	}

	@Override
	public String getMFormOptionsKey() {
		return mFormOptionsKey;
	}

	@Override
	public void setMFormOptionsKey(String key) {
		mFormOptionsKey = key;
	}

	@Override
	public String getMTitle() {
		return mTitle;
	}

	@Override
	public void setMTitle(String title) {
		mTitle = title;
	}

	public AppCompatActivity getAppCompatActivity() {
		return FragmentBaseKt.appCompatActivityOf(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The row is read before the Kotlin base calls initFragmentData, which reads it.
		if (getArguments() != null) {
			mArgs.putAll(getArguments());
		}
		mTask = SQLiteTaskUpdatable.init(this);
		mTask.doInBackground();
		// A row made from mFormIDTemplate stays the row of this fragment when the base reads the arguments again.
		if (getArguments() != null && mTask.mSqliteRowid > 0) {
			getArguments().putLong("sqlite_rowid", mTask.mSqliteRowid);
		}
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(mfOptionsMenu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// As in FragmentListBase: the task stays registered when the state was saved for a recreation.
		if (!isStateSaved()) {
			SQLiteTaskUpdatable.remove(this, mTask);
		}
	}

	@Override
	public void initFragmentData() {
		super.initFragmentData();
		getMData().setMTable(mTableName);
		getMData().prepareDataSetForSqlid(mTask.mSqliteRowid);
	}

	@Override
	public Cursor doInBackground(Object... params) {
		long rowid = mArgs.getLong("sqlite_rowid", -1);
		if (rowid <= 0 && !EtcKt.isnull(mFormIDTemplate)) {
			ContentValues cv = new ContentValues();
			for (String part : mFormIDTemplate.split(";")) {
				String[] pair = part.split(":");
				if (pair.length == 2) {
					cv.put(pair[0], pair[1].contains("#") ? IDGenerator.INSTANCE.getNewID(mTableName, pair[0], pair[1], null) : pair[1]);
				}
			}
			rowid = Db.INSTANCE.insert(mTableName, null, cv);
			mArgs.putLong("sqlite_rowid", rowid);
		}
		return loadRow(mTask, rowid);
	}

	@Override
	public void onPostExecute(Cursor result) {
		getMData().prepareDataSetForSqlid(mTask.mSqliteRowid);
		getMData().setOnChanged(null);
	}

	@Override
	public boolean isListenerActive() {
		return isAdded();
	}

	@Override
	public String getLoaderTag() {
		return getClass().getName() + ":" + mArgs.getLong("sqlite_rowid", -1);
	}

	@Override
	public boolean isTaskRoot() {
		return true;
	}

	@Override
	public Metadata.Column getColumnInfo(String fieldId) {
		return Metadata.INSTANCE.getColumn(fieldId, mTableName);
	}

	@Override
	public void onInsertContentValues(ContentValues cv, SQLiteTaskUpdatable.UpdateSet US) {
	}

	@Override
	public void onUpdateQuery(SQLiteTaskUpdatable.UpdateSet US, ContentValues cv) {
		Db.INSTANCE.update(mTableName, cv, "sqlite_rowid=?", Db.sqlidArgs(US.mSqliteRowid));
	}

	/** Confirmed by the delete command (25); the row of the fragment is deleted. */
	@Override
	public void onItemDelete(Object item, boolean confirmed) {
		getMData().deleteItem(null, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MAgentApp.CMD_DELETE && isActionEnabled(MAgentApp.CMD_DELETE)) {
			new ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity()).
					setTitle("Odstranit " + Db.ifnull(mTitle) + "?").setMessage("Záznam bude odstraněn. Pokračovat?").
					setNegativeButton(R.string.no, null).
					setPositiveButton(R.string.yes, (dialog, which) -> {
						onItemDelete(mTask.mSqliteRowid, true);
						finishFragment(true);
					}).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed(Function1<? super Boolean, Unit> finalizer) {
		if (onBackPressed(getAppCompatActivity())) {
			super.onBackPressed(finalizer);
		}
	}

	@Override
	public void onCommit(boolean fCommit) {
		mTask.commit(fCommit);
		super.onCommit(fCommit);
	}

	@Override
	public void updateData(Bundle data) {
		mArgs.putAll(data);
		mTask.execute();
	}

	/** The data of a tab host are its tabs. */
	@Override
	public void updateData(boolean get) {
		mTask.updateDataListenersImmediate(get);
	}

	@Override
	public void updateDataInBackground() {
		mTask.doInBackground();
	}

	@Override
	public void enableOptionsMenu(boolean b) {
		mfOptionsMenu = b;
		setHasOptionsMenu(b);
	}

	/** As FragmentViewPager: the current tab follows at once, another tab when it is selected. */
	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		Fragment tab = mAdapter != null ? mAdapter.getCurrentFragment() : null;
		if (tab instanceof FragmentBase) {
			((FragmentBase) tab).setEditable(editable);
		} else if (tab instanceof FragmentBaseListener) {
			((FragmentBaseListener) tab).setEditable(editable);
		}
	}

	/** Adds the tabs with mAdapter.addTab; they are sorted and shown after it returns. */
	protected abstract void onAddTabs();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mArgs.putString(SQLiteTaskUpdatable.DETAIL_LOADER_TAG, mTask.mLoaderTag);
		mAdapter = new FragmentPagerScrollableAdapter(this, R.layout.fragment_view_pager_indicator);
		// The base inflates the layout and installs its toolbar, as on the Kotlin tab hosts.
		View view = mAdapter.createView((ViewGroup) super.onCreateView(inflater, container, savedInstanceState));
		onAddTabs();
		mAdapter.commitTabs();
		return view;
	}

	/**
	 * Tabs that show one record of a table (the detail of a document, an activity, a filter).
	 */
	public static abstract class FragmentDetailTabs extends FragmentViewPagerIndicatorBase {

		public FragmentDetailTabs() {
		}

		public FragmentDetailTabs(int[] commands) {
			setMCommands(commands);
		}
	}

	/**
	 * As in FragmentListBase: a screen that owns the action bar shows its options menu while it is
	 * resumed and hands it back when paused.
	 */
	protected boolean mfActionRoot = false;

	@Override
	public void onResume() {
		super.onResume();
		if (mfActionRoot) enableOptionsMenu(true);
	}

	@Override
	public void onPause() {
		if (mfActionRoot) enableOptionsMenu(false);
		super.onPause();
	}
}
