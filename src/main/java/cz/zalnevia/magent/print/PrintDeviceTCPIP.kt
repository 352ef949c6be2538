/*
 * Sends print data to a network printer over a plain TCP socket. The three-argument constructor
 * stores Cfg keys for the IP address and port and reads the write pause from Cfg. open(activity)
 * turns those keys into values and passes them to open(ipAddress, port), which connects and keeps
 * the output stream. writeBytes sends 32-byte chunks with a pause after each, failures are stored
 * in error, and close closes the stream and then the socket.
 */
package cz.zalnevia.magent.print

import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.isAllNotNull
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.math.min

class PrintDeviceTCPIP : PrintChannel {
    var mKeyPort: String? = null
    var mKeyIp: String? = null
    var mSocket: Socket? = null
    var mOutputStream: OutputStream? = null
    var mWriteTimeout = 0

    /**
     * keyIp and keyPort are Cfg keys; they are looked up only when open is called, not here.
     */
    constructor(keyIp: String?, keyPort: String?, keyTimeout: String?) {
        mKeyIp = keyIp
        mKeyPort = keyPort
        mWriteTimeout = Cfg.getStringAsInt(keyTimeout, 300)
    }

    /**
     * Leaves both keys null and the write pause at 0.
     */
    constructor () {}


    override suspend fun open(appCompatActivity: AppCompatActivity?): Boolean {
        val nIpAdr = Cfg.getString(mKeyIp)
        val nPort = Cfg.getString(mKeyPort)
        // Both values must be present, or open returns false without touching the socket; the
        // activity is not used.
        if (isAllNotNull(nIpAdr, nPort)) {
            return open(nIpAdr!!, nPort!!)
        } else {
            return false
        }
    }


    fun open(ipAddress: String, port: String): Boolean {
        try {
            mSocket = Socket()
            // The port string is parsed with toInt, so a non-numeric port ends up in the catch
            // just like a failed connection; the connect timeout is 4200 ms.
            mSocket!!.connect(InetSocketAddress(ipAddress, port.toInt()), 4200)
            mOutputStream = mSocket!!.getOutputStream()
            return true
        } catch (e: java.lang.Exception) {
            LOG.e(this, e)
        }
        error = "Nepodařilo se připojit k tiskárně IP:$ipAddress:$port"
        return false
    }


    override suspend fun writeBytes(buffer: ByteArray?, charset: String?) {
        writeBytes(buffer!!, 0, buffer.size)
    }


    /**
     * 70 bytes from offset 0 are sent as 32, 32 and 6 bytes; the pause after each chunk is
     * unconditional, and delay returns at once when it is 0.
     */
    override suspend fun writeBytes(buffer: ByteArray, offset: Int, length: Int) {
        try {
            var i = offset
            while (i < length) {
                mOutputStream!!.write(buffer, i, min(length - i, 32))
                @Suppress("CheckedExceptionsKotlin")
                kotlinx.coroutines.delay(mWriteTimeout.toLong())
                i += 32
            }


        } catch (ex: java.lang.Exception) {
            // Write errors are logged and reported through the error field.
            LOG.e(this, ex)
            error = "Nepodařilo se zapsat na tiskárnu"
        }
    }


    /**
     * The stream is closed before the socket; any exception, including one from calling close
     * before open, is only logged.
     */
    override suspend fun close() {
        try {
            mOutputStream!!.close()
            mSocket!!.close()
        } catch (ex: java.lang.Exception) {
            LOG.e(this, ex)
        }
    }


}
