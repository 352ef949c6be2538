/*
 * Builds a character-set test page in place of mData: a table of every code from 128 to 254. When
 * the fiscal-printer setting is on, the table is wrapped in fixed header and footer lines.
 */
package cz.zalnevia.magent.print

import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.core.Str
import java.lang.ref.WeakReference
import java.util.Locale

class PrintCharSet(activity: AppCompatActivity, printChannels: ArrayList<PrintChannel>?) : PrintBase(WeakReference(activity), printChannels){

    override fun getByteArray(): ByteArray? {
        val data = StringBuilder(512)
        val fiscalPrinter = Cfg.getBoolean("print_fiscal_printer")
        if(fiscalPrinter) {
            data.append(Str.repeat(" ", 16) + "\u001Bn" + "\r\n")
        }

        // Each entry is the code in hex and then the character, for example 128 gives "080:" and
        // the char. Codes 143, 159 and so on up to 239 end a row, while 254 ends with a space.
        for (i in 128..254) {
            data.append(String.format(Locale.US, "0%02x:", i))
            data.append(i.toChar())
            if (15 == i % 16) {
                data.append("\r\n")
            } else {
                data.append(" ")
            }
        }

        if(fiscalPrinter) {
            data.append(Str.repeat(" ", 16) + "\u000C\r\n")
        }

        // each char is written as a single byte of its code
        return data.toString().toCharArray().map { it.code.toByte() }.toByteArray()
    }
}
