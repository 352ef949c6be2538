/*
 * Progress dialog whose title and progress setters can be called from any thread. When the caller
 * is not the main thread, the update is posted to FragmentBase.handler instead of running
 * directly.
 */
package cz.zalnevia.magent.dialog

import android.app.ProgressDialog
import android.content.Context
import cz.zalnevia.magent.fragment.FragmentBase

class MtProgressDialog(context: Context): ProgressDialog(context) {
    override fun setTitle(title: CharSequence?) {
        if (isMain())
            super.setTitle(title)
        else
            FragmentBase.handler.post { super.setTitle(title) }
    }

    @Deprecated("Deprecated in Java")
    override fun setProgress(value: Int) {
        if (isMain())
            super.setProgress(value)
        else
            FragmentBase.handler.post { super.setProgress(value) }
    }

    @Deprecated("Deprecated in Java")
    override fun setMax(max: Int) {
        super.setMax(max)
    }

    /**
     * The main thread is recognised only by its thread name being "main".
     */
    fun isMain() = Thread.currentThread().name == "main"
}
