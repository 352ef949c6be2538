/*
 * Reads and writes rows of tblVisitType through property delegates: a string id and name, plus a
 * set of nullable integer columns. The companion object looks rows up by id, counts them and lists
 * them sorted by name. selectType builds on that sorted list to show a single-choice dialog, and
 * it remembers the chosen position in Cfg. On OK it passes the chosen row's id to the caller's
 * block.
 */
package cz.zalnevia.magent.visit

import android.content.ContentValues
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.projection

class DaoVisitType(cv: ContentValues? = null) : DaoLiveData("tblVisitType", cv) {

    var mIDVisitType by StringNullDelegate()
    var mName        by StringNullDelegate()

    var mUserFields        by IntNullDelegate()
    var mOrders            by IntNullDelegate()
    var mReceivables       by IntNullDelegate()
    var mReclaims          by IntNullDelegate()
    var mActivity          by IntNullDelegate()
    var mHistory           by IntNullDelegate()
    var mClientComment     by IntNullDelegate()
    var mRating            by IntNullDelegate()
    var mVisitPerson       by IntNullDelegate()
    var mUserFieldsVisit   by IntNullDelegate()
    var mPhoto             by IntNullDelegate()
    var mDelivery          by IntNullDelegate()

    companion object {

        // Column names of tblVisitType, used as query keys such as orderBy(Name) and
        // builder(IDVisitType).
        const val IDVisitType      = "IDVisitType"
        const val Name             = "Name"
        const val UserFields       = "UserFields"
        const val Orders           = "Orders"
        const val Receivables      = "Receivables"
        const val Reclaims         = "Reclaims"
        const val Activity         = "Activity"
        const val History          = "History"
        const val ClientComment    = "ClientComment"
        const val Rating           = "Rating"
        const val VisitPerson      = "VisitPerson"
        const val UserFieldsVisit  = "UserFieldsVisit"
        const val Photo            = "Photo"
        const val Delivery         = "Delivery"

        // Cfg key that holds a position in the name-sorted list, not a visit type id.
        const val lastSelectedVisitType = "lastSelectedVisitType"

        // Returns null without querying when the id is null; otherwise it returns the row whose
        // IDVisitType equals it.
        fun getFor(idVisitType: String?) = idVisitType?.let { DaoRowid.getWhere(DaoVisitType::class.java, "tblVisitType", EntityQuery.builder(IDVisitType), it) }

        fun count(): Int = EntityQuery.from("tblVisitType").selectCount()

        // Sorting by Name fixes the positions that the dialog shows and that lastSelectedVisitType
        // stores.
        fun getList() = EntityQuery.from("tblVisitType")
            .orderBy(Name)
            .selectDaoList(DaoVisitType::class.java)

        @Suppress("NAME_SHADOWING")
        fun selectType(activity: AppCompatActivity,
                       block: (idVisitType: String) -> Unit) {
            val list = getList()
            // Defaults to 0, so the first type is preselected when nothing has been stored yet.
            var selected = Cfg.getInt(lastSelectedVisitType, 0)
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                .setTitle("Vyberte typ návštěvy")
                .setSingleChoiceItems(list.projection { it.getAsString(Name) }, selected) { dialogInterface, i ->
                    Cfg.putInt(lastSelectedVisitType, i)
                    selected = i
                }
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { dialogInterface, i ->
                    if (selected in 0 until list.size) {
                        // A row with a null id reaches block as an empty string.
                        block(list[selected].mIDVisitType ?: "")
                    }
                }
                .create().show()
        }

    }
}
