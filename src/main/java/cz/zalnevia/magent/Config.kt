/*
 * Holds app-wide constants, build switches and the preference helpers shared by the app. Two
 * descriptor strings drive the schema work: mStructure lists columns that checkDatabaseStructure
 * compares with Metadata and adds by ALTER TABLE, and mIndexes lists index definitions.
 * initMetaData starts a background file-system probe, then loads sync settings, this object's
 * settings and collation on the caller's thread. preparePrint and preparePrintEet copy printer
 * preferences into a Print2Text. getBoolean, getInt and getString read Settings first and fall
 * back to Cfg, and createMenuItem turns command ids into action-bar items.
 */
package cz.zalnevia.magent

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.Menu
import android.view.MenuItem.SHOW_AS_ACTION_ALWAYS
import android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM
import android.view.MenuItem.SHOW_AS_ACTION_NEVER
import android.widget.Toast

import cz.zalnevia.magent.account.DaoAccount
import cz.zalnevia.magent.basket.DaoBasket
import cz.zalnevia.magent.core.Collation
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.currency.DaoCurrencyRate
import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.eet.EetService
import cz.zalnevia.magent.extensions.prepareDescriptor
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.price.DaoClientPriceList
import cz.zalnevia.magent.print.Print2Text
import cz.zalnevia.magent.printlabels.FragmentLabelPrint
import cz.zalnevia.magent.reports.FragmentReportBase
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sync.SyncDirectory
import cz.zalnevia.magent.sync.SyncImpl
import cz.zalnevia.magent.sync.SyncService

/**
 * A singleton, so decimalWidth and mfAnalyzeQuery are process-wide mutable state seen by every
 * caller, while the rest are constants or flags fixed when the object is initialised.
 */
object Config {
    const val APPLICATION_NAME = "mAgent"
    /**
     * Built on every read by appending applicationCustomizationName after a space; while that name
     * is empty the version string ends in a trailing space.
     */
    val APPLICATION_VERSION
        get() = "0.9947 $applicationCustomizationName"

    const val DATABASE_NAME = "magent.sqlite"

    const val DEFAULT_GET_DATA_TIMEOUT = 690
    /**
     * A plain val rather than const, and fDoNotCheckPassword copies its value once when the object
     * is initialised.
     */
    val DEBUG  = false

    const val baseVat = 22.0

    // Columns that must exist in the database: "table:column:type" entries separated by ';'
    const val mStructure: String =
                    "tblCash:IDCurrency:char(3)" +
                    ";tblClient:IDClientTransfer:char(30)" +
                    ";tblCurrency:Country:char(30)" +
                    ";tblPaymentType:IDCurrency:char(3)" +
                    ";tblReceivable:IDCurrency:char(3)" +
                    ";tblPriceList:IDCurrency:char(3)" +
                    ";tblPriceListDetail:IDVAT:int" +
                    ";tblOrder:VATDate:smalldatetime" +
                    ";tblOrder:IDStockDest:char(15)" +
                    ";tblOrder:IDCurrency:char(3)" +
                    ";tblOrder:BaseVAT0:money" +
                    ";tblOrder:TotalVAT0:money" +
                    ";tblOrder:TotalVAT1:money" +
                    ";tblOrderDetail:IDItem:char(15)" +
                    ";tblOrderDetail:PLDiscount:money" +
                    ";tblOrderDetail:Expiration:datetime" +
                    ";tblOrderDetail:IDType:char(1)" +
                    ";tblOrderDetail:IDRelated:uniqueidentifier" +
                    ";tblOrderDetail:RelatedPcs:numeric(10,3)" +
                    ";tblOrderDetail:Packaging:char(8)" +
                    ";tblOrderType:IDSupplier:char(30)" +
                    ";tblOrderType:IDAddressType:char(15)" +
                    ";tblOrderType:IDClientType:char(15)" +
                    ";tblOrderType:IDClientCategory:char(15)" +
                    ";tblProduct:Packaging2:char(8)" +
                    ";tblProduct:Packaging3:char(8)" +
                    ";tblProduct:Packaging4:char(8)" +
                    ";tblProduct:PcsPerUnit2:numeric(10,3)" +
                    ";tblProduct:PcsPerUnit3:numeric(10,3)" +
                    ";tblProduct:PcsPerUnit4:numeric(10,3)" +
                    ";tblProduct:Cargo1:char(32)" +
                    ";tblProduct:Cargo2:char(32)" +
                    ";tblProduct:Cargo3:char(32)" +
                    ";tblProduct:Cargo4:char(32)" +
                    ";tblProduct:Cargo5:char(32)" +
                    ";tblProductList:Coefficient:numeric(5,2)" +
                    ";tblProductSet:Flags:char(4)" +
                    ";tblProductSet:Packaging:char(8)" +
                    ";tblProductSet:PriceCoefficient:numeric(5,2)" +
                    ";tblPriceListDetail:IDItem:char(32)" +
                    ";tblPriceListDiscount:IDItem:char(32)" +
                    ";tblPriceListDiscount:Offset1:money" +
                    ";tblPriceListDiscount:Offset2:money" +
                    ";tblPriceListDiscount:Offset3:money" +
                    ";tblPriceListDiscount:Offset4:money" +
                    ";tblPriceListDiscount:Offset5:money" +
                    ";tblPriceListDiscount:Offset6:money" +
                    ";tblPriceListDiscount:Offset7:money" +
                    ";tblPriceListDiscount:Offset8:money" +
                    ";tblPriceListDiscount:Offset9:money" +
                    ";tblQuestionSel:Flags:char(2)" +
                    ";tblPhoto:IDResearch:char(32)" +
                    ";tblPhoto:IDType:char(8)" +
                    ";tblVisitPlanDetail:IDVisitType:char(10)" +
                    ";tblVisitPlanDetail:UserUID:char(6)" +
                    ";tblVisitPlanCalendar:IDVisitType:char(10)" +
                    ";tblVisitPlanCalendar:UserUID:char(6)"

    /**
     * Customization switches, all false in this build; fHagem is the one read here, by
     * applicationCustomizationName.
     */
    const val fHagem: Boolean = false
    const val fLux: Boolean = false
    const val fUsovsko: Boolean = false
    const val fUsovskoSK: Boolean = false
    const val fZTrade: Boolean = false
    const val fUseWebViewInCatalog = true
    const val fDefPrintBoxes = true
    const val defaultAppDisableStornoOlderThan = 21
    const val defaultAppSimpleMode = false
    const val fShowAllModules  = true
    val fShowPassword: Boolean = false
    val fEnableAllActions: Boolean = false
    val fTesting: Boolean = false
    const val fUseTestCard: Boolean = false
    val fDisableDocumentExport: Boolean = false
    const val fDefBackupDocuments = true
    const val defaultUploadTimeRange = "1week"
    val licenceYear = 2027
    val licenceMonth = 7
    val fSkipPrinting = false
    val fDisableDbExport = false
    val fDisableDbPutFile = false
    val fDoNotCloseData = false
    /**
     * Takes DEBUG's value at object initialisation, so it is false while DEBUG is false.
     */
    val fDoNotCheckPassword = DEBUG

    const val defaultCurrency = "CZK"
    val defaultDecimalWidth = 2
@JvmField var decimalWidth: Int = defaultDecimalWidth
    const val salesHistory = 12

    const val defaultEetWifiOff = false
    const val defaultWifiOffTimeout = 2000
    const val defaultPrintColumns = 96
    const val defaultPrintChunkSize = 32
    const val recurseCnt = 7
const val progressDelay = 1437L
    @JvmField val fXmlTemplateProcessorPrintPlaceholders = false

    // Index definitions: "table[:unique]:column[:column...]" entries separated by ';'
    var mIndexes: String =
                    "tblProduct:unique:IDProduct" +
                    ";tblProduct:IDUnit" +
                    ";tblProduct:Name" +
                    ";tblProduct:Code" +
                    ";tblProduct:Cargo1" +
                    ";tblProduct:Cargo2" +
                    ";tblProduct:Cargo3" +
                    ";tblProduct:Cargo4" +
                    ";tblProduct:Cargo5" +
                    ";tblProductGroup1:unique:IDGroup" +
                    ";tblProductGroup2:unique:IDGroup" +
                    ";tblProductGroup3:unique:IDGroup" +
                    ";tblProductGroup4:unique:IDGroup" +
                    ";extProduct:RecordID:IDField" +
                    ";tblStockDetail:unique:IDStock:IDProduct" +
                    ";tblStockDetail:IDProduct" +
                    ";tblProductList:IDClient:IDProduct:Number" +
                    ";tblClient:unique:IDClient" +
                    ";extClient:RecordID:IDField" +
                    ";extContract:RecordID:IDField" +
                    ";extOrder:RecordID:IDField" +
                    ";extResearch:RecordID:IDField" +
                    ";extVisit:RecordID:IDField" +
                    ";tblVAT:unique:IDVAT" +
                    ";tblOrder:unique:IDOrder" +
                    ";tblOrder:IDClient" +
                    ";tblOrderDetail:IDOrder" +
                    ";tblOrderDetail:IDRelated" +
                    ";tblOrderDetail:IDOrder:IDClient:IDProduct" +
                    ";tblResearch:IDVisit" +
                    ";tblResearch:IDResearch" +
                    ";tblResearch:IDClient" +
                    ";tblResearch:IDProductMarketing" +
                    ";tblProductMarketing:IDProductMarketing" +
                    ";tblMarketingDetail:IDResearch" +
                    ";tblMarketingDetail:IDProductOrQuestion" +
                    ";tblMarketingDetail:IDType" +
                    ";tblVisit:IDClient" +
                    ";tblVisitRating:IDGroup" +
                    ";tblVisitType:IDVisitType" +
                    ";tblPriceList:unique:IDPriceList:IDType" +
                    ";tblPriceListDetail:unique:IDPriceList:IDProduct" +
                    ";tblPriceListDiscount:IDPriceList:IDProduct" +
                    ";tblQuestionaire:IDVisit" +
                    ";tblQuestionaire:IDResearch" +
                    ";tblQuestionaire:IDClient" +
                    ";tblStockDetail:IDStock:IDProduct" +
                    ";"

    /**
     * Returns "Custom" only when fHagem is set; because fHagem is a const false here, the result
     * is always the empty string.
     */
    val applicationCustomizationName: String get() {
        if (fHagem) return "Custom"
        return ""
    }

    /**
     * Only the file-system probe runs on its own thread; SyncService.loadSettings, loadSettings
     * and Collation.initCollation run in that order on the caller's thread before this returns.
     */
    fun initMetaData() {
        // The thread is started and never joined, so its log entry can appear after initMetaData
        // has returned, and the probe's result is only logged, not stored.
        object : Thread() {
            override fun run() {
                if (!SyncDirectory.checkIfFilesystemCanSupportSetLastModified()) {
                    LOG.e(Config::class.java, "FS nepodporuje File.setLastModified", "Synchronizace souborů nebude fungovat")
                }
            }
        }.start()
        SyncService.loadSettings()
        loadSettings()
        Collation.initCollation(null)
    }

    /**
     * Public, so it can be re-run to refresh decimalWidth, the font scale and the sync settings
     * from the current preferences.
     */
    fun loadSettings() {
        val serial = Cfg.serial
        decimalWidth = ActivitySettings.PreferenceFragmentPricing.decimalWidth
        MAgentApp.updateFontScale()
        SyncImpl.initSettings()
    }

    /**
     * Asks each listed module to create its own tables on the given raw SQLiteDatabase handle, in
     * the order shown, rather than going through Db.
     */
    fun createAppTables(dbSqlite: SQLiteDatabase) {
        EetService.createTables(dbSqlite)
        FragmentReportBase.createTables(dbSqlite)
        FragmentLabelPrint.createTables(dbSqlite)
        DaoClientPriceList.createTables(dbSqlite)
        DaoAccount.createTables(dbSqlite)
        DaoBasket.createTables(dbSqlite)
        DaoCurrency.createTables(dbSqlite)
        DaoCurrencyRate.createTables(dbSqlite)
    }

    /**
     * Runs the cheaper check first and starts the ALTER pass only when at least one listed column
     * is reported missing.
     */
    fun checkDatabaseStructure() {
        if (isDatabaseStructureValid() != null) {
            upgradeDatabaseStructure()
        }
    }

    // Adds the columns from mStructure that are missing in existing tables
    fun upgradeDatabaseStructure() {
        // Records whether any ALTER ran, so Metadata is rebuilt once at the end rather than after
        // each added column.
        var fRebuildMetadata = false

        // Each entry is used as table, column and type; for example "tblOrder:IDCurrency:char(3)"
        // becomes "alter table tblOrder add IDCurrency char(3)".
        for (itm in prepareDescriptor(mStructure)) {
            try {
                // Entries whose table Metadata does not know are skipped, so this pass only adds
                // columns to tables that already exist.
                if (Metadata.existsTable(itm[0])) {
                    if (!Metadata.existsColumn(itm[1], itm[0])) {
                        Db.execSQL("alter table ${itm[0]} add ${itm[1]} ${itm[2]}")
                        fRebuildMetadata = true
                    }
                }
            } catch (e: Exception) {
                LOG.e(Config::class.java, e)
            }
        }
        // The rebuild makes later existsColumn calls see the new columns; without it
        // isDatabaseStructureValid would keep reporting them as missing.
        if (fRebuildMetadata) {
            Metadata.build(Db.db)
        }
    }

    // Returns "table:column" of the first missing column, or null if all exist
    fun isDatabaseStructureValid(): String? {
        // Unlike upgradeDatabaseStructure there is no existsTable check, so each entry is judged
        // only by Metadata.existsColumn.
        for (itm in prepareDescriptor(mStructure)) {
            // Stops at the first miss; if tblOrder lacks VATDate the result is "tblOrder:VATDate"
            // and later entries are not checked.
            if (!Metadata.existsColumn(itm[1], itm[0])) return "${itm[0]}:${itm[1]}"
        }
        return null
    }

    /**
     * Reads Cfg directly instead of this object's getters, so values held in Settings do not
     * override these print preferences.
     */
    @JvmStatic fun preparePrint(print2Text: Print2Text) {
        val charRows = Cfg.getStringAsInt("print_rows", 96)
        var charWidth = Cfg.getStringAsInt("print_columns", defaultPrintColumns)
        val fDiacritics = Cfg.getBoolean("print_diacritics", false)
        // Margins are read without an explicit default, so an unset margin gets whatever
        // Cfg.getStringAsInt returns for a missing key.
        val leftMargin = Cfg.getStringAsInt("print_left_margin")
        val rightMargin = Cfg.getStringAsInt("print_right_margin")
        val topMargin = Cfg.getStringAsInt("print_top_margin")
        val bottomMargin = Cfg.getStringAsInt("print_bottom_margin")

        // The fiscal mode is switched on by either the cable fiscal printer preference or the
        // bluetooth fiscal one.
        print2Text.mfFiscalPrinter = Cfg.getBoolean("print_fiscal_printer", false) || Cfg.getBoolean("print_bluetooth_fiscal", false)
        // A bluetooth fiscal printer forces a width of 40 whatever print_columns holds; for
        // example, 96 becomes 40. This must run before setRowsAndCols.
        if (Cfg.getBoolean("print_bluetooth_fiscal", false)) charWidth = 40

        print2Text.setRowsAndCols(charRows, charWidth)
        print2Text.setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
        print2Text.mfPrintDiacritics = fDiacritics
        print2Text.mEncoding = Cfg.getString("print_charset", "ISO-8859-2")
        print2Text.mSmallFont = Cfg.getString("print_small_font")
        print2Text.mfCutPaper = Cfg.getBoolean("print_cut_paper", false)
    }

    /**
     * Mirrors preparePrint with the print_eet_ keys, but it neither sets mfFiscalPrinter nor
     * forces a width, so the Print2Text keeps its earlier fiscal flag.
     */
    fun preparePrintEet(print2Text: Print2Text) {
        val charRows = Cfg.getStringAsInt("print_eet_rows", 96)
        val charWidth = Cfg.getStringAsInt("print_eet_columns", defaultPrintColumns)
        val fDiacritics = Cfg.getBoolean("print_eet_diacritics", false)
        val leftMargin = Cfg.getStringAsInt("print_eet_left_margin")
        val rightMargin = Cfg.getStringAsInt("print_eet_right_margin")
        val topMargin = Cfg.getStringAsInt("print_eet_top_margin")
        val bottomMargin = Cfg.getStringAsInt("print_eet_bottom_margin")

        print2Text.setRowsAndCols(charRows, charWidth)
        print2Text.setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
        print2Text.mfPrintDiacritics = fDiacritics
        print2Text.mEncoding = Cfg.getString("print_eet_charset", "ISO-8859-2")
        print2Text.mSmallFont = Cfg.getString("print_eet_small_fonts")
        print2Text.mfCutPaper = Cfg.getBoolean("print_eet_cut_paper", false)
    }

    /**
     * Returns the message for the first missing EET parameter, or null when all five are set. With
     * an alias present but no password, only the password message is returned and the later fields
     * are not checked.
     */
    @JvmStatic fun checkEetParameters(ctx: Context?, fVerbose: Boolean): String? {
        val certAlias = Cfg.getString("eet_cert_alias")
        val certPassword = EetService.eetCertificatePassword
        val dicPoplatnika = EetService.eetDicPoplatnika
        val idProvozovny = EetService.eetIdProvozovny
        val idPokladny = EetService.eetIdPokladny
        val msg = when {
            isnull(certAlias) -> { "Nemáte nainstalovaný certifikát EET anebo povolené jeho použití" }
            isnull(certPassword) -> { "Nemáte nastavené heslo k certifikátu EET" }
            isnull(dicPoplatnika) -> { "Nemáte nastavené DIČ poplatníka" }
            isnull(idProvozovny) -> { "Nemáte nastavené ID provozovny" }
            isnull(idPokladny) -> { "Nemáte nastavené ID pokladny" }
            else -> { null }
        }
        // The toast is shown only when verbose output is requested and something is missing; the
        // message is returned either way.
        if (msg != null && fVerbose) {
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
        }
        return msg
    }

    /**
     * True when any one of the three EET receipt transports (bluetooth, USB, TCP/IP) is enabled.
     */
    @JvmStatic fun isEetReceiptPrintingSet(): Boolean {
        return Cfg.getBoolean("print_eet_bluetooth",false)
            || Cfg.getBoolean("print_eet_usb",false)
            || Cfg.getBoolean("print_eet_tcpip",false)
    }

    /**
     * Same test as isEetReceiptPrintingSet, applied to the general text-printing transports.
     */
    @JvmStatic fun isTextPrintingSet(): Boolean {
        return Cfg.getBoolean("print_bluetooth",false)
            || Cfg.getBoolean("print_usb",false)
            || Cfg.getBoolean("print_tcpip",false)
    }

    /**
     * Looks only at print_fiscal_printer, so a printer enabled through print_bluetooth_fiscal
     * alone gives false here, though preparePrint treats it as fiscal.
     */
    @JvmStatic fun isFiscalPrinter(): Boolean {
        return Cfg.getBoolean("print_fiscal_printer", false)
    }

    // Values from Settings take precedence over the preferences in Cfg
    fun getBoolean(key: String?, def: Boolean): Boolean {
        // A key present in Settings wins outright, and def is used only on the Cfg path when the
        // key is absent from Settings.
        if (Settings.keyExists(key)) return Settings.getBoolean(key)
        return Cfg.getBoolean(key, def)
    }
    /**
     * A Settings value is passed through ifnull with def; otherwise the Cfg value is read as a
     * string and converted to an int with def as its fallback.
     */
    @JvmStatic fun getInt(key: String?, def: Int): Int {
           if (Settings.keyExists(key)) return ifnull(Settings.getInt(key), def)
           return Cfg.getStringAsInt(key, def)
       }
    /**
     * When the key exists in Settings, def is not passed along; it only reaches the Cfg fallback.
     */
    @JvmStatic fun getString(key: String?, def: String?): String  {
           if (Settings.keyExists(key)) return ifnull(Settings.getString(key))
           return ifnull(Cfg.getString(key), def)
    }

    /**
     * Every item goes into group 0 with the position the fragment gives for that command, and the
     * icon is picked by whether the theme is light. A cmdId not listed here adds nothing to the
     * menu.
     */
    fun createMenuItem(fragment: FragmentBase<*>, menu: Menu, cmdId: Int) {
        val nOrder = fragment.getCommandOrder(cmdId)
        when (cmdId) {
            MAgentApp.CMD_NEW -> {
                menu.add(0, cmdId, nOrder, "Nový")
                        .setIcon(if (MAgentApp.isThemeLight)  R.drawable.ic_add_black_32dp else R.drawable.ic_add_white_32dp)
                        .setShowAsAction(SHOW_AS_ACTION_ALWAYS)
            }
            MAgentApp.CMD_EDIT -> {
                menu.add(0, cmdId, nOrder,  "Upravit")
                    .setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_edit_light else R.drawable.ic_edit_dark)
                    .setShowAsAction(SHOW_AS_ACTION_IF_ROOM)
            }
            // No icon and never shown as an action, so delete appears only in the overflow menu.
            MAgentApp.CMD_DELETE -> {
                menu.add(0, cmdId, nOrder, "Odstranit")
                        .setShowAsAction(SHOW_AS_ACTION_NEVER)
            }
            MAgentApp.CMD_SAVE -> {
                menu.add(0, cmdId, nOrder,  "Uložit")
                    .setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_save_black_32dp else R.drawable.ic_save_white_32dp)
                    .setShowAsAction(SHOW_AS_ACTION_ALWAYS)
            }
            // Uses the same icon for light and dark themes, unlike the other icon items.
            MAgentApp.CMD_PRINT -> {
                menu.add(0, cmdId, nOrder, "Tisk")
                        .setIcon(R.drawable.printer_48)
                        .setShowAsAction(SHOW_AS_ACTION_ALWAYS)
            }
            MAgentApp.CMD_DONE -> {
                menu.add(0, cmdId, nOrder, "Nový")
                    .setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_done_black_48dp else R.drawable.ic_done_white_48dp)
                    .setShowAsAction(SHOW_AS_ACTION_ALWAYS)
            }
            MAgentApp.CMD_NEW_MULTIPLE -> {
                menu.add(0, cmdId, nOrder,  "Přidat více")
                    .setIcon(if (MAgentApp.isThemeLight) R.drawable.add_more_light else R.drawable.add_more_dark)
                    .setShowAsAction(SHOW_AS_ACTION_ALWAYS)
            }
            // Reuses the add-more icons of CMD_NEW_MULTIPLE, so the two commands look the same in
            // the action bar.
            MAgentApp.CMD_CHECK -> {
                menu.add(0, cmdId, nOrder,  "Vybrat více")
                    .setIcon(if (MAgentApp.isThemeLight) R.drawable.add_more_light else R.drawable.add_more_dark)
                    .setShowAsAction(SHOW_AS_ACTION_ALWAYS)
            }
            MAgentApp.CMD_RUN -> {
                menu.add(0, cmdId, nOrder,  "Spustit")
                    .setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_run_light else R.drawable.ic_run_dark)
                    .setShowAsAction(SHOW_AS_ACTION_IF_ROOM)
            }
            MAgentApp.CMD_LOCATION -> {
                menu.add(0, cmdId, nOrder,  "Pozice")
                    .setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_location_light else R.drawable.ic_location_dark)
                    .setShowAsAction(SHOW_AS_ACTION_ALWAYS)
            }
            MAgentApp.CMD_CENTER_MAP -> {
                menu.add(0, cmdId, nOrder,  "Mapa")
                    .setIcon(if (MAgentApp.isThemeLight) R.drawable.ic_map_light else R.drawable.ic_map_dark)
                    .setShowAsAction(SHOW_AS_ACTION_ALWAYS)
            }
            MAgentApp.CMD_SCAN -> {
                menu.add(0, cmdId, nOrder,  "Skenovat")
                    .setIcon(if (MAgentApp.isThemeLight) R.drawable.barcode_light else R.drawable.barcode_dark)
                    .setShowAsAction(SHOW_AS_ACTION_ALWAYS)
            }
            MAgentApp.CMD_CATALOGUE -> {
                menu.add(0, cmdId, nOrder, "Katalog")
                    .setIcon(if (MAgentApp.isThemeLight) R.drawable.catalogue_light else R.drawable.catalogue_dark)
                    .setShowAsAction(SHOW_AS_ACTION_ALWAYS)
            }
        }
    }

    /** Build flag for the Samsung S8 devices: list rows with a _color column get a tinted background. */
    const val fSamsungS8: Boolean = false
    /** Debug switch read by QueryController before it runs a list query (a place for a breakpoint). */
    @JvmField var mfAnalyzeQuery: Boolean = false
}
