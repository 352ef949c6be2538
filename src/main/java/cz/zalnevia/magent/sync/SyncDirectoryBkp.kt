/*
 * Keeps one SyncRecord per relative path by merging a recursive walk of the local sync folder with
 * directory and file entries from the server listing. It then decides per record whether to
 * upload, download, expire, or treat the entry as an orphan. Keys start with "." and use
 * backslashes, and getParentPath relies on that form to find parent records. The companion flag
 * sfFilesystemSuportsSetDateTime is set by the timestamp probe and controls whether modification
 * dates are compared or only sizes. mNow is captured once, so every age check in one instance
 * measures against the same moment.
 */
package cz.zalnevia.magent.sync

import androidx.collection.SimpleArrayMap
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.core.CancelException
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.extensions.deleteDirectoryContent
import java.io.File
import java.io.IOException
import java.util.Random
import java.util.TimeZone

/*
* Records of a synchronized directory, keyed by relative path,
* combining the local snapshot with the server listing.
*/

internal class SyncDirectoryBkp(
    internal var mProgressListener: cz.zalnevia.magent.sync.SyncProgressListener
) : SimpleArrayMap<String, cz.zalnevia.magent.sync.SyncDirectoryBkp.SyncRecord>() {

    /**
     * Fixed reference time for isOldFile, taken when the instance is built.
     */
    internal var mNow = cz.zalnevia.magent.sql.SQLiteDateTime.nowDateTime
    /**
     * Its offset is subtracted from local modification times, so the stored client dates can be
     * compared as strings with the server dates.
     */
    internal var mTimeZone = TimeZone.getDefault()

    /**
     * Walks the tree depth-first and recurses into each directory after recording it. Progress
     * restarts for each directory level and passes the index before incrementing, so the first
     * file reports 0 of max.
     */
    @Throws(CancelException::class)
    fun buildLocalSnapshot(syncPath: File) {
        syncPath.listFiles()?.let { list ->
            val max = list.size
            var i_file = 0
            for(file in list){
                addLocalFile(file)
                mProgressListener.updateProgress((i_file++).toLong(), max.toLong())
                if (file.isDirectory) buildLocalSnapshot(file)
            }
        }
    }

    /**
     * Creates and stores an empty record on a miss, so every lookup through here adds the key to
     * the map.
     */
    internal fun getSyncRecord(relativePath: String): cz.zalnevia.magent.sync.SyncDirectoryBkp.SyncRecord {
        return this[relativePath] ?:
                cz.zalnevia.magent.sync.SyncDirectoryBkp.SyncRecord().apply {
                    this.relativePath = relativePath
                    put(relativePath, this)
                }
    }

    fun addLocalFile(file: File) {
        val name = file.name
        if (name == "Pictures") {
            MAgentApp.nop()
        }

        val path = file.path
        var isDeleted = false
        // The file path is assumed to start with the sync root, and the root prefix is cut off.
        val prefixLength = cz.zalnevia.magent.core.TS.EXTERNAL_SYNC_PATH.path.length
        val markLength = cz.zalnevia.magent.sync.SyncDirectoryBkp.DELETED_FILE_MARK.length
        var relativePath = path.substring(prefixLength)
        // Only plain files can carry the deleted mark. For example, "/root/a/b.txt.deleted" maps
        // to the key of "b.txt" with isDeleted set.
        if (!file.isDirectory && name.endsWith(cz.zalnevia.magent.sync.SyncDirectoryBkp.DELETED_FILE_MARK)) {
            relativePath = path.substring(prefixLength, path.length - markLength)
            isDeleted = true
        }
        // For example, "/a/b.txt" becomes ".\a\b.txt".
        relativePath = cz.zalnevia.magent.sync.SyncDirectoryBkp.Companion.normalizeUnixRelativePath(relativePath)
        val record = getSyncRecord(relativePath)
        record.isDeleted = isDeleted
        record.isDirectory = file.isDirectory
        record.isLocalFile = true
        if (!file.isDirectory) {
            record.sizeClient = file.length()
            val time = file.lastModified()
            // In UTC+1 the offset is 3600000 ms, so the stored string is shifted back one hour.
            // setSynchronizedToServer adds the offset back.
            val offset = mTimeZone.getOffset(time)
            record.dateModifiedClient = cz.zalnevia.magent.sql.SQLiteDateTime(time - offset).toISOString()
            if (record.dateModifiedClient != record.dateModifiedServer) {
                MAgentApp.nop()
            }
        } else {
            // Local directories are marked read-only here; a server entry can later overwrite this
            // flag.
            record.isReadOnly = true
        }
    }

    /**
     * Sets only directory attributes; dates and sizes stay untouched.
     */
    fun addServerDirectory(relativePath: String, fReadOnly: Boolean, deleteAfter: Int) {
        val record = getSyncRecord(relativePath)
        record.isReadOnly = fReadOnly
        record.deleteAfter = deleteAfter
    }

    fun addServerFile(relativePath: String, dateModified: String, size: Int, fReadOnly: Boolean) {
        val record = getSyncRecord(relativePath)
        record.dateModifiedServer = dateModified
        record.sizeServer = size.toLong()
        record.isReadOnly = fReadOnly
        record.isLocalFile = false
    }

    /**
     * A record with no parent, or whose parent has no record, counts as being in a read-only
     * directory.
     */
    fun isFileInReadOnlyDirectory(record: cz.zalnevia.magent.sync.SyncDirectoryBkp.SyncRecord): Boolean {
        return record.getParentPath()?.let {
                val parentRecord = this[it]
                return parentRecord?.isReadOnly ?: true
            } ?: true
    }

    /**
     * When timestamps are reliable, the file is uploaded if the server copy is older (ISO strings
     * compare lexicographically), has the same date but a different size, or is unknown to the
     * server. Without reliable timestamps, only absence on the server or a size difference counts.
     */
    val SyncRecord.isFileForSendingToServer: Boolean
        get() {
            if (sfFilesystemSuportsSetDateTime) {
                return !isReadOnly && !isFileInReadOnlyDirectory(this) &&
                        !isDeleted && this.isLocalFile && !isOldFile(this) &&
                        (dateModifiedServer != null && dateModifiedClient!! > dateModifiedServer!!
                                ||
                                dateModifiedServer != null && dateModifiedClient == dateModifiedServer &&
                                sizeClient != sizeServer
                                ||
                                dateModifiedServer == null)
            } else {
                return !isReadOnly && !isFileInReadOnlyDirectory(this) &&
                        !isDeleted && this.isLocalFile && !isOldFile(this) &&
                        (dateModifiedServer == null || sizeClient != sizeServer)
            }
        }

    /**
     * Inherits the value from the nearest read-only ancestor. For example, ".\a\b.txt" with 0
     * under read-only ".\a" set to 30 gives 30. The walk stops at a parent that is missing or not
     * read-only and returns 0.
     */
    internal fun getDeleteAfter(record: cz.zalnevia.magent.sync.SyncDirectoryBkp.SyncRecord): Int {
        if (record.deleteAfter > 0) return record.deleteAfter
        val parentPath = record.getParentPath()
        if (parentPath != null) {
            val parentRecord = this[parentPath]
            if (parentRecord != null && parentRecord.isReadOnly)
                return getDeleteAfter(parentRecord)
        }
        return 0
    }

    fun isOldFile(record: cz.zalnevia.magent.sync.SyncDirectoryBkp.SyncRecord): Boolean {
        val deleteAfter = getDeleteAfter(record)
        // Read-only records never expire, and a deleteAfter of 0 disables the check.
        if (deleteAfter > 0 && !record.isReadOnly) {
            val dateModified = cz.zalnevia.magent.sql.SQLiteDateTime(record.dateModifiedClient)
            // Age in whatever unit dateDiff returns, compared directly against deleteAfter.
            val declined = cz.zalnevia.magent.sql.SQLiteDateTime.dateDiff(mNow, dateModified)
            if (declined >= deleteAfter) {
                return true
            }
        }
        return false
    }

    fun isOrphanInReadOnlyDirectory(record: cz.zalnevia.magent.sync.SyncDirectoryBkp.SyncRecord): Boolean {
        // Something in a read-only area that the server has never listed.
        return (record.isReadOnly || isFileInReadOnlyDirectory(record)) && (record.dateModifiedServer == null)
    }

    /**
     * Mutable holder filled in steps by addLocalFile and by the server methods.
     */
    internal class SyncRecord {

        internal var isLocalFile = false
        internal lateinit var relativePath: String
        internal var dateModifiedServer: String? = null
        internal var dateModifiedClient: String? = null
        internal var sizeServer = 0L
        internal var sizeClient = 0L
        internal var deleteAfter = 0
        internal var isReadOnly = false
        internal var isDeleted = false
        internal var isDirectory = false

        /**
         * Download when there is no local date, when a read-only file differs in size, or, with
         * reliable timestamps, when the server copy is newer.
         */
        val isFileForReceivingFromServer: Boolean
            get() {
                if (sfFilesystemSuportsSetDateTime) {
                    return (dateModifiedClient == null || isReadOnly && sizeClient != sizeServer ||
                                    dateModifiedClient != null && dateModifiedServer != null &&
                                    dateModifiedServer!! > dateModifiedClient!!)
                } else {
                    return (dateModifiedClient == null || isReadOnly && sizeClient != sizeServer)
                }
            }

        /**
         * Turns the key back into a path under the root and reattaches the deleted mark. A key
         * that normalizes outside the root, such as one containing "..", throws.
         */
        internal val localFile: File
            get() {
                val base = cz.zalnevia.magent.core.TS.EXTERNAL_SYNC_PATH
                val file = File(base,
                        relativePath.replace('\\',
                                '/') + if (isDeleted) DELETED_FILE_MARK else "")
                if (!file.absoluteFile.normalize().startsWith(base.absoluteFile.normalize())) {
                    throw cz.zalnevia.magent.sync.SyncService.SyncException("SyncDirectory.localFile outside sync path: " + relativePath)
                }
                return file
            }

        fun isSynchronized(): Boolean {
            return dateModifiedServer != null
        }

        /**
         * Splits on single backslashes. ".\a\b.txt" gives [".", "a", "b.txt"], and the parent is
         * ".\a". "." has no parent and returns null.
         */
        fun getParentPath(): String? {
            val parts = relativePath.split("\\\\".toRegex()).dropLastWhile(
                    { it.isEmpty() }).toTypedArray()
            val last = parts.size - 1
            if (last > 0) {
                // last shl 1 is only an initial capacity hint.
                val sb = StringBuilder(last shl 1)
                for (i in 0..last - 1) {
                    if (i > 0)
                        sb.append("\\")
                    sb.append(parts[i])
                }
                return sb.toString()
            }
            return null
        }

        /**
         * After an upload, copies client values into the server fields so later checks see them as
         * equal.
         */
        fun setSynchronizedToClient() {
            if (dateModifiedClient != null) {
                dateModifiedServer = dateModifiedClient
                sizeServer = sizeClient
            }
        }

        /**
         * After a download, stamps the file with the server date plus the zone offset, reversing
         * the subtraction in addLocalFile. A failure is only logged.
         */
        fun setSynchronizedToServer(tz: TimeZone) {
            dateModifiedServer?.let {
                val dateModified = cz.zalnevia.magent.sql.SQLiteDateTime(it).toTimeInMilis()
                val offset = tz.getOffset(dateModified)
                val file = localFile
                if (file.exists()) {
                    if (!file.setLastModified(dateModified + offset)) {
                        cz.zalnevia.magent.core.LOG.e(this, "setSynchronizedToServer failed", file.absolutePath)
                    }
                    // Debug-only check that re-reads the time and compares it with the server
                    // string.
                    if (Config.DEBUG) {
                        val lastMod = localFile.lastModified()
                        val sLastMod = cz.zalnevia.magent.sql.SQLiteDateTime(lastMod - offset).toISOString(true)
                        if (sLastMod != dateModifiedServer) {
                            cz.zalnevia.magent.core.LOG.e(this, "synchronized time differs", file.absolutePath)
                        }
                    }
                }
            }
        }

        /**
         * A missing file is not an error; a failed delete throws.
         */
        @Throws(Exception::class)
        fun deleteLocal() {
            val file = localFile
            if (file.exists()) {
                if (!file.delete()) {
                    throw cz.zalnevia.magent.sync.SyncService.SyncException("SyncDirectory.deleteLocal failed: " + file.absolutePath)
                }
            }
        }

        companion object {
            /**
             * localFile uses this copy of the mark, and addLocalFile uses the outer one.
             */
            val DELETED_FILE_MARK = ".deleted"
        }
    }

    companion object {

        /**
         * Stays false until the probe runs, so only size comparisons apply before then.
         */
        var sfFilesystemSuportsSetDateTime = false
        val DELETED_FILE_MARK = ".deleted"

        /**
         * Prefixes "." and turns '/' into '\', the key form that getParentPath splits.
         */
        protected fun normalizeUnixRelativePath(path: String): String {
            return "." + path.replace('/', '\\')
        }

        // Writes temp files with random timestamps around now and checks that they read back unchanged.
        fun checkIfFilesystemCanSupportSetLastModified(): Boolean {
            // Any mismatch or IOException counts as a failure, and a single failure disables date
            // comparison.
            var numFails = 0
            var dateFile: File
            try {
                val dateNow = cz.zalnevia.magent.sql.SQLiteDateTime.nowDateTime.toTimeInMilis()
                val dateInFuture = ArrayList<Long>(420)
                val r = Random()
                for (x in 0..419) {
                    // nextInt gives 0 to 132451200 seconds. Subtracting 66225600000 ms centres the
                    // range on now, giving about ±766 days.
                    val date = dateNow + r.nextInt(132451200) * 1000L - 66225600000L
                    dateFile = File(cz.zalnevia.magent.core.TS.EXTERNAL_TEMP_PATH, "date." + date)
                    dateFile.createNewFile()
                    dateFile.setLastModified(date)
                    if (date != dateFile.lastModified())
                        numFails++
                    dateInFuture.add(date)
                }
                // A second pass after all files are written catches timestamps that change after
                // being set.
                for (x in 0..419) {
                    val date = dateInFuture.get(x)
                    dateFile = File(cz.zalnevia.magent.core.TS.EXTERNAL_TEMP_PATH, "date." + date)
                    if (date != dateFile.lastModified())
                        numFails++
                }

                // Removes the probe files, along with anything else in the temp folder.
                cz.zalnevia.magent.core.TS.EXTERNAL_TEMP_PATH.deleteDirectoryContent()
            } catch (ex: IOException) {
                MAgentApp.nop()
                numFails++
            }

            // Stored globally, so both direction checks follow the result of the most recent
            // probe.
            sfFilesystemSuportsSetDateTime = numFails == 0
            return sfFilesystemSuportsSetDateTime
        }
    }
}
