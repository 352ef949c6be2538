/*
 * Top-level tabbed screen grouping four list fragments: price lists, discounts, actions and client
 * actions. It has no data set of its own (MADataSetEmpty) and no commands, and it hands its own
 * mArgs unchanged to every tab.
 */
package cz.zalnevia.magent.price

import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew
import cz.zalnevia.magent.sql.MADataSetEmpty

class FragmentPriceListsNew : FragmentViewPagerNew.TabLayout<MADataSetEmpty>() {
    override var mCommands = FragmentBaseNew.stdCommandsEmpty

    override fun onAddTabs() {
        mAdapter.setTabs(arrayListOf(
                FragmentViewPagerNew.TabInfo("Ceníky", FragmentPriceListNew::class.java, mArgs),
                FragmentViewPagerNew.TabInfo("Slevy", FragmentDiscountListNew::class.java, mArgs),
                FragmentViewPagerNew.TabInfo("Akce", FragmentActionListNew::class.java, mArgs),
                FragmentViewPagerNew.TabInfo("Akce na\nzákazníky", FragmentClientActionList::class.java, mArgs)
        ))
    }

}
