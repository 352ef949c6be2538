/*
 * Reads files packaged in the app's assets as text or bytes, or copies them to a file. The
 * companion functions log an IOException and return null or false. The instance method logs any
 * exception and returns the text read up to that point.
 */
package cz.zalnevia.magent.asset

import android.content.Context

import cz.zalnevia.magent.core.LOG

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset

class AssetHelper {

    companion object {
        fun getAsString(ctx: Context, assetName: String) : StringBuilder? {
            try {
                var line: String?
                val istrm = ctx.assets.open(assetName)
                val isp = InputStreamReader(istrm, "utf-8")
                val br = BufferedReader(isp)
                // available() only sets the starting capacity; the builder grows as needed.
                val sb = StringBuilder(istrm.available())
                line = br.readLine()
                while (line != null) {
                    // Every line ends with "\n", so CRLF becomes LF and a final newline is added
                    // even when the asset has none.
                    sb.append(line).append("\n")
                    line = br.readLine()
                }
                br.close()
                return sb
            } catch (e: IOException) {
                LOG.e(AssetHelper::class.java, e)
                return null
            }
        }
        fun getAsByteArray(ctx: Context, assetName: String) : ByteArray? {
            try {
                val istrm = ctx.assets.open(assetName)
                // The whole asset is held in memory at once.
                val buffer = istrm.readBytes()
                istrm.close()
                return buffer
            } catch (e: IOException) {
                LOG.e(AssetHelper::class.java, e)
                return null
            }
        }
        fun copyToFile(ctx: Context, assetName: String, fileDest: File) : Boolean {
            try {
                val istrm = ctx.assets.open(assetName)
                // FileOutputStream replaces the content of any existing file at fileDest.
                val ostrm = FileOutputStream(fileDest)
                istrm.copyTo(ostrm)
                ostrm.close()
                istrm.close()
                return true
            } catch (e: IOException) {
                LOG.e(AssetHelper::class.java, e)
                return false
            }
        }
    }

    fun getAssetAsStringBuilder(ctx: Context, name: String,  encoding: Charset?) : StringBuilder {
        val sb: StringBuilder = StringBuilder()
        // A null encoding falls back to UTF-8.
        val enc: Charset = encoding ?: Charset.forName("utf-8");
        try {
            val istrm = InputStreamReader(ctx.assets.open(name), enc)
            val buffer = CharArray(8192)
            var charsRead =  istrm.read(buffer, 0, buffer.size)
            // read returns -1 at end of stream, which ends the loop.
            while (charsRead > 0) {
                sb.append(String(buffer, 0, charsRead))
                charsRead = istrm.read(buffer, 0, buffer.size)
            }
            istrm.close()
        } catch (e: Exception) {
            LOG.e(this, e)
        }
        // On failure the partial text is returned, never null.
        return sb
    }
}
