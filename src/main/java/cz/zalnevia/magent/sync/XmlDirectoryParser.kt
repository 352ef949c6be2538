/*
 * Reads a server's XML listing of directories and files into a SyncDirectory snapshot. parse walks
 * the document and hands each top-level element to parseTag. parseTag records a directory or file
 * entry and then recurses into the element's children until it reaches that element's own end tag.
 * It passes down the joined path and the inherited ReadOnly and DeleteAfter values. Any error
 * stops the walk, is stored in mException and makes parse return false.
 */
package cz.zalnevia.magent.sync

import android.util.Xml

import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.ifnull

import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

    class XmlDirectoryParser @Throws(IOException::class, XmlPullParserException::class) constructor(internal var mSnapshot: SyncDirectory) : XmlParser() {

        //////////////// XML PARSING CODE //////////////////////////////////
        internal var mException: Exception? = null
        /**
         * One pull parser per instance, given new input by setInput on every parse call, so an
         * instance handles one stream at a time.
         */
        internal var mParser: XmlPullParser = Xml.newPullParser()

        override fun parse(input: InputStream): Boolean {
            try {
                mParser.setInput(InputStreamReader(input))
                var eventType: Int

                // parseTag consumes everything up to the matching end tag, so this loop only sees
                // top-level elements.
                do {
                    eventType = mParser.next()
                    if (eventType == XmlPullParser.START_TAG)
                        // Top-level elements start with no parent path, not read-only, and
                        // deleteAfter 14.
                        parseTag("", false, 14)
                } while (XmlPullParser.END_DOCUMENT != eventType)

            } catch (e: Exception) {
                // This includes a NullPointerException from parseTag when a file element has no DM
                // attribute. Callers read mException for the cause.
                mException = e
                return false
            }
            return true
        }

        @Throws(Exception::class)
        protected fun parseTag(path: String?, fReadOnly: Boolean, deleteAfter: Int) {

            var parsedPath: String? = null
            var parsedSize: String? = null
            var parsedDm: String? = null
            var parsedReadOnly: String? = null
            var parsedDeleteAfter: String? = null

            val tag = mParser.name

            if (tag == "directory") {
                parsedPath = mParser.getAttributeValue(null, "Name")
                if (!path.isnull()) {
                    // Paths use backslash separators: a parent path A and Name b give A\b.
                    parsedPath = path + "\\" + parsedPath
                }
                parsedReadOnly = mParser.getAttributeValue(null, "ReadOnly")
                parsedDeleteAfter = mParser.getAttributeValue(null, "DeleteAfter")
                // A missing DeleteAfter or ReadOnly is inherited from the parent; an unparsable
                // DeleteAfter becomes 14.
                val i_deleteAfter = if (parsedDeleteAfter == null) deleteAfter else Utils.parseInt(parsedDeleteAfter).ifnull(14)
                // Boolean.valueOf is true only for "true" in any case.
                val f_readOnly = if (parsedReadOnly == null) fReadOnly else java.lang.Boolean.valueOf(parsedReadOnly)
                // Each directory is recorded before its children, so entries reach the snapshot in
                // document order.
                mSnapshot.addServerDirectory(parsedPath!!, f_readOnly, i_deleteAfter)
            } else if (tag == "file") {
                parsedPath = mParser.getAttributeValue(null, "Name")
                if (!path.isnull()) {
                    parsedPath = path + "\\" + parsedPath
                }
                parsedSize = mParser.getAttributeValue(null, "Size")
                // DM is required. A missing value fails at the !! below and aborts the whole
                // parse.
                parsedDm = mParser.getAttributeValue(null, "DM")
                parsedReadOnly = mParser.getAttributeValue(null, "ReadOnly")
                val size = Utils.parseInt(parsedSize).ifnull()
                val f_readOnly = if (parsedReadOnly == null) fReadOnly else java.lang.Boolean.valueOf(parsedReadOnly)
                mSnapshot.addServerFile(parsedPath!!, parsedDm!!, size, f_readOnly)
            }
            var eventType: Int = 0

            // Nested calls consume their own end tags, so the first END_TAG seen here closes this
            // element. END_DOCUMENT also stops the loop.
            do {
                eventType = mParser.next()

                if (eventType == XmlPullParser.START_TAG)
                    // Children inherit ReadOnly and DeleteAfter unless this element sets them;
                    // a non-numeric DeleteAfter becomes 14, as for the directory itself.
                    parseTag(parsedPath,
                            if (parsedReadOnly == null)
                                fReadOnly
                            else
                                java.lang.Boolean.valueOf(parsedReadOnly),
                            if (parsedDeleteAfter == null)
                                deleteAfter
                            else
                                Utils.parseInt(parsedDeleteAfter).ifnull(14))
                else if (eventType == XmlPullParser.TEXT) {
                    val content = mParser.text
                }

            } while (XmlPullParser.END_TAG != eventType && XmlPullParser.END_DOCUMENT != eventType)
        }
    }
