/*
 * Tabbed screen of client groups and categories. Each of the four tabs shows FragmentGroupList
 * over a different table. Every tab gets its own copy of mArgs with ARGS_BaseTable set to
 * tblClientGroup1, tblClientGroup2, tblClientCategory or tblClientType.
 */
package cz.zalnevia.magent.client

import cz.zalnevia.magent.copyWith
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentGroupList
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.sql.MADataSetLiveData

/**
 * Zobrazuje seznam skupin a kategorií zákazníků.
 */
class FragmentClientGroups : FragmentViewPager.ScrollableTabLayout<MADataSetLiveData>() {

	/**
	 * The standard empty command set is used, so the screen offers no list commands.
	 */
	override var mCommands: IntArray? = FragmentBase.stdCommandsEmpty
	override var mTitle: String? = "Skupiny zákazníků"

	init {
		// The settings come from the shared config object in the companion, assigned when the
		// fragment is constructed.
		settings = clientGroupsSettings
	}

	override fun onAddTabs() {
		mAdapter.setTabs(arrayListOf(
			TabInfo("Skupina1", FragmentGroupList::class.java, mArgs.copyWith("ARGS_BaseTable" to "tblClientGroup1")),
			TabInfo("Skupina2", FragmentGroupList::class.java, mArgs.copyWith("ARGS_BaseTable" to "tblClientGroup2")),
			TabInfo("Kategorie", FragmentGroupList::class.java, mArgs.copyWith("ARGS_BaseTable" to "tblClientCategory")),
			TabInfo("Typ", FragmentGroupList::class.java, mArgs.copyWith("ARGS_BaseTable" to "tblClientType"))
		))
	}

	companion object {
		val clientGroupsSettings = ModuleConfig(FragmentClientGroups::class.java)
	}
}
