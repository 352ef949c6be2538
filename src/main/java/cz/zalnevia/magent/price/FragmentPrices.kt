/*
 * Shows the price module as a tab pager of four list fragments, all built with the same mArgs. It
 * also exposes a ModuleConfig that pairs this fragment class with a form path string.
 */
package cz.zalnevia.magent.price

import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.sql.MADataSetLiveData

class FragmentPrices : FragmentViewPager.TabLayout<MADataSetLiveData>() {

    override var mTitle: String? = "Ceníky"
    override var mCommands: IntArray? = FragmentBase.stdCommandsEmpty

    override fun onAddTabs() {
        mAdapter.setTabs(
            arrayListOf(
                FragmentViewPager.TabInfo("Ceníky", FragmentPriceLists::class.java, mArgs),
                FragmentViewPager.TabInfo("Slevy", FragmentDiscountList::class.java, mArgs),
                FragmentViewPager.TabInfo("Akce", FragmentActionList::class.java, mArgs),
                FragmentViewPager.TabInfo("Akce na\nzákazníky", FragmentClientActionList::class.java, mArgs)
            )
        )
    }

    companion object {
        /**
         * Kept in the companion so the config can be read without an instance of the fragment.
         */
        val priceListConfig = ModuleConfig(FragmentPrices::class.java, "Forms\\main_frame\\FormAccess10")
    }
}
