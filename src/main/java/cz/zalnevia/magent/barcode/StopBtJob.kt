/*
 * Waits five seconds, then drops the listener, closes the shared socket and cancels the reader and
 * connect jobs. Any exception is shown in a dialog on Main, and mBtCancelJob is cleared in every
 * case.
 */
package cz.zalnevia.magent.barcode

import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.extensions.messageOk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun stopBtJob(appCompatActivity: AppCompatActivity) = GlobalScope.launch {
    try {
        MAgentApp.nop()
        delay(5000)
        BarcodeScanner.mScannerListener = null
        // Cancelling a job does not interrupt a blocking socket call, but closing the socket does.
        BarcodeScanner.mBluetoothSocket?.close()
        BarcodeScanner.mInputJob?.cancel()
        BarcodeScanner.mBtJob?.cancel()
    } catch (e:Exception) {
        withContext(Dispatchers.Main) {
            appCompatActivity.messageOk("Bluetooth Error", e.message)
        }
    } finally {
        BarcodeScanner.mBtCancelJob = null
    }
}
