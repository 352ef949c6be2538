/*
 * Standalone test of a client detail layout over tblClient. The layout declares Street in two edit
 * cells and IDRegion in two list cells. Its info_test cell shows Street and City joined by " +- ",
 * rebuilt by an observer on those two fields, or shows an empty string when no dao is loaded.
 */
package cz.zalnevia.magent.client

import androidx.lifecycle.LifecycleOwner

import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentDetailBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailLayoutNew
import cz.zalnevia.magent.sql.MADataSet

class FragmentClientDetailSingleTestNew : FragmentDetailLayoutNew<FragmentClientDetailSingleTestNew.DS>(
    StringBuilder()
        .append("listf:Typ:AddressType:TypAdresy:D Dodací,F Fakturační,P POS;")
        .append("list_1:Okres1:IDRegion:Okres:select IDRegion as _id,Name from tblRegion;")
        .append("edit:Ulice:Street;")
        .append("list_2:Okres2:IDRegion:Okres:select IDRegion as _id,Name from tblRegion;")
        .append("edit:Ulice:Street;")
        .append("info_test:Test;")
        .toString()
) {
    /**
     * Dataset over DaoLiveData for tblClient, with no explicit DAO class.
     */
    class DS : MADataSet<DaoLiveData>() {
        override var mTable = "tblClient"
    }

    override var mDataClass = DS::class.java

    override fun bindObservers(owner: LifecycleOwner) {
        (getCell("info_test") as FragmentDetailBaseNew.CellInfo?)?.bindObserver(owner, "Street", "City") {
            mData.dao?.run {
                "${getAsString("Street")} +- ${getAsString("City")}"
            } ?: ""
        }
        // The base observers are bound after the custom binding.
        super.bindObservers(owner)
    }
}
