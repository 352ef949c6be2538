/*
 * Prints a closing report as text from one cursor, in up to two sections chosen by the
 * PrintDocuments and PrintCash flags in mArgs. Each section prints a title row with the user and
 * the date range. Then renderUzaverkaBody rewinds mCur and renders consecutive rows that share one
 * IDFormat as a group, keeping only IDFormat 0–3 for documents or 4–5 for cash. The cursor
 * position and mLine are shared by every render step, so the sections print one after another down
 * the page.
 */
package cz.zalnevia.magent.reports

import android.database.Cursor
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.core.Condition
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.print.Print2Text

class PrintUzaverka2Text(
    activity: AppCompatActivity,
    internal var mCur: Cursor,
    internal var mArgs: Bundle
) : Print2Text(activity) {
    /**
     * Vrací IDFormat z Cur
     * @return IDFormat
     */
    protected val idFormat: Int
        get() = Db.getCursorInt(mCur, "IDFormat")

    override fun initData() {
        mfPrintBoxes = true
        mfEmitFfAtEndOfPage = true
        mfStripCrlf = true

        // For a fiscal printer the whole output is wrapped once, with character 27 plus "n" before
        // it and character 12 after it, and nothing is emitted at the end of each page.
        if (mfFiscalPrinter) {
            mfEmitFfAtEndOfPage = false
            mDocumentPrefix = (27.toChar()).toString() + "n"
            mDocumentSuffix = (12.toChar()).toString()
        }
    }

    /**
     * Bundle.getBoolean yields false for a missing key, so an absent flag skips its section.
     */
    override fun renderDocument() {
        // Převzít a renderovat sloupce
        if (mArgs.getBoolean("PrintDocuments")) {
            renderDocumentTitle()
            renderUzaverkaBody(documentDescriptor, mDocumentCondition)
        }
        if (mArgs.getBoolean("PrintCash")) {
            renderCashTitle()
            renderUzaverkaBody(cashDescriptor, mCashCondition)
        }
    }

    /**
     * Tisknout hlavičku stránky s aktuálním operátorem
     */
    protected fun renderDocumentTitle() {
        print(0, 0, arrayOf("[", Db.uid, " - ", MAgentApp.getUserName(), "]"))
        printR(1000, 0, mArgs,
            "[Soupiska dokladů - od:", Str.fmtDate(mArgs.getString("_ARG_DateStart")), " do:",
            Str.fmtDate(mArgs.getString("_ARG_DateEnd")), "]"
        )
        mLine++
    }
    protected fun renderCashTitle() {
        print(0, 0, arrayOf("[", Db.uid, " - ", MAgentApp.getUserName(), "]"))
        printR(1000, 0, mArgs,
            "[Pokladní doklady - od:", Str.fmtDate(mArgs.getString("_ARG_DateStart")), " do:",
            Str.fmtDate(mArgs.getString("_ARG_DateEnd")), "]"
        )
        mLine++
    }
    // Podmínka pro doklady
    internal var mDocumentCondition =
            Condition { (idFormat==0 || idFormat==1 || idFormat==2 || idFormat==3) }
    // Podmínka pro Výtah z pokladen
    internal var mCashCondition = Condition{ (idFormat==4 || idFormat==5)  }

    /**
     * Renderovat ze zadaného kurzoru s danými sloupci
     * @param descriptor jednořádkový popis sloupce
     * @param condition metoda vracející podmínku vyhovění pro aktuální řádek
     */
    protected fun renderUzaverkaBody(descriptor: String, condition: Condition) {
        // Rozsekat descriptor na sloupce
        val columns = Print2Text.Column.getColumns(descriptor, mCur, this, condition)
        if (mCur.moveToFirst()) {
            var fNoVertBox = true  // Nenatahovat vertikální linky poprvé
            do {
                // fidFormat keeps the IDFormat of the group's first row, and the condition stays
                // true only while the current row has that same IDFormat and passes the section
                // filter; for example, rows 1,1,2 form the groups 1,1 and 2. The loop ends only at
                // isAfterLast, so it relies on renderBodyUntil moving mCur forward.
                val fidFormat = idFormat
                if (this.renderBodyUntil(columns, mCur, fNoVertBox, Condition { if(fidFormat==3) MAgentApp.nop();  (fidFormat == idFormat && condition.test())  })) {
                    // A rendered group gets a closing horizontal line and a spare row, and the
                    // groups after it may then draw vertical lines.
                    if (mfPrintBoxes) lineHorizontalAt(mLine, mLeft, mRight)
                    mLine++
                    fNoVertBox = false
                }
            } while (!mCur.isAfterLast)
        }
    }

    companion object {

        // "NazevPolozky:JmenoPolozkyCursoru:typ:sirka:skipping;"
        internal val documentDescriptor =
            "Doklad:_row1:string:6:1;Zákazník:_row2:string:-1000:1::EOL;Základ:_VoVAT:money:6:1:D;S daní:_WithVAT:money:6:1:D;Datum:_row3:string:8:1:R;"
        internal val cashDescriptor =
            "Doklad:_row1:string:6:1;Zákazník:_row2:string:-1000:1::EOL;Celkem:_WithVAT:money:6:1:D;Datum:_row3:string:8:1:R;"
    }

}
