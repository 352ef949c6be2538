/*
 * Wraps a string into lines that fit a given width and height, then draws them on a Canvas.
 * prepare measures the text with the paint, records each line's start and stop indices in fixed
 * arrays and returns the total height. draw then renders those stored lines, so prepare must run
 * first. If the text was truncated, the last line ends in "...".
 */
package cz.zalnevia.magent.print

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

class TextBox(
    paint: Paint
) {
    var paint: Paint = paint
    private val starts: IntArray
    private val stops: IntArray
    private var lines: Int
    private var text: String? = null
    private var textHeight: Int = 0
    private var wasCut: Boolean = false
    private val bounds: Rect = Rect()
    /**
     * Read once from the paint given to the constructor. Later changes to paint do not refresh it.
     */
    private var metrics: Paint.FontMetricsInt? = paint.getFontMetricsInt()
    fun prepare(
        text: String,
        maxWidth: Int, maxHeight: Int
    ): Int {
        var spos: Int
        var epos: Int
        var newEpos: Int
        var idx: Int
        lines = 0
        textHeight = 0
        this.text = text
        wasCut = false
        paint.getTextBounds("i", 0, 1, bounds)
        // The width of "i" is a lower bound for one character, so this overestimates how many
        // characters fit. For example, maxWidth 100 with "i" 4 pixels wide gives 25. Only the
        // first line starts from this guess.
        var maxCharsPerLine = maxWidth / bounds.width()
        val len = text.length
        if (len > 0) {
            // Ascent is negative, so ascent -20 and descent 5 give a line height of 25.
            val lineHeight = -metrics!!.ascent + metrics!!.descent
            if (maxCharsPerLine > len)
                maxCharsPerLine = len
            epos = maxCharsPerLine
            spos = 0
            while (true) {
                // skip leading whitespace of the line
                while (spos < len) {
                    val ch = text[spos]
                    if (ch != '\n' && ch != '\r' && ch != '\t' && ch != ' ') break
                    spos++
                }
                // shorten the line until it fits, breaking at a newline, space or hyphen
                newEpos = epos + 1
                // newEpos holds the previous end, so the loop stops once a pass no longer shrinks
                // epos or the line becomes empty.
                while (epos < newEpos && epos > spos) {
                    newEpos = epos
                    // This is the first newline at or after spos, or -1 if there is none.
                    val eol = text.indexOf("\n", spos)
                    paint.getTextBounds(text, spos, epos, bounds)
                    // A line is accepted only when it contains no newline and its measured width
                    // fits.
                    if ((eol < spos || eol >= epos) && bounds.width() <= maxWidth) break
                    epos--
                    if (eol < spos || eol > epos) {
                        idx = text.lastIndexOf(" ", epos)
                        val idx2 = text.lastIndexOf("-", epos)
                        // Takes the later of the last space or hyphen after spos. If neither
                        // exists, it falls back to the newline.
                        idx = if (idx > spos && (idx2 < spos || idx > idx2)) idx else if (idx2 > spos) idx2 else eol
                    } else {
                        idx = eol
                    }
                    if (idx >= spos && idx <= epos) {
                        // If the character at epos is a newline or space, the line ends at idx.
                        // Otherwise it ends just past idx, which keeps a hyphen on the line.
                        epos =
                            if (text[epos] == '\n' || text[epos] == ' ') idx else idx + 1
                    }
                }
                // No characters are left to place, or none fit, so wrapping stops.
                if (spos >= epos) break
                // Drops a single trailing newline or space from the stored stop index.
                val tmp = if (epos < len && (text[epos - 1] == '\n' || text[epos - 1] == ' ')) 1 else 0
                // The height limit is checked before the line is stored, so a line that would
                // overflow is never recorded.
                if (textHeight + lineHeight > maxHeight) {
                    wasCut = true
                    break
                }
                starts[lines] = spos
                stops[lines] = epos - tmp
                lines++
                if (textHeight > 0) textHeight += metrics!!.leading
                textHeight += lineHeight
                if (epos >= len) break
                if (lines >= MAX_LINES) {
                    wasCut = true
                    break
                }
                spos = epos
                // Each later line first tries the whole remaining text and shrinks from there.
                epos = len
            }
        }
        // Returns 0 for empty text, or when not even one line fits in maxHeight.
        return textHeight
    }

    fun draw(canvas: Canvas, left: Int, top: Int) {
        if (textHeight == 0) return
        var y = top
        val ascent = -metrics!!.ascent
        val interline = metrics!!.descent + metrics!!.leading
        var idx = lines - 1
        // From here on, last holds the index of the last line.
        val last = idx
        if (idx < 0) return
        idx = 0
        while (true) {
            val baseline = y + ascent
            // Only a truncated last line longer than three characters is shortened. "abcdefg"
            // becomes "abcd...".
            val txt: String = if (wasCut && idx == last && (stops[idx] - starts[idx] > 3)) text!!.substring(
                starts[idx], stops[idx] - 3
            ) + "..." else text!!.substring(
                starts[idx], stops[idx]
            )
            canvas.drawText(txt, left.toFloat(), baseline.toFloat(), paint)
            // The next line starts descent plus leading below this baseline, which matches the
            // height that prepare computed.
            y = baseline + interline
            if (idx == last) break
            idx++
        }
    }

    fun wasCut(): Boolean {
        return wasCut
    }

    companion object {
        /**
         * This caps the stored lines. The starts and stops arrays are sized to it.
         */
        private val MAX_LINES = 256
    }

    init {
        starts = IntArray(MAX_LINES)
        stops = IntArray(MAX_LINES)
        lines = 0
    }
}
