/*
 * Hosts a set of child tab fragments in a ViewPager2, with either a TabLayout, a tab or title
 * strip, or prev/next buttons chosen by the nested layout subclasses. Subclasses register tabs in
 * onAddTabs, which runs on the first task-state change while the adapter is empty; commitTabs then
 * sorts the tabs and publishes them. The page-change callback keeps the adapter's current index in
 * step with the pager. saveState stores that index in mArgs and updateUI restores it, but a
 * pending SELECT_TAB request takes precedence. Commit calls, and editable and enabled changes, are
 * passed on from the host to the tab fragments.
 */
package cz.zalnevia.magent.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import cz.zalnevia.magent.R
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MADataSetLiveData
import cz.zalnevia.magent.sql.MATaskState

abstract class FragmentViewPager2<DATA : MADataSet<out DaoLiveData>> (layoutId: Int) : FragmentData<DATA>(layoutId) {

    /**
     * Tab fragments are made by the parent fragment manager's factory and hosted by the activity
     * returned by getAppCompatActivity.
     */
    inner class FragmentViewPagerAdapter : FragmentStateAdapter(getAppCompatActivity(this@FragmentViewPager2)) {

        /**
         * Pager position into the sorted mTabs list; only the page-change callback writes it.
         */
        internal var mCurrentTab: Int = 0

        /**
         * mIndex is the insertion position and mOrder the sort key, so after sorting these can
         * differ from the pager position: with A added at order 20 and then B at order 5, B shows
         * first but keeps mIndex 1.
         */
        inner class TabInfo(val mIndex: Int, val mOrder: Int, val mName: String, val mTabClass: Class<*>, val mTabArgs: Bundle) {
            var mFragment: FragmentBase<DATA>? = null

            // Created lazily on first request and cached for the tab
            val fragment: FragmentBase<DATA> get() {
                if (mFragment == null) {
                    // The tab class is looked up by name through the activity's class loader and
                    // cast without a check, so it must extend FragmentBase.
                    mFragment = parentFragmentManager.fragmentFactory.instantiate(getAppCompatActivity(this@FragmentViewPager2).classLoader, mTabClass.name) as FragmentBase<DATA>
                    mFragment!!.mTabIndex = mIndex
                    mFragment!!.arguments = mTabArgs
                }
                return mFragment!!
            }
        }

        internal var mTabs: ArrayList<TabInfo> = ArrayList()

        override fun createFragment(position: Int): Fragment {
            // Returns the TabInfo's cached instance, creating it on the first request.
            return mTabs[position].fragment
        }

        override fun getItemCount(): Int {
            return mTabs.size
        }

        val canMovePrev get() = mCurrentTab > 0
        /**
         * With no tabs, size - 1 is -1, so both this and canMovePrev are false.
         */
        val canMoveNext get() = mCurrentTab < mTabs.size - 1

        /**
         * Reads mFragment rather than the fragment property, so a tab that has not been created
         * yet gives null instead of being instantiated.
         */
        val currentFragment: FragmentBase<*>? get() = if (mCurrentTab < mTabs.size) mTabs[mCurrentTab].mFragment else null
        /**
         * Tabs whose fragment has not been created count as unchanged.
         */
        val dataChanged: Boolean get() = mTabs.any { it.mFragment?.mData?.isChanged() ?: false }

        fun addTab(name: String, cls: Class<*>, args: Bundle) {
            // Unordered tabs get order size * 10; the third tab added gets 20. The arguments are
            // copied, so later changes to args do not reach the tab.
            val tb = TabInfo(mTabs.size, mTabs.size * 10, name, cls, Bundle(args))
            mTabs.add(tb)
        }

        // The tab order comes from the settings; a negative value hides the tab
        fun addTabOrdered(name: String, cls: Class<*>, args: Bundle, settingsKey: String) {
            Settings.getInt(settingsKey).ifnull().let {
                if (it >= 0) {
                    val tb = TabInfo(mTabs.size, it, name, cls, Bundle(args))
                    mTabs.add(tb)
                }
            }
        }

        // Sorts the tabs by order, then by name
        fun commitTabs() {
            // Orders are compared by subtraction and names break ties: two tabs at order 10 named
            // "B" and "A" end up as A, then B.
            mTabs.sortWith { tb0, tb1 -> if (tb0.mOrder - tb1.mOrder != 0) tb0.mOrder - tb1.mOrder else tb0.mName.compareTo(tb1.mName) }
            // Needed for the pager to rebuild its pages from the newly sorted list.
            notifyDataSetChanged()
        }

        // Commits only tab fragments holding their own data set
        fun onCommit(fCommit: Boolean) {
            mTabs.forEach { tb -> tb.mFragment?.let {
                // Tabs sharing the host's data set are skipped, because the host's own onCommit
                // has already passed that data set to super.onCommit.
                if (it is FragmentData<*> && mData != it.mData) {
                    it.onCommit(fCommit)
                }
            } }
        }
    }

    companion object {
        const val SELECT_TAB = "select_tab"
        const val CURRENT_TAB = "current_tab"

        /**
         * Builds the arguments to open a record by row id with a given tab preselected; the result
         * is never null.
         */
        fun getArgsAndSelectTab(sqlid: Long, tabIndex: Int): Bundle? {
            val args = Bundle()

            args.putLong("sqlite_rowid", sqlid)
            args.putInt(SELECT_TAB, tabIndex)

            return args
        }
    }

    lateinit var mViewPager: ViewPager2
    lateinit var mAdapter: FragmentViewPagerAdapter
    var mTabLayout: com.google.android.material.tabs.TabLayout? = null

    /**
     * Unchecked cast; each subclass gets the MADataSetLiveData class whatever DATA is.
     */
    override val mDataClass: Class<DATA>? = MADataSetLiveData::class.java as Class<DATA>

    override val dataChanged: Boolean get() = super.dataChanged || mAdapter.dataChanged

    /**
     * The lateinit adapter is created before super.onCreate, so it is set before any later
     * override reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        mAdapter = FragmentViewPagerAdapter()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // The inflated layout must contain view_pager; a null view throws here.
        mViewPager = view!!.findViewById(R.id.view_pager) as ViewPager2
        mViewPager.adapter = mAdapter
        // Keeps mCurrentTab correct for swipes as well as for programmatic moves.
        mViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                mAdapter.mCurrentTab = position
            }
        })

        // When the layout has a tab_layout, the mediator labels each tab with its name, in sorted
        // order.
        view.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout)?.let {
            mTabLayout = it
            TabLayoutMediator(it, mViewPager) { tab, position -> tab.text = mAdapter.mTabs[position].mName }.attach()
        }

        return view
    }

    protected abstract fun onAddTabs()

    override fun onChanged(value: MATaskState) {
        // Tabs are built only once. If onAddTabs adds none, or every ordered tab is hidden, it
        // runs again on the next change.
        if (mAdapter.itemCount == 0) {
            onAddTabs()
            mAdapter.commitTabs()
        }

        super.onChanged(value)
    }

    override fun updateUI(fForefront: Boolean) {
        super.updateUI(fForefront)

        // SELECT_TAB always wins, while CURRENT_TAB applies only on a forefront update. Each key
        // is removed after use so it moves the pager once. With both keys present, SELECT_TAB is
        // applied and CURRENT_TAB waits for a later forefront update.
        mArgs.let { args ->
            when {
                args.containsKey(SELECT_TAB) -> {
                    args.getInt(SELECT_TAB).let {
                        mViewPager.setCurrentItem(it, true)
                        args.remove(SELECT_TAB)
                    }
                }
                fForefront and args.containsKey(CURRENT_TAB) -> {
                    args.getInt(CURRENT_TAB).let {
                        mViewPager.setCurrentItem(it, true)
                        args.remove(CURRENT_TAB)
                    }
                }
            }
        }
    }

    override fun onCommit(fCommit: Boolean) {
        super.onCommit(fCommit)

        mAdapter.onCommit(fCommit)
    }

    override var isEditable: Boolean
        get() = super.isEditable
        set(fEditable) {
            super.isEditable = fEditable

            // Only the tab currently shown receives the flag, and only if its fragment already
            // exists.
            mAdapter.currentFragment?.isEditable = fEditable
        }

    override var isEnabled: Boolean
        get() = super.isEnabled
        set(fEnabled) {
            super.isEnabled = fEnabled

            mAdapter.currentFragment?.isEnabled = fEnabled
        }

    fun moveNext() {
        if (mAdapter.canMoveNext)
            // setCurrentItem fires onPageSelected, which updates mCurrentTab.
            mViewPager.setCurrentItem(mAdapter.mCurrentTab + 1, true)
    }

    fun movePrev() {
        if (mAdapter.canMovePrev)
            mViewPager.setCurrentItem(mAdapter.mCurrentTab - 1, true)
    }

    override fun saveState() {
        // Restored by updateUI on the next forefront update.
        mArgs.putInt(CURRENT_TAB, mAdapter.mCurrentTab)

        super.saveState()
    }

    abstract class TabLayout<DATA : MADataSet<out DaoLiveData>> : FragmentViewPager2<DATA>(R.layout.fragment_view_pager2_tab_layout)

    abstract class ScrollableTabLayout<DATA : MADataSet<out DaoLiveData>> : FragmentViewPager2<DATA>(R.layout.fragment_view_pager2_tab_layout) {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = super.onCreateView(inflater, container, savedInstanceState)

            // Runs after the base class has found the TabLayout; it does nothing when the layout
            // lacks one.
            mTabLayout?.tabMode = com.google.android.material.tabs.TabLayout.MODE_SCROLLABLE
            mTabLayout?.tabGravity = com.google.android.material.tabs.TabLayout.GRAVITY_FILL

            return view
        }
    }

    abstract class TabStrip<DATA : MADataSet<out DaoLiveData>> : FragmentViewPager2<DATA>(R.layout.fragment_view_pager2_tab_strip)

    abstract class TitleStrip<DATA : MADataSet<out DaoLiveData>> : FragmentViewPager2<DATA>(R.layout.fragment_view_pager2_title_strip), View.OnClickListener {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = super.onCreateView(inflater, container, savedInstanceState)
            // The icon pair is indexed the same way as the button id list below: 0 is prev and 1
            // is next.
            val iid = when {
                MAgentApp.isThemeLight -> arrayOf<Int>(R.drawable.navigation_prev_item_light, R.drawable.navigation_next_item_light)
                else -> arrayOf<Int>(R.drawable.navigation_prev_item_dark, R.drawable.navigation_next_item_dark)
            }

            listOf(R.id.prev, R.id.next).forEachIndexed { i, id ->
                view?.let {
                    it.findViewById<ImageButton>(id).let {
                        it?.setImageResource(iid[i])
                        it?.setOnClickListener(this)
                    }
                }
            }

            return view
        }

        override fun updateUI(fForefront: Boolean) {
            super.updateUI(fForefront)

            // On the first tab prev is disabled, and on the last tab next is disabled.
            viewNN.findViewById<ImageButton>(R.id.prev)?.isEnabled = mAdapter.canMovePrev
            viewNN.findViewById<ImageButton>(R.id.next)?.isEnabled = mAdapter.canMoveNext
        }

        override fun onClick(v: View) {
            when (v.id) {
                R.id.prev -> movePrev()
                R.id.next -> moveNext()
            }
            // Refreshes the button states after a move; passing true also lets a pending
            // CURRENT_TAB apply.
            updateUI(true)
        }
    }
}
