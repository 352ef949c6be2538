/*
 * Shows the day's clients on a map, colored by the state of their visits on the date held by the
 * parent visit data source. Before each load, doInBackground runs a union query over plan calendar
 * entries, visit plans and visits. It splits client ids into lists by visit state and records
 * which visit or calendar entry belongs to each client. These lists are then put into mQuery,
 * whose CASE picks each marker color. A toolbar command switches between showing only the day's
 * clients and all clients with coordinates, then reloads the map.
 */
package cz.zalnevia.magent.visit

import android.view.MenuItem

import cz.zalnevia.magent.R
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.maps.FragmentClientMap
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.tourplan.DaoVisitPlanCalendar

class FragmentVisitMap : FragmentClientMap<FragmentVisitMap.QCVisitMap>()
{
    override var mDataClass: Class<QCVisitMap>? = QCVisitMap::class.java
    override var mCommands: IntArray? = stdCommandsEmpty

    /**
     * The icon lambda picks the checked or unchecked drawable for the current theme each time it
     * runs. The handler flips mfShowAll, asks for the map to be centered again and reloads, so the
     * markers follow the new state.
     */
    init {
        commands(CommandIconDynamic(CMD_ACTION_SHOW_ALL, "Zobrazit vše", MenuItem.SHOW_AS_ACTION_ALWAYS, {
                    if (MAgentApp.isThemeLight)
                        if (mData.mfShowAll) R.drawable.today_checked_light else R.drawable.today_unchecked_light
                    else
                        if (mData.mfShowAll) R.drawable.today_checked_dark else R.drawable.today_unchecked_dark
                }) { _,item: MenuItem ->
            mfCenterMap = true
            mData.mfShowAll = !mData.mfShowAll
            reloadContent()
            true })
    }

    /**
     * The map is centered and queried again on every resume, not only on first display.
     */
    override fun onResume() {
        super.onResume()
        mfCenterMap = true
        reloadContent()
    }

    open class QCVisitMap : QCClientMap()
    {
        /**
         * This is a four-part union. The first part gets the details of plans scheduled on the
         * date, the second gets calendar entries tied directly to a client on the date, the third
         * gets visits started on the date that have no calendar entry for that same date, and the
         * fourth gets the details of the plans in $SET$. The calendar id is filled only where no
         * visit exists. UNION drops duplicate rows.
         */
        val queryVisitPlan = "" +
                "SELECT " +
                "	vpd.IDClient, " +
                "	v.sqlite_rowid AS ARGS_idVisit, " +
                "	v.DateEnd, " +
                "	CASE WHEN v.ROWID IS NULL THEN vpc.ROWID ELSE NULL END AS ARGS_IDVisitPlanCalendar, " +
                "	vpd.IDVisitPlan AS ARGS_IDVisitPlan, " +
                "	vpd.IDVisitType as ARGS_IDVisitType " +
                "FROM tblVisitPlanCalendar vpc " +
                "INNER join tblVisitPlanDetail vpd on vpd.IDVisitPlan = vpc.IDVisitPlan " +
                "LEFT JOIN tblVisit v ON v.IDVisitPlanCalendar=vpc.ROWID and v.IDClient=vpd.IDClient " +
                "WHERE date(vpc.Date) = date(?) " +
                " union " +
                "SELECT " +
                "	vpc.IDClient, " +
                "	v.sqlite_rowid AS ARGS_idVisit, " +
                "	v.DateEnd, " +
                "	CASE WHEN v.ROWID IS NULL THEN vpc.ROWID ELSE NULL END AS ARGS_IDVisitPlanCalendar, " +
                "	NULL AS ARGS_IDVisitPlan, " +
                "	vpc.IDVisitType AS ARGS_IDVisitType " +
                "FROM tblVisitPlanCalendar vpc " +
                "LEFT JOIN tblVisit v ON v.IDVisitPlanCalendar=vpc.ROWID and v.IDClient=vpc.IDClient " +
                "WHERE vpc.IDClient IS NOT NULL AND date(vpc.Date) = date(?) " +
                " union " +
                "SELECT " +
                "	v.IDClient, " +
                "	v.sqlite_rowid AS ARGS_idVisit, " +
                "	v.DateEnd, " +
                "	NULL AS ARGS_IDVisitPlanCalendar, " +
                "	NULL AS ARGS_IDVisitPlan, " +
                "	v.IDVisitType AS ARGS_IDVisitType " +
                "FROM tblVisit v " +
                "LEFT JOIN tblVisitPlanCalendar vpc ON vpc.ROWID=v.IDVisitPlanCalendar " +
                "WHERE date(v.DateStart) = date(?) and (vpc.ROWID is null OR date(vpc.Date)<>date(v.DateStart)) " +
                " union " +
                "SELECT " +
                "	vpd.IDClient, " +
                "	NULL AS ARGS_idVisit, " +
                "	NULL AS DateEnd, " +
                "	NULL AS ARGS_IDVisitPlanCalendar," +
                "	vpd.IDVisitPlan AS ARGS_IDVisitPlan, " +
                "	vpd.IDVisitType as ARGS_IDVisitType " +
                "FROM tblVisitPlan vp " +
                "INNER JOIN tblVisitPlanDetail vpd on vpd.IDVisitPlan = vp.ROWID " +
                "WHERE vp.ROWID in \$SET\$ "

        /**
         * This cast throws if the parent is not a FragmentVisit.DSVisit.
         */
        val visitDate: SQLiteDateTime
            get() = (parent as FragmentVisit.DSVisit).mDate

        /**
         * Colors: blue means the client is not among the day's clients. Orange means the client is
         * in both the has-visit and no-visit lists, for example one visited row and one unvisited
         * row. Yellow means visited but not closed, green means closed, and red covers the rest.
         * Clients with null or zero coordinates never appear. When the first parameter equals '1',
         * all other clients are shown; otherwise only the ids in $CLIENTS$ are shown.
         */
        override val mQuery: String get() = "" +
                "select c.sqlite_rowid as _id,c.IDClient as id,c.IDParent as id_parent, c.IDClient AS ARGS_IDClient, c.GPS_LAT ,c.GPS_LON, c.Name AS Name,c.IDClient,c.State,c.City,c.Type,c.Category,c.Group1,c.Group2,c.IDPriceList,c.IDDiscount,c.MobileTel AS MobileTel,c.Tel AS Tel,c.ROWSTAT AS ROWSTAT, " +
                "CASE " +
                "	WHEN c.IDClient NOT IN \$CLIENTS\$ THEN 'blue' " +
                "	WHEN c.IDClient IN \$HASVISIT\$ AND c.IDClient IN \$NOVISIT\$ THEN '#FF7F00' " +
                "	WHEN c.IDClient IN \$HASVISIT\$ AND c.IDClient NOT IN \$CLOSED\$ THEN 'yellow' " +
                "	WHEN c.IDClient IN \$CLOSED\$ THEN 'green' " +
                "	ELSE 'red' END AS _color, " +
                "c.Name as _title, " +
                "ifnull(c.City,'') || ifnull(', ' || c.Street,'') as _snippet " +
                "FROM tblClient c " +
                "WHERE coalesce(c.GPS_LAT,0)<>0 and coalesce(c.GPS_LON,0)<>0 " +
                "AND ( '1'=? or c.IDClient IN \$CLIENTS\$) \$AND_EXP\$"

        /**
         * Both maps are keyed by client id and rebuilt in doInBackground. A later row for the same
         * client overwrites an earlier one.
         */
        protected var mVPCMap = HashMap<String, VPC>()
        protected var mVisitMap = HashMap<String, String>()

        var mfShowAll = false

        override suspend fun doInBackground(): MATaskState
        {
            // Sort the day's clients by visit state; the lists drive the marker colors in mQuery
            val clients = ArrayList<String>()
            val noVisit = ArrayList<String>()
            val hasVisit = ArrayList<String>()
            val closed = ArrayList<String>()
            // The lists and maps are cleared first, so a reload does not mix in rows from the
            // previous date.
            mVPCMap.clear()
            mVisitMap.clear()

            // Its result is substituted for $SET$, the plan-id set in the last union part.
            val planCalendarIds = DaoVisitPlanCalendar.prepareFor(visitDate)

            val isoDate = visitDate.toISOString()
            // The same ISO date binds all three '?' placeholders, one for each of the first three
            // union parts.
            val c = MAQueryController.getCancellableCursor(queryVisitPlan, mArgs, mCancellationSignal, mapOf("SET" to planCalendarIds), isoDate, isoDate, isoDate)
            try {
            if (c.moveToFirst()) {
                do {
                    val idClient = c.getString(0)
                    // Inside do-while, continue jumps to the moveToNext() condition, so a row with
                    // no client is skipped without stalling the loop.
                    if (isnull(idClient)) continue
                    clients.add(idClient)
                    val idVisit = c.getString(1)
                    val dateEnd = c.getString(2)
                    // The lists are filled row by row, so one client can land in both noVisit and
                    // hasVisit, which gives the orange marker.
                    if (isnull(idVisit))
                        noVisit.add(idClient)
                    else {
                        hasVisit.add(idClient)
                        mVisitMap.put(idClient, idVisit)
                    }
                    if (!isnull(dateEnd))
                        closed.add(idClient)
                    // Column 3 is non-null only for calendar rows that have no visit yet, so only
                    // those clients get a VPC entry.
                    val idVisitPlanCalendar = c.getString(3)
                    if (!isnull(idVisitPlanCalendar)) mVPCMap.put(idClient, VPC(
                            idVisitPlanCalendar,
                            c.getString(4),
                            c.getString(5)))
                } while (c.moveToNext())
            }
            } finally {
                // The cursor is closed even when the loop throws.
                c.close()
            }

            // The four lists fill the $...$ sets in mQuery, and the show-all flag supplies its
            // single '?' argument.
            return executeQueryWithMap(mapOf("CLIENTS" to clients, "NOVISIT" to noVisit, "HASVISIT" to hasVisit, "CLOSED" to closed),
                    DaoRowid.argOf(mfShowAll))
        }
    }

    /**
     * This holds the calendar entry, plan and visit type ids for a client that has no visit yet.
     */
    data class VPC(var mIDVisitPlanCalendar: String? = null, var mIDVisitPlan: String? = null, var mIDVisitType: String? = null)

    companion object {
        val CMD_ACTION_SHOW_ALL = 101
    }
}
