/*
 * Adds a volatile flag that cancel() sets. It does not stop the AsyncTask, so background code must
 * poll mfCancel, and the task still ends through onPostExecute.
 */
package cz.zalnevia.magent.sql

abstract class MACancellableBackgroundTask( activity: AppCompatActivityInterface) : MABackgroundTask(activity) {
    ///////////////////////////////////////////////////////////////////////////// DATA  /////////////////////////////////////////////////////////////////////////////
    @Volatile
    protected var mfCancel = false
    fun cancel() {
        mfCancel = true
    }

}
