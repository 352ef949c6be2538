/*
 * Keeps a table of products with piece counts and prints them as price labels through the Android
 * print framework, 18 labels per PDF page. QC reads the label rows joined to product data and also
 * serves as the product picker's callback, so picking a product writes its piece count into
 * tblLabelPrint. The fragment menu either clears all rows or hands a DocumentAdapter to
 * PrintManager. The framework calls onLayout, which sizes the job from the summed piece count, and
 * then onWrite, which walks the fragment's cursor and repeats each product as many times as its
 * count. The cursor and item positions live in adapter fields and carry across drawPage calls, so
 * pages must be drawn in ascending order.
 */
package cz.zalnevia.magent.printlabels

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.print.pdf.PrintedPdfDocument
import android.text.InputType
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.R
import cz.zalnevia.magent.Tbl
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.barcode.BarcodeWriter
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.getDouble
import cz.zalnevia.magent.getIntOrThrow
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.getStringNotNull
import cz.zalnevia.magent.print.TextBox
import cz.zalnevia.magent.product.FragmentProductSelect
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.runBlockingOnWriter

import java.io.FileOutputStream
import java.io.IOException

/**
 * Converts millimetres to PDF points (72 per inch), e.g. 70 mm gives 70*72/25.4 ≈ 198.4 pt.
 */
fun Int.mmToPt(): Float {
    return this * 72.0f / 25.4f
}

class FragmentLabelPrint : FragmentListView<FragmentLabelPrint.QC>() {
    init {
        mCommands = intArrayOf(
            R.id.MA_ID_BATCHEDIT,
            R.id.MA_ID_GENERATE,
            R.id.MA_ID_DELETE
        )
        mCtxAppendEditor = FragmentProductSelect::class.java
        mPersistentKey = "fragment_label_print"
        mTitle = "Tisk štítků"
    }

    var mIfc: FragmentProductSelect.ProductSelectInterface? = null

    override var mDataClass = QC::class.java

    companion object {
        // Creates the label print table and registers it
        fun createTables(dbSqlite: SQLiteDatabase) {
            // The DDL runs inside runBlockingOnWriter, and IF NOT EXISTS leaves an existing table
            // and its rows intact on repeated calls.
            runBlockingOnWriter {
                dbSqlite.execSQL("CREATE TABLE if not exists tblLabelPrint (\nsqlite_rowid integer primary key not null,\nROWID uniqueidentifier not null,\nSYNCSTAT char(1) default 'N' not null,\nROWSTAT char(1) default 'N' not null,\nAID char(6) not null,\nUID char(6) not null,\nDC datetime default(datetime('now')) not null,\nDM datetime default(datetime('now')) not null,\nIDProduct char(15) not null,\nPcs int not null)")
            }
            Tbl.registerTable(dbSqlite, "LBLP", "tblLabelPrint")
        }
    }

    class QC: MAQueryController<DaoLiveData>(), FragmentProductSelect.ProductSelectInterface {
        override var psiInputType = InputType.TYPE_CLASS_NUMBER
        override var psiTitle: String? = "Vyberte produkty"
        override var psiShowButtons = true
        override val psiForeignTableJoin = "join tblLabelPrint ext on ext.Pcs is not null"
        override var mTable = "tblLabelPrint"
        override var mSearchByDescriptor = "ID Produktu:p.IDProduct;Název:p.Name;Poznámka:p.Comment;Zkratka:p.NickName;EAN:p.Code"
        override val mOrderByDescriptor = "Název:p.Name,p.IDProduct:substr(p.Name,1,1):substr(p.Name,1,1):asc;ID Produktu:p.IDProduct,p.Name:p.IDProduct:p.IDProduct;"
        /**
         * Columns use the generic aliases _text0 to _text3, which drawPage reads by name: product
         * id, name, piece count and EAN code. The left join keeps label rows whose product is
         * missing from tblProduct, with null product columns.
         */
        override val mQuery = "select lp.sqlite_rowid as _id,p.EUPrice as EUPrice,\n" +
                "lp.IDProduct as _text0,\n" +
                "p.Name as _text1,\n" +
                "lp.Pcs as _text2,\n" +
                "p.Code as _text3\n" +
                "from tblLabelPrint lp\n" +
                "left join tblProduct p on p.IDProduct=lp.IDProduct\n"

        /**
         * Makes this controller the ifc of the shared ProductSelectViewModel, so the product
         * select screen calls psiSetValue and psiGetValue on it; each new QC replaces the previous
         * one.
         */
        init {
            FragmentBase.globalViewModelProvider.get(FragmentProductSelect.ProductSelectViewModel::class.java)
                .ifc = this
        }

        /**
         * Called by doDelete only after the user confirms; the fragment reloads its list
         * afterwards.
         */
        fun deleteAll() {
            Db.delete(mTable, "")
        }

        /**
         * Update first, insert only when no row matched. Example: setting 3 for a new product
         * updates 0 rows, so IDProduct is added to the same ContentValues and a row with Pcs=3 is
         * inserted; setting 5 later updates that row and skips the insert.
         */
        override fun psiSetValue(idProduct: String, value: Double) {
            val cv = ContentValues()
            cv.put("Pcs", value)
            if (Db.update("tblLabelPrint", cv, "IDProduct=?", idProduct) == 0) {
                cv.put("IDProduct", idProduct)
                Db.insert("tblLabelPrint", null, cv)
            }
        }

        override fun psiGetValue(idProduct: String): Double {
            return Db.fetchDoubleOrThrow("select Pcs from tblLabelPrint where IDProduct=?", idProduct)
        }

        /**
         * Sum of Pcs over all rows, e.g. counts 3 and 20 give 23. onLayout uses it as the number
         * of labels to print.
         */
        val productCount: Int
            get() = Db.fetchIntOrThrow("select sum(Pcs) from tblLabelPrint")
    }

    /**
     * Print adapter: onLayout builds a fresh PDF and counts pages, then onWrite renders and writes
     * them. drawPage moves through the rows using the position fields.
     */
    inner class DocumentAdapter(var context: Context) : PrintDocumentAdapter() {
        /**
         * Set in onLayout from the chosen print attributes, then closed and cleared when onWrite
         * finishes, fails or is cancelled.
         */
        var mPdfDocument: PrintedPdfDocument? = null
        var mTotalItems = 0
        var mTotalPages = 0
        /**
         * mItemPosition holds the labels still owed for the current row; mCursorPosition is the
         * cursor row being printed.
         */
        var mItemPosition = 0
        var mCursorPosition = 0
        var mWrittenPagesArray = ArrayList<PageRange>()
        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            metadata: Bundle?
        ) {
            // Created before the cancel check, so a cancelled layout still leaves a document
            // object behind.
            mPdfDocument = PrintedPdfDocument(context, newAttributes)

            // Respond to cancellation request
            if (cancellationSignal != null && cancellationSignal.isCanceled) {
                callback.onLayoutCancelled()
                return
            }
            // Eighteen labels per page
            mTotalItems = mData.productCount
            // Ceiling of labels over 18: 23 labels give 23/18.0 ≈ 1.28, which becomes 2 pages. A
            // sum of 0 or less gives 0 pages and a failed layout.
            mTotalPages = Math.ceil(mTotalItems / 18.0).toInt()
            if (mTotalPages > 0) {
                // Create a PrintDocumentInfo object providing information about the
                // name, type, and page count of the PDF output.
                val info = PrintDocumentInfo.Builder("print_output.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(mTotalPages)
                    .build()

                // Content layout reflow complete.
                callback.onLayoutFinished(info, true)
            } else {
                // Otherwise report an error to the print framework.
                callback.onLayoutFailed("Page count calculation failed.")
            }
        }

        override fun onWrite(
            pages: Array<PageRange>,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal,
            callback: WriteResultCallback
        ) {
            // Reset so each write starts at the first cursor row; drawPage relies on these fields
            // being advanced page by page in order.
            mCursorPosition = 0
            mItemPosition = 0
            // Iterate over each page of the document,
            // check if it's in the output range.
            for (i in 0 until mTotalPages) {
                // Check to see if this page is in the output range.
                if (containsPage(pages, i)) {
                    if (mPdfDocument != null) {
                        val page = mPdfDocument!!.startPage(i)
                        if (page != null) {
                            // Check for cancellation.
                            if (cancellationSignal.isCanceled) {
                                callback.onWriteCancelled()
                                mPdfDocument!!.close()
                                mPdfDocument = null
                                return
                            } else {
                                // Draw page content for printing.
                                drawPage(page)
                            }
                            // Rendering is complete, so page can be finalized.
                            mPdfDocument!!.finishPage(page)
                        }
                    }
                }
            }
            // Write PDF document to file.
            try {
                // The finally block closes and clears the document whether the write succeeds or
                // throws IOException.
                if (mPdfDocument != null) mPdfDocument!!.writeTo(FileOutputStream(destination.fileDescriptor))
            } catch (e: IOException) {
                callback.onWriteFailed(e.toString())
                return
            } finally {
                if (mPdfDocument != null) mPdfDocument!!.close()
                mPdfDocument = null
            }
            // Reports every page as written, in line with containsPage.
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }

        /**
         * Returns true for any page, so onWrite renders every page whatever ranges the framework
         * requested.
         */
        private fun containsPage(pageRanges: Array<PageRange>, page: Int): Boolean {
            return true
        }

        /**
         * Lays out a 3×6 grid of cells 70 mm wide and 45 mm tall, starting 13 mm from the top,
         * with an 8 mm gap on each cell's right. Each cell has an orange band (0–14 mm) holding
         * the name and a grey band (14–21 mm) with the price on the left and the product id on the
         * right at 19 mm. The barcode sits at 22–29 mm and the EAN digits at 33 mm. Example: col 2
         * starts at 140 mm ≈ 396.9 pt and ends at 202 mm.
         */
        private fun drawPage(page: PdfDocument.Page) {
            val canvas = page.canvas
            val leftMargin = 0.mmToPt()
            val topMargin = 13.mmToPt()
            val rightMargin = 8.mmToPt()
            val colWidth = 70.mmToPt()
            val rowHeight = 45.mmToPt()
            val paint = Paint()
            val defaultCurrency = DaoCurrency.getDefaultCurrency()
            val cursor = mData.mCursor
            // Uses the fragment's list cursor, so labels follow the list's current search and sort
            // order. The row 0..5 and col 0..2 loops give the 18 cells.
            if (cursor != null) for (row in 0..5) {
                for (col in 0..2) {
                    // Rows with no pieces produce no label, so they are passed over here
                    while (mItemPosition <= 0 && cursor.moveToPosition(mCursorPosition) &&
                        cursor.getIntOrThrow("_text2") <= 0
                    ) ++mCursorPosition
                    // Once the cursor runs past its last row, the remaining cells on the page stay
                    // blank.
                    if (cursor.moveToPosition(mCursorPosition)) {
                        // Each product is repeated as many times as its piece count
                        if (mItemPosition <= 0) mItemPosition = cursor.getIntOrThrow("_text2")
                        val prodName = cursor.getStringNotNull("_text1")
                        val prodCode = cursor.getStringNotNull("_text0")
                        val ean13 = cursor.getString("_text3")
                        val price = cursor.getDouble("EUPrice")
                        val y = topMargin + row * rowHeight
                        paint.color = 0x80ffa000.toInt()
                        canvas.drawRect(
                            leftMargin + col * colWidth.toFloat(),
                            y.toFloat(),
                            leftMargin + (col + 1) * colWidth.toFloat() - rightMargin,
                            y + 14.mmToPt(),
                            paint
                        )
                        paint.color = 0x80cccccc.toInt()
                        canvas.drawRect(
                            leftMargin + col * colWidth.toFloat(),
                            y + 14.mmToPt(),
                            leftMargin + (col + 1) * colWidth.toFloat() - rightMargin,
                            y + 21.mmToPt(),
                            paint
                        )
                        paint.textSize = 12f
                        paint.color = Color.BLACK
                        paint.textAlign = Paint.Align.LEFT
                        val txt = TextBox(paint)
                        val x = leftMargin + col * colWidth.toFloat()
                        val right = leftMargin + (col + 1) * colWidth.toFloat() - rightMargin
                        val width = right - x
                        // TextBox wraps the name to the cell width less 2 mm and at most the 14 mm
                        // band height.
                        txt.prepare(
                            prodName, (width - 2.mmToPt()).toInt(),
                            14.mmToPt().toInt()
                        )
                        txt.draw(canvas, (x + 3.mmToPt()).toInt(), (y + 1.mmToPt()).toInt())
                        paint.textSize = 15f
                        // The price is formatted by Str.fmtDoubleUI0 and followed by ",-" and the
                        // default currency.
                        canvas.drawText(
                            Str.fmtDoubleUI0(price) + ",-" + defaultCurrency,
                            x + 3.mmToPt(),
                            y + 19.mmToPt(),
                            paint
                        )
                        paint.textSize = 11f
                        paint.textAlign = Paint.Align.RIGHT
                        paint.color = Color.DKGRAY
                        canvas.drawText(
                            prodCode, leftMargin + (col + 1) * colWidth - rightMargin - 2f,
                            y + 19.mmToPt(), paint
                        )
                        // The barcode block is drawn only when the product has an EAN code.
                        if (ean13 != null) {
                            try {
                                // An encoding error is caught and ignored, so the label still
                                // prints, without bars but with the EAN digits below.
                                canvas.drawBitmap(
                                    BarcodeWriter
                                        .encodeStringToEan13Bitmap(
                                            ean13,
                                            width.toInt(),
                                            7.mmToPt().toInt()
                                        ),
                                    x, y + 22.mmToPt(), paint
                                )
                            } catch (e: Exception) {
                            }
                            paint.textAlign = Paint.Align.CENTER
                            paint.textSize = 11f
                            paint.color = Color.BLACK
                            canvas.drawText(
                                ean13,
                                (x + right) / 2f, y + 33.mmToPt(), paint
                            )
                        }
                        // Example with Pcs=3: the first cell sets 3 and leaves 2, the next two
                        // cells leave 1 and then 0, and then the cursor moves on. The state
                        // persists into the next page.
                        --mItemPosition
                        if (mItemPosition <= 0) ++mCursorPosition
                    }
                }
            }
        }
    }

    /**
     * Handles delete and generate here; every other item, MA_ID_BATCHEDIT included, goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.MA_ID_DELETE -> doDelete()
            R.id.MA_ID_GENERATE -> doPrint()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun doDelete() {
        ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity(this))
            .setTitle("mAgent")
            .setMessage("Smazat štítky?")
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(android.R.string.yes) { dialog, which ->
                mData.deleteAll()
                // Reloads so the list, and the cursor that drawPage reads, match the cleared
                // table.
                reloadContent(null)
            }
            .create().show()
    }

    private fun doPrint() {
        val activity: AppCompatActivity = getAppCompatActivity(this)
        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // The activity is the adapter's context; PrintManager then drives onLayout and onWrite.
        val printAdapter: PrintDocumentAdapter = DocumentAdapter(activity)
        printManager.print("Label Print Document", printAdapter, null)
    }
}
