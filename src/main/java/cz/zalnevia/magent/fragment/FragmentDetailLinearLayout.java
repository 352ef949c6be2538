package cz.zalnevia.magent.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class FragmentDetailLinearLayout extends FragmentDetailBase {

	protected LinearLayout mLinearLayout;

	public FragmentDetailLinearLayout(String tableName) {
		super(tableName);
	}

	public FragmentDetailLinearLayout(String di, int[] fields) {
		super(di, fields);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		super.onCreateView(inflater, parent, savedInstanceState);


		// refreshLayout runs right away and returns early unless this field is already set.
		mLinearLayout = new LinearLayout(mCtx);
		mLinearLayout.setPadding(4, 4, 4, 4);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		refreshLayout();

		mRoot.addView(mLinearLayout);

		return mRoot;
	}

	@Override
	public void refreshLayout() {

		if (null == mLinearLayout)
			return;

		// Child ids count up from the container id plus one in cell order. For example, container
		// id 10 gives children 11, 12, 13.
		int id = mLinearLayout.getId() + 1;

		// pokud byly vytvoreny views, odebereme je z jejich rodicu
		for (CellBase cell : mCells)
			for (View v : cell.mViews) {
				ViewGroup parent = (ViewGroup) v.getParent();
				if (null != parent)
					parent.removeView(v);
			}
		mLinearLayout.removeAllViews();

		createCells();

		for (CellBase cell : mCells) {
			cell.alignTitleRight(false);

			for (View v : cell.mViews) {
				v.setId(id++);
				mLinearLayout.addView(v);
			}
		}
	}

}
