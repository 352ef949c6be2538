/*
 * Lays out a printable document as fixed-width text in an in-memory grid of character rows, then
 * sends the text to the first print channel that opens. The drawing methods write into mBuffer at
 * the row held in mLine. Horizontal positions are either absolute columns or permille of the
 * usable width between mLeft and mRight, and all text is clipped to those margins. Page breaks
 * draw a footer, queue a form-feed escape and restart mLine on a new page. Subclasses supply the
 * render hooks, or use renderBody(descriptor, cursor) to lay out a table from a database cursor.
 * print() runs the whole pipeline off the main thread and passes the text, error and response to a
 * callback; setRowsAndCols must be called before setMargins.
 */
package cz.zalnevia.magent.print

import android.content.ContentValues
import android.database.Cursor
import android.util.SparseArray
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.getDouble
import cz.zalnevia.magent.getIntOrThrow
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.inn
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.extensions.isInteger
import cz.zalnevia.magent.product.DaoProductSet
import cz.zalnevia.magent.sync.SyncImpl
import java.io.FileOutputStream
import java.math.BigDecimal
import java.nio.charset.Charset
import java.text.Normalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

open class Print2Text : Print2TextInterface
{
    
    companion object
    {
        // Written after the document when mfCutPaper is set.
        val paperCut: ByteArray = byteArrayOf(0x1D, 'V'.code.toByte(), 0x0)

        // Small-font sequences; doInBackground writes one of them before the data, chosen by the
        // mSmallFont value "escp" or "pcl6".
        val smallEscp: ByteArray = byteArrayOf(27, 33, 1)
        val smallPcl6: ByteArray = byteArrayOf(27, 69, 27, 40, 115, 49, 51, 72, 27, 40, 115, 56, 86)
        val lf = byteArrayOf(10) // new line

        // A buildString token that appends a comma only when the value before it is not empty.
        const val IF_PNULL_COMMA = "\$IF_PNULL:,"
        const val COLON = " : "
        const val COMMA = ","
        const val SPACE = " "

        // Builds the "$name" token that buildString resolves against its ContentValues, for
        // example arg("City") gives "$City".
        @JvmStatic fun arg(arg: String) = "$$arg"

        // Spells value 0..999 as one Czech word, with units[i] as the suffix for a last digit i
        // and units[0] also used for the teens. For 21 with getAmount0 units: h=21, so
        // u1=units[1]="jedna" and the tens digit 2 gives "dvacetjedna".
        protected fun getWord(value: Int, vararg units: String): String
        {
            // The last two digits decide whether the number is in the teens (11..19), which get no
            // separate unit word.
            val h = value % 100

            // In the teens the ones digit is already part of the tens word, so only units[0] is
            // appended. For example, 15 gives "patnáct" + units[0].
            val u1 = if (h > 10 && h < 20) units[0] else units[value % 10]

            // The tens digit picks the tens word. Tens digit 1 is handled through h because 10..19
            // are single words.
            val u2 =
                if (value > 9)
                    when (value / 10 % 10)
                    {
                        1 -> when (h)
                        {
                            10   -> "deset"       + u1
                            11   -> "jeden\u00e1ct" + u1
                            12   -> "dvan\u00e1ct"  + u1
                            13   -> "t\u0159in\u00e1ct"  + u1
                            14   -> "\u010dtrn\u00e1ct"  + u1
                            15   -> "patn\u00e1ct"  + u1
                            16   -> "\u0161estn\u00e1ct" + u1
                            17   -> "sedmn\u00e1ct" + u1
                            18   -> "osmn\u00e1ct"  + u1
                            19   -> "devaten\u00e1ct"  + u1
                            else -> u1
                        }
                        2    -> "dvacet"       + u1
                        3    -> "t\u0159icet"     + u1
                        4    -> "\u010dty\u0159icet" + u1
                        5    -> "pades\u00e1t"    + u1
                        6    -> "\u0161edes\u00e1t"   + u1
                        7    -> "sedmdes\u00e1t"  + u1
                        8    -> "osmdes\u00e1t"   + u1
                        9    -> "devades\u00e1t"  + u1
                        else -> u1
                    } else u1

            // Hundreds are prefixed, so 115 becomes "sto" + "patnáct".
            return if (value > 99) when (value / 100)
            {
                1    -> "sto"      + u2
                2    -> "dv\u011bst\u011b"   + u2
                3    -> "t\u0159ista"   + u2
                4    -> "\u010dty\u0159ista" + u2
                5    -> "p\u011btset"   + u2
                6    -> "\u0161estset"  + u2
                7    -> "sedmset"  + u2
                8    -> "osmset"   + u2
                9    -> "dev\u011btset"  + u2
                else -> u2
            } else u2
        }

        // Units for plain amounts. units[0] is "nula" only when fZero is set, so a zero group
        // stays silent inside larger numbers but 0.05 still reads "nula…".
        fun getAmount0(amount: Int, fZero: Boolean): String =
                getWord(amount,
                    if (fZero) "nula" else "",
                    "jedna",
                    "dva",
                    "t\u0159i",
                    "\u010dty\u0159i",
                    "p\u011bt",
                    "\u0161est",
                    "sedm",
                    "osm",
                    "dev\u011bt")

        // Thousands group: units[0] is the bare "tisíc" used after teens and round tens, for
        // example 15 gives "patnácttisíc".
        fun getAmount1000(amount: Int): String = getWord(amount, "tis\u00edc",
                "jedentis\u00edc",
                "dvatis\u00edce",
                "t\u0159itis\u00edce",
                "\u010dty\u0159itis\u00edce",
                "p\u011bttis\u00edc",
                "\u0161esttis\u00edc",
                "sedmtis\u00edc",
                "osmtis\u00edc",
                "dev\u011bttis\u00edc")

        // Millions group, following the same pattern with the plural forms of milion.
        fun getAmount1000000(amount: Int): String = getWord(amount, "milion\u016f",
                "jedenmilion",
                "dvamiliony",
                "t\u0159imiliony",
                "\u010dty\u0159imiliony",
                "p\u011btmilion\u016f",
                "\u0161estmilion\u016f",
                "sedmmilion\u016f",
                "osmmilion\u016f",
                "dev\u011btmilion\u016f")

        // Writes an amount in Czech words with up to two decimals. For example, 12.5 gives
        // "dvanáct", then "celých", then "padesát", all joined without spaces. -0.05 gives
        // "mínusnulacelánulapět".
        @JvmStatic fun getAmountLiteral(value: Double): String
        {
            var v = value
            val negative: String
            if (v < 0.0)
            {
                v = Math.abs(v)
                negative = "m\u00ednus"
            } else negative = ""
            // Only the integer part is spelled in groups. Values of 1e9 and above lose the
            // billions because each group is reduced % 1000.
            val floor = v.toInt()
            // BigDecimal.valueOf uses the decimal text of the double, so 12.5 - 12 gives exactly
            // 50. Any third decimal is truncated: 1.239 gives 23.
            val hundredths = BigDecimal.valueOf(v).subtract(BigDecimal.valueOf(floor.toLong())).movePointRight(2).toInt()
            // The "nula" word is wanted only for amounts such as 0.25, where the integer part
            // would otherwise be empty.
            var literal = getAmount0(floor % 1000, floor == 0 && hundredths > 0)
            if (v >= 1e3) literal = getAmount1000((floor / 1000) % 1000) + literal
            if (v >= 1e6) literal = getAmount1000000((floor / 1000000) % 1000) + literal
            // The "celá/celé/celých" form depends on the integer part: 0 and 1, then 2 to 4, then
            // the rest.
            if (hundredths > 0)
            {
                literal += when (floor)
                {
                    0, 1 -> "cel\u00e1"
                    2, 3, 4 -> "cel\u00e9"
                    else -> "cel\u00fdch"
                }
                // A single-digit hundredth keeps its leading zero in words: 0.05 gives "nula"
                // before "pět".
                if (hundredths < 10) literal += "nula"
                literal += getAmount0(hundredths, false)
            }
            return negative + literal
        }
    }

    // A non-positive row count means an endless page (continuous paper), represented by
    // Integer.MAX_VALUE.
    fun setRowsAndCols(rows: Int, cols: Int)
    {
        mRows = if (rows <= 0) Integer.MAX_VALUE else rows
        mCols = cols
    }

    // Depends on mRows and mCols, so setRowsAndCols must run first. Example: 80 columns with right
    // margin 2 give mRight=77.
    fun setMargins(left: Int, top: Int, right: Int, bottom: Int)
    {
        mLeft = left
        mLine = top
        mTop = mLine
        // mRight is the last usable column index, inclusive.
        mRight = mCols - right - 1
        mBottom = mRows - bottom
    }

    // Number of usable columns, for example mLeft 2 and mRight 77 give 76.
    val pageWidth: Int
        get() = mRight - mLeft + 1

    // Page height and row width of the grid. Every row that getRow creates is mCols characters
    // wide.
    protected var mRows: Int = 0
    protected var mCols: Int = 0
    // mLeft and mRight are the inclusive column range that the printAt* methods write into.
    @JvmField protected var mLeft: Int = 0
    @JvmField protected var mRight: Int = 0
    // Absolute buffer row that print* calls write to. It keeps increasing across pages, and
    // toString emits only rows up to it.
    @JvmField protected var mLine: Int = 0

    // mTop is the first row within a page and mBottom the page-relative row that triggers a page
    // break.
    protected var mTop: Int = 0
    protected var mBottom: Int = 0

    @JvmField protected var mDocumentPrefix: String? = null
    @JvmField protected var mDocumentSuffix: String? = null
    @JvmField var mSmallFont: String? = null
    lateinit var mPrintChannels: ArrayList<PrintChannel>
    @JvmField var mfFiscalize = false
    var mfStripCrlf = false
    @JvmField var mfPrintDiacritics = false
    // When set, money values from columns and from the fDouble paths of buildString are negated
    // before formatting.
    @JvmField protected var mfMinus = false
    @JvmField var mfEmitFfAtEndOfPage = false
    @JvmField var mfPrintBoxes = false
    @JvmField var mfCutPaper = false
    @JvmField var mfFiscalPrinter = false

    // mPage is the current page number. mPageOffset is the buffer row where the current page
    // begins, added to page-relative row numbers.
    protected var mPage: Int = 0
    protected var mPageOffset: Int = 0
    protected var mFooterStart: Int = 0
    @JvmField protected var mBodyLines: Int = 0
    @JvmField protected var mHeaderEnd: Int = 0

    @JvmField var mEncoding: String? = null
    @JvmField var mError: String? = null
    protected var mResponse: String? = null
    protected var mData: String? = null
    var mfPreview = false
    // Running total of fiscal money columns, reset by renderBody and filled in renderBodyLine.
    protected var mFiscalSum = 0.0

    @JvmField protected var mIdDocument: String? = null

    init
    {
        mPage = 1
    }

    // The whole document across all pages, one CharArray per row. Rows are created on demand by
    // getRow.
    protected var mBuffer = ArrayList<CharArray>(42)
    // At most one escape per row, keyed by row index; a second printEscAt on the same row replaces
    // the first.
    protected var mEscBuffer = SparseArray<Esc>(42)

    // Reads a setting and removes the %s and %d placeholders from it, returning strDefault when
    // the setting is absent.
    protected fun getOptionString(key: String?, strDefault: String? = null): String?
    {
        var optionString: String? = Settings.getString(key)
        if (optionString != null)
        {
            optionString = optionString.replace("%s", "")
            optionString = optionString.replace("%d", "")
            return optionString
        }
        return strDefault
    }

    protected fun getEsc(row: Int): Esc? = mEscBuffer[row]

    protected fun printEscAt(row: Int, col: Int, esc: String?, offsetToSkip: Int)
    {
        mEscBuffer.put(row, Esc(col, esc, offsetToSkip))
    }

    // Grows the buffer with rows of spaces up to and including row, so writing past the end is
    // allowed. For example, size 3 and row 5 add rows 3, 4 and 5.
    protected fun getRow(row: Int): CharArray
    {
        var curRow = mBuffer.size

        if (curRow <= row || curRow <= row)
        {
            do
            {
                mBuffer.add(CharArray(mCols) { ' ' })
                if (curRow == row) break
                curRow += 1
            } while (true)
        }
        return mBuffer[row]
    }

    override fun renderTitle()
    {
    }

    override fun renderHeader()
    {
    }

    override fun renderFooter()
    {
    }

    override fun initData()
    {
    }

    // Resets the counters that renderBodyLine accumulates for the body.
    override fun renderBody()
    {
        mFiscalSum = 0.0
        mBodyLines = 0
    }

    // Moves to the top of the page that starts at mPageOffset and redraws the title. mPage is
    // incremented after the footer of the previous page has printed its number.
    protected fun initNewPage()
    {
        mLine = mPageOffset + mTop
        renderTitle()
        mPage += 1
    }

    // Ends the current page. If there is a bottom margin it writes the footer line, then it
    // optionally queues a page-feed escape.
    protected fun emitFF(fEmit: Boolean)
    {
        // Pages taller than 200 rows, including the endless MAX_VALUE page, are treated as
        // continuous paper: they get a centred footer at the current line and keep their page
        // offset.
        val fSmallPrinter = mRows > 200
        // mRows - mBottom is the bottom margin, so a zero margin means no footer.
        if (mRows - mBottom > 0)
        {
            if (!fSmallPrinter) mLine = mPageOffset + mRows - 1
            if (fSmallPrinter) printC(500, 0, "Zpracov\u00e1no programem mAgent firmy Example Company")
            else
            {
                print(0, 0, "Zpracov\u00e1no programem mAgent firmy Example Company")
                printR(1000, 0, "Strana ", "${mPage}")
            }
        }

        // The escape goes at column mCols, past the end of the row. toString therefore writes the
        // full row and then the feed character.
        if (fEmit) printEscAt(mLine, mCols, if (mfFiscalPrinter) "\\" else 12.toChar().toString(), 0)

        // The next page's rows are counted from the row where this footer ended.
        if (!fSmallPrinter) mPageOffset = mLine
    }

    protected fun emitFFifLessThan(lines: Int): Boolean
    {
        if (mLine + lines > mPageOffset + mBottom)
        {
            emitFF(true)
            initNewPage()
            return true
        }
        return false
    }

    protected fun nextLineFF(): Boolean = nextLinesFF(1)

    // Returns true after a page break, and in that case mLine stays at the new page's top rather
    // than advancing. Otherwise it advances by exactly one row, whatever lines was.
    protected fun nextLinesFF(lines: Int): Boolean
    {
        if (emitFFifLessThan(lines)) return true
        mLine++
        return false
    }

    // NFD splits accented letters into base letter plus combining mark, and the regex removes the
    // marks, so "č" becomes "c".
    protected fun stripDiacritics(dia: String?): String
    {
        return Normalizer.normalize(dia, Normalizer.Form.NFD).replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
    }

    // Applies the printer options to every string before it enters the grid: diacritics are
    // removed unless mfPrintDiacritics is set, and newlines become spaces when mfStripCrlf is set.
    protected fun transformString(str: String?): String?
    {
        var str = str
        if (!mfPrintDiacritics) str = stripDiacritics(str)
        if (mfStripCrlf)
        {
            str = str!!.replace('\n', ' ')
        }
        return str
    }

    // Left-aligned write starting at col. Characters falling outside mLeft..mRight are dropped,
    // not wrapped. Empty or null input writes nothing.
    fun printAt(row: Int, col: Int, str: String?)
    {

        if (isnull(str)) return
        val text = transformString(str)!!
        val chars = getRow(row)
        val strLen = text.length

        for (counter in 0 until strLen)
        {
            val i = counter + col
            if (mLeft <= i && i <= mRight)
                chars[i] = text[counter]
        }
    }

    // Decimal-aligned write with right as the column of the last decimal digit. Example: "12.5",
    // nDec 2 and right 20 give fracPos 2 and decimals 3, so "12.50" fills columns 16–20. Missing
    // decimals are padded with '0' and extra ones are cut off.
    fun printAtD(row: Int, right: Int, nDec: Int, str: String?)
    {
        if (isnull(str)) return
        val text = transformString(str)!!
        val chars = getRow(row)
        val strLen = text.length
        var decimals = nDec
        var fracPos: Int = text.indexOf('.')
        if (fracPos < 0) fracPos = text.indexOf(',')
        // without a decimal separator the whole string is the integer part
        if (fracPos < 0) fracPos = strLen else decimals++
        for (counter in 0 until fracPos + decimals)
        {
            // The leftmost column is computed so that the separator always lands at right - nDec.
            val i = right - fracPos - decimals + counter + 1
            if (mLeft <= i && i <= mRight)
                chars[i] = if (counter < strLen) text[counter] else '0'
            else MAgentApp.nop()
        }
    }

    // Centres the text on col by starting at col - len/2. For example, "abcd" at 10 fills columns
    // 8–11.
    fun printAtC(row: Int, col: Int, str: String?)
    {
        if (isnull(str)) return
        val text = transformString(str)!!
        val chars = getRow(row)
        val strLen = text.length
        val half: Int = strLen / 2
        for (counter in 0 until strLen)
        {
            val i = (counter + col) - half
            if (mLeft <= i && i <= mRight)
                chars[i] = text[counter]
        }
    }

    // Right-aligns so that the last character lands on col. For example, "abc" at 10 fills columns
    // 8–10.
    fun printAtR(row: Int, col: Int, str: String?)
    {
        if (isnull(str)) return
        val text = transformString(str)!!
        val chars = getRow(row)
        val strLen = text.length
        for (counter in 0 until strLen)
        {
            val i = (col + counter) - strLen + 1
            if (mLeft <= i && i <= mRight)
                chars[i] = text[counter]
        }
        MAgentApp.nop()
    }

    // Converts a permille position 0..1000 to a column. With mLeft 2 and mRight 77, x=500 gives 2
    // + 75*500/1000 = 39.
    protected fun x2col(x: Int): Int = mLeft + (mRight - mLeft) * x / 1000

    // Concatenates tokens: plain strings are copied, "$key" is looked up in data (formatted with
    // nDes decimals when fDouble finds a number), "$IF_NNULL:sep" puts sep before every later
    // non-null value, and "$IF_PNULL:sep" adds sep only after a non-empty value. With failIfNull,
    // a null token, a "$key" without data, or an empty result gives null.
    private fun buildString(data: ContentValues?, failIfNull: Boolean, fDouble: Boolean, nDes: Int, vararg strs: String?): String?
    {
        val bld = StringBuilder(128)
        bld.setLength(0)
        var value: String? = null
        var prevValue: String? = null
        var strArgComma: String? = null
        strs.forEach()
        {
            prevValue = value
            if (it == null)
            {
                if (failIfNull) return null
                else return@forEach
            }
            // The separator stays active for all following tokens, not just the next one.
            if (it.startsWith("\$IF_NNULL:"))
            {
                strArgComma = it.substring("\$IF_NNULL:".length)
                return@forEach
            }
            // Example: ("$Street", IF_PNULL_COMMA, " ", "$City") gives "Main, X". Without Street
            // it gives " X" because the comma is skipped.
            if (it.startsWith("\$IF_PNULL:"))
            {
                // the separator is placed only after a previous value that is not empty or null
                if (!isnull(value))
                {
                    value = it.substring("\$IF_PNULL:".length)
                    bld.append(value)
                } else value = prevValue
                return@forEach
            } else if (!it.startsWith("\$"))
            {
                value = it
            } else if (data != null)
            {
                val d: Double? = if (fDouble) data.getAsDouble(it.substring(1)) else null
                // Numbers go through Str.fmtDoubleUIn. Values that are not numbers fall back to
                // their string form, and missing keys stay null and are skipped.
                value = if (d != null) Str.fmtDoubleUIn((if (mfMinus) -d else d).ifnull(), nDes) else data.getAsString(it.substring(1))
            } else
            {
                if (failIfNull) return null
                value = null
            }
            if (value != null)
            {
                if (strArgComma != null)
                {
                    bld.append(strArgComma)
                }
                bld.append(value)
            }
        }
        // An empty result counts as missing only in failIfNull mode. Otherwise the caller gets "".
        return if (bld.length == 0 && failIfNull) null else bld.toString()
    }

    protected fun concatStringArray(strs: Array<out String?>): String
    {
        val sb = StringBuilder(mCols)
        for (s in strs) if (s != null) sb.append(s)
        return sb.toString()
    }

    fun print(x: Int, vararg strs: String?)
    {
        print(x, 0, *strs)
    }

    // Permille-positioned print on the current line, with null pieces skipped and xColOffset added
    // in columns.
    fun print(x: Int, xColOffset: Int, vararg strs: String?)
    {
        printAt(mLine, x2col(x) + xColOffset, concatStringArray(strs))
    }

    // Permille variant; the offset shifts only the right edge.
    fun printWithWrap(from: Int, xColOffset: Int, to: Int, align: eTextAlign?, fPrint: Boolean, line: Int, whiteSpaceCoef: Float, text: String): Int
    {
        return printWithWrap(x2col(from), x2col(to) + xColOffset, align, fPrint, line, whiteSpaceCoef, text)
    }

    // Prints text trimmed of control and space characters, wrapped to xTo - xFrom columns, and
    // returns the last row used. Each piece is written at the current mLine, and mLine is then set
    // to the row given for it. A text that fits therefore leaves mLine at line, and each split
    // moves later pieces one row down. With fPrint false it only computes the row count.
    fun printWithWrap(xFrom: Int, xTo: Int, align: eTextAlign?, fPrint: Boolean, line: Int, whiteSpaceCoef: Float, text: String): Int
    {
        // Trimming text
        var fChar = false
        // The loop scans i1 forward to the first visible character, then i2 backward to the last
        // one.
        var i1 = 0
        var i2 = text.length - 1
        while (i1 <= i2)
        {
            val ch=text[if (!fChar) i1 else i2].toInt()
            if (!fChar) {
                if (ch <= 0x20) i1++ else fChar = true
                continue
            }
            if (ch > 0x20) break
            i2--
        }
        val trimmed = text.subSequence(startIndex = i1, endIndex = i2 + 1).toString()

        // Wrapping text
        val strLen = trimmed.length
        val colLen = xTo - xFrom
        if (strLen > colLen)
        {
            var cut = colLen
            // It looks back from colLen for a space but not into the first whiteSpaceCoef share of
            // the width. With width 20 and 0.5, a space at index 11–20 is used.
            while (cut > colLen * whiteSpaceCoef)
            {
                if (Character.isWhitespace(trimmed[cut]))
                {
                    val cut1 = trimmed.substring(0, cut)
                    val cut2 = trimmed.substring(cut, trimmed.length)
                    printWithWrap(xFrom, xTo, align, fPrint, line + 1, whiteSpaceCoef, cut1)
                    return printWithWrap(xFrom, xTo, align, fPrint, line + 1, whiteSpaceCoef, cut2)
                }
                cut--
            }
            // With no space in range the text is hard-cut at exactly the column width.
            printWithWrap(xFrom, xTo, align, fPrint, line + 1, whiteSpaceCoef, trimmed.substring(0, colLen))
            return printWithWrap(xFrom, xTo, align, fPrint, line + 1, whiteSpaceCoef, trimmed.substring(colLen, trimmed.length))
        }

        // Calling print
        if (fPrint)
        {
            printWithAlign(xFrom, xTo, align, 0, trimmed)
            // mLine moves only after the piece has been printed at the old mLine.
            mLine = line
        }
        return line
    }

    enum class eTextAlign
    {
        Left, Right, Center, Decimal
    }

    // Writes each "\n"-separated line on successive rows and then restores mLine, returning the
    // row after the last line. For example, "A\nB" at row 10 fills rows 10 and 11 and returns 12.
    fun printMultilineWithAlign(xFrom: Int, xTo: Int, align: eTextAlign?, nDecimal: Int, multilineText: String?): Int
    {
        val split = multilineText!!.split(Regex("\n"))
        val savedLine = mLine
        var curLine = mLine
        split.forEach()
        {
            printWithAlign(xFrom, xTo, align, nDecimal, it)
            curLine = ++mLine
        }
        // Restoring mLine lets callers print several multi-line cells side by side and then pick
        // the furthest row.
        mLine = savedLine
        return curLine
    }

    fun printMultilineWithAlign(from: Int, to: Int, xColOffset: Int, align: eTextAlign?, multilineText: String): Int
    {
        val split = multilineText.split(Regex("\n"))
        val savedLine = mLine
        var curLine = mLine
        split.forEach()
        {
            printWithAlign(from, to, xColOffset, align, it)
            curLine = ++mLine
        }
        mLine = savedLine
        return curLine
    }

    // Permille variant: Decimal and null alignment print nothing here.
    fun printWithAlign(from: Int, to: Int, xColOffset: Int, align: eTextAlign?, text: String?) = when (align)
    {
        eTextAlign.Left -> print(from, xColOffset, text)
        eTextAlign.Center -> printC((from + to) / 2, xColOffset, text)
        eTextAlign.Right -> printR(to, xColOffset, text)
        else ->
        {
        }
    }

    // Column variant, which also supports Decimal alignment with nDecimal places anchored at xTo.
    // Null alignment prints nothing.
    fun printWithAlign(xFrom: Int, xTo: Int, align: eTextAlign?, nDecimal: Int, text: String?) = when (align)
    {
        eTextAlign.Left -> printAt(mLine, xFrom, text)
        eTextAlign.Center -> printAtC(mLine, (xFrom + xTo) / 2, text)
        eTextAlign.Right -> printAtR(mLine, xTo, text)
        eTextAlign.Decimal -> printAtD(mLine, xTo, nDecimal, text)
        else ->
        {
        }
    }

    fun printC(x: Int, xColOffset: Int, vararg strs: String?)
    {
        printAtC(mLine, x2col(x) + xColOffset, concatStringArray(strs))
    }

    fun printR(x: Int, xColOffset: Int, vararg strs: String?)
    {
        printAtR(mLine, x2col(x) + xColOffset, concatStringArray(strs))
    }

    fun print(x: Int, xColOffset: Int, data: ContentValues?, vararg strs: String?)
    {
        printAt(mLine, x2col(x) + xColOffset, buildString(data, false, false, 0, *strs))
    }

    // Prints only when every token resolves, running the block's hooks around the print. Returns
    // whether anything was printed.
    fun printNN(x: Int, xColOffset: Int, block: Block?, data: ContentValues, vararg strs: String?): Boolean
    {
        val s = buildString(data, true, false, 0, *strs)
        if (s != null)
        {
            block?.before()
            print(x, xColOffset, s)
            block?.after()
        }
        return s != null
    }

    fun printD(x: Int, xColOffset: Int, str: String?)
    {
        printAtD(mLine, x2col(x) + xColOffset, Config.decimalWidth, str)
    }

    // The data values are formatted with Config.decimalWidth decimals and negated under mfMinus
    // before decimal alignment.
    fun printD(x: Int, xColOffset: Int, data: ContentValues, vararg strs: String?)
    {
        printAtD(mLine, x2col(x) + xColOffset, Config.decimalWidth, buildString(data, false, true, Config.decimalWidth, *strs))
    }

    fun printDn(decimalPlaces: Int, x: Int, xColOffset: Int, str: String?)
    {
        printAtD(mLine, x2col(x) + xColOffset, decimalPlaces, str)
    }

    fun printDn(decimalPlaces: Int, x: Int, xColOffset: Int, data: ContentValues?, vararg strs: String?)
    {
        printAtD(mLine, x2col(x) + xColOffset, decimalPlaces, buildString(data, false, true, decimalPlaces, *strs))
    }

    fun printC(x: Int, xColOffset: Int, data: ContentValues?, vararg strs: String?)
    {
        printAtC(mLine, x2col(x) + xColOffset, buildString(data, false, false, 0, *strs))
    }

    fun printR(x: Int, xColOffset: Int, data: ContentValues?, vararg strs: String?)
    {
        printAtR(mLine, x2col(x) + xColOffset, buildString(data, false, false, 0, *strs))
    }

    // When boxes are off it neither draws nor advances the line.
    fun lineHorizontalAndNextLine()
    {
        if (mfPrintBoxes)
        {
            lineHorizontalAt(mLine, mLeft, mRight)
            mLine++
        }
    }

    // Fills colFrom..colTo inclusive, stopping at mRight. The left end is not clipped to mLeft.
    @JvmOverloads
    fun lineHorizontalAt(row: Int, colFrom: Int, colTo: Int, c: Char = '-')
    {
        val chars = getRow(row)
        if (colFrom <= colTo)
        {
            var curColFrom = colFrom
            do
            {
                if (curColFrom <= mRight) chars[curColFrom] = c else break
                if (curColFrom == colTo) break
                curColFrom++
            } while (true)
        }
    }

    // Draws '|' in col on every row from rowFrom to rowTo inclusive, creating rows as needed.
    fun lineVerticalAt(rowFrom: Int, rowTo: Int, col: Int)
    {
        if (rowFrom <= rowTo)
        {
            var curRowFrom = rowFrom
            do
            {
                val chars = getRow(curRowFrom)
                chars[col] = '|'
                if (curRowFrom == rowTo) break
                curRowFrom++
            } while (true)
        }
    }

    // Flattens the grid to text: prefix, then each row from 0 to mLine with trailing spaces
    // removed and CRLF appended, then suffix. Rows written below mLine are left out.
    override fun toString(): String
    {
        val out = StringBuilder(8 * 1024)

        // prepend document prefix if it is present
        mDocumentPrefix?.let {
            out.append(it)
        }

        var line = 0

        for (buff in mBuffer)
        {
            if (line <= mLine)
            {
                // trailing spaces are cut off, but never before the escape column
                var last = 0

                val esc = getEsc(line)
                val esc_col = esc?.mCol ?: -1

                // Scans from the right for the last non-space character. Columns up to the escape
                // column always count, so the escape position is never trimmed away.
                for (col in (0..buff.size - 1).reversed())
                {
                    if (' ' != buff[col] || col <= esc_col)
                    {
                        last = col + 1
                        break
                    }
                }
                // The row is split at the escape column, the escape string is inserted, and
                // mOffsetToSkip grid characters are dropped. Example: "ABCDEFGH" with escape at 2
                // and skip 4 gives "AB" + escape + "GH".
                if (esc != null)
                {
                    out.append(buff, 0, esc_col)
                    out.append(esc.mEsc)
                    out.append(buff, esc_col + esc.mOffsetToSkip, last - esc_col - esc.mOffsetToSkip)
                } else
                {
                    out.append(buff, 0, last)
                }
                out.append("\r\n")
                line++
            } else break
        }

        // append document suffix if it is present
        mDocumentSuffix?.let {
            out.append(it)
        }

        return out.toString()
    }

    // Test grid: a header of 16 column indices, then rows 32..255 in steps of 16 showing each
    // character code under its column.
    fun printCharset()
    {
        for (i in 0 until 16)
        {
            printAt(mLine, i * 5 + 15, String.format("%x/%d", i, i))
        }
        mLine++
        for (i in 32 until 256 step 16)
        {
            printAt(mLine, 0, String.format("%x/%d", i, i))
            for (j in 1 until 17)
            {
                printAt(mLine, j * 5 + 10, String.format("%c", (i + j - 1).toChar()))
            }
            mLine++
        }
    }

    // Renders and prints on Dispatchers.Default, then calls finalizer on the main thread with
    // text, error and response. It returns true in every case, so failures are reported only
    // through the error argument.
    suspend fun print(appCompatActivity: AppCompatActivity?, fPreview: Boolean, printChannels: ArrayList<PrintChannel>, finalizer: (String?, String?, String?) -> Unit): Boolean
    {
        mfPreview = fPreview
        mPrintChannels = printChannels

        withContext(Dispatchers.Default)
        {
            doInBackground(appCompatActivity)
        }
        withContext(Dispatchers.Main) { finalizer(mData, mError, mResponse) }
        return true
    }

    override fun renderDocument()
    {
        renderTitle()
        renderHeader()
        renderBody()
        renderFooter()
    }

    // Runs in fixed order: data loading, rendering, final page end, and text assembly. It then
    // optionally uploads the text and writes it to the first channel that opens. Every exception
    // ends up in mError, and mData is kept when writing fails later.
    suspend fun doInBackground(appCompatActivity: AppCompatActivity?): Unit
    {
        // catch any exception here and store error message
        try
        {
            initData()

            renderDocument()

            emitFF(mfEmitFfAtEndOfPage)

            // Naformátovány data
            mData = toString()
            // With printing skipped the formatted text is still returned through mData.
            if (Config.fSkipPrinting) return

            // Nahrát na server pokud je zapnuto
            if (Cfg.getBoolean("print_send_to_server", false))
            {
                // An upload failure is only logged and does not set mError.
                withContext(Dispatchers.IO)
                {
                    try
                    {
                        // Use a temporary filename to store our file
                        val file = TS.getExternalTempFile("print_output.txt")
                        val stream = FileOutputStream(file)
                        try
                        {
                            // A null or unknown mEncoding throws, and the catch writes the text in
                            // the platform default charset instead.
                            stream.write(mData!!.toByteArray(Charset.forName(mEncoding!!)))
                        } catch (ex: Exception)
                        {
                            stream.write(mData!!.toByteArray())
                        } finally
                        {
                            stream.close()
                        }
                        SyncImpl.uploadFile(appCompatActivity!!, "Print2Text\\print-" + mIdDocument + ".txt", file)
                    } catch (ex: Exception)
                    {
                        LOG.e(this, ex)
                    }
                }
            }

            // Naalokován handle pro skutečný tisk
            var printChannel: PrintChannel? = null

            // A failed channel's error overwrites mError unless previewing, so after all fail the
            // last channel's error remains.
            for (candidate in mPrintChannels) // First one wins
            {
                if (candidate.open(appCompatActivity))
                {
                    printChannel = candidate
                    break
                }
                if (!mfPreview) mError = candidate.error
            }

            // When no channel opens, a generic message is set only if no channel reported an
            // error.
            val channel = printChannel ?: run()
            {
                if (!mfPreview && isnull(mError))
                {
                    mError = "Nebyla nalezena \u017e\u00e1dn\u00e1 tisk\u00e1rna"
                }
                return
            }

            delay(420)

            // The same encoding fallback as for the upload file.
            val data = try
            {
                mData!!.toByteArray(Charset.forName(mEncoding!!))
            } catch (ex: Exception)
            {
                mData!!.toByteArray()
            }

            try
            {
                // A configured init string replaces the small-font selection. Without one, the
                // font bytes are sent only when not fiscalizing.
                val initString = Settings.getString("Printing\\print_context_text\\InitString")
                if (!isnull(initString))
                {
                    channel.writeBytes(initString!!.toByteArray(Charsets.UTF_8), initString)
                } else if (!mfFiscalize)
                {
                    when (mSmallFont.ifnull())
                    {
                        "escp" ->
                        {
                            if (mfFiscalPrinter) channel.writeBytes("\u001bF".toByteArray(Charsets.UTF_8), null)
                            channel.writeBytes(smallEscp, null)
                            if (mfFiscalPrinter) channel.writeBytes("\u0003".toByteArray(Charsets.UTF_8), null)
                        }
                        "pcl6" -> channel.writeBytes(smallPcl6, null)
                    }
                }

                // The split write is used only for a fiscal printer in fiscal mode without the
                // Bluetooth option. Otherwise the whole text goes in one write.
                if (!mfFiscalize || !mfFiscalPrinter || Cfg.getBoolean("print_bluetooth_fiscal", false))
                {
                    channel.writeBytes(data, mData)
                } else
                {
                    // the fiscal printer gets the first four bytes separately from the rest
                    channel.writeBytes(data, 0, 4)
                    // The pause separates the first four bytes from the rest of the data.
                    delay(1420)
                    channel.writeBytes(data, 4, data.size)
                }

                if (mfCutPaper)
                {
                    channel.writeBytes(paperCut, null)
                }

                // In preview mode channel errors are not reported.
                if (!mfPreview) mError = channel.error
                mResponse = channel.response
            } finally
            {
                // The channel is closed even when a write throws.
                channel.close()
            }
        } catch (ex: Exception)
        {
            // Falls back to the exception's string form when it has no message.
            mError = ex.message.ifnull(ex.toString())
            LOG.e(this@Print2Text, ex)
        }
    }

    // Replaces every 0xBE byte with 0xED in place.
    fun patchL(array: ByteArray)
    {
        array.forEachIndexed { i, v -> if (v == 0xBE.toByte()) array[i] = 0xED.toByte() }
    }

    // Draws a table header. An optional top rule is followed by each column's name, which may span
    // several lines. mLine moves to the row after the tallest name, which is then underlined
    // column by column.
    private fun renderBodyHeader(items: Array<Column>)
    {
        if (mfPrintBoxes)
        {
            lineHorizontalAt(mLine, mLeft, mRight)
        }

        // The top rule row is always skipped, even when no rule was drawn.
        mLine++

        mLine = items.fold(0)
        { line: Int, it: Column ->
            val align = when (it.mAlign)
            {
                "C" -> eTextAlign.Center
                "D", "R" -> eTextAlign.Right
                else -> eTextAlign.Left
            }
            // Each name is printed from the same start row because printMultilineWithAlign
            // restores mLine, and the fold keeps the largest end row. Decimal columns get
            // right-aligned titles.
            Math.max(line, printMultilineWithAlign(it.mColStart, it.mColStart + it.mWidth - 1, align, it.mDecimalWidth, it.mName))
        }

        items.forEach()
        {
            // The underline spans mColStart to mColStart + mWidth - mSeparator. With separator 1
            // it covers exactly the column's width, leaving the gap clear.
            lineHorizontalAt(mLine, it.mColStart, it.mColStart + it.mWidth - it.mSeparator)
        }

        mLine++
    }

    // Places one value on an explicit row. Decimal and right alignment anchor at mColStart +
    // mWidth, and centring anchors at mColStart.
    private fun renderData(col: Column, line: Int, data: String?) = when
    {
        col.mAlign == "D" -> printAtD(line, col.mColStart + col.mWidth, col.mDecimalWidth, data)
        col.mAlign == "R" -> printAtR(line, col.mColStart + col.mWidth, data)
        col.mAlign == "C" -> printAtC(line, col.mColStart, data)
        else -> printAt(line, col.mColStart, data)
    }

    // Prints one record and advances mLine. In short-print mode it may consume several cursor rows
    // and leaves the cursor on the last one consumed, so the caller's moveToNext continues after
    // them.
    private fun renderBodyLine(items: Array<Column>, cursor: Cursor)
    {
        val productSetFlags = cursor.getString("PSFlags")
        val fHidden = productSetFlags?.contains(DaoProductSet.HIDDEN).ifnull()

        // Short-print mode folds the following rows flagged AGGREGATE into this one and prints a
        // single summary line in the Name column.
        if (productSetFlags != null && productSetFlags.contains(DaoProductSet.SHORT_PRINT_MODE))
        {
            val fPriceWithVat = productSetFlags.contains(DaoProductSet.SHORT_PRINT_MODE_WITH_VAT)

            val name = cursor.getString("Name")
            var pcena = 0.0
            var cena_celkem = 0.0

            // Unit prices and totals are summed from the row with or without VAT, depending on the
            // product set flag. Missing values count as 0.
            while (true)
            {
                pcena += (cursor.getDouble(if (fPriceWithVat) "ItemPriceWithVAT" else "ItemPrice")).ifnull()
                cena_celkem += (cursor.getDouble(if (fPriceWithVat) "TotalWithVAT" else "BaseVoVAT")).ifnull()
                // Nechat vsunout další položku?
                if (!cursor.moveToNext())
                {
                    // Stepping back undoes the probing moveToNext, so the non-aggregated row or
                    // the end of the cursor is left for the caller.
                    cursor.moveToPrevious()
                    break
                }
                val otherProductSetFlags = cursor.getString("PSFlags")
                val fAggregate = (otherProductSetFlags != null && otherProductSetFlags.contains(DaoProductSet.AGGREGATE_PRINT_MODE))
                if (!fAggregate)
                {
                    cursor.moveToPrevious()
                    break
                }
            }

            // Final result string
            val packaging = cursor.getString("Packaging")
            // Packaging and currency are read from the last row consumed, while the name comes
            // from the first.
            val currencyCode = DaoCurrency.getLocalizedCurrencyCode(cursor.getString("IDCurrency"))
            val printedString = "$name - ${Str.fmtDoubleUIdef(pcena)} $currencyCode${inn(packaging, "/" + packaging, "")}, celkem za polo\u017eku: ${Str.fmtDoubleUIdef(cena_celkem)} $currencyCode"
            items.filter { it.mColName == "Name" }.forEach()
            {
                printWithWrap(it.mColStart, mRight, it.align, true, mLine, 0.5f, printedString)
            }
        } else
        {
            // Walk through filled columns
            items.forEach()
            {
                // Fiscal printers get a per-row escape at the column's start, replacing 4 grid
                // characters in toString.
                if (mfFiscalPrinter && mfFiscalize && it.isFicalize) printEscAt(mLine, it.mColStart, it.getESC(cursor, mfMinus), 4)
                val data = it.getValue(cursor, mfMinus)
                if (data != null)
                {
                    // Compute total price
                    if (mfFiscalize && it.isFicalize) try
                    {
                        // Values are parsed with a comma turned into a dot. A value that does not
                        // parse is simply not added.
                        mFiscalSum += data.replace(',', '.').toDouble()
                    } catch (ex: Exception)
                    {
                    }

                    // Newlines are flattened and spaces trimmed so that the length check matches
                    // what is printed.
                    val dataFormated = data.replace("\r\n", " ").replace("\n", " ").trim { c -> c <= ' ' }
                    // Pokud je sloupec moc dlouhý, dělat word-wrapping
                    if (dataFormated.length > it.mWidth)
                    {
                        // Wrapping moves mLine to the last wrapped row, so later columns of the
                        // same record print on that row. EOL columns wrap up to the right margin
                        // instead of their own width.
                        mLine = printWithWrap(it.mColStart, if (it.mfWrapToEndOfLine) mRight else it.mColStart + it.mWidth - 1, it.align, true, mLine, 0.5f, dataFormated)
                        if (it.mfWrapToEndOfLine && dataFormated.length > it.mWidth)
                        {
                            mLine++
                        }
                    } else
                    {
                        printWithAlign(it.mColStart, it.mColStart + it.mWidth - 1, it.align, it.mDecimalWidth, dataFormated)
                    }
                }
            }
        }

        // Rows flagged HIDDEN are still printed but not counted in mBodyLines.
        if (!fHidden) mBodyLines++

        mLine++
    }

    // Renders consecutive records while condition holds. A header is drawn first when emitHeader
    // is set, and again after every page break. The loop stops with the cursor on the first record
    // that fails the condition. Returns false without printing when the current record already
    // fails, after stepping past it.
    protected fun renderBodyUntil(items: Array<Column>, cur: Cursor, emitHeader: Boolean, condition: (() -> Boolean)? = null): Boolean
    {
        val doWhile = condition == null || condition()
        if (!doWhile)
        {
            cur.moveToNext()
            return false
        }
        var processColumns = emitHeader
        do
        {
            // emitFFifLessThan(0) breaks the page only when mLine is already past the bottom, and
            // the new page gets a fresh header.
            if (processColumns || emitFFifLessThan(0))
            {
                renderBodyHeader(items)
                processColumns = false
            }
            renderBodyLine(items, cur)
        } while (cur.moveToNext().let { it && (condition == null || condition()) })
        return true
    }


    // Prints every cursor row as a table, with columns measured from the data first. The header
    // repeats on each new page.
    protected fun renderBody(descriptor: String, cur: Cursor)
    {
        // Scans the whole cursor to size the columns and rewinds it to the first row.
        val columns = Column.getColumns(descriptor = descriptor, cursor = cur, print = this)
        if (cur.moveToFirst())
        {
            var first = true
            while (true)
            {
                if (first || emitFFifLessThan(0))
                {
                    renderBodyHeader(items = columns)
                    first = false
                }
                renderBodyLine(columns, cur)
                if (!cur.moveToNext()) break
            }
        }
    }

    // Hooks that printNN runs immediately before and after printing.
    open class Block
    {
        open fun before()
        {
        }

        fun after()
        {
        }
    }

    // A single escape for a row: column where the escape goes, the escape string, and how many
    // grid characters after that column it replaces.
    class Esc(var mCol: Int, var mEsc: String?, var mOffsetToSkip: Int)
    {
    }

    // One table column parsed from "Title:ColName:Type:Width[.Decimals]:Separator[:Align[:EOL]]".
    // Every non-empty entry needs at least five parts, because getValue reads mColDataType.
    class Column(desc: String, fFiscalize: Boolean)
    {

        companion object
        {

            // Builds the columns from a ';'-separated descriptor, then fixes their widths and
            // start columns. Positive widths grow to fit the widest value. Negative widths are
            // permille shares of the space left on the page by the fixed ones. Columns are then
            // placed left to right from mLeft, each followed by its separator.
            fun getColumns(descriptor: String, cursor: Cursor, print: Print2Text, condition: (() -> Boolean)? = null): Array<Column>
            {
                val its = descriptor.split(Regex(";"))
                val columns = ArrayList<Column>()
                its.forEach { if (it.length > 0) columns.add(Column(it, print.mfFiscalize)) }
                if (cursor.moveToFirst()) do
                {
                    // Rows rejected by the condition do not count towards the data widths.
                    if (condition != null && !condition.invoke()) continue
                    columns.forEach()
                    {
                        val value = it.getValue(cursor, print.mfMinus)
                        it.mDataWidth = Math.max(it.mDataWidth, (value?.length).ifnull())
                        // Only fixed-width columns grow; a width of 0 stays 0.
                        if (it.mWidth > 0 && it.mDataWidth > it.mWidth)
                        {
                            it.mWidth = it.mDataWidth
                        }
                    }
                } while (cursor.moveToNext())
                cursor.moveToFirst()
                var sumWidth = 0
                columns.forEach() { if (it.mWidth > 0) sumWidth += it.mWidth + it.mSeparator }
                // A negative result is the space left over, a positive one the overflow. Example:
                // page width 76 and fixed widths 46 give -30.
                val scaleCoef = (sumWidth) - print.pageWidth
                columns.forEach() {
                    if (it.mWidth < 0)
                    {
                        // Example: width -500 with scaleCoef -30 gives |-500*-30/1000| = 15
                        // columns.
                        it.mWidth = Math.ceil(Math.abs(it.mWidth * scaleCoef / 1000).toDouble()).toInt()
                        if (scaleCoef > 0)
                            it.fOverflow = true
                    }
                }
                // Start columns are cumulative, so a column starts right after the previous one's
                // width plus separator.
                var col = print.mLeft
                columns.forEach()
                {
                    it.mColStart = col
                    col += it.mWidth + it.mSeparator
                }
                sumWidth = 0
                columns.forEach() { sumWidth += it.mColStart + it.mWidth + it.mSeparator }
                return columns.toTypedArray()
            }

        }

        lateinit var mName: String
        lateinit var mColName: String
        lateinit var mColDataType: String
        var mWidth: Int = 0
        var mDataWidth: Int = 0
        var mDecimalWidth: Int = 0
        var mColStart: Int = 0
        var mAlign = ""
        var mfWrapToEndOfLine = false
        var mSeparator: Int = 0

        /**
         * Alignment parsed from the descriptor letter. Unknown letters give Left.
         */
        val align: eTextAlign
            get() = when (mAlign)
            {
                "C" -> eTextAlign.Center
                "D" -> eTextAlign.Decimal
                "R" -> eTextAlign.Right
                "L" -> eTextAlign.Left
                else -> eTextAlign.Left
            }

        var fOverflow = false

        init
        {
            val its = desc.split(Regex(":"))
            // Descriptors with fewer than five parts leave every field at its default.
            if (its.size > 4)
            {
                var i = 0
                mName = its[i++]             // (0) << mName
                mColName = its[i++]          // (1) << mColName
                mColDataType = its[i++]      // (2) << mColDataType
                val w = its[i++].split(".") // (3) << mWidth, mDecimalWidth
                mWidth = Str.getIntNotNull(w[0])
                // An explicit ".n" wins. Otherwise money columns get 2 decimals for a fiscal
                // column in fiscal mode, else Config.decimalWidth. mColDataType must already be
                // set here for isMoney.
                if (w.size > 1)
                    mDecimalWidth = Str.getIntNotNull(w[1])
                else if (isMoney)
                    mDecimalWidth = if (fFiscalize && isFicalize) 2 else Config.decimalWidth
                mSeparator = Str.getIntNotNull(its[i++])  // (4) << mSeparator
                if (its.size > i) mAlign = its[i++]            // (5) << mAlign
                if (its.size > i) mfWrapToEndOfLine = its[i++].contains("EOL")
            }
        }

        fun isColumnType(colDataType: String) = Db.equalsObjects(mColDataType, colDataType)

        /**
         * Both "money" and "moneyf" columns count as money.
         */
        val isMoney: Boolean get() = mColDataType.startsWith("money")

        val isFicalize: Boolean get() = Db.equalsObjects(mColDataType, "moneyf")

        /**
         * Formats the cursor value by type: "string" and "int" as stored, "intd" without decimals
         * when whole, and "double" and money with mDecimalWidth decimals. Money values are negated
         * when fMinus is set. Unknown types give null, and such columns print nothing.
         */
        fun getValue(cursor: Cursor, fMinus: Boolean): String? = if (isColumnType("string")) cursor.getString(mColName)
        else if (isColumnType("int")) cursor.getString(mColName)
        else if (isColumnType("intd"))
        {
            // A null database value gives a null result.
            cursor.getDouble(mColName)?.let()
            {
                if (it.isInteger) Str.fmtDoubleUI0(it) else Str.fmtDoubleUIn(it, mDecimalWidth)
            }
        } else if (isColumnType("double") || isMoney)
        {
            val value = cursor.getDouble(mColName)?.let { if (isMoney && fMinus) -it else it }
            if (mDecimalWidth > 0) Str.fmtDoubleUIn(value, mDecimalWidth) else Str.fmtDoubleUI0(value)
        }
        else null

        /**
         * Picks an escape from IDVAT % 3 and the minus flag. A negative IDVAT leaves a negative
         * remainder and falls to the default.
         */
        fun getESC(cursor: Cursor, fMinus: Boolean): String
        {
            val vat = cursor.getIntOrThrow("IDVAT")
            val default = if (fMinus) "\u001b4" else "\u001b1"
            if (fMinus) return when (vat % 3)
            {
                0 -> "\u001b4" + "A"
                1 -> "\u001b6" + "A"
                2 -> "\u001b5" + "A"
                else -> default
            }
            else return when (vat % 3)
            {
                0 -> "\u001b1"
                1 -> "\u001b3"
                2 -> "\u001b2"
                else -> default
            }
        }
    }
}
