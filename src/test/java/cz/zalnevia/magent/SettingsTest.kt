/*
 * Tests the ActivitySettings pages and the main-menu switches and service items that
 * SyncTraitsImpl handles, mostly without synced data; only the tests that need the settings table
 * or data call syncWithServer, and login where an agenda is needed. Values are written through
 * set, which runs each page's change listener as the widget does, then read back through static
 * accessors such as PreferenceFragmentApp, Cfg and Opts. The @Before method first rebinds the
 * preference holders to this test's SharedPreferences, so the values written on a page are the
 * ones those accessors read. The @After method waits for background jobs only when a server was
 * started.
 */
package cz.zalnevia.magent

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.preference.TwoStatePreference
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.main.ActivityLogin
import cz.zalnevia.magent.main.FragmentMain
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.settings.ActivitySettings.PreferenceFragmentApp
import cz.zalnevia.magent.settings.ActivitySettings.PreferenceFragmentBarcode
import cz.zalnevia.magent.settings.ActivitySettings.PreferenceFragmentSync
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.sql.runBlockingOnWriter
import cz.zalnevia.magent.sync.SyncImpl
import cz.zalnevia.magent.sync.SyncService
import cz.zalnevia.magent.sync.SyncTraitsImpl
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.syncserver.SyncServer
import java.io.File

/** Settings (ActivitySettings and its seven pages) and the main menu's switches and service items (SyncTraitsImpl). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var server: SyncServer? = null

    @After
    fun stop() {
        // awaitBackgroundJobs sleeps 3 s and joins the message thread; tests that never synced
        // skip that cost.
        if (server != null) awaitBackgroundJobs()
        server?.stop()
    }

    /**
     * On a device the pages, Cfg and FragmentPreferenceNew share one preferences object. Robolectric makes a new
     * application for every test while Cfg and FragmentPreferenceNew keep the first test's object: point them at this one.
     */
    @Before
    fun samePreferences() {
        // The preferences object of this test's application, which the pages write to.
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        for (name in listOf("prefs", "editor")) {
            FragmentPreferenceNew.prefs; FragmentPreferenceNew.editor
            // Kotlin keeps a by-lazy property of an object in a static field named after the
            // property plus "$delegate"; its Lazy instance caches the value in _value, which is
            // replaced here.
            val lazy = FragmentPreferenceNew::class.java.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(null)
            // The editor is a fresh edit() of the same preferences, so writes made through
            // FragmentPreferenceNew land in this test's object.
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, if (name == "prefs") prefs else prefs.edit())
        }
        // Cfg holds its preferences in a plain static field, so it is set directly rather than
        // through a lazy.
        Cfg::class.java.getDeclaredField("mSharedPreferences").apply { isAccessible = true }.set(null, prefs)
        FragmentPreferenceNew.invalidate()
    }

    /** Opens one page as ActivitySettings.requestSettings does (the page's class in ":android:show_fragment"). */
    private fun page(cls: Class<*>): PreferenceFragment {
        // PreferenceActivity opens straight on the fragment named in this extra, skipping the
        // header list.
        val activity = Robolectric.buildActivity(ActivitySettings::class.java,
            Intent(app, ActivitySettings::class.java).putExtra(":android:show_fragment", cls.name)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // the Bluetooth pages fill in after the permission answer (Android 12+)
        if (cls == ActivitySettings.PreferenceFragmentPrintMatrix::class.java || cls == PreferenceFragmentBarcode::class.java)
            // An answer with empty arrays is enough to let these pages go on and fill in their
            // preferences.
            activity.onRequestPermissionsResult(42, arrayOf(), intArrayOf())
        @Suppress("DEPRECATION")
        return activity.fragmentManager.fragments.filterIsInstance<PreferenceFragment>().single { it.javaClass == cls }
    }

    /** What the widget does when the user picks a value: ask the page's listener, keep the value if it agrees. */
    @Suppress("DEPRECATION")
    private fun PreferenceFragment.set(key: String, value: Any): Boolean {
        // Typed as non-null, so a key the page does not have fails right here.
        val pref: Preference = findPreference(key)
        // A listener that returns false refuses the value: the widget keeps its old value and set
        // returns false, which the tests assert for invalid input. With no listener the value is
        // accepted.
        if (pref.onPreferenceChangeListener?.onPreferenceChange(pref, value) == false) return false
        // Only these three widget kinds store the value; a preference of any other kind returns
        // true with nothing stored.
        when (pref) {
            is TwoStatePreference -> pref.isChecked = value as Boolean
            is ListPreference -> pref.value = value as String
            is EditTextPreference -> pref.text = value as String
        }
        return true
    }

    /**
     * Without a "class" extra the host shows the main screen, whose FragmentMain the menu helper
     * needs.
     */
    private fun host() = Robolectric.buildActivity(ActivityFragmentHost::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    /** A main menu item as the user taps it (FragmentMain hands it to SyncTraitsImpl). */
    private fun ActivityFragmentHost.menu(id: Int) {
        // single() requires exactly one FragmentMain on the screen; the item goes straight to its
        // onOptionsItemSelected.
        supportFragmentManager.fragments.filterIsInstance<FragmentMain>().single().onOptionsItemSelected(RoboMenuItem(id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Assumes the dialog shown last is an androidx AlertDialog; a framework dialog would make the
     * cast throw.
     */
    private fun clickYes() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The connection as the user enters it on the Sync page: the stand-in's company, device id and password. */
    private fun connect(address: String) {
        // Every value passes the page's listener, so the connection is entered under the same
        // checks the user meets, the device id length among them.
        val page = page(PreferenceFragmentSync::class.java)
        page.set(PreferenceFragmentSync.ConnectionAddress, address)
        page.set(PreferenceFragmentSync.ConnectionCompany, "DEMO")
        page.set(PreferenceFragmentSync.ConnectionDeviceId, "DEV001")
        page.set(PreferenceFragmentSync.ConnectionPassword, "sync")
    }

    private fun syncWithServer() {
        // A fixed folder under target, wiped before each use, so files from an earlier run do not
        // carry into the sync.
        server = SyncServer(0, File("target/settings-test").apply { deleteRecursively() }, "DEMO", "DEV001", "sync")
        connect(server!!.url())
        // onSync only starts the service; its intent is then run by hand, synchronously, through
        // Robolectric's IntentService controller.
        SyncImpl.onSync(host())
        Robolectric.buildIntentService(SyncService::class.java, shadowOf(app).nextStartedService).create().handleIntent().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** As LoginTest: the agent AG0001 with the password 1234. */
    private fun login() {
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        // The first agent in the list is picked before the password is typed.
        login.findViewById<Spinner>(R.id.textName).setSelection(0)
        login.findViewById<EditText>(R.id.textPassword).setText("1234")
        login.findViewById<Button>(R.id.login).performClick()
        runBlockingOnWriter { }  // the agenda's settings load on the DB writer; its finalizer then runs on main
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("AG0001", Db.uid)
    }

    @Test
    @Suppress("DEPRECATION")
    fun headerListShowsTheSevenPages() {
        val activity = Robolectric.buildActivity(ActivitySettings::class.java).setup().get()
        // Each header's title is resolved against the resources, since headers may carry a
        // resource id rather than text.
        val titles = (0 until activity.listAdapter.count).map { (activity.listAdapter.getItem(it) as PreferenceActivity.Header).getTitle(activity.resources).toString() }
        assertEquals(listOf("Synchronizace", "Aplikace", "Ceny", "Tisk", "Tisk (tiskárna)", "QR kód", "Čárový kód"), titles)
    }

    @Test
    fun appPageValuesAreReadBack() {
        val page = page(PreferenceFragmentApp::class.java)
        assertTrue(page.set(PreferenceFragmentApp.SimpleMode, true))
        // The scale is stored as a percentage string: "120" reads back as a font scale of 1.2.
        assertTrue(page.set(PreferenceFragmentApp.FontScale, "120"))
        assertTrue(page.set(PreferenceFragmentApp.SalesHistory, "6"))
        assertTrue(PreferenceFragmentApp.fSimpleMode)
        assertEquals(1.2f, Cfg.fontScale, 0.001f)
        assertEquals(6, PreferenceFragmentApp.salesHistory)
    }

    @Test
    fun syncPageStoresTheConnectionAndChecksIt() {
        val page = page(PreferenceFragmentSync::class.java)
        assertTrue(page.set(PreferenceFragmentSync.ConnectionCompany, "FIRMA"))
        // typed lower case and without the scheme: the page stores them uppercased and prefixed
        page.set(PreferenceFragmentSync.ConnectionDeviceId, "abc123")
        assertTrue(page.set(PreferenceFragmentSync.ConnectionPassword, "tajne"))
        page.set(PreferenceFragmentSync.ConnectionAddress, "sync.example.cz")
        assertEquals("FIRMA", PreferenceFragmentSync.connectionCompany)
        assertEquals("ABC123", PreferenceFragmentSync.connectionDeviceId)
        // The summary shows the address as stored, with the scheme the page added.
        assertEquals("http://sync.example.cz", page.findPreference(PreferenceFragmentSync.ConnectionAddress).summary)
        assertEquals("http://sync.example.cz", PreferenceFragmentSync.connectionAddress)
        assertTrue(PreferenceFragmentSync.isConnectionSet())
        // The password is never shown in the summary, only masked.
        assertEquals("*****", page.findPreference(PreferenceFragmentSync.ConnectionPassword).summary)

        // A five-character id is refused with a toast, and the earlier ABC123 stays stored.
        assertFalse(page.set(PreferenceFragmentSync.ConnectionDeviceId, "ABC12"))
        assertEquals("ID zařízení musí mít 6 znaků!", ShadowToast.getTextOfLatestToast())
        assertEquals("ABC123", PreferenceFragmentSync.connectionDeviceId)

        // The upload range is stored as the list value it was given.
        assertTrue(page.set(PreferenceFragmentSync.ConnectionUploadTimeRange, "1month"))
        assertEquals("1month", PreferenceFragmentSync.connectionUploadTimeRange)
    }

    @Test
    fun pricingPageValuesAreReadBack() {
        val page = page(ActivitySettings.PreferenceFragmentPricing::class.java)
        assertTrue(page.set("DisplayPriceFormat", "wvat"))
        assertTrue(page.set("DocumentCopy", "copy"))
        assertTrue(page.set("MoneyRoundingDigits", "3"))
        assertTrue(Opts.displayPriceFormatIsWVAT)
        assertEquals(Opts.eDocumentCopy.COPY, Opts.enumDocumentCopy)
        // "3" for the rounding digits reads back as a decimal width of 3.
        assertEquals(3, ActivitySettings.PreferenceFragmentPricing.decimalWidth)
    }

    @Test
    fun printPagesValuesAreReadBack() {
        val print = page(ActivitySettings.PreferenceFragmentPrint::class.java)
        assertTrue(print.set(Cfg.PRINT_ANDROID, true))
        // Switching on the external app switches Android printing off, as the two asserts below
        // show: one way of printing is kept.
        assertTrue(print.set(Cfg.PRINT_APP_EXTERNAL, true))   // one way of printing at a time
        assertTrue(print.set(Cfg.PRINT_APP_MAX_LINES, "50"))
        assertTrue(Cfg.getBoolean(Cfg.PRINT_APP_EXTERNAL))
        assertFalse(Cfg.getBoolean(Cfg.PRINT_ANDROID))
        assertEquals("50", Cfg.getString(Cfg.PRINT_APP_MAX_LINES))

        val matrix = page(ActivitySettings.PreferenceFragmentPrintMatrix::class.java)
        // A row count of 10 is refused with a toast, while 0 is accepted on the next line.
        assertFalse(matrix.set(Cfg.PRINT_ROWS, "10"))
        assertEquals("Počet řádek na tiskárně by měl být 0 (role papíru) nebo alespoň 20", ShadowToast.getTextOfLatestToast())
        assertTrue(matrix.set(Cfg.PRINT_ROWS, "0"))
        // An IP address with only three parts is refused; the full four-part one is accepted.
        assertFalse(matrix.set(Cfg.PRINT_TCPIP_IP, "192.168.1"))
        assertEquals("IP adresa má neplatný formát", ShadowToast.getTextOfLatestToast())
        assertTrue(matrix.set(Cfg.PRINT_TCPIP_IP, "192.168.1.10"))
        assertTrue(matrix.set(Cfg.PRINT_TCPIP, true))
        assertEquals("0", Cfg.getString(Cfg.PRINT_ROWS))
        assertEquals("192.168.1.10", Cfg.getString(Cfg.PRINT_TCPIP_IP))
        assertTrue(Cfg.getBoolean(Cfg.PRINT_TCPIP))

        val qr = page(ActivitySettings.PreferenceFragmentQRCode::class.java)
        // The QR switch and the account number are both read back through Cfg.
        assertTrue(qr.set(Cfg.PRINT_QR_CODE, true))
        assertTrue(qr.set(Cfg.PRINT_QR_IBAN, "CZ6508000000192000145399"))
        assertTrue(Cfg.getBoolean(Cfg.PRINT_QR_CODE))
        assertEquals("CZ6508000000192000145399", Cfg.getString(Cfg.PRINT_QR_IBAN))
    }

    @Test
    fun barcodePageKeepsOneScanner() {
        val page = page(PreferenceFragmentBarcode::class.java)
        // Switching on DataWedge after ZXing leaves ZXing off: the page keeps only one scanner on.
        assertTrue(page.set(PreferenceFragmentBarcode.BarcodeZXing, true))
        assertTrue(page.set(PreferenceFragmentBarcode.BarcodeDataWedge, true))
        assertTrue(page.set(PreferenceFragmentBarcode.BarcodeEanFilter, "*"))
        assertTrue(PreferenceFragmentBarcode.barcodeDataWedge)
        assertFalse(PreferenceFragmentBarcode.barcodeZXing)
        assertEquals("*", PreferenceFragmentBarcode.barcodeEanFilter)
    }

    @Test
    fun pageValueGoesToTheSettingsTableOnceSynced() {
        // The value reaches the settings table only once there is a synced database and a
        // logged-in agenda.
        syncWithServer()
        login()
        val page = page(ActivitySettings.PreferenceFragmentPricing::class.java)
        assertTrue(page.set("DisplayPriceFormat", "base"))
        // The pricing choice is written to the Settings table as well as to the preferences, and
        // Opts reads it back as its enum.
        assertEquals("base", cz.zalnevia.magent.data.Settings.getString("DisplayPriceFormat"))
        assertEquals(Opts.eDisplayPriceFormat.BASE, Opts.enumDisplayPriceFormat)
    }

    @Test
    fun themeSwitchStoresTheChoiceAndRestartsTheMainScreen() {
        // The theme is static state that outlives the test, so it is restored in finally whether
        // or not the asserts pass.
        val before = MAgentApp.isThemeLight
        try {
            val activity = host()
            activity.menu(SyncTraitsImpl.THEME_ID)
            assertEquals(!before, MAgentApp.themeLight)
            // The choice is stored as an int: switching away from light stores 0, switching to
            // light stores 1.
            assertEquals(if (before) 0 else 1, Cfg.getInt("White"))
            // The host finishes and starts itself again so the new theme takes effect.
            assertTrue(activity.isFinishing)
            assertEquals(ActivityFragmentHost::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        } finally {
            MAgentApp.themeLight = before
        }
    }

    @Test
    fun fullSyncAndFileSyncToggles() {
        try {
            val activity = host()
            activity.menu(SyncTraitsImpl.SYNC_FULL)
            // Full sync is switched on, while file sync, on by default, is switched off, as the
            // asserts below show.
            activity.menu(SyncTraitsImpl.SYNC_FILES)
            assertTrue(SyncImpl.mfFullSync)
            assertFalse(SyncImpl.mfSyncFiles)
            assertFalse(Opts.syncFiles)
            // a new start of the settings keeps the file switch and forgets the full sync
            Config.loadSettings()
            assertFalse(SyncImpl.mfFullSync)
            assertFalse(SyncImpl.mfSyncFiles)
        } finally {
            // Both switches and Opts.syncFiles are static, so their defaults are put back for the
            // tests that follow.
            SyncImpl.mfFullSync = false; SyncImpl.mfSyncFiles = true; Opts.syncFiles = true
        }
    }

    @Test
    fun deleteDataDropsTheDatabaseAndFiles() {
        syncWithServer()
        // A file under the pictures folder, so the test can check that files are deleted along
        // with the database.
        File(TS.PICTURES_PATH, "p1.jpg").apply { parentFile?.mkdirs(); writeText("x") }
        assertTrue(MAgentApp.databaseExists())
        val activity = host()
        // Discarding the data asks first; the confirmation is given by clickYes.
        activity.menu(SyncTraitsImpl.DISCARD_DB)
        clickYes()
        assertFalse(MAgentApp.databaseExists())
        assertFalse(File(TS.PICTURES_PATH, "p1.jpg").exists())
    }

    @Test
    fun productPageOpensInTheBrowser() {
        val activity = host()
        activity.menu(SyncTraitsImpl.SERVICE_OPEN_PRODUCT_URL)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://product.example/android/index.htm", intent.dataString)
    }

    @Test
    fun askToSyncAfterClosingADocument() {
        // A connection that counts as set but leads to no server; services are only recorded here,
        // never run.
        connect("http://localhost:1")
        val activity = host()
        // Cleared so nextStartedService returns only what askToSync starts.
        shadowOf(app).clearStartedServices()
        var finished = 0

        Cfg.putString("SyncExportDocuments", "SyncExportNo")
        SyncImpl.askToSync("SyncExportDocuments", "Objednávka 1", activity) { finished++ }
        // With "No" no service starts, yet the callback still runs.
        assertNull(shadowOf(app).nextStartedService)

        Cfg.putString("SyncExportDocuments", "SyncExportAsk")
        SyncImpl.askToSync("SyncExportDocuments", "Objednávka 1", activity) { finished++ }
        // With "Ask" a dialog comes up, and the service starts only after the positive button.
        clickYes()
        assertNotNull(shadowOf(app).nextStartedService)

        Cfg.putString("SyncExportDocuments", "SyncExportYes")
        SyncImpl.askToSync("SyncExportDocuments", "Objednávka 1", activity) { finished++ }
        // With "Yes" the service starts without a dialog.
        assertNotNull(shadowOf(app).nextStartedService)
        // The callback runs once in each of the three modes, whatever the answer.
        assertEquals(3, finished)
    }
}
