/*
 * Helpers that let fragment code reach its hosting AppCompatActivity and run a block that shows
 * any exception as an OK message dialog instead of letting it propagate.
 */
package cz.zalnevia.magent.fragment

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.ifnull

val Fragment.appCompatActivity get(): AppCompatActivity {
    try {
        return requireActivity() as AppCompatActivity
    } catch (e: Exception) {
        MAgentApp.nop()
        return requireActivity() as AppCompatActivity
    }
}

/**
 * Exposes the extension property to Java callers under this name.
 */
@JvmName("appCompatActivityOf")
fun getAppCompatActivity(fragment: Fragment): AppCompatActivity = fragment.appCompatActivity

fun Fragment.withCatch(block: () -> Unit) {
    try {
        block()
    }
    catch (e: Exception) {
        // A MAgentException supplies its own title, and any other exception shows its class name.
        val title = if (e is MAgentException) e.title else e.javaClass.name
        val message = ifnull(e.message, e.stackTraceToString())
        appCompatActivity.messageOk(title!!, message)
    }
}
