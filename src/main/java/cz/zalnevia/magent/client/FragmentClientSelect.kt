/*
 * A client picker list: rows come from tblClient through the nested QC query controller, each with
 * a three-state checkbox, and the list is never editable and closes when edit mode ends. Check
 * changes travel QC.onCheckedItemChanged → the shared ClientSelectViewModel → whatever
 * ClientSelectInterface other code has put there, which also supplies the join that marks rows as
 * checked. A menu toggle flips QC.mfShowOnlySelected and reloads, so the next query is built with
 * the other join mode.
 */
package cz.zalnevia.magent.client

import android.os.Bundle
import android.view.MenuItem

import androidx.lifecycle.ViewModel

import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentRecyclerViewBase
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.MAQueryController

class FragmentClientSelect
    : FragmentListView<FragmentClientSelect.QC>() {

    override var meEditMode = FragmentData.eEditMode.NEVER
    override var mDataClass: Class<QC>?   = QC::class.java
    override var mCommands: IntArray?    = FragmentRecyclerViewBase.stdCommandsMultipleNoLabels
    // Key under which the list's scroll position is kept between visits.
    override var mPersistentKey: String? = "client_select_list_position"
    override var mTitle: String? = "Výběr zákazníků"
    override var closeOnExitEditMode = true

    init {
        // Command 100 keeps no state of its own: prepare reads the flag from the query controller
        // and action flips it, then reloads so mQuery is rebuilt with the new value.
        commands(
                CommandCheckable(100, "Zobrazit vybrané", MenuItem.SHOW_AS_ACTION_NEVER,
                        prepare = { item: MenuItem ->
                            item.setChecked(mData.mfShowOnlySelected)
                        },
                        action = { self, item ->
                            mData.mfShowOnlySelected = !mData.mfShowOnlySelected
                            reloadContent(null)
                            true
                        })
        )
    }

    // "Uložit" writes the checked clients (command 12 of the query controller), not the save of an edit
    override fun onOptionsItemSelected(item: MenuItem) = if (item.itemId == MAgentApp.CMD_SAVE) mData.onOptionsItemSelected(this, item) else super.onOptionsItemSelected(item)

    // Implemented by the screen that opened the picker; it receives every check change and shapes
    // the query.
    interface ClientSelectInterface {

        fun setState(sqlid: Long, state: MAQueryController.CheckedState, args: Bundle?, more: Boolean)

        // Must define the alias ext with a sqlite_rowid column, because the query derives
        // _id_checked and _check from ext.sqlite_rowid.
        val csiForeignTableJoin : String
    }

    // Holds the receiver in a ViewModel so QC can reach it without a reference to the caller.
    class ClientSelectViewModel : ViewModel() { var ifc: ClientSelectInterface? = null }

    class QC
        : MAQueryController<DaoLiveData>() {

        override var meCheckableState = eCheckableState.CHECKBOX3STATE
        override var mTable  = "tblClient"
        override val mSearchByDescriptor  = "ID Zákazníka:c.IDClient;Název:c.Name;Ulice:c.Street;Město:c.City;IČO:c.ICO"
        // Entries are separated by semicolons and fields by colons; with fNumericIDClient the ID
        // sort casts to Integer so "9" comes before "10" instead of after it; the string is built
        // once, when QC is created.
        override val mOrderByDescriptor = "Název:c.Name,c.City,Street:upper(substr(c.Name,1,1)):upper(substr(c.Name,1,1)):asc;" +
        if (ActivitySettings.PreferenceFragmentApp.fNumericIDClient) {
            "ID Klienta:cast(c.IDClient as Integer),c.Name:c.IDClient:c.IDClient:::noDefaultGroup;"
        } else {
            "ID Klienta:c.IDClient,c.Name:c.IDClient:c.IDClient:::noDefaultGroup;"
        } +
        "Vzdálenost:RawDistance:RawDistance:RawDistance:asc:inner:noDefaultGroup;" +
        "Město:c.City,c.Name,c.Street:c.City:c.City;" +
        "Typ:c.Type,c.Name,c.City:c.Type:c.Type;" +
        "Kategorie:c.Category,c.Name,c.City:c.Category:c.Category;" +
        "Skupina1:c.Group1,c.Name,c.City:c.Group1:c.Group1;" +
        "Skupina2:c.Group2,c.Name,c.City:c.Group2:c.Group2;"

        var mfShowOnlySelected = false

        override val mQuery: String get () {
            // The flag is turned into the text that goes directly in front of the caller's join.
            val sif = EntityQuery.innerIf(mfShowOnlySelected)
            return "select c.sqlite_rowid as _id, c.IDClient as ARGS_IDClient,\n" +
                    "ext.sqlite_rowid as _id_checked, case when ext.sqlite_rowid is null then 0 else 1 end as _check,\n" +
                    "c.GPS_LAT as ARGI_GPS_LAT, c.GPS_LON as ARGI_GPS_LON,\n" +
                    "(\$ARGI_CURRENT_LAT1000\$ - c.GPS_LAT/100)*(\$ARGI_CURRENT_LAT1000\$ - c.GPS_LAT/100) + (\$ARGI_CURRENT_LON1000\$ - c.GPS_LON/100)*" +
                    "(\$ARGI_CURRENT_LON1000\$ - c.GPS_LON/100) as RawDistance,\n" +
                    "CASE \tWHEN c.AddressType='F' THEN '#FFA500' \tWHEN c.AddressType='P' THEN '#5F0AFF' \tELSE NULL END AS _color,\n" +
                    "c.Name as _text0,\n" +
                    "coalesce(c.Street,'') || coalesce(' ' || c.City,'') ||  coalesce(' '|| c.ZIP,'') as _text1,\n" +
                    "'ID: ' || c.IDClient as _text2,\n" +
                    "coalesce('IČO: ' || c.ICO || '\n','') || coalesce('\$GetDistance()','') as _text3,\n" +
                    "c.AddressType as AddressType,c.Tel as Tel,c.MobileTel as MobileTel\n" +
                    " FROM tblClient c \n${sif} ${mIfc.ifc?.csiForeignTableJoin}\n" +
                    "WHERE (1=1) \$AND_EXP\$ \$FILTER\$"
        }

        override fun onCheckedItemChanged(sqlid: Long, state: CheckedState, args: Bundle?, more: Boolean) {
            mIfc.ifc?.setState(sqlid, state, args, more)
        }

        // Set as each QC is constructed; mQuery reads it only when the getter runs.
        val mIfc =
            FragmentBase.globalViewModelProvider.get(ClientSelectViewModel::class.java)
    }
}
