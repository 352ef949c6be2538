/*
 * Base background task that, while it runs, makes the activity ignore touches and locks its
 * orientation. When it finishes, it restores both, puts back the action bar titles and then runs
 * the next AsyncBlock. The activity is held through a WeakReference, so every UI step is skipped
 * once the activity is gone. setTitle and setSubTitle post to mHandler, which onPreExecute
 * creates, so they must be called only after the task has started.
 */
package cz.zalnevia.magent.sql

import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Handler
import android.view.WindowManager
import cz.zalnevia.magent.core.AsyncBlock
import cz.zalnevia.magent.core.LOG
import java.lang.ref.WeakReference

abstract class MABackgroundTask(activity: AppCompatActivityInterface) : AsyncTask<Any?, Int?, AsyncBlock?>() {
    ///////////////////////////////////////////////////////////////////////////// DATA  /////////////////////////////////////////////////////////////////////////////
    protected var mActivityInterface: WeakReference<AppCompatActivityInterface> = WeakReference(activity)
    lateinit var mHandler: Handler
    /**
     * Read when the task is constructed, not when it starts, and put back in onPostExecute.
     */
    val savedOrientation: Int = activity.layoutOrientation // Původní orientaceobrazovky
    protected var mSavedTitle: CharSequence? = null
    protected var mSavedSubTitle: CharSequence? = null
    /**
     * This is a constant true, so the screen lock and the restore always run.
     */
    val disableScreen = true // Nastavit Default pro vypnutí obrazovky
    /**
     * Runs on the thread pool in parallel with other tasks; a failure to start, such as a second
     * execute, is logged rather than thrown.
     */
    fun execAsync(vararg params: Any?) {
        try {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *params)
        } catch (ex: Exception) {
            LOG.e(this, ex)
        }
    }

    /**
     * Runs on AsyncTask's default serial executor, and any exception reaches the caller.
     */
    fun execSerialized(vararg params: Any?) {
        execute(*params)
    }

    /**
     * Vypnout dotyky na obrazovce a zamknout její orientaci
     * Zapamatovat si původní titulky
     */
    override fun onPreExecute() {
        // Handler() binds to the current thread's looper; onPreExecute runs on the UI thread, so
        // posted runnables run there too.
        mHandler = Handler()
        if (disableScreen) {
            // OFF screen
            val acai = mActivityInterface.get()
            if (acai != null) {
                val w = acai.getWindow()
                w?.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                acai.layoutOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
                //
                val actionBar = acai.getSupportActionBar()
                if (actionBar != null) {
                    // The titles from before the task are kept so onPostExecute can put them back
                    // after any setTitle or setSubTitle changes.
                    mSavedTitle = actionBar.title
                    mSavedSubTitle = actionBar.subtitle
                }
            }
        }
    }

    fun setTitle(title: String) {
        // Nastavit titul asynchronně přes handler
        mHandler.post(object : Runnable {
            override fun run() {
                val acai = mActivityInterface.get()
                if (acai != null) {
                    val actionBar = acai.getSupportActionBar()
                    actionBar?.title = title
                }
            }
        })
    }

    fun setSubTitle(subTitle: String) {
        // Nastavit podtitul asynchronně přes handler
        mHandler.post(object : Runnable {
            override fun run() {
                val acai = mActivityInterface.get()
                if (acai != null) {
                    val actionBar = acai.getSupportActionBar()
                    actionBar?.subtitle = subTitle
                }
            }
        })
    }

    /**
     * Zapnout obrazovku a vrátit původní titul
     * aNextBlock - další úloha
     */
    override fun onPostExecute(aNextBlock: AsyncBlock?) {
        if (disableScreen) {
            // ON screen
            val acai = mActivityInterface.get()
            if (acai != null) {
                acai.layoutOrientation = savedOrientation
                //
                val w = acai.getWindow()
                w?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                //
                val actionBar = acai.getSupportActionBar()
                if (actionBar != null) {
                    // Nastavit obnovení titulů
                    if (actionBar.title != mSavedTitle) actionBar.title = mSavedTitle
                    if (actionBar.subtitle != mSavedSubTitle) actionBar.subtitle = mSavedSubTitle
                }
            }
        }
        // Zavolat další blok
        if (aNextBlock != null) {
            // The next block runs only after touches and orientation have been restored.
            aNextBlock.execute()
        }
    }
}
