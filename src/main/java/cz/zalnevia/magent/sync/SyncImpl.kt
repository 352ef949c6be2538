/*
 * Starts, cancels or configures the background sync service from activity code, and asks the user
 * whether to send new records to the server. Each entry point first checks that a connection is
 * configured and sends the user to the sync settings if it is not. It then looks at
 * SyncService.instance. When that is null, a new service is built from the stored connection
 * settings and started. When a service is already running, the request is not queued but answered
 * with a cancel dialog or a toast. initSettings loads the two flags, and onSync reads them when it
 * starts a database sync.
 */
package cz.zalnevia.magent.sync

import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.settings.ActivitySettings.PreferenceFragmentSync
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull

import java.io.File

object SyncImpl {

    /**
     * Reset to false by initSettings. It is read only when onSync starts a new service, so
     * changing it during a sync does not affect the running one.
     */
    var mfFullSync = false     // request a full sync
    var mfSyncFiles = true     // include files in the sync

    /**
     * Works as a toggle. With no service running, it starts a database sync using the upload time
     * range from the sync settings. With one running, it offers to cancel it. Once the service
     * reports mfCancel, it only says that cancelling is under way, so the dialog is not shown
     * again.
     */
    fun onSync(appCompatActivity: AppCompatActivity) {
        val syncService = SyncService.instance

        if (!PreferenceFragmentSync.isConnectionSet()) {
            ActivitySettings.requestSyncSettings(appCompatActivity)
        } else if(syncService == null) {
            getSyncServiceBuilder()
                .setAction(SyncService.ACTION_SYNC_DATABASE)
                .syncFiles(mfSyncFiles)
                .syncFull(mfFullSync)
                .timeInterval(PreferenceFragmentSync.connectionUploadTimeRange)
                .startSyncService(appCompatActivity)
        } else if (!syncService.mfCancel) {
            // Confirmation dialog with locked orientation. Only the positive button calls cancel;
            // the negative button just closes the dialog.
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                .setTitle("Přerušit sychronizaci.")
                .setMessage("Opravdu přerušit synchronizaci?")
                .setNegativeButton(R.string.no,null)
                .setPositiveButton(R.string.yes) { dialog, which ->
                    syncService.cancel()
                }
                .show()
        } else
            Toast.makeText(appCompatActivity, "Synchronizace se přerušuje...", Toast.LENGTH_LONG).show()
    }

    fun uploadFile(activity: AppCompatActivity, serverFileName: String, file: File) {
        doOnSyncService(activity) {
            with (it) {
                exportFile(serverFileName, file.absolutePath)
            }
        }
    }

    fun uploadDb(activity: AppCompatActivity) {
        doOnSyncService(activity) {
            with (it) {
                setAction(SyncService.ACTION_EXPORT_DATABASE)
            }
        }
    }

    fun downloadDb(activity: AppCompatActivity) {
        doOnSyncService(activity) {
            with (it) {
                setAction(SyncService.ACTION_IMPORT_DATABASE)
            }
        }
    }

    /**
     * Shared gate for one-off transfers. block only configures the builder, and it runs before
     * startSyncService so the chosen action and options are set when the service starts. If a
     * service is already running, the request is dropped and the user sees a toast posted on
     * FragmentBase.handler.
     */
    fun doOnSyncService(activity: AppCompatActivity, block: (SyncService.Builder)-> Unit) {
        val syncService = SyncService.instance

        when {
            !PreferenceFragmentSync.isConnectionSet() -> {
                ActivitySettings.requestSyncSettings(activity)
            }
            syncService == null -> {
                val builder = getSyncServiceBuilder()
                block(builder)
                builder.startSyncService(activity)
            }
            else -> {
                FragmentBase.handler.post {
                    Toast.makeText(activity, "Právě probíhá synchronizace...", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * This builder carries only the connection identity (device, address, company and password).
     * Callers add the action and any other options before starting it.
     */
    internal fun getSyncServiceBuilder(): SyncService.Builder {
        return SyncService.Builder()
            .devId(PreferenceFragmentSync.connectionDeviceId)
            .url(PreferenceFragmentSync.connectionAddress)
            .company(PreferenceFragmentSync.connectionCompany)
            .syncPwd(PreferenceFragmentSync.connectionPassword)
    }

    /**
     * Must run before syncing to load the flags. A full sync is never carried over. When the
     * SyncFiles setting is null, Opts.syncFiles is used instead.
     */
    fun initSettings() {
        mfFullSync = false
        val flag = Settings.getInt("SyncFiles")
        mfSyncFiles = flag?.isnull()?.not()?:Opts.syncFiles
    }

    /**
     * Uses the configured value for what to decide whether to start a sync after a record is
     * saved. Yes syncs at once, No skips, and Ask shows a yes/no dialog. In each of these cases
     * finalizer runs after onSync returns, not when the sync ends.
     */
    fun askToSync(what: String, title: String?, activity: AppCompatActivity, finalizer: (()->Unit)? = null) {
        MAgentApp.nop()
        // A configured value other than the three handled below does nothing and does not call
        // finalizer.
        when (Cfg.getString(what, "SyncExportAsk")) {
            "SyncExportYes" -> {
                onSync(activity)
                finalizer?.invoke()
            }
            "SyncExportAsk" -> {
                // Only the documents and visits keys have a word for the dialog. Any other key
                // returns here without showing a dialog or calling finalizer.
                val suff = when(what) {
                    "SyncExportDocuments" -> "doklad"
                    "SyncExportVisits" -> "návštěvu"
                    else -> return
                }
                activity.messageYesNo(title.ifnull(suff),"Odeslat $suff na server?",
                    handlerNo = { finalizer?.invoke() },
                    handlerYes = {
                        onSync(activity)
                        finalizer?.invoke()
                    })
            }
            "SyncExportNo" -> {
                finalizer?.invoke()
            }
        }
    }
}
