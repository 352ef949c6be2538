/*
 * Wraps a tblVisitPlan row whose RPattern and ROptions describe when the plan recurs. The
 * companion enumerates every plan lazily from a cursor over row ids, finds one by id, and builds
 * Czech labels for the recurrence. testFor picks a date test by pattern: the weekly and monthly
 * tests read ROptions as "cycle length;position;day flags" and measure days from mStart. An
 * immediate delete removes the plan's detail and calendar rows before the plan itself.
 */
package cz.zalnevia.magent.tourplan

import android.content.ContentValues
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.eon
import cz.zalnevia.magent.extensions.inflect
import cz.zalnevia.magent.extensions.prepareDescriptor
import cz.zalnevia.magent.sql.SQLiteDateTime
import java.util.Calendar

class DaoVisitPlan(cv:ContentValues? = null) : DaoLiveData("tblVisitPlan", cv) {
    override var mDaoIDTemplate: String? = "Name:Okruh#J3;Type:TP"

    var mType by StringNullDelegate()
    var mRPattern by StringNullDelegate()
    var mROptions by StringNullDelegate()
    var mName by StringNullDelegate()
    var mDescription by StringNullDelegate()
    var mStart by SQLiteDateTimeNullDelegate()
    var mUserUID by StringNullDelegate()
    companion object {
        // Daily and monthly-in-weeks codes reach testFor's else branch, so such plans match only
        // on their start date.
        const val RpNone = "N"
        const val RpDaily = "D"
        const val RpWeekly = "W"
        const val RpMonthly = "M"
        const val RpMonthlyInWeeks = "O"
        const val Type = "Type"
        const val RPattern = "RPattern"
        const val ROptions = "ROptions"
        const val Name = "Name"
        const val Description = "Description"
        const val Start = "Start"
        const val UserUID = "UserUID"
        // Each array gives three inflected forms for inflect; index 0 also labels the position.
        val dayNames = arrayOf(" den", " dny", " dnů")
        val weekNames = arrayOf(" týden", " týdny", " týdnů")
        val monthNames = arrayOf(" měsíc", " měsíce", " měsíců")
        // Every new iteration reruns the query; a plan is built per row id and the cursor is
        // closed once the rows are exhausted.
        val sequence = kotlin.sequences.sequence {
            val cursor = EntityQuery.from("tblVisitPlan").select("sqlite_rowid")
            if (cursor.moveToFirst()) {
                do {
                    yield(DaoRowid.forSqlid(DaoVisitPlan::class.java, cursor.getLong(0)))
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        // A null id returns null without touching the database.
        fun forId(idVisitPlan:String?) = idVisitPlan?.let { DaoRowid.getWhere(
            DaoVisitPlan::class.java, "tblVisitPlan",
            EntityQuery.builder("ROWID"), it
        ) }
        // Any unknown or null type gives "Neopakovat" with no names, which makes
        // getRecurrenceDescription return "".
        fun getTypeDescription(type:String?) : Pair<String, Array<String>?> {
            return Pair(when(type) {
                "D" -> "Denně"
                "W" -> "Týdně"
                "M" -> "Měsíčně"
                "O" -> "Měsíčně v týdnech"
                else -> "Neopakovat"
            }, when(type) {
                "D" -> dayNames
                "W" -> weekNames
                "M" -> monthNames
                "O" -> monthNames
                else -> null
            })
        }
        // Returns "" when either argument is null, the type has no names, or the first descriptor
        // entry has no value; the position part is added only when the second entry has one.
        fun getRecurrenceDescription(type:String?,roptions:String?):String {
            if(roptions == null || type == null) return ""
            val (_, names) = getTypeDescription(type)
            val params = roptions.prepareDescriptor()
            names?.let {
                val count = params.eon(0)?.eon(0)
                if(count != null) {
                    val idx = params.eon(1)?.eon(0)
                    return if(idx != null)
                        "Délka: $count ${count.inflect(it)}, Pozice: $idx.${it[0]}"
                    else
                        "Délka: $count ${count.inflect(it)}"
                }
            }
            return ""
        }
        // Filters the shared sequence lazily, so each call queries all plans again.
        fun getPlansFor(date:SQLiteDateTime) = kotlin.sequences.sequence {
            sequence.forEach {
                if(it?.testFor(date) == true) yield(it)
            }
        }
    }
    /**
     * Child rows go first, and only on an immediate delete; otherwise the call is just passed on.
     */
    override fun delete(immediate: Boolean, more: Boolean) {
        if(immediate) {
            Db.delete("tblVisitPlanDetail", DaoRowid.whereID(DaoVisitPlanDetail.IDVisitPlan), mRowid)
            Db.delete("tblVisitPlanCalendar", DaoRowid.whereID("IDVisitPlan"), mRowid)
            MAgentApp.nop()
        }
        super.delete(immediate, more)
    }
    fun testFor(date:SQLiteDateTime):Boolean {
        return when (mRPattern) {
            RpWeekly   -> testWeekPatternFor(date)
            RpMonthly  -> testMonthPatternFor(date)
            else       -> {
                val start = mStart
                if(start != null)
                    date.equalsDate(start)
                else
                    false
            }
        }
    }
    /**
     * Fewer than three options, no start or an invalid start all yield false; Integer.valueOf
     * throws NumberFormatException on a non-numeric part.
     */
    fun testMonthPatternFor(date: SQLiteDateTime):Boolean {
        val p    = mROptions?.split(";")?.toTypedArray()
        val s    = mStart
        if(p==null || p.size<3 || s == null || !s.isDateValid) return false
        val w    = Integer.valueOf(p[0])
        val d    = Integer.valueOf(p[1])
        val days = p[2]
        if(!s.isDateValid) {
            val md   = if((date.get(Calendar.MONTH)-1)%w == d) true else return false
            val day  = date.get(Calendar.DATE)-1
            val dig  = Character.toUpperCase(Character.forDigit(day,36))
            val biy  = if(days.indexOf(dig) >= 0) true else return false
            return md && biy
        } else {
            // Months are treated as fixed 31-day blocks counted from day 1 of the start month,
            // since (DATE+30)%31 equals DATE-1. A start on the 5th and a dateDiff of 10 give
            // dd=14.
            val dd   = ((s.get(Calendar.DATE)+30)%31)+SQLiteDateTime.dateDiff(date,s)
            // ww is the 31-day block index modulo the cycle length: dd=14 gives block 0, so
            // position 1 matches; with w=2, dd=40 gives block 1, matching position 2.
            val ww   = (dd/31)%w
            // Positions in the cycle count from 1, as the screen's list and the description give them.
            val wd   = if(ww == d-1) true else return false
            // Day positions 0..30 are the flags of the day boxes: digits, then uppercase letters
            // from 10 on. For dd=14 (the 15th) it checks 'E'.
            val dg   = Character.toUpperCase(Character.forDigit(dd%31,36))
            val wt   = if(days.indexOf(dg)>=0) true else return false
            return wd && wt
        }
    }
    // Parametry týdenního opakování: počet týdnů, zbytek v nějakém týdnu z počtu týdnů, seznam dnů v týdnu.
    fun testWeekPatternFor(date: SQLiteDateTime):Boolean {
        val p    = mROptions?.split(";")?.toTypedArray()
        val s    = mStart
        // Same guard as the monthly test, so any plan with no valid start never matches.
        if(p==null || p.size<3 || s == null || !s.isDateValid) return false
        val w    = Str.getIntNotNull(p[0])
        val d    = Str.getIntNotNull(p[1])
        val days = p[2]
        if(!s.isDateValid) { // V case testu neni vyplnene datum zacatku - porovnava dny date a vzorek
            val wd   = if(date.get(Calendar.WEEK_OF_YEAR)%w == d) true else return false
            val day  = date.get(Calendar.DAY_OF_WEEK)-1
            val dig  = Character.forDigit(day,36)
            val biy  = if(days.indexOf(dig) >= 0) true else return false
            return wd && biy
        } else {
            // Počet dnů od pondělí týdne, ve kterém leží start
            val dd   = ((s.get(Calendar.DAY_OF_WEEK)+5)%7)+SQLiteDateTime.dateDiff(date,s)
            // Example: a start on Wednesday gives (4+5)%7=2; with dateDiff 5, dd=7 falls in week
            // block 1, which with w=2 matches position 2, and the flag checked is (0+1)%7=1,
            // Monday.
            val ww   = (dd/7)%w
            val wd   = if(ww == d-1) true else return false
            // Weekday digits run from 1 for Monday to 6 for Saturday and 0 for Sunday, as the day boxes store them.
            val dg   = Character.forDigit((dd%7+1)%7,36)
            val wt   = if(days.indexOf(dg)>=0) true else return false
            return wd && wt
        }
    }
}
