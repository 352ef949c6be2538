package cz.zalnevia.magent

import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.currency.DaoCurrencyRate
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import stubs.hosts.HttpsHosts
import java.io.File
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

/** Currency rates (job 29): the login's fetch reads the CNB daily list from its stand-in; conversions use the rates. */
class RateTest : SeededTest() {
    companion object {
        lateinit var hosts: HttpsHosts
        private val defaults: Pair<SSLContext, SSLSocketFactory> by lazy { SSLContext.getDefault() to HttpsURLConnection.getDefaultSSLSocketFactory() }

        /** Starts the stand-in of the fixed HTTPS hosts and trusts its certificate, before the login starts the fetch. */
        @BeforeClass @JvmStatic
        fun startHosts() {
            defaults
            hosts = HttpsHosts(443, File("target/https-hosts"), File("stubs/sync-server/stubs/hosts/denni_kurz.xml"))
            hosts.clientContext().let { SSLContext.setDefault(it); HttpsURLConnection.setDefaultSSLSocketFactory(it.socketFactory) }
        }

        @AfterClass @JvmStatic
        fun stopHosts() {
            hosts.stop()
            SSLContext.setDefault(defaults.first); HttpsURLConnection.setDefaultSSLSocketFactory(defaults.second)
        }
    }

    @Test
    fun loginFetchesTheRatesAndConversionsUseThem() {
        waitFor("the served list") { Db.fetchString("select Rate from tblCurrencyRate where IdCurrency=? and RateOrder=?", "EUR", "243") != null }
        assertEquals("euro", Db.fetchString("select Name from tblCurrency where IdCurrency=?", "EUR"))
        assertEquals(2431.5, DaoCurrencyRate.convert(100.0, "EUR", "CZK")!!, 1e-9)
        assertEquals(10000.0, DaoCurrencyRate.convert(632.1, "CZK", "HUF")!!, 1e-9)  // HUF is quoted per 100
    }
}
