/*
 * Lists clients so the user can tick which ones belong to a visit plan, with each tick saved
 * straight to the database. QC builds the client query, marking rows already in the plan and
 * computing a rough distance for sorting. Checkbox changes write or delete plan-detail rows, and
 * the plan's order numbers are rebuilt once the last change in a batch arrives. A menu toggle
 * flips QC's flag and reloads, so the query is rebuilt with the other join.
 */
package cz.zalnevia.magent.tourplan

import android.os.Bundle
import android.view.MenuItem

import cz.zalnevia.magent.argsIdClient
import cz.zalnevia.magent.argsIdVisitPlan
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentRecyclerViewBase
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MAQueryController2StateActionModeOk

class FragmentTourplanClientAdd : FragmentListView<FragmentTourplanClientAdd.QC>() {

    class QC : MAQueryController2StateActionModeOk<DaoLiveData>() {
        override var meCheckableState = MAQueryController.eCheckableState.CHECKBOX3STATE
        override var mTable = "tblClient"

        override val mSearchByDescriptor = "ID Zákazníka:c.IDClient;" +
            "Název:c.Name;Ulice:c.Street;Město:c.City;IČO:c.ICO"
        override val mOrderByDescriptor = "Název:c.Name,c.City,Street:upper(substr(c.Name,1,1)):upper(substr(c.Name,1,1)):asc;" +
            (if (ActivitySettings.PreferenceFragmentApp.fNumericIDClient) "ID Klienta:cast(c.IDClient as Integer),c.Name:c.IDClient:c.IDClient:::noDefaultGroup;"
            else "ID Klienta:c.IDClient,c.Name:c.IDClient:c.IDClient:::noDefaultGroup;") +
            "Vzdálenost:RawDistance:RawDistance:RawDistance:asc:inner:noDefaultGroup;" +
            "Město:c.City,c.Name,c.Street:c.City:c.City;" +
            "Typ:c.Type,c.Name,c.City:c.Type:c.Type;" +
            "Kategorie:c.Category,c.Name,c.City:c.Category:c.Category;" +
            "Skupina1:c.Group1,c.Name,c.City:c.Group1:c.Group1;" +
            "Skupina2:c.Group2,c.Name,c.City:c.Group2:c.Group2;"

        override val mQuery
            get() = "select " +
                "c.sqlite_rowid as _id, c.IDClient as ARGS_IDClient,\n" +
                "case when vpd.IDClient is null then 0 else 1 end as _check,\n" +
                "c.GPS_LAT as ARGI_GPS_LAT, c.GPS_LON as ARGI_GPS_LON,\n" +
                "(\$ARGI_CURRENT_LAT1000\$ - c.GPS_LAT/100)*(\$ARGI_CURRENT_LAT1000\$ - c.GPS_LAT/100) + (\$ARGI_CURRENT_LON1000\$ - c.GPS_LON/100)*(\$ARGI_CURRENT_LON1000\$ - c.GPS_LON/100) as RawDistance,\n" +
                "CASE WHEN c.AddressType='F' THEN '#FFA500'\n" +
                "\tWHEN c.AddressType='P' THEN '#5F0AFF'\n" +
                "\tELSE NULL\n" +
                "END AS _color,\n" +
                "c.Name as _text0,\n" +
                "coalesce(c.Street,'') || coalesce(' ' || c.City,'') ||  coalesce(' '|| c.ZIP,'') as _text1,\n" +
                "'ID: ' || c.IDClient as _text2,\n" +
                "coalesce('IČO: ' || c.ICO ,'') || coalesce('   \$GetDistance()','') as _text4,\n" +
                "c.AddressType as AddressType,c.Tel as Tel,c.MobileTel as MobileTel\n" +
                " FROM tblClient c\n" +
                EntityQuery.innerIf(mfOnlyOnTourplan) +
                "join tblVisitPlanDetail vpd on vpd.IDClient=c.IDClient and vpd.IDVisitPlan=\$ARGS_IDVisitPlan\$\n" +
                "WHERE (1=1) \$AND_EXP\$ \$FILTER\$"

        /**
         * Runs per toggled row. It does nothing unless the fragment args hold a visit plan ID, and
         * it writes nothing unless the row args hold a client ID.
         */
        override fun onCheckedItemChanged(sqlid: Long, state: MAQueryController.CheckedState, args: Bundle?, more: Boolean) {
            mArgs.argsIdVisitPlan?.let { idVisitPlan ->
                args?.let { it.argsIdClient }?.let { idClient ->
                    if (state.checked) {
                        // replace() upserts, so re-checking a client already in the plan does not
                        // duplicate it.
                        DaoVisitPlanDetail().apply {
                            mIDVisitPlan = idVisitPlan
                            mIDClient = idClient
                        }.replace()
                    } else {
                        DaoVisitPlanDetail.forId(idVisitPlan, idClient)?.delete()
                    }
                }
                // more is true while a batch of changes continues, so renumbering runs once, after
                // the last change, even if that row had no client ID.
                if (!more) DaoVisitPlanDetail.renumberOrderNr(idVisitPlan)
            }
        }

        var mfOnlyOnTourplan = false
    }

    /**
     * Rows are only checked or unchecked here and never edited, since every tick is saved at once.
     */
    override var meEditMode = FragmentData.eEditMode.NEVER
    override var mDataClass: Class<QC>? = QC::class.java
    override var closeOnSave = true
    override var mCommands: IntArray? = FragmentRecyclerViewBase.stdCommandsAction

    override fun updateUI(enabled: Boolean) {
        if (enabled) {
            // The title and subtitle come from the plan's name and description, and are set only
            // while the UI is enabled.
            DaoVisitPlan.forId(mArgs.getString("ARGS_IDVisitPlan"))?.let {
                mTitle = it.mName
                mSubTitle = it.mDescription
            }
        }
        super.updateUI(enabled)
    }

    init {
        // Toggle between all clients and only those already on the tour plan
        commands(
            CommandIconDynamic(100,"Pouze z okruhu",MenuItem.SHOW_AS_ACTION_NEVER,null,
                prepare = { mi->
                    mi.isCheckable = true
                    mi.isChecked = mData.mfOnlyOnTourplan
                },
                action = {_: FragmentBase<*>.CommandBase, _: MenuItem->
                    mData.mfOnlyOnTourplan = !mData.mfOnlyOnTourplan
                    reloadContent()
                    true
                }
            )
        )
    }
}
