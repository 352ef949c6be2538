/*
 * Prints a closure report of documents and cash receipts as text from one cursor. initData sets
 * the page and box flags. On a fiscal printer it replaces page-end form feeds with a prefix and
 * suffix on each document. renderDocument reads the PrintDocuments and PrintCash booleans from
 * mArgs. For each one that is set, it prints a title and then walks the cursor from its first row
 * in groups of the same IDFormat, using the matching descriptor and format filter. Both filters
 * read the row the cursor is on when they run.
 */
package cz.zalnevia.magent.reports

import android.database.Cursor
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.App
import cz.zalnevia.magent.getIntOrThrow
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.print.Print2Text

class PrintClosure2Text(activity: AppCompatActivity, internal var mCursor: Cursor, internal var mArgs: Bundle)
    : Print2Text() {

    //*********************************************************************************************
    internal val mDocumentCondition = {
        idFormat==0 || idFormat==1 || idFormat==2 || idFormat==3
    }
    /**
     * Formats 4 and 5 count as cash, and the lambda above counts 0 to 3 as documents, so rows of
     * any other format fall in neither section.
     */
    internal val mCashCondition = { idFormat==4 || idFormat==5 }

    protected val idFormat get() = mCursor.getIntOrThrow("IDFormat")

    //*********************************************************************************************
    override fun initData() {
        mfPrintBoxes = true
        mfEmitFfAtEndOfPage = true
        mfStripCrlf = true
        if (mfFiscalPrinter) {
            // On a fiscal printer each document is wrapped in mDocumentPrefix and a form-feed
            // suffix instead.
            mfEmitFfAtEndOfPage = false
            mDocumentPrefix = "\u001bn"
            mDocumentSuffix = "\u000C"
        }
    }

    //*********************************************************************************************
    override fun renderDocument() {
        // Documents print before cash, and each section starts again from the first row.
        if (mArgs.getBoolean(PrintDocuments)) {
            renderDocumentTitle()
            renderClosureBody(documentDescriptor, mDocumentCondition)
        }
        if (mArgs.getBoolean(PrintCash)) {
            renderCashTitle()
            renderClosureBody(cashDescriptor, mCashCondition)
        }
    }

    //*********************************************************************************************
    protected fun renderDocumentTitle() {
        print(0, 0, "[",Db.uid," - ", App.getUserName(), "]")
        printR(1000, 0, "[Soupiska dokladů - od:",
            Str.fmtDate(mArgs.getString("ARGS_DateStart")), " do:",
            Str.fmtDate(mArgs.getString("ARGS_DateEnd")), "]")
        // Moves below the title before the body starts.
        ++mLine
    }

    protected fun renderCashTitle() {
        print(0, 0, "[",Db.uid," - ", App.getUserName(), "]")
        printR(1000, 0, "[Pokladní doklady - od:",
            Str.fmtDate(mArgs.getString("ARGS_DateStart")), " do:",
            Str.fmtDate(mArgs.getString("ARGS_DateEnd")), "]")
        ++mLine
    }

    //*********************************************************************************************
    protected fun renderClosureBody(descriptor: String, condition: (() -> Boolean)) {
        val columns = Column.getColumns(descriptor, mCursor, this, condition)
        if (mCursor.moveToFirst()) {
            var fFirst = true
            do {
                // This is the format of the group's first row, taken before rendering moves the
                // cursor. The lambda stays true only while the current row keeps that format and
                // passes the section condition.
                val idFormat = this.idFormat
                if (renderBodyUntil(columns, mCursor, fFirst,
                            {
                                if (idFormat==3) { MAgentApp.nop() }
                                idFormat==this.idFormat && condition() }
                    )) {
                        // Runs only when renderBodyUntil returns true: it draws a separator if
                        // boxes are on, and later groups are no longer marked as first.
                        if (mfPrintBoxes) lineHorizontalAt(mLine, mLeft, mRight)
                        ++mLine; fFirst = false
                    }
            } while (!mCursor.isAfterLast)
        }
    }

    //*********************************************************************************************
    companion object {

        const val PrintCash = "PrintCash"
        const val PrintDocuments = "PrintDocuments"

        //*********************************************************************************************
        internal val documentDescriptor = "Doklad:_text0:string:6:1;Zákazník:_text1:string:-1000:1::EOL;" +
                "Datum:_text2:string:8:1:R;Základ:_VoVAT:money:6:1:D;S daní:_WithVAT:money:6:1:D;"

        /**
         * Same first three columns as the document layout, but a single Celkem column from
         * _WithVAT replaces the base and VAT-inclusive pair.
         */
        internal val cashDescriptor = "Doklad:_text0:string:6:1;Zákazník:_text1:string:-1000:1::EOL;" +
                "Datum:_text2:string:8:1:R;Celkem:_WithVAT:money:6:1:D;"
    }
}
