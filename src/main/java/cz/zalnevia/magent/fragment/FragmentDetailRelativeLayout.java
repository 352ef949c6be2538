/*
 * Puts the cells of a detail fragment into a RelativeLayout, which is added to the root view of
 * the base class. onCreateView here does not call refreshLayout. refreshLayout clears the layout,
 * rebuilds the cells with createCells, and adds their views with ids counting up from one past the
 * layout's id.
 */
package cz.zalnevia.magent.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cz.zalnevia.magent.data.DaoLiveData;
import cz.zalnevia.magent.sql.MADataSet;

public abstract class FragmentDetailRelativeLayout<DATA extends MADataSet<? extends DaoLiveData>> extends FragmentDetailBase<DATA> {

	protected RelativeLayout mRelativeLayout;

	public FragmentDetailRelativeLayout(String descriptor) {
		super(descriptor, 0);
	}

	public FragmentDetailRelativeLayout(String descriptor, int[] fields) {
		super(descriptor, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) super.onCreateView(inflater, parent, savedInstanceState);

		mRelativeLayout = new RelativeLayout(getActivity());
		mRelativeLayout.setPadding(4, 4, 4, 4);
		root.addView(mRelativeLayout);

		return root;
	}

	@Override
	public void refreshLayout(boolean fAdd) {

		if (null == mRelativeLayout)
			return;

		int id = mRelativeLayout.getId() + 1;
		mRelativeLayout.removeAllViews();

		createCells();

		for (CellBase<?> cell : mCells) {
			cell.alignTitleRight(false);

			for (View v : cell.mViews) {
				v.setId(id++);
				mRelativeLayout.addView(v);
			}
		}
	}
}
