/*
 * Hosts a ViewPager of child fragments described by a tab list, with an optional TabLayout showing
 * their titles. When data arrives, onChanged calls onAddTabs before the base handling; the adapter
 * then creates each child lazily through the fragment factory. The adapter's mCurrentTab, updated
 * on page selection, decides which child gets the editable and enabled flags, the options menu and
 * navigation. mAdapter must exist before super.onCreate, and the pager is wired in onCreateView.
 * The nested subclasses only choose a layout and its controls.
 */
package cz.zalnevia.magent.fragmentnew

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import cz.zalnevia.magent.R
import cz.zalnevia.magent.copyArgs
import cz.zalnevia.magent.getArglSqlid
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MADataSetEmpty

abstract class FragmentViewPagerNew<DATA:MADataSet<out DaoLiveData>> (layoutRes: Int=0) :
        FragmentDataNew<DATA>(layoutRes),
        ViewPager.OnPageChangeListener, com.google.android.material.tabs.TabLayout.OnTabSelectedListener {

    /**
     * Unchecked cast: by default the host binds the empty data set class.
     */
    override val mDataClass:Class<DATA>? = MADataSetEmpty::class.java as Class<DATA>
    /**
     * The host counts as changed if its own data changed or any instantiated child's data changed.
     */
    override val dataChanged get() = super.dataChanged || mAdapter.dataChanged

    var mTabLayout   :com.google.android.material.tabs.TabLayout?=null
    lateinit var mViewPager  :ViewPager
    lateinit var mAdapter    :MyFragmentStatePagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // mAdapter is assigned before super.onCreate, so the dataChanged, isEditable, isEnabled
        // and onChanged overrides can read this lateinit if the base onCreate reaches them.
        mAdapter = MyFragmentStatePagerAdapter()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):View {
        // The base inflates layoutRes; a missing view fails here because the pager lookups below
        // need it.
        val ret = super.onCreateView(inflater, container, savedInstanceState) ?: throw IllegalStateException("view must be not null")
        mViewPager = ret.findViewById<ViewPager>(R.id.view_pager)
        // Nullable because the strip layouts may have no tab layout.
        mTabLayout = ret.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout)
        mViewPager.adapter = mAdapter
        // Tab titles come from the adapter's getPageTitle.
        mTabLayout?.setupWithViewPager(mViewPager)
        mTabLayout?.addOnTabSelectedListener(this)
        mViewPager.addOnPageChangeListener(this)
        return ret
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu:Menu, inflater: MenuInflater) {
        // While the visible child is a recycler fragment, the host adds no menu items of its own.
        if (mAdapter.currentFragment !is FragmentRecyclerViewBase<*>) {
            super.onCreateOptionsMenu(menu, inflater)
        }
    }

    override fun onChanged(data:DATA) {
        // Tabs are refreshed before the base reacts to the new data.
        onAddTabs()
        super.onChanged(data)
    }

    override fun updateUI(enabled:Boolean) {
            super.updateUI(enabled)
        // SELECT_TAB applies even when disabled and wins over CURRENT_TAB, which saveState writes
        // and which is applied only when enabled. Either key is removed after use, so each jump
        // happens once.
        if (mArgs.containsKey(SELECT_TAB)) {
            val tab = mArgs.getInt(SELECT_TAB)
            mViewPager.setCurrentItem(tab, true)
            mArgs.remove(SELECT_TAB)
        } else if (enabled && mArgs.containsKey(CURRENT_TAB)) {
            val tab = mArgs.getInt(CURRENT_TAB)
            mViewPager.setCurrentItem(tab, true)
            mArgs.remove(CURRENT_TAB)
        }
    }

    override fun onCommit(fCommit: Boolean) {
        super.onCommit(fCommit)
        mAdapter.onCommit(fCommit)
    }

    override var isEditable
        get() = super.isEditable
        set(value) {
            super.isEditable = value
            // Only the visible child gets the flag here; onPageSelected gives a newly shown child
            // the current editable state.
            mAdapter.currentFragment?.isEditable = value
        }

    override var isEnabled
        get() = super.isEnabled
        set(value) {
            super.isEnabled = value
            mAdapter.currentFragment?.isEnabled = value
        }

    fun moveNext() {
        if (mAdapter.canMoveNext) {
            // The move runs inside the callback of the current child's validate; with no current
            // child nothing moves. Both callback arguments are ignored.
            mAdapter.currentFragment?.validate(12, { _: Int, _: Boolean ->
                moveTo(mAdapter.mCurrentTab + 1, true)
            })
        }
    }

    fun movePrev() {
        if (mAdapter.canMovePrev) {
            moveTo(mAdapter.mCurrentTab - 1, true)
        }
    }

    fun moveTo(tab:Int, smooth:Boolean) {
        val count = mAdapter.mTabs.size
        // Negative indexes are ignored.
        if (tab >= 0 && count >= tab)
            mViewPager.setCurrentItem(tab, smooth)
    }

    override fun onPageScrolled(position:Int, positionOffset:Float , positionOffsetPixels:Int) {}
    override fun onPageScrollStateChanged(state:Int) = MAgentApp.nop()
    override fun onTabSelected  (tab:com.google.android.material.tabs.TabLayout.Tab) {}
    override fun onTabUnselected(tab:com.google.android.material.tabs.TabLayout.Tab) {}
    override fun onTabReselected(tab:com.google.android.material.tabs.TabLayout.Tab) {}

    override fun onPageSelected(tab:Int) {
        val count = mAdapter.mTabs.size
        // The range check keeps mCurrentTab a valid index into mTabs.
        if (tab >= 0 && count > tab) {
            mAdapter.mCurrentTab = tab
            mAdapter.currentFragment?.isEditable = mfEditable
        }
    }

    override fun saveState() {
        // Written before the base save, so updateUI can restore this position later when enabled.
        mArgs.putInt(CURRENT_TAB, mAdapter.mCurrentTab)
        super.saveState()
    }

    abstract fun onAddTabs()

    /**
     * Tab description passed to setTabs; mOrder 0 means the order is derived from the position.
     */
    open class TabInfo(var mTabName:String, var mTabClass:Class<*>, var mTabArgs:Bundle, var mOrder:Int=0)

    /**
     * Uses the child fragment manager; with this behavior only the visible page is resumed.
     */
    inner class MyFragmentStatePagerAdapter:FragmentStatePagerAdapter(childFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        internal var mTabs = ArrayList<TabHolder>()
        internal var mCurrentTab: Int = 0

        // Tabs whose fragment has not been created yet are not counted.
        val dataChanged get() = mTabs.find { tab -> tab.mFragment?.mData?.isChanged == true } != null

        val canMovePrev get() = mCurrentTab > 0
        val canMoveNext get() = mCurrentTab < mTabs.size - 1

        val currentFragment:FragmentBaseNew<*>?
                get() = if (mCurrentTab < mTabs.size) mTabs[mCurrentTab].mFragment else null

        inner class TabHolder(val mIndex:Int, order:Int, name:String, cls:Class<*>, args:Bundle) :
                TabInfo(name, cls, args, order) {

               /**
                * The fragment is created once per holder by class name. It gets the tab index and
                * a copy of the args, with the class name stored under "class".
                */
               fun getFragment():FragmentBaseNew<DATA> {
                    if (mFragment == null) {
                        mFragment = parentFragmentManager.fragmentFactory.instantiate(getAppCompatActivity().classLoader, mTabClass.name) as FragmentBaseNew<DATA>
                        mFragment?.setMTabIndex(mIndex)
                        mTabArgs.putSerializable("class", mTabClass.name)
                        mFragment?.arguments = mTabArgs.copyArgs()
                    }
                    return mFragment as FragmentBaseNew<DATA>
                }

            var mFragment: FragmentBaseNew<DATA>? = null

            /**
             * Replaces the args with a copy tagged with the class under "class"; an existing
             * mFragment is kept.
             */
            fun set(name:String, cls:Class<*>, args:Bundle)  {
                val bnew = Bundle(args)
                bnew.putString("class", cls.toString())
                mTabArgs = bnew
                mTabClass = cls
                mTabName  = name
            }

        }

        fun removeAll() {
            // Runs from last to first and clears each reference, so a later getFragment creates a
            // new fragment.
            for (i in (mTabs.size - 1) downTo 0) {
                val tab = mTabs[i]
                if (tab.mFragment != null) {
                    destroyItem(mViewPager, i, tab.mFragment as Any)
                    tab.mFragment = null
                }
            }
        }

        override fun instantiateItem(container:ViewGroup, position:Int):Any {
            // super may return a fragment that the FragmentManager restored instead of one built
            // by getItem. The holder adopts it only if it has none.
            val fragment = super.instantiateItem(container, position) as FragmentBaseNew<DATA>
            val tabHolder = mTabs[position]
            if (tabHolder.mFragment == null)
                tabHolder.mFragment = fragment
            return fragment
        }

        override fun getItem(position:Int):FragmentBaseNew<*> = mTabs[position].getFragment()
        override fun getCount()                              = mTabs.size
        override fun getPageTitle(position:Int):CharSequence  = mTabs[position].mTabName

        // Rebuilds all tabs when their count, classes or names differ; otherwise only updates args of existing tabs
        fun setTabs(array:ArrayList<TabInfo>) {
            // Example: current tabs [A,B] and new [A,C] differ in class, so the tabs are rebuilt;
            // equal classes and names keep the fragments and only their args change.
            var populate  = mTabs.size != array.size
            if (!populate) array.forEachIndexed { i, it ->
                if (!populate) {
                    mTabs[i].apply {
                        populate = mTabClass != it.mTabClass || mTabName != it.mTabName }
                }
            }
            if (populate) {
                val bundle = ArrayList<TabHolder>(array.size)
                array.forEachIndexed { i, it ->
                    val tab = TabHolder(i, if (it.mOrder > 0) it.mOrder else i*10, it.mTabName, it.mTabClass, Bundle(it.mTabArgs))
                    bundle.add(tab)
                }
                mTabs = bundle
                // Setting the adapter again makes the ViewPager drop its pages and ask for them
                // anew.
                mViewPager.setAdapter(this)
            } else for (i in 0 until array.size) {
                val tab   = mTabs[i]
                val saved = tab.mFragment?.mArgs
                // Compares the sqlid in the fragment's current args with the one in the new args.
                val fnew  = saved?.getArglSqlid() != array[i].mTabArgs.getArglSqlid()
                tab.set(array[i].mTabName, array[i].mTabClass, array[i].mTabArgs)
                if (fnew) {
                    (tab.mFragment as? FragmentDataNew<*>)?.removeObservers(this@FragmentViewPagerNew)
                    tab.mFragment?.let { fragment ->
                        fragment.initArgs(tab.mTabArgs)
                        if (fragment.mDataClass != null) {
                            // A fragment that is not resumed keeps the new args without reloading
                            // now.
                            if (fragment.isResumed) {
                                fragment.reloadContent()
                            }
                        }
                    }
                }
            }
        }

        fun onCommit(fCommit: Boolean) {
            mTabs.forEach {
                val fragm = it.mFragment
                if (fragm != null && fragm is FragmentDataNew<*>) {
                    // Children that share the host's data object are skipped, leaving that object
                    // to the host's own super.onCommit.
                    if (this@FragmentViewPagerNew.mData != fragm.mData) {
                        fragm.onCommit(fCommit)
                    }
                }
            }
        }
    }

    /**
     * These variants differ only in the layout they inflate.
     */
    abstract class TabLayout<DATA:MADataSet<out DaoLiveData>> :
            FragmentViewPagerNew<DATA>(R.layout.fragment_view_pager_tab_layout)
    abstract class TabStrip<DATA:MADataSet<out DaoLiveData>> :
            FragmentViewPagerNew<DATA>(R.layout.fragment_view_pager_tab_strip)

    abstract class TitleStrip<DATA:MADataSet<out DaoLiveData>> :
            FragmentViewPagerNew<DATA>(R.layout.fragment_view_pager_title_strip), View.OnClickListener {

        override fun onViewCreated(view:View, savedInstanceState:Bundle?) {
            // Index 0 is the prev icon and 1 the next icon, for the light or dark theme.
            val drawables = if (MAgentApp.isThemeLight)
                arrayOf(R.drawable.navigation_prev_item_light, R.drawable.navigation_next_item_light)
            else arrayOf(R.drawable.navigation_prev_item_dark, R.drawable.navigation_next_item_dark)
            for (btnid in listOf(R.id.prev, R.id.next)) {
                val btn = view.findViewById<ImageButton>(btnid)
                // A layout without one of the buttons simply skips it.
                if (btn != null) {
                    btn.setImageResource(drawables[if (btnid == R.id.prev) 0 else 1])
                    btn.setOnClickListener(this)
                }
            }
        }

        override fun onClick(v:View) {
            when (v.id) {
                R.id.prev ->  movePrev()
                R.id.next ->  moveNext()
            }
            // Refreshes the button states after a move request.
            updateUI(true)
        }

        override fun updateUI(enabled:Boolean) {
            super.updateUI(enabled)
            // With three tabs at index 2, canMoveNext is 2 < 2, false, so next is disabled; prev
            // is disabled at index 0.
            getViewNN().findViewById<ImageButton>(R.id.prev)?.let{ it.isEnabled = mAdapter.canMovePrev }
            getViewNN().findViewById<ImageButton>(R.id.next)?.let{ it.isEnabled = mAdapter.canMoveNext }
        }

    }

    abstract class ScrollableTabLayout<DATA:MADataSet<out DaoLiveData>> :
            FragmentViewPagerNew<DATA>(R.layout.fragment_view_pager_tab_layout) {

        override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):View {
            val view = super.onCreateView(inflater, container, savedInstanceState) as View
            // Scrollable mode lets tabs extend beyond the screen width.
            mTabLayout?.setTabMode(com.google.android.material.tabs.TabLayout.MODE_SCROLLABLE)
            mTabLayout?.setTabGravity(com.google.android.material.tabs.TabLayout.GRAVITY_FILL)
            return view
        }
    }

    companion object {
        const val CURRENT_TAB = "current_tab"
        const val SELECT_TAB  = "select_tab"
        /**
         * Builds new args holding the row id and the tab that updateUI selects once.
         */
        fun getArgsAndSelectTab(sqlid:Long, tabIndex:Int) = Bundle().also {
            it.putLong("sqlite_rowid", sqlid)
            it.putInt(SELECT_TAB, tabIndex)
        }
        /**
         * Changes and returns the given bundle itself, not a copy.
         */
        fun getArgsAndSelectTab(args:Bundle, tabIndex:Int) = args.also { it.putInt(SELECT_TAB, tabIndex) }
    }

}
