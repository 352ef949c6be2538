/*
 * Pager adapter that keeps a list of tab descriptions (title, fragment class, arguments, sort
 * order) and creates each tab's fragment from them in the parent's child fragment manager. Callers
 * add tabs and then call commitTabs, which sorts them by order and name and refreshes the pager
 * and the indicator. createView must have set the indicator before that. The adapter tracks the
 * live fragment of each tab, forwards new arguments to it, and on a page change moves the options
 * menu and editability from the old tab to the new one.
 */
package cz.zalnevia.magent.fragment;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.PageIndicator;

import cz.zalnevia.magent.R;
import cz.zalnevia.magent.data.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FragmentPagerScrollableAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

	/**
	 * fragment is the tab's live instance and is null after the pager destroys it. mArgs is passed
	 * to every new instance, so arguments set later survive re-creation.
	 */
	final static class TabInfo {

		private final String mName;
		private final Class<?> mClass;
		private final int mOrder;
		private Bundle mArgs;

		private Fragment fragment;

		TabInfo(String name, Class<?> cls, Bundle args) {
			mName = name;
			mClass = cls;
			mArgs = args;
			mOrder = 0;
		}

		TabInfo(int order, String name, Class<?> cls, Bundle args) {
			mName = name;
			mClass = cls;
			mArgs = args;
			mOrder = order;
		}
	}

	private static class TabComparator implements Comparator<TabInfo> {
		public static final TabComparator instance = new TabComparator();

		@Override
		public int compare(TabInfo lhs, TabInfo rhs) {
			// Lower order comes first, and equal orders fall back to the name: two tabs of order
			// 10 named B and A sort as A, then B.
			return (lhs.mOrder - rhs.mOrder == 0) ? lhs.mName.compareTo(rhs.mName) : lhs.mOrder - rhs.mOrder;
		}
	}

	int					mLayout;
	/**
	 * Starts at 0 and follows onPageSelected. getCurrentFragment checks it against the tab count
	 * because tabs can be removed.
	 */
	int					mCurrentTab = 0;
	ArrayList<TabInfo>	mTabs = new ArrayList<TabInfo>();
	PageIndicator		mIndicator;
	FragmentBase		mFragmentParent;

	public FragmentPagerScrollableAdapter(FragmentBase f, int layout) {
		// Uses the parent's child fragment manager, so a tab on the Kotlin FragmentBase finds the
		// parent (parentFragment) and shares its data set.
		super(f.getChildFragmentManager());
		mLayout = layout;
		mFragmentParent = f;
	}

	ViewGroup createView(ViewGroup vg) {
		ViewPager pager = (ViewPager) vg.findViewById(R.id.pager);
		pager.setAdapter(this);
		mIndicator = (PageIndicator) vg.findViewById(R.id.indicator);
		mIndicator.setViewPager(pager);
		mIndicator.setOnPageChangeListener(this);
		return vg;
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTabs.get(position).mName.toUpperCase();
	}

	public void selectTab(int position) {
		if (mIndicator != null)
			mIndicator.setCurrentItem(position);
	}
	
	public Fragment getCurrentFragment() {
		return mCurrentTab < mTabs.size() ? mTabs.get(mCurrentTab).fragment : null;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object o = super.instantiateItem(container, position);
		TabInfo ti = mTabs.get(position);
		// getItem already records a new instance; this branch records a fragment that the state
		// adapter returns without calling getItem.
		if (ti != null && ti.fragment == null)
			ti.fragment = (Fragment) o;
		return o;
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo ti = mTabs.get(position);
		// Creates a new fragment on each call with the tab's current args. Only the old Java tabs
		// (FragmentBaseListener) are told their parent; a Kotlin tab reads its parentFragment.
		ti.fragment = Fragment.instantiate(mFragmentParent.getActivity(), ti.mClass.getName(), ti.mArgs);
		if (ti.fragment instanceof FragmentBaseListener)
			((FragmentBaseListener) ti.fragment).setFragmentParent(mFragmentParent);
		// A Kotlin tab keys its cells in the shared data set by its tab index, as in FragmentViewPager.
		if (ti.fragment instanceof FragmentBase)
			((FragmentBase<?>) ti.fragment).mTabIndex = position;
		return ti.fragment;
	}

	public TabInfo getTab(Class<?> cls) {
		for (TabInfo ti : mTabs)
			if (ti.mClass == cls)
				return ti;
		return null;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The bound check keeps a page destroyed after its tab was removed from indexing past the
		// list.
		if (position < mTabs.size())
			mTabs.get(position).fragment = null;
		super.destroyItem(container, position, object);
	}

	public void addTab(String name, Class<?> cls, Bundle args) {
		// Orders 0, 10, 20 and so on follow insertion order, so a tab added through addTabOrdered
		// with order 15 sorts between the second and third tab.
		final TabInfo ti = new TabInfo(mTabs.size() * 10, name, cls, args);
		mTabs.add(ti);
	}

	public void setTabArguments(int position, Bundle b) {
		TabInfo ti = mTabs.get(position);
		if (ti != null) {
			// The merged arguments serve the next instance. A live listener tab also receives just
			// the new values through updateData.
			if (null == ti.mArgs)
				ti.mArgs = b;
			else
				ti.mArgs.putAll(b);
			if (ti.fragment instanceof FragmentBaseListener)
				((FragmentBaseListener) ti.fragment).updateData(b);
		}
	}

	public void setTabArguments(Class<?> cls, Bundle b) {
		TabInfo ti = getTab(cls);
		if (ti != null) {
			if (null == ti.mArgs) {
				ti.mArgs = b;
			}
			else {
				ti.mArgs.putAll(b);
			}
			if (ti.fragment instanceof FragmentBaseListener) {
				((FragmentBaseListener) ti.fragment).updateData(b);
			}
		}
	}

	public void removeTab(Class<?> cls) {
		int len = mTabs.size();
		for (int i = 0; i < len; ++i) 
			if (mTabs.get(i).mClass == cls) {
				// Only the first tab of the class is removed, and the pager is not notified until
				// commitTabs or removeAllTabs.
				mTabs.remove(i);
				break;
			}
	}
	
	public void removeAllTabs() {
		mTabs.removeAll(mTabs);
		this.notifyDataSetChanged();
		mIndicator.notifyDataSetChanged();
	}

	public void addTabOrdered(int order, String name, Class<?> cls, Bundle args) {
		// An order above 1000 is reduced by 1000, so 1015 becomes 15. A negative order after that
		// adds no tab.
		if (order > 1000) {
			order -= 1000;
		}
		if (order >= 0) {
			final TabInfo ti = new TabInfo(order, name, cls, args);
			mTabs.add(ti);
		}
	}

	public void addTabOrdered(String name, Class<?> cls, Bundle args, String orderOption) {
		Integer order = Options.INSTANCE.getInt(orderOption);
		// A missing option gives order 0, which keeps the tab and sorts it by name among the other
		// order-0 tabs.
		if (null == order) {
			order = 0;
		}
		if (order > 1000) {
			order -= 1000;
		}
		if (order >= 0) {
			final TabInfo ti = new TabInfo(order, name, cls, args);
			mTabs.add(ti);
		}
	}

	public void commitTabs() {
		Collections.sort(mTabs, TabComparator.instance);
		this.notifyDataSetChanged();
		mIndicator.notifyDataSetChanged();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		// The old tab loses its options menu before mCurrentTab moves. The new tab then gets the
		// menu and the parent's editable state.
		if (mCurrentTab != position) {
			Fragment f = getCurrentFragment();
			if (f instanceof FragmentBaseListener) {
				((FragmentBaseListener) f).enableOptionsMenu(false);
			}
			mCurrentTab = position;
			f = getCurrentFragment();
			if (f instanceof FragmentBaseListener) {
				FragmentBaseListener fb = (FragmentBaseListener) f;
				fb.enableOptionsMenu(true);
				fb.setEditable( mFragmentParent.getMfEditable() );
			}
		}
	}
}
