/*
 * Hosts five tabs over tblClient to exercise layouts inside a tab pager. Two of the tabs are
 * instances of the same detail layout, two are comment tabs, and one is a working-hours form. The
 * detail layout binds an info cell to Street and City in the same way as the single-page variant,
 * while the working-hours tab reads the client through FragmentClientDetail.DS.
 */
package cz.zalnevia.magent.client

import androidx.lifecycle.LifecycleOwner

import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentComment
import cz.zalnevia.magent.fragment.FragmentDetailBase
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.FragmentViewPager.TabInfo
import cz.zalnevia.magent.sql.MADataSet

class FragmentClientDetailTabTest: FragmentViewPager.TabLayout<FragmentClientDetailTabTest.DS>()
{
    //region -- View Model
    class DS: MADataSet<DaoLiveData>() { override var mTable = "tblClient" }
    override var mDataClass: Class<DS>? = DS::class.java
    //endregion

    override fun onAddTabs()
    {
        // The same mArgs object is handed to all five tabs, and the title "Poznámka" appears
        // twice.
        mAdapter.setTabs(arrayListOf(TabInfo("Detail1", FragmentDetail::class.java, mArgs),
                TabInfo("Poznámka", FragmentComment::class.java, mArgs),
                TabInfo("Detail2", FragmentDetail::class.java, mArgs),
                TabInfo("Poznámka", FragmentComment::class.java, mArgs),
                TabInfo("WorkingHours", FragmentWorkingHours::class.java, mArgs),
                ))
    }
    /**
     * Matches the single-page test layout except that the second Street row uses chkedit instead
     * of edit.
     */
    class FragmentDetail: FragmentDetailLayout<DS>(
            "listf:Typ:AddressType:TypAdresy:D Dodací,F Fakturační,P POS;" +
            "list_1:Okres1:IDRegion:Okres:select IDRegion as _id,Name from tblRegion;" +
            "edit:Ulice:Street;" +
            "list_2:Okres2:IDRegion:Okres:select IDRegion as _id,Name from tblRegion;" +
            "chkedit:Ulice:Street;" +
            "info_test:Test;"
            )
    {
        override fun bindObservers(owner: LifecycleOwner) {
            (getCell("info_test") as FragmentDetailBase.CellInfo?)?.bindObserver(owner, arrayOf("Street","City")) {
                // Shows an empty string when no DAO is loaded; otherwise it shows Street and City
                // joined by " +- ".
                val dao = mData.getDao()
                if (dao != null) "${dao.getAsString("Street")} +- ${dao.getAsString("City")}" else ""
            }
            super.bindObservers(owner)
        }
    }
    class FragmentWorkingHours: FragmentDetailLayout<FragmentClientDetail.DS>(
            "edit:Pondělí:OpenHours@0;"+
            "edit:Úterý:OpenHours@1;"+
            "edit:Středa:OpenHours@2;"+
            "edit:Čtvrtek:OpenHours@3;"+
            "edit:Pátek:OpenHours@4;"+
            "edit:Závoz:OpenHours@5;"
            ) {

    }
}
