/*
 * Tests three barcode sources, each switched on by one preference before the product list opens: a
 * simulated scan, a ZXing result intent and a Bluetooth serial socket. A scan is judged by the
 * product list's selection, and the selected product's name is read from the list's cursor. The
 * @After method removes all four scanner keys, so a scanner switched on here does not reach later
 * tests.
 */
package cz.zalnevia.magent

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.barcode.BarcodeScanner
import cz.zalnevia.magent.product.FragmentProductList
import cz.zalnevia.magent.settings.ActivitySettings.PreferenceFragmentBarcode
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

/** Barcode scanning: a scan reaches the product list's onScannerData and selects the product. */
class ScanTest : SeededTest() {
    @After
    fun noScanner() {  // the preferences object outlives the test: the next tests would scan with it
        // The Bluetooth device address is removed as well, along with the three switches.
        FragmentPreferenceNew.edit { remove(PreferenceFragmentBarcode.BarcodeSimulate); remove(PreferenceFragmentBarcode.BarcodeZXing); remove(PreferenceFragmentBarcode.BarcodeBtSerial); remove(PreferenceFragmentBarcode.BarcodeBtDevice) }
        FragmentPreferenceNew.invalidate()
    }

    private fun scanner(key: String) {
        // Only one key is set; the others are expected to be cleared by the @After method of the
        // test before.
        FragmentPreferenceNew.edit { putBoolean(key, true) }
        FragmentPreferenceNew.invalidate()
    }

    /**
     * Returns the host activity together with its product list fragment, since some tests need the
     * host for started activities and results.
     */
    private fun productList() = open(FragmentProductList::class.java).let { it to fragment(it, FragmentProductList::class.java) }

    private fun selectedName(list: FragmentProductList): String? {
        // Idles first so a selection posted to the main thread is applied before mSelection is
        // read.
        idle()
        val c = list.mData.mCursor!!
        // The latest toast is the failure message, so a scan the list turned down shows its reason
        // when mSelection stays below zero.
        assertTrue("" + ShadowToast.getTextOfLatestToast(), list.mSelection >= 0)
        c.moveToPosition(list.mSelection)
        return c.getString(c.getColumnIndexOrThrow("Name"))
    }

    @Test
    fun simulatedScanSelectsAProduct() {
        scanner(PreferenceFragmentBarcode.BarcodeSimulate)
        val (_, list) = productList()
        repeat(5) {
            // Reset before each scan, so a selection left by the previous round cannot pass the
            // check.
            list.mSelection = -1
            // Menu item 30 is the same command that, in the ZXing test, starts the SCAN intent.
            list.onOptionsItemSelected(RoboMenuItem(30))
            val name = selectedName(list)
            // A simulated scan may pick any seeded product, so only membership in the list is
            // checked.
            assertTrue(name, name in listOf("Minerální voda 1,5 l", "Pomerančový džus 1 l", "Káva zrnková 1 kg",
                "Čokoláda mléčná 100 g", "Mýdlo tekuté 500 ml", "Dárkový balíček káva + čokoláda", "Šampon 250 ml"))
        }
    }

    @Test
    fun zxingResultSelectsTheScannedProduct() {
        scanner(PreferenceFragmentBarcode.BarcodeZXing)
        val scan = Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT)
        // Without a resolver for the SCAN action the package manager finds no activity to start,
        // so one is registered for the intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(scan, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.google.zxing.client.android"; name = "CaptureActivity" }
        })
        val (host, list) = productList()
        list.onOptionsItemSelected(RoboMenuItem(30))
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.action)
        // The result comes back as the ZXing app returns it, code and format extras included, and
        // is delivered for the intent that was started.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "8594001003006").putExtra("SCAN_RESULT_FORMAT", "EAN_13"))
        assertEquals("Káva zrnková 1 kg", selectedName(list))
    }

    @Test
    fun bluetoothScansReachTheProductListAndTheScannerStaysConnected() {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(adapter).apply { setEnabled(true); setBondedDevices(setOf(device)) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_CONNECT)
        // The device address is stored before the switch; scanner() then invalidates once, for
        // both edits.
        FragmentPreferenceNew.edit { putString(PreferenceFragmentBarcode.BarcodeBtDevice, device.address) }
        scanner(PreferenceFragmentBarcode.BarcodeBtSerial)
        // Built as a controller rather than with open(), so the test can pause the screen at the
        // end.
        val host = Robolectric.buildActivity(ActivityFragmentHost::class.java,
            Intent(app, ActivityFragmentHost::class.java).putExtra("class", FragmentProductList::class.java.name)).setup()
        val list = fragment(host.get(), FragmentProductList::class.java)
        // The socket connects on a background job, so the test waits for it before feeding data.
        waitFor("the scanner's socket") { BarcodeScanner.mBluetoothSocket?.isConnected == true }
        val feeder = shadowOf(BarcodeScanner.mBluetoothSocket!!).inputStreamFeeder
        for ((ean, name) in listOf("8594001001002" to "Minerální voda 1,5 l", "8594001003006" to "Káva zrnková 1 kg")) {
            list.mSelection = -1
            // Each code ends with a carriage return, which ends one scan in the socket's input.
            feeder.write("$ean\r".toByteArray())
            waitFor("the scan of $ean") { list.mSelection >= 0 }
            assertEquals(name, selectedName(list))
        }
        host.pause()  // the screen lets the scanner go
        waitFor("the scanner released") { BarcodeScanner.mBtJob == null }
    }
}
