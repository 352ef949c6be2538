/*
 * Test host that lays out five tabs over tblClient, all receiving the host's own mArgs. Two tabs
 * are the same FragmentDetailNew layout, two are comment tabs and one is a working-hours tab.
 * FragmentDetailNew mixes list, edit, checked-edit and info cells, and feeds its info_test cell
 * from Street and City.
 */
package cz.zalnevia.magent.client

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.LifecycleOwner

import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentCommentNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailLayoutNew
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew
import cz.zalnevia.magent.sql.MADataSet

class FragmentClientDetailNewTabTest : FragmentViewPagerNew.TabLayout<FragmentClientDetailNewTabTest.DS>() {
    /**
     * Dataset over DaoLiveData for tblClient, with no explicit DAO class.
     */
    class DS : MADataSet<DaoLiveData>() {
        override var mTable = "tblClient"
    }

    /**
     * Street and IDRegion are each bound by two cells of different kinds (list_1/list_2,
     * edit/chkedit).
     */
    class FragmentDetailNew : FragmentDetailLayoutNew<DS>(
        StringBuilder()
            .append("listf:Typ:AddressType:TypAdresy:D Dodací,F Fakturační,P POS;")
            .append("list_1:Okres1:IDRegion:Okres:select IDRegion as _id,Name from tblRegion;")
            .append("edit:Ulice:Street;")
            .append("list_2:Okres2:IDRegion:Okres:select IDRegion as _id,Name from tblRegion;")
            .append("chkedit:Ulice:Street;")
            .append("info_test:Test;")
            .toString()
    ) {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return super.onCreateView(inflater, container, savedInstanceState)
        }
        override fun createCells() {
            super.createCells()
        }

        override fun updateUI(enabled: Boolean) {
            super.updateUI(enabled)
        }

        override fun bindObservers(owner: LifecycleOwner) {
            (getCell("info_test") as FragmentDetailBaseNew.CellInfo?)?.bindObserver(owner, "Street", "City") {
                mData.dao?.run {
                    "${getAsString("Street")} +- ${getAsString("City")}"
                } ?: ""
            }
            // The base observers are bound after the custom info_test binding.
            super.bindObservers(owner)
        }
    }


    class FragmentWorkingHours : FragmentDetailLayoutNew<FragmentClientDetailNew.DS>(
        StringBuilder()
            .append("edit:Pondělí:OpenHours@0;")
            .append("edit:Úterý:OpenHours@1;")
            .append("edit:Středa:OpenHours@2;")
            .append("edit:Čtvrtek:OpenHours@3;")
            .append("edit:Pátek:OpenHours@4;")
            .append("edit:Závoz:OpenHours@5;")
            .toString()
    )

    override fun onAddTabs() {
        mAdapter.setTabs(
            arrayListOf<TabInfo>().apply {
                // Detail1 and Detail2, and both Poznámka tabs, are separate instances of one
                // fragment class with identical arguments.
                this += TabInfo("Detail1", FragmentDetailNew::class.java, mArgs)
                this += TabInfo("Poznámka", FragmentCommentNew::class.java, mArgs)
                this += TabInfo("Detail2", FragmentDetailNew::class.java, mArgs)
                this += TabInfo("Poznámka", FragmentCommentNew::class.java, mArgs)
                this += TabInfo("WorkingHours", FragmentWorkingHours::class.java, mArgs)
            }
        )
    }

    override var mDataClass = DS::class.java
}
