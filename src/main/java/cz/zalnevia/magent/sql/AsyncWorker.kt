/*
 * Runs a lambda on an AsyncTask worker thread, then executes the AsyncBlock it returns, if there
 * is one, on the main thread.
 */
package cz.zalnevia.magent.sql

import android.os.AsyncTask
import cz.zalnevia.magent.core.AsyncBlock
import cz.zalnevia.magent.core.LOG

class AsyncWorker(val block: (Any) -> AsyncBlock) : AsyncTask<Any, Int, AsyncBlock?>() {
    override fun doInBackground(vararg params: Any): AsyncBlock {
        // The whole params array is passed as one Any rather than spread.
        return block(params)
    }

    override fun onPostExecute(aNextBlock: AsyncBlock?) {
        aNextBlock?.execute()
    }

    /**
     * Runs on the thread pool; a failure to start, such as a second execute, is logged instead of
     * thrown.
     */
    fun execAsync(vararg params: Any) {
        try {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *params)
        } catch (ex: Exception) {
            LOG.e(this, ex)
        }
    }

    fun execSerialized(vararg params: Any) {
        execute(*params)
    }
}
