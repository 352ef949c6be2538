/*
 * Lists bonded Bluetooth devices in a list preference, using the device name, passed through
 * ifnull with "unknown", as the label and the address as the value. With no adapter or no context,
 * the preference is disabled, its title gets a suffix and both lists are empty.
 */
package cz.zalnevia.magent.print

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.preference.ListPreference
import android.util.AttributeSet

import cz.zalnevia.magent.ifnull

class PreferenceBluetoothDevice @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) :
    ListPreference(context, attrs) {

    init {
        val bluetoothAdapter : BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

        if (bluetoothAdapter != null && context != null) {
            val bondedDevices = bluetoothAdapter.bondedDevices
            // One counter indexes both arrays, so a device's label and value share the same
            // position.
            var i = 0
            entries = arrayOfNulls<CharSequence>(bondedDevices.size)
            entryValues = arrayOfNulls<CharSequence>(bondedDevices.size)
            for (dev in bondedDevices) {
                entries[i] = ifnull(dev.name, "unknown")
                entryValues[i] = dev.address
                i++
            }
        }
        else {
            title = "${getTitle()} - Není oprávnění"
            isEnabled = false
            entries = arrayOf()
            entryValues = arrayOf()
        }
    }
}
