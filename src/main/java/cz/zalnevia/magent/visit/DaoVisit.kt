package cz.zalnevia.magent.visit

import android.content.ContentValues
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.iif
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.arglSqlid
import cz.zalnevia.magent.argsIdVisit

class DaoVisit(cv: ContentValues? = null) : DaoLiveData("tblVisit", cv) {
    companion object {
        const val ARGS_IDVisit = "ARGS_IDVisit" //argument pro ID návštěvy
        const val ARGL_SqlidVisit = "ARGL_SqlidVisit" //argument pro SQLID návštěvy
        const val ARGS_IDClient = "ARGS_IDClient" //argument pro ID klienta
        const val ARGS_IDResearch = "ARGS_IDResearch" //argument pro ID výzkumu

        const val IDVisitPlanCalendar = "IDVisitPlanCalendar"
        const val IDClient = "IDClient"
        const val IDParent = "IDParent"
        const val IDRating = "IDRating"
        const val DateStart = "DateStart"
        const val DateEnd = "DateEnd"
        const val TotalVoVAT = "TotalVoVAT"
        const val TotalVAT = "TotalVAT"
        const val TotalDiscount = "TotalDiscount"
        const val Comment = "Comment"
        const val IDVisitType = "IDVisitType"
        const val GPS_LAT = "GPS_LAT"
        const val GPS_LON = "GPS_LON"
        const val IDState = "IDState"
        const val StateComment = "StateComment"
        const val Restriction = "Restriction"

        fun forId(idVisit: String?): DaoVisit? {
            // A null id returns null without querying. The id is matched against ROWID.
            return idVisit?.let { DaoRowid.getWhere(DaoVisit::class.java, "tblVisit", EntityQuery.builder("ROWID"), *arrayOf(it)) }
        }

        fun forSqlid(sqlid: Long): DaoVisit {
            return DaoRowid.forSqlid(DaoVisit::class.java, sqlid)!!
        }
    }

    /**
     * Follows mRowid. (Read at construction, mRowid made up a new ROWID for a row whose values are set afterwards,
     * as selectDao/forSqlid do: the visit then showed and wrote a ROWID other than its own.)
     */
    val mIDVisit: String get() = mRowid

    var mIDVisitPlanCalendar: String? by StringNullDelegate()
    var mIDClient: String by StringDelegate()
    var mIDParent: String? by StringNullDelegate()
    var mIDRating: String? by StringNullDelegate()
    var mDateStart: SQLiteDateTime by SQLiteDateTimeDelegate()
    var mDateEnd: SQLiteDateTime by SQLiteDateTimeDelegate()
    var mTotalVoVAT: Double? by DoubleNullDelegate()
    var mTotalVAT: Double? by DoubleNullDelegate()
    var mTotalDiscount: Double? by DoubleNullDelegate()
    var mComment: String? by StringNullDelegate()
    var mIDVisitType: String? by StringNullDelegate()
    var mGPS_LAT: Int? by IntNullDelegate()
    var mGPS_LON: Int? by IntNullDelegate()
    var mIDState: String? by StringNullDelegate()
    var mStateComment: String? by StringNullDelegate()

    var mRestriction: String? by StringNullDelegate()

    /**
     * The client is looked up only on first access, so a later change to mIDClient does not reload
     * it.
     */
    val client by lazy { DaoClient.forIdClient(mIDClient) }
    override val mDaoMap by lazy { mapOf(
            "client" to client
    )}

    override val title: String
        get() {
            val client = client
            return "N\u00e1v\u0161t\u011bva " + visitDates + "\n" + client?.title.ifnull()
        }

    val visitDates: String //datumy návštěvy string - začátek - konec
        get() = mDateStart.dateFormat + iif(mDateEnd.isDateValid, "-${mDateEnd.dateFormat}")

    /**
     * The visit counts as closed once any end date is set, whether or not that date is valid.
     */
    override val isClosed: Boolean get() = !mDateEnd.isNull()

    val canClose: Boolean get() = !mDateEnd.isDateValid //příznak, zda lze návštěvu ukončit

    override fun defaults() {
        super.defaults()

        mDateStart = SQLiteDateTime.nowDateTime

        // The GPS fields stay unset when there is no location or its accuracy is 200 m or worse.
        MAgentApp.getLocation()?.let {location ->
            if( location.accuracy < 200.0f ) {//souřadnice použít pouze tehdy, pokud správnost souřadnic je lepší jak 200-metrů
                // Coordinates are stored as integers in ten-thousandths of a degree, so a latitude
                // of 50.08756 becomes 500875. toInt() truncates toward zero, which drops anything
                // beyond four decimals.
                val multiplier = 10000
                mGPS_LON = (location.longitude * multiplier).toInt()
                mGPS_LAT = (location.latitude * multiplier).toInt()
            }
        }
    }

    //podmínka, jestl je typ návštěvy splněný
    val isTypeCompleted : Boolean get() = !isnull(mIDVisitType)
    //podmínka, jestli je hodnocení splněné
    val isRatingCompleted : Boolean get() = !isnull(mIDRating) || !isnull(mComment)

    fun getArgs(): Bundle { // vraci bundle s argumenty pro intent
        val args = Bundle()
        args.arglSqlid = mSqlid
        args.argsIdVisit = mRowid
        return args
    }

    /**
     * The base defaults run first, so the non-null arguments override them. Null arguments leave
     * those fields at their defaults.
     */
    fun defaults(_IDVisitPlanCalendar: String?, _IDClient : String?, _IDVisitType : String?) { // naplni Entitu defaultnimi hodnotami, pak jeste specifikuje IDs, pokud nejsou null
        defaults()
        _IDVisitPlanCalendar?.let{ mIDVisitPlanCalendar = it }
        _IDClient?.let{ mIDClient = it }
        _IDVisitType?.let{ mIDVisitType = it }
    }

    /**
     * Each call overwrites the end date with the current time and saves the row.
     */
    fun closeVisit() { //funkce pro ukonceni návštěvy
        mDateEnd = SQLiteDateTime.nowDateTime
        replace()
    }

    //zavření dokumentu návštěvy návštěvu ukončí
    override fun closeDocument(appCompatActivity: AppCompatActivity, fCancel: Boolean) {
        closeVisit()
    }

}
