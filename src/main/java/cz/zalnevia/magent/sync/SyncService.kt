/*
 * Runs one background job per start intent: it logs in through SyncClient and then, depending on
 * the action extra, uploads or downloads the whole database archive, exchanges changed rows,
 * mirrors a file tree, or uploads a single file. A Builder packs the server settings and job
 * options into a Bundle, and the companion starts the service only while no instance is alive.
 * onHandleIntent creates the client, copies the intent data into it, runs the action, and then
 * always reports the result, logs out and closes the client. Progress and status go through the
 * SyncProgressListener callbacks, each of which first calls checkCancel.
 */
package cz.zalnevia.magent.sync

import android.app.Activity
import android.app.IntentService
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.content.FileProvider
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.sql.SQLiteSync
import java.io.File
import java.io.FileNotFoundException
import java.net.SocketTimeoutException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class SyncService : IntentService(WORKER_THREAD_NAME), SyncProgressListener {

    /**
     * Created anew for each handled intent, and only then can loadDataFromIntent fill in its
     * connection fields.
     */
    internal lateinit var mClient: SyncClient

    internal lateinit var mAction: String // INTENT_ACTION

    /**
     * This getter and the ones after it read mIntent, so they may only be used after
     * loadDataFromIntent has run.
     */
    internal val isFullData: Boolean
        get() = mIntent.getBooleanExtra(FULL_DATA, false)

    internal val isSyncFiles: Boolean
        get() = mIntent.getBooleanExtra(SYNC_FILES, false)

    internal val timeInterval: String?
        get() = mIntent.getStringExtra(TIME_INTERVAL)


    /**
     * Read by the message-polling thread to stop its loop, and passed as the cancel flag to
     * updateFinished.
     */
    override var mfCancel: Boolean = false
    internal val tablesToExport: Array<out String>?
        get() = mIntent.getStringArrayExtra(EXPORT_TABLES)

    /**
     * An update is checked only when no export table list was given. The build date is rewritten
     * from day.month.year to year-month-day order for the server; if parsing fails, the original
     * text is sent unchanged. Returns the downloaded APK file, or null when the client reports no
     * update.
     */
    val update: File?
        get() {
            if (tablesToExport == null) {
                updateStatus("Ověřuji aktualizace...")
                var buildDateSql = Cfg.buildDate
                try {
                    val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US)
                    val date = sdf.parse(buildDateSql)
                    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                    buildDateSql = fmt.format(date!!)
                } catch (e: ParseException) {
                }
                val file = TS.getExternalTempFile("update.apk")
                return if (mClient.getUpdate(buildDateSql, file)) {
                    file
                } else null
            }
            return null
        }

    /**
     * Publishing the instance lets startSyncService refuse a second start while this one is alive.
     */
    override fun onCreate() {
        instance = this
        super.onCreate()
    }

    override fun onDestroy() {
        instance = null
        System.gc()
        super.onDestroy()
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }

        var apk: File? = null
        var fExportedData = false

        // Must come before loadDataFromIntent, which writes the device id, URL, company and
        // password into this client.
        mClient = SyncClient(this)
        loadDataFromIntent(intent)

        val offWifiInSameLan = Cfg.getBoolean("eet_wifi_off", false)
        val offWifiTimeout = Cfg.getStringAsInt("eet_wifi_off_timeout", 2000)

        var error: Exception? = null
        try {
            updateStatus("Přihlašování...")

            // login
            mClient.login()

            // and do something according to the intent action
            when (mAction) {

                ACTION_EXPORT_DATABASE -> uploadDatabase()

                ACTION_IMPORT_DATABASE -> downloadDatabase()


                // A database sync may be followed by a file sync and an update check, and the APK
                // is installed only after the client is closed.
                ACTION_SYNC_DATABASE -> {

                    fExportedData = syncDatabase()

                    if (isSyncFiles) {
                        syncFiles()
                    }

                    apk = update
                }


                ACTION_EXPORT_FILE -> uploadFile()

                else -> {
                }
            }

        } catch (e: Exception) {

            LOG.e(this, e)

            instance = null
            error = e

            return
        } finally {

            // reports the result once, with the error if the action failed
            try {
                // Reports a full result if the import said data went to the server or a full sync
                // was requested. Logout runs after the report, and close runs even if either of
                // them throws.
                updateFinished(mfCancel, fExportedData || isFullData, error, mClient.mLogoutMsg)
                mClient.logout()
            } catch (e: Exception) {
                LOG.e(this, e)
                instance = null
            } finally {
                mClient.close()
            }

        }

        if (apk != null) {

            // The file is shared through a FileProvider content URI with read and write grants;
            // NEW_TASK is set because the activity is started from a service context.
            val contentUri = FileProvider.getUriForFile(baseContext, "cz.zalnevia.magent", apk)
            val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(contentUri, "application/vnd.android.package-archive")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivity(intent)
        }
    }

    /* loads synchronization configuration data from intent*/
    protected fun loadDataFromIntent(intent: Intent) {
        mAction = ifnull(intent.getStringExtra(INTENT_ACTION))
        mIntent = intent

        mClient.mDevid = intent.getStringExtra(INTENT_DEVID)
        MAgentApp.nop(mClient.mDevid)
        mClient.mUrl = intent.getStringExtra(INTENT_URL)
        mClient.mCompany = intent.getStringExtra(INTENT_COMPANY)
        mClient.mPassword = intent.getStringExtra(INTENT_PWD)
    }

    internal lateinit var mIntent: Intent

    internal var mThreadGetMessage: Thread? = null

    /**
     * With true, starts a thread that every 5 seconds asks the server for a message and shows it
     * as the sub-status. With false, clears the field, and the thread exits at its next identity
     * check. So one more poll may still happen, and its result is dropped by the null check.
     */
    private fun getMessages(fStart: Boolean) {
        if (fStart) {

            mThreadGetMessage = object : Thread() {
                override fun run() {
                    while (true) {
                        try {
                            sleep(5000)
                            val msg = mClient.getMessage()
                            if (mThreadGetMessage != null && !isnull(msg))
                                updateSubStatus(msg)
                        } catch (e: Exception) {
                            LOG.e(this, e)
                        }

                        // Comparing with this also stops an older thread once a newer one has
                        // replaced it in the field.
                        if (mThreadGetMessage !== this || mfCancel)
                            break
                    }
                    MAgentApp.nop()
                }
            }
            mThreadGetMessage!!.start()

        } else {

            mThreadGetMessage = null
        }
    }

    internal var mSqliteSync = SQLiteSync(this)

    /**
     * Does nothing unless both the server name and the local path extras are present.
     */
    protected fun uploadFile() {
        val serverFileName = mIntent.getStringExtra(SERVER_FILE_NAME)
        val localFilePath = mIntent.getStringExtra(LOCAL_FILE_PATH)
        if (localFilePath != null && serverFileName != null) {
            val localFile = File(localFilePath)
            mClient.putFile(serverFileName, localFile, null)
        }
    }

    /**
     * Packs the local database and stores it under the device id on the server; downloadDatabase
     * reads the same path, so the two are counterparts.
     */
    protected fun uploadDatabase() {
        updateStatus("Odesílání databáze...")

        val file = TS.getExternalDataFile("upload.zip")

        mSqliteSync.packDatabaseToArchive(file)

        mClient.putFile("Service\\" + mClient.mDevid + ".zip", file, null)
    }

    protected fun downloadDatabase() {

        val file = TS.getExternalDataFile("download.zip")

        updateStatus("Stahování databáze...")

        mClient.getFile("Service\\" + mClient.mDevid + ".zip", file)

        mSqliteSync.unpackDatabaseFromArchive(file)
    }

    /**
     * The export and upload step runs only when a local database exists and export is not
     * disabled. That adds 2 progress steps to the base 4, so progress runs 0 to 6, or 0 to 4
     * without export. A full sync passes the time interval to the export, and a normal sync passes
     * null. The return value is whatever importFromArchive reports.
     */
    protected fun syncDatabase(): Boolean {
        var fullSync = isFullData
        var fExportedToServer = false
        var progress: Long = 0
        var maxProgress: Long = 4

        val isMyDatabase = MAgentApp.databaseExists()

        val TimeInterval = timeInterval

        if (isMyDatabase && !Config.fDisableDbExport) {
            /*
            * Is my database and allowed original export process
            * build archive to export
            */

            updateStatus("Export databáze...")
            maxProgress += 2
            updateProgress(progress++, maxProgress)

            val exportFile = TS.getExternalDataFile("export.zip")

            mSqliteSync.exportToArchive(
                    Db.getDb(),
                    exportFile,
                    if (!fullSync) null else TimeInterval
            )


            /*
            * Upload data to server
            */

            updateStatus("Odesílání dat...")
            updateProgress(progress++, maxProgress)

            if (!Config.fDisableDbPutFile) {
                mClient.putData(exportFile)
            }

        }


        /*
            * Download data from server
            */

        try {
            updateStatus("Stahování dat...")
            updateProgress(progress++, maxProgress)
            getMessages(true)

            val importFile = TS.getExternalDataFile("import.zip")

            // Asks for full data when a full sync was requested or there is no local database yet,
            // waiting up to the current timeout.
            mClient.getData(fullSync || !isMyDatabase, sGetDataTimeoutSec, importFile)

            /*
                * Import data into database
                */

            updateStatus("Import databáze...")
            updateProgress(progress++, maxProgress)

            fExportedToServer = mSqliteSync.importFromArchive(Db.getDb(), importFile)

            updateProgress(progress++, maxProgress)
            updateStatus("Komunikace se serverem...")
            // Closing the data exchange is skipped only when DEBUG and fDoNotCloseData are both
            // set.
            if (!Config.DEBUG || !Config.fDoNotCloseData) {
                mClient.closeData(true)
            }

            updateProgress(progress++, maxProgress)
            updateStatus("Údržba databáze")
            MAgentApp.inst.flushDatabase()
            updateProgress(progress++, maxProgress)

        } catch (e: SocketTimeoutException) {
            LOG.e(this, e)
            increaseGetDataTimeout()

        } catch (e: FileNotFoundException) {
            LOG.e(this, e)
            increaseGetDataTimeout()

        } finally {
            // Stops the polling thread on every exit path, including the exception thrown by
            // increaseGetDataTimeout.
            getMessages(false)
        }


        return fExportedToServer
    }

    /**
     * Doubles the shared wait, for example from 690 to 1380 seconds, and marks that a timeout
     * happened so loadSettings will not reset it. It always throws.
     */
    internal fun increaseGetDataTimeout() {
        sGetDataTimeoutSec *= 2
        sfGetDataTimeoutOccured = true
        throw SyncException("Vypršel časový limit při čekání na odpověď od serveru.")
    }

    /**
     * Fetches the server listing, then builds the local snapshot from the sync path and walks the
     * merged records. The branch order matters: deletion wins over removing stale local files,
     * which wins over download, which wins over upload. A failure on one record is logged and the
     * loop goes on to the next record.
     */
    protected fun syncFiles() {
        val directory = SyncDirectory(this)

        updateStatus("Seznam souborů...")

        Log.d("getDirectory", "start")
        mClient.getDirectory(directory)
        Log.d("buildLocalSnapshot", "start")
        directory.buildLocalSnapshot(TS.EXTERNAL_SYNC_PATH)

        updateStatus("Synchronizace souborů...")

        val max = directory.size()
        for (idx in 0 until max) {
            val record = directory.valueAt(idx)

            try {
                if (record.isDirectory ) {
                    continue
                }

                if (record.isDeleted) {
                    // deleted record: remove it from the server and locally

                    if (record.isOnServer) {
                        mClient.delFile(record.relativePath)
                    }

                    record.deleteLocal()
                    if( Config.DEBUG ) {
                        Log.d("DEL_SRV_&_LOCAL FILE", record.relativePath)
                    }
                    updateStatus("<X>" + record.localFile.name)

                } else if (record.isOnClient && (directory.isOldFile(record) || directory.isOrphanInReadOnlyDirectory(record))) {

                    // local file that is outdated or an orphan in a read only directory

                    record.deleteLocal()
                    Log.d("DELETE_LOCAL FILE", record.relativePath)
                    updateStatus("x " + record.localFile.name)


                } else if (directory.isFileForReceivingFromServer(record)) {

                    mClient.getFile(record.relativePath, record.localFile)
                    // The local timestamp is aligned with the server's time zone only when the
                    // filesystem is known to support setting file times.
                    if (SyncDirectory.sfFilesystemSuportsSetDateTime) {
                        record.setSynchronizedToServer(directory.mTimeZone)
                    }
                    if( Config.DEBUG ) {
                        Log.d("DOWNLOAD FILE", record.relativePath)
                    }
                    updateStatus("->" + record.localFile.name)

                } else if (directory.isFileForSendingToServer(record)) {

                    val dateModifiedClient = record.dateModifiedClient

                    // The client's modification time is sent along, so the server copy keeps the
                    // local date.
                    mClient.putFile(record.relativePath, record.localFile, dateModifiedClient)
                    record.setSynchronizedToClient()
                    if( Config.DEBUG ) {
                        Log.d("UPLOAD FILE", record.relativePath)
                    }
                    updateStatus("<-" + record.localFile.name)
                }

            } catch (e: Exception) {
                LOG.e(directory, e)
            }
            updateProgress(idx.toLong(), max.toLong())
        }

        // Runs only after every record has been tried.
        TS.deleteTempFiles()
    }

    /**
     * Each listener callback calls checkCancel first, so a cancel is checked at every status or
     * progress report. The progress callbacks do nothing else.
     */
    override fun updateStatus(status: String?) {
        checkCancel()
        SyncProgressListener.updateStatus( this, status);
    }
    override fun updateSubStatus( subStatus: String?) {
        checkCancel()
        SyncProgressListener.updateSubStatus( this, ifnull( subStatus));
    }
    override fun updateProgress(progress: Long, total: Long) {
        checkCancel()
    }
    override fun updateSecondaryProgress(progress: Long, total: Long) {
        checkCancel()
    }
    override fun updateFinished( fCancel: Boolean, fFull: Boolean, e: Exception?, msgLogout: String? ) {
        SyncProgressListener.updateFinished( this, fCancel, fFull, e, msgLogout )
    }

    /**
     * Collects extras in a Bundle through chained setters; any option left out falls back to the
     * defaults the service getters use, such as false for the boolean flags.
     */
    class Builder {

        internal var mArgs = Bundle()

        internal fun devId(devid: String): Builder {
            mArgs.putString(INTENT_DEVID, devid)
            return this
        }

        internal fun url(url: String): Builder {
            mArgs.putString(INTENT_URL, url)
            return this
        }

        internal fun company(company: String): Builder {
            mArgs.putString(INTENT_COMPANY, company)
            return this
        }

        internal fun syncPwd(syncPwd: String): Builder {
            mArgs.putString(INTENT_PWD, syncPwd)
            return this
        }

        internal fun timeInterval(timeInterval: String): Builder {
            mArgs.putString(TIME_INTERVAL, timeInterval)
            return this
        }

        internal fun exportTables(exportTables: Array<String>): Builder {
            mArgs.putStringArray(EXPORT_TABLES, exportTables)
            return this
        }

        internal fun syncFull(fFullSync: Boolean): Builder {
            mArgs.putBoolean(FULL_DATA, fFullSync)
            return this
        }

        internal fun syncFiles(fSyncFiles: Boolean): Builder {
            mArgs.putBoolean(SYNC_FILES, fSyncFiles)
            return this
        }

        internal fun setAction(action: String): Builder {
            mArgs.putString(INTENT_ACTION, action)
            return this
        }

        /**
         * Also sets the action, so no separate setAction call is needed for a file upload.
         */
        internal fun exportFile(serverFileName: String, localPath: String): Builder {
            setAction(ACTION_EXPORT_FILE)
            mArgs.putString(SERVER_FILE_NAME, serverFileName)
            mArgs.putString(LOCAL_FILE_PATH, localPath)
            return this
        }

        fun startSyncService(activity: Activity): Boolean {
            return SyncService.startSyncService(activity, mArgs)
        }
    }

    class SyncException( msg: String) : Exception( msg)
    /**
     * Maps the known login error codes to user-facing Czech texts; any other message is returned
     * unchanged.
     */
    class LoginException( msg: String) : Exception( msg) {
        override fun getLocalizedMessage(): String? {
            when (message) {
                "bad token" -> return "Zadali jste neplatné přihlašovací údaje"
                "bad login" -> return "Zadali jste neplatné přihlašovací jméno."
                "bad hash" -> return "Zadali jste neplatné heslo."
                "invalid DEVID" -> return "Zadali jste neplatné ID zařízení"
                "general error" -> return "Chyba přihlášení"
                "invalid serial" -> return "Byla detekována změna zařízení."

                else -> return message
            }
        }
    }

    companion object {

        /**
         * Non-null from onCreate until onDestroy, and also cleared when a job fails.
         * startSyncService uses it as the running flag.
         */
        var instance: SyncService? = null

        private val WORKER_THREAD_NAME = "sync_thread"
        val SYNC_UPDATE = "sync_update"
        val EXPORT_TABLES = "export_table"
        val TIME_INTERVAL = "time_interval"

        val INTENT_ACTION = "action"

        val ACTION_SYNC_DATABASE = "sync_database"
        val FULL_DATA = "full_data"
        val SYNC_FILES = "sync_files"

        val ACTION_EXPORT_DATABASE = "export_database"

        val ACTION_IMPORT_DATABASE = "import_database"

        val ACTION_EXPORT_FILE = "export_file"
        val SERVER_FILE_NAME = "server_file_name"
        val LOCAL_FILE_PATH = "local_file_path"

        val INTENT_DEVID = "devid"
        val INTENT_URL = "url"
        val INTENT_COMPANY = "company"
        val INTENT_PWD = "pwd"

        val syncMutex = Any()

        /**
         * Shared across jobs in seconds, and starts at 690. It is doubled on each timeout and
         * replaced from settings only while no timeout has occurred.
         */
        protected var sGetDataTimeoutSec = 690

        protected var sfGetDataTimeoutOccured = false

        /**
         * Takes the configured export timeout when present, or otherwise goes back to 690. Either
         * way it keeps a value that has grown after a timeout.
         */
        fun loadSettings() {
            val getDataTimeoutSec = Settings.getInt("data_xchg\\ExportTimeout")
            if (getDataTimeoutSec != null && !sfGetDataTimeoutOccured) {
                sGetDataTimeoutSec = getDataTimeoutSec
            } else if (!sfGetDataTimeoutOccured) {
                sGetDataTimeoutSec = 690
            }
        }

        /**
         * Returns false without starting anything while an instance exists; otherwise it queues
         * the intent with all the builder extras and returns true.
         */
        fun startSyncService(activity: Activity, args: Bundle) : Boolean {
            if (instance != null) {
                return false
            }

            val intent = Intent(activity, SyncService::class.java)
            intent.putExtras(args)
            activity.startService(intent)

            return true
        }
    }

}
