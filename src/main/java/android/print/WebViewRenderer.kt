package android.print

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.webkit.WebView
import android.webkit.WebViewClient
import cz.zalnevia.magent.core.AsyncBlock
import java.io.File

/**
 * Loads HTML into an off-screen WebView; once the page is loaded it is handed to the completion
 * handler, which prints it through the PrintManager or writes it to a PDF file. Declared in
 * android.print for the callback base classes whose constructors are not public.
 */
class WebViewRenderer(val activity: Activity) {

    fun interface CompletionHandler {
        fun onComplete(renderer: WebViewRenderer)
    }

    val webView = WebView(activity)

    fun renderHtml(html: String, completionHandler: CompletionHandler) {
        // Held until the page is loaded, so the WebView is not collected while loading.
        pending.add(this)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String) = false
            override fun onPageFinished(view: WebView, url: String) {
                pending.remove(this@WebViewRenderer)
                completionHandler.onComplete(this@WebViewRenderer)
            }
        }
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    fun createWebPrintJob(title: String): PrintJob? {
        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val adapter = PrintDocumentAdapterProxy(activity, webView.createPrintDocumentAdapter(title))
        return printManager.print(title, adapter, PrintAttributes.Builder().build())
    }

    fun createPdfDcument(file: File, completion: AsyncBlock?) =
        createPdfDcument(file.name, file) { completion?.execute() }

    fun createPdfDcument(title: String, file: File, finalizer: () -> Unit) {
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        val adapter = webView.createPrintDocumentAdapter(title)
        adapter.onLayout(null, attributes, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                file.parentFile?.mkdirs()
                val destination = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_READ_WRITE)
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), destination, CancellationSignal(),
                    MyWriteResultCallback {
                        destination.close()
                        finalizer()
                    })
            }
        }, null)
    }

    companion object {
        private val pending = HashSet<WebViewRenderer>()

        @JvmStatic
        fun sendFileToExternalApp(activity: Activity, uri: Uri, mime: String) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, mime)
            // The receiving app may open a content URI only with this read grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
        }
    }
}
