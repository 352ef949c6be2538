/*
 * Shows clients that have non-zero GPS coordinates on a map for one visit plan, colouring a client
 * red when it has a matching tblVisitPlanDetail row and blue otherwise. The query is a getter, so
 * it is rebuilt each time it is read and picks up the current mfShowAll flag. The "show all"
 * command flips that flag, swaps the icon and reloads the content.
 */
package cz.zalnevia.magent.tourplan

import android.view.MenuItem

import cz.zalnevia.magent.R
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.maps.FragmentClientMap
import cz.zalnevia.magent.visit.FragmentVisitMap

class FragmentTourplanMap: FragmentClientMap<FragmentTourplanMap.QCTourPlanMap>() {

    open class QCTourPlanMap : FragmentClientMap.QCClientMap() {
        /**
         * This flag is passed negated to EntityQuery.innerIf, which chooses the join keyword in
         * front of the join to tblVisitPlanDetail.
         */
        var mfShowAll = false
        /**
         * ${'$'} writes a literal $ on each side of ARGS_IDVisitPlan inside the string template.
         */
        override val mQuery: String
            get() = """select c.sqlite_rowid as _id, c.IDClient as id,c.IDParent as id_parent, c.IDClient AS ARGS_IDClient, c.AddressType AS ARGS_AddressType,
c.Name AS Name,c.IDClient,c.State,c.City,c.Type,c.Category,c.Group1,c.Group2,c.IDPriceList,c.IDDiscount,c.MobileTel AS MobileTel,c.Tel AS Tel,c.ROWSTAT AS ROWSTAT,
case when vpd.sqlite_rowid is null then 'blue' else 'red' end as _color,vpd.sqlite_rowid, c.GPS_LAT, c.GPS_LON,c.Name as _title, ifnull(c.City,'') || ifnull(', ' || c.Street,'') as _snippet
from tblClient c
${EntityQuery.innerIf(!mfShowAll)} join tblVisitPlanDetail vpd on c.IDClient=vpd.IDClient AND vpd.IDVisitPlan=${'$'}ARGS_IDVisitPlan${'$'}
where coalesce(c.GPS_LAT,0)<>0 and coalesce(c.GPS_LON,0)<>0"""
    }

    override var mDataClass: Class<QCTourPlanMap>? = QCTourPlanMap::class.java

    init {
        // The icon is one of four drawables, chosen by the light or dark theme and by the current
        // flag.
        commands(CommandIconDynamic(FragmentVisitMap.CMD_ACTION_SHOW_ALL,"Zobrazit vše", MenuItem.SHOW_AS_ACTION_ALWAYS, iconIdBlock = {
            if (MAgentApp.isThemeLight) (if (mData.mfShowAll) R.drawable.today_checked_light else R.drawable.today_unchecked_light)
            else (if (mData.mfShowAll) R.drawable.today_checked_dark else R.drawable.today_unchecked_dark)
        }) { self,item ->
            mData.mfShowAll = !mData.mfShowAll
            // The flag is flipped before iconId is read, so the new icon matches the new state.
            self.iconId?.let { item.setIcon(it) }
            // The reload re-reads mQuery, which now reflects the flipped flag.
            reloadContent(null)
            true
        })
    }

}
