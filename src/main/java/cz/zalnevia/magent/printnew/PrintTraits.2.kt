package cz.zalnevia.magent.printnew

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.print.Print2Text
import java.io.File
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope

//
// Object encapsulating same print and save body implementations etc.
//

interface PrintTraits {
    // e-Mail destinations it. supported formats
    enum class eEmailKind {
        /**
         * Each of the three when expressions below has no else branch, so a new constant will not
         * compile until all three map it.
         */
        PDF, Html, EDI, PlainText;

        // Document file extension
        fun getExtension() = when(this) {
            // Extensions come back without a leading dot and in the case written here, so PDF is
            // upper-case while the others are lower-case.
            PDF       -> "PDF"
            Html      -> "html"
            EDI       -> "edi"
            PlainText -> "txt"
        }

        // e-Mail MIME format
        fun getMimeFormat() = when(this) {
            // Content type for the e-mail attachment; it is kept apart from the extension and
            // format name, so changing one leaves the others as they are.
            PDF       -> "application/pdf"
            Html      -> "text/html"
            EDI       -> "application/EDIFACT"
            PlainText -> "text/plain"
        }

        // Format name
        fun getFormatName() = when(this) {
            // Label distinct from the extension: PlainText gives "TXT" here but "txt" as its
            // extension.
            PDF       -> "PDF"
            Html      -> "HTML"
            EDI       -> "EDIFACT"
            PlainText -> "TXT"
        }
    }

    // Supplier document template index
    val idSupplier: String

    // Already printed ?
    var documentPrinted: Boolean

    // TextView initial section title
    fun getTitle(): String

    // Actual document as EDIFACT
    fun getAsEdifact(): String

    // Current printing template suffix
    fun getPrintingSuffix(forPrint: Boolean): String

    // Fill print parameters according to document type we've finished
    suspend fun getPrintingArgs(fProposal: Boolean): Bundle

    // Get printing XML HTML template
    suspend fun getPrintingTemplate(activity: AppCompatActivity, suffix: String): String?

    // Assigne print2text form instance
    suspend fun getPrint2Text(activity: AppCompatActivity, args: Bundle): Print2Text

    // Get document file according to the current kind of e-Mail
    fun getDocumentFile(eEmailKind: eEmailKind) : File

    // Document printed reset
    fun onTextDocumentPrinted()

    // Actually save document to some file
    suspend fun saveTo(
        documentName  : String,
        destination   : File,
        forPrint      : Boolean,
        emailKind     : eEmailKind?,
        fProposal     : Boolean,
        a             : AppCompatActivity,
        scope         : CoroutineScope,
        finalizer     : () -> Unit
    )

    // Save to file
    suspend fun saveDocument(a: AppCompatActivity, scope: CoroutineScope, emailKind: eEmailKind, fProposal: Boolean)

    // Print-to-text document
    suspend fun printText(activity: AppCompatActivity, args: Bundle)

    // Print document according to it's state
    suspend fun printDocument(appCompatActivity: AppCompatActivity, scope: CoroutineScope, fProposal: Boolean)

    // Print XML-based HTML template
    suspend fun printTemplate(
        appCompatActivity : AppCompatActivity,
        scope             : CoroutineScope,
        suffix            : String,
        args              : Bundle,
        finalizer         : (html: String, charset: Charset) -> Unit
    )

    // Post document as attachment to e-mail code
    suspend fun emailDocument(
        appCompatActivity : AppCompatActivity,
        scope             : CoroutineScope,
        emailKind         : eEmailKind?,
        fProposal         : Boolean,
        to                : String,
        cc                : String)
}
