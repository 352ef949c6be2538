/*
 * Defines the base for print output channels, which subclasses open, write bytes to and close
 * through suspend calls. It also builds channel lists from configuration flags. getChannels
 * returns at most one Bluetooth channel for fiscal printing and otherwise may combine Bluetooth,
 * USB and TCP/IP channels. getChannelsEet does the same with its own keys. A shared receiver runs
 * the pending mBlock action once USB permission is granted, then unregisters itself.
 */
package cz.zalnevia.magent.print

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.Cfg

abstract class PrintChannel() {

    /**
     * DATA
     */

    var error: String? = null
    /**
     * Empty by default; subclasses may override it to expose what the device returned.
     */
    open val response: String get() = ""

    /**
     * LOW-LEVEL WORK
     */

    abstract suspend fun open(activity: AppCompatActivity?): Boolean
    /**
     * Two write forms: a slice of a buffer given by offset and length, and a whole buffer with a
     * charset name. Subclasses decide how each is handled.
     */
    abstract suspend fun writeBytes(buffer: ByteArray, offset: Int, length: Int)
    abstract suspend fun writeBytes(buffer: ByteArray?, charsetName: String?)
    abstract suspend fun close()

    companion object {

        /**
         * FACTORY
         */

        @JvmStatic
        fun getChannels(activity: AppCompatActivity, feKasa: Boolean): ArrayList<PrintChannel> {
            // An empty list is returned when no matching flag is set.
            val channels = ArrayList<PrintChannel>()

            // For fiscal printing the fiscal Bluetooth device takes precedence over the general
            // one. USB and TCP/IP are never added here, so the result has zero or one channel.
            if (feKasa) {
                if (Cfg.getBoolean("print_bluetooth_fiscal"))
                    channels.add(PrintDeviceBT("print_bluetooth_device_fiscal", "print_matrix_wait"))
                else if (Cfg.getBoolean("print_bluetooth"))
                    channels.add(PrintDeviceBT("print_bluetooth_device", "print_matrix_wait"))
            }
            else {
                // Outside fiscal printing each enabled flag adds its own channel. Up to three can
                // be returned, in Bluetooth, USB, TCP/IP order.
                if (Cfg.getBoolean("print_bluetooth"))
                    channels.add(PrintDeviceBT("print_bluetooth_device", "print_matrix_wait"))
                if (Cfg.getBoolean("print_usb"))
                    channels.add(PrintDeviceUSB("print_usb_device", "print_matrix_wait"))
                if (Cfg.getBoolean("print_tcpip"))
                    // Constructor arguments are configuration key strings of the same form as the
                    // flags checked above, not resolved values.
                    channels.add(PrintDeviceTCPIP("print_tcpip_ip", "print_tcpip_port", "print_matrix_wait"))
            }
            return channels
        }

        // Same pattern for the EET printer, with separate flag, device and wait keys. Any
        // combination of the three channels can be returned.
        fun getChannelsEet(activity: AppCompatActivity) : ArrayList<PrintChannel> {
            val channels = ArrayList<PrintChannel>()
            if (Cfg.getBoolean("print_eet_bluetooth"))
                channels.add(PrintDeviceBT("print_eet_bluetooth_device", "print_eet_wait"))
            if (Cfg.getBoolean("print_eet_usb"))
                channels.add(PrintDeviceUSB("print_eet_usb_device", "print_eet_wait"))
            if (Cfg.getBoolean("print_eet_tcpip"))
                channels.add(PrintDeviceTCPIP("print_eet_tcpip_ip", "print_eet_tcpip_port", "print_eet_wait"))

            return channels
        }

        /**
         * ERROR HANDLING
         */

        @JvmStatic
        fun showErrorToast(activity: AppCompatActivity) {
            Toast.makeText(activity, "Nebyla nalezena žádná připojená tiskárna", Toast.LENGTH_LONG).show()
        }

        @JvmStatic
        fun showErrorToast2(activity: AppCompatActivity) {
            Toast.makeText(activity, "Nemáte vybránu žádnou tiskárnu", Toast.LENGTH_LONG).show()
        }

        // Action run once USB permission has been granted for a device
        var mBlock: (() -> Unit)? = null

        // The receiver acts only on broadcasts with this action, so a permission request must use
        // the same string for its reply to be handled.
        const val ACTION_USB_PERMISSION = "cz.zalnevia.magent.USB_PERMISSION"

        // Shared by the whole process through the companion. Only one pending mBlock is held, so
        // setting it again before a grant replaces the earlier action.
        val mUsbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts with any other action are ignored and leave the receiver registered.
                if (ACTION_USB_PERMISSION == intent.action) {
                    synchronized(this) {
                        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                        // If the grant flag is false or missing, the action is skipped but the
                        // receiver still unregisters, and mBlock stays set.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                // The action runs and is then cleared, so a later grant does not
                                // run it again.
                                mBlock?.invoke()
                                mBlock = null
                            }
                            else
                                Log.i("usb", "permission denied for device $device")
                        }
                    }
                    // Unregisters after every permission reply, so each new request needs the
                    // receiver registered again.
                    context.unregisterReceiver(this)
                }
            }
        }
    }
}
