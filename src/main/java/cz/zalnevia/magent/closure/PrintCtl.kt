/*
 * Print controller that sends one raw command string through the inherited PrintBase printing and
 * holds the activity only weakly.
 */
package cz.zalnevia.magent.closure

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.print.OnPrintComplete
import cz.zalnevia.magent.print.PrintBase
import cz.zalnevia.magent.print.PrintChannel

import java.lang.ref.WeakReference

open class PrintCtl: PrintBase {
    constructor(activity: AppCompatActivity, printChannels: ArrayList<PrintChannel>) : super(
        WeakReference(activity), printChannels) {
    }

    /**
     * Stores the command in mData before starting the inherited print, so each call replaces the
     * previous command.
     */
    open fun print(command: String, onComplete: OnPrintComplete) {
        mData = command
        print(onComplete)
    }
}
