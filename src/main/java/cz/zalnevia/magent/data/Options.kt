/*
 * Reads settings rows from tblSettings through getString, which every typed getter and helper here
 * builds on; lookups depend on the current Db.aid and Db.uid, and the constants name the stored
 * keys.
 */
package cz.zalnevia.magent.data

import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.extensions.getBoolean as getBooleanExt
import cz.zalnevia.magent.isnull

object Options {

    const val SYNC_FILES                    = "SyncFiles"
    val APP_SIMPLE_MODE                     = "app_simple_mode"
    val APP_CURRENCY                        = "Currency"

    var APP_IDPRODUCT_NUMERIC               = "Forms\\form_product_list\\IDProductNumeric"
    var APP_IDCLIENT_NUMERIC                = "Forms\\form_client_list\\IDClientNumeric"

    var APP_EET_CERTIFICATE_ALIAS           = "EetKeyAlias"
    var APP_EET_CERTIFICATE_PASSWORD        = "EetKeyPassword"

    var APP_EET_DIC_POPL                    = "EetDicPopl"              // DIC poplatníka

    var APP_EET_ID_POKLADNY                 = "EetIdPokl"
    var APP_EET_ID_PROVOZOVNY               = "EetIdProvoz"
    var APP_EET_REZIM                       = "EetRezim"

    var APP_ORDER_TYPE_PRICE_LIST           = "app_order_type_price_list"

    /**
     * True only when a stored value is present and contains option; option must not be null, or
     * the !! throws.
     */
    fun hasFormOption(key:String?, option:String?):Boolean {
        val string = getString(key)
        return !string.isnull() && string.contains(option!!)
    }

    // povolení položek menu podle písmen v options
    fun isEnabled(options:String?, menu_id:Int):Boolean = when(menu_id) {
        MAgentApp.CMD_NEW,MAgentApp.CMD_NEW_MULTIPLE-> options?.contains("A") ?: true
        MAgentApp.CMD_EDIT   -> options?.contains("C") ?: true
        MAgentApp.CMD_DELETE   -> options?.contains("D") ?: true
        else -> true
    }

    // nahradí hodnotu za ':' v první části šablony (do ';') hodnotou ze settings
    fun getIDTemplate(idKey:String?, idTemplate:String?) : String? {
        if (idTemplate.isnull()) return idTemplate
        val lastID = getString(idKey)
        if (lastID.isnull()) return idTemplate
        val entries = idTemplate.split(Regex(";")).toTypedArray()
        if (entries.size < 1) return idTemplate
        val firstEntryParts = entries[0].split(Regex(":")).toTypedArray()
        val newInnerOption = firstEntryParts[0] + ":" + lastID
        return idTemplate.replace(entries[0], newInnerOption)
    }

    @JvmStatic
    fun getString(key:String?):String? {
        // Rows for all AIDs ('*') or the current AID, and for no user or the current user, can all
        // match; the ordering decides which of them comes first, and any query exception yields
        // null.
        val values = try {
            EntityQuery.selectContentValues("select Value,LongValue from tblSettings\n" +
                    "where KeyName=? and (AID='*' OR AID=?) and (UserUID is null or UserUID=?)\n" +
                    "order by AID desc, UserUID desc\n",
                key, Db.aid, Db.uid)
        } catch (e:Exception) { return null } ?: return null
        // LongValue takes priority when it holds a value; otherwise Value is used.
        var s:String? = values.getAsString("LongValue")
        if (s.isnull()) s = values.getAsString("Value")
        return s
    }

    @JvmStatic
    fun keyExists(key:String?) = getString(key) != null

    fun getStringNotNull(key:String?):String = getString(key) ?: ""

    fun getInt(key:String?):Int? {
        val string = getString(key) ?: return null
        // Integer.decode accepts hex ("0x1F" gives 31) and reads a leading zero as octal ("010"
        // gives 8); text it cannot parse gives null.
        return try { Integer.decode(string) } catch (e:Exception) { null }
    }

    fun getDouble(key:String?):Double? {
        val string = getString(key) ?: return null
        return try { string.toDouble() } catch (e:Exception) { null }
    }

    @JvmStatic
    fun getBoolean(key:String?):Boolean = getString(key).getBooleanExt()
}
