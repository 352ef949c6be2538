/*
 * Turns an XML template into HTML and, on the main thread, marks the document printed and passes
 * the HTML and its charset to the finalizer. Other failures are logged and shown through the
 * activity, and uiJob is cancelled in every case.
 */
package cz.zalnevia.magent.printnew

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.extensions.error
import cz.zalnevia.magent.xml.XMLTemplateProcessor
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

//
// Body of the template printing
//

// Print XML-based HTML template
internal suspend fun CoroutineScope.printTemplateBody(
    activity  : AppCompatActivity,
    args      : Bundle,
    template  : String,
    traits    : PrintTraits,
    finalizer : (html: String, charset: Charset) -> Unit,
    uiJob     : Job
){
    try {
        val processor = XMLTemplateProcessor(activity, args, null)
        processor.processFile(template)
        withContext(Dispatchers.Main) {
            traits.documentPrinted = true
            finalizer(processor.html, processor.charset)
        }
    }
    catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as an error.
        if (e is CancellationException) throw e
        LOG.e(this@printTemplateBody, e)
        withContext(Dispatchers.Main) {
            activity.error(e)
        }
    }
    finally {
        // NonCancellable lets this main-thread switch run even after cancellation, so uiJob still
        // gets cancelled.
        withContext(NonCancellable + Dispatchers.Main) {
            uiJob.cancel()
        }
    }
}
