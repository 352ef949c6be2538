/*
 * Sends print data to a paired Bluetooth printer over an RFCOMM serial socket and collects what
 * the printer sends back. open finds the configured address among the adapter's bonded devices, or
 * asks the user to turn Bluetooth on and returns false. openBT then connects and starts a reader
 * thread that fills mReadBuffer while holding this object's lock, and response reads that buffer
 * under the same lock. writeBytes sends data in 32-byte chunks with a pause after each chunk, and
 * close stops the reader before closing the streams and the socket, so open must succeed before
 * anything is written.
 */
package cz.zalnevia.magent.print

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.isnull
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.delay

/**
 * mKeyDevice and keyTimeout are Cfg keys, not the address and delay themselves; 300 is the default
 * passed to Cfg for the write pause in milliseconds.
 */
class PrintDeviceBT(mKeyDevice: String, keyTimeout: String?) : PrintChannel() {
    companion object {
        /**
         * Request code passed to startActivityForResult, so the activity can recognise the reply
         * to the enable-Bluetooth prompt.
         */
        const val REQUEST_ENABLE_BT = 42
    }

    var mKeyDevice = mKeyDevice
    var mWriteTimeout: Int
    var mSocket: BluetoothSocket? = null
    var mInputStream: InputStream? = null
    var mOutputStream: OutputStream? = null
    /**
     * Number of bytes collected since the last newline; the reader thread and response both touch
     * it, always inside synchronized(this).
     */
    var mReadBufferPosition = 0
    lateinit var mReadBuffer: ByteArray
    var mWorkerThread: Thread? = null
    var mDevice: BluetoothDevice? = null

    /**
     * Volatile so the reader thread sees the true value that close writes from another thread.
     */
    @Volatile
    var stopWorker: Boolean = false


    init {
        mWriteTimeout = Cfg.getStringAsInt(keyTimeout, 300)
    }


    override suspend fun open(appCompatActivity: AppCompatActivity?): Boolean {
        val mBluetoothAdapter =
            appCompatActivity?.getSystemService(Context.BLUETOOTH_SERVICE)
                ?.let { it as BluetoothManager }
                ?.adapter

        if (mBluetoothAdapter != null) {
            // Returns false after showing the prompt, so the caller must call open again once the
            // user has turned Bluetooth on.
            if (!mBluetoothAdapter.isEnabled) {
                val enableBLE = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                appCompatActivity!!.startActivityForResult(enableBLE, REQUEST_ENABLE_BT);
                return false
            } else {
                val deviceAddress = Cfg.getString(mKeyDevice)
                // Only bonded devices are searched, and the address must match the device's
                // address string exactly; the first match is opened.
                if (!isnull(deviceAddress)) {
                    for (device in mBluetoothAdapter.bondedDevices) {
                        if (deviceAddress == device.address) {
                            mDevice = device
                            return openBT()
                        }
                    }
                }
            }
        }
        error = "Nelze otevřít zařízení BlueTooth"
        return false
    } // open

    protected fun openBT(): Boolean {
        try {
            // The standard Serial Port Profile UUID, so the socket connects to the printer's
            // serial service.
            val SERIAL_PORT_PROFILE_UUID = "00001101-0000-1000-8000-00805f9b34fb"
            val mUUID = UUID.fromString(SERIAL_PORT_PROFILE_UUID)
            mSocket = mDevice?.createRfcommSocketToServiceRecord(mUUID)
            if (mSocket != null) {
                // connect blocks until the link is up or throws; a throw closes the half-made
                // socket and makes openBT return false.
                mSocket!!.connect()
                mOutputStream = mSocket!!.outputStream
                mInputStream = mSocket!!.inputStream
                beginListenForData()
            }
            return true
        } catch (e: Exception) {
            LOG.e(this, e)
            try {
                mSocket?.close()
            } catch (ce: Exception) {
                LOG.e(this, ce)
            }
            return false
        }
    }

    /**
     * Must run after mInputStream is set, because the thread dereferences it at once; each call
     * resets the position and allocates a new 1024-byte buffer.
     */
    protected fun beginListenForData() {
        try {
            stopWorker = false
            mReadBufferPosition = 0
            mReadBuffer = ByteArray(1024)
            val bt = this@PrintDeviceBT
            mWorkerThread = Thread {
                // available is polled, and read asks for no more than that count, so read does not
                // block and the loop can see stopWorker or an interrupt.
                while (!Thread.currentThread().isInterrupted && !bt.stopWorker) {
                    try {
                        val bytesAvailable = bt.mInputStream!!.available()
                        if (bytesAvailable > 0) {
                            val packetBytes = ByteArray(bytesAvailable)
                            bt.mInputStream!!.read(packetBytes)
                            // Same monitor as response, so response never reads the buffer while a
                            // packet is half copied.
                            synchronized(bt) {
                                for (i in 0 until bytesAvailable) {
                                    val b: Byte = packetBytes[i]
                                    // A newline ends the pending line and resets the position to
                                    // 0; for example, receiving "OK\nAB" leaves position 2 holding
                                    // "AB".
                                    if (b == '\n'.code.toByte()) {
                                        val encodedBytes = ByteArray(bt.mReadBufferPosition)
                                        System.arraycopy(
                                            bt.mReadBuffer,
                                            0,
                                            encodedBytes,
                                            0,
                                            encodedBytes.size
                                        )
                                        bt.mReadBufferPosition = 0
                                    } else {
                                        bt.mReadBuffer[bt.mReadBufferPosition++] = b
                                    }
                                }
                            }
                        }
                    } catch (ex: java.lang.Exception) {
                        // Any read failure ends the loop for good; only a new openBT starts
                        // another reader.
                        LOG.e(this, ex)
                        bt.stopWorker = true
                    }
                }
            }
            mWorkerThread!!.start()
        } catch (e: Exception) {
            LOG.e(this, e)
        }
    }

    /**
     * buffer must not be null, because buffer!! throws before the try block in the other overload;
     * charset is ignored.
     */
    override suspend fun writeBytes(buffer: ByteArray?, charset: String?) {
        writeBytes(buffer!!, 0, buffer.size)
    }

    /**
     * From offset 0, 70 bytes go out as writes of 32, 32 and 6 bytes, each followed by the pause;
     * failures are stored in error instead of being thrown.
     */
    override suspend fun writeBytes(buffer: ByteArray, offset: Int, length: Int) {
        try {
            var i = offset
            while (i < length) {
                mOutputStream!!.write(buffer, i, min(length - i, 32))
                // A zero or negative mWriteTimeout turns off the pause between chunks.
                if (mWriteTimeout > 0) {
                    delay(mWriteTimeout.toLong())
                }
                i += 32
            }
        } catch (e: java.lang.Exception) {
            LOG.e(this, e)
            error = "Nepodařilo se zapsat na tiskárnu"
        }
    }

    override suspend fun close() {
        try {
            // The reader keeps running for one more second, so replies that arrive during that
            // time still reach the buffer.
            delay(1000)
            stopWorker = true
            mWorkerThread?.interrupt()
            delay(1000)      // aby to stihlo poslat data
            try {
                mOutputStream!!.flush()
                mOutputStream!!.close()
                mInputStream!!.close()
            } finally {
                mSocket?.close()
            }
            mOutputStream = null
            mSocket = null
        } catch (ex: Exception) {
            LOG.e(this, ex)
        }
    }

    /**
     * Text of the unfinished line only; completed lines are not kept, and an error or an empty
     * position gives "".
     */
    override val response: String get() {
        try {
            // Text is returned only while a line is pending. Only the bytes up to the position are
            // decoded as UTF-8.
            synchronized(this) {
                if (mReadBufferPosition > 0) {
                    return String(mReadBuffer, 0, mReadBufferPosition, StandardCharsets.UTF_8)
                }
            }
        } catch (ex: java.lang.Exception) {
            LOG.e(this, ex)
        }

        return ""
    }

} // Print Device BT
