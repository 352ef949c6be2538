/*
 * Shows the progress of a cancellable background job on whichever AppCompatActivity is resumed.
 * onResume attaches the activity and binds the service, and onPause detaches and unbinds. Every
 * update method except updateFinished throws CancelException once cancel is set. Otherwise it
 * posts the UI change to the handler, and that change is dropped if no activity is attached. The
 * status text lives in the companion, so all instances share it.
 */
package cz.zalnevia.magent.activity

import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.core.CancelException
import cz.zalnevia.magent.ifnull

abstract class ProgressListener
{
    internal var mActivity: AppCompatActivity? = null
    internal var mfCancel = false
    // A no-argument Handler posts to the looper of the thread that creates the listener, so all UI
    // changes run there.
    internal var mHandler = Handler()

    protected abstract fun bindService(fBind: Boolean): Boolean

    fun onResume(activity: AppCompatActivity) {
        mActivity = activity
        activity.supportActionBar?.subtitle = mStatus
        bindService(true)
    }

    fun onPause() {
        mActivity = null
        bindService(false)
    }

    /*
        Progress
     */
    fun setCancel(fCancel: Boolean) {
        this.mfCancel = fCancel
    }

    @Throws(CancelException::class)
    fun updateStatus(status: String) {
        // The status is stored before the cancel check, so a cancelled call still sets the text
        // that the next onResume shows.
        mStatus = status
        if (mfCancel) throw CancelException()
        mHandler.post(Runnable {
            mActivity ?: return@Runnable

            val bar = mActivity?.supportActionBar
            bar?.subtitle = mStatus
        })
    }

    @Throws(CancelException::class)
    fun updateSubStatus(subStatus: String) {
        if (mfCancel) throw CancelException()

        mHandler.post(Runnable {
            mActivity ?: return@Runnable

            val bar = mActivity?.supportActionBar
            // The sub status is not stored. The next updateStatus replaces the combined subtitle.
            bar?.subtitle = ifnull(mStatus) + ifnull(subStatus)
        })
    }

    @Throws(CancelException::class)
    fun updateProgress(progress: Long, total: Long) {
        if (mfCancel) throw CancelException()

        mHandler.post(Runnable {
            mActivity ?: return@Runnable

            val fZero = total <= 0 || progress < 0
            mActivity?.setProgressBarIndeterminateVisibility(true)
            if (fZero)
                mActivity?.setProgress(0)
            else {
                // This scales the fraction to parts per 10000, so 50 of 200 gives 2500. A total of
                // zero or less, or a negative progress, shows 0 instead.
                val progVal = (progress * 10000 / total).toInt()
                mActivity?.setProgress(progVal)
            }
        })
    }

    @Throws(CancelException::class)
    fun updateSecondaryProgress(progress: Long, total: Long) {
        if (mfCancel) throw CancelException()

        mHandler.post(Runnable {
            mActivity ?: return@Runnable

            val fZero = total <= 0 || progress < 0
            mActivity?.setProgressBarIndeterminateVisibility(true)
            if (fZero)
                mActivity?.setSecondaryProgress(0)
            else {
                val progVal = (progress * 10000 / total).toInt()
                mActivity?.setSecondaryProgress(progVal)
            }
        })
    }

    fun updateFinished(msg: String) {
        try {
            mStatus = msg
            mHandler.post(Runnable {
                mActivity ?: return@Runnable

                val bar = mActivity?.supportActionBar
                mActivity?.setProgressBarIndeterminateVisibility(false)
                mActivity?.setProgressBarVisibility(false)
                bar?.subtitle = mStatus
            })
            // After 4200 ms the status is cleared. Any CancelException from that call is
            // swallowed.
            mHandler.postDelayed(Runnable { try { updateStatus("") } catch (e: Exception) { } }, 4200)
        } catch (e: Exception) { }
    }

    companion object
    {
        // Shared by all instances and read on resume, so a new activity sees the last status.
        internal var mStatus: String? = null
    }
}
