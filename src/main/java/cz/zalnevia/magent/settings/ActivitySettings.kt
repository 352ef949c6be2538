/*
 * Provides the app's settings screen: a header-based preference activity whose nested fragments
 * each load one XML screen and bind its keys to FragmentPreferenceBase, while their companions
 * expose the keys and typed delegated values that other code reads. A change goes through a
 * fragment's override, which may refuse it with a toast or store a rewritten value itself and
 * return false; anything else reaches the base handler. The activity snapshots both search flags
 * on creation and rebuilds the collation on back if either changed. On Android 12+, Bluetooth
 * screens build their preferences only after a permission answer, through one callback slot the
 * activity holds.
 */
package cz.zalnevia.magent.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.TwoStatePreference
import android.view.MenuItem
import android.widget.Toast
import android.window.OnBackInvokedDispatcher

import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.R
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isAllNotNull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.AppCompatActivityInterface
import cz.zalnevia.magent.activity.AppCompatPreferenceActivity
import cz.zalnevia.magent.core.Collation
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.fragment.FragmentPreferenceBase
import cz.zalnevia.magent.sql.execOnWriterWithProgressAndTransaction
import cz.zalnevia.magent.user.DaoUser

import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

/**
 * Hosts the headers and fragments, and implements AppCompatActivityInterface by handing out itself
 * as the activity and mapping layoutOrientation onto requestedOrientation.
 */
class ActivitySettings : AppCompatPreferenceActivity(), AppCompatActivityInterface {

    /**
     * Action bar title captured in setupActionBar and written back to the bar in onBackPressed.
     */
    var title: String? = null
    /**
     * Snapshot of PreferenceFragmentApp.fSearchNoCase taken by initFlags; onBackPressed compares
     * it with the current value to decide whether the collation must be rebuilt.
     */
    var fPrevSearchNoCase = false
    /**
     * Same snapshot for fSearchNoAccent; when this one differs, the last argument passed to
     * Collation.initCollation is true.
     */
    var fPrevSearchNoAccent = false
    /**
     * Callback for the single permission request in flight; handlePermissions sets it and
     * onRequestPermissionsResult runs and clears it, so a second request made before the answer
     * replaces the first callback.
     */
    var permissionsBlock: ((Array<String>, IntArray) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate so the views built there use it.
        this.setTheme(MAgentApp.THEME)
        // Flags are captured before any fragment can be created and edit the search settings, so
        // the snapshot holds the values on entry.
        initFlags()
        super.onCreate(savedInstanceState)

        //redefine OnBackButton Callback in Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) {
                // Routing the gesture through onBackPressed keeps one exit path, so the Config
                // reload and the possible collation rebuild also run for system back on Android
                // 13+.
                onBackPressed()
            }
        }

        // Runs after super.onCreate, once the action bar can be obtained.
        setupActionBar()
    }

    override fun attachBaseContext(newBase: Context?) {
        // Scales the font by the app-level factor: the configuration is copied, fontScale is
        // multiplied by MAgentApp.sFontScale (1.0 when that is null) and the copy is applied as an
        // override, e.g. a system scale of 1.1 with a factor of 1.2 gives 1.32.
        val configuration = newBase?.resources?.configuration
        Configuration(configuration)
            .apply { fontScale *= MAgentApp.sFontScale.ifnull(1.0f) }
            .also { applyOverrideConfiguration(it) }
        // The override is applied before super so it is in place before the activity's resources
        // are first created, which applyOverrideConfiguration requires.
        super.attachBaseContext(newBase)
    }

    @Deprecated("Deprecated in Java")
    override fun onBuildHeaders(target: MutableList<PreferenceActivity.Header>) {
        with(MAgentApp) {
            // Picks the header XML matching the light or dark theme.
            loadHeadersFromResource(
                when {
                    isThemeLight -> R.xml.pref_headers_white
                    else -> R.xml.pref_headers_black
                },
                target
            )
        }
        mSettingsHeaders = target
    }

    /**
     * Set up the [androidx.appcompat.app.ActionBar] and remember its title.
     */
    private fun setupActionBar() {
        getSupportActionBar().also {
            // Shows the up arrow; its clicks arrive as android.R.id.home in onOptionsItemSelected.
            it?.setDisplayHomeAsUpEnabled(true)
            title = it?.title.toString()
        }
    }

    /**
     * Satisfies AppCompatActivityInterface with this activity itself; onBackPressed uses it to
     * start the writer transaction.
     */
    override val appActivity: Activity
        get() = this

    /**
     * Backed directly by requestedOrientation, with no stored copy.
     */
    override var layoutOrientation: Int
        get() = requestedOrientation
        set(value) {
            requestedOrientation = value
        }

    /**
     * Every item is reported as handled by returning true; only the home (up) item has an effect,
     * and it takes the same back path as the back key.
     */
    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        item.itemId.apply { if (this == android.R.id.home) onBackPressed() }.let { true }

    /**
     * This method stops fragment injection in malicious applications.
     */
    @Deprecated("Deprecated in Java")
    override fun isValidFragment(fragmentName: String) = Str.equalsToAny(
        fragmentName,
        PreferenceFragmentSync::class.java.name,
        PreferenceFragmentPricing::class.java.name,
        PreferenceFragmentApp::class.java.name,
        PreferenceFragmentPrint::class.java.name,
        PreferenceFragmentPrintMatrix::class.java.name,
        PreferenceFragmentQRCode::class.java.name,
        PreferenceFragmentBarcode::class.java.name
    ) >= 0

    /**
     * A preference fragment for showing application preferences
     */
    class PreferenceFragmentApp : FragmentPreferenceBase() {
        @Deprecated("Deprecated in Java")
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_app)

            // Binds the operational keys declared in the companion; this fragment has no change
            // overrides, so every edit goes through FragmentPreferenceBase unchanged.
            bindSettingsPreferences(
                FontScale,
                SimpleMode, VisitWizzard, SalesHistory,
                SearchNoCase, SearchNoAccent,
                IDProductAsEAN, NumericIDProduct, NumericIDClient
            )
        }

        companion object {
            //provozni
            const val FontScale = "FontScale"
            const val SimpleMode = "SimpleMode"
            const val VisitWizzard = "VisitWizzard"
            const val SalesHistory = "SalesHistory"
            const val SearchNoCase = "SearchNoCase"
            const val SearchNoAccent = "SearchNoAccent"
            const val IDProductAsEAN = "IDProductAsEAN"
            const val NumericIDProduct = "NumericIDProduct"
            const val NumericIDClient = "NumericIDClient"

            //Globals
            val fIdProductAsEan by GlobalPreferenceValue(IDProductAsEAN, false)
            /**
             * Typed read access for the rest of the app, each delegate reading its key with the
             * given default; the two search flags are declared var, so they can be assigned as
             * well as read.
             */
            val fNumericIDClient by GlobalPreferenceValue(NumericIDClient, false)
            val fNumericIDProduct by GlobalPreferenceValue(NumericIDProduct, false)
            var fSearchNoCase by GlobalPreferenceValue(SearchNoCase, true)
            var fSearchNoAccent by GlobalPreferenceValue(SearchNoAccent, true)
            val fSimpleMode by GlobalPreferenceValue(SimpleMode, false)
            val fVisitWizzard by GlobalPreferenceValue(VisitWizzard, false)
            val salesHistory by GlobalPreferenceValue(SalesHistory, 12)
        }
    }

    /**
     * This fragment shows sync preferences dialog
     */
    class PreferenceFragmentSync : FragmentPreferenceBase() {
        @Deprecated("Deprecated in Java")
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(pref_id)

            // The device ID is bound apart from the other keys because it is tied to a settings
            // row of the admin user.
            findPreference(ConnectionDeviceId)?.also {
                // The row is looked up only when both tables exist, and any error in the lookup
                // becomes null, so the preference is still bound on a fresh or failed database.
                val settingsForID = if (Metadata.existsTables("tblSettings", "tblUser"))
                    try {
                        DaoSettings.forKey(ConnectionDeviceId, DaoUser.getAdminAid())
                    } catch (e: Exception) {
                        null
                    } else null
                bindSettingsPreference(it, settingsForID)
            }

            // The remaining connection keys use the plain binding with no settings row.
            bindSettingsPreferences(
                ConnectionAddress, ConnectionCompany, ConnectionPassword,
                BackupDocuments, ConnectionUploadTimeRange,
                SyncExportDocuments, SyncExportVisits
            )
        }

        override fun onPreferenceStringChange(
            key: String,
            preference: Preference,
            stringValue: String
        ): Boolean {
            // Shadowed as a var because the address and device ID branches rewrite the value
            // before storing it.
            var stringValue = stringValue
            // Values for which isnull is true skip every check and go straight to the base handler
            // at the end.
            if (!stringValue.isnull()) {
                when (key) {
                    ConnectionPassword -> {
                        // The base handler runs first and its result is ignored; true is returned,
                        // and the summary written after it shows stars unless Config.fShowPassword
                        // is on.
                        super.onPreferenceStringChange(key, preference, stringValue)
                        preference.summary = if (Config.fShowPassword)
                            stringValue else Str.starsFromText(stringValue)
                        return true
                    }

                    ConnectionAddress -> {
                        try {
                            // A value that already parses as a URL leaves the when and reaches the
                            // base handler at the end unchanged.
                            URL(stringValue)
                        } catch (e: MalformedURLException) {
                            stringValue = "http://$stringValue"
                            try {
                                URL(stringValue)
                                // The prefixed value is stored here and then pushed to the widget
                                // and to the base handler, so the rewritten form is what gets
                                // kept.
                                Cfg.putString(key, stringValue)
                                // a true result makes the widget store the typed text over the prefixed one
                                (preference as? EditTextPreference)?.text = stringValue
                                super.onPreferenceStringChange(key, preference, stringValue)
                                return false
                            } catch (e: MalformedURLException) {
                                // Still unparseable after prefixing: the change is refused with a
                                // toast and nothing is stored.
                                Toast.makeText(activity, "Neplatný formát adresy!", Toast.LENGTH_LONG)
                                    .show()
                                return false
                            }
                        }
                    }

                    ConnectionDeviceId -> {
                        // Exactly six characters are required; any other length is refused with a
                        // toast.
                        if (stringValue.length != 6) {
                            Toast.makeText(
                                activity,
                                "ID zařízení musí mít 6 znaků!",
                                Toast.LENGTH_LONG
                            ).show()
                            return false
                        }
                        // Locale.ROOT keeps the case mapping independent of the device language,
                        // e.g. ab12cd becomes AB12CD.
                        stringValue = stringValue.uppercase(Locale.ROOT)
                        // Stored and pushed to the widget and base handler the same way as the
                        // prefixed address.
                        Cfg.putString(key, stringValue)
                        // a true result makes the widget store the typed text over the uppercased one
                        (preference as? EditTextPreference)?.text = stringValue
                        super.onPreferenceStringChange(key, preference, stringValue)
                        return false
                    }

                    else -> {}
                }
            }
            // Reached by every value not returned above: isnull values, addresses that parsed at
            // once, and all other keys.
            return super.onPreferenceStringChange(key, preference, stringValue)
        }

        override fun onPreferenceListChange(
            key: String,
            listPreference: ListPreference,
            stringValue: String
        ): Boolean {
            // For the external storage list the choice is stored and TS is pointed at the new path
            // before the base handler runs; other keys go straight to the base handler.
            if (!stringValue.isnull()) when (key) {
                SyncExtStorage -> {
                    Cfg.putString(key, stringValue)
                    TS.setExternalStoragePath(stringValue)
                }

                else -> {}
            }
            return super.onPreferenceListChange(key, listPreference, stringValue)
        }

        companion object {
            const val ConnectionDeviceId = "ConnectionDeviceId"
            const val ConnectionAddress = "ConnectionAddress"
            const val ConnectionCompany = "ConnectionCompany"
            const val ConnectionPassword = "ConnectionPassword"

            const val BackupDocuments = "BackupDocuments"
            const val SyncExportDocuments = "SyncExportDocuments"
            const val SyncExportVisits = "SyncExportVisits"

            const val SyncExportNo = "SyncExportNo"
            const val SyncExportAsk = "SyncExportAsk"
            const val SyncExportYes = "SyncExportYes"

            const val SyncExtStorage = "SyncExtStorage"
            const val ConnectionUploadTimeRange = "ConnectionUploadTimeRange"

            /**
             * True only when isAllNotNull accepts all four connection values read through the
             * delegates below.
             */
            fun isConnectionSet() = isAllNotNull(
                connectionDeviceId, connectionAddress,
                connectionCompany, connectionPassword
            )

            /**
             * Resource ID of the sync screen, loaded by onCreate.
             */
            val pref_id: Int
                get() = R.xml.pref_sync
            val connectionDeviceId by GlobalPreferenceValue(ConnectionDeviceId, "")
            val connectionAddress by GlobalPreferenceValue(ConnectionAddress, "")
            val connectionCompany by GlobalPreferenceValue(ConnectionCompany, "")
            val connectionPassword by GlobalPreferenceValue(ConnectionPassword, "")
            var backupDocuments by GlobalPreferenceValue(BackupDocuments, true)
            val connectionUploadTimeRange by GlobalPreferenceValue(ConnectionUploadTimeRange, "1week")
        }
    }

    /**
     * This fragment shows pricing preferences dialog in this activity
     */
    class PreferenceFragmentPricing : FragmentPreferenceBase() {
        @Deprecated("Deprecated in Java")
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_pricing)
            // All pricing keys use the plain settings binding; the fragment has no change
            // overrides.
            bindSettingsPreferences(
                Currency, DisplayPriceFormat, DocumentCopy, MoneyRoundingDigits,
                DisableStornoOlderThan, ClientPriceListOverOrderType, ClientPriceListOverAction,
                ClientPaymentTypeOverOrderType, UseBatches, AddOldestExpiraton
            )
        }

        companion object {
            const val Currency = "Currency"

            const val DisplayPriceFormat = "DisplayPriceFormat"
            const val DocumentCopy = "DocumentCopy"
            const val MoneyRoundingDigits = "MoneyRoundingDigits"
            const val DisableStornoOlderThan = "DisableStornoOlderThan"
            const val ClientPriceListOverOrderType = "ClientPriceListOverOrderType"
            const val ClientPriceListOverAction = "ClientPriceListOverAction"
            const val ClientPaymentTypeOverOrderType = "ClientPaymentTypeOverOrderType"
            const val UseBatches = "UseBatches"
            const val AddOldestExpiraton = "AddOldestExpiraton"

            val defaultCurrency by GlobalPreferenceValue(Currency, "CZK")
            var clientPriceListOverOrderType by GlobalPreferenceValue(ClientPriceListOverOrderType, true)
            val clientPriceListOverAction by GlobalPreferenceValue(ClientPriceListOverAction, false)
            var clientPaymentTypeOverOrderType by GlobalPreferenceValue(ClientPaymentTypeOverOrderType, true)
            /**
             * These two are read through GlobalPreferenceValueAsString, with 21 and
             * Config.defaultDecimalWidth as defaults, instead of the plain delegate used by the
             * other pricing values.
             */
            val disableStornoOlderThan by GlobalPreferenceValueAsString(DisableStornoOlderThan, 21)
            val decimalWidth by GlobalPreferenceValueAsString(
                MoneyRoundingDigits,
                Config.defaultDecimalWidth
            )
            val appUseBatches by GlobalPreferenceValue(UseBatches, false)
            val appAddOldestExpiration by GlobalPreferenceValue(AddOldestExpiraton, true)
        }
    }

    /**
     * This fragment shows printing prefs dialog
     */
    class PreferenceFragmentPrint : FragmentPreferenceBase() {
        @Deprecated("Deprecated in Java")
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_printing)

            // Page line counts are bound as plain preferences, the two output modes as a radio
            // pair and the PDF flag as a lone switch.
            bindPreferences(
                "print_app_first_page_lines",
                "print_app_max_lines",
                "print_app_footer_lines"
            )
            bindBooleanRadioPreferences("print_android", "print_app_external")
            bindBooleanPreferences("print_app_external_pdf")
        }

        override fun onPreferenceBooleanChange(
            key: String,
            switchPreference: TwoStatePreference,
            booleanValue: Boolean
        ): Boolean {
            // Only updates summaries; the result is true for every key, so no boolean change is
            // refused here.
            when (key) {
                "print_android" -> {
                    switchPreference.summary =
                        if (booleanValue) "Tisk přes tiskový subsystém androidu (>=Api19)" else ""
                }

                "print_app_external" -> {
                    switchPreference.summary = if (booleanValue) "Tisk přes externí aplikaci" else ""
                }

                "print_app_external_pdf" -> {
                    // The PDF switch always has a summary, naming HTML when off, while the other
                    // two clear theirs when off.
                    switchPreference.summary =
                        if (booleanValue) "použití formátu PDF (>=Api19)" else "použití formátu HTML"
                }
            }
            return true
        }


    }

    /**
     * This fragment shows matrix printer prefs dialog
     */
    class PreferenceFragmentPrintMatrix : FragmentPreferenceBase() {
        @Deprecated("Deprecated in Java")
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Before Android 12 the screen is built at once; from Android 12 BLUETOOTH_CONNECT is
            // requested first and the screen is built in the callback, which ignores the result,
            // so it is built whether or not access is granted. The cast requires this fragment to
            // be hosted by ActivitySettings, and the fragment stays empty until the dialog is
            // answered.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                onCreatePreferences()
            } else (activity as ActivitySettings).handlePermissions(
                arrayOf(
                    Manifest.permission.BLUETOOTH_CONNECT
                )
            ) { _, _ -> onCreatePreferences() }
        }

        /**
         * Loads the matrix printer screen and binds layout, device and connection keys plus the
         * boolean switches; onCreate calls it once on either path.
         */
        fun onCreatePreferences() {
            addPreferencesFromResource(R.xml.pref_printing_matrix)

            bindPreferences(
                "print_rows",
                "print_columns", "print_left_margin", "print_right_margin",
                "print_top_margin", "print_bottom_margin",
                "print_format", "print_small_font", "print_charset",
                "print_bluetooth_device",
                "print_bluetooth_device_fiscal",
                "print_matrix_wait", "print_usb_device", "print_tcpip_ip", "print_tcpip_port", "print_footer"
            )
            bindBooleanPreferences(
                "print_send_to_server", "print_fiscal_printer", "print_diacritics", "print_cut_paper",
                "print_emit_ff", "print_boxes", "print_bluetooth", "print_bluetooth_fiscal", "print_usb",
                "print_tcpip"
            )
        }

        override fun onPreferenceStringChange(
            key: String,
            preference: Preference,
            stringValue: String
        ): Boolean {
            when (key) {
                "print_rows" -> {
                    // An isnull value counts as 8; otherwise the text is parsed as an integer. 0
                    // means roll paper and 20 or more is accepted, while 1 to 19 is refused, e.g.
                    // 12 shows the toast and returns false, and 0 or 40 goes on to the base
                    // handler.
                    val n = if (stringValue.isnull()) 8 else stringValue.toInt()
                    when (n) {
                        in 1..19 -> {
                            Toast.makeText(
                                activity,
                                "Počet řádek na tiskárně by měl být 0 (role papíru) nebo alespoň 20",
                                Toast.LENGTH_LONG
                            ).show()
                            return false
                        }
                    }
                }

                "print_tcpip_ip" -> {
                    // An address that checkIpAddressFormat rejects is refused by returning false
                    // without reaching the base handler.
                    if (!checkIpAddressFormat(stringValue)) return false
                }
            }
            // Accepted values of every key reach the base handler.
            return super.onPreferenceStringChange(key, preference, stringValue)
        }

    }

    /**
     * Binds the QR code switch and its payment text fields; with no change overrides, every edit
     * uses the base handling.
     */
    class PreferenceFragmentQRCode : FragmentPreferenceBase() {
        @Deprecated("Deprecated in Java")
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_qr_code)

            bindBooleanPreferences("print_qr_code")
            bindPreferences("print_qr_iban", "print_qr_swift", "print_qr_ks")
        }
    }

    /**
     * This fragment shows barcode prefs dialog
     */
    class PreferenceFragmentBarcode : FragmentPreferenceBase() {
        @Deprecated("Deprecated in Java")
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Same Android 12 gate as the matrix printer screen, but BLUETOOTH and
            // BLUETOOTH_CONNECT are requested together.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                onCreatePreferences()
            } else (activity as ActivitySettings).handlePermissions(
                arrayOf(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_CONNECT
                )
            ) { _, _ -> onCreatePreferences() }
        }

        fun onCreatePreferences() {
            addPreferencesFromResource(R.xml.pref_barcode)

            // The scanner sources are bound as one radio group; the Bluetooth device and the two
            // code filters are bound as plain preferences.
            bindBooleanRadioPreferences(
                BarcodeZXing, BarcodeSocketScan, BarcodeCipherLab,
                BarcodeChainway, BarcodeDataWedge, BarcodeBtSerial, BarcodeSimulate
            )
            bindPreferences(BarcodeBtDevice, BarcodeEanFilter, BarcodeCargoFilter)
            bindBooleanPreferences(BarcodeShowNotFoundCodes)
        }

        override fun onPreferenceBooleanChange(
            key: String,
            switchPreference: TwoStatePreference,
            booleanValue: Boolean
        ) = true.also {
            // Returns true for every key. Switching the serial Bluetooth source on also requests
            // BLUETOOTH; the no-op callback means the answer does not affect the switch, and the
            // request takes over the activity's single pending-callback slot.
            if (key == BarcodeBtSerial && booleanValue)
                (activity as ActivitySettings).handlePermissions(
                    arrayOf(Manifest.permission.BLUETOOTH)
                ) { _, _ -> MAgentApp.nop() }
        }

        companion object {
            const val BarcodeZXing = "BarcodeZXing"
            const val BarcodeSocketScan = "BarcodeSocketScan"
            const val BarcodeChainway = "BarcodeChainway"
            const val BarcodeCipherLab = "BarcodeCipherLab"
            const val BarcodeDataWedge = "BarcodeDataWedge"
            const val BarcodeBtSerial = "BarcodeBtSerial"
            const val BarcodeSimulate = "BarcodeSimulate"
            const val BarcodeBtDevice = "BarcodeBtDevice"
            const val BarcodeShowNotFoundCodes = "BarcodeShowNotFoundCodes"
            const val BarcodeShowScannedProduct = "BarcodeShowScannedProduct"
            const val BarcodeIgnoreLastChar = "BarcodeIgnoreLastChar"
            const val BarcodeEanFilter = "BarcodeEanFilter"
            const val BarcodeCargoFilter = "BarcodeCargoFilter"

            /**
             * Read through GlobalSettingsPreferenceValue, a different delegate from the one the
             * other fragments use, each with the default given here.
             */
            val barcodeZXing by GlobalSettingsPreferenceValue(BarcodeZXing, false)
            val barcodeSocketScan by GlobalSettingsPreferenceValue(BarcodeSocketScan, false)
            val barcodeChainway by GlobalSettingsPreferenceValue(BarcodeChainway, false)
            val barcodeCipherLab by GlobalSettingsPreferenceValue(BarcodeCipherLab, false)
            val barcodeDataWedge by GlobalSettingsPreferenceValue(BarcodeDataWedge, false)
            val barcodeBtSerial by GlobalSettingsPreferenceValue(BarcodeBtSerial, false)
            val barcodeSimulate by GlobalSettingsPreferenceValue(BarcodeSimulate, false)
            val barcodeBtDevice by GlobalSettingsPreferenceValue(BarcodeBtDevice, "")
            val barcodeShowNotFoundCodes by GlobalSettingsPreferenceValue(BarcodeShowNotFoundCodes, false)
            val barcodeShowScannedProduct by GlobalSettingsPreferenceValue(BarcodeShowScannedProduct, false)
            val barcodeIgnoreLastChar by GlobalSettingsPreferenceValue(BarcodeIgnoreLastChar, false)
            val barcodeEanFilter by GlobalSettingsPreferenceValue(BarcodeEanFilter, "")
            val barcodeCargoFilter by GlobalSettingsPreferenceValue(BarcodeCargoFilter, "")
        }
    }

    /**
     * Shows headers and fragment side by side only when MAgentApp.inst reports an extra-large
     * tablet.
     */
    @Deprecated("Deprecated in Java")
    override fun onIsMultiPane() = with(MAgentApp) { inst.isXLargeTablet }

    /**
     * Records the current search flags; runs in onCreate and again after a collation rebuild, so a
     * later back press compares against the rebuilt state.
     */
    fun initFlags() {
        fPrevSearchNoAccent = PreferenceFragmentApp.fSearchNoAccent
        fPrevSearchNoCase = PreferenceFragmentApp.fSearchNoCase
    }

    /**
     * For example, turning only case-insensitive search off rebuilds the collation with a last
     * argument of false, since the accent flag is unchanged, while turning accent folding off
     * passes true. After the rebuild initFlags refreshes the snapshot.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        Config.loadSettings()
        getSupportActionBar()?.title = title

        // Config is reloaded first so that code running after this screen sees the edited values.
        // If neither search flag changed since initFlags, the activity closes at once. Otherwise
        // the collation is rebuilt inside a writer transaction behind a progress dialog, and
        // super.onBackPressed runs only in the finalizer, after that work ends.
        if (fPrevSearchNoCase == PreferenceFragmentApp.fSearchNoCase
            && fPrevSearchNoAccent == PreferenceFragmentApp.fSearchNoAccent) super.onBackPressed()
        else appActivity.execOnWriterWithProgressAndTransaction(
            "Zpracovávám diakritiku...",
            finalizer = {
                super.onBackPressed()
            },
            block = {
                Collation.initCollation(
                    this,
                    PreferenceFragmentApp.fSearchNoAccent,
                    PreferenceFragmentApp.fSearchNoCase,
                    fPrevSearchNoAccent != PreferenceFragmentApp.fSearchNoAccent)
                initFlags()
            }
        )
    }

    /**
     * Stores the callback and asks for the permissions with request code 42; the callback later
     * receives the permission names and grant results as the platform returns them.
     */
    fun handlePermissions(permissions: Array<String>, block: (Array<String>, IntArray) -> Unit) {
        permissionsBlock = block
        ActivityCompat.requestPermissions(this, permissions, 42)
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Answers with any other request code are ignored; the callback runs once and is then
        // cleared, so it cannot fire for a later request.
        if (requestCode == 42) {
            permissionsBlock?.invoke(permissions, grantResults)
            permissionsBlock = null
        }
    }


    companion object {
        /**
         * Opens the barcode screen directly, with a hint toast.
         */
        fun requestScanSettings(activity: FragmentActivity) {
            val name = PreferenceFragmentBarcode::class.java.name
            requestSettings(activity, name, "Zde prosím vyberte způsob zadávání čárového kódu...")
        }

        fun requestSyncSettings(activity: FragmentActivity) {
            val name = PreferenceFragmentSync::class.java.name
            requestSettings(activity, name, "Zde prosím nastavte parametry připojení...")
        }

        /**
         * The :android:show_fragment extra is the PreferenceActivity key for starting on one
         * fragment instead of the header list, so clsName must be a name that isValidFragment
         * accepts. The toast is shown on the calling activity right after the start request.
         */
        fun requestSettings(activity: FragmentActivity, clsName: String, strToastText: String) {
            Intent(activity, ActivitySettings::class.java).apply {
                putExtra(":android:show_fragment", clsName)
                activity.startActivity(this)
            }
            Toast.makeText(activity, strToastText, Toast.LENGTH_SHORT).show()
        }
    }
}
