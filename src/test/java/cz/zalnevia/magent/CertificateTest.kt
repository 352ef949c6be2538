/*
 * Checks under Robolectric that the app's SSL certificate action resolves to
 * ActivityInstallCertificate. It then checks that starting that activity launches the KeyChain
 * install intent with the bundled root certificate's file name and exact bytes, and that the
 * activity finishes itself.
 */
package cz.zalnevia.magent

import android.content.Intent
import android.security.KeyChain
import cz.zalnevia.magent.activity.ActivityInstallCertificate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Certificate install: the manifest's action reaches ActivityInstallCertificate, which hands the asset's root certificate to the KeyChain installer. */
@RunWith(RobolectricTestRunner::class)
class CertificateTest {
    @Test
    fun sslActionInstallsTheAssetRootCertificate() {
        val app = RuntimeEnvironment.getApplication()
        // The intent is bound to the app's own package, so resolveActivity answers from this app's
        // manifest alone; if nothing resolves, the safe calls yield null and the first assertion
        // fails.
        val intent = Intent("cz.zalnevia.magent.INSTALL_SSL_CERTIFICATE").setPackage(app.packageName)
        assertEquals(ActivityInstallCertificate::class.java.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        val activity = Robolectric.buildActivity(ActivityInstallCertificate::class.java, intent).setup().get()
        // setup() runs the whole lifecycle, so the install request must already be queued here;
        // nextStartedActivity takes it off the shadow's queue.
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(KeyChain.createInstallIntent().action, install.action)
        assertEquals("DigiCertGlobalRootG2.crt", install.getStringExtra(KeyChain.EXTRA_NAME))
        // Comparing the extra with the asset's bytes read afresh proves the file is passed
        // unchanged, not re-encoded.
        assertArrayEquals(app.assets.open("root/DigiCertGlobalRootG2.crt").readBytes(), install.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE))
        assertTrue(activity.isFinishing)
    }
}
