/*
 * Shows the cells of a detail fragment as rows of a TableLayout: each cell gets one TableRow
 * holding its views, with the title aligned right. onCreateView creates the cells once and lays
 * them out. refreshLayout lays out the existing cells again without recreating them.
 * initFragmentData points the data set at mTableName when that field is set.
 */
package cz.zalnevia.magent.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import cz.zalnevia.magent.data.DaoLiveData;
import cz.zalnevia.magent.sql.MADataSet;

public abstract class FragmentDetailTableLayout<DATA extends MADataSet<? extends DaoLiveData>> extends FragmentDetailBase<DATA> {

	protected TableLayout mTableLayout;

	public FragmentDetailTableLayout(String descriptor) {
		super(descriptor, 0);
	}

	public FragmentDetailTableLayout(String descriptor, int[] fields) {
		super(descriptor, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) super.onCreateView(inflater, parent, savedInstanceState);

		mTableLayout = new TableLayout(getActivity());
		mTableLayout.setPadding(4, 4, 4, 4);
		createCells();
		refreshLayout(false);
		root.addView(mTableLayout);

		return root;
	}

	@Override
	public void refreshLayout(boolean fAdd) {

		if (null == mTableLayout)
			return;

		// Ids run on across all rows from one past the table's id, so every view gets a distinct
		// id.
		int id = mTableLayout.getId() + 1;

		// odebere views z jejich puvodnich rodicu
		for (CellBase<?> cell : mCells)
			for (View v : cell.mViews) {
				ViewGroup parent = (ViewGroup) v.getParent();
				if (null != parent)
					parent.removeView(v);
			}
		mTableLayout.removeAllViews();

		for (CellBase<?> cell : mCells) {
			// A fresh row is built on each refresh; the old rows were dropped by removeAllViews
			// above.
			TableRow tr = new TableRow(getActivity());
			cell.alignTitleRight(true);

			for (View v : cell.mViews) {
				v.setId(id++);
				tr.addView(v);
			}
			mTableLayout.addView(tr);
		}
	}

	/** The table of the row the cells show (the data set of a tab is its host's). */
	protected String mTableName;

	@Override
	public void initFragmentData() {
		super.initFragmentData();
		// Only an initialized fragment has a data set to retarget; with no table name, the data
		// set keeps its own table.
		if (mTableName != null && isInitialized()) getMData().setMTable(mTableName);
	}
}
