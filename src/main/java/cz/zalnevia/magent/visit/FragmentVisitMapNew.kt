/*
 * Shows clients on a map, coloured by the state of their visits on one date, with a toolbar toggle
 * between planned clients and all clients that have a location. The data class first runs a
 * four-part union over visit plans, calendar entries and visits for that date. It sorts each
 * client ID into lists of planned, unvisited, visited and closed clients, and keeps visit and
 * calendar IDs per client. Those lists then fill the map query's placeholders, whose CASE turns
 * them into pin colours. The toggle flips the flag and reloads, so both queries run again.
 */
package cz.zalnevia.magent.visit

import cz.zalnevia.magent.R
import cz.zalnevia.magent.core.Db.isDBFNull
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoBase
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.maps.FragmentClientMapNew
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.tourplan.DaoVisitPlanCalendar

class FragmentVisitMapNew : FragmentClientMapNew<FragmentVisitMapNew.QCVisitMap>() {
    override var mDataClass: Class<QCVisitMap> = QCVisitMap::class.java
    override var mCommands: IntArray = stdCommandsEmpty

    /**
     * Calendar, plan and visit-type IDs for a client whose calendar entry for the date has no
     * visit yet; the plan ID is null when the entry came from a calendar row that names its own
     * client.
     */
    data class VPC(var mIDVisitPlanCalendar:String?=null, var mIDVisitPlan: String?=null, var mIDVisitType: String?=null)

    init {
        this.commands(

            CommandIconDynamic(CMD_ACTION_SHOW_ALL, "Zobrazit vše", 2,
                {
                    // Picks one of four drawables from the theme and the current mfShowAll value,
                    // so the icon shows whether all clients are listed.
                    if(MAgentApp.isThemeLight)
                        (if (mData.mfShowAll) R.drawable.today_checked_light else R.drawable.today_unchecked_light)
                    else
                        (if (mData.mfShowAll) R.drawable.today_checked_dark else R.drawable.today_unchecked_dark)
                }) { self, item ->
                    mfCenterMap = true
                    // Flipped before reloadContent so that the reload binds the new value to the
                    // map query's '1'=? test.
                    mData.mfShowAll=!mData.mfShowAll
                    reloadContent()
                    true
                },
        )
    }

    open class QCVisitMap : QCClientMap() {
        var mfShowAll:Boolean=false
        /**
         * Both maps are filled in doInBackground: client ID to VPC for calendar entries without a
         * visit, and client ID to visit rowid; a client found in several rows keeps the last one
         * read.
         */
        protected var mVPCMap: HashMap<String, VPC> = HashMap()
        protected var mVisitMap: HashMap<String, String> = HashMap()
        /**
         * Throws ClassCastException unless parent is a FragmentVisitNew.DSVisit.
         */
        val visitDate:SQLiteDateTime get() = ((parent as FragmentVisitNew.DSVisit).mDate)

        /**
         * The CASE is checked top down, so a client with both visited and unvisited rows is orange
         * even if a visit is closed. Yellow means visited but not ended and green means ended. Red
         * is left for clients listed only in rows without a visit. Blue marks clients outside the
         * list, who pass the filter only in show-all mode. Clients whose coordinates are missing
         * or zero never appear.
         */
        override val mQuery =
            "select c.sqlite_rowid as _id,c.IDClient as id,c.IDParent as id_parent, c.IDClient AS _ARGS_IDClient, c.GPS_LAT ,c.GPS_LON," +
            " c.Name AS Name,c.IDClient,c.State,c.City,c.Type,c.Category,c.Group1,c.Group2,c.IDPriceList,c.IDDiscount," +
            "c.MobileTel AS MobileTel,c.Tel AS Tel,c.ROWSTAT AS ROWSTAT,"+
            " CASE "+
            "	WHEN c.IDClient NOT IN \$CLIENTS\$ THEN 'blue' "+
            "	WHEN c.IDClient IN \$HASVISIT\$ AND c.IDClient IN \$NOVISIT\$ THEN '#FF7F00' "+
            "	WHEN c.IDClient IN \$HASVISIT\$ AND c.IDClient NOT IN \$CLOSED\$ THEN 'yellow' "+
            "	WHEN c.IDClient IN \$CLOSED\$ THEN 'green' "+
            "	ELSE 'red' END AS _color,"+
            " c.Name as _title, ifnull(c.City,'') || ifnull(', ' || c.Street,'') as _snippet "+
            "FROM tblClient c " +
            "WHERE COALESCE(c.GPS_LAT,0)<>0 and COALESCE(c.GPS_LON,0)<>0 AND ( '1'=? or c.IDClient IN \$CLIENTS\$) \$AND_EXP\$"

        /**
         * The first three parts match the date: plan-detail clients of calendar entries, clients
         * set directly on calendar entries, and visits started that day without a same-day
         * calendar entry. The last part adds clients of the plans in $SET$ with a null visit. The
         * calendar ID is returned only when no visit is linked, and UNION drops identical rows.
         */
        val queryVisitPlan = "SELECT " +
                                "	vpd.IDClient, " +
                                "	v.sqlite_rowid AS _ARGS_idVisit, " +
                                "	v.DateEnd, " +
                                "	CASE WHEN v.ROWID IS NULL THEN vpc.ROWID ELSE NULL END AS _ARGS_IDVisitPlanCalendar, " +
                                "	vpd.IDVisitPlan AS _ARGS_IDVisitPlan, " +
                                "	vpd.IDVisitType as _ARGS_IDVisitType " +
                                "FROM tblVisitPlanCalendar vpc " +
                                "INNER join tblVisitPlanDetail vpd on vpd.IDVisitPlan = vpc.IDVisitPlan " +
                                "LEFT JOIN tblVisit v ON v.IDVisitPlanCalendar=vpc.ROWID and v.IDClient=vpd.IDClient " +
                                "WHERE date(vpc.Date) = date(?) " +
                                " union SELECT " +
                                    "	vpc.IDClient, " +
                                    "	v.sqlite_rowid AS _ARGS_idVisit, " +
                                    "	v.DateEnd, " +
                                    "	CASE WHEN v.ROWID IS NULL THEN vpc.ROWID ELSE NULL END AS _ARGS_IDVisitPlanCalendar, " +
                                    "	NULL AS _ARGS_IDVisitPlan, " +
                                    "	vpc.IDVisitType AS _ARGS_IDVisitType" +
                                    " FROM tblVisitPlanCalendar vpc" +
                                    " LEFT JOIN tblVisit v ON v.IDVisitPlanCalendar=vpc.ROWID and v.IDClient=vpc.IDClient" +
                                    " WHERE vpc.IDClient IS NOT NULL AND date(vpc.Date) = date(?) " +
                                " union SELECT " +
                                    "	v.IDClient, " +
                                    "	v.sqlite_rowid AS _ARGS_idVisit, " +
                                    "	v.DateEnd, " +
                                    "	NULL AS _ARGS_IDVisitPlanCalendar, " +
                                    "	NULL AS _ARGS_IDVisitPlan, " +
                                    "	v.IDVisitType AS _ARGS_IDVisitType " +
                                    "FROM tblVisit v " +
                                    "LEFT JOIN tblVisitPlanCalendar vpc ON vpc.ROWID=v.IDVisitPlanCalendar " +
                                    "WHERE date(v.DateStart) = date(?) and (vpc.ROWID is null OR date(vpc.Date)<>date(v.DateStart)) " +
                                " union SELECT " +
                                "	vpd.IDClient, " +
                                "	NULL AS _ARGS_idVisit, " +
                                "	NULL AS DateEnd, " +
                                "	NULL AS _ARGS_IDVisitPlanCalendar,"+
                                "	vpd.IDVisitPlan AS _ARGS_IDVisitPlan, " +
                                "	vpd.IDVisitType as _ARGS_IDVisitType" +
                                " FROM tblVisitPlan vp" +
                                " INNER JOIN tblVisitPlanDetail vpd on vpd.IDVisitPlan = vp.ROWID" +
                                " WHERE vp.ROWID in \$SET\$ "

        override suspend fun doInBackground() {
            val arrCli= ArrayList<String>()
            val arrCliNoVisit = ArrayList<String>()
            val arrCliHasVisit = ArrayList<String>()
            val arrCliClosedVisit = ArrayList<String>()
            // Cleared first so that results from an earlier run do not carry over.
            mVPCMap.clear()
            mVisitMap.clear()

            val arrWorkVisitPlanExp = DaoVisitPlanCalendar.prepareFor(visitDate)
            val vpcDate = visitDate.toISOString()

            // The three vpcDate values fill the three date(?) placeholders in order, and $SET$
            // receives the plan IDs from prepareFor.
            MAQueryController.getCancellableCursor(queryVisitPlan,mArgs,mCancellationSignal, mapOf("SET" to arrWorkVisitPlanExp), vpcDate,vpcDate,vpcDate)?.let { paramCur ->
                try {
                if(paramCur.moveToFirst()) {
                    do {
                        // Column indices follow the select order: 0 client, 1 visit rowid, 2
                        // DateEnd, 3 calendar ID, 4 plan, 5 visit type.
                        val idclient = paramCur.getString(0)
                        if (!isDBFNull(idclient)) {

                            // A client may be added more than once. For example, a client on two
                            // calendar entries, one of them visited, lands in both NOVISIT and
                            // HASVISIT and so turns orange.
                            arrCli.add(idclient)
                            val idvisit = paramCur.getString(1)
                            val datend = paramCur.getString(2)
                            if (isDBFNull(idvisit))
                                arrCliNoVisit.add(idclient)
                            else {
                                arrCliHasVisit.add(idclient)
                                mVisitMap.put(idclient,idvisit)
                            }
                            // A non-null DateEnd marks the visit as closed.
                            if (!isDBFNull(datend))
                                arrCliClosedVisit.add(idclient)

                            val idvisitplancalendar = paramCur.getString(3)
                            if (!isDBFNull(idvisitplancalendar))
                                mVPCMap.put(idclient, VPC(idvisitplancalendar, paramCur.getString(4), paramCur.getString(5)))
                        }
                    } while (paramCur.moveToNext())
                }
                } finally {
                // Closed in finally so the cursor is released even if reading is cancelled or
                // fails.
                paramCur.close()
                }
            }

            // The four lists replace the matching placeholders in mQuery, and mfShowAll is passed
            // as the query's only bound argument, compared with '1'.
            executeQueryWithMap(mapOf(
                "CLIENTS" to arrCli,
                "NOVISIT" to arrCliNoVisit,
                "HASVISIT" to arrCliHasVisit,
                "CLOSED" to arrCliClosedVisit
            ), DaoBase.argOf(mfShowAll),
            )
        }
    }

    companion object {
       /**
        * ID of the show-all command registered in init.
        */
       val CMD_ACTION_SHOW_ALL   = 1001

    }
}
