/*
 * Holds a calendar date and a time of day as separate integer fields, each with its own validity
 * flag, so a value can be date only, time only, both, or null when neither flag is set. Values
 * come from SQL-style text split by a tokenizer, from epoch milliseconds, or from the current
 * clock, and go back out in several text layouts. Weekday lookups, day arithmetic and millisecond
 * conversion all rebuild a default-time-zone Calendar from the fields through initCalendar, so
 * their results depend on the JVM's default zone. The companion object supplies current-time
 * values and a day difference between two dates.
 */
package cz.zalnevia.magent.sql

import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.ifnull
import java.util.Calendar
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone
import kotlin.jvm.JvmStatic

class SQLiteDateTime {
    var mYear: Int = 0
    /**
     * Stored 1-based (1-12); every Calendar exchange adds or subtracts one.
     */
    var mMonth: Int = 0
    var mDay: Int = 0
    /**
     * Zero means not yet known; isWorkingDay fills it on demand, and setDate and valueOf(String)
     * reset it to zero.
     */
    var mDayOfWeek: Int = 0
    var mHour: Int = 0
    var mMinute: Int = 0
    var mSecond: Int = 0
    /**
     * Only setNow and setNowUTC assign this, and only tossSSS reads it; parsing and valueOf(Long)
     * leave it unchanged.
     */
    var mMiliSecond: Int = 0
    
    var isDateValid = false
    var isTimeValid = false
    
    constructor(t: String?) {
        valueOf(t)
    }


    constructor(miliseconds: Long) {
        valueOf(miliseconds)
    }
    
    constructor()
    
    // parse failures reset the value to null instead of throwing
    fun valueOf(sqlDateTime: String?) : Boolean {
        mDayOfWeek = 0
        if (sqlDateTime != null) {
            // Separators cover both SQL and ISO forms: "yyyy-MM-dd hh:mm:ss" gives 6 tokens, a
            // trailing ".fff" gives 7, and a "+hh:mm" offset after that gives 9. Any tokens past
            // the sixth are never read.
            val t = StringTokenizer(sqlDateTime, "-T :+.", false)
            val nTokens = t.countTokens()

            if (Utils.inset(nTokens, 3, 6, 7, 8)) {
                try {
                    // A non-numeric token throws here; the catch falls through to setNull, which
                    // also clears an isDateValid already set for this call.
                    mYear =  t.nextToken().toInt(); mMonth = t.nextToken().toInt(); mDay =  t.nextToken().toInt()
                    isDateValid = true;
                    if (nTokens > 3) {
                        mHour =  t.nextToken().toInt(); mMinute =  t.nextToken().toInt(); mSecond =  t.nextToken().toInt()
                        isTimeValid = true;
                    }
                    return true
                } catch (e: Exception) {
                }
            }
        }
        setNull()
        return false
    }

    fun setNow () {
        val now = Calendar.getInstance()
        mYear = now.get(Calendar.YEAR); mMonth = 1 + now.get(Calendar.MONTH) ; mDay = now.get(Calendar.DAY_OF_MONTH)
        mDayOfWeek = now.get(Calendar.DAY_OF_WEEK)
        mHour = now.get(Calendar.HOUR_OF_DAY); mMinute = now.get(Calendar.MINUTE); mSecond = now.get(Calendar.SECOND)
        mMiliSecond = now.get(Calendar.MILLISECOND)
        isTimeValid = true; isDateValid = true
    }

    fun setNowUTC () {
        val now = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        mYear = now.get(Calendar.YEAR); mMonth = 1 + now.get(Calendar.MONTH) ; mDay = now.get(Calendar.DAY_OF_MONTH)
        mDayOfWeek = now.get(Calendar.DAY_OF_WEEK)
        mHour = now.get(Calendar.HOUR_OF_DAY); mMinute = now.get(Calendar.MINUTE); mSecond = now.get(Calendar.SECOND)
        mMiliSecond = now.get(Calendar.MILLISECOND)
        isTimeValid = true; isDateValid = true
    }

    fun isNull() = !isDateValid && !isTimeValid

    fun setNull() {
        mSecond = 0
        mMinute = 0
        mHour = 0
        mDay = 0
        mMonth = 0
        mYear = 0
        isTimeValid = false
        isDateValid = false
    }
    
    
    /**
     * Copies only the halves valid in t; an invalid half clears the flag here but leaves the old
     * field values in place.
     */
    fun set(t: SQLiteDateTime) {
        if (t.isDateValid)
            setDate(t.mYear, t.mMonth, t.mDay)
        else
            isDateValid = false

        if (t.isTimeValid)
            setTime(t.mHour, t.mMinute, t.mSecond)
        else
            isTimeValid = false
    }

    /**
     * An overload, not an override of Any.equals. Only halves valid on both sides are compared,
     * and the result is true only if at least one such half exists and matches. For example, a
     * date-only value equals a date-and-time value on the same day.
     */
    fun equals(t: SQLiteDateTime): Boolean {
        if (isDateValid && t.isDateValid)
            if (mYear != t.mYear || mMonth != t.mMonth || mDay != t.mDay)
                return false

        if (isTimeValid && t.isTimeValid)
            if (mHour != t.mHour || mMinute != t.mMinute || mSecond != t.mSecond)
                return false

        return (isDateValid && t.isDateValid) || (isTimeValid && t.isTimeValid)
    }

    fun equalsDate(t: SQLiteDateTime): Boolean {
        if (isDateValid && t.isDateValid)
            if (mYear != t.mYear || mMonth != t.mMonth || mDay != t.mDay)
                return false

        return isDateValid && t.isDateValid
    }

    fun equalsTime(t: SQLiteDateTime): Boolean {
        if (isTimeValid && t.isTimeValid)
            if (mHour != t.mHour || mMinute != t.mMinute || mSecond != t.mSecond)
                return false

        return isTimeValid && t.isTimeValid
    }

    /**
     * Not Comparable; the Long is this minus t in milliseconds. A null value counts as 0, so
     * comparing with a null gives the other value's whole epoch time.
     */
    fun compareTo(t: SQLiteDateTime): Long { //return difference in milliseconds
        return this.toTimeInMilis() - t.toTimeInMilis()
    }

    public fun toISOString(tVersion : Boolean = false): String? {
        var str: String?
        if (isTimeValid && isDateValid)
            str = String.format(
                Locale.US, "%04d-%02d-%02d" + (if (tVersion) "T" else " ") + "%02d:%02d:%02d",
                mYear, mMonth, mDay, mHour, mMinute, mSecond
            )
        else if (isDateValid)
            str = String.format(Locale.US, "%04d-%02d-%02d", mYear, mMonth, mDay)
        else if (isTimeValid)
            str = String.format(Locale.US, "%02d:%02d:%02d", mHour, mMinute, mSecond)
        else
            str =  null

        return str
    }

    fun toISOStringTZ(): String? {
        var str: String?
        if (isTimeValid && isDateValid) {
            val tz = TimeZone.getDefault()
            // The offset in effect at this local date and time, cut to whole hours: 7200000 gives
            // "+02:00". Offset minutes are always written as "00".
            val offset: Int = tz.getOffset(initCalendar().timeInMillis)
            // Integer division truncates toward zero, so an offset of -12600000 ms is written as
            // "-03:00".
            str = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d%+03d:00",
                mYear, mMonth, mDay, mHour, mMinute, mSecond, offset/(60*60*1000))
        }
        else if (isDateValid)
            str = String.format(Locale.US, "%04d-%02d-%02d", mYear, mMonth, mDay)
        else if (isTimeValid)
            str = String.format(Locale.US, "%02d:%02d:%02d", mHour, mMinute, mSecond)
        else
            str = null

        return str
    }

    public override fun toString(): String {
        // A null value formats as the empty string, not null as in the ISO methods.
        var str : String = ""
        if (isTimeValid && isDateValid)
            str = String.format(Locale.US, "%02d.%02d.%04d %02d:%02d:%02d", mDay, mMonth, mYear, mHour, mMinute, mSecond)
        else if (isDateValid)
            str = String.format(Locale.US, "%02d.%02d.%04d", mDay, mMonth, mYear)
        else if (isTimeValid)
            str = String.format(Locale.US, "%02d:%02d:%02d", mHour, mMinute, mSecond)


        return str
    }

    fun toYYYYMMDD(): String {
        return String.format(Locale.US, "%04d%02d%02d", mYear, mMonth, mDay)
    }

    fun toYYMMDD(): String {
        // Only the last two digits of the year are kept, so year 1999 is written as "99".
        return String.format(Locale.US, "%02d%02d%02d", mYear % 100, mMonth, mDay)
    }

    fun toHHmm(): String {
        return String.format(Locale.US, "%02d%02d", mHour, mMinute)
    }

    fun tossSSS(): String {
        return String.format(Locale.US, "%02d%03d", mSecond, mMiliSecond)
    }

    fun setDate(y: Int, m: Int, d: Int) {
        mYear = y
        mMonth = m
        mDay = d
        mDayOfWeek = 0
        isDateValid = true
    }

    fun setTime(h: Int, m: Int, s: Int) {
        mHour = h
        mMinute = m
        mSecond = s
        isTimeValid = true
    }

    val dateFormat: String
        get() = String.format(Locale.US, "%02d.%02d.%04d", mDay, mMonth, mYear)

    val timeFormat: String
        get() = String.format(Locale.US, "%02d:%02d:%02d", mHour, mMinute, mSecond)

    // field = Calendar.*
    operator fun get(field: Int): Int {
        val calendar = initCalendar()
        return if (field == Calendar.MONTH) calendar[field] + 1 else calendar[field]
    }

    val dayOfWeekName: String
        get() {
            val calendar = initCalendar()
            // With Locale.US, %tA prints the full English weekday name.
            return String.format(Locale.US, "%tA", calendar)
        }

    val datePart: Calendar
        get() {
            val calendar = Calendar.getInstance()
            calendar[Calendar.MILLISECOND] = 0
            // Sets midnight of the stored date in a fresh Calendar; the time fields are ignored.
            calendar[mYear, mMonth - 1, mDay, 0, 0] = 0
            return calendar
        }

    private fun initCalendar(): Calendar {
        // The default Calendar is lenient, so out-of-range fields roll over: mMonth 13 becomes
        // January of the next year.
        val calendar = Calendar.getInstance()
        calendar[Calendar.MILLISECOND] = 0
        // Calendar.MONTH in<0-11>
        calendar[mYear, mMonth - 1, mDay, mHour, mMinute] = mSecond
        return calendar
    }

    fun addDays(nbrOfDays: Int): SQLiteDateTime {
        val calendar = initCalendar()
        // Adding by DAY_OF_YEAR still crosses month and year ends; a negative count moves
        // backward. All fields are re-read afterwards, so both halves become valid even when only
        // the date was before.
        calendar.add(Calendar.DAY_OF_YEAR, nbrOfDays)
        mYear = calendar[Calendar.YEAR]
        mMonth = calendar[Calendar.MONTH] + 1
        mDay = calendar[Calendar.DAY_OF_MONTH]
        mDayOfWeek = calendar[Calendar.DAY_OF_WEEK]
        mHour = calendar[Calendar.HOUR_OF_DAY]
        mMinute = calendar[Calendar.MINUTE]
        mSecond = calendar[Calendar.SECOND]
        isTimeValid = true; isDateValid = true
        return this
    }

    val isWorkingDay: Boolean
        get() {
            // Caches the weekday in mDayOfWeek so later calls skip building a Calendar.
            if (mDayOfWeek == 0) {
                mDayOfWeek = initCalendar()[Calendar.DAY_OF_WEEK]
                return mDayOfWeek != Calendar.SATURDAY && mDayOfWeek != Calendar.SUNDAY
            } else
                return mDayOfWeek != Calendar.SATURDAY && mDayOfWeek != Calendar.SUNDAY
        }

    fun minutesOfDay(): Int {
        return mHour*60 + mMinute
    }

    fun valueOf(miliseconds: Long) {
        // Create a calendar object that will convert the date and time value in milliseconds to date.
        val calendar = Calendar.getInstance()
        // Converted in the default time zone; the millisecond part is dropped.
        calendar.setTimeInMillis(miliseconds)
        mYear = calendar[Calendar.YEAR]
        mMonth = calendar[Calendar.MONTH] + 1  // 0-11
        mDay = calendar[Calendar.DAY_OF_MONTH]
        mDayOfWeek = calendar[Calendar.DAY_OF_WEEK]
        mHour = calendar[Calendar.HOUR_OF_DAY]
        mMinute = calendar[Calendar.MINUTE]
        mSecond = calendar[Calendar.SECOND]
        isTimeValid = true; isDateValid = true
    }

    // Return milliseconds of the date/time value of this object.
    fun toTimeInMilis(): Long {
        return if (isDateValid || isTimeValid)
            // A time-only value still uses whatever year, month and day fields it holds.
            initCalendar().getTimeInMillis()
        else
            0
    }

    companion object {

        @JvmStatic
        public fun nowISOString(fTversion : Boolean = false) = ifnull(SQLiteDateTime().let { it.setNow();it.toISOString(fTversion) })

        @JvmStatic
        val nowDateTime: SQLiteDateTime
            get() {
                val dt = SQLiteDateTime()
                dt.setNow()
                return dt
            }
        val nowDate: SQLiteDateTime
            get() {
                val dt = SQLiteDateTime()
                dt.setNow()
                // Fields stay filled from setNow; only the time flag is cleared, so toISOString
                // prints just the date.
                dt.isTimeValid = false
                return dt
            }
        val nowTime: SQLiteDateTime
            get() {
                val dt = SQLiteDateTime()
                dt.setNow()
                dt.isDateValid = false
                return dt
            }

        @JvmStatic
        fun dateDiff(dateEnd: SQLiteDateTime, startDate: SQLiteDateTime): Int {
            val dateStart = SQLiteDateTime()
            // Works on a copy, so startDate is never changed by the loop below.
            dateStart.set(startDate)

            // Counts days by day-of-year: subtract the start's, add each whole year's length, then
            // add the end's. With start on day 360 of a 365-day year and end on day 5 of the next
            // year, the result is -360 + 365 + 5 = 10.
            var nbrOfDays = 0 - dateStart.get(Calendar.DAY_OF_YEAR)

            // Increment 1 year
            while (dateStart.mYear < dateEnd.mYear) {
                // Moving to December 31 makes DAY_OF_YEAR equal that year's length, 365 or 366.
                // The loop runs only while the start year is below the end year.
                dateStart.mMonth = 12
                dateStart.mDay = 31
                nbrOfDays += dateStart.get(Calendar.DAY_OF_YEAR)
                dateStart.mYear = dateStart.mYear + 1
            }

            nbrOfDays += dateEnd.get(Calendar.DAY_OF_YEAR)
            return nbrOfDays
        }
        
        fun minutesOfDay(hour: Int, minute: Int): Int {
            return hour*60 + minute
        }

        @JvmStatic
        fun stripFmt(sqlDateTime: String): String {
            // Removes colons, hyphens and the letter T but keeps spaces, so "hh:mm:ss" becomes
            // "hhmmss".
            return sqlDateTime.replace("[:\\-T]".toRegex(), "")
        }

    }
}
