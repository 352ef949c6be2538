package cz.zalnevia.magent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.security.KeyChain
import android.security.KeyChainAliasCallback
import cz.zalnevia.magent.activity.ActivityInstallCertificate
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.currency.DaoCurrencyRate
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.hosts.HttpsHosts
import java.io.File
import java.security.KeyStore
import java.security.Principal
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

        /** The user picks the taxpayer's certificate in the system's chooser. */
        @JvmStatic @Implementation
        fun choosePrivateKeyAlias(activity: Activity, response: KeyChainAliasCallback, keyTypes: Array<String>?, issuers: Array<Principal>?,
                                  host: String?, port: Int, alias: String?) = response.alias("eet")
    }
}

/**
 * The fixed HTTPS hosts, reached through their stand-in (the JVM resolves the names to this machine and
 * trusts the stand-in's certificate; the app's URLs stay): CNB currency rates; EET registration in the order and
 * cash tests, through [eet].
 */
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

        /**
         * Runs an EET test's [block] with the stand-in started and the taxpayer's certificate chosen through
         * ActivityInstallCertificate (the manifest's action); the seed brings the other EET settings.
         */
        fun eet(block: () -> Unit) {
            // the storage permission's answer comes as on Android 13+, where it is never granted
            Robolectric.buildActivity(ActivityInstallCertificate::class.java, Intent("cz.zalnevia.magent.INSTALL_PG_CERTIFICATE")).setup().get()
                .onRequestPermissionsResult(42, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
            startHosts()
            try { block() } finally {
                stopHosts()
                FragmentPreferenceNew.edit { remove("eet_cert_alias") }
                FragmentPreferenceNew.invalidate()
            }
        }
    }

    @Test
    fun loginFetchesTheRatesAndConversionsUseThem() {
        waitFor("the served list") { Db.fetchString("select Rate from tblCurrencyRate where IdCurrency=? and RateOrder=?", "USD", "243") != null }  // its last row: the rows are stored one by one
        assertEquals("euro", Db.fetchString("select Name from tblCurrency where IdCurrency=?", "EUR"))
        assertEquals(2431.5, DaoCurrencyRate.convert(100.0, "EUR", "CZK")!!, 1e-9)
        assertEquals(10000.0, DaoCurrencyRate.convert(632.1, "CZK", "HUF")!!, 1e-9)  // HUF is quoted per 100
    }
}
