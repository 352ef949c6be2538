/*
 * Wraps the app's default SharedPreferences as one global store for printing, EET, device and UI
 * options, addressed by the string keys declared here. All reads and writes go through a single
 * SharedPreferences instance taken from MAgentApp.inst when Cfg is first used. The application
 * instance must therefore exist before Cfg is touched. Writes use apply() except
 * putBooleanImmediate, which commits synchronously. The getSettings helpers let a key present in
 * Settings override the stored preference. renamePrefs copies values between key pairs.
 */
package cz.zalnevia.magent

import android.content.SharedPreferences
import android.os.Build

import androidx.preference.PreferenceManager

import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.extensions.prepareDescriptor
import cz.zalnevia.magent.settings.GlobalPreferenceValueInit

import java.text.SimpleDateFormat
import java.util.Locale

@Suppress("SpellCheckingInspection", "DEPRECATION")
object Cfg {
    /**
     * Taken from the application context, so it does not depend on any activity's lifetime.
     */
    private var mSharedPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(MAgentApp.inst.applicationContext)

    /**
     * The string values are the keys stored on disk, so changing one leaves values saved under the
     * old string unreachable.
     */
    const val UID = "Uid"
    const val PRINT_ANDROID = "print_android"
    const val PRINT_APP_EXTERNAL = "print_app_external"
    const val PRINT_APP_EXTERNAL_PDF = "print_app_external_pdf"
    const val PRINT_APP_MAX_LINES = "print_app_max_lines"
    const val PRINT_APP_FIRST_PAGE = "print_app_first_page_lines"
    const val PRINT_APP_FOOTER_LINES = "print_app_footer_lines"
    const val PRINT_TCPIP = "print_tcpip"
    const val PRINT_TCPIP_IP = "print_tcpip_ip"
    const val PRINT_TCPIP_PORT = "print_tcpip_port"
    const val PRINT_CHARSET = "print_charset"
    const val PRINT_DIACRITICS = "print_diacritics"
    const val PRINT_BOXES = "print_boxes"
    const val PRINT_ROWS = "print_rows"
    const val PRINT_COLUMNS = "print_columns"
    const val PRINT_TOP_MARGIN = "print_top_margin"
    const val PRINT_BOTTOM_MARGIN = "print_bottom_margin"
    const val PRINT_LEFT_MARGIN = "print_left_margin"
    const val PRINT_RIGHT_MARGIN = "print_right_margin"
    const val PRINT_SMALL_FONT = "print_small_font"
    const val PRINT_EMIT_FF = "print_emit_ff"
    const val PRINT_USB = "print_usb"
    const val PRINT_USB_DEVICE = "print_usb_device"
    const val PRINT_USB_VENDOR_ID = "print_usb_vendor_id"
    const val PRINT_BLUETOOTH = "print_bluetooth"
    const val PRINT_BLUETOOTH_DEVICE = "print_bluetooth_device"
    const val PRINT_FISCAL_PRINTER = "print_fiscal_printer"
    const val PRINT_BLUETOOTH_FISCAL = "print_bluetooth_fiscal"
    const val PRINT_BLUETOOTH_DEVICE_FISCAL = "print_bluetooth_device_fiscal"
    const val PRINT_CUT_PAPER = "print_cut_paper"
    const val PRINT_FOOTER = "print_footer"
    const val PRINT_MATRIX_WAIT = "print_matrix_wait"
    const val PRINT_QR_CODE = "print_qr_code"
    const val PRINT_QR_IBAN = "print_qr_iban"
    const val PRINT_QR_SWIFT = "print_qr_swift"
    const val PRINT_QR_KS = "print_qr_ks"
    const val PRINT_FORMAT = "print_format"
    const val PRINT_SEND_TO_SERVER = "print_send_to_server"
    const val PRINT_TEMPLATES_DIR = "print_templates_dir"

    const val PRINT_EET_WAIT = "print_eet_wait"
    const val PRINT_EET_DPH_SUMMARY="print_eet_dph_summary"
    const val PRINT_EET_RIGHT_MARGIN= "print_eet_right_margin"
    const val PRINT_EET_LEFT_MARGIN="print_eet_left_margin"
    const val PRINT_EET_TOP_MARGIN= "print_eet_top_margin"
    const val PRINT_EET_BOTTOM_MARGIN= "print_eet_bottom_margin"
    const val PRINT_EET_ROWS = "print_eet_rows"
    const val PRINT_EET_COLUMNS = "print_eet_columns"
    const val PRINT_EET_CHARSET = "print_eet_charset"
    const val PRINT_EET_CUT_PAPER = "print_eet_cut_paper"
    const val PRINT_EET_ADVERTISING_TEXT = "print_eet_advertising_text"
    const val PRINT_EET_ADVERTISING_STYLE = "print_eet_advertising_style"
    const val PRINT_EET_HEADER_TEXT = "print_eet_header_text"
    const val PRINT_EET_HEADER_STYLE = "print_eet_header_style"
    const val PRINT_EET_FOOTER_TEXT = "print_eet_footer_text"
    const val PRINT_EET_FOOTER_STYLE = "print_eet_footer_style"
    const val PRINT_EET_DIACRITICS = "print_eet_diacritics"
    const val PRINT_EET_SMALL_FONT = "print_eet_small_fonts"

    const val PRINT_EET_BLUETOOTH = "print_eet_bluetooth"
    const val PRINT_EET_BLUETOOTH_DEVICE = "print_eet_bluetooth_device"

    const val PRINT_EET_USB = "print_eet_usb"
    const val PRINT_EET_USB_DEVICE = "print_eet_usb_device"

    const val PRINT_EET_TCPIP = "print_eet_tcpip"
    const val PRINT_EET_TCPIP_IP = "print_eet_tcpip_ip"
    const val PRINT_EET_TCPIP_PORT = "print_eet_tcpip_port"

    const val EET_OVERENI = "eet_overeni"
    const val EET_REZIM = "eet_rezim"
    const val EET_ID_POKLADNY = "eet_id_pokladny"
    /**
     * Unlike its neighbours this key string is upper-case; lookups match it exactly, so it must
     * stay as written.
     */
    const val EET_DIC_POPLATNIKA = "EET_DIC_POPLATNIKA"
    const val EET_ID_PROVOZOVNY = "eet_id_provozovny"
    const val EET_CERTIFICATE_ALIAS = "eet_cert_alias"
    const val EET_CERTIFICATE_PASSWORD = "eet_cert_password"

    const val EET_CIPHER_UPGRADE = "eet_cipher_upgraded"
    const val EET_NOT_REGISTER_CASH_OUT = "eet_not_register_cash_out" // не регистрировать выплату с кассы
    const val EET_PLAYGROUND = "eet_playground"
    const val WHITE = "White"
    const val SYNC_FILES = "SyncFiles"
    const val AID = "Aid"
    const val Serial = "Serial"
    const val UserType = "UserType"
    const val CCenter = "Ccenter"
    const val AidList = "AidList"

    const val EET_WIFI_OFF = "eet_wifi_off"
    const val EET_WIFI_OFF_TIMEOUT = "eet_wifi_off_timeout"

    // Глобальные статические свойства приложения
    val serial: String by GlobalPreferenceValueInit(Serial, "") { Db.createGuid() }
    /**
     * Built once when Cfg is initialised, in the form model,release,api:level, for example
     * "SomeModel,13,api:33".
     */
    val deviceInfo: String = "${Build.MODEL},${Build.VERSION.RELEASE},api:${Build.VERSION.SDK_INT}"
    /**
     * Locale.US keeps the digits ASCII whatever the device locale; the pattern gives
     * day.month.year hour:minute.
     */
    val buildDate: String = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(BuildConfig.buildTime)

    //---- Gets
    @JvmStatic fun getString(key: String?): String? {
        // getString throws ClassCastException when the key holds a non-string value. The catch
        // logs it and overwrites the key with "", so later reads succeed.
        return try {
            mSharedPreferences.getString(key,null)
        } catch (e: Exception) {
            // Может быть RuntimeException, когда значение было сохранено как Integer
            LOG.e(Cfg::class.java, e)

            // Текущим значением объявляем пустую строку
            putString(key, "")
            ""
        }
    }

    /**
     * Unlike the one-argument overload, this one has no try/catch, so a non-string value under key
     * throws.
     */
    @JvmStatic fun getString(key: String?, def: String?): String? {
        return mSharedPreferences.getString(key, def)
    }

    /**
     * Returns def when the key is absent; a non-string value under key throws here too.
     */
    fun getStringNotNull(key: String?, def: String = ""): String {
        val  k=mSharedPreferences.getString(key, null)
        if (k==null) return def
        return k
    }

    /**
     * apply() updates memory at once and writes to disk asynchronously; a null value removes the
     * key.
     */
    @JvmStatic fun putString(key: String?, value: String?) {
        mSharedPreferences.edit().putString(key, value).apply()
    }

    /**
     * An absent key gives 0; a key stored as a string throws ClassCastException, which is not
     * caught here.
     */
    @JvmStatic fun getInt(key:String?):Int{
        return mSharedPreferences.getInt(key,0)
    }
    /**
     * Reads a number kept as a string. For an absent key, def.toString() is parsed back, so def 5
     * becomes "5" and then 5.
     */
    @JvmOverloads
    fun getStringAsInt(key: String?, def: Int = 0): Int {
        val s = mSharedPreferences.getString(key, def.toString())
        // A stored string that is not an integer makes toInt() throw NumberFormatException.
        return s!!.toInt()
    }

    @JvmStatic fun getInt(key: String?, def: Int): Int {
        return mSharedPreferences.getInt(key,def)
    }

    @JvmStatic @JvmOverloads fun getBoolean(key: String?, def: Boolean = false): Boolean {
        return mSharedPreferences.getBoolean(key, def)
    }

    fun putBoolean(key: String?,value: Boolean){
        mSharedPreferences.edit().putBoolean(key,value).apply()
    }
    /**
     * commit() writes to disk on the calling thread, so the value is persisted when the call
     * returns; its success result is discarded.
     */
    fun putBooleanImmediate(key: String?, value: Boolean){
        mSharedPreferences.edit().putBoolean(key,value).commit()
    }

    @JvmStatic fun putInt(key: String?, value: Int) {
        mSharedPreferences.edit().putInt(key, value).apply()
    }

    /**
     * Stored as a percentage string under "FontScale", so "120" gives 1.2. Values outside
     * 0.75..1.5 are reset to "100", and 1.0 is returned for them.
     */
    val fontScale: Float
        get() {
            val s = getString("FontScale")
            if (!s.isnull()) {
                // A non-numeric stored string makes toFloat() throw NumberFormatException.
                val k = s!!.toFloat() / 100.0f
                if (k < 0.75f || k > 1.5f) {
                    putString("FontScale", "100")
                } else {
                    return k
                }
            }
            // Reached after an out-of-range reset, or when the stored string fails the isnull()
            // check.
            return 1.0f
        }

    //---- Пересохранение значений настроек
    fun renamePrefs(descriptor: String) {
        // Each descriptor entry is used as a key pair: the value under element 0 is copied to
        // element 1, and the source key is left in place.
        val it: Iterator<*> = prepareDescriptor(descriptor).iterator()
        while (it.hasNext()) {
            // Unchecked cast: each element must be an Array<String> with at least two entries, or
            // this throws.
            val ss = it.next() as Array<String>
            val string: String? = getString(ss[0])
            // Values that fail isnull() are not copied, so the target key keeps its current value.
            if (!string.isnull()) {
                putString(ss[1], string)
            }
        }
    }

    //---- Выбор установок из списка и настроек
    @JvmOverloads
    fun getSettingsString(cfgKey: String?, optionsKey: String?, defValue: String? = ""): String? {
        // A key present in Settings takes precedence; only when it is absent there does the stored
        // preference, or defValue, apply.
        return if (Settings.keyExists(optionsKey)) Settings.getString(optionsKey) else getString(cfgKey, defValue)
    }


    /**
     * Same precedence as getSettingsString; defValue only applies to the preference lookup, never
     * to Settings.
     */
    @JvmStatic fun getSettingsBoolean(cfgKey: String?, optionsKey: String?, defValue: Boolean): Boolean {
        return if (Settings.keyExists(optionsKey)) Settings.getBoolean(optionsKey) else getBoolean(cfgKey, defValue)
    }

}
