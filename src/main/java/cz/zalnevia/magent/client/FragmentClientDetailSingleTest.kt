/*
 * Shows a single-page detail layout over tblClient with two list rows bound to the same IDRegion
 * column and two edit rows bound to Street. An info row shows text derived from Street and City,
 * and bindObservers wires the info and list_2 cells before delegating to the base class.
 */
package cz.zalnevia.magent.client

import androidx.lifecycle.LifecycleOwner

import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentDetailBase
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.sql.MADataSet

class FragmentClientDetailSingleTest : FragmentDetailLayout<FragmentClientDetailSingleTest.DS>(
    "listf:Typ:AddressType:TypAdresy:D Dodací,F Fakturační,P POS;" +
    "list_1:Okres1:IDRegion:Okres:select IDRegion as _id,Name from tblRegion;" +
    "edit:Ulice:Street;" +
    "list_2:Okres2:IDRegion:Okres:select IDRegion as _id,Name from tblRegion;" +
    "edit:Ulice:Street;" +
    "info_test:Test;"
) {
    override var mDataClass: Class<DS>? = DS::class.java

    /**
     * Uses plain DaoLiveData with no DAO class override, so fields are read through getAsString by
     * name.
     */
    class DS : MADataSet<DaoLiveData>() { override var mTable = "tblClient" }

    override fun bindObservers(owner: LifecycleOwner) {
        (getCell("info_test") as FragmentDetailBase.CellInfo?)?.bindObserver(owner, arrayOf("Street","City")) {
            val dao = mData.getDao()
            if (dao != null) "${dao.getAsString("Street")} +- ${dao.getAsString("City")}" else ""
        }
        (getCell("list_2") as FragmentDetailBase.CellList?)?.afterChanged { _, _ ->
            false
        }
        // The base binding runs after the custom cell observers are attached.
        super.bindObservers(owner)
    }
}
