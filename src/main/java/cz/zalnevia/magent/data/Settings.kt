/*
 * Reads configuration values from tblSettings, where a key can be set globally (AID '*'), per
 * account and per user. getString picks the most specific row, and the typed getters parse its
 * text. Query errors, a missing table and a missing key all give null, which each getter maps to
 * its own result. isEnabled checks command permissions in an option string.
 */
package cz.zalnevia.magent.data

import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.extensions.getBoolean as extGetBoolean

object Settings {
    const val SYNC_FILES = "SyncFiles"
    var APP_EET_CERTIFICATE_ALIAS = "EetKeyAlias"
    var APP_EET_CERTIFICATE_PASSWORD = "EetKeyPassword"
    var APP_EET_ID_POKLADNY = "EetIdPokl"
    var APP_EET_ID_PROVOZOVNY = "EetIdProvoz"
    var APP_EET_DIC_POPL = "EetDicPopl"
    var APP_EET_REZIM = "EetRezim"

    /**
     * A grants new, C edit and D delete; null options or any other command id allow the command.
     */
    @JvmStatic
    fun isEnabled(options: String?, menu_id: Int) : Boolean {
        if (options != null)
            when (menu_id) {
                MAgentApp.CMD_NEW, MAgentApp.CMD_NEW_MULTIPLE -> return options.contains("A")
                MAgentApp.CMD_EDIT -> return options.contains("C")
                MAgentApp.CMD_DELETE -> return options.contains("D")
            }
        return true
    }

    @JvmStatic
    fun getString(key: String?): String? {
        val values = try {
            if (Metadata.existsTable("tblSettings")) {
                // AID desc ranks an account row above '*' when the account id sorts after '*', and
                // UserUID desc puts user rows before NULL ones because SQLite sorts NULL lowest,
                // so the most specific row comes first.
                EntityQuery.selectContentValues("""select Value,LongValue from tblSettings
where KeyName=? and (AID='*' OR AID=?) and (UserUID is null or UserUID=?)
order by AID desc, UserUID desc
""", key, Db.aid, Db.uid)
            } else {
                null
            }
        } catch (ex: Exception) {
            return null
        } ?: return null

        val longValue: String? = values.getAsString("LongValue")
        // LongValue wins unless isnull() reports it empty, in which case Value is returned.
        return if (longValue.isnull()) values.getAsString("Value") else longValue
    }

    /**
     * A row whose chosen value is null counts as missing.
     */
    @JvmStatic
    fun keyExists(key: String?): Boolean = getString(key) != null

    @JvmStatic
    fun getStringNotNull(key: String?): String = getString(key) ?: ""

    @JvmStatic
    fun getInt(key: String?): Int? {
        // Integer.decode also accepts hex and octal, e.g. "0x10" gives 16 and "010" gives 8;
        // unparsable text gives null.
        val string = getString(key) ?: return null
        return try { Integer.decode(string) } catch (ex:Exception) { null }
    }

    @JvmStatic
    fun getDouble(key: String?): Double? {
        val string = getString(key) ?: return null
        return try { string.toDouble() } catch (ex:Exception) { null }
    }

    @JvmStatic
    fun getBoolean(key: String?): Boolean = getString(key).extGetBoolean()
}
