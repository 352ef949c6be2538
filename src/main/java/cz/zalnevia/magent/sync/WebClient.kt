/*
 * Performs an HTTPS GET and streams the response body straight into an XmlParser, returning
 * whether the parser succeeded. If the response cannot be opened, the exception goes to the
 * caller. A parse failure is logged and reported as false. In both cases the connection is
 * disconnected.
 */
package cz.zalnevia.magent.sync

import cz.zalnevia.magent.core.LOG

import java.io.BufferedInputStream
import java.net.URL

import javax.net.ssl.HttpsURLConnection

object WebClient {

    @Throws(Exception::class)
    fun executeGet(
        strUrl: String,
        readTimeoutSeconds: Int,
        parser: XmlParser
    ): Boolean {
        val url = URL(strUrl)
        // The cast requires an https URL; any other scheme fails here with ClassCastException.
        val conn = url.openConnection() as HttpsURLConnection

        val connectTimeout = conn.connectTimeout
        conn.connectTimeout = 4200
        val readTimeout = conn.readTimeout
        // The read timeout is given in seconds, so 30 becomes 30000 ms. The connect timeout is
        // fixed at 4200 ms.
        conn.readTimeout = readTimeoutSeconds * 1000

        conn.doInput = true
        conn.requestMethod = "GET"

        var fSuccess = false
        val bufstream = try {
            BufferedInputStream(conn.inputStream)
        } catch (e: Exception) {
            conn.disconnect()
            throw e
        }
        try {
            val contType = conn.getHeaderField("Content-Type")
            val contLength = conn.getHeaderField("Content-Length")

            fSuccess = parser.parse(bufstream)
        } catch (e: Exception) {
            LOG.e(this, e)
            // The finally block still runs before this return, closing the stream and
            // disconnecting.
            return false
        }
        finally {
            bufstream.close()
            conn.disconnect()
        }
        return fSuccess
    }
}
