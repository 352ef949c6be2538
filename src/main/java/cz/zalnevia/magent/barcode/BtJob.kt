/*
 * Connects in the background to a paired Bluetooth serial scanner over an insecure RFCOMM socket
 * and keeps a reader coroutine running, reconnecting each time the reader ends. The socket, the
 * listener and the job handles are shared through BarcodeScanner fields, so other code can close
 * or cancel them. A failure either shows a dialog whose OK restarts the whole job, or goes to the
 * listener's onScanError while the loop retries.
 */
package cz.zalnevia.magent.barcode

import android.bluetooth.BluetoothSocket
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.extensions.messageOk
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun startBtJob(appCompatActivity: AppCompatActivity, listener: BarcodeScannerListener)
    = GlobalScope.launch {
    // Only the dialog branch of the error handler clears this, which ends the loop.
    var msg = true
    val device = BarcodeScanner.getBtSerialDevice(appCompatActivity)
    if (null == device) {
        withContext(Dispatchers.Main) {
            notifyBtUnavailable(appCompatActivity)
        }
        BarcodeScanner.mBtJob = null
        return@launch
    }
    while (msg) {
        try {
            // Get a socket to the Bluetooth Device
            val socket: BluetoothSocket? =
                device.createInsecureRfcommSocketToServiceRecord(BarcodeScanner.serialUuid)

            socket?.let {
                // Connect to the device through the socket. This will block
                // until it succeeds or throws an exception
                try {
                    it.connect()
                } catch (e: Exception) {
                    // Releases the unconnected socket before the error reaches the outer handler.
                    runCatching { it.close() }
                    throw e
                }

                // Initiate input
                BarcodeScanner.mScannerListener = listener
                BarcodeScanner.mBluetoothSocket = it
                // If mBtJob is null, the comparison with false also fails, so no reader is
                // launched.
                if (BarcodeScanner.mBtJob?.isCancelled == false)
                    BarcodeScanner.mInputJob =
                        launch { readBtInput(it, appCompatActivity) }
                // Suspends until the reader ends; the loop then reconnects with a new socket.
                BarcodeScanner.mInputJob?.join()
            }
        } catch (e:Exception) {
            val errText =
                if (e is IOException)
                    "Prosím zapněte čtečku (malým tlačítkem)\n\n(${e.localizedMessage})"
                else
                    e.message
            MAgentApp.nop()
            // Report the error on the main thread
            withContext(Dispatchers.Main) {
                // The increment happens after the test, so at 3 the test passes and the count
                // becomes 4. From 4 on, errors go to onScanError and the loop keeps retrying.
                if (BarcodeScanner.errCounter++ < 4) {
                    appCompatActivity.apply {
                        BarcodeScanner.mBtJob = null
                        BarcodeScanner.mInputJob = null
                        msg = false
                        // The restart on OK needs mScannerListener to still be set, and stopBtJob
                        // clears it.
                        messageOk("Bluetooth Error", errText, false).onOk {
                            BarcodeScanner.mBtJob =
                                startBtJob(this@apply, BarcodeScanner.mScannerListener!!)
                        }
                    }
                } else {
                    BarcodeScanner.mScannerListener?.onScanError(errText ?: "")
                }
            }
            MAgentApp.nop()
        }
    }
    BarcodeScanner.mBtJob = null
}
