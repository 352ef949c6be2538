/*
 * Parses UTF-8 XML from a string, file or stream into the XmlNode tree held in mDocument, adding
 * each top-level element as a child of that root. The string and file overloads feed the stream
 * overload, which subclasses may override. Only the string overload catches exceptions, logging
 * them and returning false.
 */
package cz.zalnevia.magent.sync

import android.util.Xml
import cz.zalnevia.magent.core.LOG
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

open class XmlParser( var mDocument:XmlNode = XmlNode() ) {

    fun parse(string: String): Boolean {
        return try {
            parse(ByteArrayInputStream(string.toByteArray(Charset.forName("UTF-8"))))
        } catch (e : Exception) {
            LOG.e(this, e)
            false
        }
    }

    fun parse( file : File ) : Boolean {
        val inp = FileInputStream(file)
        val bis = BufferedInputStream(inp)
        // use closes the buffered stream, and with it the file stream, even when parsing throws.
        return bis.use { parse(it) }
    }

    open fun parse( input : InputStream ) : Boolean {
        val parser = Xml.newPullParser()
        parser.setInput(InputStreamReader(input, "UTF-8"))

        while(true) {
            when(parser.next()) {
                // Each XmlNode constructor consumes its element through its end tag, so this loop
                // sees only top-level events until END_DOCUMENT.
                XmlPullParser.START_TAG    -> { mDocument.mChilds.add(XmlNode(mDocument, parser)) }
                XmlPullParser.TEXT         -> { mDocument.mText = parser.text }
                XmlPullParser.END_DOCUMENT -> { break }
            }
        }
        return true
    }

    companion object {
        fun fileInputStreamWithoutBom( file: File ) : InputStream {
            val inputStream = FileInputStream(file)
            val buff = ByteArray(8)

            // Read the first 3 bytes
            inputStream.read(buff, 0, 3)

            // With a UTF-8 byte order mark, the stream is returned positioned just past it;
            // otherwise it is closed and the file is reopened from the start.
            if (buff[0] == 0xEF.toByte() && buff[1] == 0xBB.toByte() && buff[2] == 0xBF.toByte()) {
                // Input stream contains byte order mark, so skip the first three bytes
                return inputStream
            } else {
                inputStream.close()
            }
            return FileInputStream(file) // reopen the file
        }
    }
}
