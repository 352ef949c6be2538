/*
 * Supplies a fragment's sync toolbar: a spinning refresh icon, an options menu of sync, theme,
 * settings and service actions, and a broadcast receiver that shows sync progress in the
 * fragment's title and subtitle. The host fragment is held weakly, so each action first resolves
 * the fragment and its activity and does nothing once either is gone. onViewCreated must run
 * before the menu is built or the animation is toggled, because it creates rotateView and
 * registers the receiver that onDestroy unregisters. Progress broadcasts start the spinner, and
 * the finished broadcast stops it and restores the version subtitle after a delay.
 */
package cz.zalnevia.magent.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import cz.zalnevia.magent.Config
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.dialog.DialogMultiChoiceItems
import cz.zalnevia.magent.extensions.deleteDirectoryContent
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.startMain
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.main.ActivityLogin
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.execOnWriterWithProgressAndTransaction

import java.lang.ref.WeakReference

class SyncTraitsImpl : SyncTraits
{
    companion object {
        /**
         * A single animation object lives in the companion and is shared by every instance; it
         * turns the view a full circle around its centre once per second and repeats without end.
         */
        var rotateAnimation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            this.duration = 1000L
            this.repeatCount = Animation.INFINITE
        }

        /**
         * Menu item ids must stay distinct, because onOptionsItemSelected and onPrepareOptionsMenu
         * dispatch on them.
         */
        val SYNC_ID = 101
        val SETTINGS_ID = 102
        val THEME_ID = 103
        val DISCARD_DB = 104
        val SYNC_FULL = 105
        val SYNC_FILES = 106
        val SERVICE_UPLOAD_DB = 107
        val SERVICE_DOWNLOAD_DB = 108
        val SERVICE_PRINT_CHARSET = 109
        val SERVICE_OPEN_PRODUCT_URL = 110
        val FLUSH_DB = 111

        /**
         * Returns true only when no sync service is running, metadata is ready, the database
         * exists and holds a valid agenda. Every other path gives feedback (a toast, the login
         * screen, a sync prompt or sync settings) and returns false. A null activity returns false
         * silently.
         */
        fun checkReady(activity: AppCompatActivity?) : Boolean
        {
            if (activity != null)
            {
                if (SyncService.instance != null)
                    Toast.makeText(activity, "Probíhá synchonizace - prosím čekejte", Toast.LENGTH_LONG).show()
                else if (!Db.isReady)
                    Toast.makeText(activity, "Probíhá inicializace metadat - prosím čekejte", Toast.LENGTH_LONG).show()
                else if (MAgentApp.databaseExists())
                {
                    // The structure check runs on every readiness check, before the agenda is
                    // validated.
                    Config.checkDatabaseStructure()
                    if (Db.isValidAgenda())
                        return true

                    // An invalid agenda opens login and then falls through to return false.
                    ActivityLogin.startActivity(activity)
                }
                else
                {
                    when {
                        // With no database yet, the user is offered a sync if a connection is
                        // configured, otherwise sent to the sync settings.
                        ActivitySettings.PreferenceFragmentSync.isConnectionSet() -> MyAlertDialogLockedOrientationBuilder(activity)
                                .setTitle("Databáze není inicializována ze serveru.")
                                .setMessage("Chcete spustit synchronizaci?")
                                .setNegativeButton(R.string.no, null)
                                .setPositiveButton(R.string.yes) {_,_ -> SyncImpl.onSync(activity) }
                                .create()
                                .show()

                        else -> ActivitySettings.requestSyncSettings(activity)
                    }
                }
            }

            return false
        }
    }

    override lateinit var rotateView: ImageView
    override var mFragment : WeakReference<FragmentBase<*>>? = null
    // Resolved on every access, so it becomes null once the fragment is collected or mFragment is
    // unset.
    val fragment : FragmentBase<*>?
        get() = mFragment?.get()
    val appCompatActivity : AppCompatActivity?
        get() = fragment?.appCompatActivity

    override fun isReady() : Boolean = checkReady(appCompatActivity)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        appCompatActivity?.run {
            // rotateView is lateinit and is assigned only here, when an activity is available;
            // startSyncAnimation, stopSyncAnimation and onCreateOptionsMenu throw
            // UninitializedPropertyAccessException if it was never set.
            rotateView = ImageView(this)

            // A dark theme gets the light icon and a light theme the black one.
            rotateView.setImageDrawable(ContextCompat.getDrawable(this, if (!MAgentApp.isThemeLight) R.drawable.ic_refresh_light_36dp else R.drawable.ic_refresh_black_36dp))
            rotateView.setOnClickListener {
                SyncImpl.onSync(this)
            }

            // From API 33, a receiver registered at runtime must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED accepts only broadcasts sent from inside the app.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                this.registerReceiver(receiver, SyncProgressListener.intentFilter, Context.RECEIVER_NOT_EXPORTED)
            else
                this.registerReceiver(receiver, SyncProgressListener.intentFilter)

            updateVersionAfter(420L)
        }
    }
    // Posts to the shared handler and resolves the fragment only when the runnable fires, so a
    // fragment gone by then is skipped. The subtitle shows the version followed by the host size
    // in braces, e.g. width 1080 and height 1920 give "{1080,1920}".
    fun updateVersionAfter(miliseconds: Long)
    {
        FragmentBase.handler.postDelayed({
            with(fragment) {
                this?.mTitle = "mAgent"
                this?.mSubTitle = "${Config.APPLICATION_VERSION} {${ActivityFragmentHost.width},${ActivityFragmentHost.height}}"
                this?.updateToolbarInternal()
            }
        }, miliseconds)
    }
    // Unregisters from the same activity that registered in onViewCreated; nothing happens if that
    // activity is no longer reachable.
    override fun onDestroy() { appCompatActivity?.unregisterReceiver(receiver) }

    // Actions are matched against the enum constants' toString values; any other action is
    // ignored.
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            when {
                // Each status or sub-status broadcast starts the spinner if it is not already
                // running.
                action == SyncProgressListener.eAction.UpdateStatus.toString() -> {
                    startSyncAnimation()
                    val message = intent?.getStringExtra(SyncProgressListener.MESSAGE)
                    fragment?.setTitle(message)
                }
                action == SyncProgressListener.eAction.UpdateSubStatus.toString() -> {
                    startSyncAnimation()
                    val message = intent?.getStringExtra(SyncProgressListener.MESSAGE)
                    fragment?.setSubTitle(message)
                }
                action == SyncProgressListener.eAction.UpdateFinished.toString() -> {
                    stopSyncAnimation()

                    // A missing extra counts as false.
                    val fCancelled = intent?.getBooleanExtra(SyncProgressListener.CANCELLED, false) == true
                    val fError = intent?.getBooleanExtra(SyncProgressListener.ERROR, false) == true
                    val message = intent?.getStringExtra(SyncProgressListener.MESSAGE)

                    // Cancellation takes precedence: a run reporting both cancelled and error
                    // shows the interrupted text and a toast, not the error dialog.
                    val subTitle = when {
                        fCancelled -> "Synchronizace přerušena..."
                        fError -> "Chyba synchronizace..."
                        else -> "Synchronizace dokončena..."
                    }

                    fragment?.setSubTitle(subTitle)
                    // The longer delay keeps the result text visible for about four seconds before
                    // the version subtitle returns.
                    updateVersionAfter(4242L)

                    appCompatActivity?.let {
                        if (fError && !fCancelled)
                            it.messageOk(subTitle, message)
                        else {
                            // Settings are reinitialised after success or cancellation, but not
                            // after an uncancelled error, which instead shows a dialog with the
                            // service's message.
                            SyncImpl.initSettings()
                            Toast.makeText(it, subTitle, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }
    // The animation check keeps repeated progress broadcasts from restarting the spin from zero.
    override fun startSyncAnimation() { if (rotateView.animation == null) rotateView.startAnimation(rotateAnimation) }
    override fun stopSyncAnimation() { if (rotateView.animation != null) rotateView.clearAnimation() }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The refresh item uses rotateView as its action view, so clicks reach the ImageView's own
        // listener set in onViewCreated, which starts the sync.
        menu.add(0, SYNC_ID, 0, "Refresh").apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            actionView = rotateView
        }
        menu.add(0, SYNC_FULL, 0, "Plná synchronizace").setCheckable(true).setChecked(SyncImpl.mfFullSync)
        menu.add(0, SYNC_FILES, 0, "Synchronizace souborů").setCheckable(true).setChecked(SyncImpl.mfSyncFiles)
        menu.add(0, THEME_ID, 0, "Bílý motiv").setCheckable(true).setChecked(MAgentApp.themeLight)

        menu.addSubMenu("Servisní menu").apply {
            add(0, DISCARD_DB, 0, "Odstranit data")
            // The database update entry exists only in debug builds.
            if (Config.DEBUG) add(0, FLUSH_DB, 0, "Aktualizovat databázi")
            add(0, SERVICE_UPLOAD_DB, 0, "Odeslat databázi na server")
            add(0, SERVICE_DOWNLOAD_DB, 0, "Stáhnout databázi ze serveru")
            add(0, SERVICE_OPEN_PRODUCT_URL, 0, "Otevřít produktovou stránku")
        }

        menu.add(0, SETTINGS_ID, 0, "Nastavení")
    }
    // Check marks are refreshed each time the menu is shown, because the sync flags can change
    // while it is closed. Only top-level items are visited, and the submenu holds no checkable
    // items.
    override fun onPrepareOptionsMenu(menu: Menu) {
        for (idx in 0 until menu.size()) {
            val item = menu.getItem(idx)

            when (item.itemId) {
                SYNC_FULL -> item.isChecked = SyncImpl.mfFullSync
                SYNC_FILES -> item.isChecked = SyncImpl.mfSyncFiles
            }
        }
    }
    // When the activity is gone, nothing is done but true is still returned, since the else branch
    // lies inside run; false comes back only for an unknown id while the activity exists.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        appCompatActivity?.run {
            when (item.itemId) {
                SYNC_ID -> SyncImpl.onSync(this)
                // The full-sync flag changes in memory only, while the file-sync flag is also
                // copied into Opts.
                SYNC_FULL -> SyncImpl.mfFullSync = !SyncImpl.mfFullSync
                SYNC_FILES -> {
                    SyncImpl.mfSyncFiles = !SyncImpl.mfSyncFiles
                    Opts.syncFiles = SyncImpl.mfSyncFiles
                }
                SETTINGS_ID -> ActivityFragmentHost.startActivity(this, ActivitySettings::class.java)
                SERVICE_OPEN_PRODUCT_URL -> openProductUrl()
                SERVICE_UPLOAD_DB -> MyAlertDialogLockedOrientationBuilder(this)
                        .setTitle("Odeslání databáze do servisu")
                        .setMessage("POZOR! tímto odešlete databázi na server k servisnímu zásahu.\nPokračovat?")
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes) {_,_ -> SyncImpl.uploadDb(this) }
                        .create()
                        .show()
                SERVICE_DOWNLOAD_DB -> MyAlertDialogLockedOrientationBuilder(this)
                        .setTitle("Stažení databáze ze servisu")
                        .setMessage("POZOR! tímto přijmete aktualizovanou databázi ze serveru po servisním zásahu.\nTuto akci byste měli mít domluvenu se servisní linkou společnosti Example Software s.r.o.\nPokračovat?")
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes) {_,_ -> SyncImpl.downloadDb(this) }
                        .create()
                        .show()
                DISCARD_DB -> discardData()
                // The flush runs inside a transaction with a progress display, through the
                // extension of the same name.
                FLUSH_DB -> appCompatActivity?.let{ it.execOnWriterWithProgressAndTransaction("Aktualizace databáze...") {
                    MAgentApp.inst.flushDatabase()
                }}
                // The theme is changed by inverting its current value and restarting, finish then
                // startMain, so the new theme is applied to a freshly created screen.
                THEME_ID -> {
                    MAgentApp.themeLight = !MAgentApp.isThemeLight
                    this.finish()
                    this.startMain()
                }
                else -> return false
            }
        }
        return true
    }
    // Each flag starts true only if its target currently exists. The map binds labels to property
    // references, so the dialog can read and set those flags. The confirm callback then deletes
    // each target whose flag is still set.
    fun discardData() { appCompatActivity?.let { activity -> object : DialogMultiChoiceItems() {
        var fDatabase = MAgentApp.databaseExists()
        var fPictures = TS.PICTURES_PATH.exists()
        var fPhoto = TS.PHOTO_PATH.exists()
        var fFiles = TS.FILES_PATH.exists()
        var fPrint = TS.PRINT_PATH.exists()
        var fOrders = TS.ORDERS_PATH.exists()

        override fun getMap() = mutableMapOf(
            "Databázi" to ::fDatabase,
            "Zálohy dokladů" to ::fOrders,
            "Obrázky produktů" to ::fPictures,
            "Fotografie" to ::fPhoto,
            "Katalogové listy" to ::fFiles,
            "Tiskové šablony" to ::fPrint
        )
    }.let { dlg -> dlg.show(activity, "Vyberte co chcete odstranit. Tuto operaci nelze vzít zpět.",
                "Nebylo nalezeno nic k odstranění") { _, _ ->
                    if (dlg.fDatabase) MAgentApp.inst.dropDatabase()
                    if (dlg.fOrders) TS.ORDERS_PATH.deleteDirectoryContent(true)
                    if (dlg.fPictures) TS.PICTURES_PATH.deleteDirectoryContent(true)
                    if (dlg.fPhoto) TS.PHOTO_PATH.deleteDirectoryContent(true)
                    if (dlg.fFiles) TS.FILES_PATH.deleteDirectoryContent(true)
                    if (dlg.fPrint) TS.PRINT_PATH.deleteDirectoryContent(true)
    }}}}

    // Opens the product page through an ACTION_VIEW intent; does nothing if the activity is gone.
    protected fun openProductUrl() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://product.example/android/index.htm"))
        appCompatActivity?.startActivity(intent)
    }
}
