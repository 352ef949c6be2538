/*
 * Shows clients that have GPS coordinates on a map for one visit plan, with a menu toggle between
 * only the plan's clients and all clients. The toggle flips mfShowAll in the query controller and
 * calls reloadContent. Because mQuery is a getter, the next load rebuilds the SQL and picks the
 * join through Db.innerIf with the current flag.
 */
package cz.zalnevia.magent.tourplan

import android.view.MenuItem

import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.maps.FragmentClientMapNew
import cz.zalnevia.magent.visit.FragmentVisitMapNew

class FragmentTourplanMapNew : FragmentClientMapNew<FragmentTourplanMapNew.QCTourPlanMap>() {

    override var mCommands = stdCommandsEmpty

    init {
        // Registers the show-all toggle. The callback sets the icon from whatever iconId yields
        // after the flip and returns true to mark the item handled.
        commands(
                CommandIconDynamic(
                        FragmentVisitMapNew.CMD_ACTION_SHOW_ALL, "Zobrazit vše", 2,
                        predicateIconId={
                            if (MAgentApp.isThemeLight) mData.mfShowAll else mData.mfShowAll
                        },
                        makeCallback={ self: CommandBase, item:MenuItem ->
                            mData.mfShowAll = !mData.mfShowAll
                            self.iconId?.let { id ->
                                item.setIcon(id)
                            }
                            reloadContent()
                            true
                        }
                )
        )
    }

    override var mDataClass = QCTourPlanMap::class.java

    open class QCTourPlanMap : FragmentClientMapNew.QCClientMap() {

        /**
         * Starts false, so the first load uses the join chosen for !mfShowAll. In the query, a
         * client with no matching plan detail gets _color blue and a plan client gets red. The
         * COALESCE filter drops any client whose latitude or longitude is null or 0.
         */
        var mfShowAll = false

        override val mQuery
            get() = """select c.sqlite_rowid as _id, c.IDClient as id,c.IDParent as id_parent, c.IDClient AS _ARGS_IDClient, c.AddressType AS _ARGS_AddressType,
c.Name AS Name,c.IDClient,c.State,c.City,c.Type,c.Category,c.Group1,c.Group2,c.IDPriceList,c.IDDiscount,c.MobileTel AS MobileTel,c.Tel AS Tel,c.ROWSTAT AS ROWSTAT,
case when vpd.sqlite_rowid is null then 'blue' else 'red' end as _color,vpd.sqlite_rowid, c.GPS_LAT, c.GPS_LON,c.Name as _title, ifnull(c.City,'') || ifnull(', ' || c.Street,'') as _snippet
from tblClient c
${Db.innerIf(!mfShowAll)} join tblVisitPlanDetail vpd on c.IDClient=vpd.IDClient AND vpd.IDVisitPlan=${'$'}_ARGS_IDVisitPlan${'$'}
where COALESCE(c.GPS_LAT,0)<>0 and COALESCE(c.GPS_LON,0)<>0"""
    }
}
