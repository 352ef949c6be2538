/*
 * Shows the four product group tables as tabs, each one a FragmentGroupList whose ARGS_BaseTable
 * names one of tblProductGroup1 to tblProductGroup4. The shared ModuleConfig from the companion is
 * assigned in init, before any lifecycle callback runs.
 */
package cz.zalnevia.magent.product

import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.copyWith
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentGroupList
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.sql.MADataSetLiveData

class FragmentProductGroups : FragmentViewPager.ScrollableTabLayout<MADataSetLiveData>() {
    override var mCommands: IntArray? = FragmentBase.stdCommandsEmpty
    override var mTitle: String? = "Skupiny produktů"
    companion object {
        val productGroupsSettings = ModuleConfig(FragmentProductGroups::class.java)
    }
    init {
        settings = productGroupsSettings
    }

    /**
     * Tab order follows the group number, so Skupina1 lists tblProductGroup1, the table the
     * classification tab reads for Group1.
     */
    override fun onAddTabs() {
        mAdapter.setTabs(arrayListOf(
                FragmentViewPager.TabInfo("Skupina1",FragmentGroupList::class.java,mArgs.copyWith("ARGS_BaseTable" to "tblProductGroup1")),
                FragmentViewPager.TabInfo("Skupina2",FragmentGroupList::class.java,mArgs.copyWith("ARGS_BaseTable" to "tblProductGroup2")),
                FragmentViewPager.TabInfo("Skupina3",FragmentGroupList::class.java,mArgs.copyWith("ARGS_BaseTable" to "tblProductGroup3")),
                FragmentViewPager.TabInfo("Skupina4",FragmentGroupList::class.java,mArgs.copyWith("ARGS_BaseTable" to "tblProductGroup4"))
        ))
    }
}
