/*
 * Builds a settings screen with two tabs, each a list fragment backed by its own query controller
 * over one table. The outer fragment points settings at the shared companion ModuleConfig when it
 * is built, and fills the pager adapter in onAddTabs, passing the same mArgs to both tabs. Each
 * list class only names its controller through mDataClass. The controller supplies the table, a
 * select that maps columns to _id and _textN aliases, and the sort and search descriptors.
 */
package cz.zalnevia.magent.visit

import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.order.DaoDeliveryType
import cz.zalnevia.magent.sql.MADataSetLiveData
import cz.zalnevia.magent.sql.MAQueryController

class FragmentVisitSettings : FragmentViewPager.ScrollableTabLayout<MADataSetLiveData>() {

    init { settings = visitSettings }

    override var mCommands: IntArray? = FragmentBase.stdCommandsEmpty

    override var mTitle: String? = "Nastavení návštěv"

    override fun onAddTabs() {
        mAdapter.setTabs(arrayListOf(
            FragmentViewPager.TabInfo("Typy", FragmentVisitTypeList::class.java, mArgs),
            FragmentViewPager.TabInfo("Hodnocení", FragmentVisitRatingList::class.java, mArgs)
        ))
    }

    companion object {
        val visitSettings = ModuleConfig(FragmentVisitSettings::class.java)
    }

    class FragmentVisitRatingList : FragmentListView<FragmentVisitRatingList.QC> () {

        class QC : MAQueryController<DaoDeliveryType>() {

            override var mTable: String = "tblVisitRating"

            override val mQuery = """select sqlite_rowid as _id,
Name as _text0,
Value as _text1,
coalesce('ID: '||IDGroup,'') as _text2,
IDParent as _text3
from tblVisitRating vr"""

            /**
             * Entries are split by ';' and fields by ':'; only the Name entry adds the upper-cased
             * first letter of the name.
             */
            override val mOrderByDescriptor = "Název:vr.Name:vr.Name:upper(substr(vr.Name,1,1)):upper(substr(vr.Name,1,1));ID:vr.IDGroup:vr.IDGroup:vr.IDGroup;"

            override var mSearchByDescriptor: String = "Název:vr.Name;ID:vr.IDGroup;"
        }

        override var mDataClass: Class<QC>? = QC::class.java
    }

    class FragmentVisitTypeList : FragmentListView<FragmentVisitTypeList.QC> () {

        class QC : MAQueryController<DaoDeliveryType>() {

            override var mTable: String = "tblVisitType"

            override val mQuery = """select sqlite_rowid as _id,
Name as _text0,
coalesce('ID: '||IDVisitType,'') as _text1
from tblVisitType vt"""

            override val mOrderByDescriptor = "Název:vt.Name:vt.Name:upper(substr(vt.Name,1,1)):upper(substr(vt.Name,1,1));ID:vt.IDVisitType:vt.IDVisitType:vt.IDVisitType;"

            override var mSearchByDescriptor: String = "Název:vt.Name;ID:vt.IDVisitType;"
        }

        override var mDataClass: Class<QC>? = QC::class.java
    }
}
