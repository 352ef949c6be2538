package cz.zalnevia.magent.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.zalnevia.magent.R;
import cz.zalnevia.magent.sql.MADataSetLiveData;

/**
 * Tab host of the old Java screens: a ViewPager with a page indicator, filled by onAddTabs through
 * a FragmentPagerScrollableAdapter (layout R.layout.fragment_view_pager_indicator with the ids
 * pager and indicator).
 */
public abstract class FragmentViewPagerIndicatorBase extends FragmentData<MADataSetLiveData> {

	protected FragmentPagerScrollableAdapter mAdapter;

	/** Adds the tabs with mAdapter.addTab; they are sorted and shown after it returns. */
	protected abstract void onAddTabs();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mAdapter = new FragmentPagerScrollableAdapter(this, R.layout.fragment_view_pager_indicator);
		View view = mAdapter.createView(inflater, container, savedInstanceState);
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
}
