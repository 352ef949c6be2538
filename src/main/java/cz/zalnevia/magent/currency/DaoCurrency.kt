/*
 * Maps rows of tblCurrency and collects currency helpers around them: lookup by code, the default
 * code from pricing preferences or the device locale, a chooser dialog, and a code-to-symbol table
 * built once from all JVM locales. getLocalizedCurrencyCode reads that table and uses the default
 * code when given null. createTables creates and registers the table that the queries read.
 */
package cz.zalnevia.magent.currency

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.Tbl
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.singleListOkCancel
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.projectionNN
import cz.zalnevia.magent.settings.ActivitySettings
import java.util.Currency
import java.util.Locale
import java.util.TreeMap

class DaoCurrency(cv: ContentValues? = null) : DaoRowid(cv) {
    companion object {
        /**
         * Column names of tblCurrency; getFor builds its where clause from idCurrency.
         */
        val idCurrency = "IDCurrency"
        val name = "Name"
        val country = "Country"

        fun getFor(idCurrency: String?): DaoCurrency? =
                EntityQuery.from("tblCurrency").where(EntityQuery.builder(DaoCurrency.idCurrency), idCurrency).selectDao(DaoCurrency::class.java)

        /**
         * Returns the pricing preference, or CZK when it is unset, so callers never get null.
         */
        fun getDefaultCurrency(): String = ActivitySettings.PreferenceFragmentPricing.defaultCurrency
                      ?: "CZK" // DEFAULT CZK

        /**
         * DefaultCurrency localized
         * returns the currency symbol, e.g.:
         * Kč for CZK, € for EUR, £ for GBP, etc.
         */
        fun getDefaultCurrencyLocalized() = getLocalizedCurrencyCode(ActivitySettings.PreferenceFragmentPricing.defaultCurrency)

        /**
         * Shows a message and returns without calling block when tblCurrency is missing. Otherwise
         * no item is preselected (-1), and block runs only on OK, with the code of the chosen row
         * when that code is non-null.
         */
        fun selectCurrency(activity: AppCompatActivity, block: (currency: String) -> Unit) {
            if (!Metadata.existsTable("tblCurrency")) {
                activity.messageOk("Tabulka měn neexistuje", "Nelze pokračovat, v databázi není tblCurrency")
                return
            }
            // Column 0 is the code passed to block and column 1 the label shown. Codes already in
            // tblCash are left out, a CZK row is always unioned in, and rows are sorted by code.
            val cur = EntityQuery.selectStringArrays(Db.mDb, """
                    select IdCurrency,IdCurrency||' - '||Name||' - '||Country 
                    from tblCurrency
                    where IdCurrency not in (select IDCurrency from tblCash)
                    union select 'CZK','CZK - koruna - Česká Republika'
                    order by IDCurrency""".trimIndent())
            if (cur.size > 0)
                activity.singleListOkCancel("Vyberte měnu",
                        cur.projectionNN(1),
                        -1,
                        handlerYes = {
                            cur[it][0]?.let { s -> block(s) }
                        })
        }

        /**
         * Uses the ICU currency of the default locale from API 24 (N); older devices and any
         * lookup failure give null.
         */
        fun getDefaultCurrencyFromLocale(): String? =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                    try {
                        android.icu.util.Currency.getInstance(Locale.getDefault()).currencyCode
                    } catch (ex: Exception) {
                        null
                    }
                else null

        /**
         * Filled once when the companion is initialised. Each available locale adds its currency
         * code mapped to the symbol as written in that locale, and a later locale overwrites an
         * earlier one for the same code. Locales whose lookup throws are skipped.
         */
        val currencyCodeToSymbol = TreeMap<String, String>() { a, b -> a.compareTo(b) }.apply {
            for (locale in Locale.getAvailableLocales())
                try {
                    val currency = Currency.getInstance(locale)
                    val key = currency.currencyCode
                    val value = currency.getSymbol(locale)
                    if (key == "EUR" && value == "EUR")
                        MAgentApp.nop() // skip locales that give the plain code "EUR" as the symbol
                    else
                        put(key, value)
                } catch (e: Exception) {
                    MAgentApp.nop(e.message)
                }
            MAgentApp.nop()
        }

        /**
         * Null becomes the default code, which is never null, so the recursion goes only one level
         * deep; for example, null with no preference set becomes CZK. Kč, in any letter case, is
         * returned as given, and other codes are looked up with the code itself as the ifnull
         * fallback. Any exception is logged and err is returned.
         */
        fun getLocalizedCurrencyCode(currencyCode: String?): String {
            return try {
                if (currencyCode == null)
                    getLocalizedCurrencyCode(getDefaultCurrency())
                else if (currencyCode.compareTo("Kč", ignoreCase = true) == 0)
                    currencyCode
                else
                    ifnull(currencyCodeToSymbol[currencyCode], currencyCode)
            } catch (e: Exception) {
                LOG.e(this, e)
                "err"
            }
        }

        fun createTables(dbSqlite: SQLiteDatabase) {
            Tbl.createTableIfNotExists(dbSqlite, "tblCurrency", """
                CREATE TABLE if not exists tblCurrency(
                sqlite_rowid integer PRIMARY KEY AUTOINCREMENT NOT NULL,
                ROWID uniqueidentifier NOT NULL UNIQUE COLLATE NOCASE,
                SYNCSTAT char(1) DEFAULT'N',
                ROWSTAT char(1) DEFAULT'N',
                AID char(6) NOT NULL,
                UID char(6) NOT NULL,
                DC datetime NOT NULL DEFAULT (datetime('now','localtime')),
                DM datetime NOT NULL DEFAULT (datetime('now','localtime')),
                IdCurrency char(3) NOT NULL,
                Name varchar(32),
                Country varchar(32))
                """.trimIndent())
            Tbl.registerTable(dbSqlite,"CRNC","tblCurrency")
        }
    }

    override var daoTable: String = "tblCurrency";
    var mIdCurrency: String by StringDelegate()
    var mName: String by StringDelegate()
    var mCountry: String by StringDelegate()
}
