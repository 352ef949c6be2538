/*
 * Shows clients that have nonzero GPS coordinates as colored map markers, and turns a tap on a
 * marker's info window into a list of actions for that client. QCClientMap supplies the query,
 * whose _id, GPS, _color, _title and _snippet columns feed the map base. The init block adds a
 * menu command that assigns positions from addresses and then reloads. onInfoWindowClick reads the
 * row at the marker's tag position from mData's cursor and loads that client. It then builds
 * matching label and request lists and sends the chosen request to the detail, edit, delete,
 * visit, order, navigation or call code.
 */
package cz.zalnevia.magent.maps

import android.view.MenuItem
import com.google.android.gms.maps.model.Marker
import cz.zalnevia.magent.R
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.getLongOrThrow
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.client.FragmentClientDetail
import cz.zalnevia.magent.client.FragmentClientEdit
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.order.DaoOrder
import cz.zalnevia.magent.order.FragmentOrderDetail
import cz.zalnevia.magent.order.FragmentOrderList
import cz.zalnevia.magent.sql.execOnWriterWithoutTransaction
import cz.zalnevia.magent.visit.FragmentVisitDetailWizzard

open class FragmentClientMap<DATA : FragmentClientMap.QCClientMap> : FragmentMapBase<DATA>() {

    companion object {
        val clientMapConfig =
            ModuleConfig(
                FragmentClientMap::class.java,
                "Forms\\main_frame\\FormAccess14"
            )

        private val MENU_CLIENT_ADD_GPS_POSITIONS = 101
        private val MENU_CLIENT_OPEN = 101
        private val MENU_CLIENT_EDIT = 102
        private val MENU_CLIENT_DELETE = 103
        private val MENU_CLIENT_VISIT = 110
        private val MENU_CLIENT_ORDER = 111
        private val MENU_CLIENT_NAVIGATE = 112
        private val MENU_CLIENT_CALLMOBILE = 113
        private val MENU_CLIENT_CALL = 114
    }

    override var mFormOptionsKey: String? =
        "ClientOptions;Forms\\form_client_list\\Options"

    override var mTitle: String? = "Mapa zákazníků"
    override var mPersistentKey: String? = "client_map_position"

    /**
     * Unchecked cast of the fixed QCClientMap class to the generic DATA type.
     */
    override var mDataClass: Class<DATA>? = FragmentClientMap.QCClientMap::class.java as Class<DATA>

    open class QCClientMap : FragmentMapBase.QCMapBase() {
        override var mTable: String = "tblClient"
        override val mSearchByDescriptor = "ID Zákazníka:c.IDClient;Název:c.Name;Ulice:c.Street;Město:c.City;IČO:c.ICO"
        override val mOrderByDescriptor: String? = null

        // Rows whose GPS_LAT or GPS_LON is null or 0 are excluded, so every row has a plottable
        // point. _color is '#FFA500' for AddressType 'F', '#5F0AFF' for 'P', else NULL. In
        // _snippet, a null Street makes ', ' || Street null, so City "Brno" with no street gives
        // "Brno". A null City with Street "Main" gives ", Main".
        override val mQuery: String
            get() = "select c.sqlite_rowid as _id," +
                    "\nc.GPS_LAT ,c.GPS_LON, CASE " +
                    "\tWHEN c.AddressType='F' THEN '#FFA500' " +
                    "\tWHEN c.AddressType='P' THEN '#5F0AFF' " +
                    "\tELSE NULL END AS _color, c.Name as _title, coalesce(c.City,'') || coalesce(', ' || c.Street,'') as _snippet FROM tblClient c " +
                    "WHERE ${Db.emitAidList("c")} \$FILTER\$ AND coalesce(c.GPS_LAT,0)<>0 and coalesce(c.GPS_LON,0)<>0 \$AND_EXP\$"
    }

    init {
        this.commands(
            Command(
                MENU_CLIENT_ADD_GPS_POSITIONS,
                "Přiřadit polohu dle adres",
                MenuItem.SHOW_AS_ACTION_NEVER,
                R.drawable.ic_person_light,
                R.drawable.ic_person_dark
            ) { _, _ ->
                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this.appCompatActivity)
                    .setTitle("Přiřadit adresám pozice na mapě")
                    .setMessage("Tato funkce vyhledá pozice firem dle adres a zobrazí na mapě")
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        execOnWriterWithoutTransaction(
                            { reloadContent(null) },
                            {
                                // Runs the address-based position assignment with this fragment.
                                // reloadContent(null) is passed as the other lambda, so the map
                                // can be rebuilt with the new coordinates.
                                DaoClient.assignClientPositionsFromAdress(this)
                            }
                        )
                    }
                    .setNegativeButton(android.R.string.cancel, null).create().show()
                // The command handler returns true at once, before the user answers the dialog.
                true
            }
        )
    }

    override fun onInfoWindowClick(marker: Marker) {
        // The tag holds the marker's row index in the cursor; a non-Int tag makes this cast throw.
        val position = marker.tag as Int

        // Holds one request id per dialog entry, in the same order as the labels in popupHeader.
        // The dialog index picks the request, so both lists must always be extended together.
        val requests = arrayListOf<Int>()

        val cursor = this.mData.mCursor
        // A missing cursor or an index it cannot reach ends the click with no dialog.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return
        }
        // Kept in a field because the delete branch reads it later.
        mSelectedSqlid = cursor.getLongOrThrow("_id")
        val selectedClient =
            DaoClient.forSqlid(mSelectedSqlid)
                ?: return

        var popupHeader = "Detail"
        requests.add(MENU_CLIENT_OPEN)
        // Edit and delete are offered only for rowstat "N" clients, and each only when its action
        // is enabled.
        if ("N" == selectedClient.mRowstat) {
            if (this.isActionEnabled(MAgentApp.CMD_EDIT)) {
                popupHeader += ";Upravit"
                requests.add(MENU_CLIENT_EDIT)
            }
            if (this.isActionEnabled(MAgentApp.CMD_DELETE)) {
                popupHeader += ";Smazat"
                requests.add(MENU_CLIENT_DELETE)
            }
        }
        // Visit and document creation are added as a pair.
        if (selectedClient.canCreateDocumentsAndVisits) {
            popupHeader += ";Zahájit návštěvu"
            requests.add(MENU_CLIENT_VISIT)
            popupHeader += ";Vytvořit doklad"
            requests.add(MENU_CLIENT_ORDER)
        }
        popupHeader += ";Navigovat"
        requests.add(MENU_CLIENT_NAVIGATE)

        // The phone number is shown in the label. The call branch passes only the column name and
        // sqlid.
        if (!selectedClient.mMobileTel.isnull()) {
            popupHeader += ";Volat ${selectedClient.mMobileTel}"
            requests.add(MENU_CLIENT_CALLMOBILE)
        }

        if (!selectedClient.mTel.isnull()) {
            popupHeader += ";Volat ${selectedClient.mTel}"
            requests.add(MENU_CLIENT_CALL)
        }

        // Splitting on ";" and dropping trailing empties turns "Detail;Navigovat" into two items.
        // In that case requests is [MENU_CLIENT_OPEN, MENU_CLIENT_NAVIGATE], so tapping index 1
        // navigates.
        ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this.appCompatActivity)
            .setTitle(selectedClient.mName)
            .setItems(popupHeader.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            ) { _, i ->
                val itemId = requests[i]
                val activity = this@FragmentClientMap.appCompatActivity
                when (itemId) {
                    MENU_CLIENT_OPEN -> ActivityFragmentHost.startActivity(activity, FragmentClientDetail::class.java,
                        selectedClient.mSqlid
                    )
                    MENU_CLIENT_EDIT -> ActivityFragmentHost.startActivity(activity, FragmentClientEdit::class.java,
                        selectedClient.mSqlid
                    )
                    // Deletes the row chosen at click time, then reloads so its marker disappears.
                    MENU_CLIENT_DELETE -> {
                        mData.deleteRowForSqlid(mSelectedSqlid)
                        reloadContent(null)
                    }
                    MENU_CLIENT_VISIT -> FragmentVisitDetailWizzard.startNewVisit(
                        activity,
                        selectedClient.mIDClient,
                        null,
                        null
                    )
                    // checkIfCanAppend calls back with an order id, which decides between starting
                    // a new order and opening that existing order's detail.
                    MENU_CLIENT_ORDER -> DaoOrder.checkIfCanAppend(
                        activity
                    ) { idOrder: Long ->
                        // zero means no open order exists yet, so a new one is started
                        if (idOrder == 0L) {
                            FragmentOrderList.startNewOrder(this@FragmentClientMap,
                                null, selectedClient.mIDClient, null, null, null, null, null)
                        } else {
                            FragmentOrderDetail.startActivity(activity, idOrder, false)
                        }
                    }
                    MENU_CLIENT_NAVIGATE -> DaoClient.navigate(activity,
                        selectedClient.mSqlid)
                    MENU_CLIENT_CALLMOBILE -> DaoClient.call(activity,
                        "MobileTel", selectedClient.mSqlid)
                    MENU_CLIENT_CALL -> DaoClient.call(activity,
                        "Tel", selectedClient.mSqlid)
                }
            }.show()
    }
}
