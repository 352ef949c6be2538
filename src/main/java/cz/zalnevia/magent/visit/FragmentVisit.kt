/*
 * Shows the visit module as four tabs over one DSVisit data set, whose mDate starts at today's
 * date. The calendar tab's query controller reads that date from its parent data set and runs a
 * four-branch union for that day, listing planned clients, tour plans and visits. Its buttons
 * change the shared date in place and then call reloadContent so the list follows. Calendar menus
 * add clients or tour plans to the day, start or open visits, and delete plans or visits, each
 * followed by a reload. The overview tab lists every visit with no date filter and starts new
 * visits from a client picker.
 */
package cz.zalnevia.magent.visit

import android.content.DialogInterface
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
import androidx.recyclerview.widget.ContextMenuRecyclerView
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.R
import cz.zalnevia.magent.argsIdClient
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.client.FragmentClientDetail
import cz.zalnevia.magent.client.FragmentClientListBase
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.extensions.navigateToDetail
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.fragment.FragmentRecyclerViewBase
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.tourplan.DaoVisitPlan
import cz.zalnevia.magent.tourplan.DaoVisitPlanCalendar
import cz.zalnevia.magent.tourplan.DaoVisitPlanDetail
import cz.zalnevia.magent.tourplan.FragmentTourplanList
import cz.zalnevia.magent.widget.DialogDatePickerFragment

class FragmentVisit : FragmentViewPager.ScrollableTabLayout<FragmentVisit.DSVisit>() {
    companion object {
        /**
         * Context-menu item ids for calendar rows, built in onCreateContextMenu and handled in
         * onContextItemSelected.
         */
        private const val MENU_VISIT_START = 101
        private const val MENU_CLIENT_OPEN = 102
        private const val MENU_CLIENT_NAVIGATE = 103
        private const val MENU_CLIENT_CALLMOBILE = 104
        private const val MENU_CLIENT_CALL = 105
        private const val MENU_PLAN_DELETE = 106
        private const val MENU_VISIT_DELETE = 107

        /**
         * ModuleConfig entry pairing this fragment class with the given path string.
         */
        val visitConfig = ModuleConfig(FragmentVisit::class.java, "Forms\\main_frame\\FormAccess6")
    }

    /**
     * The pager itself offers no standard commands; the calendar tab sets its own search command
     * set.
     */
    override var mCommands: IntArray? = FragmentBase.stdCommandsEmpty
    /**
     * FragmentCalendar's visitDate and updateUI cast their controller's parent to DSVisit and
     * throw if it is any other type.
     */
    override var mDataClass: Class<DSVisit>? = DSVisit::class.java
    override var mTitle: String? = "Návštěvy"

    /**
     * Every tab gets the same mArgs, and the tabs are set in this order.
     */
    override fun onAddTabs() {
        mAdapter.setTabs(arrayListOf(
                FragmentViewPager.TabInfo("Kalendář", FragmentCalendar::class.java, mArgs),
                FragmentViewPager.TabInfo("Mapa", FragmentVisitMap::class.java, mArgs),
                FragmentViewPager.TabInfo("Přehled", FragmentOverview::class.java, mArgs),
                FragmentViewPager.TabInfo("Okruhy", FragmentTourplanList::class.java, mArgs)
        ))
    }

    /**
     * mDate is set to today's date when the data set is created. Because it is a val, the calendar
     * buttons change that object in place rather than replacing it.
     */
    class DSVisit : MADataSet<DaoLiveData>() {
        override var mTable = "tblVisit"
        val mDate = SQLiteDateTime.nowDate
    }

    class FragmentCalendar : FragmentListView<FragmentCalendar.QC>(R.layout.visit_calendar_new), View.OnClickListener {
        /**
         * Builds the day list from four union branches tagged by Type. 'plany' are clients of tour
         * plans scheduled on the day, and 'zakaznici' are single clients scheduled on the day.
         * 'navstevy' are visits started that day that have no calendar entry or one on another
         * date. 'nezahajene' are the details of the plans in $SET1$. Each branch offsets _id by 0,
         * 10000000, 20000000 or 30000000, so ids stay distinct while rowids stay below 10000000.
         */
        class QC : MAQueryController<DaoLiveData>() {
            /**
             * In the query, ARGI_check is 1 where a visit row exists and 0 otherwise, and the
             * 'nezahajene' branch fixes ARGL_SqlidVisit to 0; the menus and openVisit decide on
             * these two columns. _color turns a row green once its visit has a non-empty DateEnd.
             */
            override var mTable = "tblVisitPlanCalendar"

            // Union of planned tours, single planned clients, visits outside the plan and tour plans not yet started for the selected date
            override val mQuery = "select 'plany' as Type, vpd.sqlite_rowid as _id, \n" +
                    "(\$ARGI_CURRENT_LAT1000\$ - c.GPS_LAT/100)*(\$ARGI_CURRENT_LAT1000\$ - c.GPS_LAT/100) + (\$ARGI_CURRENT_LON1000\$ - c.GPS_LON/100)*(\$ARGI_CURRENT_LON1000\$ - c.GPS_LON/100) as RawDistance,\n" +
                    "ifnull(v.DateStart,'9999-99-99T99:99:99') || SUBSTR('0000',LENGTH(coalesce(vpd.OrderNr,'')+1)) || coalesce(vpd.OrderNr,'') as OrderNr,\n" +
                    "vpd.IDVisitType as ARGS_IDVisitType,\n" +
                    "c.IDClient as ARGS_IDClient, c.GPS_LAT as ARGI_GPS_LAT, c.GPS_LON as ARGI_GPS_LON,\n" +
                    "vpc.ROWID AS ARGS_IDVisitPlanCalendar, vpd.IDVisitPlan AS ARGS_IDVisitPlan,\n" +
                    "c.Name AS Name,c.IDClient as IDClient,cast(c.IDClient as Integer) as IDClientNr,c.State,c.City as City,c.Type as Type,c.Category as Category,c.Group1 as Group1,c.Group2 as Group2,c.IDPriceList,c.IDDiscount,c.MobileTel AS MobileTel,c.Tel AS Tel,\n" +
                    "case when v.ROWID IS NULL then 0 else 1 end as ARGI_check,\n" +
                    "v.ROWID AS ARGS_IDVisit,\n" +
                    "v.sqlite_rowid AS ARGL_SqlidVisit,\n" +
                    "case when ifnull(v.DateEnd,'')<>'' then 'green' end as _color,\n" +
                    Db.emitAid("vpc") +
                    "coalesce(vt.Name || '\n','') ||  ifnull(c.Name,vpd.IDClient) as _text0,\n" +
                    "ifnull(c.City,'')||ifnull(', '||c.Street,'') as _text1,\n" +
                    "vp.Name || '\n' || CASE\n" +
                    "\tWHEN v.DateStart IS NULL THEN  '\$GetDistance()'\n" +
                    "\tWHEN date(v.DateStart) = date(vpc.Date) THEN ''\n" +
                    "\tELSE strftime('%d.%m.',v.DateStart) || substr(strftime('%Y',v.DateStart),3) || ' '\n" +
                    "END\n" +
                    " ||  ifnull(strftime('%H:%M',v.DateStart),'') || ifnull(' - ' || strftime('%H:%M',v.DateEnd),'') as _text2,\n" +
                    "coalesce('Tel: '|| coalesce(c.MobileTel,c.Tel),'') as _text3\n" +
                    "from tblVisitPlanCalendar vpc\n" +
                    "inner join tblVisitPlan vp on vp.ROWID = vpc.IDVisitPlan\n" +
                    "inner join tblVisitPlanDetail vpd on vpd.IDVisitPlan = vpc.IDVisitPlan\n" +
                    "inner join tblClient c on c.IDClient = vpd.IDClient\n" +
                    "left join tblVisit v ON v.IDVisitPlanCalendar=vpc.ROWID and v.IDClient=vpd.IDClient\n" +
                    "left join tblVisitType vt ON vt.IDVisitType=coalesce(v.IDVisitType,vpd.IDVisitType)\n" +
                    "where " + Db.emitAidList("vpc") + " and date(vpc.Date) = date(?) \$AND_EXP\$  union\n" +
                    "select 'zakaznici' as Type, 10000000+vpc.sqlite_rowid as _id, \n" +
                    "(\$ARGI_CURRENT_LAT1000\$ - c.GPS_LAT/100)*(\$ARGI_CURRENT_LAT1000\$ - c.GPS_LAT/100) + (\$ARGI_CURRENT_LON1000\$ - c.GPS_LON/100)*(\$ARGI_CURRENT_LON1000\$ - c.GPS_LON/100) as RawDistance,\n" +
                    "coalesce(v.DateStart,'9999-99-99T99:99:99') || '0000' as OrderNr,\n" +
                    "vpc.IDVisitType as ARGS_IDVisitType,\n" +
                    "c.IDClient as ARGS_IDClient, c.GPS_LAT as ARGI_GPS_LAT, c.GPS_LON as ARGI_GPS_LON,\n" +
                    "vpc.ROWID AS ARGS_IDVisitPlanCalendar, null AS ARGS_IDVisitPlan,\n" +
                    "c.Name AS Name,c.IDClient as IDClient,cast(c.IDClient as Integer) as IDClientNr,c.State,c.City as City,c.Type as Type,c.Category as Category,c.Group1 as Group1,c.Group2 as Group2,c.IDPriceList,c.IDDiscount,c.MobileTel AS MobileTel,c.Tel AS Tel,\n" +
                    "case when v.ROWID IS NULL then 0 else 1 end as ARGI_check,\n" +
                    "v.ROWID AS ARGS_IDVisit,\n" +
                    "v.sqlite_rowid AS ARGL_SqlidVisit,\n" +
                    "case when ifnull(v.DateEnd,'')<>'' then 'green' end as _color,\n" +
                    Db.emitAid("vpc") +
                    "coalesce(vt.Name || '\n','') ||  ifnull(c.Name,vpc.IDClient) as _text0,\n" +
                    "ifnull(c.City,'')||ifnull(', '||c.Street,'') as _text1,\n" +
                    "CASE\n" +
                    "\tWHEN v.DateStart IS NULL THEN '\$GetDistance()'\n" +
                    "\tWHEN date(v.DateStart) = date(vpc.Date) THEN ''\n" +
                    "\tELSE strftime('%d.%m.',v.DateStart) || substr(strftime('%Y',v.DateStart),3) || ' '\n" +
                    "END\n" +
                    " ||  ifnull(strftime('%H:%M',v.DateStart),'') || ifnull(' - ' || strftime('%H:%M',v.DateEnd),'') as _text2,\n" +
                    "coalesce('Tel: '|| coalesce(c.MobileTel,c.Tel),'') as _text3\n" +
                    "from tblVisitPlanCalendar vpc\n" +
                    "inner join tblClient c on c.IDClient = vpc.IDClient\n" +
                    "left join tblVisit v ON v.IDVisitPlanCalendar=vpc.ROWID and v.IDClient=vpc.IDClient\n" +
                    "LEFT JOIN tblVisitType vt ON vt.IDVisitType=coalesce(v.IDVisitType,vpc.IDVisitType)\n" +
                    "where " + Db.emitAidList("vpc") + " and date(vpc.Date) = date(?) \$AND_EXP\$\n" +
                    " union\n" +
                    "select 'navstevy' as Type, 20000000+v.sqlite_rowid as _id, \n" +
                    "(\$ARGI_CURRENT_LAT1000\$ - c.GPS_LAT/100)*(\$ARGI_CURRENT_LAT1000\$ - c.GPS_LAT/100) + (\$ARGI_CURRENT_LON1000\$ - c.GPS_LON/100)*(\$ARGI_CURRENT_LON1000\$ - c.GPS_LON/100) as RawDistance,\n" +
                    "coalesce(v.DateStart,'9999-99-99T99:99:99') || '0000' as OrderNr,\n" +
                    "v.IDVisitType as ARGS_IDVisitType,\n" +
                    "v.IDClient as ARGS_IDClient,c.GPS_LAT as ARGI_GPS_LAT, c.GPS_LON as ARGI_GPS_LON,\n" +
                    "v.IDVisitPlanCalendar AS ARGS_IDVisitPlanCalendar, null AS ARGS_IDVisitPlan,\n" +
                    "coalesce(c.Name,v.IDClient) AS Name,v.IDClient as IDClient,cast(v.IDClient as Integer) as IDClientNr,c.State,c.City as City,c.Type as Type,c.Category as Category,c.Group1 as Group1,c.Group2 as Group2,c.IDPriceList,c.IDDiscount,c.MobileTel AS MobileTel,c.Tel AS Tel,\n" +
                    "1 as ARGI_check,\n" +
                    "v.ROWID AS ARGS_IDVisit,\n" +
                    "v.sqlite_rowid AS ARGL_SqlidVisit,\n" +
                    "case when ifnull(v.DateEnd,'')<>'' then 'green' end as _color,\n" +
                    Db.emitAid("v") +
                    "coalesce(vt.Name || '\n','') ||  ifnull(c.Name,v.IDClient) as _text0,\n" +
                    "ifnull(c.City,'')||ifnull(', '||c.Street,'') as _text1,\n" +
                    "coalesce(vp.Name || '\n','') || strftime('%H:%M',v.DateStart) || ifnull(' - ' || strftime('%H:%M',v.DateEnd),'') as _text2,\n" +
                    "coalesce('Tel: '|| coalesce(c.MobileTel,c.Tel),'') as _text3\n" +
                    "from tblVisit v\n" +
                    "left join tblClient c on c.IDClient = v.IDClient\n" +
                    "left join tblVisitPlanCalendar vpc ON vpc.ROWID=v.IDVisitPlanCalendar\n" +
                    "left join tblVisitPlan vp on vp.ROWID = vpc.IDVisitPlan\n" +
                    "LEFT JOIN tblVisitType vt ON vt.IDVisitType=v.IDVisitType\n" +
                    "where " + Db.emitAidList("v") + " and date(v.DateStart) = date(?) and (vpc.ROWID is null OR date(vpc.Date)<>date(v.DateStart)) \$AND_EXP\$\n" +
                    " union\n" +
                    "select 'nezahajene' as Type, 30000000+vpd.sqlite_rowid as _id, \n" +
                    "(\$ARGI_CURRENT_LAT1000\$ - c.GPS_LAT/100)*(\$ARGI_CURRENT_LAT1000\$ - c.GPS_LAT/100) + (\$ARGI_CURRENT_LON1000\$ - c.GPS_LON/100)*(\$ARGI_CURRENT_LON1000\$ - c.GPS_LON/100) as RawDistance,\n" +
                    "'9999-99-99T99:99:99' || SUBSTR('0000',LENGTH(coalesce(vpd.OrderNr,'')+1)) || coalesce(vpd.OrderNr,'') as OrderNr,\n" +
                    "vpd.IDVisitType as ARGS_IDVisitType,\n" +
                    "c.IDClient as ARGS_IDClient,  c.GPS_LAT as ARGI_GPS_LAT, c.GPS_LON as ARGI_GPS_LON,\n" +
                    "NULL AS ARGS_IDVisitPlanCalendar, vpd.IDVisitPlan AS ARGS_IDVisitPlan,\n" +
                    "c.Name AS Name,c.IDClient as IDClient,cast(c.IDClient as Integer) as IDClientNr,c.State,c.City as City,c.Type as Type,c.Category as Category,c.Group1 as Group1,c.Group2 as Group2,c.IDPriceList,c.IDDiscount,c.MobileTel AS MobileTel,c.Tel AS Tel,\n" +
                    "0 as ARGI_check,\n" +
                    "null AS ARGS_IDVisit,\n" +
                    "0 AS ARGL_SqlidVisit,\n" +
                    "null as _color,\n" +
                    Db.emitAid("vp") +
                    "coalesce(vt.Name || '\n','') ||  ifnull(c.Name,vpd.IDClient) as _text0,\n" +
                    "ifnull(c.City,'')||ifnull(', '||c.Street,'') as _text1,\n" +
                    "vp.Name || '\n\$GetDistance()' as _text2,\n" +
                    "coalesce('Tel: '|| coalesce(c.MobileTel,c.Tel),'') as _text3\n" +
                    "from tblVisitPlan vp\n" +
                    "inner join tblVisitPlanDetail vpd on vpd.IDVisitPlan = vp.ROWID\n" +
                    "inner join tblClient c on c.IDClient = vpd.IDClient\n" +
                    "LEFT JOIN tblVisitType vt ON vt.IDVisitType=vpd.IDVisitType\n" +
                    "where " + Db.emitAidList("vp") + " and vp.ROWID in \$SET1\$ \$AND_EXP\$ "
            /**
             * Every search column uses the c alias, which all four branches define, and $AND_EXP$
             * sits in each branch, so whatever replaces it lands in all four.
             */
            override val mSearchByDescriptor = "ID Zákazníka:c.IDClient;Název:c.Name;Ulice:c.Street;Město:c.City;IČO:c.ICO"
            /**
             * Pořadí sorts by OrderNr, which begins with the visit's DateStart or, without one,
             * with '9999-99-99T99:99:99'. As text that sentinel sorts after any real date, so
             * started visits come first in start order and unstarted rows follow. Vzdálenost sorts
             * by RawDistance, a sum of squared latitude and longitude differences, which ranks
             * rows without any square root. With fNumericIDClient set, ID Klienta sorts the
             * integer IDClientNr, so '10' follows '9'. The choice is made once, when each QC is
             * built.
             */
            override val mOrderByDescriptor = "Pořadí:OrderNr:OrderNr:OrderNr:asc:inner:noDefaultGroup;Vzdálenost:RawDistance:RawDistance:RawDistance:asc:inner:noDefaultGroup;Název:Name:upper(substr(c.Name,1,1)):upper(substr(c.Name,1,1)):::noDefaultGroup;" +
                    (if (ActivitySettings.PreferenceFragmentApp.fNumericIDClient) "ID Klienta:IDClientNr:c.IDClient:c.IDClient:::noDefaultGroup;"
                    else "ID Klienta:IDClient:c.IDClient:c.IDClient:::noDefaultGroup;") +
                    "Město:City:c.City:c.City;Typ:Type:c.Type:c.Type;Kategorie:Category:c.Category:c.Category;Skupina1:Group1:c.Group1:c.Group1;Skupina2:Group2:c.Group2:c.Group2;"

            /**
             * Returns the empty dummyTaskState, and nothing is queried, when the parent data set is not a DSVisit. The
             * query has three date(?) placeholders, one in each of the first three branches, so
             * the same ISO date is passed three times after planIds.
             */
            override suspend fun doInBackground(): MATaskState {
                // parent is copied into a local val so the smart cast to DSVisit holds for the
                // whole branch.
                val dsParent = parent
                return if (dsParent is DSVisit) {
                    // prepareFor receives the shared date, and its result goes ahead of the three
                    // dates in the argument array. The only query slot not covered by a date(?)
                    // placeholder is $SET1$ in the 'nezahajene' branch.
                    val planIds = DaoVisitPlanCalendar.prepareFor(dsParent.mDate)
                    val dateArg = dsParent.mDate.toISOString()
                    executeQuery(*arrayOf<Any?>(planIds, dateArg, dateArg, dateArg))
                } else dummyTaskState
            }
        }

        /**
         * mfItemContextMenu enables the row menu built in onCreateContextMenu; onItemClick also
         * opens it for rows that cannot be opened directly.
         */
        override var mCommands: IntArray? = FragmentRecyclerViewBase.stdCommandsSearch
        override var mDataClass: Class<QC>? = QC::class.java
        override var mfItemContextMenu = true

        /**
         * Both buttons are bound in onCreateView, and updateUI writes mBtnDate, so updateUI must
         * not run before onCreateView or the lateinit access throws.
         */
        lateinit var mBtnDate: Button
        lateinit var mBtnToday: Button

        /**
         * The cast throws if mData's parent is not a DSVisit. This returns the shared
         * DSVisit date object itself, so addDays and setNow on it move the date for every reader.
         */
        val visitDate: SQLiteDateTime
            get() {
                val q = mData
                val ds = q.parent as DSVisit
                return ds.mDate
            }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // A null view from the base class is an error here because the buttons below must be
            // found in it.
            val view = super.onCreateView(inflater, container, savedInstanceState) ?: throw IllegalStateException("view must be not null")
            mEmptyView = view.findViewById<TextView>(android.R.id.empty)
            mBtnDate = view.findViewById(R.id.date)
            mBtnDate.setOnClickListener(this)
            mBtnToday = view.findViewById(R.id.today)
            mBtnToday.setOnClickListener(this)

            val ids = if (MAgentApp.isThemeLight) arrayOf(R.drawable.navigation_prev_item_light, R.drawable.navigation_next_item_light)
            else arrayOf(R.drawable.navigation_prev_item_dark, R.drawable.navigation_next_item_dark)

            // prev and next are looked up as nullable, so a layout without one of them is skipped.
            // Index 0 of ids is the previous arrow and index 1 the next arrow, picked by theme,
            // and clicks go to this fragment's onClick.
            for (id in listOf(R.id.prev, R.id.next)) {
                view.findViewById<ImageButton?>(id)?.apply {
                    setImageResource(ids[if (id == R.id.prev) 0 else 1])
                    setOnClickListener(this@FragmentCalendar)
                }
            }
            return view
        }

        override fun isActionEnabled(actionId: Int): Boolean {
            return if (Config.DEBUG && Config.fEnableAllActions) true
            else when (actionId) {
                // CMD_NEW (adding to the plan) is allowed only when the shown date is today or
                // later; the debug switch lifts this for every action.
                MAgentApp.CMD_NEW -> !visitDate.datePart.before(SQLiteDateTime.nowDateTime.datePart)
                else -> super.isActionEnabled(actionId)
            }

        }

        override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
            super.onCreateOptionsMenu(menu, inflater)

            // Add items appear only while CMD_NEW is enabled, so a past date shows none unless the
            // debug switch is on.
            if (isActionEnabled(MAgentApp.CMD_NEW)) {
                // With DaoVisitPlanDetail.count at 0, only the direct 'Zákazník' action is shown;
                // otherwise a 'Přidat' submenu offers both a client and a tour plan.
                if (DaoVisitPlanDetail.count == 0) {
                    menu.add(0, CMD_ADD_CLIENT, 0,
                            "Zákazník")
                            .setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_add_black_32dp else R.drawable.ic_add_white_32dp)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                } else {
                    val menuAdd = menu.addSubMenu("Přidat")
                    menuAdd.item
                            .setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_add_black_32dp else R.drawable.ic_add_white_32dp)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    menuAdd.add(0, CMD_ADD_CLIENT, 0,
                            "Zákazník")
                            .setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_person_black_32dp else R.drawable.ic_person_white_32dp)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                    menuAdd.add(0, CMD_ADD_VISITPLAN, 0,
                            "Okruh")
                            .setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_add_black_32dp else R.drawable.ic_add_white_32dp)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
            }
        }

        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            return when (item.itemId) {
                CMD_ADD_CLIENT -> {
                    // The picker callback receives the chosen client id. reloadContent runs right
                    // after onSelectClient, even while its today-dialog may still be open, and the
                    // dialog's Naplánovat button reloads again.
                    FragmentClientListBase.selectClient(appCompatActivity, null, false, null, null) {
                        onSelectClient(it)
                        reloadContent(null)
                    }
                    true
                }
                CMD_ADD_VISITPLAN -> {
                    FragmentTourplanList.selectTourplan(appCompatActivity) {
                        // A calendar entry with a null client and the chosen plan puts the whole
                        // tour plan on the shown date.
                        DaoVisitPlanCalendar.insert(visitDate, null, it)
                        reloadContent(null)
                    }
                    true
                }
                else -> return super.onOptionsItemSelected(item)
            }
        }

        private fun onSelectClient(idClient: String) {
            // A future date can only be planned. For today the user picks between planning and
            // starting a visit at once; past dates reach here only when the debug switch enables
            // CMD_NEW.
            if (visitDate.datePart.after(SQLiteDateTime.nowDateTime.datePart)) {
                // Passing the client with a null plan creates a single-client calendar entry,
                // which the query lists in its 'zakaznici' branch.
                DaoVisitPlanCalendar.insert(visitDate, idClient, null)
                reloadContent(null)
            } else {
                val client = DaoClient.forIdClient(idClient)
                // The title falls back to the raw id when no client is found. Zahájit goes
                // straight to the wizard with no calendar entry and no visit type.
                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                        .setTitle(client?.mName ?: idClient)
                        .setMessage("Chcete zákazníka přidat do plánu na dnešní den nebo rovnou zahájit návštěvu?")
                        .setCancelable(true)
                        .setNegativeButton("Naplánovat") { _, _ ->
                            DaoVisitPlanCalendar.insert(visitDate, idClient, null)
                            reloadContent(null)
                        }
                        .setPositiveButton("Zahájit") { _, _ ->
                            FragmentVisitDetailWizzard.startNewVisit(appCompatActivity, idClient, null, null)
                        }
                        .create().show()
            }

        }

        override fun onClick(v: View) {
            when (v.id) {
                R.id.prev -> {
                    // addDays and setNow change the shared DSVisit date in place, so each change
                    // must be followed by reloadContent for the list to show the new day.
                    visitDate.addDays(-1)
                    reloadContent(null)
                }
                R.id.next -> {
                    visitDate.addDays(+1)
                    reloadContent(null)
                }
                R.id.today -> {
                    visitDate.setNow()
                    reloadContent(null)
                }
                R.id.date -> {
                    val fragment = DialogDatePickerFragment()
                    // The picker gets the shared date object itself, and the list reloads only on
                    // the positive button, so cancelling skips the reload.
                    fragment.init(visitDate) { _, which ->
                        if (DialogInterface.BUTTON_POSITIVE == which) reloadContent(null)
                    }
                    fragment.show(appCompatActivity.supportFragmentManager, "Date")
                }
            }
        }

        /**
         * Invalidating the options menu makes onCreateOptionsMenu check CMD_NEW again against
         * the newly shown date.
         */
        override fun updateUI(fDataUpdate: Boolean) {
            val q = mData
            val ds = q.parent as DSVisit
            mBtnDate.text = ds.mDate.dateFormat
            appCompatActivity.invalidateOptionsMenu()
            super.updateUI(fDataUpdate)
        }

        override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
            if (menuInfo is ContextMenuRecyclerView.RecyclerViewContextMenuInfo) {
                setSelectionByPosition(menuInfo.position)

                val idClient = menuInfo.args?.argsIdClient
                // Items are added only when the row's client is found, so a row whose client is
                // missing gets no items.
                DaoClient.forIdClient(idClient)?.also { daoClient ->
                    menu.setHeaderTitle(daoClient.mName)
                    val args = getBundleForPosition(menuInfo.position, null)
                    val check = args.getInt("ARGI_check")
                    // ARGI_check 0 means no visit row yet, so the same item id starts a visit
                    // instead of opening one; onContextItemSelected checks the flag again.
                    menu.add(0, MENU_VISIT_START, 0, if (check == 0) "Zahájit návštěvu" else "Otevřít návštěvu")
                    menu.add(0, MENU_CLIENT_OPEN, 0, "Otevřít zákazníka")
                    menu.add(0, MENU_CLIENT_NAVIGATE, 0, "Navigovat")
                    if (!isnull(daoClient.mMobileTel))
                        menu.add(0, MENU_CLIENT_CALLMOBILE, 0, "Volat: ${daoClient.mMobileTel}")
                    if (!isnull(daoClient.mTel))
                        menu.add(0, MENU_CLIENT_CALL, 0, "Volat: ${daoClient.mTel}")
                    // A row with a visit offers deleting the visit. A row without one offers
                    // removing its plan entry, but only on today or a later date. A row with no
                    // ARGS_IDVisitPlan is a single-client entry and can always be removed. A
                    // tour-plan row qualifies only with no calendar id or with a calendar entry
                    // that has zero visits.
                    if (check != 0) {
                        menu.add(0, MENU_VISIT_DELETE, 0, "Smazat návštěvu")
                    } else if (visitDate.datePart >= SQLiteDateTime.nowDateTime.datePart) {
                        val idVisitPlan = args.getString("ARGS_IDVisitPlan")
                        val idVisitPlanCalendar = args.getString("ARGS_IDVisitPlanCalendar")
                        if (isnull(idVisitPlan)) {
                            menu.add(0, MENU_PLAN_DELETE, 0, "Odstranit zákazníka z plánu")
                        } else if (idVisitPlanCalendar == null || 0 == Db.fetchInt("SELECT COUNT(*) FROM tblVisit WHERE IDVisitPlanCalendar=?", idVisitPlanCalendar)) {
                            // only a plan without any visit that is not generated by the tour plan itself may be deleted
                            val plan = DaoVisitPlan.forId(idVisitPlan)
                            // When DaoVisitPlan.forId finds no plan, the test is null != true, so
                            // the delete item is still added.
                            if (plan?.testFor(visitDate) != true) {
                                menu.add(0, MENU_PLAN_DELETE, 0, "Smazat naplánovaný okruh")
                            }
                        }
                    }
                }
            }
        }

        override fun onContextItemSelected(item: MenuItem): Boolean {
            when (val menuInfo = item.menuInfo) {
                is ContextMenuRecyclerView.RecyclerViewContextMenuInfo -> {
                    // Returns true for any item id once the row's client is found, and false when
                    // it is not found or menuInfo is not a recycler row.
                    val idClient = menuInfo.args?.argsIdClient
                    DaoClient.forIdClient(idClient)?.also { daoClient ->
                        val args = getBundleForPosition(menuInfo.position, null)
                        when (item.itemId) {
                            MENU_VISIT_START -> {
                                // Starting on a date other than today asks first, because the new
                                // visit takes the current date rather than the shown one.
                                if (args.getInt("ARGI_check") == 0) {
                                    if (visitDate.datePart.compareTo(SQLiteDateTime.nowDateTime.datePart) == 0)
                                        openVisit(args, true)
                                    else
                                        ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                                                .setTitle("Zahájit návštěvu")
                                                .setMessage("Návštěva bude zahájena s aktuálním datem, pokračovat?")
                                                .setNegativeButton(R.string.no, null)
                                                .setPositiveButton(R.string.yes) { _, _ ->
                                                    openVisit(args, true)
                                                }.show()
                                } else openVisit(args, false)
                            }
                            MENU_PLAN_DELETE -> {
                                // The calendar entry is looked up from the row's
                                // ARGS_IDVisitPlanCalendar and is deleted only after a yes answer;
                                // the list then reloads.
                                DaoVisitPlanCalendar.forIdVisitPlanCalendar(args.getString("ARGS_IDVisitPlanCalendar"))?.also { daoVisitPlanCalendar ->
                                    appCompatActivity.messageYesNo("Odstranit plán?", daoVisitPlanCalendar.title) {
                                        daoVisitPlanCalendar.delete()
                                        reloadContent(null)
                                    }
                                }
                            }
                            MENU_VISIT_DELETE -> {
                                // The visit is found by the sqlite rowid carried in
                                // ARGL_SqlidVisit, not by the ROWID that ARGS_IDVisit holds.
                                DaoVisit.forSqlid(args.getLong("ARGL_SqlidVisit"))?.also { daoVisit ->
                                    appCompatActivity.messageYesNo("Odstranit návštěvu?", daoVisit.title) {
                                        daoVisit.delete(true)
                                        reloadContent(null)
                                    }
                                }
                            }
                            MENU_CLIENT_OPEN -> appCompatActivity.navigateToDetail(this, FragmentClientDetail::class.java, daoClient.mSqlid)
                            MENU_CLIENT_NAVIGATE -> DaoClient.navigate(appCompatActivity, daoClient.mSqlid)
                            MENU_CLIENT_CALLMOBILE -> DaoClient.call(appCompatActivity, "MobileTel", daoClient.mSqlid)
                            MENU_CLIENT_CALL -> DaoClient.call(appCompatActivity, "Tel", daoClient.mSqlid)
                        }
                        return true
                    }
                }
            }
            return false
        }

        override fun onItemClick(holder: FragmentRecyclerView<QC>.RecyclerViewHolder, view: View) {
            super.onItemClick(holder, view)
            val position = mSelection
            val args = getBundleForPosition(position, null)
            // A row with no visit is not started by a single tap; openVisit returns false with
            // startNew unset, and the context menu opens instead.
            if (!openVisit(args, false)) appCompatActivity.openContextMenu(view)
        }

        /**
         * Returns true when a screen was started. A non-zero ARGL_SqlidVisit opens the existing
         * visit in the wizard or the detail screen, chosen by fVisitWizzard, with the rowid copied
         * into args under sqlite_rowid. Otherwise a new visit is started only when startNew is
         * set. The passed Bundle is changed in place.
         */
        private fun openVisit(args: Bundle, startNew: Boolean): Boolean {
            val sqlid: Long = args.getLong("ARGL_SqlidVisit")
            if (0L != sqlid) {
                val cls = if (ActivitySettings.PreferenceFragmentApp.fVisitWizzard) FragmentVisitDetailWizzard::class.java else FragmentVisitDetail::class.java
                args.putLong("sqlite_rowid", sqlid)
                ActivityFragmentHost.startActivity(appCompatActivity, cls, args)
                return true
            }
            if (startNew) {
                var idVisitPlanCalendar = args.getString("ARGS_IDVisitPlanCalendar")
                // A 'nezahajene' row has no calendar entry, so one is inserted for the shown date
                // and its mRowid links the new visit. If insert returns null, the visit starts
                // without a calendar id.
                if (isnull(idVisitPlanCalendar)) {
                    idVisitPlanCalendar = DaoVisitPlanCalendar.insert(visitDate, null, args.getString("ARGS_IDVisitPlan"))?.mRowid
                }
                FragmentVisitDetailWizzard.startNewVisit(appCompatActivity, args.getString("ARGS_IDClient"), idVisitPlanCalendar, args.getString("ARGS_IDVisitType"))
                return true
            }
            return false
        }


        companion object {
            /**
             * Options-menu ids shared by onCreateOptionsMenu and onOptionsItemSelected; they lie
             * outside the 101 to 107 range of the context-menu ids.
             */
            const val CMD_ADD_CLIENT = 200
            const val CMD_ADD_VISITPLAN = 201
        }

    }

    /**
     * Lists every visit with its client, with no date filter, and opens a selected row in the
     * editor named by mCtxDetailEditor.
     */
    class FragmentOverview : FragmentListView<FragmentOverview.QC>() {
        override var mDataClass: Class<QC>? = QC::class.java
        /**
         * fVisitWizzard is read when the fragment is constructed, so changing the setting affects
         * only fragments created afterwards.
         */
        override var mCtxDetailEditor: Class<*>? = if (ActivitySettings.PreferenceFragmentApp.fVisitWizzard) FragmentVisitDetailWizzard::class.java else FragmentVisitDetail::class.java

        override fun onItemSelect(position: Int, args: Bundle?, editor: Class<*>?): Boolean {
            // Non-negative positions use the base row handling. A negative position instead opens
            // a client picker and starts a new visit for the chosen client, with no calendar entry
            // or visit type.
            return if (position >= 0) {
                super.onItemSelect(position, args, editor)
            } else {
                FragmentClientListBase.selectClient(appCompatActivity, null, true, null, null,
                        "fragment_visit_overview_client_add") {
                    FragmentVisitDetailWizzard.startNewVisit(appCompatActivity,
                            it,
                            null,
                            null)
                }
                true
            }
        }

        class QC : MAQueryController<DaoLiveData>() {
            override var mTable = "tblVisit"
            /**
             * The inner join to tblClient leaves out visits whose IDClient matches no client,
             * unlike the calendar's 'navstevy' branch, which left-joins clients. _id and id both
             * carry the visit's sqlite_rowid.
             */
            override val mQuery = "select v.sqlite_rowid as _id, v.sqlite_rowid as id,\n" +
                    "case when ifnull(v.DateEnd,'')<>'' then 'green' end as _color,\n" +
                    "coalesce(vt.Name || '\n','') ||  ifnull(c.Name,v.IDClient) as _text0,\n" +
                    "ifnull(c.City,'')||ifnull(', '||c.Street,'') as _text1,\n" +
                    "strftime('%d.%m.%Y',v.DateStart) as _text2,\n" +
                    "strftime('%H:%M',v.DateStart) || ifnull('-' || strftime('%H:%M',v.DateEnd),'') as _text3\n" +
                    "from tblVisit v\n" +
                    "inner join tblClient c on v.IDClient=c.IDClient\n" +
                    "LEFT JOIN tblVisitType vt ON vt.IDVisitType=v.IDVisitType"
            override val mSearchByDescriptor = "ID Zákazníka:v.IDClient;Název:c.Name;Ulice:c.Street;Město:c.City;IČO:c.ICO;Kontaktní osoba:c.ContactPerson;Telefon:c.Tel"
            /**
             * The date entry is the only one marked desc, so under it the newest visits list
             * first.
             */
            override val mOrderByDescriptor = "Datum Návštěvy:v.DateStart:strftime('%Y.%m',v.DateStart):strftime(\$MONTHYEARFMT\$,v.DateStart):desc;Název:c.Name,v.DateStart desc:c.Name:c.Name;ID Klienta:c.IDClient:c.IDClient:c.IDClient;Město:c.City,c.Name:c.City:c.City;Typ:c.Type:c.Type,c.Name:c.Type;Kategorie:c.Category,c.Name:c.Category:c.Category;Skupina1:c.Group1,c.Name:c.Group1:c.Group1;Skupina2:c.Group2,c.Name:c.Group2:c.Group2;"
        }

    }
}
