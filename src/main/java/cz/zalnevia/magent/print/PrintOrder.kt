/*
 * Lays out an order's items as price labels on PDF pages for the Android print framework. onLayout
 * counts labels from mCursor, at least one per row and otherwise its _text2 quantity, and reports
 * the page count. onWrite then draws the pages in order through drawPage. drawPage carries
 * mCursorPosition and mItemPosition from one page to the next, so onWrite resets both before page
 * 0. Each label gets a coloured name band, a price with the default currency, the _text0 text, and
 * an EAN-13 barcode when _text3 is present.
 */
package cz.zalnevia.magent.print

import android.content.Context
import android.database.Cursor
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

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.getDouble
import cz.zalnevia.magent.getIntOrThrow
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.barcode.BarcodeWriter
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.printlabels.mmToPt

import java.io.FileOutputStream
import java.io.IOException

import kotlin.math.ceil

/**
 * mCursor has to be assigned before onLayout; while it is null, no labels are counted and layout
 * fails.
 */
class PrintOrder(con:Context, idOrder:String, idClient:String?):PrintDocumentAdapter()
{
    var mContext:Context
    var mIdOrder:String
    var mIdClient:String?
    var mCursor:Cursor? = null
    /**
     * Created anew in each onLayout, then closed and cleared at the end of onWrite. onWrite
     * rebuilds it from mAttributes when it runs again without a new layout.
     */
    var mPdfDocument:PrintedPdfDocument? = null
    var mWrittenPagesArray = ArrayList<PageRange>()
    var mTotalItems = 0
    var mTotalPages = 0
    /**
     * Index of the cursor row that the next label comes from, kept across drawPage calls.
     */
    var mCursorPosition = 0
    /**
     * Labels of the current row still to draw. Zero or less means the next label reloads the row's
     * _text2 quantity.
     */
    var mItemPosition = 0
    /**
     * Last layout attributes, kept so onWrite can recreate the document.
     */
    private var mAttributes:PrintAttributes? = null

    init
    {
        mContext = con
        mIdOrder = idOrder
        mIdClient = idClient
    }

    override fun onLayout(oldAttributes:PrintAttributes?, newAttributes:PrintAttributes, cancellationSignal:CancellationSignal?, callback:LayoutResultCallback, extras:Bundle?)
    {
        mPdfDocument = PrintedPdfDocument(mContext, newAttributes)
        mAttributes = newAttributes

        if (cancellationSignal !=  null && cancellationSignal.isCanceled)
        {
            callback.onLayoutCancelled()
            return
        }

        // Each page holds 18 labels (6 rows × 3 columns). For example, 37 labels give ceil(37
        // / 18.0) = 3 pages, and 0 rows makes the layout fail.
        mTotalItems = 0
        // maxOf(…, 1) counts a row with a quantity of zero or less as one label. This matches
        // drawPage, which draws one label for such a row before moving on.
        mCursor?.let { c -> if (c.moveToFirst()) do { mTotalItems += maxOf(c.getIntOrThrow("_text2"), 1) } while (c.moveToNext()) }
        mTotalPages = ceil(mTotalItems / 18.0).toInt()
        if (mTotalPages > 0)
        {
            val docInfo = PrintDocumentInfo.Builder("Order" + mIdOrder + ".pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(mTotalPages)
                .build()
            // Passing true tells the framework that the layout changed, so it asks for the pages
            // to be written again.
            callback.onLayoutFinished(docInfo, true)
        }
        else callback.onLayoutFailed("Page count calculation failed.")
    }

    override fun onWrite(pageRanges:Array<PageRange>, destination:ParcelFileDescriptor, cancellationSignal:CancellationSignal, callback:WriteResultCallback)
    {
        // drawPage continues from these positions, so resetting them makes page 0 start at the
        // first cursor row.
        mCursorPosition = 0
        mItemPosition   = 0
        val attrs = mAttributes
        if (mPdfDocument == null && attrs != null) mPdfDocument = PrintedPdfDocument(mContext, attrs)

        for (i in 0 until mTotalPages)
        {
            if (containsPage(pageRanges, i))
            {
                // If no document exists, the page is skipped.
                val page = mPdfDocument?.startPage(i) ?: continue
                if (cancellationSignal.isCanceled)
                {
                    callback.onWriteCancelled()
                    mPdfDocument?.close()
                    mPdfDocument = null
                    return
                }

                // Pages are drawn in ascending order, so each continues where the previous one
                // stopped in the cursor.
                drawPage(page)
                mPdfDocument?.finishPage(page)
            }
        }

        try
        {
            mPdfDocument?.writeTo(FileOutputStream(destination.fileDescriptor))
        }
        catch (e:IOException)
        {
            callback.onWriteFailed(e.toString())
            return
        }
        finally
        {
            // finally closes the document after both success and IOException, so the next onWrite
            // builds a fresh one.
            mPdfDocument?.close()
            mPdfDocument = null
        }

        val writtenPages = mWrittenPagesArray.size

        callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
    }

    private fun containsPage(pageRanges:Array<PageRange>, page:Int):Boolean
    {
        return true
    }

    private fun drawPage(page:PdfDocument.Page)
    {
        val canvas  = page.canvas
        // Grid geometry in points: a 70×45 mm cell per label, a 13 mm top offset, and 8 mm trimmed
        // from each cell's right side. For example, column 1 spans x 70–132 mm.
        val top     = 13.mmToPt()
        val left    = 0.mmToPt()
        val right   = 8.mmToPt()
        val cellX   = 70.mmToPt()
        val cellY   = 45.mmToPt()
        var xPos:Float
        var yPos:Float
        var xEnd:Float
        var yEnd:Float

        val paint = Paint()
        val curr = DaoCurrency.getDefaultCurrency()

        if (mCursor != null)
        {
            // Six rows by three columns are filled row by row. When the cursor runs out, the rest
            // of the page stays blank.
            for (ir in 0..5)
            {
                for (ic in 0..2)
                {
                    if (!mCursor!!.moveToPosition(mCursorPosition)) return

                    if (mItemPosition <= 0)
                        mItemPosition = mCursor!!.getIntOrThrow("_text2")// quantity

                    val txt1 = arrayOf<String?>(mCursor!!.getString("_text1"))    // product name
                    val txt0 = mCursor!!.getString("_text0")
                    val ean  = mCursor!!.getString("_text3")                      // ean13
                    val prc  = mCursor!!.getDouble("EUPrice")
                    // For example, row 2 starts at 13 + 2×45 = 103 mm.
                    yPos = top + (ir*cellY)

                    // The name band spans 0–14 mm below the cell top and the price band 14–21 mm.
                    paint.color = 0x80FFA000.toInt()
                    xEnd = ((ic+1)*cellX) - right
                    xPos = (ic*cellX) + left
                    canvas.drawRect(xPos, yPos, xEnd, yPos + 14.mmToPt(), paint)
                    paint.color = 0x80CCCCCC.toInt()
                    canvas.drawRect(xPos, yPos + 14.mmToPt(), xEnd, yPos + 21.mmToPt(), paint)

                    paint.textSize = 12f
                    paint.color = Color.BLACK
                    paint.textAlign = Paint.Align.LEFT

                    val tb = TextBox(paint)
                    // The name is wrapped into the cell width minus 2 mm and a height of 14 mm,
                    // inset 3 mm from the left and 1 mm from the top.
                    tb.prepare(ifnull(*txt1), ((xEnd-xPos) - 2.mmToPt()).toInt(), 14.mmToPt().toInt())
                    tb.draw(canvas, (xPos + 3.mmToPt()).toInt(), (yPos + 1.mmToPt()).toInt())
                    paint.textSize = 15f
                    // Price on a 19 mm baseline inside the price band, followed by ",-" and the
                    // currency.
                    canvas.drawText(Str.fmtDoubleUI0(prc) + ",-" + curr, xPos + 3.mmToPt(), yPos + 19.mmToPt(), paint)
                    paint.textSize = 11f
                    paint.textAlign = Paint.Align.RIGHT
                    paint.color = Color.DKGRAY
                    // _text0 is right-aligned 2 pt in from the cell's right edge, on the same
                    // baseline as the price.
                    canvas.drawText(ifnull(txt0), xEnd - 2f, yPos + 19.mmToPt(), paint)

                    // Kresli barkod
                    if (ean != null)
                    {
                        try
                        {
                            // The barcode spans the cell width, 7 mm high from 22 mm. An encoding
                            // exception skips only the bars, and the digits are still printed at
                            // 33 mm.
                            val bi = BarcodeWriter.encodeStringToEan13Bitmap(ean, (xEnd-xPos).toInt(), 7.mmToPt().toInt())
                            canvas.drawBitmap(bi, xPos, yPos + 22.mmToPt(), paint)
                        }
                        catch (e:Exception)
                        {
                        }
                        paint.textAlign = Paint.Align.CENTER
                        paint.textSize = 11f
                        paint.color = Color.BLACK
                        canvas.drawText(ean, (xPos + xEnd) / 2f, yPos + 33.mmToPt(), paint)
                    }

                    // Each call uses one label. For example, a quantity of 3 draws three identical
                    // labels before the cursor moves to the next row.
                    if (--mItemPosition <= 0)
                        ++mCursorPosition
                }
            }
        }
    }
    companion object
    {
        fun print(activity:AppCompatActivity, idOrder:String, idClient:String?)
        {
            val printMgr = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        }
    }
}
