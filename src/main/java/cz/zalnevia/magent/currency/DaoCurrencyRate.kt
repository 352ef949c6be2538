/*
 * Stores exchange rates against CZK in tblCurrencyRate and converts amounts between currencies by
 * passing through CZK. A conversion reads the newest rate row for a currency, the one with the
 * highest RateOrder. When no row exists, it calls fetchRates on the calling thread, which
 * downloads the daily XML rate list and upserts rows in tblCurrency and tblCurrencyRate, and then
 * repeats the lookup. startFetchRates runs the same download in the background. A download is
 * skipped when the tables are missing or the stored EUR rate already carries the date of the
 * expected latest list.
 */
package cz.zalnevia.magent.currency

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import cz.zalnevia.magent.Tbl
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.sync.WebClient
import cz.zalnevia.magent.sync.XmlParser
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isAllNotNull

import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Each instance wraps one row built from the given ContentValues, or starts empty when a download
 * creates a new rate row.
 */
class DaoCurrencyRate(cv: ContentValues? = null) : DaoRowid(cv)
{
    override var daoTable: String = "tblCurrencyRate"

    var mIdBank by StringDelegate()
    var mIdCurrency by StringDelegate()
    /**
     * mRate is the CZK price of mAmount units of the currency, so one unit costs mRate / mAmount
     * CZK.
     */
    var mRate by DoubleDelegate()
    var mAmount by IntDelegate()
    var mIdType by StringNullDelegate() // varchar(16)
    /**
     * getRate picks the row with the highest value here, and a download writes the list's poradi
     * attribute into it.
     */
    var mRateOrder by IntDelegate()     // Pořadí kurzu
    /**
     * Holds the date the list was issued for, which isCurrentRateList compares with the expected
     * list date.
     */
    var mRateDate by SQLiteDateTimeDelegate()

    companion object
    {
        // Column names, used by getFor's where builder.
        val IdBank = "IdBank"
        val IdCurrency = "IdCurrency"
        val Rate = "Rate"
        val Amount = "Amount"
        val IdType = "IdType"
        val RateOrder = "RateOrder"
        // Currency codes: CZK is the pivot currency and EUR is the probe used by
        // isCurrentRateList.
        val CZK = "CZK"
        val EUR = "EUR"
        val USD = "USD"

        fun getRate(idCurrency: String, idType: String? = null): DaoCurrencyRate
        {
            // Only the newest row by RateOrder for the currency and type is read, and callers test
            // exists on the result to learn whether a row was found.
            val cv = EntityQuery.selectContentValues(
                "select * from tblCurrencyRate where IdCurrency=? and IdType=? order by RateOrder desc limit 1",
                idCurrency, idType)

            return DaoCurrencyRate(cv)
        }

        // Převod na cílovou měnu přes CZK
        fun convert(value: Double?, idCurrencyFrom: String, idCurrencyTo: String): Double?
        {
            // A null value or identical currencies return the value untouched without any lookup,
            // so no download is triggered. Example: 10 EUR to USD is first turned into CZK and
            // then turned from CZK into USD.
            return if (value != null && idCurrencyFrom != idCurrencyTo)
            {
                val valueCZK = convertToCZK(value, idCurrencyFrom)
                convertFromCZK(valueCZK, idCurrencyTo)
            }
            else value
        }

        // Převod z CZK do cílového
        fun convertFromCZK(value: Double, idCurrency: String): Double
        {
            // Both the code CZK and the symbol Kč count as the pivot currency and need no rate.
            return if (idCurrency == CZK || idCurrency == "Kč")
                value
            else
            {
                var rate = getRate(idCurrency)

                if (!rate.exists)
                {
                    // fetchRates logs errors instead of throwing them, so the second lookup is
                    // what decides whether the conversion fails.
                    fetchRates()

                    rate = getRate(idCurrency)

                    if (!rate.exists)
                        throw MAgentException("Chyba konverze", "Nelze načíst kurz měny: $idCurrency")
                }
                 // Divides by the per-unit price: with Rate 25 and Amount 1, 100 CZK gives 4.0,
                 // and with Rate 20 and Amount 100, 100 CZK gives 500.0.
                 value * rate.mAmount / rate.mRate
            }
        }

        // Převod z aktuální na CZK
        fun convertToCZK(value: Double, idCurrency: String): Double
        {
            return if (idCurrency == CZK || idCurrency == "Kč")
                value
            else
            {
                var rate = getRate(idCurrency)

                if (!rate.exists)
                {
                    fetchRates()

                    rate = getRate(idCurrency)

                    if (!rate.exists)
                        throw MAgentException("Chyba konverze", "Nelze načíst kurz měny: $idCurrency")
                }
                 // Does the reverse of convertFromCZK: 4 units at Rate 25 and Amount 1 give 100.0
                 // CZK.
                 value * rate.mRate / rate.mAmount
            }
        }

        fun isCurrentRateList(): Boolean
        {
            // EUR stands for the whole list, so one currency's rate date decides whether the list
            // is current.
            val dao = getRate(EUR)
            val now = SQLiteDateTime.nowDateTime

            // Before 14:30 the expected list is the previous working day's: the loop steps back at
            // least one day and keeps going over non-working days, so Monday morning expects
            // Friday. From 14:30 on, today is expected, with no check that today is a working day.
            if (now.minutesOfDay() < SQLiteDateTime.minutesOfDay(14, 30))
                do
                {
                    now.addDays(-1)
                }
                while (!now.isWorkingDay)

            // Returns false when no EUR row exists, which forces a download.
            return dao.exists && now.equalsDate(dao.mRateDate)
        }

        fun getFor(idBank: String, idCurrency: String, rateOrder: String): DaoCurrencyRate?
        {
            // Finds the row keyed by bank, currency and list order, and returns null when it is
            // absent, which fetchCNBRates handles by creating a new row.
            return EntityQuery.from("tblCurrencyRate")
                .where(EntityQuery.builder(IdBank).and(IdCurrency).and(RateOrder), idBank, idCurrency, rateOrder)
                .selectDao(DaoCurrencyRate::class.java)
        }

        fun currencyTablesExists(): Boolean
        {
            // Checked first in fetchRatesCoroutine, so isCurrentRateList never queries a missing
            // table.
            return Metadata.existsTable("tblCurrency") && Metadata.existsTable("tblCurrencyRate")
        }

        @Throws(InterruptedException::class)
        fun fetchRates()
        {
            // Blocks the caller until the download and parsing finish.
            runBlocking {
                fetchRatesCoroutine()
            }
        }

        // Asynchronní spuštění se zpožděním
        fun startFetchRates()
        {
            // GlobalScope ties this job to no lifecycle, and nothing awaits it or sees its result,
            // so the delay only postpones the work by one second.
            GlobalScope.launch(Dispatchers.Default) {
                delay(1000)
                fetchRatesCoroutine()
            }
        }

        suspend fun fetchRatesCoroutine()
        {
            if (!currencyTablesExists())
                return

            if (isCurrentRateList())
                return

            // Waits for Metadata readiness only after both cheap checks pass and before any
            // network access or write.
            Metadata.waitForReady()

            try
            {
                fetchCNBRates()
            }
            catch (e : Exception)
            {
                // Any download or parse error is logged and swallowed, so callers learn of a
                // failure only because the rate is still missing.
                LOG.e(this, e)
            }
        }

        // Source of the daily rate list that fetchCNBRates parses.
        val url = "https://www.cnb.cz/cs/financni_trhy/devizovy_trh/kurzy_devizoveho_trhu/denni_kurz.xml"

        @Throws(Exception::class)
        fun fetchCNBRates()
        {
            // The parser receives the response stream, and returning false reports that the
            // document lacks the expected root.
            WebClient.executeGet(url, 4, object : XmlParser()
            {
                override fun parse(input : InputStream): Boolean
                {
                    if (super.parse(input))
                    {
                        // The root element carries the bank, the date and the list order that
                        // apply to every rate row.
                        val kurzy = mDocument.getNode("kurzy") ?: return false

                        val banka = kurzy.getAttribute("banka")
                        // The date attribute is split on dots into day, month and year.
                        val datum = kurzy.getAttribute("datum")?.split('.')
                        val dt = SQLiteDateTime()

                        // Any count of parts other than three, or a non-numeric part, falls back
                        // to the current date, while a missing date attribute leaves dt as
                        // constructed.
                        if (datum != null)
                        {
                            if (datum.count() == 3)
                            {
                                val day = Str.getInt(datum[0])
                                val month = Str.getInt(datum[1])
                                val year = Str.getInt(datum[2])

                                if (isAllNotNull(day, month, year))
                                {
                                    dt.mDay = day!!
                                    dt.mMonth = month!!
                                    dt.mYear = year!!
                                    dt.isDateValid = true
                                }
                                else
                                    dt.setNow()
                            }
                            else
                                dt.setNow()
                        }

                        val poradi = kurzy.getAttribute("poradi")

                        // Each child of tabulka describes one currency, and its currency record
                        // and its rate are saved independently, so a row missing its name or
                        // country can still store a rate.
                        kurzy.getNode("tabulka")?.forEach {
                            val idc = it.getAttribute("kod")
                            val name = it.getAttribute("mena")
                            val mnozstvi = it.getAttribute("mnozstvi")
                            val amount = Str.getInt(mnozstvi)
                            val rate = Str.getDouble(ifnull(it.getAttribute("kurz")))
                            val country = it.getAttribute("zeme")

                            if (idc != null && name != null && country != null)
                            {
                                var currency = DaoCurrency.getFor(idc)

                                if (currency == null)
                                    currency = DaoCurrency()

                                // Uložení měny
                                if (!currency.exists || currency.mName != name || currency.mCountry != country)
                                {
                                    // Written only when the currency is new or its name or country
                                    // changed, which avoids needless replaces.
                                    currency.mIdCurrency = idc
                                    currency.mName = name
                                    currency.mCountry = country
                                    currency.replace()
                                }
                            }

                            // A rate is stored only when bank, code and order are present and both
                            // the rate and the amount parse as numbers.
                            if (banka != null && idc != null && poradi != null && rate != null && amount != null)
                            {
                                var currency_rate = getFor(banka, idc, poradi)

                                if (currency_rate == null)
                                    currency_rate = DaoCurrencyRate()

                                // Uložení kurzu v CZK
                                if (!currency_rate.exists || currency_rate.mRate != rate || currency_rate.mAmount != amount)
                                {
                                    // Only a changed rate or amount triggers a write, so a
                                    // matching row keeps its earlier RateDate.
                                    currency_rate.mIdBank = banka
                                    currency_rate.mIdCurrency = idc
                                    currency_rate.mRate = rate
                                    currency_rate.mAmount = amount
                                    // poradi was only checked for presence, and here it must also
                                    // parse as an integer.
                                    currency_rate.mRateOrder = Str.getInt(poradi)!!
                                    currency_rate.mRateDate = dt

                                    try
                                    {
                                        // A failed replace is ignored, so the remaining currencies
                                        // are still processed.
                                        currency_rate.replace()
                                    }
                                    catch (e: Exception)
                                    {
                                        MAgentApp.nop()
                                    }
                                }
                            }
                        }
                        // Returns true even when no row was stored.
                        return true
                    }
                    else
                    {
                        return false
                    }
                }
            })
        }

        fun createTables(dbSqlite : SQLiteDatabase)
        {
            // Besides the rate columns, the table holds identifier and status columns plus
            // creation and modification timestamps that default to local time.
            val sql =
                """CREATE TABLE if not exists tblCurrencyRate(
sqlite_rowid integer PRIMARY KEY AUTOINCREMENT NOT NULL,
ROWID uniqueidentifier NOT NULL UNIQUE COLLATE NOCASE,
SYNCSTAT char(1) DEFAULT'N',
ROWSTAT char(1) DEFAULT'N',
AID char(6) NOT NULL,
UID char(6) NOT NULL,
DC datetime NOT NULL DEFAULT (datetime('now','localtime')),
DM datetime NOT NULL DEFAULT (datetime('now','localtime')),
IdBank char(8) NOT NULL,
IdCurrency char(3) NOT NULL,
Amount decimal(8,0) NOT NULL,
Rate decimal(20,14) NOT NULL,
IdType varchar(16),
RateOrder int NOT NULL,
RateDate smalldatetime NOT NULL)"""

            // Creates the table only if it is absent, then registers it under the code CURR.
            Tbl.createTableIfNotExists(dbSqlite, "tblCurrencyRate", sql)
            Tbl.registerTable(dbSqlite, "CURR", "tblCurrencyRate")
        }
    }
}
