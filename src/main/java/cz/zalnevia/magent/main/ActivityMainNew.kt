/*
 * Hosts one main fragment under an action bar and shows the progress of data synchronization
 * there. The fragment class comes from the intent's "class" extra, or else from Opts.simpleMode,
 * and is swapped in onResume. A broadcast receiver is registered in onCreate and unregistered in
 * onDestroy. It turns sync broadcasts into action bar titles and a spinning refresh icon, then
 * restores the app name and version after a delay. The options menu starts sync, settings and
 * theme changes, toggles the sync flags in SyncNew, and runs service actions on the database
 * behind confirmation dialogs.
 */
package cz.zalnevia.magent.main

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import cz.zalnevia.magent.Config
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.errorMessage
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.print.PrintChannel
import cz.zalnevia.magent.print.PrintCharSet
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.AppCompatActivityInterface
import cz.zalnevia.magent.sync.SyncNew
import cz.zalnevia.magent.sync.SyncProgressListener
import cz.zalnevia.magent.sync.SyncService

class ActivityMainNew : AppCompatActivity(), AppCompatActivityInterface {

    companion object {
        /**
         * Kept in the companion, so one value is shared by every instance of this activity in the
         * process; only onRequestPermissionsResult writes it.
         */
        private var permissionAccepted = false
        /**
         * Menu item ids that are matched in onOptionsItemSelected; they must stay distinct from
         * each other and from android.R.id.home.
         */
        val SYNC_ID = 1001
        val SETTINGS_ID = 1002
        val THEME_ID = 1003
        val DISCARD_DB = 1004
        val SYNC_FULL = 1005
        val SYNC_FILES = 1006
        val SERVICE_UPLOAD_DB = 1007
        val SERVICE_DOWNLOAD_DB = 1008
        val SERVICE_PRINT_CHARSET = 1009
        val SERVICE_OPEN_PRODUCT_URL = 1010
        val FLUSH_DB = 1011
        /**
         * Request code passed to requestPermissions and checked again in
         * onRequestPermissionsResult.
         */
        private val REQUEST_PERMISSIONS = 200
        private val permissions = arrayOf(
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )

        /**
         * The fragment class name goes under the "class" extra, which onResume reads back; args
         * are merged afterwards, so an args key named "class" would replace it.
         */
        fun startActivity(
                cxt: AppCompatActivity,
                fragmentClass: Class<*>,
                args: Bundle? = null) {
            val intent = Intent(cxt, ActivityMainNew::class.java)
            intent.putExtra("class", fragmentClass.name)
            if (args != null) intent.putExtras(args)
            cxt.startActivity(intent)
        }

        /**
         * Returns true only when no SyncService is running, Db is initialized with no init thread,
         * the database exists and the agenda is valid; every other path tells the user why and
         * returns false.
         */
        fun checkReady(activity: AppCompatActivity): Boolean {
            if (SyncService.instance != null) {
                Toast.makeText(
                    activity,
                    "Probíhá synchonizace - prosím čekejte",
                    Toast.LENGTH_LONG).show()
            } else if (Db.inst != null
                && Db.mThreadInit == null) {
                if (MAgentApp.databaseExists()) {
                    // A non-null result starts a structure upgrade before the agenda is checked.
                    if (Config.isDatabaseStructureValid() != null) {
                        Config.upgradeDatabaseStructure()
                    }
                    if (Db.isValidAgenda()) {
                        return true
                    }
                    // With an invalid agenda the login screen opens and control falls through to
                    // return false.
                    ActivityLogin.startActivity(activity)
                } else if (Cfg.isConnectionSet()) {
                    ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                        .setTitle("Databáze není inicializována ze serveru.")
                        .setMessage("Chcete spustit synchronizaci?")
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes) { dialog, id ->
                            SyncNew.onSync(activity)
                        }
                        .create()
                        .show()
                } else {
                    // Neither a database nor a connection exists, so the sync settings are
                    // requested first.
                    ActivitySettings.requestSyncSettings(activity)
                }
            } else {
                // Reached when Db.inst is null or Db.mThreadInit is still running.
                Toast.makeText(
                    activity,
                    "Probíhá inicializace metadat - prosím čekejte",
                    Toast.LENGTH_LONG).show()
            }
            return false
        }
    }

    /**
     * Assigned in onCreate; the animation helpers and the menu use it, so they must not run before
     * onCreate.
     */
    lateinit var rotateView: ImageView
    /**
     * Receives SyncProgressListener broadcasts while this activity is alive; status updates set
     * the title, sub-status updates set the subtitle.
     */
    val receiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (action == SyncProgressListener.Action.UpdateStatus.toString()) {
                startSyncAnimation()
                val msg = intent!!.getStringExtra(SyncProgressListener.MESSAGE)
                supportActionBar?.title = msg
            } else if (action == SyncProgressListener.Action.UpdateSubStatus.toString()) {
                startSyncAnimation()
                val msg = intent!!.getStringExtra(SyncProgressListener.MESSAGE)
                // A null message is passed through Db.ifnull before it is shown.
                supportActionBar?.subtitle = Db.ifnull(msg)
            } else if (action == SyncProgressListener.Action.UpdateFinished.toString()) {
                stopSyncAnimation()
                val cancelled = intent!!.getBooleanExtra(SyncProgressListener.CANCELLED, false)
                val error = intent.getBooleanExtra(SyncProgressListener.ERROR, false)
                val msg = intent.getStringExtra(SyncProgressListener.MESSAGE)
                // Error wins over cancelled: with error=true and cancelled=true the banner is the
                // error text, but the branch below shows a toast, not the error dialog.
                val banner = when {
                    error -> "Chyba synchronizace..."
                    cancelled -> "Synchronizace přerušena..."
                    else -> "Synchronizace dokončena..."
                }
                supportActionBar?.subtitle = banner
                // The banner stays visible for 4242 ms, then the app name and version replace it.
                updateVersionAfter(4242)

                // Only an uncancelled error opens the error dialog with the sync message; every
                // other outcome reloads the sync settings and toasts the banner.
                if (error && !cancelled) errorMessage(this@ActivityMainNew, banner, msg)
                else {
                    SyncNew.initSettings()
                    Toast.makeText(this@ActivityMainNew, banner, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Turns once per second around the view's centre and repeats until clearAnimation is called.
     */
    val rotateAnimation =
        RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 1000
            repeatCount = RotateAnimation.INFINITE
        }

    /**
     * The null check stops each progress broadcast from restarting the animation, which would
     * reset its angle.
     */
    fun startSyncAnimation() = rotateAnimation.run { if (rotateView.animation == null) rotateView.startAnimation(this) }

    fun stopSyncAnimation() {
        if (rotateView.animation != null) rotateView.clearAnimation()
    }

    /**
     * Each call posts its own runnable on the shared FragmentBaseNew.handler; a later call does
     * not cancel an earlier one.
     */
    fun updateVersionAfter(miliseconds: Long) {
        FragmentBaseNew.handler.postDelayed({
            supportActionBar?.run {
                title = "mAgent Android"
                subtitle = Config.APPLICATION_VERSION
                setDisplayHomeAsUpEnabled(true)
            }
        }, miliseconds)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate so that the inflated views use it.
        setTheme(MAgentApp.THEME_AppCompat)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_host)

        // The nullable lookup tolerates a layout without a detail pane.
        findViewById<View?>(R.id.detail)?.visibility = View.GONE

        // Asked again on every creation; the outcome arrives in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS)

        // The refresh icon is built in code, with a dark or light drawable picked to suit the
        // theme; tapping it starts a sync just as the SYNC_ID item does.
        rotateView = ImageView(this).apply {
            setImageDrawable(ContextCompat.getDrawable(this@ActivityMainNew,
                    if (MAgentApp.isThemeLight) R.drawable.ic_refresh_black_36dp
                    else R.drawable.ic_refresh_light_36dp))
            setOnClickListener { SyncNew.onSync(this@ActivityMainNew) }
        }
        registerReceiver(receiver, SyncProgressListener.getIntentFilter())
        updateVersionAfter(2420)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only grantResults[0], the WAKE_LOCK result in request order, decides; with empty results
        // or another request code the earlier value stays, and a false value still finishes the
        // activity.
        if (grantResults.isNotEmpty() && requestCode == REQUEST_PERMISSIONS)
            permissionAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (!permissionAccepted) finish()
    }

    override fun onResume() {
        supportFragmentManager.run {
            // An explicit "class" extra wins; otherwise FragmentMainSimple or FragmentMain is
            // chosen by Opts.simpleMode.
            val clazz = intent.extras?.getString("class") ?: (if (Opts.simpleMode) FragmentMainSimple::class.java else FragmentMain::class.java).name
            val f = findFragmentByTag("main_fragment")
            // The fragment is replaced only when none is tagged "main_fragment" or its class
            // differs, so resuming keeps the existing one.
            if (f == null || clazz != f::class.java.name)
                Fragment.instantiate(this@ActivityMainNew, clazz).let {
                    beginTransaction().apply {
                        replace(R.id.root, it, "main_fragment")
                        commit()
                    }
                }
        }
        // Repeats on every resume until either a database or a connection exists.
        if (!MAgentApp.databaseExists() && !Cfg.isConnectionSet())
            ActivitySettings.requestSyncSettings(this)
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After the default dispatch, results also go to ActivityFragmentHost's shared handler.
        ActivityFragmentHost.handleOnActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Always shown in the action bar, with rotateView as its action view so the sync animation
        // appears there.
        menu.add(0, SYNC_ID, 0, "Refresh").run {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            actionView = rotateView
        }
        menu.add(0, SETTINGS_ID, 0, "Nastavení")
        menu.add(0, THEME_ID, 0, "Bílé pozadí").setCheckable(true).run {
            isChecked = MAgentApp.getThemeLight()
        }
        menu.add(0, SYNC_FULL, 0, "Plná synchronizace").setCheckable(true).run {
            isChecked = SyncNew.mfFullSync
        }
        menu.add(0, SYNC_FILES, 0, "Synchronizace souborů").setCheckable(true).run {
            isChecked = SyncNew.mfSyncFiles
        }
        menu.addSubMenu("Servisní menu").run {
            add(0, DISCARD_DB, 0, "Odstranit databázi")
            add(0, SERVICE_UPLOAD_DB, 0, "Odeslat databázi na server")
            add(0, SERVICE_DOWNLOAD_DB, 0, "Stáhnout databázi ze serveru")
            add(0, SERVICE_OPEN_PRODUCT_URL, 0, "Otevřít produktovou stránku")
            add(0, SERVICE_PRINT_CHARSET, 0, "Vytisknout tabulku znaků")
        }
        return true
    }

    /**
     * The sync checkboxes are re-read from SyncNew each time the menu opens, because those flags
     * can change outside the menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            when (item.itemId) {
                SYNC_FULL -> item.isChecked = SyncNew.mfFullSync
                SYNC_FILES -> item.isChecked = SyncNew.mfSyncFiles
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                onBackPressed(); return true
            }
            SYNC_ID -> {
                SyncNew.onSync(this); return true
            }
            SETTINGS_ID-> {
                ActivityFragmentHost.startActivity(this, ActivitySettings::class.java); return true
            }
            SYNC_FULL -> {
                // The full-sync flag changes in memory only, while the files flag below is also
                // saved as "sync_files".
                SyncNew.mfFullSync = !SyncNew.mfFullSync; return true
            }
            SYNC_FILES -> {
                SyncNew.mfSyncFiles = !SyncNew.mfSyncFiles
                Cfg.putBoolean("sync_files", SyncNew.mfSyncFiles); return true
            }
            SERVICE_OPEN_PRODUCT_URL -> {
                openProductUrl(); return true
            }
            SERVICE_PRINT_CHARSET -> {
                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this)
                    .setTitle("Tisk tabulky diakritiky")
                    .setMessage("Tímto vytisknete tabulku koódování diakritických znaků na znakové tiskárně.\nPokračovat?")
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes) { dialog, id -> printCharset() }
                    .create()
                    .show()
                return true
            }
            SERVICE_UPLOAD_DB -> {
                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this)
                    .setTitle("Odeslání databáze do servisu")
                    .setMessage("POZOR! tímto odešlete databázi na server k servisnímu zásahu.\nPokračovat?")
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes) { dialog, id -> SyncNew.uploadDb(this) }
                    .create()
                    .show()
                return true
            }
            SERVICE_DOWNLOAD_DB -> {
                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this)
                    .setTitle("Stažení databáze ze servisu")
                    .setMessage("POZOR! tímto přijmete aktualizovanou databázi ze serveru po servisním zásahu.\nTuto akci byste měli mít domluvenu se servisní linkou společnosti Acme Software.\nPokračovat?")
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes) { dialog, id -> SyncNew.downloadDb(this) }
                    .create()
                    .show()
                return true
            }
            DISCARD_DB -> {
                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this)
                    .setTitle("Opravdu chcete ODSTRANIT DATABÁZI?")
                    .setMessage("Tím smažete všechna data aplikace. Tuto operaci nelze vzít zpět.")
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes) { dialog, id ->
                        MAgentApp.inst.dropDatabase()
                        TS.clearSyncStore()
                    }.create().show()
                return true
            }
            FLUSH_DB -> { MAgentApp.inst.flushDatabase(); return true}
            THEME_ID -> {
                // The activity is finished and relaunched in a new, cleared task so that onCreate
                // applies the new theme.
                MAgentApp.setThemeLight(!MAgentApp.isThemeLight)
                finish(); ActivityFragmentHost.startActivity(this, ActivityMainNew::class.java, null, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    protected fun openProductUrl() {
        val url = "http://product-site.example/android/" + "index.htm"
        // Opens the product page in whatever app handles ACTION_VIEW for the URL.
        appActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    protected fun printCharset() {
        // Prints the character table on the channels that PrintChannel.getChannels returns.
        PrintCharSet(this, PrintChannel.getChannels(this, false)).print()
    }

    /**
     * Implements AppCompatActivityInterface: appActivity is this activity, and layoutOrientation
     * reads and writes requestedOrientation.
     */
    override val appActivity: FragmentActivity get() = this

    override var layoutOrientation: Int
        get() = requestedOrientation
        set(value) { requestedOrientation = value }

}
