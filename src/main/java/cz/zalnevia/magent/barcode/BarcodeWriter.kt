/*
 * Turns text into barcode bitmaps with ZXing and saves those bitmaps as PNG, either to a file or
 * as a Base64 string. The EAN-13 and QR entry points each fill an EnumMap of encode hints and hand
 * it to encodeStringToBitmap, which encodes to a BitMatrix and paints it black and white. The
 * resulting Bitmap can then go to either PNG writer, and no state is kept between calls.
 */
package cz.zalnevia.magent.barcode

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.EnumMap

object BarcodeWriter {

    /**
     * The EAN-13 format takes 12 or 13 digits, and ZXing throws WriterException for content it
     * cannot encode this way.
     */
    @Throws(WriterException::class)
    fun encodeStringToEan13Bitmap(content: String, bitmapWidth: Int, bitmapHeight: Int): Bitmap {
        return encodeStringToBitmap(content, BarcodeFormat.EAN_13, bitmapWidth, bitmapHeight) {
                hints -> hints[EncodeHintType.CHARACTER_SET] = StandardCharsets.UTF_8.toString()
        }
    }

    @Throws(WriterException::class)
    fun encodeStringToQRCodeBitmap(content: String, bitmapWidth: Int, bitmapHeight: Int): Bitmap {
        return encodeStringToBitmap(content, BarcodeFormat.QR_CODE, bitmapWidth, bitmapHeight) {
            hints ->
                hints[EncodeHintType.CHARACTER_SET] = StandardCharsets.UTF_8.toString()
                // Level L is the lowest error correction, so the same content fits in the smallest
                // QR symbol.
                hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.L
                // A margin of 0 leaves out the quiet zone, so the bitmap ends at the edge of the
                // symbol.
                hints[EncodeHintType.MARGIN] = 0
        }
    }

    @Throws(WriterException::class)
    fun encodeStringToBitmap(content: String,
                             format: BarcodeFormat,
                             bitmapWidth: Int,
                             bitmapHeight: Int,
                             hintConfig: (hints: EnumMap<EncodeHintType, Any>) -> Unit
    ): Bitmap
    {
        // The caller's lambda fills this map before encoding, so its hints decide charset, error
        // correction and margin.
        val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
        hintConfig(hints)
        val bitMatrix = MultiFormatWriter().encode(
            content,
            format,
            bitmapWidth,
            bitmapHeight,
            hints)
        // The bitmap is sized from the matrix and not from the requested width and height, because
        // ZXing may return a larger matrix than requested.
        val matrixWidth = bitMatrix.width
        val matrixHeight = bitMatrix.height
        val pixels = IntArray(matrixWidth * matrixHeight)
        for (y in 0 until matrixHeight) {
            // Pixels are stored row-major, so in a 21-wide matrix the module at x=3, y=2 lands at
            // index 2*21+3 = 45.
            val offset = y * matrixWidth
            for (x in 0 until matrixWidth) {
                pixels[offset + x] = if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888)
        // The stride equals matrixWidth because each row in the array is exactly one matrix row
        // long.
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight)
        return bitmap
    }

    @Throws(IOException::class)
    fun writeBitmapToPNGFile(bitmap: Bitmap, file: File) {
        // use closes the stream even when compress or flush throws, and the IOException is passed
        // on to the caller.
        FileOutputStream(file).use { outputStream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream)
            outputStream.flush()
        }
    }

    fun writeBitmapToBase64(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        // Base64.DEFAULT breaks the output into lines, so the string contains newline characters.
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }
}
