/*
 * Abstract fragment that shows the main cursor of its SQLite task in a GridView; the subclass
 * supplies each cell's view through getView. When the task reports new data, notifyDatasetChanged
 * swaps in the new cursor, creates or refreshes the adapter, and then closes the previous cursor.
 * getLoaderTag builds a tag once and stores it in the arguments.
 */
package cz.zalnevia.magent.fragment;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.sql.QueryControllerListener;
import cz.zalnevia.magent.sql.SQLiteTaskUpdatable;

public abstract class FragmentGridView extends FragmentData implements QueryControllerListener {

	protected GridAdapter mAdapter;
	protected GridView 			mGrid;
	protected boolean 			mfPortrait;
	protected Cursor				mCursor;

	/**
	 * The row count comes from the current cursor, or is zero when there is none. Each view is
	 * delegated by position to the fragment's getView.
	 */
	public class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mCursor != null ? mCursor.getCount() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return FragmentGridView.this.getView(position, convertView, parent);
		}

	}


	public FragmentGridView( int[] mCritFields) {
		super(mCritFields);
	}

	protected abstract View getView(int position, View convertView, ViewGroup parent);




	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		super.onCreateView(inflater, parent, savedInstanceState);

		mGrid = new GridView(getActivity());
		mGrid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The adapter exists only after the first notifyDatasetChanged; when the view is created
		// again, that adapter is reattached here.
		if (null != mAdapter)
			mGrid.setAdapter(mAdapter);

		Configuration configuration = getResources().getConfiguration();
		mfPortrait = Configuration.ORIENTATION_PORTRAIT == configuration.orientation;

		return mGrid;
	}

	@Override
	public void notifyDatasetChanged(boolean statusOK) {
		// The old cursor is closed only after the adapter has been refreshed, and only if it is
		// not the new one. This way the grid never reads a closed cursor, and a cursor the task
		// returns again stays open.
		Cursor cursor = mCursor;
		mCursor = statusOK ? mTask.getCursor("cursor_main") : null;
		// The first notification creates the adapter, so mGrid must already exist by then.
		if (null == mAdapter) {
			mAdapter = new GridAdapter();
			mGrid.setAdapter(mAdapter);
		}
		else
			mAdapter.notifyDataSetChanged();
		if (null != cursor && cursor != mCursor)
			cursor.close();
	}

	@Override
	public SQLiteTaskUpdatable getTask() {
		return mTask;
	}

	@Override
	public String getLoaderTag() {
		String loaderTag = getArgumentString("loader_list");

		if (null == loaderTag) {
			// For example, prefix P and table tblX give P + tblX + a new GUID. Storing the tag in
			// mArgs makes later calls return the same tag.
			loaderTag = (null != mLoaderPrefix) ? mLoaderPrefix + Db.ifnull(mTableName) + Db.createGuid() : Db.ifnull( mTableName ) + Db.createGuid();
			mArgs.putString("loader_list", loaderTag);
		}
		return loaderTag;
	}

}
