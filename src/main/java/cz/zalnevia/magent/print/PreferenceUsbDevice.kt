/*
 * Lists attached USB devices in a list preference. One string, built by Str.concat with ":" from
 * the device name, vendor ID and device ID, serves as both label and value. Without a UsbManager
 * both lists are empty.
 */
package cz.zalnevia.magent.print

import android.content.Context
import android.hardware.usb.UsbManager
import android.preference.ListPreference
import android.util.AttributeSet

import cz.zalnevia.magent.core.Str

class PreferenceUsbDevice(context: Context, attrs: AttributeSet) : ListPreference(context, attrs) {

    init {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager?
        if (usbManager != null) {
            val deviceList = usbManager.deviceList
            var i = 0
            // Both arrays take their size from deviceList, so the counter stays in range while its
            // values are walked.
            entries = arrayOfNulls<CharSequence>(deviceList.size)
            entryValues = arrayOfNulls<CharSequence>(deviceList.size)
            for (dev in deviceList.values) {
                val id = dev.deviceId
                val vid = dev.vendorId
                val deviceName = Str.concat(":", dev.deviceName, vid.toString(), id.toString())
                entries[i] = deviceName
                entryValues[i] = deviceName
                i++
            }
        }
        else {
            entries = arrayOf()
            entryValues = arrayOf()
        }
    }
}
