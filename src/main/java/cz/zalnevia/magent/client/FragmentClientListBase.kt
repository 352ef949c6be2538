/*
 * Shows the client list and the client picker, backed by a nested SQL query controller that joins
 * each client with its price list, discount, latest visit and latest order. The controller's
 * filters for address type and client type come from picker arguments or from checkable
 * options-menu groups; picking a row stores the key and index, then reloads the list. The selected
 * indexes drive submenu titles, and the stored keys drive the toolbar subtitle. A long press loads
 * the client by row id and offers detail, edit, delete, navigation, calls, a new visit or a new
 * order.
 */
package cz.zalnevia.magent.client

import android.view.ContextMenu
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.database.Cursor
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ContextMenuRecyclerView

import cz.zalnevia.magent.R
import cz.zalnevia.magent.addCheckedList
import cz.zalnevia.magent.argsAddressTypeFilter
import cz.zalnevia.magent.argsClientTypeFilter
import cz.zalnevia.magent.get
import cz.zalnevia.magent.iif
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.navigateToDetail
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.fragment.FragmentRecyclerViewBase
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.order.DaoOrder
import cz.zalnevia.magent.order.FragmentOrderDetail
import cz.zalnevia.magent.order.FragmentOrderList
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.visit.FragmentVisitDetailWizzard

open class FragmentClientListBase : FragmentListView<FragmentClientListBase.QC>() {
    override var mDataClass: Class<QC>? = QC::class.java

    protected override var mfItemContextMenu: Boolean = true

    override var mFormOptionsKey: String? = "ClientOptions;Forms\\form_client_list\\Options"

    override var mCtxDetailEditor: Class<*>? = FragmentClientDetail::class.java
    override var mCtxAppendEditor: Class<*>? = FragmentClientEdit::class.java

    override var mTitle: String? = "Zákazníci"

    override var mCommands: IntArray? = FragmentRecyclerViewBase.stdCommandsSearchLabelsDelete

    override var mCommandsOther: IntArray? = intArrayOf(MAgentApp.CMD_NEW)

    /**
     * Positions for the options menu. The "Přidat" submenu takes its position from the
     * CMD_ADD_FROM_INTERNET entry through getCommandOrder.
     */
    override var mCommandsOrder: Map<Int, Int>? = mapOf(
            MAgentApp.CMD_SEARCH to 1,
            MAgentApp.CMD_LABELS to 2,
            CMD_ADD_FROM_INTERNET to 3,
            MAgentApp.CMD_ORDER_BY to 4,
            MAgentApp.CMD_GROUPING to 5,
            MAgentApp.CMD_SETTINGS to 6
    )

    /**
     * Příkaz nastavení seznamu otevírá FragmentClientListSettings
     */
    init {
        // The handler returns true so the command counts as handled after it opens
        // FragmentClientListSettings in a host activity.
        commands(Command(MAgentApp.CMD_SETTINGS, "Nastavení...") { _, _ ->
            ActivityFragmentHost.startActivity(getAppCompatActivity(this), FragmentClientListSettings::class.java)
            true
        })
    }

    /**
     * Each toolbar refresh recomputes the subtitle from the current filter keys.
     */
    override fun onToolbarUpdate() {
        updateToolbarSubTitle()
    }

    /**
     * Query controller for the list. It owns the filter state that the fragment's menus read and
     * change, so that state lives as long as this instance and not the menu.
     */
    class QC : MAQueryController<DaoLiveData>() {

        override val mAliasMap: Map<String?, String>? = mapOf(
            "c" to "tblClient",
            "pl" to "tblPriceList"
        )

        override var mTable: String = "tblClient"

        override val mSearchByDescriptor: String =
            "ID Zákazníka:c.IDClient;Název:c.Name;Ulice:c.Street;Město:c.City;IČO:c.ICO"

        /**
         * Entries are separated by semicolons and each starts with its label. The initializer runs
         * once, when the controller is built, so a change to fNumericIDClient only reaches new
         * instances. With the cast, IDs sort numerically: "9" comes before "10". As plain text,
         * "10" would sort before "9".
         */
        override val mOrderByDescriptor: String =
                "Název:c.Name,c.City,Street:" +
                        "upper(substr(c.Name,1,1)):upper(substr(c.Name,1,1)):asc;" +
                (if (ActivitySettings.PreferenceFragmentApp.fNumericIDClient)
                            "ID Klienta:cast(c.IDClient as Integer),c.Name:c.IDClient:c.IDClient:::noDefaultGroup;"
                        else
                            "ID Klienta:c.IDClient,c.Name:c.IDClient:c.IDClient:::noDefaultGroup;") +
                "Vzdálenost:RawDistance:RawDistance:RawDistance:asc:inner:noDefaultGroup;" +
                "Město:c.City,c.Name,c.Street:c.City:c.City;" +
                "Poslední návštěva:LastVisit,c.Name,c.City,c.Street:strftime('%Y.%m',v.DateStart):strftime(\$MONTHYEARFMT\$,v.DateStart);" +
                "Poslední doklad:LastOrder,c.Name,c.City,c.Street:strftime('%Y.%m',o.IssueDate):strftime(\$MONTHYEARFMT\$,o.IssueDate);" +
                "Typ:c.Type,c.Name,c.City:c.Type:c.Type;" +
                "Kategorie:c.Category,c.Name,c.City:c.Category:c.Category;" +
                "Skupina1:c.Group1,c.Name,c.City:c.Group1:c.Group1;" +
                "Skupina2:c.Group2,c.Name,c.City:c.Group2:c.Group2;"

        /**
         * A getter, so every read rebuilds the SQL from the current mClientType and mAddressType.
         * The dollar signs are escaped, so tokens such as $FILTER$ stay literal in the string for
         * later substitution. A filter fragment is added only when its key is non-null.
         */
        override val mQuery: String
            get() {
                // apostrofy se zdvojují, aby hodnota filtru neukončila SQL řetězec
                val clientTypeFilter = iif(mClientType != null, " AND Type='${mClientType.ifnull().replace("'", "''")}'")
                val addressTypeFilter = iif(mAddressType != null, " AND AddressType='${mAddressType.ifnull().replace("'", "''")}'")
                // RawDistance is a squared difference with no square root. That is enough to sort
                // by distance, because squaring keeps the order of non-negative values. In _text1,
                // a NULL name makes 'Ceník:' || pl.Name NULL, and coalesce turns it into an empty
                // string. Example: City "Brno", Street "Nádražní", price list "A", no discount
                // gives "Brno,Nádražní", a line break, then "Ceník:A". The correlated subqueries
                // pick the newest visit or order per client by date; a client with none gets NULL
                // dates.
                return "select c.sqlite_rowid as _id, c.IDClient as ARGS_IDClient,\n" +
                    "c.GPS_LAT as ARGI_GPS_LAT, c.GPS_LON as ARGI_GPS_LON,\n" +
                    "c.ICO,\n" +
                    "(\$ARGI_CURRENT_LAT1000\$ - c.GPS_LAT/100)*(\$ARGI_CURRENT_LAT1000\$ - c.GPS_LAT/100) + (\$ARGI_CURRENT_LON1000\$ - c.GPS_LON/100)*(\$ARGI_CURRENT_LON1000\$ - c.GPS_LON/100) as RawDistance,\n" +
                    "strftime(\$DATEFMT\$,v.DateStart) as LastVisit,\n" +
                    "strftime(\$DATEFMT\$,o.IssueDate) as LastOrder,\n" +
                    "CASE \tWHEN c.AddressType='F' THEN '#FFA500' \tWHEN c.AddressType='P' THEN '#5F0AFF' \tELSE NULL " +
                    "END AS _color,\n" +
                    "${Db.emitAid("c")}" +
                    "c.Name as _text0,\n" +
                    "coalesce(c.City,'') || case when coalesce(c.City,'')=='' then '' else ',' end || coalesce(c.Street,'') || " +
                    "CASE WHEN (pl.Name IS NULL AND di.Name IS NULL) or (coalesce(c.City,'')='' and coalesce(c.Street,'')='') "+
                    " THEN '' ELSE '\n' END || " +
                    "coalesce('Ceník:' || pl.Name,'') || coalesce(' Sleva:' || di.Name,'') as _text1,\n" +
                    "'ID: ' || c.IDClient as _text2,\n" +
                    "null  as _text3,\n" +
                    "c.AddressType as AddressType,c.Tel as Tel,c.MobileTel as MobileTel\n" +
                    " FROM tblClient c " +
                    "LEFT JOIN tblPriceList pl ON pl.IDPriceList = c.IDPriceList AND pl.IDType='P' " +
                    "LEFT JOIN tblPriceList di ON di.IDPriceList = c.IDDiscount AND di.IDType='D' " +
                    "LEFT JOIN tblVisit v ON v.sqlite_rowid= " +
                    "(SELECT n.sqlite_rowid FROM tblVisit n WHERE n.IDClient=c.IDClient ORDER BY n.DateStart DESC LIMIT 1) " +
                    "LEFT JOIN tblOrder o ON o.sqlite_rowid= " +
                    "(SELECT n.sqlite_rowid FROM tblOrder n WHERE n.IDClient=c.IDClient ORDER BY n.IssueDate DESC LIMIT 1) " +
                    "WHERE ${Db.emitAidList("c")} $clientTypeFilter $addressTypeFilter \$AND_EXP\$ \$FILTER\$"
            }

        /**
         * Null means no filter. Either field can be set by initFromArgs or by choosing a row in
         * the options menu.
         */
        var mClientType : String? = null
        var mAddressType: String? = null

        /**
         * A filter is overwritten only when its key is present in the bundle, so a missing key
         * keeps the current value, which is null on a new instance.
         */
        override fun initFromArgs(args : Bundle) {
            super.initFromArgs(args)
            if (args.containsKey(ARGS_AddressTypeFilter)) {
                mAddressType = args.argsAddressTypeFilter
            }
            if (args.containsKey(ARGS_ClientTypeFilter)) {
                mClientType = args.argsClientTypeFilter
            }
        }

        /**
         * Client types are loaded once per controller, before the list query runs in super. Index
         * 0 is a null key labelled "Vše" (all), and the database rows [IDGroup, Name] follow in
         * name order, so menu positions line up with list indexes.
         */
        override suspend fun doInBackground(): MATaskState {

            if (mClientTypes == null) {
                mClientTypes = ArrayList<Array<String?>>().apply {
                    add(arrayOf(null, "Vše"))
                    addAll(EntityQuery.from("tblClientType").orderBy("Name")
                            .selectStringArrays("IDGroup", "Name"))
                }
            }
            return super.doInBackground()
        }

        /**
         * Fixed rows of [key, label]. Row 0 has a null key, so choosing it clears the address
         * filter.
         */
        val mAddressTypes = arrayListOf<Array<String?>>().apply {
            add(arrayOf(null, "Vše"))
            add(arrayOf("D", "Dodací"))
            add(arrayOf("F", "Fakturační"))
        }

        /**
         * Indexes into mAddressTypes and mClientTypes for the checked menu row. They are kept
         * apart from the key fields and are used only for submenu titles.
         */
        var mAddressTypeSelected: Int = 0
        var mClientTypeSelected: Int = 0
        var mClientTypes: ArrayList<Array<String?>>? = null

    }



    /**
     * Each enabled part starts with a line break, and the first character is removed at the end.
     * Example: only IČO "123" and visit "05.03" enabled gives "\nIČO 123\nNávštěva 05.03", which
     * becomes two lines with no leading break. The non-breaking space keeps each label on one line
     * with its value.
     */
    override fun getText(cursor: Cursor, column: Int): String {
        return when (column) {
            3 -> {
                val ICO = cursor["ICO"]

                val lastOrder = cursor["LastOrder"]

                val lastVisit = cursor["LastVisit"]

                var result =
                        iif(ICO != null && FragmentClientListSettings.displayIco,"\nIČO:\u00a0$ICO") +

                        iif(FragmentClientListSettings.displayDistance,"\n" + Utils.getDistance(cursor)) +
                        
                        iif(lastOrder != null && FragmentClientListSettings.displayOrders,"\nDoklad:\u00a0$lastOrder") +

                        iif(lastVisit != null && FragmentClientListSettings.displayVisits,"\nNávštěva:\u00a0$lastVisit")

                // With every part switched off the result stays empty and nothing is cut.
                if (result.length > 0)
                    result = result.substring(1)

                return result
            }
            else -> super.getText(cursor, column)
        }
    }


    /**
     * The "Přidat" submenu exists only when CMD_NEW is enabled and is always shown as an action.
     * Its icon follows the light or dark theme.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val fEnable = isActionEnabled(MAgentApp.CMD_NEW)

        if (fEnable) {
            val item = menu.addSubMenu(Menu.NONE, SUBMENU_ADD_FROM_INTERNET, getCommandOrder(CMD_ADD_FROM_INTERNET), "Přidat")
            item.item.setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_add_black_32dp else R.drawable.ic_add_white_32dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            item.add(Menu.NONE, CMD_ADD_FROM_INTERNET, Menu.NONE, "Vyhledat na Internetu")
            item.add(Menu.NONE, MAgentApp.CMD_NEW, Menu.NONE, "Zadat ručně")
        }

        val data = mData
        // With fullChoice false, a filter fixed by the caller hides that filter's selector, so the
        // user cannot widen the choice.
        val fullChoice = data.mArgs.getBoolean(ARGB_FullChoice)

        if ((!fullChoice) && (data.mAddressType != null)) {
            // no address type selector
        } else {
            // The submenu title starts empty. onPrepareOptionsMenu fills it in with the current
            // selection.
            with(menu.addSubMenu(Menu.NONE, SUBMENU_ADDRESS_TYPE_FILTER, getCommandOrder(SUBMENU_ADDRESS_TYPE_FILTER), "")) subMenu@{
                with(data) {
                    // addCheckedList receives the current key and its result is stored as the
                    // selected index. That index is what onPrepareOptionsMenu later looks up for
                    // the title.
                    mAddressTypeSelected = this@subMenu.addCheckedList(MENU_GROUP_ADDRESS_TYPE, mAddressType, mAddressTypes as ArrayList<Array<String>>)
                    setGroupCheckable(MENU_GROUP_ADDRESS_TYPE, true, true)
                }
            }
        }

        if ((!fullChoice) && (data.mClientType != null)) {
            /**
             * no client type selector
             */
        } else {
            with(menu.addSubMenu(Menu.NONE, SUBMENU_CLIENT_TYPE_FILTER, getCommandOrder(SUBMENU_CLIENT_TYPE_FILTER), "")) subMenu@{
                with(data) {
                    // mClientTypes is still null until doInBackground has run once, so the cast
                    // here is to a nullable list.
                    mClientTypeSelected = this@subMenu.addCheckedList(MENU_GROUP_CLIENT_TYPE, mClientType, mClientTypes as ArrayList<Array<String>>?)
                    setGroupCheckable(MENU_GROUP_CLIENT_TYPE, true, true)
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The client-type label is assigned last, so when both filters are set the subtitle shows the
     * client type. No filter leaves mSubTitle unchanged.
     */
    fun updateToolbarSubTitle() {
        val data = mData
        if (data.mAddressType != null) {
            lookupNameIn(data.mAddressType, data.mAddressTypes)?.let { mSubTitle = "Typ : $it" }
        }
        if (data.mClientType != null) {
            lookupNameIn(data.mClientType, data.mClientTypes)?.let { mSubTitle = "Typ: $it" }
        }
    }

    /**
     * Returns the label at a position, or null when the list is null or the index is out of range.
     * For example, -1 gives null, which the callers turn into "Vše".
     */
    fun lookupNameIn(index: Int, where: ArrayList<Array<String?>>?): String? {
        return if ((where != null) && (index >= 0) && (index < where.size)) {
            where[index][1]
        } else {
            null
        }
    }

    /**
     * Linear search that returns the label of the first row whose key equals key. A null key
     * matches the "Vše" row because that row's key is null.
     */
    fun lookupNameIn(key: String?, where: ArrayList<Array<String?>>?): String? {
        return if (where != null) {
            for (row in where) {
                if (row[0] == key) {
                    return row[1]
                }
            }
            null
        } else {
            null
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Only top-level items are visited. That is enough, because both filter submenus are added
        // at the top level in onCreateOptionsMenu.
        for (i in 0..menu.size() - 1) {
            val item = menu.getItem(i)
            val data = mData
            when (item.itemId) {
                SUBMENU_ADDRESS_TYPE_FILTER -> item.setTitle("Typ Adresy (${lookupNameIn(data.mAddressTypeSelected, data.mAddressTypes) ?: "Vše"})")
                SUBMENU_CLIENT_TYPE_FILTER -> item.setTitle("Typ Zákazníka (${lookupNameIn(data.mClientTypeSelected, data.mClientTypes) ?: "Vše"})")
            }
        }
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Filter rows are recognised by group id. Their item id minus one is their list index, so
     * "Fakturační", with item id 3, maps to index 2 and key "F". After the key is stored,
     * reloadContent runs the query again with the new filter.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        MAgentApp.nop()
        val data = mData
        when (item.groupId) {
            MENU_GROUP_ADDRESS_TYPE -> {
                val checkedIndex = item.itemId - 1
                data.mAddressTypeSelected = checkedIndex
                data.mAddressType = data.mAddressTypes[checkedIndex][0]
                item.isChecked = true
                reloadContent()
                return true
            }
            MENU_GROUP_CLIENT_TYPE -> {
                val checkedIndex = item.itemId - 1
                data.mClientTypeSelected = checkedIndex
                // Safe calls, because mClientTypes stays null until the first background load.
                data.mClientType = data.mClientTypes?.get(checkedIndex)?.get(0)
                item.isChecked = true
                reloadContent()
                return true
            }
            else -> {
                if (item.itemId == CMD_ADD_FROM_INTERNET) {
                    getAppCompatActivity(this).messageOk("Vyhledat na internetu", "Funkce není implementována")
                    return true
                }
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * No menu is built when the row's client cannot be loaded. Edit and delete are offered only
     * for clients whose mRowstat is "N" and only when the action is enabled.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        if (menuInfo is ContextMenuRecyclerView.RecyclerViewContextMenuInfo) {
            DaoClient.forSqlid(menuInfo.sqlid)?.let {
                menu.setHeaderTitle(it.mName)
                menu.add(0, MENU_CLIENT_OPEN, Menu.NONE, "Přehled")
                if (it.mRowstat == "N") {
                    if (isActionEnabled(MAgentApp.CMD_EDIT))
                        menu.add(0, MENU_CLIENT_EDIT, Menu.NONE, "Detail")
                    if (isActionEnabled(MAgentApp.CMD_DELETE))
                        menu.add(0, MENU_CLIENT_DELETE, Menu.NONE, "Smazat")
                }

                // fakturační adresa nenabízí návštěvu ani doklad, pokud se vybírají jen pobočky
                if (!DaoClient.isBillingAddress(it.mAddressType) || !DaoClient.fSelectOnlyBranches) {
                    menu.add(0, MENU_CLIENT_VISIT, Menu.NONE, "Zahájit návštěvu")
                    menu.add(0, MENU_CLIENT_ORDER, Menu.NONE, "Vytvořit doklad")
                }
                menu.add(0, MENU_CLIENT_NAVIGATE, Menu.NONE, "Navigovat")

                // The entries for the mobile and landline numbers are separate, and each is added
                // only when its number is present. The matching handlers read the column named
                // "MobileTel" or "Tel" for the same row.
                if (!it.mMobileTel.isnull()) {
                    menu.add(0, MENU_CLIENT_CALLMOBILE, Menu.NONE, "Volat: " + it.mMobileTel)
                }
                if (!it.mTel.isnull()) {
                    menu.add(0, MENU_CLIENT_CALL, Menu.NONE, "Volat: " + it.mTel)
                }
            }
        }
    }

    /**
     * Returns true for every id it handles. It returns false for unknown ids, for menu info of
     * another type, and when the client cannot be loaded, so other handlers can still process the
     * item.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        with(this) {
            val menuInfo = item.getMenuInfo()
            if (menuInfo is ContextMenuRecyclerView.RecyclerViewContextMenuInfo) {
                val act = getAppCompatActivity(this)
                val sqlid = menuInfo.sqlid
                DaoClient.forSqlid(sqlid)?.let { client ->
                    when (item.itemId) {
                        MENU_CLIENT_OPEN -> act.navigateToDetail(this, FragmentClientDetail::class.java,
                                sqlid)
                        MENU_CLIENT_EDIT -> act.navigateToDetail(this, FragmentClientEdit::class.java,
                                sqlid)

                        // Deletion happens only after the user confirms. The list is then reloaded
                        // so the removed row disappears.
                        MENU_CLIENT_DELETE ->
                            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity(this))
                                    .setTitle("Odstranit zákazníka")
                                    .setMessage("Opravdu chcete odstranit '${client.fullName}'?")
                                    .setNegativeButton(R.string.no, null)
                                    .setPositiveButton(R.string.yes, { _, _ ->
                                        mData.deleteRowForSqlid(sqlid)
                                        reloadContent()
                                    }).show()
                        MENU_CLIENT_NAVIGATE -> DaoClient.navigate(act, sqlid)

                        MENU_CLIENT_CALLMOBILE -> DaoClient.call(act, "MobileTel", sqlid)                        // VOLAT: Mobil

                        MENU_CLIENT_CALL -> DaoClient.call(act, "Tel", sqlid)					            // VOLAT: Tel

                        // The callback's value decides the path. Zero starts a new order for this
                        // client. Any other value is passed to FragmentOrderDetail as the order to
                        // open.
                        MENU_CLIENT_ORDER -> DaoOrder.checkIfCanAppend(act) {
                            if (0L == it)
                                FragmentOrderList.startNewOrder(this, null, client.mIDClient, null, null, null, null, null)
                            else
                                FragmentOrderDetail.startActivity(act, it, false)
                        }

                        // The visit wizard receives only the client ID. The other arguments are
                        // left null.
                        MENU_CLIENT_VISIT -> FragmentVisitDetailWizzard.startNewVisit(act, client.mIDClient, null, null)

                        else -> return false
                    }
                    return true
                }
            }
            return false
        }
    }

    companion object {
        /**
         * Otevře výběr zákazníka; onResult dostane IDClient vybraného zákazníka
         */
        fun selectClient(appCompatActivity: AppCompatActivity, title: String?, fullChoice: Boolean, addressType: String?, clientType : String?, persistentKey: String? = null, onResult: (String) -> Unit) {
            // A filter goes into the bundle only when it is non-null, so the list's initFromArgs
            // keeps the other filter at null. fullChoice is always stored.
            var bundle = Bundle()
            addressType?.let { bundle.putString(ARGS_AddressTypeFilter, it)}
            clientType?.let { bundle.putString(ARGS_ClientTypeFilter, it)}
            bundle.putBoolean(ARGB_FullChoice,fullChoice)
            // The picker returns the column named ARGS_IDClient, which the query sets from
            // c.IDClient.
            FragmentRecyclerView.startPicker(appCompatActivity,
                    FragmentClientListBase::class.java,
                    (title.ifnull("Vyberte zákazníka")),
                    "ARGS_IDClient",
                    arrayOf(persistentKey, "client_select_picker_position").ifnull(), null, bundle) { _, data ->
                if (data != null) {
                    // onResult is called only when the picker returns data containing an ID, so a
                    // cancelled pick calls nothing.
                    data.getStringExtra("ARGS_IDClient")?.let {
                        onResult(it)
                    }
                }
            }
        }

        /**
         * Filtr typu adresy a typu zákazníka
         */
        @JvmField
        val ARGS_AddressTypeFilter = "ARGS_AddressTypeFilter"

        /**
         * Bundle keys shared by selectClient, which writes them, and QC.initFromArgs, which reads
         * them.
         */
        @JvmField
        val ARGS_ClientTypeFilter = "ARGS_ClientTypeFilter"

        /**
         * Nabídnout výběr typu adresy i zákazníka i při zadaném filtru
         */
        @JvmField
        val ARGB_FullChoice = "ARGB_FullChoice"

        // Skupiny menu

        const val MENU_GROUP_ADD = 24

        /**
         * Group ids tell filter rows apart from commands in onOptionsItemSelected, and they are
         * the ids made exclusive-checkable in onCreateOptionsMenu.
         */
        const val MENU_GROUP_ADDRESS_TYPE = 25

        const val MENU_GROUP_CLIENT_TYPE = 26

        /**
         * Item ids of the context menu, matched in onContextItemSelected.
         */
        const val MENU_CLIENT_OPEN = 101

        const val MENU_CLIENT_EDIT = 102

        const val MENU_CLIENT_DELETE = 103

        /* Menu subMenu Specific Ids */
        const val SUBMENU_ADD_FROM_INTERNET = 120

        const val CMD_ADD_FROM_INTERNET = 101

        const val SUBMENU_CLIENT_TYPE_FILTER = 121

        const val SUBMENU_ADDRESS_TYPE_FILTER = 122

        /* ContextMenu Ids */

        const val MENU_CLIENT_VISIT = 110
        /**
         * Context-menu ids for starting work with the selected client. These entries are added
         * only when the billing-address check in onCreateContextMenu allows them.
         */
        const val MENU_CLIENT_ORDER = 111

        /**
         * Navigation and call ids. Each call id stands for one phone column.
         */
        const val MENU_CLIENT_NAVIGATE = 112
        const val MENU_CLIENT_CALL = 114
        const val MENU_CLIENT_CALLMOBILE = 113

    }
}
