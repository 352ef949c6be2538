/*
 * Prints a stock's item rows as plain text through Print2Text. initData sets output flags,
 * renderTitle writes up to two header rows from the arguments, and renderBody queries the table
 * and filter named in the arguments and prints them with a column descriptor.
 */
package cz.zalnevia.magent.stock

import android.os.Bundle
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.print.Print2Text

class PrintStockDetail2Text(var mArgs: Bundle) : Print2Text() {
    override fun initData() {
        mfPrintBoxes = true
        mfEmitFfAtEndOfPage = true
        mfStripCrlf = true
        // On a fiscal printer, the form feed at each page end is dropped. The whole document is
        // wrapped in a prefix and a form-feed suffix instead.
        if (mfFiscalPrinter) {
            mfEmitFfAtEndOfPage = false
            mDocumentPrefix = "\u001bn"
            mDocumentSuffix = "\u000C"
        }
    }

    override fun renderTitle() {
        print(0, 0, mArgs.getString("ARG_Header"))
        printR(1000, 0, mArgs.getString("ARG_Header2"))
        val line2 = mArgs.getString("ARG_HeaderRow2")
        // The line advances for the second row only when that row is present.
        if (!isnull(line2)) {
            mLine++
            print(0, 0, line2)
        }
        mLine++
    }

    override fun renderBody() {
        super.renderBody()
        // The table name and where clause from the arguments are placed directly into the SQL. A
        // null cursor ends rendering before the closing line.
        val cr = Db.getCursor("select p.IDProduct,p.Name,d.StockPcs,p.Packaging\n" +
                "from ${mArgs.getString("ARG_Table")} d\n" +
                "inner join tblProduct p on p.IDProduct=d.IDProduct\n" +
                "where ${mArgs.getString("ARG_Where")}") ?: return
        renderBody(
                "ID:IDProduct:string:5:1;Název zboží:Name:string:-1000:1::EOL;Mn:StockPcs:double:6:1:D;Bal:Packaging:string:4:1;",
                cr)
        cr.close()
        if (mfPrintBoxes) lineHorizontalAndNextLine()
    }
}
