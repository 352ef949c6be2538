/*
 * Prints one text job on a background thread and reports the outcome on the UI thread.
 * doInBackground sends the encoded mData through the first channel that opens, and copies that
 * channel's error and response into mError and mResponse. onPostExecute then passes mData,
 * mResponse and mError to mOnComplete. Set mData and the encoding before calling print; as with
 * any AsyncTask, an instance can be executed only once.
 */
package cz.zalnevia.magent.print

import android.os.AsyncTask
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.core.MAgentApp
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import kotlinx.coroutines.runBlocking

open class PrintBase(val mRefActivity: WeakReference<AppCompatActivity>, val mPrintChannels: ArrayList<PrintChannel>?) : AsyncTask<Unit, Unit, Unit>() {
    var mData: String? = null
    var mResponse: String? = null
    var mError: String? = null
    /**
     * The default callback ignores its arguments, reads mError, and shows a toast only while the
     * activity is still alive.
     */
    var mOnComplete: OnPrintComplete? = object : OnPrintComplete {
        override fun onPrintComplete(data: String?, response: String?, error: String?) {
            val activity = mRefActivity.get()
            val error = mError
            if (activity != null && error != null) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
            }
        }
    }
    var mEncoding: Charset = Charsets.US_ASCII

    open fun print(onComplete: OnPrintComplete?) {
        mOnComplete = onComplete
        execute()
    }

    fun print() {
        execute()
    }

    override fun onPostExecute(result: Unit?) = mOnComplete?.onPrintComplete(mData, mResponse, mError).let {}

    open fun getByteArray() : ByteArray? {
        val data = mData
        return data?.let { data.toByteArray(mEncoding) }
    }

    override fun doInBackground(vararg params: Unit?) = runBlocking<Unit> {
        // Only the first channel whose open returns true is used, and the return skips the
        // fallback below. A null or empty list, or a list where no channel opens, falls through.
        mPrintChannels?.forEach { printChannel ->
            if(printChannel.open(mRefActivity.get())) {
                Thread.sleep(1420)
                getByteArray()?.also{
                    printChannel.writeBytes(it, mData)
                    Thread.sleep(1000);
                }

                mError = printChannel.error
                mResponse = printChannel.response
                Thread.sleep(1000);
                printChannel.close()
                return@runBlocking
            }
        }

        // This keeps an error set by an earlier run and fills in a fixed message otherwise.
        if(mError == null) {
            mError = "Nebyla nalezena žádná tiskárna"
        }
    }

    /**
     * If the charset name is unknown, the exception is swallowed and mEncoding keeps its previous
     * value.
     */
    fun setEncoding(encoding: String) = try {
        mEncoding = Charset.forName(encoding)
    } catch (e: Throwable) {

    }
}
