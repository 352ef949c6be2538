/*
 * Expands a text template into markup held in mSb, line by line. Each $name$ or $fnX(arg,...)$
 * placeholder is resolved against the bundle arguments, a stack of row values, page counters and
 * finally the listener. A <query> block adds one result row to that stack for later lines. A
 * <cursor> block runs a query and repeats a detail section for each row, adding page-end,
 * page-break and header sections whenever a page fills. processFile must run before html is read,
 * because mSb is only created there.
 */
package cz.zalnevia.magent.xml

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.extensions.StringBuilder2048
import cz.zalnevia.magent.sql.SQLiteDateTime
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.StringReader
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

class XMLTemplateProcessor(val mCtx: Context, val mArgs: Bundle?, val mListener: XMLTemplateProcessorListener?) {

    interface XMLTemplateProcessorListener {
        /**
         * Last resort of getValue, asked only when no argument, row or page counter matches the
         * field.
         */
        fun getValue(field: String, tp: XMLTemplateProcessor): Any?
    }

    /**
     * Stack of row values that getValue searches from newest to oldest. Rows from <query> stay for
     * the rest of the template, while cursor rows are pushed and removed around each detail line.
     */
    val mData = ArrayList<ContentValues>(16)
    lateinit var mSb: StringBuilder
    /**
     * Used for both reading passes of processFile. It stays utf-8 unless a line containing
     * "charset" names utf-8 or windows-1250.
     */
    var mEncoding: String = "utf-8"
    /**
     * Set by a <pageBreak> block and emitted between pages of a cursor; it stays null when the
     * template has none.
     */
    private var pageBreak: String? = null
    /**
     * Page counters exposed to templates as the Page and PageCount fields.
     */
    private var nPage = 1
    private var nPageCount = 1
    /**
     * Detail lines emitted on the current page. It carries over between cursors and is reset only
     * at a page break.
     */
    private var mLine = 0

    /**
     * Reads the template twice: first to find the charset declaration, then to read the whole text
     * in that encoding. The processed text is left in mSb. Open and read errors propagate, and the
     * only return value is true.
     */
    fun processFile(template: String): Boolean {

        // Zjištění kódování z hlavičky souboru
        var ss =
            if (template.startsWith("asset:"))
                // The "asset:" prefix is six characters long, so the remainder is the asset path.
                mCtx.assets.open(template.substring(6))
            else
                FileInputStream(template)
        val isr = InputStreamReader(ss, mEncoding)
        val br = BufferedReader(isr)

        var line = br.readLine()
        while (line != null) {

            // Lines without "charset" are skipped, as is a charset line naming neither known
            // encoding; the scan stops at the first one that does.
            if (!line.contains("charset", true)) {
                line = br.readLine()
                continue
            }

            if (line.contains("utf-8", true)) {
                mEncoding = "utf-8"
                break
            }
            if (line.contains("windows-1250", true)) {
                mEncoding = "windows-1250"
                break
            }
            line = br.readLine()
        }
        br.close()
        isr.close()
        ss.close()


        // Čtení souboru
        ss =
            if (template.startsWith("asset:", true))
                mCtx.assets.open(template.substring(6))
            else
                FileInputStream(template)

        // Second pass, reopened with the detected encoding so non-ASCII text decodes correctly.
        val ir = InputStreamReader(ss, mEncoding)
        val iBr = BufferedReader(ir)
        val sb = StringBuilder()
        line = iBr.readLine()
        while (line != null) {
            sb.append(line)
            sb.append("\n")
            line = iBr.readLine()
        }
        iBr.close()

        // The buffered text is read again through a reader so that directive handlers can pull the
        // following lines themselves.
        val br2 = BufferedReader(StringReader(sb.toString()))
        mSb = StringBuilder(65536)
        processLines(br2)
        br2.close()

        return true
    }

    /**
     * Tags are matched anywhere in a line, and the tag line itself is never output. Handlers
     * consume the lines of their block from the same reader, so this loop resumes after the block.
     */
    fun processLines(br: BufferedReader) {
        var line = br.readLine()
        while (line != null) {
            if (line.contains("<query")) {
                processQuery(br)
            } else if (line.contains("<cursor")) {
                processCursor(br)
            } else if (line.contains("<pageBreak")) {
                pageBreak = getLines(br, "</pageBreak")
            } else {
                line = processLine(line)
                if (line != null) {
                    mSb.append(line)
                    mSb.append("\n")
                }
            }
            line = br.readLine()
        }
    }

    /**
     * SQL lines run up to a line containing "/>", which is dropped. Each line goes through
     * processLine, so values from earlier rows or arguments can be placed into the query. A
     * returned row stays in mData and shadows older rows with the same keys.
     */
    private fun processQuery(br: BufferedReader) {
        val sbQuery = StringBuilder2048()
        var line = br.readLine()
        while (line != null) {
            if (line.contains("/>"))
                break;
            val inQuery = processLine(line)
            sbQuery.append(inQuery)
            sbQuery.append("\n")
            line = br.readLine()
        }
        EntityQuery.selectContentValues(sbQuery.toString())?.let { cv ->
            mData.add(cv)
        }
    }

    /**
     * Layout: SQL lines up to "/>", then plain lines copied until a <cursor... tag, then optional
     * cursor_header, cursor_detail, cursor_pageEnd and cursor_end sections in that order, each
     * closed by its end tag. A <cursor... tag must follow, otherwise the !! below throws.
     */
    private fun processCursor(br: BufferedReader) {
        var line: String?
        val sbQuery = StringBuilder2048()
        line = br.readLine()
        while (line != null) {
            if (line.contains("/>"))
                break;
            val inQuery = processLine(line)
            sbQuery.append(inQuery)
            sbQuery.append("\n")
            line = br.readLine()
        }
        val sQuery = sbQuery.toString()
        val cursor = Db.getCursor(sQuery)
        var count = cursor?.count ?: 0

        var pos = sQuery.indexOf("from", 0, true) + 5
        var sFrom = sQuery.substring(pos)
        pos = sFrom.indexOf(" ")
        if (pos < 0) {
            pos = sFrom.indexOf("\n")
        }
        if (pos > 0) {
            sFrom = sFrom.substring(0, pos)
        } else {
            sFrom = ""
        }

        line = br.readLine()
        while (line != null && !line.contains("<cursor")) {
            line = processLine(line)
            if (line != null) {
                mSb.append(line)
                mSb.append("\n")
            }
            line = br.readLine()
        }
        // Sections are kept as raw text and their placeholders are resolved each time they are
        // emitted.
        val sCursorHeader = if (line!!.contains("<cursor_header"))
            getLines(br, "</cursor_header")
        else
            ""
        if (line.contains("<cursor_header")) line = br.readLine()
        // Defaults from configuration: detail lines on the first page, lines on later pages, and
        // lines reserved for the footer.
        var firstPage = Cfg.getStringAsInt("print_app_first_page_lines", 42)
        var maxLines = Cfg.getStringAsInt("print_app_max_lines", 60)
        var footerLines = Cfg.getStringAsInt("print_app_footer_lines", 10)
        val sCursorDetail = if (line != null && line.contains("<cursor_detail")) {
            // Attributes are split on spaces and '='. A value must be a bare integer followed by a
            // space, as in maxLines=55; "55" in quotes or 55> fails toInt and the default is kept.
            val att = line.split(" ").toTypedArray()
            var i = 1
            while (i < att.size) {
                val att2 = att[i].split("=").toTypedArray()
                try {
                    if (att2[0] == "firstPage") {
                        firstPage = att2[1].toInt()
                    } else if (att2[0] == "maxLines") {
                        maxLines = att2[1].toInt()
                    } else if (att2[0] == "footerLines") {
                        footerLines = att2[1].toInt()
                    }
                } catch (ignored: NumberFormatException) {
                }
                // A negative firstPage means the lines left on the current page, computed from
                // maxLines as parsed so far: maxLines 60 with mLine 20 gives 40.
                if (firstPage < 0) {
                    firstPage = maxLines - mLine
                }
                i++
            }
            getLines(br, "</cursor_detail")
        } else {
            ""
        }
        if (line != null && line.contains("<cursor_detail")) line = br.readLine()
        val sCursorPageEnd = if (line!!.contains("<cursor_pageEnd"))
            getLines(br, "</cursor_pageEnd")
        else
            ""
        if (line.contains("<cursor_pageEnd")) line = br.readLine()
        val sCursorEnd = if (line!!.contains("<cursor_end")) {
            getLines(br, "</cursor_end")
        } else {
            ""
        }
        if (cursor != null) {
            // Adds one page per maxLines chunk beyond the first page. With 100 rows, footer 10 and
            // firstPage 42: 68, then 8, then -52, so two increments. The total adds up across
            // cursors.
            var nCursors = count + footerLines - firstPage
            while (nCursors > 0) {
                nCursors -= maxLines
                nPageCount++
            }
            count = cursor.count
            var countDetail = count
            if (cursor.moveToFirst()) {
                // hlavička listu
                line = processLine(sCursorHeader)
                if (line != null) {
                    mSb.append(line)
                    mSb.append("\n")
                }
                // When the rows overflow the first page only because of the footer, the page
                // breaks two rows early so that the last two rows move with the footer. With
                // firstPage 42, footer 10 and 40 rows, firstPage becomes 38.
                if (firstPage > countDetail - 2 && count > firstPage - footerLines)
                    firstPage = countDetail - 2
                do {
                    // The row is pushed only while its detail line is expanded, so its columns
                    // shadow older rows just for that line.
                    val cv = EntityQuery.cursorRowToCV(cursor)
                    mData.add(cv)
                    line = processLine(sCursorDetail)
                    if (line != null) {
                        mSb.append(line)
                        mSb.append("\n")
                    }
                    mData.remove(cv)
                    // The page check below compares mLine against firstPage; a firstPage of 1 or
                    // less turns page breaks off.
                    mLine++
                    countDetail--
                    if (firstPage > 1 && firstPage <= mLine) {
                        // Page end, the optional page break and a repeated header, in that order.
                        line = processLine(sCursorPageEnd)
                        if (line != null) {
                            mSb.append(line)
                            mSb.append("\n")
                        }
                        if (pageBreak != null) {
                            line = processLine(pageBreak)
                            if (line != null) {
                                mSb.append(line)
                                mSb.append("\n")
                            }
                        }
                        line = processLine(sCursorHeader)
                        if (line != null) {
                            mSb.append(line)
                            mSb.append("\n")
                        }
                        nPage++
                        mLine = 0
                        // The same two-row rule applies to later pages. With maxLines 60, footer
                        // 10 and 55 rows left, the next break comes after 53 rows.
                        firstPage = if (maxLines > countDetail - 2 && countDetail > maxLines - footerLines)
                            countDetail - 2
                        else
                            maxLines
                    }
                } while (cursor.moveToNext())
                // The end section is emitted once after the last row. For an empty result neither
                // the header nor the end section is output.
                line = processLine(sCursorEnd)
                if (line != null) {
                    mSb.append(line)
                    mSb.append("\n")
                }
            }
            cursor.close()
        }
    }

    /**
     * Collects lines up to one containing tag and joins them with \n, with no trailing newline.
     * The closing line is consumed. An empty block gives null, which processLine turns into no
     * output. A missing closing tag makes the !! throw at end of input.
     */
    private fun getLines(br: BufferedReader, tag: String): String? {
        var line: String?
        val sb = StringBuilder()
        line = br.readLine()
        while (!line!!.contains(tag)) {
            if (sb.isNotEmpty()) {
                sb.append("\n")
            }
            sb.append(line)
            line = br.readLine()
        }
        return if (sb.isEmpty())
            null
        else
            sb.toString()
    }

    /**
     * Replaces $...$ placeholders from left to right. A name starting with "fn" ends at its first
     * ')' and then the next '$', so an argument may itself hold a placeholder, as in
     * $fnDate($Date$)$.
     */
    fun processLine(line: String?): String? {
        if (line == null) return null

        var pos = 0
        val sb = StringBuilder()
        var restLine: String = line

        while (restLine.indexOf('$').also { pos = it } >= 0) {

            val nameStart = pos + 1
            var nameEnd: Int

            if (restLine.substring(nameStart).startsWith("fn")) {
                nameEnd = restLine.indexOf(')', nameStart)
                if (restLine[nameEnd] != '$') {
                    nameEnd = restLine.indexOf('$', nameEnd + 1)
                }
            } else {
                nameEnd = restLine.indexOf('$', nameStart)
            }
            // An unclosed '$' ends the scan. pos is -1, so the rest of the line is appended
            // unchanged.
            if (nameEnd == -1) {
                pos = -1
                break
            }

            val fieldName = restLine.substring(nameStart, nameEnd)

            var value: Any?
            if (fieldName.startsWith("fn")) {
                // Splitting on '(', ',' and ')' gives the function name, then the first argument,
                // then extra params. The first argument is expanded if it contains '$', stripped
                // of its quotes if it is quoted, and otherwise looked up as a field.
                val vargs = fieldName.split("[(,)]".toRegex()).toTypedArray()
                var firstArgValue: Any? = vargs[1]
                if (vargs[1].contains("$")) {
                    firstArgValue = processLine(vargs[1])
                } else if (vargs[1].startsWith("'")) {
                    firstArgValue = vargs[1].substring(1, vargs[1].length - 1)
                } else {
                    firstArgValue = getValue(vargs[1])
                }
                val params: Array<String>? = if (vargs.size > 2) {
                    Array(vargs.size - 2) {vargs[it + 2]}
                } else {
                    null
                }
                value = processFunction(vargs[0], firstArgValue, params)
            } else {
                value = getValue(fieldName)
            }

            // With the configuration flag off, unresolved placeholders become empty text; with it
            // on, they stay visible as $name$.
            if (!Config.fXmlTemplateProcessorPrintPlaceholders && value == null) {
                value = ""
            }

            if (value != null) {
                sb.append(restLine.substring(0, pos))
                // Newlines in plain String values become <br /> unless the field name ends with
                // "NoBreak".
                if (value.javaClass == String::class.java) {
                    var s = value as String
                    if (!fieldName.endsWith("NoBreak")) {
                        s = s.replace("\n", "<br />")
                    } else {
                        MAgentApp.nop()
                    }
                    sb.append(s)
                } else {
                    sb.append(value.toString())
                }
            } else {
                // An unresolved placeholder is copied with both dollar signs.
                sb.append(restLine.substring(0, nameEnd + 1))
            }

            restLine = restLine.substring(nameEnd + 1)
        }

        // The loop only ends with pos at -1, so this appends all remaining text.
        restLine = restLine.substring(pos + 1)
        sb.append(restLine)

        return sb.toString()
    }

    /**
     * Output collected by the last processFile call.
     */
    val html: String
        get() = mSb.toString()

    val charset: Charset
        get() {
            try {
                // An unknown encoding name is logged and UTF-8 is used instead.
                return Charset.forName(mEncoding)
            } catch (ex: Exception) {
                LOG.e(this, ex)
            }
            return StandardCharsets.UTF_8
        }

    /**
     * Lookup order: argument by exact name, argument with a leading '_' removed, then rows from
     * newest to oldest by exact key, by key without '_', or Picture derived from IDProduct. Then
     * come Page and PageCount, and finally the listener.
     */
    fun getValue(field: String): Any? {
        if (mArgs != null && mArgs.containsKey(field)) {
            return mArgs[field]
        } else if (mArgs != null && field.startsWith('_')) {
            val s = field.substring(1)
            if (mArgs.containsKey(s))
                return mArgs[s]
        }
        var i = mData.size - 1
        while (i >= 0) {
            val cv = mData[i--]
            if (cv.containsKey(field)) {
                return cv[field]
            } else if (field.startsWith('_')) {
                val s = field.substring(1)
                if (cv.containsKey(s)) {
                    return cv[s]
                }
            } else if (field == "Picture" && cv.containsKey("IDProduct")) {
                val imgFile = existsPicture(cv["IDProduct"] as String?)
                if (imgFile != null) {
                    val fName = imgFile.path
                    // The image path is made relative to the sync directory; the +1 drops the
                    // separator.
                    return fName.substring(TS.EXTERNAL_SYNC_PATH.path.length + 1)
                }
            }
        }
        if (field == "Page") return nPage
        if (field == "PageCount") return nPageCount

        return mListener?.getValue(field, this)
    }

    private fun processFunction(fn: String, value: Any?, params: Array<String>?): String? {
        // Without extra arguments, fnFieldExists returns "1" or "0".
        val p = if (params.isNullOrEmpty()) arrayOf("1", "0") else params
        // fnISNULL runs before the null check, so it is the only function that sees null. It
        // returns "1" for null, empty or whitespace-only text (characters up to ' ') and "0"
        // otherwise.
        if (fn == "fnISNULL") {
            if (value == null) return "1"

            val s = value.toString()
            var isNull = true
            var i = 0
            var j = s.length - 1
            while (i <= j) {
                val c = if (isNull) s[i] else s[j]
                if (if (c <= ' ') false else isNull) {
                    isNull = false
                    continue
                } else if (isNull) {
                    i++
                    continue
                }
                if (c > ' ')
                    break
                else
                    j--
            }
            return if (s.subSequence(i, j + 1).toString().isEmpty()) "1" else "0"
        }
        // Every other function yields null for a null value, so the placeholder counts as
        // unresolved.
        if (value == null) {
            return null
        } else if (fn == "fnInt") {
            try {
                // Integer types are returned as they are and Doubles are floored: 3.7 gives "3",
                // -1.5 gives "-2". Other types fall through to toString at the end.
                if (value.javaClass == Int::class.javaObjectType || value.javaClass == Int::class.java
                    || value.javaClass == Long::class.javaObjectType || value.javaClass == Long::class.java
                )
                    return value.toString()
                else if (value.javaClass == Double::class.javaObjectType || value.javaClass == Double::class.javaPrimitiveType)
                    return Math.floor(value as Double).toLong().toString()
            } catch (ex: NumberFormatException) {
                return value.toString()
            }
        } else if (fn == "fnTrimNumber") {
            return Utils.formatNumberUI(value)
        } else if (fn == "fnMoney") {
            return Utils.formatMoneyUI2d(value)
        } else if (fn == "fnVarSym") {
            // Keeps digits only: "AB-12 34" gives "1234".
            val s = value.toString()
            return s.replace("\\D".toRegex(), "")
        } else if (fn == "fnDate") {
            // The value is parsed as an SQLite date-time and formatted with its time part marked
            // invalid.
            val dt = SQLiteDateTime()
            dt.valueOf(value.toString())
            dt.isTimeValid = false
            return dt.toString()
        } else if (fn == "fnFieldExists") {

            // The value has the form Table.Column, and Metadata.existsColumn gets the column
            // first, then the table.
            val s = value.toString()
            val vargs = s.split("\\.".toRegex()).toTypedArray()
            if (Metadata.existsColumn(vargs[1], vargs[0]))
                return p[0]
            else
                return p[1] // defaultně je hned na druhém místě result, pokud chybí
        }

        // Unknown function names return the value as text.
        return value.toString()
    }

    companion object {
        /**
         * Tries .jpg, .png and then .gif in the Pictures folder. If none exists and the id
         * contains dots, each dot-separated part is tried the same way and the first file found is
         * returned; for "A12.B7" that means A12 and then B7.
         */
        fun existsPicture(idProduct: String?): File? {
            if (idProduct != null) {
                val dir = TS.EXTERNAL_SYNC_PATH.toString() + "/Pictures"
                var imgFile = File(dir, "$idProduct.jpg")
                if (!imgFile.exists())
                    imgFile = File(dir, "$idProduct.png")
                if (!imgFile.exists())
                    imgFile = File(dir, "$idProduct.gif")
                if (imgFile.exists())
                    return imgFile
                else {
                    val vIds = idProduct.split("\\.".toRegex()).toTypedArray()
                    if (vIds.size > 1) {
                        for (s in vIds) {
                            val found = existsPicture(s)
                            if (found != null)
                                return found
                        }
                    }
                }
            }
            return null
        }
    }
}
