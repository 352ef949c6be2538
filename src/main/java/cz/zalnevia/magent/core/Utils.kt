/*
 * Expands template markers in display strings against the current row of an Android Cursor, and
 * parses and formats loosely typed values for the UI. The marker expanders scan left to right and
 * copy the text between markers unchanged. They share stringInBraces to pull the column name out
 * of the parentheses after a label. Money output passes through addMoneySpacing, which inserts
 * non-breaking-space thousands groups and shortens all-zero decimals. The parse and format helpers
 * turn null or empty input into null or "" instead of throwing.
 */
package cz.zalnevia.magent.core

import android.database.Cursor
import android.location.Location
import android.webkit.MimeTypeMap
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.extensions.StringBuilder64
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull


object Utils {
    /**
     * Linear scan that is true when value equals any element; an empty array gives false.
     */
    fun inset(value: Int, vararg array: Int): Boolean {
        for (i in array) {
            if (i == value) return true
        }
        return false
    }

    fun getMimeType(url: String?): String? {
        // Stays null when the URL yields no extension or the extension has no known MIME type.
        var type: String? = null
        val extension: String? = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            val mime: MimeTypeMap = MimeTypeMap.getSingleton()
            type = mime.getMimeTypeFromExtension(extension)
        }
        return type
    }

    //---------------------------------------------------------


    data class TupleStringOffset(var str: String, var next: Int)

    // get text in the outermost braces (), next = position after the closing ')'
    fun stringInBraces(str: String, index: Int): TupleStringOffset {
        /**
         * Returns the text between the first '(' and its matching ')', and next is the index just
         * after that ')'. For "ab(c(d)e)f" from index 0 this gives "c(d)e" and next 9. Without a
         * balanced close it gives "" and -1.
         */
        var depthBraces = 0
        val stringLength = str.length
        var pos = index
        var start = index
        while (pos < stringLength) {
            val c = str[pos]
            pos++
            when(c) {
                '(' -> {
                    depthBraces++
                    if (depthBraces == 1) {
                        start = pos
                    }
                }
                ')' -> if (--depthBraces == 0){
                    return TupleStringOffset(str.substring(start, pos - 1), pos)
                }
            }
        }
        return TupleStringOffset("", -1)
    }

    fun processBreak(str: String): String {
        var p: Int
        var varName: String?
        var ss2 = ""
        var ss = str

        // Replaces each $BREAK(...) and its balanced argument with one space, leftmost first,
        // until no marker or no trailing text remains. For example, "a$BREAK(x(y))b" becomes "a
        // b".
        if (ss.contains("\$BREAK(")) do {
            val sl: Int
            var sOut = ""
            p = ss.indexOf("\$BREAK(")
            if (p > -1) {
                sOut += ss.substring(0, p)
                val s2 = ss.substring(p + "\$BREAK(".length)
                //{ Nalezeno $BREAK
                sl = s2.length
                var nBraces = 1
                var pos = 0
                // nBraces starts at 1 for the '(' already consumed in the label, so the scan stops
                // just past the matching ')'.
                while (nBraces > 0 && pos < sl) {
                    val c = s2[pos]
                    when(c) {
                        '(' -> nBraces++
                        ')' -> nBraces--
                    }
                    pos++
                }
                varName = s2.substring(0, (pos - 1).coerceAtLeast(0))
                sOut += " "     // prepare space for usual variables there
                ss2 = s2.substring(pos)
                sOut += ss2
                ss = sOut
            }
        } while (p > -1 && ss2.isNotEmpty())


        return ss
    }



    fun processCurrency(str: String, c: Cursor): String {

        val beginLabel = "\$FormatCurrency"

        // Strings without the label come back as the same instance, with no builder allocated.
        if (!str.contains(beginLabel)) return str

        val sb = StringBuilder64()
        var wPos = 0
        while (wPos < str.length) {
            //todo opakuji kod z processFormatMoney
            val wPosB = str.indexOf(beginLabel, wPos)
            if (wPosB < 0) {
                sb.append(str.substring(wPos))
                break
            }
            sb.append(str.substring(wPos, wPosB))
            wPos = wPosB + beginLabel.length
            // The column name is the text inside the parentheses that directly follow the label.
            val (columnName, wPosE) = stringInBraces(str, wPos)
            if (wPosE < 0) {
                // With unbalanced parentheses only the label is emitted, and scanning resumes
                // after it, so the rest is copied as plain text.
                sb.append(str, wPosB, wPos)
                continue
            }

            val co = c.getColumnIndex(columnName)
            if(co < 0) {
                // An unknown column is rendered as its name followed by "?", which leaves the
                // marker visible in the UI.
                sb.append(columnName + "?")
            }
            else {
                // The column value is used as a currency id and rendered as its localized code.
                val idCurrency = c.getString(co)
                sb.append(DaoCurrency.getLocalizedCurrencyCode(idCurrency))
            }
            wPos = wPosE
        }

        return sb.toString()
    }

    /**
     * $FormatMoneyN(ColumnName)
     * $FormatMoney0(ColumnName), $FormatMoney1(ColumnName), ..., $FormatMoney9(ColumnName)
     * */
    fun processFormatMoney(str: String, c: Cursor): String {
        val beginLabel = "\$FormatMoney"

        if (!str.contains(beginLabel)) return str

        val sb = StringBuilder64()
        var wPos = 0
        while (wPos < str.length) {
            //todo opakuji kod z processCurrency
            val wPosB = str.indexOf(beginLabel, wPos)
            if (wPosB < 0) {
                sb.append(str.substring(wPos))
                break
            }
            sb.append(str.substring(wPos, wPosB))

            // A label at the very end, with no selector character, is copied verbatim.
            if (wPosB + beginLabel.length >= str.length) {
                sb.append(str.substring(wPosB))
                break
            }
            // Skips the one selector character between the label and '('.
            wPos = wPosB + beginLabel.length + 1
            val decimalMark = str[wPosB + beginLabel.length].code
            val (columnName, wPosE) = stringInBraces(str, wPos)
            if (wPosE < 0) {
                sb.append(str, wPosB, wPos)
                continue
            }
            // The column is resolved before the selector is checked, so an invalid selector on an
            // unknown column still renders "name?".
            val co = c.getColumnIndex(columnName)
            if(co < 0) {
                sb.append(columnName + "?")
            }
            else {
                // 'N' uses Config.decimalWidth, and '0' to '9' give that many decimals. Any other
                // character copies the marker text through its ')' unchanged.
                val ival: Int = when (decimalMark) {
                    78 -> Config.decimalWidth       // 78 = N
                    in 48..57 -> decimalMark - 48
                    else -> { sb.append(str.substring(wPosB, wPosE)); wPos = wPosE; continue }
                }

                val varVal = c.getDouble(co)
                // For $FormatMoney2(PRICE), the PRICE value is formatted with 2 decimals and then
                // grouped.
                sb.append(Utils.addMoneySpacing(Str.fmtDoubleUIn(varVal, ival)))
            }
            wPos = wPosE
        }

        return sb.toString()
    }


    fun getDistance(cursor: Cursor): String {
        // value: string = $GetDistance()
        //   theFunction = $GetDistance
        // todo 1 check if in property: type change,
        // todo 2 check if in property: return distance
        // todo 3 convert to language settings km/mile

        // todo on the other hand, it is perhaps possible to make always first image take GPS coordinates and property shows the distance

        var cannot = ""
        var ic = cursor.getColumnIndex("ARGI_GPS_LAT")
        var ic2 = cursor.getColumnIndex("ARGI_GPS_LON")
        // Both GPS columns must exist. Otherwise the marker marker text becomes "_GPS?".
        if (ic < 0 || ic2 < 0) cannot = "_GPS?"
        if (ic < 0 || ic2 < 0) return cannot

        // Without a current device location the distance is left empty.
        val loc = MAgentApp.getLocation() ?: return ""
        val results = FloatArray(3)
        val latS = cursor.getInt(ic)
        val lonS = cursor.getInt(ic2)
        if (latS.isnull() || lonS.isnull()) return ""

        // Stored coordinates are integers scaled by 100000, so 5008123 becomes 50.08123 degrees.
        // results[0] receives the distance in metres.
        Location.distanceBetween(loc.latitude, loc.longitude, latS / 100000.0, lonS / 100000.0, results)
        val dist = results[0]
        // Metres become kilometres with 3 decimals, joined to the unit by a non-breaking space, so
        // 1234.5 m is formatted from 1.2345.
        return Str.fmtDoubleUIn(dist / 1000.0, 3) + "\u00a0km"
    }

    fun processDistance(value: String, cursor: Cursor): String {
        val beginLabel = "\$GetDistance()"

        // getDistance is evaluated before replace, so the location lookup happens even when value
        // contains no marker.
        return value.replace(beginLabel, getDistance(cursor))

        // todo test if in property
    }

    /**
     * Matches a separator followed only by zeros up to the end, such as ".00" in "12.00".
     */
    val regex = """[.,]0+$""".toRegex()
    private fun addMoneySpacing(sUi: CharSequence): String
    {
        // c is the index of the first ',' or '.'. When there is none it is -1, and no grouping is
        // done.
        var c = sUi.indexOfAny(charArrayOf(',', '.'))
        // An all-zero fraction becomes the separator plus '-', so "1234.00" becomes "1234.-".
        var out = if (c >= 0) sUi.replace(regex, "${sUi[c]}-") else sUi.toString()
        val start = if (sUi.startsWith("-")) 1 else 0
        while (c > start + 3) {
            c -= 3
            out = out.substring(0, c) + "\u00A0" + out.substring(c)
        }
        return out
    }

    //---------------------------------------------------------

    fun parseBoolean(value: Any?): Boolean
    {
        if (value == null || value.toString() == "")
            return false

        // String.toBoolean accepts "true" in any case. Only a value equal to the String "1"
        // matches the second test, so Int 1 gives false.
        return value.toString().toBoolean() || "1" == value
    }

    fun parseInt(value: Any?): Int?
    {
        if (value == null || value.toString() == "")
            return null

        // Only an Int passes through directly. Other types go through toString, so 2.0 fails as
        // "2.0" and gives null.
        if (value is Int)
            return value

        return try { value.toString().toInt() } catch (e: Throwable) { null }
    }

    fun parseLong(value: Any?): Long?
    {
        if (value == null || value.toString() == "")
            return null

        if (value is Long)
            return value

        return try { value.toString().toLong() } catch (e: Throwable) { null }
    }

    fun parseFloat(value: Any?): Float?
    {
        if (value == null || value.toString() == "")
            return null

        if (value is Float)
            return value

        return try { value.toString().toFloat() } catch (e: Throwable) { null }
    }

    fun parseDouble(value: Any?): Double?
    {
        if (value == null || value.toString() == "")
            return null

        if (value is Double)
            return value

        // Removes non-breaking-space group separators and treats a comma as the decimal point, so
        // "1 234,5" parses to 1234.5.
        return try { value.toString().replace("\u00A0", "").replace(',', '.').toDouble() } catch (e: Throwable) { null }
    }

    //---------------------------------------------------------

    fun formatMoneyUI(value: Any?, idCurrency: String?): String
    {
        // The amount and the localized currency code are joined with one space.
        return formatMoneyUI(value) + " " + DaoCurrency.getLocalizedCurrencyCode(idCurrency)
    }

    fun formatMoneyUI(value: Any?): String
    {
        return formatMoneyUINull(value).ifnull()
    }

    fun formatMoneyUINull(value: Any?): String?
    {
        if (value == null || value.toString() == "")
            return null

        val v = if (value is Double) value else {
            try {
                value.toString().replace("\u00A0", "").replace(',', '.').toDouble()
            } catch (e: Throwable) {
                // Text that does not parse as a number is shown unchanged instead of failing.
                return value.toString()
            }
        }

        // Default UI decimals come from Str, then grouping and zero-fraction shortening are
        // applied.
        return addMoneySpacing(Str.fmtDoubleUIdef(v))
    }

    fun formatMoneyUI2d(value: Any?): String
    {
        // Unlike formatMoneyUINull, empty input yields "" rather than null.
        if (value == null || value.toString() == "")
            return ""

        val v = if (value is Double) value else {
            try {
                value.toString().replace("\u00A0", "").replace(',', '.').toDouble()
            } catch (e: Throwable) {
                return value.toString()
            }
        }

        return addMoneySpacing(Str.fmtDoubleUI2Z(v))
    }

    fun formatNumberUI(value: Any?): String
    {
        if (value == null || value.toString() == "")
            return ""

        // Int is also accepted directly here. The number formatters do not apply money spacing.
        val v = if (value is Double) value else if (value is Int) value.toDouble() else {
            try {
                value.toString().replace("\u00A0", "").replace(',', '.').toDouble()
            } catch (e: Throwable) {
                return value.toString()
            }
        }

        return Str.fmtDoubleUI(v)
    }

    fun formatNumberUIn(value: Any?, nDes: Int): String
    {
        if (value == null || value.toString() == "")
            return ""

        val v = if (value is Double) value else if (value is Int) value.toDouble() else {
            try {
                value.toString().replace("\u00A0", "").replace(',', '.').toDouble()
            } catch (e: Throwable) {
                return value.toString()
            }
        }

        // nDes is passed to Str as the decimal count.
        return Str.fmtDoubleUIn(v, nDes)
    }

}
