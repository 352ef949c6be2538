package cz.zalnevia.magent.barcode

import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.extensions.messageOkCancel
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

/*
 * Show a Bluetooth error with OK/Cancel and suspend until the user answers.
 * OK stores true in [fRunning], Cancel stores false.
 */
suspend fun confirmBtRetry(fRunning: Ref.BooleanRef, activity: AppCompatActivity, msg: String?) {
    // Suspends until one button is pressed; the answer goes into the caller's shared ref.
    fRunning.element = suspendCoroutine { cont ->
        activity.messageOkCancel(
            "Chyba Bluetooth",
            msg,
            handlerCancel = { cont.resume(false) },
            handlerOk = { cont.resume(true) }
        )
    }
}
