package cz.zalnevia.magent.core

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.extensions.messageOk

/** An error with a title of its own, shown to the user as title and message. */
class MAgentException(val title: String?, message: String?) : Exception(message)

/**
 * The finalizer runs only when operation succeeds. A failure in either is shown to the user
 * instead of propagating.
 */
fun execWithMAgentException(appCompatActivity: AppCompatActivity, finalizer:(()->Unit)? = null, operation:() -> Unit){
    try {
        operation()
        finalizer?.invoke()
    }catch(e:Exception){
        // A null title falls back to the class name. A null message falls back to the
        // stack trace.
        val s = (if(e is MAgentException) e.title else null) ?: e::class.java.name
        appCompatActivity.messageOk(
            s,
            ifnull(e.message, e.stackTraceToString() )
        )
    }
}
