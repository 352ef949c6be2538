/*
 * Builds the visits screen as a tabbed pager with calendar, map, overview and tour tabs. The
 * host's data set is a DSVisit that holds one mutable selected date. The calendar tab reaches that
 * date through its data set's parent, moves it with buttons or a picker, and reloads a four-branch
 * union query for that day. Its options menu, picker results and context menu add clients or tours
 * to the plan, start, open or delete visits, and remove plan entries. The overview tab lists
 * visits and starts a new visit for a picked client.
 */
package cz.zalnevia.magent.visit

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ActivityResultReceiver
import cz.zalnevia.magent.activity.navigateToActivity
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.client.FragmentClientDetailNew
import cz.zalnevia.magent.client.FragmentClientListNewBase
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.ContextMenuRecyclerView
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.fragmentnew.FragmentRecyclerView
import cz.zalnevia.magent.fragmentnew.FragmentRecyclerViewBase
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.tourplan.DaoVisitPlan
import cz.zalnevia.magent.tourplan.DaoVisitPlanCalendar
import cz.zalnevia.magent.tourplan.DaoVisitPlanDetail
import cz.zalnevia.magent.tourplan.FragmentTourplanList
import cz.zalnevia.magent.widget.DialogDatePickerFragment

/**
 * Hlavní obrazovky návštěv.
 */
class FragmentVisitNew : FragmentViewPagerNew.ScrollableTabLayout<FragmentVisitNew.DSVisit>() {

    /**
     * The pager host registers no standard commands; the calendar tab declares its own search
     * command set.
     */
    override var mCommands: IntArray = FragmentBaseNew.StdCommandsEmpty
    override var mTitle: String = "Návštěvy"
    /**
     * DSVisit is the host's data set; the calendar's controller finds it as `parent` and only
     * queries when that parent really is a DSVisit.
     */
    override var mDataClass = DSVisit::class.java

    /**
     * Carries the selected day. The calendar changes it in place with addDays, setNow or the date
     * picker and never replaces it, so every reader of mDate sees the same current value.
     */
    class DSVisit : MADataSet<DaoLiveData>() {
        override var mTable = "tblVisit"
        /**
         * Set to today's date when the data set is created; later changes come only from mutating
         * this object.
         */
        val mDate = SQLiteDateTime.getNowDate()
    }

    /**
     * Day view of the visit plan: date navigation buttons above a list of planned and visited
     * clients for the selected date, with an options menu for adding entries and a per-row context
     * menu.
     */
    class FragmentCalendar :
        FragmentListNew<FragmentCalendar.QC>(R.layout.visit_calendar_new), View.OnClickListener {

        override var mCommands: IntArray = FragmentRecyclerViewBase.StdCommandsSearch
        /**
         * Turns on the long-press context menu built in onCreateContextMenu and handled in
         * onContextItemSelected.
         */
        override var mfItemContextMenu = true
        override var mDataClass = QC::class.java

        /**
         * Assigned in onCreateView; updateUI writes the date into it, so updateUI must not run
         * before the view exists.
         */
        lateinit var mBtnDate: Button
        lateinit var mBtnToday: Button
        /**
         * Returns the DSVisit's own SQLiteDateTime object, not a copy, so calling addDays or
         * setNow on it changes the date every query and menu check reads.
         */
        val visitDate: SQLiteDateTime get() = (mData.parent as DSVisit).mDate

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            // checkNotNull throws IllegalStateException with the given message if the base layout
            // inflation returns null.
            val view = checkNotNull(super.onCreateView(inflater, container, savedInstanceState)) { "view must be not null" }
            // Keeps a reference to the fragment because inside the apply blocks `this` is the
            // Button, not the click listener.
            val listener = this
            // The empty-list text view comes from the standard android.R.id.empty id in the
            // inflated layout.
            mEmptyView = view.findViewById<TextView>(android.R.id.empty)
            mBtnDate = view.findViewById<Button>(R.id.date).apply {
                setOnClickListener(listener)
            }
            mBtnToday = view.findViewById<Button>(R.id.today).apply {
                setOnClickListener(listener)
            }
            // Only the prev and next buttons get theme-dependent icons; date and today are plain
            // buttons.
            val navButtonIds = listOf(
                R.id.prev,
                R.id.next
            )
            // Index 0 holds the previous-day icon and index 1 the next-day icon; the loop below
            // picks the index by comparing the id with R.id.prev.
            val navButtonIcons = (if (MAgentApp.isThemeLight) {
                arrayOf(
                    R.drawable.navigation_prev_item_light,
                    R.drawable.navigation_next_item_light
                )
            } else {
                arrayOf(
                    R.drawable.navigation_prev_item_dark,
                    R.drawable.navigation_next_item_dark
                )
            })
            // findViewById is typed nullable here, so a layout without one of these buttons is
            // simply skipped instead of failing.
            navButtonIds.forEach { btnId ->
                view.findViewById<ImageButton?>(btnId)?.let<ImageButton, Unit> { btn ->
                    btn.setImageResource(navButtonIcons[if (btnId == R.id.prev) 0 else 1])
                    btn.setOnClickListener(listener)
                }
            }
            return view

        }

        // 21 = akce pro přidání; povolena jen pro dnešní a budoucí dny
        override fun isActionEnabled(actionId: Int) = when (actionId) {
            // Checked with "not before" rather than "after" so that today counts: selected today
            // gives true, selected tomorrow gives true, selected yesterday gives false.
            21 -> {
                val vd = visitDate.datePart
                val cd = SQLiteDateTime.getNowDateTime().datePart
                !(vd.before(cd))
            }
            else -> super.isActionEnabled(actionId)
        }

        /**
         * The add entry appears only when action 21 is enabled, so past dates show no add entry.
         * updateUI invalidates the menu, so this is rebuilt after each date change.
         */
        override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
            super.onCreateOptionsMenu(menu, inflater)
            if (isActionEnabled(21)) {
                // With no tour detail rows at all, adding a tour makes no sense, so a single
                // client add item is shown instead of a submenu.
                if (DaoVisitPlanDetail.getCount() == 0)
                    menu.add(
                        0,
                        CMD_ADD_CLIENT,
                        0,
                        "Zákazník"
                    )
                        .setIcon(
                            if (MAgentApp.isThemeLight)
                                R.drawable.ic_add_black_32dp
                            else
                                R.drawable.ic_add_white_32dp
                        )
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                else {
                    // The submenu's own item carries the add icon; its two children pick between
                    // adding a client and adding a tour.
                    val addMenu = menu.addSubMenu("Přidat")
                    addMenu
                        .item
                        .setIcon(
                            if (MAgentApp.isThemeLight)
                                R.drawable.ic_add_black_32dp
                            else
                                R.drawable.ic_add_white_32dp
                        )
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    // Client entry inside the submenu; it uses the same command id as the
                    // standalone item, so onOptionsItemSelected handles both alike.
                    addMenu.add(
                        0,
                        CMD_ADD_CLIENT,
                        0,
                        "Zákazník"
                    )
                            .setIcon(
                                if (MAgentApp.isThemeLight)
                                    R.drawable.ic_person_black_32dp
                                else
                                    R.drawable.ic_person_white_32dp
                            )
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    // Tour entry; its result comes back to onResult with receiver id
                    // CMD_ADD_VISITPLAN.
                    addMenu
                        .add(
                            0,
                            CMD_ADD_VISITPLAN,
                            0,
                            "Okruh"
                        )
                        .setIcon(
                            if (MAgentApp.isThemeLight)
                                R.drawable.ic_add_black_32dp
                            else
                                R.drawable.ic_add_white_32dp
                        )
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
            }
        }

        /**
         * Both add commands only open a picker with this fragment as result receiver and return
         * true; the actual insert happens later in onResult.
         */
        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            return when (item.itemId) {
                CMD_ADD_CLIENT -> {
                    // The client picker is given CMD_ADD_CLIENT as the id that comes back as
                    // "receiver_id" in the result intent.
                    FragmentClientListNewBase.startPicker(
                        appCompatActivity,
                        null,
                        null,
                        "fragment_visit_plan_client_add",
                        CMD_ADD_CLIENT,
                        this
                    )
                    true
                }
                CMD_ADD_VISITPLAN -> {
                    // Opens the tour picker with CMD_ADD_VISITPLAN as its request code and the
                    // fragment as receiver.
                    FragmentTourplanList.startPicker(
                        appCompatActivity,
                        this,
                        CMD_ADD_VISITPLAN,
                        "fragment_visit_tourplan_add"
                    )
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }
        }

        /**
         * Dispatches on the "receiver_id" extra, not on requestCode. A null intent does nothing,
         * and a missing extra yields 0, which matches neither constant and is ignored.
         */
        override fun onResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
            finalize: () -> Unit
        ) {
            data?.let {
                val receiver = data.getIntExtra("receiver_id", 0)
                // The picked record id; it is nullable because it comes from an intent extra.
                val id = data.getStringExtra("id")
                when (receiver) {
                    CMD_ADD_CLIENT -> {
                        // The non-null assertion throws if a client pick arrives without an "id"
                        // extra.
                        onSelectClient(id!!)
                    }
                    CMD_ADD_VISITPLAN -> {
                        // Plans the whole tour for the selected date: a calendar row with the tour
                        // id and no client.
                        DaoVisitPlanCalendar.insert(visitDate, null, id)
                        FragmentCalendar@ reloadContent()
                    }
                    else -> {/* NOP */
                    }
                }
            }
        }

        /**
         * Plans a client for the selected date or starts a visit. A date after today is planned at
         * once. Any other date asks the user whether to plan the client or start a visit
         * immediately.
         */
        private fun onSelectClient(idClient: String) {
            val vd = visitDate.datePart
            val cd = SQLiteDateTime.getNowDateTime().datePart
            // Only a strictly later day skips the dialog; for today the user may want to start the
            // visit right away.
            if (vd.after(cd)) {
                DaoVisitPlanCalendar.insert(visitDate, idClient, null)
                FragmentCalendar@ reloadContent()
            } else {
                // The client lookup may return null; the dialog title then falls back to the raw
                // id.
                val client = DaoClient.forIdClient(idClient)
                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(
                    appCompatActivity
                )
                    .setTitle(client?.mName ?: idClient)
                    .setMessage("Chcete zákazníka přidat do plánu na dnešní den nebo rovnou zahájit návštěvu?")
                    .setCancelable(true)
                    .setNegativeButton("Naplánovat") { _, _ ->
                        DaoVisitPlanCalendar.insert(visitDate, idClient, null)
                        // "Naplánovat" adds a client-only calendar row for the selected date and
                        // refreshes the list.
                        FragmentCalendar@ reloadContent()
                    }
                    .setPositiveButton("Zahájit") { _, _ ->
                        FragmentVisitDetail.startNewVisit(
                            appCompatActivity,
                            idClient,
                            null,
                            null,
                            false
                        )
                    }
                    .create().show()
            }
        }

        /**
         * Every date change mutates the shared visitDate and then reloads, which in turn runs
         * updateUI to refresh the button text and menu.
         */
        override fun onClick(v: View) = when (v.id) {
            R.id.date -> {
                // The picker is handed the shared date object; the list reloads only when the user
                // confirms with the positive button.
                DialogDatePickerFragment()
                    .apply {
                        init(visitDate) { _, which: Int ->
                            if (which == DialogInterface.BUTTON_POSITIVE)
                                reloadContent()
                        }
                    }
                    .show(appCompatActivity.supportFragmentManager, "Date")
            }
            R.id.prev -> {
                // Shifts the shared date back one day in place, e.g. from the 10th to the 9th.
                visitDate.addDays(-1)
                FragmentCalendar@ reloadContent()
            }
            R.id.today -> {
                // Resets the shared date to the current moment before reloading.
                visitDate.setNow()
                FragmentCalendar@ reloadContent()
            }
            R.id.next -> {
                visitDate.addDays(1)
                FragmentCalendar@ reloadContent()
            }
            else -> {
            }
        }

        /**
         * Writes the selected date into the date button and invalidates the options menu so the
         * add entry is recomputed for the new date, then lets the base class finish.
         */
        override fun updateUI(done: Boolean) {
            mBtnDate.text = visitDate.dateFormat
            appCompatActivity.invalidateOptionsMenu()
            super.updateUI(done)
        }

        /**
         * Builds the menu only for recycler rows whose id resolves to a client. Visit and contact
         * entries come first, then either visit deletion or plan removal, depending on whether the
         * row already has a visit.
         */
        override fun onCreateContextMenu(
            menu: ContextMenu,
            v: View,
            menuInfo: ContextMenu.ContextMenuInfo?
        ) {

            (menuInfo as? ContextMenuRecyclerView.RecyclerViewContextMenuInfo)?.let { info ->
                DaoClient.forIdClient(info.id as? String)?.let { client ->
                    menu.setHeaderTitle(client.mName)
                    // The row's bundle carries the query's _ARGS_/_ARGI_/_ARGL_ columns, read back
                    // below as strings, ints or longs by their prefix.
                    val argsCall = getBundleForPosition(info.position, null)
                    // _ARGI_check is 1 when the row has a joined visit and 0 otherwise, so this
                    // flag decides between opening and starting.
                    val fVisited = 0 != argsCall.getInt("_ARGI_check")

                    // The same MENU_VISIT_START id serves both labels; onContextItemSelected
                    // re-reads _ARGI_check to decide what to do.
                    menu.add(
                        0,
                        MENU_VISIT_START,
                        0,
                        if (fVisited) "Otevřít návštěvu" else "Zahájit návštěvu"
                    )
                    menu.add(
                        0,
                        MENU_CLIENT_OPEN,
                        0,
                        "Otevřít zákazníka"
                    )
                    menu.add(
                        0,
                        MENU_CLIENT_NAVIGATE,
                        0,
                        "Navigovat"
                    )
                    // Call entries appear only for numbers that are not DB-null, with the number
                    // shown in the label.
                    if (!Db.isDBFNull(client.mMobileTel))
                        menu.add(
                            0,
                            MENU_CLIENT_CALLMOBILE,
                            0,
                            "Volat: " + client.mMobileTel
                        )
                    if (!Db.isDBFNull(client.mTel))
                        menu.add(
                            0,
                            MENU_CLIENT_CALL,
                            0,
                            "Volat: " + client.mTel
                        )
                    // A row with a visit can only have that visit deleted here; plan removal is
                    // offered only for unvisited rows.
                    if (fVisited)
                        menu.add(
                            0,
                            MENU_VISIT_DELETE,
                            0,
                            "Smazat návštěvu")
                    else {
                        val vd = visitDate.datePart
                        val cd = SQLiteDateTime.getNowDateTime().datePart
                        // compareTo >= 0 limits plan removal to today and later dates; past plans
                        // are left untouched.
                        if (vd.compareTo(cd) >= 0) {
                            val idVisitPlan = argsCall.getString("_ARGS_IDVisitPlan")
                            val idvpc = argsCall.getString("_ARGS_IDVisitPlanCalendar")
                            // An unvisited row without a tour id comes from the directly planned
                            // client branch, so its own calendar row can be removed.
                            if (Db.isDBFNull(idVisitPlan)) {
                                menu.add(
                                    0,
                                    MENU_PLAN_DELETE,
                                    0,
                                    "Odstranit zákazníka z plánu"
                                )
                            } else {
                                // For tour rows, removal is offered only when there is no calendar
                                // row id, or when no visit references that calendar row, i.e. no
                                // client of the tour has been visited under it yet.
                                if (idvpc == null || Db.fetchInt(
                                        "SELECT COUNT(*) FROM tblVisit WHERE IDVisitPlanCalendar=?",
                                        idvpc
                                    ) == 0
                                )
                                    // Also requires that testFor does not return true for this
                                    // date; a missing tour yields null, which is not true, so the
                                    // entry still appears.
                                    if (DaoVisitPlan.forId(idVisitPlan)?.testFor(visitDate) != true) {
                                        menu.add(
                                            0,
                                            MENU_PLAN_DELETE,
                                            0,
                                            "Smazat naplánovaný okruh"
                                        )
                                    }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns true for any item once the row resolves to a client, even if the item id matches
         * no branch. It returns false only when the menu info or client is missing.
         */
        override fun onContextItemSelected(item: MenuItem): Boolean {
            val menuInfo = item.menuInfo
            if (menuInfo is ContextMenuRecyclerView.RecyclerViewContextMenuInfo) {
                DaoClient.forIdClient(menuInfo.id as? String)?.let { client ->
                    val argsCall = getBundleForPosition(menuInfo.position, null)
                    val context = appCompatActivity
                    val idClient = client.mSqlid
                    when (item.itemId) {
                        // For an unvisited row on a day other than today the user must confirm,
                        // because the new visit starts with the current date. On today it starts
                        // directly.
                        MENU_VISIT_START ->
                            if (0 == argsCall.getInt("_ARGI_check")) {
                                val vd = visitDate.datePart
                                val cd = SQLiteDateTime.getNowDateTime().datePart
                                if (vd.compareTo(cd) != 0)
                                    ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(
                                        context
                                    )
                                        .setTitle("Zahájit návštěvu")
                                        .setMessage("Návštěva bude zahájena s aktuálním datem, pokračovat?")
                                        .setNegativeButton(
                                            R.string.no,
                                            null
                                        )
                                        .setPositiveButton(
                                            R.string.yes
                                        ) { dialog, which ->
                                            openVisit(
                                                argsCall,
                                                true
                                            )
                                        }.show()
                                else
                                    openVisit(argsCall, true)
                            } else {
                                // The row already has a visit, so it is opened instead of starting
                                // a new one.
                                openVisit(argsCall, false)
                            }
                        // Opens the client's detail screen with the client id.
                        MENU_CLIENT_OPEN ->
                            navigateToActivity(
                                context,
                                this,
                                FragmentClientDetailNew::class.java,
                                idClient
                            )
                        // Navigation and calls go through DaoClient with the client id; the call
                        // entries also pass the name of the phone column to use.
                        MENU_CLIENT_NAVIGATE -> DaoClient.navigate(context, idClient)
                        MENU_CLIENT_CALLMOBILE -> DaoClient.call(context, "MobileTel", idClient)
                        MENU_CLIENT_CALL -> DaoClient.call(context, "Tel", idClient)
                        MENU_PLAN_DELETE -> {
                            // Removes the row's calendar entry by ROWID taken from
                            // _ARGS_IDVisitPlanCalendar, then reloads the list.
                            Db.delete(
                                "tblVisitPlanCalendar",
                                "ROWID=?",
                                argsCall.getString("_ARGS_IDVisitPlanCalendar")
                            )
                            FragmentCalendar@ reloadContent()
                        }
                        MENU_VISIT_DELETE -> {
                            // Deletion needs the visit's ROWID string; rows without one do
                            // nothing.
                            argsCall.getString("_ARGS_IDVisit")?.let { idx ->
                                val rid = idx.toLong()
                                // The Visit instance is built only to show its title in the
                                // confirmation dialog; the delete itself uses the rowid.
                                val idv = Visit(rid)
                                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(
                                    context
                                )
                                    .setTitle("Odstranit ${idv.title.ifnull()} ?")
                                    .setMessage("Záznam bude odstraněn. Pokračovat?")
                                    .setNegativeButton(
                                        R.string.no,
                                        null
                                    )
                                    .setPositiveButton(
                                        R.string.yes
                                    ) { dialog, which ->
                                        Visit.deleteVisit(rid)
                                        FragmentCalendar@ reloadContent()
                                    }.show()
                            }
                        }
                    }
                    // Reached for every item id, so items with no matching branch are still
                    // reported as handled.
                    return true
                }

            }
            // Rows without client context menu info are left to other handlers.
            return false
        }

        /**
         * A tap opens an existing visit directly. openVisit returns false when there is none,
         * because startNew is false here, and the tap then shows the row's context menu.
         */
        override fun onItemClick(vh: FragmentRecyclerView<QC>.RecyclerViewHolder, view: View) {
            super.onItemClick(vh, view)
            if (!openVisit(
                    getBundleForPosition(mSelectedPosition, null),
                    false
                )
            )
                appCompatActivity.openContextMenu(view)
        }

        /**
         * Three outcomes: an existing visit opens with true; startNew creates a visit with true;
         * otherwise it returns false. Rows without a visit give 0 for _ARGL_IDVisit; the
         * not-started-tour branch of the query selects 0 explicitly.
         */
        private fun openVisit(args: Bundle, startNew: Boolean): Boolean {
            val idvisit = args.getLong("_ARGL_IDVisit")
            return if (0L != idvisit) {
                // The visit detail screen receives the whole row bundle plus the visit id under
                // "sqlite_rowid".
                args.putLong("sqlite_rowid", idvisit)
                ActivityFragmentHost.startActivity(
                    appCompatActivity,
                    FragmentVisitDetail::class.java,
                    args
                )
                true
            } else if (startNew) {
                // Tour rows that were not started yet carry no calendar row id. One is inserted
                // for the selected date with the tour id so the new visit can reference it. A null
                // insert result leaves idvpc null.
                var idvpc = args.getString("_ARGS_IDVisitPlanCalendar")
                if (Db.isDBFNull(idvpc)) {
                    val idVisitPlan = args.getString("_ARGS_IDVisitPlan")
                    idvpc = DaoVisitPlanCalendar.insert(visitDate, null, idVisitPlan)
                        ?.mRowid
                }
                // Starts the new visit for the row's client with the calendar row id and visit
                // type from the row.
                FragmentVisitDetail.startNewVisit(
                    appCompatActivity,
                    args.getString("_ARGS_IDClient"),
                    idvpc,
                    args.getString("_ARGS_IDVisitType"),
                    false
                )
                true
            } else {
                false
            }
        }

        /**
         * Used both as menu item ids and as the "receiver_id" values checked in onResult. They
         * differ from the outer 1001–1007 context menu ids.
         */
        companion object {
            const val CMD_ADD_CLIENT = 1100
            const val CMD_ADD_VISITPLAN = 1101
        }

        /**
         * Loads one day from four UNION branches: clients of tours planned on the date, clients
         * planned directly, visits started that day but not tied to a calendar row of the same
         * day, and clients of tours in $SET1$ not yet started. _id offsets of 0, 10000000,
         * 20000000 and 30000000 keep branch ids apart while rowids stay below 10000000.
         */
        class QC : MAQueryController<DaoLiveData>() {

            /**
             * In the query, OrderNr begins with the visit start or '9999-99-99T99:99:99', so
             * started visits sort by time before unstarted ones. RawDistance is a squared
             * coordinate difference used only for ordering. A finished visit (non-empty DateEnd)
             * gets the color 'green'.
             */
            override var mTable = "tblVisitPlanCalendar"

            // sjednocení: naplánované okruhy, zákazníci v plánu, ostatní návštěvy dne a nezahájené okruhy
            override val mQuery: String = """
select 'plany' as Type, vpd.sqlite_rowid as _id, c.IDClient as id,
(${'$'}_ARGI_CURRENT_LAT1000$ - c.GPS_LAT/100)*(${'$'}_ARGI_CURRENT_LAT1000$ - c.GPS_LAT/100) + (${'$'}_ARGI_CURRENT_LON1000$ - c.GPS_LON/100)*(${'$'}_ARGI_CURRENT_LON1000$ - c.GPS_LON/100) as RawDistance,
ifnull(v.DateStart,'9999-99-99T99:99:99') || SUBSTR('0000',LENGTH(COALESCE(vpd.OrderNr,'')+1)) || COALESCE(vpd.OrderNr,'') as OrderNr,
vpd.IDVisitType as _ARGS_IDVisitType,
c.IDClient as _ARGS_IDClient, c.IDParent as _ARGS_IDParent,c.AddressType AS _ARGS_AddressType, c.GPS_LAT as _ARGI_GPS_LAT, c.GPS_LON as _ARGI_GPS_LON,
vpc.ROWID AS _ARGS_IDVisitPlanCalendar, vpd.IDVisitPlan AS _ARGS_IDVisitPlan,
c.Name AS Name,c.IDClient as IDClient,cast(c.IDClient as Integer) as IDClientNr,c.State,c.City as City,c.Type as Type,c.Category as Category,c.Group1 as Group1,c.Group2 as Group2,c.IDPriceList,c.IDDiscount,c.MobileTel AS MobileTel,c.Tel AS Tel,
case when v.ROWID IS NULL then 0 else 1 end as _ARGI_check,
v.ROWID AS _ARGS_IDVisit,
v.sqlite_rowid AS _ARGL_IDVisit,
case when ifnull(v.DateEnd,'')<>'' then 'green' end as _color,
COALESCE(vt.Name || '${"\n"}','') ||  ifnull(c.IDClient || ' ' || c.Name,vpd.IDClient) as _text0,
ifnull(c.City,'')||ifnull(', '||c.Street,'') as _text1,
vp.Name || '${"\n"}' || CASE
	WHEN v.DateStart IS NULL THEN  '${'$'}GetDistance()'
	WHEN date(v.DateStart) = date(vpc.Date) THEN ''
	ELSE strftime('%d.%m.',v.DateStart) || substr(strftime('%Y',v.DateStart),3) || ' '
END
 ||  ifnull(strftime('%H:%M',v.DateStart),'') || ifnull(' - ' || strftime('%H:%M',v.DateEnd),'') as _text2,
coalesce('Tel: '|| COALESCE(c.MobileTel,c.Tel),'') as _text3
from tblVisitPlanCalendar vpc
inner join tblVisitPlan vp on vp.ROWID = vpc.IDVisitPlan
inner join tblVisitPlanDetail vpd on vpd.IDVisitPlan = vpc.IDVisitPlan
inner join tblClient c on c.IDClient = vpd.IDClient
left join tblVisit v ON v.IDVisitPlanCalendar=vpc.ROWID and v.IDClient=vpd.IDClient
LEFT JOIN tblVisitType vt ON vt.IDVisitType=COALESCE(v.IDVisitType,vpd.IDVisitType)
where date(vpc.Date) = date(?) ${'$'}AND_EXP$  union
select 'zakaznici' as Type, 10000000+vpc.sqlite_rowid as _id, c.IDClient as id,
(${'$'}_ARGI_CURRENT_LAT1000$ - c.GPS_LAT/100)*(${'$'}_ARGI_CURRENT_LAT1000$ - c.GPS_LAT/100) + (${'$'}_ARGI_CURRENT_LON1000$ - c.GPS_LON/100)*(${'$'}_ARGI_CURRENT_LON1000$ - c.GPS_LON/100) as RawDistance,
COALESCE(v.DateStart,'9999-99-99T99:99:99') || '0000' as OrderNr,
vpc.IDVisitType as _ARGS_IDVisitType,
c.IDClient as _ARGS_IDClient, c.IDParent as _ARGS_IDParent, c.AddressType AS _ARGS_AddressType, c.GPS_LAT as _ARGI_GPS_LAT, c.GPS_LON as _ARGI_GPS_LON,
vpc.ROWID AS _ARGS_IDVisitPlanCalendar, null AS _ARGS_IDVisitPlan,
c.Name AS Name,c.IDClient as IDClient,cast(c.IDClient as Integer) as IDClientNr,c.State,c.City as City,c.Type as Type,c.Category as Category,c.Group1 as Group1,c.Group2 as Group2,c.IDPriceList,c.IDDiscount,c.MobileTel AS MobileTel,c.Tel AS Tel,
case when v.ROWID IS NULL then 0 else 1 end as _ARGI_check,
v.ROWID AS _ARGS_IDVisit,
v.sqlite_rowid AS _ARGL_IDVisit,
case when ifnull(v.DateEnd,'')<>'' then 'green' end as _color,
COALESCE(vt.Name || '${"\n"}','') ||  ifnull(c.IDClient || ' ' || c.Name,vpc.IDClient) as _text0,
ifnull(c.City,'')||ifnull(', '||c.Street,'') as _text1,
CASE
	WHEN v.DateStart IS NULL THEN '${'$'}GetDistance()'
	WHEN date(v.DateStart) = date(vpc.Date) THEN ''
	ELSE strftime('%d.%m.',v.DateStart) || substr(strftime('%Y',v.DateStart),3) || ' '
END
 ||  ifnull(strftime('%H:%M',v.DateStart),'') || ifnull(' - ' || strftime('%H:%M',v.DateEnd),'') as _text2,
coalesce('Tel: '|| COALESCE(c.MobileTel,c.Tel),'') as _text3
from tblVisitPlanCalendar vpc
inner join tblClient c on c.IDClient = vpc.IDClient
left join tblVisit v ON v.IDVisitPlanCalendar=vpc.ROWID and v.IDClient=vpc.IDClient
LEFT JOIN tblVisitType vt ON vt.IDVisitType=COALESCE(v.IDVisitType,vpc.IDVisitType)
where date(vpc.Date) = date(?) ${'$'}AND_EXP$
 union
select 'navstevy' as Type, 20000000+v.sqlite_rowid as _id, c.IDClient as id,
(${'$'}_ARGI_CURRENT_LAT1000$ - c.GPS_LAT/100)*(${'$'}_ARGI_CURRENT_LAT1000$ - c.GPS_LAT/100) + (${'$'}_ARGI_CURRENT_LON1000$ - c.GPS_LON/100)*(${'$'}_ARGI_CURRENT_LON1000$ - c.GPS_LON/100) as RawDistance,
COALESCE(v.DateStart,'9999-99-99T99:99:99') || '0000' as OrderNr,
v.IDVisitType as _ARGS_IDVisitType,
v.IDClient as _ARGS_IDClient,COALESCE(c.IDParent,v.IDParent) as _ARGS_IDParent, c.AddressType AS _ARGS_AddressType, c.GPS_LAT as _ARGI_GPS_LAT, c.GPS_LON as _ARGI_GPS_LON,
v.IDVisitPlanCalendar AS _ARGS_IDVisitPlanCalendar, null AS _ARGS_IDVisitPlan,
COALESCE(c.Name,v.IDClient) AS Name,v.IDClient as IDClient,cast(v.IDClient as Integer) as IDClientNr,c.State,c.City as City,c.Type as Type,c.Category as Category,c.Group1 as Group1,c.Group2 as Group2,c.IDPriceList,c.IDDiscount,c.MobileTel AS MobileTel,c.Tel AS Tel,
1 as _ARGI_check,
v.ROWID AS _ARGS_IDVisit,
v.sqlite_rowid AS _ARGL_IDVisit,
case when ifnull(v.DateEnd,'')<>'' then 'green' end as _color,
COALESCE(vt.Name || '${"\n"}','') ||  ifnull(c.IDClient || ' ' || c.Name,v.IDClient) as _text0,
ifnull(c.City,'')||ifnull(', '||c.Street,'') as _text1,
coalesce(vp.Name || '${"\n"}','') || strftime('%H:%M',v.DateStart) || ifnull(' - ' || strftime('%H:%M',v.DateEnd),'') as _text2,
coalesce('Tel: '|| COALESCE(c.MobileTel,c.Tel),'') as _text3
from tblVisit v
left join tblClient c on c.IDClient = v.IDClient
left join tblVisitPlanCalendar vpc ON vpc.ROWID=v.IDVisitPlanCalendar
left join tblVisitPlan vp on vp.ROWID = vpc.IDVisitPlan
LEFT JOIN tblVisitType vt ON vt.IDVisitType=v.IDVisitType
where date(v.DateStart) = date(?) and (vpc.ROWID is null OR date(vpc.Date)<>date(v.DateStart)) ${'$'}AND_EXP$
 union
select 'nezahajene' as Type, 30000000+vpd.sqlite_rowid as _id, c.IDClient as id,
(${'$'}_ARGI_CURRENT_LAT1000$ - c.GPS_LAT/100)*(${'$'}_ARGI_CURRENT_LAT1000$ - c.GPS_LAT/100) + (${'$'}_ARGI_CURRENT_LON1000$ - c.GPS_LON/100)*(${'$'}_ARGI_CURRENT_LON1000$ - c.GPS_LON/100) as RawDistance,
'9999-99-99T99:99:99' || SUBSTR('0000',LENGTH(COALESCE(vpd.OrderNr,'')+1)) || COALESCE(vpd.OrderNr,'') as OrderNr,
vpd.IDVisitType as _ARGS_IDVisitType,
c.IDClient as _ARGS_IDClient, c.IDParent as _ARGS_IDParent, c.AddressType AS _ARGS_AddressType, c.GPS_LAT as _ARGI_GPS_LAT, c.GPS_LON as _ARGI_GPS_LON,
NULL AS _ARGS_IDVisitPlanCalendar, vpd.IDVisitPlan AS _ARGS_IDVisitPlan,
c.Name AS Name,c.IDClient as IDClient,cast(c.IDClient as Integer) as IDClientNr,c.State,c.City as City,c.Type as Type,c.Category as Category,c.Group1 as Group1,c.Group2 as Group2,c.IDPriceList,c.IDDiscount,c.MobileTel AS MobileTel,c.Tel AS Tel,
0 as _ARGI_check,
null AS _ARGS_IDVisit,
0 AS _ARGL_IDVisit,
null as _color,
COALESCE(vt.Name || '${"\n"}','') ||  ifnull(c.IDClient || ' ' || c.Name,vpd.IDClient) as _text0,
ifnull(c.City,'')||ifnull(', '||c.Street,'') as _text1,
vp.Name || '${"\n"}${'$'}GetDistance()' as _text2,
coalesce('Tel: '|| COALESCE(c.MobileTel,c.Tel),'') as _text3
from tblVisitPlan vp
inner join tblVisitPlanDetail vpd on vpd.IDVisitPlan = vp.ROWID
inner join tblClient c on c.IDClient = vpd.IDClient
LEFT JOIN tblVisitType vt ON vt.IDVisitType=vpd.IDVisitType
where vp.ROWID in ${'$'}SET1$ ${'$'}AND_EXP$ 
                """.trimIndent()

            /**
             * Each entry is a label and the column searched, separated by a colon; entries are
             * separated by semicolons.
             */
            override val mSearchByDescriptor: String
                get() = "ID Zákazníka:c.IDClient;Název:c.Name;Ulice:c.Street;Město:c.City;IČO:c.ICO"
            /**
             * The client id ordering uses the integer-cast IDClientNr column when the
             * "app_idclient_numeric" setting is true, so "10" sorts after "9"; otherwise it sorts
             * as text.
             */
            override val mOrderByDescriptor = "Pořadí:OrderNr:OrderNr:OrderNr:asc:inner:noDefaultGroup;" +
                    "Vzdálenost:RawDistance:RawDistance:RawDistance:asc:inner:noDefaultGroup;" +
                    "Název:Name:upper(substr(c.Name,1,1)):upper(substr(c.Name,1,1)):::noDefaultGroup;" +
                    (if (Cfg.getBoolean("app_idclient_numeric"))
                        "ID Klienta:IDClientNr:c.IDClient:c.IDClient:::noDefaultGroup;"
                    else
                        "ID Klienta:IDClient:c.IDClient:c.IDClient:::noDefaultGroup;") +
                    "Město:City:c.City:c.City;" +
                    "Typ:Type:c.Type:c.Type;" +
                    "Kategorie:Category:c.Category:c.Category;" +
                    "Skupina1:Group1:c.Group1:c.Group1;" +
                    "Skupina2:Group2:c.Group2:c.Group2;"

            /**
             * Runs only when the parent is a DSVisit. The first argument is built by
             * DaoVisitPlanCalendar.prepareFor for the selected date. The ISO date follows three
             * times, once for each date(?) in the first three branches.
             */
            override suspend fun doInBackground() {
                val dsParent = parent
                if (dsParent is DSVisit) {
                    val visitPlans = DaoVisitPlanCalendar.prepareFor(dsParent.mDate)
                    val date = dsParent.mDate.toISOString()
                    executeQuery(
                        visitPlans,
                        date,
                        date,
                        date
                    )
                }
            }
        }
    }

    /**
     * List of all visits. Selecting a real row goes to the base handling. A negative position
     * starts a new visit for a client chosen in the picker.
     */
    class FragmentOverview :
        FragmentListNew<FragmentOverview.QC>() {

        /**
         * The context-menu detail editor for rows here is the visit detail screen.
         */
        override var mCtxDetailEditor: Class<*>? = FragmentVisitDetail::class.java
        override var mDataClass: Class<QC> = QC::class.java

        /**
         * Positions of zero or more are normal rows. A negative position opens the client picker,
         * and the anonymous receiver starts a visit for the returned id; the method returns true
         * either way it handles the pick.
         */
        override fun onItemSelect(position: Int, args: Bundle?): Boolean {
            if (position >= 0)
                return super.onItemSelect(position, args)
            else {
                // Uses receiver id 0 with its own one-off receiver, so the result is handled by
                // the object below and not by any fragment onResult.
                FragmentClientListNewBase.startPicker(
                    appCompatActivity,
                    null,
                    null,
                    "fragment_visit_overview_client_add",
                    0,
                    object : ActivityResultReceiver {
                        override fun onResult(
                            requestCode: Int,
                            resultCode: Int,
                            data: Intent?,
                            finalize: () -> Unit
                        ) {
                            // A null intent does nothing; a missing "id" extra passes a null
                            // client id to startNewVisit.
                            data?.let { repl ->
                                val idClient = repl.getStringExtra("id")
                                FragmentVisitDetail.startNewVisit(
                                    appCompatActivity,
                                    idClient,
                                    null,
                                    null,
                                    false
                                )
                            }
                        }
                    }
                )
                return true
            }
        }

        /**
         * Lists every visit with a matching client row (inner join), colored green once it has an
         * end time, with date and start–end time as text lines.
         */
        class QC : MAQueryController<DaoLiveData>() {
            override var mTable = "tblVisit"
            override val mQuery: String
                get() = """
select v.sqlite_rowid as _id, v.sqlite_rowid as id,
case when ifnull(v.DateEnd,'')<>'' then 'green' end as _color,
COALESCE(vt.Name || '${"\n"}','') ||  ifnull(c.Name,v.IDClient) as _text0,
ifnull(c.City,'')||ifnull(', '||c.Street,'') as _text1,
strftime('%d.%m.%Y',v.DateStart) as _text2,
strftime('%H:%M',v.DateStart) || ifnull('-' || strftime('%H:%M',v.DateEnd),'') as _text3
from tblVisit v
inner join tblClient c on v.IDClient=c.IDClient
LEFT JOIN tblVisitType vt ON vt.IDVisitType=v.IDVisitType
                """.trimIndent()
            override val mSearchByDescriptor
                get() = "ID Zákazníka:v.IDClient;Název:c.Name;Ulice:c.Street;Město:c.City;IČO:c.ICO;Kontaktní osoba:c.ContactPerson;Telefon:c.Tel"
            /**
             * The default date ordering groups by month with the $MONTHYEARFMT$ display format and
             * sorts newest first.
             */
            override val mOrderByDescriptor
                get() = "Datum Návštěvy:v.DateStart:strftime('%Y.%m',v.DateStart):strftime(${'$'}MONTHYEARFMT$,v.DateStart):desc;" +
                        "Název:c.Name,v.DateStart desc:c.Name:c.Name;" +
                        "ID Klienta:c.IDClient:c.IDClient:c.IDClient;" +
                        "Město:c.City,c.Name:c.City:c.City;" +
                        "Typ:c.Type:c.Type,c.Name:c.Type;" +
                        "Kategorie:c.Category,c.Name:c.Category:c.Category;" +
                        "Skupina1:c.Group1,c.Name:c.Group1:c.Group1;" +
                        "Skupina2:c.Group2,c.Name:c.Group2:c.Group2;"
        }
    }

    /**
     * Tab order is calendar, map, overview, tours, and every tab receives the same mArgs.
     */
    override fun onAddTabs() {
        mAdapter.setTabs(
            arrayListOf(
                FragmentViewPagerNew.TabInfo("Kalendář", FragmentCalendar::class.java, mArgs),
                FragmentViewPagerNew.TabInfo("Mapa", FragmentVisitMapNew::class.java, mArgs),
                FragmentViewPagerNew.TabInfo("Přehled", FragmentOverview::class.java, mArgs),
                FragmentViewPagerNew.TabInfo("Okruhy", FragmentTourplanList::class.java, mArgs)
            )
        )
    }

    /**
     * Context menu item ids for FragmentCalendar. They are private to the outer class but visible
     * to its nested classes.
     */
    companion object {
        private const val MENU_VISIT_START = 1001
        private const val MENU_CLIENT_OPEN = 1002
        private const val MENU_CLIENT_NAVIGATE = 1003
        private const val MENU_CLIENT_CALLMOBILE = 1004
        private const val MENU_CLIENT_CALL = 1005
        private const val MENU_PLAN_DELETE = 1006
        private const val MENU_VISIT_DELETE = 1007
    }

}
