/*
 * Shows clients that have GPS coordinates as map markers and lets the user act on a client from
 * its marker. QCClientMap supplies the marker rows to the base map fragment: id, latitude,
 * longitude, colour, title and snippet. A toolbar command asks for confirmation, then runs a
 * background task that assigns positions from client addresses and reloads the map. Tapping a
 * marker's info window reads the marker tag as a cursor row and loads that client. It then shows a
 * dialog whose labels and command ids are built side by side, so the chosen index maps back to a
 * command.
 */
package cz.zalnevia.magent.maps

import android.content.DialogInterface
import com.google.android.gms.maps.model.Marker
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.client.FragmentClientDetailNew
import cz.zalnevia.magent.client.FragmentClientEditNew
import cz.zalnevia.magent.core.AsyncBlock
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.order.FragmentOrderDetail
import cz.zalnevia.magent.order.Order
import cz.zalnevia.magent.sql.AppCompatActivityInterface
import cz.zalnevia.magent.sql.MABackgroundTask
import cz.zalnevia.magent.visit.FragmentVisitDetail

open class FragmentClientMapNew<DATA : FragmentClientMapNew.QCClientMap> : FragmentMapBaseNew<DATA>() {
    companion object {
        private const val MENU_CLIENT_ADD_GPS_POSITIONS = 1001

        /**
         * These ids are dispatched only by the when block inside the marker dialog's click
         * handler.
         */
        const val MENU_CLIENT_OPEN = 1001
        const val MENU_CLIENT_EDIT = 1002
        const val MENU_CLIENT_DELETE = 1003

        const val MENU_CLIENT_VISIT = 1010
        const val MENU_CLIENT_ORDER = 1011
        const val MENU_CLIENT_NAVIGATE = 1012
        const val MENU_CLIENT_CALLMOBILE = 1013
        const val MENU_CLIENT_CALL = 1014
    }

    override var mFormOptionsKey: String? = "Forms\\form_client_list\\Options"
    override var mPersistentKey: String? = "client_map_position"

    override var mTitle: String? = "Mapa zákazníků"

    init {
        // The command handler only shows the dialog and returns true; the address lookup starts
        // only after the user presses OK.
        commands(
                FragmentBaseNew.Command(MENU_CLIENT_ADD_GPS_POSITIONS, "Přiřadit polohu dle adres", 0, R.drawable.ic_person_light, R.drawable.ic_person_dark) { _, _ ->

                    ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity).setTitle("Přiřadit adresám pozice na mapě").
                            setMessage("Tato funkce vyhledá pozice firem dle adres a zobrazí na mapě").
                            setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->

                                object : MABackgroundTask(appCompatActivity as AppCompatActivityInterface) {
                                    // The task passes itself to the address lookup, and the
                                    // returned block calls reloadContent so new markers appear
                                    // once the lookup finishes.
                                    override fun doInBackground(vararg objects: Any?): AsyncBlock {
                                        DaoClient.assignClientPositionsFromAdress(this)
                                        return object : AsyncBlock {
                                            override fun execute() {
                                                reloadContent()
                                            }
                                        }
                                    }
                                }.execSerialized()
                            }).
                            setNegativeButton(android.R.string.cancel, null).create().show()
                    true
                }
        )
    }

    /**
     * The cast is unchecked because the class literal is QCClientMap, not DATA; a subclass that
     * uses another DATA type must override this field.
     */
    @Suppress("UNCHECKED_CAST")
    override var mDataClass: Class<DATA>? = QCClientMap::class.java as Class<DATA>

    override fun onInfoWindowClick(marker: Marker?) {
        if (marker != null) {
            // The tag must be an Int row position in mData.mCursor; any other tag type throws
            // ClassCastException here.
            val pos = marker.tag as Int
            // menu labels and command ids are collected in the same order
            val commands = ArrayList<Int>()
            val cursor = mData.mCursor
            // If the position is outside the cursor, moveToPosition returns false and no dialog is
            // shown.
            if (cursor != null && cursor.moveToPosition(pos)) {
                // The id is kept in a field because the delete branch reads it later, when the
                // dialog item is clicked.
                mSelectedSqlid = Db.getCursorLong(cursor, "_id")
                val client = DaoClient.forSqlid(mSelectedSqlid)
                if (client != null) {
                    // Each label appended here must be matched by exactly one commands.add. For
                    // example, a new client with edit allowed but not delete, able to create
                    // documents and with no phones, gives labels Detail, Upravit, Zahájit
                    // návštěvu, Vytvořit doklad and Navigovat. The commands are then OPEN, EDIT,
                    // VISIT, ORDER and NAVIGATE, so which=2 selects VISIT.
                    var items = "Detail"
                    commands.add(MENU_CLIENT_OPEN)
                    // Edit and delete are offered only for rows whose mRowstat is "N", and each
                    // also needs its own action permission.
                    if ("N" == client.mRowstat) {
                        if (isActionEnabled(24)) {
                            commands.add(MENU_CLIENT_EDIT)
                            // The whole string is replaced rather than appended to, which relies
                            // on items still being just "Detail" at this point.
                            items = "Detail;Upravit"
                        }
                        if (isActionEnabled(25)) {
                            items += ";Smazat"
                            commands.add(MENU_CLIENT_DELETE)
                        }
                    }
                    if (client.canCreateDocumentsAndVisits) {
                        items += ";Zahájit návštěvu"
                        commands.add(MENU_CLIENT_VISIT)
                        items += ";Vytvořit doklad"
                        commands.add(MENU_CLIENT_ORDER)
                    }
                    items += ";Navigovat"
                    commands.add(MENU_CLIENT_NAVIGATE)
                    if (!Db.isDBFNull(client.mMobileTel)) {
                        items += ";Volat " + client.mMobileTel
                        commands.add(MENU_CLIENT_CALLMOBILE)
                    }
                    if (!Db.isDBFNull(client.mTel)) {
                        items += ";Volat " + client.mTel
                        commands.add(MENU_CLIENT_CALL)
                    }
                    // The split drops trailing empty strings, so the label array lines up with the
                    // commands list.
                    ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity).setTitle(client.mName).
                            setItems(items.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) { _, which ->
                                val command: Int = commands[which]
                                val appCompatActivity = appCompatActivity
                                when (command) {
                                    MENU_CLIENT_OPEN -> ActivityFragmentHost.startActivity(appCompatActivity, FragmentClientDetailNew::class.java, client.mSqlid)
                                    MENU_CLIENT_EDIT -> ActivityFragmentHost.startActivity(appCompatActivity, FragmentClientEditNew::class.java, client.mSqlid)
                                    MENU_CLIENT_DELETE -> {
                                        // Deletes by mSelectedSqlid, which the tap above set to
                                        // this client's id, then reloads so the marker disappears.
                                        mData.deleteItem(mSelectedSqlid, false)
                                        reloadContent()
                                    }
                                    MENU_CLIENT_VISIT -> FragmentVisitDetail.startNewVisit(appCompatActivity, client.mIDClient, null, null, false)
                                    // The order screen opens only when Order.canAppend allows it;
                                    // otherwise the click does nothing.
                                    MENU_CLIENT_ORDER -> if (Order.canAppend(appCompatActivity)) {
                                        FragmentOrderDetail.openPendingOrder(appCompatActivity, client.mIDClient, null)
                                    }
                                    MENU_CLIENT_NAVIGATE -> DaoClient.navigate(appCompatActivity, client.mSqlid)
                                    MENU_CLIENT_CALLMOBILE -> DaoClient.call(appCompatActivity, "MobileTel", client.mSqlid)
                                    MENU_CLIENT_CALL -> DaoClient.call(appCompatActivity, "Tel", client.mSqlid)
                                }
                            }.show()
                }
            }
        }
    }

    /**
     * Query class for client markers.
     */
    open class QCClientMap : FragmentMapBaseNew.QCMapBase() {
        override val mOrderByDescriptor: String? = null
        override var mTable = "tblClient"
        /**
         * Rows with a null or zero latitude or longitude are skipped. AddressType F and P get
         * fixed colours and any other type gets null. The snippet is City, followed by ", Street"
         * only when Street is not null. The dollar signs are escaped so the FILTER and AND_EXP
         * tokens stay literal text.
         */
        override val mQuery = "select c.sqlite_rowid as _id,\nc.GPS_LAT ,c.GPS_LON, CASE \tWHEN c.AddressType='F' THEN '#FFA500' \tWHEN c.AddressType='P' THEN '#5F0AFF' \tELSE NULL END AS _color, c.Name as _title, coalesce(c.City,'') || coalesce(', ' || c.Street,'') as _snippet FROM tblClient c WHERE (1=1) \$FILTER\$ AND COALESCE(c.GPS_LAT,0)<>0 and COALESCE(c.GPS_LON,0)<>0 \$AND_EXP\$"
        /**
         * Semicolon-separated pairs of a search label and the column it searches.
         */
        override val mSearchByDescriptor = "ID Zákazníka:c.IDClient;Název:c.Name;Ulice:c.Street;Město:c.City;IČO:c.ICO"
    }
}

/**
 * Concrete subclass that uses the default QCClientMap query with no changes.
 */
class FragmentDetailMapNew : FragmentClientMapNew<FragmentClientMapNew.QCClientMap>()
