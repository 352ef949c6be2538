/*
 * Starts or cancels the sync service from UI actions. Each entry point first checks
 * Cfg.isConnectionSet and opens the sync settings when it is false, then uses SyncService.instance
 * to tell whether a run is already in progress. Runs are started from a fresh builder prefilled
 * with connection values, which the caller adjusts before starting. The two flags are shared
 * object state, reset by initSettings and read only when onSync starts a database sync.
 */
package cz.zalnevia.magent.sync

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.data.Options
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sync.SyncService.Builder
import java.io.File

object SyncNew {

    var mfFullSync = false
    var mfSyncFiles = false

    fun onSync(activity: AppCompatActivity) {
        val service = SyncService.instance
        if (!Cfg.isConnectionSet()) {
            ActivitySettings.requestSyncSettings(activity)

        } else if (service != null) {
            // mfCancel means a cancel was already requested, so only a notice is shown instead of
            // asking again.
            if (service.mfCancel) {
                Toast.makeText(activity, "Synchronizace se přerušuje...", Toast.LENGTH_LONG).show()
            } else {
                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                    .setTitle("Přerušit sychronizaci.")
                    .setMessage("Opravdu přerušit synchronizaci?")
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes) { _, _ ->
                        service.cancel()
                    }
                    .show()
            }
        } else {
            // No run in progress, so a full database sync starts using the current flag values.
            getSyncServiceBuilder()
                .setAction(SyncService.ACTION_SYNC_DATABASE)
                .syncFiles(mfSyncFiles)
                .syncFull(mfFullSync)
                .timeInterval(Cfg.getString("connection_upload_time_range", "1week"))
                .startSyncService(activity)
        }
    }

    fun uploadFile(activity: AppCompatActivity, serverFileName: String, file: File) {
        doOnSyncService(activity) { it.exportFile(serverFileName, file.absolutePath) }
    }

    fun uploadDb(activity: AppCompatActivity) {
        doOnSyncService(activity) { it.setAction(SyncService.ACTION_EXPORT_DATABASE) }
    }

    fun downloadDb(activity: AppCompatActivity) {
        doOnSyncService(activity) { it.setAction(SyncService.ACTION_IMPORT_DATABASE) }
    }

    /**
     * Synchronizace požaduje konfiguraci. Pokud není nastavena, je žádáno nastavení a
     * v případě, kdy je nastavena synchronizace neprobíhá, předá do block builder SyncServiceu
     * a spustí synchronizaci
     */
    fun doOnSyncService(activity: AppCompatActivity, block: (Builder) -> Unit) {
        val service = SyncService.instance
        if (!Cfg.isConnectionSet()) {
            ActivitySettings.requestSyncSettings(activity)

        } else if (service == null) {
            getSyncServiceBuilder()
                .let {
                    // The block runs before startSyncService so the action it sets is in place
                    // when the service starts.
                    block(it)
                    it.startSyncService(activity)
                }

        } else {
            // A run is already active, so the block is not called and nothing is started.
            Toast.makeText(activity, "Právě probíhá synchronizace...", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Each call returns a new Builder, passing Config defaults as the fallback for each unset
     * connection key.
     */
    internal fun getSyncServiceBuilder(): Builder {
        return Builder()
            .devId(Cfg.getString("connection_device_id", Config.defDevid))
            .url(Cfg.getString("connection_address", Config.defAddress))
            .company(Cfg.getString("connection_company", Config.defCompany))
            .syncPwd(Cfg.getString("connection_password", Config.defPassword))
    }

    /**
     * mfFullSync is always cleared, but mfSyncFiles changes only when the "SyncFiles" option
     * exists; otherwise it keeps its old value.
     */
    fun initSettings() {
        mfFullSync = false
        Options.getInt("SyncFiles")?.let {
            mfSyncFiles = !Db.isDBFNull(it)
        }
    }
}
