/*
 * Connects the sync worker to the screens that show its progress. The interface is the direct
 * callback path, where the status and progress updates may throw CancelException to stop the work.
 * The companion sends the status and finish events as broadcasts instead, and receivers register
 * for them with intentFilter.
 */
package cz.zalnevia.magent.sync

import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import cz.zalnevia.magent.core.CancelException
import cz.zalnevia.magent.core.CancelInterface

interface SyncProgressListener : CancelInterface {

    enum class eAction
    { UpdateStatus, UpdateSubStatus, UpdateFinished }

    @Throws(CancelException::class)
    fun updateStatus(status: String?)
    @Throws(CancelException::class)
    fun updateSubStatus(subStatus: String?)
    @Throws(CancelException::class)
    fun updateProgress(progress: Long, total: Long)
    @Throws(CancelException::class)
    fun updateSecondaryProgress(progress: Long, total: Long)
    fun updateFinished(fCancel: Boolean, fFull: Boolean, e: Exception?, msgLogout: String?)

    companion object {
        val PROGRESS_BROADCAST = "progress_broadcast"
        val CANCELLED = "cancelled"
        val ERROR = "error"
        // Extra key shared by all three broadcasts. It carries the status, the sub-status or the
        // finish message.
        val MESSAGE = "msg_logout"

        fun updateStatus(context: Context, status: String?) {
            // The action passed to the constructor is replaced on the next line, so receivers
            // match on the eAction name, which is what intentFilter lists.
            val intent = Intent(PROGRESS_BROADCAST)
            intent.action = eAction.UpdateStatus.toString()
            intent.putExtra(MESSAGE, status)
            context.sendBroadcast(intent)
        }

        fun updateSubStatus(context: Context, status: String?) {
            val intent = Intent(PROGRESS_BROADCAST)
            intent.action = eAction.UpdateSubStatus.toString()
            intent.putExtra(MESSAGE, status)
            context.sendBroadcast(intent)
        }

        fun updateFinished(context: Context, fCancel: Boolean, fFull: Boolean, e: Exception?, msgLogout: String?) {
            val intent = Intent(PROGRESS_BROADCAST)
            intent.action = eAction.UpdateFinished.toString()
            intent.putExtra(CANCELLED, fCancel)
            intent.putExtra(ERROR, e != null)
            // Receivers get the exception's localized message when ERROR is true and msgLogout
            // otherwise. Only the flags and this text are sent, not the exception object.
            intent.putExtra(MESSAGE, if (e != null) e.localizedMessage else msgLogout)
            context.sendBroadcast(intent)
        }

        // Built anew on every read and holds exactly the three eAction names. Progress counts have
        // no broadcast and are not delivered this way.
        val intentFilter: IntentFilter
            get() {
                val intentFilter = IntentFilter()
                arrayOf(
                    eAction.UpdateStatus,
                    eAction.UpdateSubStatus,
                    eAction.UpdateFinished
                ).forEach {
                    intentFilter.addAction(it.toString())
                }
                return intentFilter
            }
    }
}
