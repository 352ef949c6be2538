/*
 * Hosts child fragments in a ViewPager, with an optional Material TabLayout, as tabs of one data
 * fragment. Subclasses supply tabs in onAddTabs, and the adapter's setTabs turns a TabInfo list
 * into TabHolder entries. The pager asks getItem, and TabHolder.fragment creates each child from
 * its class name and arguments. onPageSelected keeps mCurrentTabIndex, which currentFragment,
 * canMovePrev and canMoveNext read. Edit state, enabled state, commit and dataChanged are passed
 * on to the children. Selection requests in mArgs are used once in updateUI, and saveState stores
 * the visible tab under CURRENT_TAB for a later restore.
 */
package cz.zalnevia.magent.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.annotation.CallSuper
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import cz.zalnevia.magent.R
import cz.zalnevia.magent.arglSqlid
import cz.zalnevia.magent.copyArgs
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MADataSetLiveData
import cz.zalnevia.magent.sql.MATaskState
import java.lang.ref.WeakReference

abstract class FragmentViewPager<DATA: MADataSet<out DaoLiveData>>(layoutRes: Int = 0): FragmentData<DATA>(layoutRes), ViewPager.OnPageChangeListener, com.google.android.material.tabs.TabLayout.OnTabSelectedListener {

    companion object {
        const val SELECT_CLASS = "select_class"
        const val SELECT_TAB = "select_tab"
        const val CURRENT_TAB = "current_tab"

        //--- argsAndSelectTab ---
        fun getArgsAndSelectTab(sqlid: Long, tabClass: Class<*>?): Bundle = Bundle().apply {
            // Stores the row id under "sqlite_rowid" and, only when tabClass is not null, the
            // class name under the same key as SELECT_CLASS, which updateUI later reads to select
            // that tab.
            putLong("sqlite_rowid", sqlid)
            tabClass?.let { putString("select_class", it.name) }
        }

        /**
         * Index variant: updateUI passes the stored SELECT_TAB value straight to setCurrentItem,
         * with no range check here.
         */
        fun getArgsAndSelectTab(sqlid: Long, tabIndex: Int): Bundle = Bundle().apply {
            putLong("sqlite_rowid", sqlid)
            putInt("select_tab", tabIndex)
        }
    }

    /**
     * An mOrder of 0 or less makes setTabs derive an order of 10 times the tab's position.
     */
    open class TabInfo(var mTabName: String, var mTabClass: Class<*>, tabArgs: Bundle, var mOrder: Int = 0) {
        var mTabArgs: Bundle = tabArgs.copyArgs()
    }

    /**
     * Assigned in onCreateView, so any navigation call before the view exists throws for an
     * uninitialized lateinit.
     */
    lateinit var mViewPager: ViewPager
    lateinit var mAdapter: MyFragmentStatePagerAdapter
    /**
     * Null when the inflated layout has no view with id tab_layout, so every use goes through a
     * safe call.
     */
    var mTabLayout: com.google.android.material.tabs.TabLayout? = null

    //=== Abstract stuff ============================================
    abstract fun onAddTabs()


    /**
     * Uses the same layout as TabLayout, but after the base view is built it switches the tabs to
     * scrollable mode with fill gravity.
     */
    abstract class ScrollableTabLayout<DATA: MADataSet<out DaoLiveData>>
        : FragmentViewPager<DATA>(R.layout.fragment_view_pager_tab_layout)
    {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            return super.onCreateView(inflater, container, savedInstanceState)
                .also {
                    mTabLayout.also {
                        it?.tabMode = com.google.android.material.tabs.TabLayout.MODE_SCROLLABLE
                        it?.tabGravity = com.google.android.material.tabs.TabLayout.GRAVITY_FILL
                    }
                }

        }
    }

    abstract class TabLayout<DATA: MADataSet<out DaoLiveData>>
        : FragmentViewPager<DATA>(R.layout.fragment_view_pager_tab_layout)

    abstract class TabStrip<DATA: MADataSet<out DaoLiveData>>
        : FragmentViewPager<DATA>(R.layout.fragment_view_pager_tab_strip)

    abstract class TitleStrip<DATA: MADataSet<out DaoLiveData>>
        : FragmentViewPager<DATA>(R.layout.fragment_view_pager_title_strip), View.OnClickListener
    {
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            // Picks arrow icons that match the app theme; index 0 is the previous arrow and index
            // 1 the next arrow.
            val ib = if (MAgentApp.isThemeLight)
                arrayOf(R.drawable.navigation_prev_item_light, R.drawable.navigation_next_item_light)
            else
                arrayOf(R.drawable.navigation_prev_item_dark, R.drawable.navigation_next_item_dark)

            // A layout without one of these buttons is skipped, because findViewById then returns
            // null.
            listOf(R.id.prev, R.id.next).forEach { Id ->
                view.findViewById<ImageButton>(Id)?.also {
                    it.setImageResource(ib[if (Id == R.id.prev) 0 else 1])
                    it.setOnClickListener(this@TitleStrip)
                }
            }
        }

        // After the move, updateUI(true) refreshes the arrow enabled states.
        override fun onClick(v: View) {
            when (v.id) {
                R.id.prev -> movePrev()
                R.id.next -> moveNext()
            }
            updateUI(true)
        }

        // Button states follow the adapter index, not the enabled argument: with 3 tabs at index
        // 2, prev is enabled and next is disabled.
        override fun updateUI(enabled: Boolean) {
            super.updateUI(enabled)
            viewNN.findViewById<ImageButton>(R.id.prev)?.also {
                it.isEnabled = mAdapter.canMovePrev
            }
            viewNN.findViewById<ImageButton>(R.id.next)?.also {
                it.isEnabled = mAdapter.canMoveNext
            }
        }
    }
    //===============================================================



    //=== Overrides =================================================
    override val mDataClass: Class<DATA>? = MADataSetLiveData::class.java as Class<DATA>

    /**
     * Null unless the visible tab's fragment exists and is a FragmentRecyclerViewBase.
     */
    override val masterList: FragmentRecyclerViewBase<*>?
        get() = mAdapter.currentFragment as? FragmentRecyclerViewBase<*>

    override val isDetailVisible: Boolean = false

    /**
     * True when this fragment's own data changed or when any child still held by the adapter
     * reports changed data.
     */
    override val dataChanged: Boolean get() =
        super.dataChanged || mAdapter.dataChanged

    // The adapter is created before super.onCreate
    override fun onCreate(savedInstanceState: Bundle?) {
        mAdapter = MyFragmentStatePagerAdapter()
        super.onCreate(savedInstanceState)
    }

    @CallSuper
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A null view from super is an error. The adapter is set before setupWithViewPager so that
        // the tabs can take their titles from getPageTitle.
        return (super.onCreateView(inflater, container, savedInstanceState)
                ?: throw IllegalStateException("view must be not null")).also {
            mViewPager = it.findViewById(R.id.view_pager)
            mTabLayout = it.findViewById(R.id.tab_layout)
            mViewPager.adapter = mAdapter
            mTabLayout?.setupWithViewPager(mViewPager)
            mTabLayout?.addOnTabSelectedListener(this)
            mViewPager.addOnPageChangeListener(this)
        }
    }

    // If current tab is derived from FragmentRecyclerViewBase return
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (mAdapter.currentFragment !is FragmentRecyclerViewBase<*>)
            super.onCreateOptionsMenu(menu, inflater)
    }

    // Task state changed, tabs are added again
    override fun onChanged(value: MATaskState) {
        // Tabs are rebuilt before super handles the new state.
        onAddTabs()
        super.onChanged(value)
    }

    // Adds tabs again and keeps the class of the current tab selected
    fun reloadTabs() {
        // The class name is read before onAddTabs replaces the holders, so the same page is
        // selected again even if its index moves. A null name, as with no tabs, selects nothing.
        mAdapter.currentTabHolder?.mTabClass?.name.also {
            onAddTabs()
            selectTabByClass(it)
        }
    }

    // Selects the tab showing the fragment class of the given name
    fun selectTabByClass(clsName: String?) {
        clsName?.let {
            // getIndexOfClass returns -1 when no tab matches, and then the current page is left
            // unchanged.
            val idx = mAdapter.getIndexOfClass(it)
            if (idx >= 0) mViewPager.setCurrentItem(idx, true)
        }
    }

    @CallSuper
    override fun updateUI(enabled: Boolean) {
        super.updateUI(enabled)

        // Priority is SELECT_CLASS, then SELECT_TAB, then CURRENT_TAB, and only the first key
        // found is used. Each key is removed after use so it takes effect once. CURRENT_TAB is
        // applied only when enabled is true.
        if (mArgs.containsKey(SELECT_CLASS)) {
            selectTabByClass(mArgs.getString(SELECT_CLASS))
            mArgs.remove(SELECT_CLASS)
        } else if (mArgs.containsKey(SELECT_TAB)) {
            val idx = mArgs.getInt(SELECT_TAB)
            mViewPager.setCurrentItem(idx, true)
            mArgs.remove(SELECT_TAB)
        } else if (enabled && mArgs.containsKey(CURRENT_TAB)) {
            val idx = mArgs.getInt(CURRENT_TAB)
            mViewPager.setCurrentItem(idx, true)
            mArgs.remove(CURRENT_TAB)
        }
    }

    override fun onCommit(fCommit: Boolean) {
        super.onCommit(fCommit)
        // Children are committed after this fragment's own commit.
        mAdapter.onCommit(fCommit)
    }

    override var isEditable: Boolean
            get() = super.isEditable
            set(fEditable) {
                // Other tabs do not get the flag now; a tab gets mfEditable when it is selected,
                // in onPageSelected.
                super.isEditable = fEditable
                // Update only UI current tab
                mAdapter.currentFragment?.let {
                    it.isEditable = fEditable
                }
            }

    override var isEnabled: Boolean
            get() = super.isEnabled
            set(fEnabled) {
                super.isEnabled = fEnabled
                // Update only UI current tab
                mAdapter.currentFragment?.let {
                    it.isEnabled = fEnabled
                }
            }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible child reaches the resumed
     * state; neighbouring pages stay started.
     */
    inner class MyFragmentStatePagerAdapter
        : FragmentStatePagerAdapter(childFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
    {
        // Changed only by onPageSelected, and read by the navigation checks and currentTabHolder.
        internal var mCurrentTabIndex = 0

        // setTabs replaces this list as a whole when the tab set changes; otherwise it updates the
        // holders in place.
        internal var mTabs = ArrayList<TabHolder>()

        //=== TabHolder ============================================
        inner class TabHolder(val mIndex: Int, order: Int ,name: String, cls: Class<*>, args: Bundle)
            : TabInfo(name, cls, args, order)
        {
            // A weak reference, so a cleared entry makes the fragment getter create a new child.
            var mFragmentRef: WeakReference<FragmentBase<DATA>>? = null

            fun set(name: String, cls: Class<*>, args: Bundle) {
                // Builds a new Bundle from the given args instead of changing the previous
                // mTabArgs.
                mTabArgs = Bundle(args).apply {
                    putString("class", cls.toString())
                }
                mTabClass = cls
                mTabName = name
            }

            val fragment: FragmentBase<DATA> get() {
                // Returns the live child if one exists. Otherwise it creates one through the
                // parent manager's fragment factory from mTabClass.name, sets mTabIndex, records
                // the class name in the args and gives the child a copy of them.
                var fragment = mFragmentRef?.get()
                if (fragment == null) {
                    fragment = parentFragmentManager.fragmentFactory
                                    .instantiate(appCompatActivity.classLoader, mTabClass.name)
                            as FragmentBase<DATA>
                    fragment.mTabIndex = mIndex
                    mTabArgs.putSerializable("class", mTabClass.name)
                    fragment.arguments = mTabArgs.copyArgs()
                    mFragmentRef = WeakReference(fragment)
                }
                return fragment
            }
        }
        //===========================================================

        val dataChanged: Boolean get() {
            // Only children still referenced are checked, and the first changed data set ends the
            // scan with true.
            mTabs.forEach { holder ->
                holder.mFragmentRef?.get()?.also { fragment ->
                    val data = fragment.mData as? MADataSet<*>
                    if (data?.isChanged() == true) return true
                }
            }
            return false
        }

        val canMovePrev: Boolean get() = mCurrentTabIndex > 0

        // With no tabs, the bound is -1, so this is false.
        val canMoveNext: Boolean get() = mCurrentTabIndex < mTabs.size - 1

        val currentFragment: FragmentBase<*>? get() =
            currentTabHolder?.mFragmentRef?.get()

        // Null when the index is past the end, for example while the tab list is empty.
        val currentTabHolder: TabHolder? get() =
            if (mCurrentTabIndex < mTabs.size) mTabs[mCurrentTabIndex] else null


        fun removeAll() {
            // Goes from the last tab to the first, destroying each live child and clearing its
            // reference. The holders themselves stay in mTabs.
            for (i in mTabs.size - 1 downTo 0) {
                mTabs[i].apply {
                    mFragmentRef?.get()?.let {
                        destroyItem(mViewPager, i, it)
                        mFragmentRef = null
                    }
                }
            }
        }

        fun getIndexOfClass(name: String?): Int {
            for (tab in mTabs) {
                // Returns the first match. mIndex equals the list position because setTabs numbers
                // holders by position.
                if (tab.mTabClass.name == name)
                    return tab.mIndex
            }
            return -1
        }

        // Keeps a reference to the fragment created or restored by the pager
        @Suppress("UNCHECKED_CAST")
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // super may hand back a child restored by the fragment manager rather than one from
            // getItem, so the reference is recorded here for every case.
            val fragment = super.instantiateItem(container, position) as FragmentBase<DATA>
            mTabs[position].mFragmentRef = WeakReference(fragment)
            return fragment
        }

        override fun getItem(position: Int): FragmentBase<*> = mTabs[position].fragment

        override fun getCount(): Int = mTabs.size

        override fun getPageTitle(position: Int): CharSequence {
            return mTabs[position].mTabName
        }

        fun setTabs(array: ArrayList<TabInfo>) {
            // The tab set counts as changed when the sizes differ or any position has a different
            // class or name. A changed argument bundle alone does not count.
            var fChanged = mTabs.size != array.size
            if (!fChanged)
                array.forEachIndexed { i, tab ->
                    mTabs[i].let { // TabHolder
                        if (it.mTabClass != tab.mTabClass || it.mTabName != tab.mTabName)
                            fChanged = true
                    }
                }
            if (fChanged) {
                // Order example: a tab at position 2 with mOrder 0 gets 20, and one with mOrder 5
                // keeps 5.
                val tabHolders = ArrayList<TabHolder>(array.size)
                array.forEachIndexed { idx, tabInfo ->
                    tabHolders.add(TabHolder(idx,
                        if (tabInfo.mOrder > 0) tabInfo.mOrder else (10 * idx),
                        tabInfo.mTabName, tabInfo.mTabClass, Bundle(tabInfo.mTabArgs)))
                }
                mTabs = tabHolders
                // Setting the adapter again makes the ViewPager drop its pages and build them from
                // the new holders.
                mViewPager.adapter = this
            }
            else // Optimalization - update tabs args only.
                array.forEachIndexed { i, tab ->
                    mTabs[i].let { holder ->
                        holder.set(tab.mTabName, tab.mTabClass, tab.mTabArgs)
                        // Only live children whose row id changed are rebound: their observers are
                        // removed, their args are replaced, and they reload only if they have a
                        // data class and are resumed.
                        holder.mFragmentRef?.get()?.let { fragment ->
                            if (fragment.mArgs.arglSqlid != tab.mTabArgs.arglSqlid) {
                                if (fragment is FragmentData<*>) {
                                    fragment.removeObservers(this@FragmentViewPager)
                                }
                                fragment.initArgs(tab.mTabArgs)
                                if (fragment.mDataClass != null && fragment.isResumed) {
                                    fragment.reloadContent(null)
                                }
                            }
                        }
                    }
                }
        }


        // Children that share this fragment's mData are skipped, so that one data set is not
        // committed twice.
        fun onCommit(fCommit: Boolean) {
            mTabs.forEach { holder ->
                holder.mFragmentRef?.get()?.let { fragment ->
                    if (fragment is FragmentData<*> && mData != fragment.mData)
                        fragment.onCommit(fCommit)
                }
            }
        }
    }

    //=== Navigation ===============================================
    fun moveNext() {
        // Moving forward first validates the visible child with CMD_SAVE and moves only in the
        // callback. No move happens while currentFragment is null. movePrev moves without
        // validation.
        if (mAdapter.canMoveNext) {
            mAdapter.currentFragment?.validate(MAgentApp.CMD_SAVE) { _, _ ->
                moveTo(mAdapter.mCurrentTabIndex + 1, true)
            }
        }
    }

    fun movePrev() {
        if (mAdapter.canMovePrev)
            moveTo(mAdapter.mCurrentTabIndex - 1, true)
    }

    fun moveTo(tab: Int, smooth: Boolean) {
        // An index outside the tab range is ignored.
        if (tab in 0 until mAdapter.mTabs.size)
            mViewPager.setCurrentItem(tab, smooth)
    }
    //===============================================================

    //=== Overrides =================================================
    override fun onTabSelected(tab: com.google.android.material.tabs.TabLayout.Tab?) {}
    override fun onTabUnselected(tab: com.google.android.material.tabs.TabLayout.Tab?) {}
    override fun onTabReselected(tab: com.google.android.material.tabs.TabLayout.Tab?) {}

    override fun onPageScrollStateChanged(state: Int) {
        MAgentApp.nop()
    }
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        // The range check ignores positions outside the current tab list. The new current child
        // then gets the stored editable flag.
        if (position in 0..(mAdapter.mTabs.size-1)) {
            mAdapter.mCurrentTabIndex = position
            // Apply editable.
            mAdapter.currentFragment?.isEditable = mfEditable
        }
    }
    //===============================================================

    override fun saveState() {
        // save visible tab
        mArgs.putInt(CURRENT_TAB, mAdapter.mCurrentTabIndex)
        // The index is stored before super.saveState runs, so a later updateUI(true) can select
        // this tab again.
        super.saveState()
    }
}
