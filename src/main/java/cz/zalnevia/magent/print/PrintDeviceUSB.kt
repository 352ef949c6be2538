/*
 * Opens a USB printer chosen by a configured vendor id and sends raw bytes to it with bulk
 * transfers. open() has to succeed before close() or either writeBytes overload runs, because
 * those use the stored connection through !!. Failures are not thrown; they are reported through
 * the inherited error field. The chunked overload also pauses for a configured delay after each
 * chunk.
 */
package cz.zalnevia.magent.print

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.core.LOG

import kotlinx.coroutines.delay

class PrintDeviceUSB(var mKeyDevice:String, keyTimeout:String):PrintChannel()
{
    /**
     * Pause in milliseconds after each 32-byte chunk in the chunked writeBytes. It is read from
     * config under keyTimeout, with 300 passed to Cfg as the fallback.
     */
    var mWriteTimeout:Int
    var mDevice:UsbDevice? = null
    var mUsbConnection:UsbDeviceConnection? = null
    var mUsbEndpoint:UsbEndpoint? = null
    var mUsbInterface:UsbInterface? = null

    init
    {
        mWriteTimeout = Cfg.getStringAsInt(keyTimeout, 300)
    }

    //----------------------------------------------------------------------------------------------
    override suspend fun open(activity:AppCompatActivity?):Boolean
    {
        if (activity != null)
        {
            // The nullable cast yields null when no USB service is returned, and the check below
            // then skips straight to the error.
            val usbManager:UsbManager? = activity.applicationContext.getSystemService(Context.USB_SERVICE) as UsbManager?

            val sDevice = Cfg.getString(mKeyDevice)

            if (usbManager != null && !isnull(sDevice))
            {
                // Expected format: <name>:<vendorId>:<deviceId>
                val al = sDevice !!.split(":".toRegex()).toTypedArray()
                if (3 == al.size)
                {
                    // toInt throws NumberFormatException on a non-numeric field, which is not
                    // caught here and leaves open() by exception.
                    val iVendor = al[1].toInt()
                    val iDevice = al[2].toInt()

                    // The first attached device whose vendor id matches is used, the one with the
                    // stored device id first; that id changes when the device is attached again.
                    // If none matches, the loop ends and the error below is set.
                    for (usbDevice in usbManager.deviceList.values.sortedBy { it.deviceId != iDevice })
                    {
                        if (usbDevice.vendorId != iVendor)
                            continue

                        mDevice = usbDevice
                        // Only interface 0 and its endpoint 0 are used, and every write below
                        // sends to this endpoint.
                        mUsbInterface   = usbDevice.getInterface(0)
                        mUsbEndpoint    = mUsbInterface!!.getEndpoint(0)

                        mUsbConnection = usbManager.openDevice(mDevice)
                        // claimInterface with force=true detaches a bound kernel driver. If the
                        // claim fails, the connection is closed and the loop stops without trying
                        // other devices of the same vendor, so the error is set.
                        if (mUsbConnection?.claimInterface(mUsbInterface, true) == true) return true
                        mUsbConnection?.close()
                        break
                    }
                }
            }
        }

        error = "Nelze otevřít USB zařízení"
        return false
    }

    //----------------------------------------------------------------------------------------------
    override suspend fun close()
    {
        mUsbConnection!!.close()
    }

    //----------------------------------------------------------------------------------------------
    override suspend fun writeBytes(bytes:ByteArray?, s:String?)
    {
        // The whole array goes in one transfer with the 240 s TIMEOUT, and only a negative result
        // sets error.
        if (mUsbConnection!!.bulkTransfer(mUsbEndpoint, bytes, bytes!!.size, TIMEOUT) < 0) error = "Nepodařilo se zapsat na tiskárnu"
    }

    //----------------------------------------------------------------------------------------------
    override suspend fun writeBytes(buf: ByteArray, off:Int, len:Int)
    {
        var nOff:Int = off
        try
        {
            // Sends buf in 32-byte chunks from off up to len as the end offset. For example, off 0
            // and len 70 give chunks 0–31, 32–63 and 64–69, with a pause after each. A failed
            // chunk sets error and the loop goes on.
            while (nOff < len)
            {
                if (mUsbConnection!!.bulkTransfer(mUsbEndpoint, buf, nOff, Math.min(len-nOff, 32), TIMEOUT) < 0) error = "Nepodařilo se zapsat na tiskárnu"
                delay(mWriteTimeout.toLong())
                nOff += 32
            }
        }
        catch (ex: Exception)
        {
            LOG.e(this, ex)
            error = "Nepodařilo se zapsat na tiskárnu"
        }
    }

    //----------------------------------------------------------------------------------------------
    companion object
    {
        // Bulk transfer timeout in milliseconds (240 s) for every write, separate from the
        // mWriteTimeout pause.
        const val TIMEOUT = 240000
    }
}
