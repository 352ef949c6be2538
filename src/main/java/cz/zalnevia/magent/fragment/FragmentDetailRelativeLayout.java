package cz.zalnevia.magent.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public abstract class FragmentDetailRelativeLayout extends FragmentDetailBase {

	protected RelativeLayout mRelativeLayout;

	public FragmentDetailRelativeLayout(String tableName) {
		super(tableName);
	}

	public FragmentDetailRelativeLayout(String tableName, int[] fields) {
		super(tableName, fields);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		super.onCreateView(inflater, parent, savedInstanceState);

		mRelativeLayout = new RelativeLayout(mCtx);
		mRelativeLayout.setPadding(4, 4, 4, 4);
		// refreshLayout is not called here, so the layout stays empty until someone invokes it.
		mRoot.addView(mRelativeLayout);

		return mRoot;
	}

	@Override
	public void refreshLayout() {

		if (null == mRelativeLayout)
			return;

		// Ids run from the container id plus one in cell order. Unlike the table variant, cells
		// are rebuilt on every refresh.
		int id = mRelativeLayout.getId() + 1;
		mRelativeLayout.removeAllViews();

		createCells();

		for (CellBase cell : mCells) {
			cell.alignTitleRight(false);

			for (View v : cell.mViews) {
				v.setId(id++);
				mRelativeLayout.addView(v);
			}
		}
	}
}
