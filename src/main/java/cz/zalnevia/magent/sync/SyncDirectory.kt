/*
 * Merges a scan of the local sync folder and a server listing into one map keyed by relative path,
 * then decides what each entry needs. Paths are stored as "." plus backslash-separated parts, and
 * local files and server entries both go through getSyncRecord, so the same path merges into one
 * SyncRecord. The transfer, age and orphan checks find a parent by looking up its path in the same
 * map, inheriting its read-only flag and deleteAfter. The shared flag
 * sfFilesystemSuportsSetDateTime starts false, so until checkIfFilesystemCanSupportSetLastModified
 * succeeds, date mismatches are ignored where the flag is tested.
 */
package cz.zalnevia.magent.sync

import androidx.collection.SimpleArrayMap

import cz.zalnevia.magent.Config
import cz.zalnevia.magent.core.CancelException
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.extensions.deleteDirectoryContent
import cz.zalnevia.magent.sql.SQLiteDateTime

import java.io.File
import java.io.IOException
import java.util.Random
import java.util.TimeZone

/**
 * The directory itself is the map, and mProgressListener receives per-entry progress during the
 * local scan.
 */
class SyncDirectory(internal var mProgressListener: SyncProgressListener):
    SimpleArrayMap<String, SyncDirectory.SyncRecord>() {
    /**
     * A null date means the entry is absent on that side, so the two dates double as presence
     * flags.
     */
    class SyncRecord {
        internal lateinit var relativePath: String

        internal val localFile: File
            get() {
                // Backslashes become slashes and deleted entries get the marker, so ".\\a\\b.txt"
                // maps to EXTERNAL_SYNC_PATH/./a/b.txt.
                val file = File(TS.EXTERNAL_SYNC_PATH, relativePath.replace('\\', '/') + if (isDeleted) DELETED_FILE_MARK else "")
                // Canonical paths resolve "." and "..", so a path such as ".\\..\\x" that leaves
                // the sync folder throws instead of returning a file.
                val basePath = TS.EXTERNAL_SYNC_PATH.canonicalPath
                val filePath = file.canonicalPath
                // The trailing separator keeps a sibling folder whose name merely starts with the
                // base name from passing the check.
                val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
                if (filePath != basePath && !filePath.startsWith(prefix))
                    throw SyncService.SyncException("SyncDirectory.localFile outside sync path: $relativePath")
                return file
            }

        internal var isDeleted: Boolean = false
        internal var isDirectory: Boolean = false
        internal var isReadOnly: Boolean = false

        /**
         * Zero means no own limit, and getDeleteAfter then looks at the parents.
         */
        internal var deleteAfter: Int = 0 // In days
        internal var sizeClient: Long = 0
        internal var sizeServer: Long = 0
        internal var dateModifiedClient: String? = null
        internal var dateModifiedServer: String? = null

        val isOnServer: Boolean
            get() = (dateModifiedServer != null)

        val isOnClient: Boolean
            get() = (dateModifiedClient != null)

        val isSynchronized: Boolean
            get() = isOnServer && isOnClient

        /**
         * When both dates are null the server check wins and the result is -1; otherwise the sign
         * comes from comparing the date strings, so callers test only the sign.
         */
        fun getDatesServerClientDiff(): Int {

            when {
                dateModifiedServer == null -> return -1
                dateModifiedClient == null -> return 1
                else -> return dateModifiedServer!!.compareTo(dateModifiedClient!!)
            }
        }

        val parentPath: String?
            get() {
                // The regex is one literal backslash, so ".\\a\\b.txt" splits to ".", "a", "b.txt"
                // and the parent is ".\\a"; a top-level ".\\a" gets parent ".".
                val pathParts = relativePath.split("\\\\".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // It contains its name, so it must have at least two items to have a parent
                if (pathParts.size > 1) {
                    val path = StringBuilder((pathParts.size - 1) shl 1)
                    for (i in 0 until pathParts.size - 1) {
                        if (i > 0) path.append("\\")
                        path.append(pathParts[i])
                    }
                    return path.toString()
                }
                return null
            }

        /**
         * Copies the client date and size into the server fields, so afterwards the record
         * compares equal; it does nothing without a client date.
         */
        fun setSynchronizedToClient() {
            dateModifiedClient?. let {
                dateModifiedServer = it
                sizeServer = sizeClient
            }
        }
        /**
         * Converts the server date to epoch milliseconds and adds the zone offset, reversing the
         * subtraction in addLocalFile so both sides use the same string form.
         */
        fun setSynchronizedToServer(tz: TimeZone) {
            dateModifiedServer?. run {
                val sqlDateTime = SQLiteDateTime(this)
                val ts = sqlDateTime.toTimeInMilis()
                val tzOffset = tz.getOffset(ts).toLong()

                localFile.run {
                    if (exists()) {
                        if (!setLastModified(ts + tzOffset))
                            LOG.e(this@SyncRecord, "setSynchronizedToServer failed", absolutePath)

                        if (Config.DEBUG) {
                            // In debug builds, the subtraction in addLocalFile is repeated to
                            // check that the stamp just written reads back as the same string.
                            if (SQLiteDateTime(localFile.lastModified() - tzOffset).toISOString(true) != dateModifiedServer)
                                LOG.e(this@SyncRecord, "setSynchronizedToServer time differs", absolutePath)
                        }
                    }
                }
            }
        }

        /**
         * A missing file is not an error, and for a deleted record the marked file is removed.
         */
        @Throws(Exception::class)
        fun deleteLocal() =
                localFile.run {
                    if (exists() && !delete())
                        throw SyncService.SyncException("SyncDirectory.deleteLocal failed: $absolutePath")
                }


        companion object {
            val DELETED_FILE_MARK = ".deleted"

        }
    }
    /**
     * One time is captured per directory, so all age checks in a run use the same now.
     */
    internal val mNow = SQLiteDateTime.nowDateTime
    internal val mTimeZone = TimeZone.getDefault()

    /**
     * Returns the existing record or creates and stores an empty one; this is where local and
     * server data for a path meet.
     */
    internal fun getSyncRecord(relativePath: String): SyncRecord {
        var record: SyncRecord? = get(relativePath)

        if (record == null) {
            record = SyncRecord()
            record.relativePath = relativePath
            put(relativePath, record)
        }

        return record
    }

    /**
     * Uses the parent's flag; with no parent path, or a parent that is not in the map, it returns
     * true, so top-level entries count as read-only because "." is never stored.
     */
    fun isInReadOnlyDirectory(record: SyncRecord): Boolean {
        val parentPath = record.parentPath

        if (parentPath != null) {
            get(parentPath)?.also {
                // We use parent's RO flag
                return it.isReadOnly
            }
        }

        return true
    }

    fun isInWriteOnlyDirectory(@Suppress("UNUSED_PARAMETER") record: SyncRecord): Boolean {
        return false
    }

    /**
     * In read-only folders any size difference, or a date difference when set-time works, triggers
     * a download. Elsewhere only a newer server copy does, including when there is no client copy
     * (diff 1).
     */
    fun isFileForReceivingFromServer(record: SyncRecord): Boolean {
        if (record.isOnServer && !isInWriteOnlyDirectory(record)) {
            if (isInReadOnlyDirectory(record)) {
                // Any difference in size or modification time
                return (record.sizeClient != record.sizeServer || sfFilesystemSuportsSetDateTime && record.getDatesServerClientDiff() != 0)
            }
            else if (record.getDatesServerClientDiff() > 0) // Server is newer
                return true
        }
        return false
    }

    /**
     * Mirrors the receive rule: a client file with no server copy gets diff -1 and is sent. The
     * write-only branch is not taken because isInWriteOnlyDirectory returns false.
     */
    fun isFileForSendingToServer(record: SyncRecord): Boolean {
        if (record.isOnClient && !isInReadOnlyDirectory(record)) {
            if (isInWriteOnlyDirectory(record))
                return (record.sizeClient != record.sizeServer || sfFilesystemSuportsSetDateTime && record.getDatesServerClientDiff() != 0) // Any difference in size or modification time
            else if (record.getDatesServerClientDiff() < 0) // Client is newer
                return true
        }
        return false
    }

    /**
     * Climbs through parents until one has a positive value. A read-only or unknown parent stops
     * the climb with 0.
     */
    internal fun getDeleteAfter(record: SyncRecord): Int {
        if (record.deleteAfter > 0)
            return  record.deleteAfter

        val parentPath = record.parentPath

        if (parentPath != null) {
            val parent = get(parentPath)
            if (parent != null && !parent.isReadOnly) {
                return getDeleteAfter(parent)
            }
        }

        return 0
    }

    /**
     * A client file is old once the day difference between mNow and its client date reaches the
     * inherited limit; a limit of 0 never marks it.
     */
    fun isOldFile(record: SyncRecord): Boolean {
        val n: Int = getDeleteAfter(record)

        if (record.isOnClient && n > 0) {
            if (SQLiteDateTime.dateDiff(mNow, SQLiteDateTime(record.dateModifiedClient)) >= n)
                return true
        }
        return false
    }

    /**
     * A file in a read-only folder that the server no longer lists.
     */
    fun isOrphanInReadOnlyDirectory(record: SyncRecord): Boolean {
        return isInReadOnlyDirectory(record) && record.dateModifiedServer == null
    }

    /**
     * Depth-first recursion. The counter restarts for each subfolder, so progress shows the
     * position within the folder being listed, and a null listing adds nothing.
     */
    @Throws(CancelException::class)
    fun buildLocalSnapshot(syncPath: File) {
        syncPath.listFiles()?.apply { val cnt = size
            forEachIndexed { i, file ->
                addLocalFile(file)
                mProgressListener.updateProgress(i.toLong(), cnt.toLong())
                if (file.isDirectory) buildLocalSnapshot(file)
            } }
    }

    fun addLocalFile(file: File) {
        if (file.name == "Pictures") MAgentApp.nop()
        val path = file.path
        val root = TS.EXTERNAL_SYNC_PATH.path
        var fDeleted = false
        val fName: String
        val fIsDirectory = file.isDirectory

        // For root "/s" and "/s/a/b.txt.deleted", the path becomes ".\\a\\b.txt" with isDeleted
        // set, so the marker merges with the server entry for the same file.
        if (file.name.endsWith(DELETED_FILE_MARK)) {
            fDeleted = true
            fName = normalizeUnixRelativePath(path.substring(root.length, path.length - DELETED_FILE_MARK.length))
        }
        else fName = normalizeUnixRelativePath(path.substring(root.length, path.length))

        getSyncRecord(fName).apply {
            isDeleted = fDeleted
            isDirectory = fIsDirectory

            // Folders keep a null client date, so isOnClient stays false for them.
            if (!fIsDirectory) {
                sizeClient = file.length()
                val ts = file.lastModified()
                val tzOffset = mTimeZone.getOffset(ts).toLong()
                dateModifiedClient =SQLiteDateTime(ts - tzOffset).toISOString(true)
            }
        }
    }

    fun addServerDirectory(relativePath: String, fReadOnly: Boolean, deleteAfter: Int) {
        // The root is never stored, which is why top-level parent lookups find nothing.
        if (relativePath == ".") return

        getSyncRecord(relativePath).apply {
            isDirectory = true
            isReadOnly = fReadOnly

            this.deleteAfter = deleteAfter
        }
    }

    /**
     * Only the file fields are set, and the size is widened from Int.
     */
    fun addServerFile(relativePath: String, dateModified: String, size: Int, fReadOnly: Boolean) {
        getSyncRecord(relativePath).apply {
            dateModifiedServer = dateModified
            sizeServer = size.toLong()
            isReadOnly = fReadOnly
        }
    }

    companion object {
        val DELETED_FILE_MARK = ".deleted"

        /**
         * Turns "/a/b" into ".\\a\\b", the key form the server methods use.
         */
        protected fun normalizeUnixRelativePath(path: String): String {
            return "." + path.replace('/','\\')
        }

        var sfFilesystemSuportsSetDateTime = false

        /**
         * Writes many temp files with random stamps and checks each stamp right away and again
         * after all are written, so stamps that are lost or rounded later are also caught.
         */
        fun checkIfFilesystemCanSupportSetLastModified(): Boolean {
            var errCnt = 0
            try {
                val now = SQLiteDateTime.nowDateTime.toTimeInMilis()
                val rand = Random()
                val testCnt = 420
                val pastTimes = java.util.ArrayList<Long>(testCnt)

                // Sets random modification times within about two years around now and checks that they are kept
                for (i in 0 until testCnt) {
                    // Whole-second stamps; the subtracted amount is half the range in
                    // milliseconds, so values are centered on now.
                    val ts = rand.nextInt(132451200) * 1000L - 66225600000L + now
                    val pastFile = File(TS.EXTERNAL_TEMP_PATH, "date." + ts)

                    pastFile.createNewFile()
                    pastFile.setLastModified(ts)
                    if (ts != pastFile.lastModified()) errCnt++

                    pastTimes.add(ts)
                }

                for (ts in pastTimes) {
                    if (ts != File(TS.EXTERNAL_TEMP_PATH, "date." + ts).lastModified()) errCnt++
                }

                // Empties the whole temp folder. Only an IOException is counted directly; other
                // failures show up through the stamp comparisons.
                TS.EXTERNAL_TEMP_PATH.deleteDirectoryContent()
            } catch (e: IOException) {
                MAgentApp.nop()
                errCnt++
            }

            sfFilesystemSuportsSetDateTime = errCnt == 0
            return sfFilesystemSuportsSetDateTime
        }
    }
}
