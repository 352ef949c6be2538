/*
 * Reads an HTML or XML page of company search results with a pull parser and adds one CompanyInfo
 * per result to the directory passed in. parse scans for a div whose class is "search-results" and
 * then hands the same parser to parseSearchResults. That method reads table headings and cells
 * until the end of the document. Both loops send errors to skipError, which lets one failure pass
 * at a given parser position and rethrows a second at the same spot. parse returns true once it
 * reaches the end of the document. If an exception escapes, parse stores it in mException and
 * returns false.
 */
package cz.zalnevia.magent.ares

import android.util.Xml

import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.sync.XmlParser

import java.io.InputStream
import java.io.InputStreamReader

import org.xmlpull.v1.XmlPullParser

/**
 * Each parsed result is added to mCompanyDirectory. mParser keeps its position across parse and
 * parseSearchResults.
 */
class XmlJusticeParser(var mCompanyDirectory: CompanyDirectory) : XmlParser() {
    @JvmField
    var mParser: XmlPullParser = Xml.newPullParser()
    /**
     * Set only when parse fails; nothing in this class clears it.
     */
    @JvmField
    var mException: Exception? = null

    override fun parse(input: InputStream): Boolean {
        try {
            var parserEventType = 0
            mParser.setInput(InputStreamReader(input))
            do {
                try {
                    parserEventType = mParser.next()
                    // The tag and the class value are matched ignoring case. A div with several
                    // classes in its class attribute does not match.
                    if (parserEventType == XmlPullParser.START_TAG && "div".equals(mParser.name, ignoreCase = true)) {
                        if ("search-results".equals(mParser.getAttributeValue(null, "class"), ignoreCase = true)) {
                            // parseSearchResults reads on to the end of the document and returns
                            // END_DOCUMENT, so the outer loop stops right after it.
                            parserEventType = parseSearchResults()
                        }
                    }
                } catch (e: Exception) {
                    // An exception from next() or from reading the attribute is swallowed, and the
                    // loop goes on with the previous event type. One that recurs where the last
                    // one stood (e.g. at a truncated end) is passed on to the outer catch, which
                    // records it and returns false.
                    skipError(e)
                }
            } while (XmlPullParser.END_DOCUMENT != parserEventType)
            return true
        } catch (e: Exception) {
            mException = e
            return false
        }
    }

    /**
     * Holds the position of the last swallowed error as "line:column".
     */
    private var mErrorAt = ""

    private fun skipError(e: Exception) {
        val at = "${mParser.lineNumber}:${mParser.columnNumber}"
        // A second error at the same position means the parser is not moving forward, so it is
        // rethrown rather than looping forever. For example, 12:5 then 12:5 throws, while 12:5
        // then 13:1 lets both pass.
        if (at == mErrorAt) throw e
        mErrorAt = at
    }

    fun parseSearchResults() : Int {
        var parserEventType = 0
        // Holds the text of the current cell. It is cleared at each td or th start, so trimmed
        // text from nested elements is joined with no spaces.
        val sb = StringBuilder(64)
        var currHeading = ""
        var companyName: String? = null
        var ico: String? = null
        var znacka: String? = null
        var date: String? = null
        do {
            try {
                parserEventType = mParser.next()
                when (parserEventType) {
                    XmlPullParser.START_TAG -> {
                        val tagName = mParser.name
                        if (tagName == "td" || tagName == "th") {
                            sb.setLength(0)
                        }
                    }
                    XmlPullParser.TEXT -> {
                        // Removes characters up to and including space from both ends, so "
                        // 12345678\n" becomes "12345678".
                        val trimText = mParser.text.trim { it <= ' ' }
                        sb.append(trimText)
                    }
                    XmlPullParser.END_TAG -> {
                        val tagName = mParser.name
                        if (tagName.equals("th", ignoreCase = true)) {
                            // The text of a th becomes the heading for the td cells that follow,
                            // until the next th.
                            currHeading = sb.toString()
                        } else if (!("td".equals(tagName, ignoreCase = true))) {
                        } else when (currHeading) {
                            "Název subjektu:" -> {
                                companyName = sb.toString()
                            }
                            "IČO:" -> {
                                ico = sb.toString()
                            }
                            "Spisová značka:" -> {
                                znacka = sb.toString()
                            }
                            "Den zápisu:" -> {
                                date = sb.toString()
                            }
                            "Sídlo:" -> {
                                // A record is emitted only when the "Sídlo:" cell closes, so that
                                // heading must come last in each result. Fields from earlier
                                // headings are reset once the record is added.
                                val sidlo = sb.toString()
                                val ci = CompanyDirectory.CompanyInfo()
                                ci.mName = companyName
                                ci.mIco = ico
                                ci.mZnacka = znacka
                                ci.mDate = date
                                ci.mSidlo = sidlo
                                // The record is built from whatever fields were set since the last
                                // record, so a missing heading leaves that field null.
                                mCompanyDirectory.add(ci)
                                companyName = null
                                ico = null
                                znacka = null
                                date = null
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                skipError(e)
            }
        } while (XmlPullParser.END_DOCUMENT != parserEventType)
        // After a normal run this is always END_DOCUMENT.
        return parserEventType
    }
}
