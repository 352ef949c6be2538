package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for the interface of the viewpagerindicator library (served only as an apklib of
 * sources): a view that shows the pages of a ViewPager and follows its scrolling.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /** Binds the indicator to a ViewPager. */
    void setViewPager(ViewPager view);

    /** Binds the indicator to a ViewPager and selects the given page. */
    void setViewPager(ViewPager view, int initialPosition);

    /** Selects a page, as ViewPager.setCurrentItem does, and updates the indicator. */
    void setCurrentItem(int item);

    /** Listener that receives the page changes the indicator passes on. */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /** Redraws the indicator after the adapter's pages changed. */
    void notifyDataSetChanged();
}
