/*
 * Gives documents shared print, e-mail and save behaviour on top of PrintExtensions. printDocument
 * picks a route from configuration flags: the Android print framework, an external app fed with a
 * temp file, or text printing. emailDocument and saveDocument write a temp file through saveTo and
 * then hand it to another activity. Every non-EDI output goes through printTemplate. It fills the
 * template on a background dispatcher while a progress dialog shows on the main thread, then calls
 * the caller's jobCreation on the UI thread with the generated HTML.
 */
package cz.zalnevia.magent.printnew

import android.app.ProgressDialog
import android.os.Bundle
import android.print.WebViewRenderer
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import cz.zalnevia.magent.App
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.error
import cz.zalnevia.magent.extensions.startActivityForEmail
import cz.zalnevia.magent.extensions.startActivityForView
import cz.zalnevia.magent.print.PrintChannel
import java.io.File
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

//
// Object encapsulating same print and save body implementations etc.
//

interface PrintTraits : PrintExtensions
{
    // e-Mail destinations it. supported formats
    enum class eEmailKind {
        /**
         * Each kind maps to a file extension, a MIME type and a display name through the three
         * functions below.
         */
        PDF, Html, EDI, PlainText;

        // Document file extension
        fun getExtension() = when(this) {
            PDF       -> "PDF"
            Html      -> "html"
            EDI       -> "edi"
            PlainText -> "txt"
        }

        // e-Mail MIME format
        fun getMimeFormat() = when(this) {
            PDF       -> "application/pdf"
            Html      -> "text/html"
            EDI       -> "application/EDIFACT"
            PlainText -> "text/plain"
        }

        // Format name
        fun getFormatName() = when(this) {
            PDF       -> "PDF"
            Html      -> "HTML"
            EDI       -> "EDIFACT"
            PlainText -> "TXT"
        }
    }

    // Already printed ?
    var documentPrinted: Boolean

    // Fill print parameters according to document type we've finished
    suspend fun getPrintingArgs(officeOrder: Boolean) : Bundle?

    // Print document according to it's state
    suspend fun printDocument(activity: AppCompatActivity, scope: CoroutineScope, officeOrder: Boolean) {

        // These args serve the Android and text routes only; the external-app route goes through
        // saveTo, which fetches its own args.
        val args = getPrintingArgs(officeOrder)

        // Cleared before any route runs; in this code only the text-printing callback sets it
        // again.
        documentPrinted = false

        when {
            // The branches are tested in order, and "print_android" defaults to true. So the
            // external-app and text routes are reached only when that key is stored as false.
            Cfg.getBoolean("print_android", true) -> {

                // The suffix here is always "_iso_a4" or "_na_letter", unless "print_app_external"
                // is also set, in which case it is "_ext".
                val suffix = getPrintingSuffix(true)
                // The charset argument is ignored on this route. The HTML is rendered in a
                // WebView, and a print job named by title is created from it.
                printTemplate(activity, scope, suffix, args) { html, charset ->
                    WebViewRenderer(activity).renderHtml(html){it.createWebPrintJob(title)}
                }
            }

            Cfg.getBoolean("print_app_external") -> {

                val usePdf = Cfg.getBoolean("print_app_external_pdf")
                // "print_app_external_pdf" decides whether the external app receives a PDF file or
                // an HTML file.
                val kind = if (usePdf) eEmailKind.PDF else eEmailKind.Html
                val file = getDocumentFile(kind)
                saveTo(title, file, true, kind, officeOrder, activity, scope) {

                    // FileProvider.getUriForFile throws IllegalArgumentException when the file
                    // lies outside the paths shared under this authority.
                    val uri = FileProvider.getUriForFile(activity, "cz.zalnevia.magent", file)
                    WebViewRenderer.sendFileToExternalApp(activity, uri, kind.getMimeFormat())
                }
            }

            else -> {

                // This is the fallback when neither print flag is set. Without text printing
                // configured, only a toast is shown.
                if (Config.isTextPrintingSet()) {

                    printText(activity, args)
                }
                else
                    Toast.makeText(activity, "Nemáte vybrán žádný způsob tisku...", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Print-to-text document
    suspend fun printText(activity: AppCompatActivity, args: Bundle?) {

        val channels = PrintChannel.getChannels(activity, false)

        // A null args is replaced by an empty Bundle, so the text printer always receives a
        // bundle.
        val txt = getPrint2Text(activity, args ?: Bundle())
        Config.preparePrint(txt)
        txt.print(activity, false, channels) { msg, copies, err ->

            documentPrinted = isnull(err)
            if (!documentPrinted)
                activity.messageOk("Chyba tisku", err)
            else
                onTextDocumentPrinted()
        }
    }

    // Document printed reset
    fun onTextDocumentPrinted() {}

    // Supplier document template index
    val idSupplier : String? get() = ""

    // Actual document as EDIFACT
    fun getAsEdifact(): String = ""

    // Current printing template suffix
    // For example, a single page with "print_app_external" set gives "_ext"; otherwise US gives
    // "_na_letter" and all others "_iso_a4".
    fun getPrintingSuffix(singlePage: Boolean) =
        if (singlePage && Cfg.getBoolean("print_app_external")) "_ext"
        else if (MAgentApp.isUSCountry) "_na_letter" else "_iso_a4"

    // Get document file according to the current kind of e-Mail
    // The same title and kind always map to the same temp file, so a later save overwrites an
    // earlier one.
    fun getDocumentFile(eEmailKind: eEmailKind) = TS.getExternalTempFile(title + "." + eEmailKind.getExtension())

    // Print XML-based HTML template
    suspend fun printTemplate(activity: AppCompatActivity, scope: CoroutineScope,
                      suffix: String, args: Bundle?, jobCreation: (String, Charset) -> Unit) {

        // When no template is returned, the method exits silently: no dialog appears and
        // jobCreation is never called.
        val template = getPrintingTemplate(activity, suffix) ?: return

        // progress dialog stays open until this job is cancelled
        val uiJob = scope.launch(Dispatchers.Main) {

            val pd = ProgressDialog.show(activity, "Tisk dokumentu", "Načítám data dokladu, prosím čekejte...")
            pd.setCanceledOnTouchOutside(false)

            try {
                // Suspends until the worker cancels this job. The finally block then dismisses the
                // dialog on both the success and the error path.
                awaitCancellation()
            }
            finally {
                pd.dismiss()
            }
        }

        scope.launch(Dispatchers.Default) {

            try {

                // Runs on Dispatchers.Default and fills the buffer that printBuffer() reads back
                // on the UI thread below.
                valueListFactory().printTemplate(template, args)

                // Joining first guarantees the dialog is dismissed before jobCreation starts
                // rendering or saving.
                uiJob.cancelAndJoin()

                activity.runOnUiThread {
                    jobCreation(valueListFactory().printBuffer(), StandardCharsets.UTF_8)
                }
            }
            catch (ex: Exception) {

                // Closes the dialog on every failure, including cancellation of this worker.
                uiJob.cancel()

                // Cancellation of the worker is not reported to the user. Any other exception is
                // shown in a dialog on the UI thread.
                if (ex is CancellationException)
                    return@launch

                activity.runOnUiThread {

                    activity.messageOk("Chyba načítání dat tisku", ex.toString());
                }
            }
        }
    }

    // Post document as attachment to e-mail code
    suspend fun emailDocument(activity: AppCompatActivity, scope: CoroutineScope, kind: eEmailKind,
                      officeOrder: Boolean, email: String?, subject: String?) {

        val file = getDocumentFile(kind)
        saveTo(title, file, false, kind, officeOrder, activity, scope) {

            // The message body is HTML: a greeting, the attachment's format name from the kind,
            // and the current user's name.
            val text = "<!DOCTYPE html><html><head>\n" +
                    "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n" +
                    "</head><body><p>Dobrý den,</p><p>v příloze naleznete dokument ve formátu ${kind.getFormatName()}.</p>" +
                    "<p>Děkujeme a těšíme se na další spolupráci.</p><p>s pozdravem,</p>" +
                    "<p>${App.daoUser?.mName}</p></body></html>"

            activity.startActivityForEmail(file, title, text, email, subject)
        }
    }

    // Save to file
    suspend fun saveDocument(activity: AppCompatActivity, scope: CoroutineScope, kind: eEmailKind, officeOrder: Boolean) {

        val file = getDocumentFile(kind)
        saveTo(title, file, false, kind, officeOrder, activity, scope) {

            try {

                // This throws when no activity can display the file's MIME type; the catch below
                // handles that case.
                activity.startActivityForView(file, kind.getMimeFormat())
            }
            catch (ex: Exception) {

                if (kind == eEmailKind.EDI) {

                    try {

                        val folder = file.parentFile
                        var fname = file.name
                        // For example, "order.edi" becomes "order.txt". The replacement acts on
                        // every occurrence of "edi" in the name.
                        fname = fname.replace(eEmailKind.EDI.getExtension(), eEmailKind.PlainText.getExtension());
                        val newFile = File(folder, fname)

                        // The file is moved rather than copied, so the viewer opens it as plain
                        // text under the new name.
                        file.renameTo(newFile)

                        activity.startActivityForView(newFile, eEmailKind.PlainText.getMimeFormat())
                    }
                    catch (ex: Exception) {

                        activity.error(ex)
                    }
                }
                else {

                    activity.error(ex)
                }
            }
        }
    }

    // Actually save document to some file
    suspend fun saveTo(title: String, file: File, singlePage: Boolean, kind: eEmailKind, officeOrder: Boolean,
               activity: AppCompatActivity, scope: CoroutineScope, jobCreation: () -> Unit)
    {
        // EDI output is written directly from getAsEdifact() and skips the HTML template.
        if (kind == eEmailKind.EDI) {

            // EDI output is written as UTF-8 and jobCreation runs at once, with no progress
            // dialog.
            file.writeText(getAsEdifact(), StandardCharsets.UTF_8)
            jobCreation()
        }
        else {

            // The external-print route passes singlePage true, while e-mail and save pass false
            // and so never get "_ext".
            val suffix = getPrintingSuffix(singlePage)
            val args = getPrintingArgs(officeOrder)
            printTemplate(activity, scope, suffix, args) { html, charset ->

                if (kind == eEmailKind.PDF) {

                    // jobCreation is passed to createPdfDcument instead of being called here, so
                    // the caller's follow-up belongs to the PDF step.
                    WebViewRenderer(activity).renderHtml(html){ it.createPdfDcument(this.title, file, jobCreation) }
                }
                else {

                    // The HTML is written using the charset supplied by printTemplate, which is
                    // UTF-8, and then jobCreation runs.
                    file.writeText(html, charset)
                    jobCreation()
                }
            }
        }
    }
}
