/*
 * Shows a searchable, sortable list of clients or branch addresses read from SQL, and can also run
 * as a picker that returns the chosen client's id. The nested QC controller builds the query from
 * the saved client and address type plus optional fixed filters passed as bundle arguments. It
 * also keeps the saved types in preferences and loads the client type list in the background. The
 * fragment turns those type lists into checkable options submenus, writes the user's choice back
 * into QC and reloads, and shows an active fixed filter as the toolbar subtitle. A long press
 * builds a per-record context menu whose actions open, edit, delete, visit, order, navigate to or
 * call the client.
 */
package cz.zalnevia.magent.client

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.R
import cz.zalnevia.magent.addCheckedList
import cz.zalnevia.magent.getArgsAddressTypeFilter
import cz.zalnevia.magent.getArgsClientTypeFilter
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ActivityResultReceiver
import cz.zalnevia.magent.activity.errorMessage
import cz.zalnevia.magent.activity.navigateToActivity
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.ContextMenuRecyclerView
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.fragmentnew.FragmentRecyclerView
import cz.zalnevia.magent.fragmentnew.FragmentRecyclerViewBase
import cz.zalnevia.magent.order.FragmentOrderDetail
import cz.zalnevia.magent.order.Order
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.visit.FragmentVisitDetail

// Aktivita: Fragment seznamu klientu nebo pobociek
//
open class FragmentClientListNewBase : FragmentListNew<FragmentClientListNewBase.QC>() {

    /**
     * The handlers below compare these ids against MenuItem item ids and group ids, so each value
     * must stay distinct within the menu where it is used.
     */
    companion object {
        const val CMD_ADD_FROM_INTERNET      = 1001

        /**
         * Preference keys under which QC saves the chosen address and client type; the _ARGS_ keys
         * carry fixed filters in the fragment arguments.
         */
        const val ADDRESS_TYPE                = "address_type"
                const val  _ARGS_AddressTypeFilter   = "_ARGS_AddressTypeFilter"
        const val CLIENT_TYPE                 = "client_type"
                const val  _ARGS_ClientTypeFilter    = "_ARGS_ClientTypeFilter"

        // Context menu RecyclerView
        const val MENU_CLIENT_OPEN             = 1001
        const val MENU_CLIENT_EDIT             = 1002
        const val MENU_CLIENT_DELETE           = 1003
        const val MENU_CLIENT_VISIT            = 1010
        const val MENU_CLIENT_ORDER            = 1011
        const val MENU_CLIENT_NAVIGATE         = 1012
        const val MENU_CLIENT_CALLMOBILE       = 1013
        const val MENU_CLIENT_CALL             = 1014

        /**
         * Group ids let onOptionsItemSelected recognise filter entries by group rather than by
         * item id.
         */
        const val MENU_GROUP_ADD           = 1

        const val MENU_GROUP_ADDRESS_TYPE  = 2
                const val SUBMENU_ADDRESS_TYPE_FILTER = 1022

        const val MENU_GROUP_CLIENT_TYPE   = 3
                const val SUBMENU_CLIENT_TYPE_FILTER  = 1021

                const val SUBMENU_ADD_FROM_INTERNET   = 1020

        /**
         * Puts only non-null filters into the bundle, so QC.initFromArgs finds a key only when
         * that fixed filter was requested. It then opens this fragment as a picker titled
         * "Vyberte".
         */
        fun startPicker(activity: AppCompatActivity, addressType: String?, clientType: String?, persistentKey: String, receiverId: Int, receiver: ActivityResultReceiver) {
            var args = Bundle()
            if (addressType != null)
                args.putString(_ARGS_AddressTypeFilter, addressType)
            if (clientType != null)
                args.putString(_ARGS_ClientTypeFilter, clientType)
            FragmentRecyclerView.startPicker(FragmentClientListNewBase::class.java, "Vyberte", activity, receiverId, persistentKey, null, args, receiver)
        }

        /**
         * Runs block with the picked client's id. A result with no intent or no "id" extra is
         * dropped and block is not called. The picker state is kept under the fixed key
         * "client_select_picker".
         */
        fun selectClient(activity: AppCompatActivity, addressType: String?, clientType: String?, block: (idClient: String) -> Unit) {
            startPicker(activity, addressType, clientType, "client_select_picker", 1, object : ActivityResultReceiver {
                override fun onResult(requestCode: Int, resultCode: Int, intent: Intent?, done: () -> Unit) {
                    if (intent == null) return
                    block(intent.getStringExtra("id") ?: return)
                }
            })

        }
    }

    /**
     * Query controller holding the filter state that the fragment's menus read and change; the
     * fragment reloads after each change so the query is built again.
     */
    class QC : MAQueryController<DaoLiveData>() {
        override var mTable = "tblClient"
        override val mAliasMap = mapOf(
            Pair("c",  "tblClient"),
            Pair("pl", "tblPriceList")
        )
        /**
         * Each semicolon-separated entry pairs a label with the column that is searched.
         */
        override val mSearchByDescriptor =
            "ID Zákazníka:c.IDClient;Název:c.Name;Ulice:c.Street;Město:c.City;IČO:c.ICO"
        /**
         * Each semicolon-separated entry is a colon-separated list that starts with the label and
         * the ORDER BY columns. The setting is read once, when QC is built. When
         * app_idclient_numeric is true, ids sort as integers, so "9" comes before "10" instead of
         * after it.
         */
        override val mOrderByDescriptor =
            "Název:c.Name,c.City,Street:upper(substr(c.Name,1,1)):upper(substr(c.Name,1,1)):asc;" +
            (if (Cfg.getBoolean("app_idclient_numeric"))
            "ID Klienta:cast(c.IDClient as Integer),c.Name:c.IDClient:c.IDClient:::noDefaultGroup;"
            else
            "ID Klienta:c.IDClient,c.Name:c.IDClient:c.IDClient:::noDefaultGroup;") +
            "Vzdálenost:RawDistance:RawDistance:RawDistance:asc:inner:noDefaultGroup;" +
            "Město:c.City,c.Name,c.Street:c.City:c.City;" +
            "Typ:c.Type,c.Name,c.City:c.Type:c.Type;" +
            "Kategorie:c.Category,c.Name,c.City:c.Category:c.Category;" +
            "Skupina1:c.Group1,c.Name,c.City:c.Group1:c.Group1;" +
            "Skupina2:c.Group2,c.Name,c.City:c.Group2:c.Group2;"

        /**
         * A getter, so the text is rebuilt on every read and picks up the current filter fields. A
         * type condition is added when either the fixed filter or the saved choice is set, and its
         * value comes from ifnull of the two. With both null, the WHERE keeps only (1=1). The
         * $...$ tokens stay in the text as placeholders. RawDistance is a sum of squared latitude
         * and longitude differences, and the Vzdálenost sort orders by it.
         */
        override val mQuery get() = "select c.sqlite_rowid as _id, c.IDClient as id, c.IDClient as _ARGS_IDClient,\n" +
                "c.GPS_LAT as _ARGI_GPS_LAT, c.GPS_LON as _ARGI_GPS_LON,\n" +
                "(\$_ARGI_CURRENT_LAT1000\$ - c.GPS_LAT/100)*(\$_ARGI_CURRENT_LAT1000\$ - c.GPS_LAT/100) + (\$_ARGI_CURRENT_LON1000\$ - c.GPS_LON/100)*(\$_ARGI_CURRENT_LON1000\$ - c.GPS_LON/100) as RawDistance,\n" +
                "CASE \tWHEN c.AddressType='F' THEN '#FFA500' \tWHEN c.AddressType='P' THEN '#5F0AFF' \tELSE NULL END AS _color,\n"  +
                "c.Name as _text0,\n" +
                "COALESCE(c.City,'') || COALESCE(', ' || c.Street,'') || CASE WHEN pl.Name IS NULL AND di.Name IS NULL  THEN '' ELSE '\n' END || COALESCE('Ceník:' || pl.Name,'') || COALESCE(' Sleva:' || di.Name,'') as _text1,\n" +
                "'ID: ' || c.IDClient as _text2,\n" +
                "COALESCE('IČO: ' || c.ICO || '\n','') || COALESCE('\$GetDistance()','') as _text3,\n" +
                "c.AddressType as AddressType,c.Tel as Tel,c.MobileTel as MobileTel\n" +
                " FROM tblClient c LEFT JOIN tblPriceList pl ON pl.IDPriceList = c.IDPriceList AND pl.IDType='P' LEFT JOIN tblPriceList di ON di.IDPriceList = c.IDDiscount AND di.IDType='D' " +
                "WHERE (1=1) " + (if (mClientTypeFilter == null && mClientType == null) "" else " AND Type='" + ifnull(mClientTypeFilter, mClientType) + "'") + " " +
                (if (mAddressTypeFilter == null && mAddressType == null) ""  else " AND AddressType='" + ifnull(mAddressTypeFilter, mAddressType) + "'") +
                " \$AND_EXP\$ \$FILTER\$"

        /**
         * The two type fields are the user's saved choices, stored by savePersistentData. The
         * Filter fields are set only from arguments and are never saved.
         */
        var mClientType: String? = null
        var mAddressType: String? = null
        var mClientTypeFilter: String? = null   // Filter for client type
        var mAddressTypeFilter: String? = null   // Filter for address type
        /**
         * Indices into mAddressTypes and mClientTypes of the checked entries. onCreateOptionsMenu
         * sets them from addCheckedList, and onOptionsItemSelected sets them from the tapped item.
         * They are not persisted.
         */
        var mAddressTypeSelected = 0
        var mClientTypeSelected  = 0

        /**
         * Entry 0 has a null id, so choosing "Vše" clears the saved type; without a fixed filter,
         * the query then drops the address condition.
         */
        val mAddressTypes = arrayListOf(
                arrayOf(null, "Vše"),
                arrayOf("D", "Dodací"),
                arrayOf("F", "Fakturační"))
        /**
         * Stays null until doInBackground loads it from tblClientType.
         */
        var mClientTypes: ArrayList<Array<String?>>? = null

        /**
         * Each fixed filter is assigned only when its key is present, so a missing key leaves the
         * field at its previous value.
         */
        override fun initFromArgs(args: Bundle) {
            super.initFromArgs(args)

            // Secondary query args
            if (args.containsKey(_ARGS_AddressTypeFilter)) {
                mAddressTypeFilter = getArgsAddressTypeFilter(args)
            }
            if (args.containsKey(_ARGS_ClientTypeFilter)) {
                mClientTypeFilter = getArgsClientTypeFilter(args)
            }
        }

        /**
         * The list is fetched once per controller and gets a leading (null, "Vše") entry, so index
         * 0 means no filter, as in mAddressTypes. It is filled before the base query runs. With an
         * empty tblClientType, the list holds only that one entry.
         */
        override suspend fun doInBackground() {
            if (mClientTypes == null)  {
                val sourceList = EntityQuery.from("tblClientType").orderBy("Name").selectStringArrays("IDGroup", "Name")
                val filledList = ArrayList<Array<String?>>(sourceList.size + 1)
                filledList.add(arrayOf(null, "Vše"))
                filledList.addAll(sourceList)
                mClientTypes = filledList
            }

            super<MAQueryController>.doInBackground()
        }

        /**
         * Restores the saved choices; a missing key yields null, which adds no type condition
         * unless a fixed filter is set.
         */
        override fun loadPersistentData(prefs: SharedPreferences) {
            super.loadPersistentData(prefs)
            mClientType = prefs.getString(CLIENT_TYPE, null)
            mAddressType = prefs.getString(ADDRESS_TYPE, null)
        }

        /**
         * Writes under the same keys that loadPersistentData reads back.
         */
        override fun savePersistentData(editor: SharedPreferences.Editor) {
            super.savePersistentData(editor)
            editor.putString(CLIENT_TYPE, mClientType)
            editor.putString(ADDRESS_TYPE, mAddressType)
        }
    }

    protected override var mfItemContextMenu = true
    override var mDataClass: Class<QC> = cz.zalnevia.magent.client.FragmentClientListNewBase.QC::class.java
    override var mCtxAppendEditor: Class<*> = FragmentClientEditNew::class.java
    override var mCtxDetailEditor: Class<*> = FragmentClientDetailNew::class.java

    override var mTitle = "Zákazníci"
    override var mCommands = FragmentRecyclerViewBase.Companion.getStdCommandsSearchLabelsDelete()
    override var mCommandsOther = intArrayOf(21)
    /**
     * Maps command ids to the menu positions returned by getCommandOrder; for example,
     * CMD_ADD_FROM_INTERNET gets position 3, which places the "Přidat" submenu.
     */
    override var mCommandsOrder = mapOf(
            Pair(2,   1),
            Pair(3,   2),
            Pair(CMD_ADD_FROM_INTERNET,                 3),
            Pair(7,   4),
            Pair(4,  5)
    )


    /**
     * The "Přidat" submenu always appears as an action with an icon that matches the theme, and it
     * holds CMD_ADD_FROM_INTERNET and command 21. Each filter submenu is added only when no fixed
     * filter from the arguments pins that type. Its title is left empty here and set in
     * onPrepareOptionsMenu. The value addCheckedList returns is kept as the selected index.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        var itemMenu = menu.addSubMenu(0, SUBMENU_ADD_FROM_INTERNET, getCommandOrder(CMD_ADD_FROM_INTERNET), "Přidat")
            itemMenu.item.setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_add_black_32dp else R.drawable.ic_add_white_32dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            itemMenu.add(0, CMD_ADD_FROM_INTERNET, 0, "Vyhledat na Internetu")
            itemMenu.add(0, 21, 0, "Zadat ručně")
        if (mData.mAddressTypeFilter == null) {
            itemMenu = menu.addSubMenu(0, SUBMENU_ADDRESS_TYPE_FILTER, getCommandOrder(SUBMENU_ADDRESS_TYPE_FILTER), "")
            mData.mAddressTypeSelected = addCheckedList(itemMenu, MENU_GROUP_ADDRESS_TYPE, mData.mAddressType, mData.mAddressTypes)
            // An exclusive checkable group, so checking one entry unchecks the others.
            itemMenu.setGroupCheckable(MENU_GROUP_ADDRESS_TYPE, true, true)
        }
        if (mData.mClientTypeFilter == null) {
            itemMenu = menu.addSubMenu(0, SUBMENU_CLIENT_TYPE_FILTER, getCommandOrder(SUBMENU_CLIENT_TYPE_FILTER), "")
            mData.mClientTypeSelected = addCheckedList(itemMenu, MENU_GROUP_CLIENT_TYPE, mData.mClientType, mData.mClientTypes)
            itemMenu.setGroupCheckable(MENU_GROUP_CLIENT_TYPE, true, true)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Both captions write mSubTitle, so when both fixed filters are set, the client type caption
     * wins because it is assigned last. An id that is not in its list leaves the subtitle
     * unchanged.
     */
    override fun updateToolbar() {
        val data = mData
        if (data.mAddressTypeFilter != null) {
            val caption = lookupNameIn(data.mAddressTypeFilter, data.mAddressTypes)
            if (caption != null)
            mSubTitle = "Typ : $caption"
        }
        if (data.mClientTypeFilter != null) {
            val caption = lookupNameIn(data.mClientTypeFilter, data.mClientTypes)
            if (caption != null)
            mSubTitle = "Typ: $caption"
        }
        super.updateToolbar()
    }

    // Look-up name in array by index
    fun lookupNameIn(index: Int, list: ArrayList<Array<String?>>?): String? {
        if (list == null) return null
        if ((index < 0) || (list.count() <= index)) return null
        return list[index][1]
    }
    // Look-up name in array by id
    fun lookupNameIn(id: String?, list: ArrayList<Array<String?>>?): String? {
        if (list == null) return null
        for (item in list) {
            if (item[0] == id) return item[1]
        }
        return null
    }

    /**
     * Sets the filter submenu titles from the selected indices. If the lookup yields null, for
     * example while mClientTypes is still null, the title shows "Vše".
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
         for (index in 0 until menu.size()) {
            val item = menu.getItem(index)
            val data = mData
            when (item.itemId) {
                SUBMENU_ADDRESS_TYPE_FILTER -> item.title = "Typ Adresy (" + ifnull(lookupNameIn(data.mAddressTypeSelected, data.mAddressTypes), "Vše") + ")"
                SUBMENU_CLIENT_TYPE_FILTER  -> item.title = "Typ Zákazníka (" + ifnull(lookupNameIn(data.mClientTypeSelected, data.mClientTypes), "Vše") + ")"
            }
         }
        super.onPrepareOptionsMenu(menu)
    }


    // Event raised when user selects options menu item
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Filter entries are routed by group id, and the item id minus one is used as the list
        // index. For example, item id 3 in the address group selects entry 2, ("F", "Fakturační").
        // The index is stored, the entry's id becomes the saved type, and reloadContent runs the
        // query again with the new condition. If mClientTypes is null, the saved client type
        // becomes null.
        when (item.groupId) {
            MENU_GROUP_CLIENT_TYPE -> {
                val itemNo = item.itemId - 1
                mData.mClientTypeSelected = itemNo
                mData.mClientType = mData.mClientTypes?.get(itemNo)?.get(0)
                item.isChecked = true
                reloadContent()
                return true
            }
            MENU_GROUP_ADDRESS_TYPE -> {
                val itemNo = item.itemId - 1
                mData.mAddressTypeSelected = itemNo
                mData.mAddressType = mData.mAddressTypes?.get(itemNo)?.get(0)
                item.isChecked = true
                reloadContent()
                return true
            }
            else -> when (item.itemId) {
                CMD_ADD_FROM_INTERNET -> {
                    errorMessage(appCompatActivity, "Vyhledat na internetu", "Funkce není implementována")
                    return true
                }
            }
        }

        // Items not handled above, including command 21, go to the base class.
        return super.onOptionsItemSelected(item)
    }



    // Builds the context menu for the selected client
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        // Only RecyclerView rows carry a sqlid; other menu infos, and rows for which
        // DaoClient.forSqlid returns null, get no items.
        val info = menuInfo
            if (info !is ContextMenuRecyclerView.RecyclerViewContextMenuInfo) return

            val record = DaoClient.forSqlid(info.sqlid)
            if (record != null) {
                    menu.setHeaderTitle(record.mName)
                    menu.add(Menu.NONE, MENU_CLIENT_OPEN, Menu.NONE, "Přehled")
                    // Edit and delete are offered only for rows with status "N", and each only
                    // when its action (24 or 25) is enabled.
                    when (record.mRowstat) {
                        "N" -> {
                            if (isActionEnabled(24))
                                menu.add(Menu.NONE, MENU_CLIENT_EDIT, Menu.NONE, "Detail")
                            if (isActionEnabled(25))
                                menu.add(Menu.NONE, MENU_CLIENT_DELETE, Menu.NONE, "Smazat")
                        }
                    }
                    // Visit and order are hidden only when the record is a billing address and
                    // DaoClient.fSelectOnlyBranches is set; if either condition is false, both
                    // entries are shown.
                    if (!DaoClient.isBillingAddress(record.mAddressType) || !DaoClient.fSelectOnlyBranches) {
                        menu.add(Menu.NONE, MENU_CLIENT_VISIT, Menu.NONE, "Zahájit návštěvu")
                        menu.add(Menu.NONE, MENU_CLIENT_ORDER, Menu.NONE, "Vytvořit doklad")
                    }
                    menu.add(Menu.NONE, MENU_CLIENT_NAVIGATE, Menu.NONE, "Navigovat")
                    // Each call entry appears only when Db.isDBFNull reports its number as not
                    // null, and the entry's title shows the number.
                    if (!Db.isDBFNull(record.mMobileTel))
                        menu.add(Menu.NONE, MENU_CLIENT_CALLMOBILE, Menu.NONE, "Volat: " + record.mMobileTel)
                    if (!Db.isDBFNull(record.mTel))
                        menu.add(Menu.NONE, MENU_CLIENT_CALL, Menu.NONE, "Volat: " + record.mTel)
            }
    }

    /**
     * The record is read again by sqlid. If it is gone, or the info is not a RecyclerView row, the
     * method returns false so that other handlers can take the item.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val info = item.menuInfo
        if (info is ContextMenuRecyclerView.RecyclerViewContextMenuInfo) {
            val activity = appCompatActivity
            val sqlid = info.sqlid
            val record = DaoClient.forSqlid(sqlid)

            if (record != null) {
                when (item.itemId) {
                    MENU_CLIENT_OPEN -> navigateToActivity(activity, this, FragmentClientDetailNew::class.java, sqlid)

                    MENU_CLIENT_EDIT -> navigateToActivity(activity, this, FragmentClientEditNew::class.java, sqlid)

                    // Deletion runs only after the Yes button, and reloadContent then refreshes
                    // the list; No closes the dialog without changes.
                    MENU_CLIENT_DELETE -> {
                        ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity).setTitle("Odstranit zákazníka").setMessage("Opravdu chcete odstranit '" + record.getFullName() + "'?").setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                mData.deleteItem(sqlid, false)
                                reloadContent()
                            }
                        }).show()
                    }

                    MENU_CLIENT_VISIT -> FragmentVisitDetail.startNewVisit(activity, record.mIDClient, null, null, false)

                    // A document is opened only when Order.canAppend allows it.
                    MENU_CLIENT_ORDER -> if (Order.canAppend(activity))
                        FragmentOrderDetail.openPendingOrder(activity, record.mIDClient, null)

                    MENU_CLIENT_NAVIGATE -> DaoClient.navigate(activity, sqlid)

                    MENU_CLIENT_CALLMOBILE -> DaoClient.call(activity, "MobileTel", sqlid)

                    MENU_CLIENT_CALL -> DaoClient.call(activity, "Tel", sqlid)

                    else -> return false
                }
                return true
            }
        }
        return false
    }
}
