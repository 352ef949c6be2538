/*
 * Runs a list of validation blocks for a fragment command, and any block can pause to wait for the
 * user. exec stores the fragment weakly, the command id and a finalizer, then next runs the blocks
 * in order. A block that returns true lets the chain go on, while false pauses it until a dialog
 * callback calls next() or cancel(). When the blocks run out, the finalizer gets the command id
 * and the combined validity, and cancel reports false at once.
 */
package cz.zalnevia.magent.data

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.fragment.FragmentData

import java.lang.ref.WeakReference

open class Validator(val mBlocks: Array<((AppCompatActivity, Validator)->Boolean)>) {
    lateinit var mWeakFragment: WeakReference<FragmentData<*>>
    var mCmdId = R.id.menuitem_toolbar_commit
    lateinit var mFinalizer: (cmdId: Int, value: Boolean)->Unit
    /**
     * Once false it stays false, because valid() only ANDs into it.
     */
    var mfValid = true
    var mIndex = 0

    val activity
        get(): AppCompatActivity = getAppCompatActivity(fragment)

    /**
     * Throws when the fragment has been collected, so a block resumed after that fails.
     */
    val fragment
        get(): FragmentData<*> = mWeakFragment.get() ?: throw MAgentException("Validator", "FragmentData must exist")

    /**
     * The flag from a resuming callback is folded in first, and mIndex moves before the block runs
     * so a block that calls next() itself continues with the following one.
     */
    tailrec fun next(valid:Boolean = true): Unit {
        valid(valid)
        if (mIndex < mBlocks.size) {
            mIndex++
            if (!mBlocks[mIndex-1](activity, this))
                return
            this.next()
        }
        else
            mFinalizer(mCmdId, mfValid)
    }

    fun valid(value:Boolean = true): Unit {
        mfValid = mfValid && value
    }

    /**
     * Ends the chain with false, and no further blocks run unless next() is called again.
     */
    open fun cancel(): Unit {
        mfValid = false
        mFinalizer(mCmdId, false)
    }

    open fun exec(fragmentData:FragmentData<*>, cmdId:Int, finalizer:(cmdId: Int, value: Boolean)->Unit) {
        mWeakFragment = WeakReference(fragmentData)
        mCmdId = cmdId
        mFinalizer = finalizer
        this.next()
    }

    fun validateQRCodeSetup(activity: AppCompatActivity): Boolean {
        if (Cfg.getBoolean("print_qr_code", false) && Cfg.getString("print_qr_iban").isnull()) {
            // Returning false holds the chain while the message is shown, and dismissing it
            // cancels.
            activity.messageOk("Nastavení QR kódů není vyplněno", "Není vyplněn IBAN") { cancel() }
            return false
        }
        else
            return true
    }

    fun validateEet(activity: AppCompatActivity, isEet: Boolean): Boolean {
        if (isEet) {
            // A non-null message means the check failed and is shown to the user before
            // cancelling.
            val message = Config.checkEetParameters(activity, false)
            if (message != null) {
                activity.messageOk("Není nastaveno EET", message) { cancel() }
                return false
            }
        }
        return true
    }

    fun validateCashBalance(activity: AppCompatActivity, forCancel:Boolean, validateBalance:(isCash: Boolean)->Boolean): Boolean {
        // forCancel is passed as the callback's isCash argument.
        if (!validateBalance(forCancel))
            // No cancels the chain, and Yes resumes it with next() without marking it invalid.
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                    .setTitle("V pokladně není dostatek hotovosti")
                    .setMessage("Chcete přesto doklad " + (if (forCancel) "stornovat" else "uzavřít") + "?")
                    .setNegativeButton(R.string.no) { _,_ -> cancel() }
                    .setPositiveButton(android.R.string.yes) { _,_ -> next() }
                    .create().show()
        else return true
        // False pauses the chain while the dialog is open.
        return false
    }
}
