/*
 * Lays the cells of a detail fragment out one under another in a vertical LinearLayout, which is
 * added to the root view that the base class creates. refreshLayout detaches the cells' views from
 * any earlier parent, rebuilds the cells with createCells, and adds their views back with
 * consecutive ids.
 */
package cz.zalnevia.magent.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cz.zalnevia.magent.data.DaoLiveData;
import cz.zalnevia.magent.sql.MADataSet;

public abstract class FragmentDetailLinearLayout<DATA extends MADataSet<? extends DaoLiveData>> extends FragmentDetailBase<DATA> {

	protected LinearLayout mLinearLayout;

	public FragmentDetailLinearLayout(String descriptor) {
		super(descriptor, 0);
	}

	public FragmentDetailLinearLayout(String descriptor, int[] fields) {
		super(descriptor, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) super.onCreateView(inflater, parent, savedInstanceState);


		mLinearLayout = new LinearLayout(getActivity());
		mLinearLayout.setPadding(4, 4, 4, 4);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		refreshLayout(false);

		root.addView(mLinearLayout);

		return root;
	}

	@Override
	public void refreshLayout(boolean fAdd) {

		// Before onCreateView has built the layout there is nothing to fill; onCreateView calls
		// this method once the layout exists.
		if (null == mLinearLayout)
			return;

		// Ids rise by one per view, starting one past the layout's id: a layout id of 100 gives
		// 101, 102 and so on.
		int id = mLinearLayout.getId() + 1;

		// pokud byly vytvoreny views, odebereme je z jejich rodicu
		for (CellBase<?> cell : mCells)
			for (View v : cell.mViews) {
				// addView throws IllegalStateException for a view that still has a parent, so each
				// view is detached first.
				ViewGroup parent = (ViewGroup) v.getParent();
				if (null != parent)
					parent.removeView(v);
			}
		mLinearLayout.removeAllViews();

		createCells();

		for (CellBase<?> cell : mCells) {
			cell.alignTitleRight(false);

			for (View v : cell.mViews) {
				v.setId(id++);
				mLinearLayout.addView(v);
			}
		}
	}

}
