package cz.zalnevia.magent

import android.content.Context
import android.security.KeyChain
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.currency.DaoCurrencyRate
import cz.zalnevia.magent.eet.EetService
import cz.zalnevia.magent.order.DaoOrder
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.hosts.HttpsHosts
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

/** The device's KeyChain, holding the taxpayer's EET certificate (as ActivityInstallCertificate installs it) under its alias. */
@Implements(KeyChain::class)
class ShadowKeyChainWithEetCertificate {
    companion object {
        val store: KeyStore by lazy { HttpsHosts.keyStore(File("target/https-hosts/taxpayer.p12"), "eet", "CN=CZ00000019", null) }

        @JvmStatic @Implementation
        fun getPrivateKey(context: Context, alias: String): PrivateKey? = store.getKey(alias, HttpsHosts.PASSWORD.toCharArray()) as PrivateKey?

        @JvmStatic @Implementation
        fun getCertificateChain(context: Context, alias: String): Array<X509Certificate>? =
            store.getCertificateChain(alias)?.map { it as X509Certificate }?.toTypedArray()
    }
}

/**
 * The fixed HTTPS hosts (job 29), reached through their stand-in (the JVM resolves the names to this machine and
 * trusts the stand-in's certificate; the app's URLs stay): CNB currency rates, EET registration.
 */
@Config(shadows = [ShadowKeyChainWithEetCertificate::class])
class HostsTest : SeededTest() {
    companion object {
        lateinit var hosts: HttpsHosts
        private val defaults: Pair<SSLContext, SSLSocketFactory> by lazy { SSLContext.getDefault() to HttpsURLConnection.getDefaultSSLSocketFactory() }

        /** Starts the stand-in and trusts its certificate before the login starts the rate fetch. */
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

    @After
    fun noEetSettings() {
        FragmentPreferenceNew.edit { listOf("eet_cert_alias", "EET_DIC_POPLATNIKA", "eet_id_provozovny", "eet_id_pokladny", "eet_playground").forEach { remove(it) } }
        FragmentPreferenceNew.invalidate()
    }

    @Test
    fun loginFetchesTheRatesAndConversionsUseThem() {
        waitFor("the served list") { Db.fetchString("select Rate from tblCurrencyRate where IdCurrency=? and RateOrder=?", "EUR", "243") != null }
        assertEquals("euro", Db.fetchString("select Name from tblCurrency where IdCurrency=?", "EUR"))
        assertEquals(2431.5, DaoCurrencyRate.convert(100.0, "EUR", "CZK")!!, 1e-9)
        assertEquals(10000.0, DaoCurrencyRate.convert(632.1, "CZK", "HUF")!!, 1e-9)  // HUF is quoted per 100
    }

    /** Registers the sale of the cash order PR260001 as closing it does (EetService.signOrder); returns the error text. */
    private fun registerSale(dic: String): String? {
        FragmentPreferenceNew.edit {
            putString("eet_cert_alias", "eet"); putString("EET_DIC_POPLATNIKA", dic)
            putString("eet_id_provozovny", "11"); putString("eet_id_pokladny", "P1"); putBoolean("eet_playground", true)
        }
        FragmentPreferenceNew.invalidate()
        return EetService.signOrder(app, DaoOrder.forIdOrderIdClient("PR260001", "1003"), true, false)
    }

    @Test
    fun eetRegistrationStoresTheFik() {
        assertNull(registerSale("CZ00000019"))
        val fik = Db.fetchString("select Fik from tblEet where IDOrder=?", "PR260001")
        assertTrue("$fik", fik!!.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}-[0-9a-f]{2}")))
        assertEquals(fik, Db.fetchString("select Fik from tblEetResponse where UuidZpravy=(select UuidZpravy from tblEet where IDOrder=?)", "PR260001"))
        val sent = hosts.eetRequests.last()
        assertTrue(sent, sent.contains("celk_trzba=\"663.08\"") && sent.contains("porad_cis=\"PR260001\""))
    }

    @Test
    fun refusedEetRegistrationStoresTheError() {
        assertEquals("Chyba EET:6-DIC poplatnika ma chybnou strukturu", registerSale("CZ12"))
        assertNull(Db.fetchString("select Fik from tblEet where IDOrder=?", "PR260001"))
        assertEquals("6", Db.fetchString("select ErrCode from tblEetResponse where UuidZpravy=(select UuidZpravy from tblEet where IDOrder=?)", "PR260001"))
    }
}
