package cz.zalnevia.magent.barcode

import android.bluetooth.BluetoothSocket
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.extensions.messageOk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import java.io.IOException
import java.nio.charset.StandardCharsets

/*
 * Read scan reports from a Bluetooth scanner socket.
 *
 * Each round blocks on the first byte, then reads whatever else is
 * available, strips a trailing CR, converts the bytes to an ASCII string
 * and hands it to `BarcodeScanner.mScannerListener` on the main thread.
 * Errors are shown to the user; an I/O error ends reading, other errors
 * let reading go on after a short pause.
 */
suspend fun BluetoothSocket.readBtScans(activity: AppCompatActivity) {
    while (true) {
        val inStrm = inputStream
        var dataBuff = ByteArray(64)

        try {
            // wait for the first byte of a barcode
            inStrm.read(dataBuff, 0, 1)
            // The read cannot be cancelled, so cancellation can only take effect here, once a byte
            // has arrived.
            yield() // check if active

            // the rest of the barcode follows the first byte
            var aLen = inStrm.available()

            // resize the buffer, keeping the first byte
            if (aLen + 1 > dataBuff.size) {
                // For example, 100 available bytes give a 101-byte buffer with the first byte kept
                // at index 0.
                val cFirst = dataBuff[0]
                dataBuff = ByteArray(aLen + 1)
                dataBuff[0] = cFirst
            }

            if (aLen > 0) {
                inStrm.read(dataBuff, 1, aLen)
            }

            // drop a trailing CR
            val cRet = dataBuff[aLen]
            // dataBuff[aLen] is the last byte read; a lone CR leaves aLen at -1, giving an empty
            // string.
            if (cRet == '\r'.code.toByte()) {
                aLen--
            }

            val outString = String(dataBuff, 0, aLen + 1, StandardCharsets.US_ASCII)

            withContext(Dispatchers.Main) {
                // give the barcode to the listener
                BarcodeScanner.mScannerListener?.onScannerData(outString, "BTScan")
            }
        } catch (e: IOException) {
            withContext(Dispatchers.Main) {
                activity.messageOk("Chyba Bluetooth", e.message)
            }
            return
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                activity.messageOk("Chyba Bluetooth", e.message)
            }
        }

        // A 42 ms pause between rounds, taken after errors too.
        delay(6L * 7L)
    }
}
