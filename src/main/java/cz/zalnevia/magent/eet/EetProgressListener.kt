/*
 * Attaches this listener to EetService, either at once or by polling from a background thread.
 */
package cz.zalnevia.magent.eet

import cz.zalnevia.magent.activity.ProgressListener

class EetProgressListener : ProgressListener() {

    override fun bindService(fBind: Boolean): Boolean {
        // Holding the class lock joins the instance check and setListener into one step. Without
        // an instance it returns false and changes nothing.
        synchronized(EetService::class.java) {
            EetService.instance?.apply {
                setListener(if (fBind) this@EetProgressListener else null)
            } ?: return false
        }
        return true
    }

    fun threadBindService() {
        val l = this
        object: Thread() {
            override fun run () {
                var i = 0
                // Tries up to 42 times, 200 ms apart (about 8.4 s), then gives up silently.
                while (i < 42) {
                    if (l.bindService(true))  break
                    sleep(200L)
                    i++
                }
            }
        }.start()
    }
}
