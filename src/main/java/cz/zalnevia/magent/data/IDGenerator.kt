/*
 * Builds record identifiers from a template made of literal characters and three-character #XN
 * tokens. X picks a source, which is a date part, part of Db.aid or Db.uid, or a counter, and N is
 * a one-digit width. getNewID and getLastID both go through getID and differ only in whether
 * counters are incremented. For #N counters, getID also persists the new value in tblIDGenerator
 * through saveID. getMaxID finds a counter's current value from tblIDGenerator or, failing that,
 * from the largest matching value in the target column, and RollBack undoes the last #N increment.
 */
package cz.zalnevia.magent.data

import android.content.ContentValues

import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.sql.SQLiteDateTime

import java.util.GregorianCalendar
import java.util.Locale

object IDGenerator {
    /**
     * Returns the last count characters, e.g. right("ABCDE", 2) gives "DE"; count must lie between
     * 0 and str.length or substring throws.
     */
    fun right(str: String, count: Int): String {
        return str.substring(str.length-count, str.length)
    }

    /**
     * A count of zero or less gives an empty string, because the range 1..count is then empty.
     */
    fun repeat(str: String, count: Int): String {
        val result = StringBuilder(count * str.length)
        for (i in 1..count)
            result.append(str)
        return result.toString()
    }

    /**
     * Each counter token is incremented and #N counters are also saved, so every call consumes a
     * number.
     */
    fun getNewID(table: String, field: String, template: String, date: SQLiteDateTime?): String {
        return getID(table, field, template, date, true)
    }

    /**
     * Counters keep their current value and nothing is written, so repeated calls give the same ID
     * until getNewID runs.
     */
    fun getLastID(table: String, field: String, template: String, date: SQLiteDateTime?): String {
        return getID(table, field, template, date, false)
    }

    /**
     * Rolls back only when ID equals what getLastID produces now, meaning no newer ID has been
     * issued since.
     */
    fun RollBack(table: String, field: String, template: String, ID: String): Boolean {
        val value = getID(table, field, template, null, false)
        if (value != ID)
            return false
        val pos = template.indexOf("#N", 0)
        if (pos >= 0) {
            val tableName_ = Db.fetchString("select Nickname from tblTables where Name=?", table)
            // Assumes the template ends with the #N width digit, which tells how many trailing
            // characters of ID hold the counter.
            val repeat = ("" + template[template.length-1]).toInt()
            // Rebuilds the counter key from ID, e.g. ID "X0008" with template "X#N4" gives "X#N4",
            // the key getMaxID reads.
            val template_ = ID.substring(0, ID.length - repeat) + "#N" + repeat
            val lastID = Db.fetchString("select LastID from tblIDGenerator where aid=? and TableName=? and Template=?", Db.aid, tableName_, template_)
            // With no stored counter there is nothing to decrement, and the method still returns
            // true.
            if (lastID != null) {
                val newLastID = lastID.toInt() - 1
                val values = ContentValues()
                values.put("LastID", newLastID)
                val cnt = Db.update("tblIDGenerator", values,
                        "AID=? and TableName=? and Template=?", Db.aid, tableName_, template_)
                if (cnt != 1)
                    return false
            }
        }
        return true;
    }

    private fun getID(tableName: String, fieldName: String, template: String, date: SQLiteDateTime?, generateNew: Boolean): String {
        // A missing or null date becomes the current time, so date tokens always have a value.
        val date_ = date ?: SQLiteDateTime()
        if (date_.isNull())
            date_.setNow()
        val res = StringBuilder()
        val aid = Db.aid
        val uid = Db.uid
        var s = template
        // Consumes the template from the front: a '#' token takes three characters, and any other
        // character is copied as is; each '#' needs two characters after it or indexing throws.
        while (s.isNotEmpty()) {
            val ch = s[0]
            if ('#' == ch) {
                val cmd = s[1]
                val len = Character.digit(s[2], 10)
                // With aid "ABCDE", #A2 appends "DE" and #R2 appends right(aid, 3) = "CDE", so R
                // and U drop the first len characters; unknown command letters append nothing.
                when (cmd) {
                    'Y' -> res.append(right(date_.get(GregorianCalendar.YEAR).toString(), len))
                    'M' -> res.append(right(String.format(Locale.US, "%02d", date_.get(GregorianCalendar.MONTH) + 1), len))
                    'W' -> res.append(right(String.format(Locale.US, "%02d", date_.get(GregorianCalendar.WEEK_OF_YEAR)), len))
                    'D' -> res.append(right(String.format(Locale.US, "%02d", date_.get(GregorianCalendar.DATE)), len))
                    'R' -> res.append(right(aid, aid.length - len))
                    'U' -> res.append(right(uid , uid.length - len))
                    'A' -> res.append(right(aid, len))
                    'I', 'J' -> {
                        // The ID built so far is the lookup prefix, so earlier tokens separate
                        // counter sequences.
                        val maxID = getMaxID(cmd, aid, tableName, fieldName, res, len)
                        // With no earlier value the sequence starts at 0, so the first new ID gets
                        // 1.
                        var NewID = if (maxID != null) Str.getIntNotNull(maxID) else 0
                        if (generateNew) NewID++
                        res.append(String.format("%0" + len + "d", NewID))
                    }
                    'N' -> {
                        val maxID = getMaxID(cmd, aid, tableName, fieldName, res, len)
                        var NewID = if (maxID != null) Str.getIntNotNull(maxID) else 0
                        if (generateNew) {
                            // The saved key is the prefix plus the rest of the template from this
                            // token on, e.g. "X#N4" for prefix "X", matching getMaxID's prefix +
                            // "#N" + width when #N ends the template.
                            NewID++
                            saveID(aid, tableName, fieldName, res.toString() + s, NewID)
                        }
                        res.append(String.format("%0" + len + "d", NewID))
                    }
                }
                s = s.substring(3)
            } else {
                res.append(ch)
                s = s.substring(1)
            }
        }
        return res.toString()
    }

    fun getMaxID(ch: Char, aid: String?, table: String, field: String, id: StringBuilder, len: Int): String? {
        var maxID: String? = null
        if ('N' == ch) {
            val tableName_ = Db.fetchString("select Nickname from tblTables where Name=?", table)
            maxID = Db.fetchString("select LastID from tblIDGenerator where aid=? and TableName=? and Template=?", aid, tableName_, id.toString() + "#" + ch + len)
        }
        if (maxID == null) {
            // Each '_' in LIKE matches exactly one character, so prefix "X" with len 4 matches "X"
            // plus four characters; descending order puts the largest string first.
            val sQL = "select rtrim(" + field + ") from " + table + " where " + field +
                    " like ? order by " + field + " desc"
            maxID = Db.fetchString(sQL, id.toString() + repeat("_", len))
            if (maxID != null) {
                // Trims characters at or below space by hand: it first moves right to the first
                // non-space, then moves the end left to the last non-space.
                var firstNotSpace = 0
                var lastNotSpace = maxID.length - 1
                var inside = false // okolo prvniho/posledniho nemezery?
                while (firstNotSpace <= lastNotSpace) {
                    val expectedNotSpace = if (!inside) firstNotSpace else lastNotSpace
                    val isSpace = if (maxID[expectedNotSpace] <= ' ') true else false
                    when (inside) {
                        false -> {
                            if (isSpace)
                                firstNotSpace++
                            else
                                inside = true
                        }
                        true -> {
                            if (isSpace)
                                lastNotSpace--
                            else
                                break
                        }
                    }
                }
                // Keeps only the counter digits, e.g. "X0007" with len 4 gives "0007", which getID
                // then parses.
                return right(maxID.substring(firstNotSpace, lastNotSpace + 1), len)
            }
        }
        return maxID
    }

    /**
     * Updates the existing counter row and inserts one only when no row was updated.
     */
    fun saveID(aid: String?, table: String?, field: String?, template: String?, NewID: Int) {
        val values = ContentValues()
        val nickname = Db.fetchString("select Nickname from tblTables where Name=?", table)
        values.put("LastID", NewID)
        var count = Db.update("tblIDGenerator", values, "AID=? and TableName=? and Template=?", aid, nickname, template)
        when (count) {
            0 -> {
                values.put("TableName", nickname)
                values.put("Template", template)
                Db.insert("tblIDGenerator", null, values)
            }
        }
    }

}
