/*
 * Tests the print paths. Cash receipts go over TCP to a TcpPrinter on the local host. An order is
 * rendered into Android printing's HTML template. A USB printer is reopened when its stored device
 * id no longer matches. printedReceipt sets the print preferences, creates and closes a cash
 * document, prints it and waits for the job. Tests that start a TcpPrinter keep it in the printer
 * field so that stopPrinter stops it after the test. stopPrinter also removes every print key the
 * tests set and calls invalidate so FragmentPreferenceNew rereads the preferences.
 */
package cz.zalnevia.magent

import android.content.DialogInterface
import android.content.SharedPreferences
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.cash.DaoCashDetail
import cz.zalnevia.magent.cash.FragmentCashList
import cz.zalnevia.magent.cash.PrintDaoCash2Text
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.order.FragmentOrderDetail
import cz.zalnevia.magent.order.FragmentOrderList
import cz.zalnevia.magent.print.PrintChannel
import org.robolectric.fakes.RoboMenuItem
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.printer.TcpPrinter
import java.io.File
import java.nio.charset.Charset

/** Printing: text to a network printer, the HTML template of Android printing. */
class PrintTest : SeededTest() {
    private var printer: TcpPrinter? = null

    @After
    fun stopPrinter() {
        printer?.stop()
        // Removes only the keys these tests write; other preferences keep their values.
        FragmentPreferenceNew.edit { listOf("print_android", "print_usb", "print_usb_device", "print_tcpip", "print_tcpip_ip", "print_tcpip_port", "print_matrix_wait", "print_charset", "print_diacritics").forEach { remove(it) } }
        FragmentPreferenceNew.invalidate()
    }

    /** A new receipt of [amount] from Pokladny, closed and printed to the [tcp] printer stand-in with the [settings] beside the TCP ones; returns its detail screen and IDDoc. */
    private fun printedReceipt(tcp: TcpPrinter, amount: Double, settings: SharedPreferences.Editor.() -> Unit): Pair<ActivityFragmentHost, String> {
        FragmentPreferenceNew.edit {
            putBoolean("print_android", false); putBoolean("print_tcpip", true)
            putString("print_tcpip_ip", "127.0.0.1"); putString("print_tcpip_port", "${tcp.port()}")
            putString("print_matrix_wait", "0"); settings()
        }
        FragmentPreferenceNew.invalidate()
        val (detail, idDoc) = newCashDocument(true, amount)
        // Menu item 43 followed by a positive answer. The close is seen when the document's PL row
        // has ROWSTAT "B".
        shadowOf(detail).clickMenuItem(43); idle(); answer(DialogInterface.BUTTON_POSITIVE)
        waitFor("the close") { Db.fetchString("select ROWSTAT from tblCashDetail where IDDoc=? and Type='PL'", idDoc) == "B" }
        // Menu item 32 sends the print; the wait ends as soon as the printer has received any job.
        shadowOf(detail).clickMenuItem(32); idle()
        waitFor("the print job") { tcp.jobs().isNotEmpty() }
        return Pair(detail, idDoc)
    }

    @Test
    fun cashDocumentReachesTheTcpPrinterInTheChosenCharset() {
        val tcp = TcpPrinter(0, File("target/PrintTest/printer")).also { printer = it }
        val (detail, idDoc) = printedReceipt(tcp, 250.0) { putString("print_charset", "IBM852"); putBoolean("print_diacritics", true) }
        val doc = DaoCashDetail.forId(idDoc)!!
        // Renders the same document again in memory with the same printing arguments and
        // Config.preparePrint. The printed bytes must equal that text encoded in IBM852, so the
        // encoding is the only change on the way to the printer.
        val render = PrintDaoCash2Text(detail, doc, runBlocking { doc.getPrintingArgs(false) }, fFiscalize = false, mfCancel = false)
        Config.preparePrint(render)
        render.initData()
        render.renderDocument()
        // With print_diacritics on, the text keeps "přijal" with its accent.
        assertTrue(render.toString(), render.toString().contains("přijal"))
        assertArrayEquals(render.toString().toByteArray(Charset.forName("IBM852")), tcp.jobs()[0])
    }

    @Test
    fun cashDocumentPrintSpellsItsHellers() {
        val tcp = TcpPrinter(0, null).also { printer = it }
        // With diacritics off, the job is read as ISO-8859-1 and the amount words are expected
        // without accents.
        printedReceipt(tcp, 1.15) { putBoolean("print_diacritics", false) }
        // 1.15 is one crown fifteen hellers, not fourteen
        val words = String(tcp.jobs()[0], Charsets.ISO_8859_1).lines().first { it.contains("Slovy") }
        assertTrue(words, words.contains("patnact") && !words.contains("ctrnact"))
    }

    @Test
    fun orderHtmlPrintFillsItsTemplate() {
        FragmentPreferenceNew.edit { putBoolean("print_android", true) }
        FragmentPreferenceNew.invalidate()
        val list = open(FragmentOrderList::class.java)
        // The order is opened by its sqlite_rowid, looked up from its IDOrder.
        FragmentOrderDetail.startActivity(list, Db.fetchStringNotNull("select sqlite_rowid from tblOrder where IDOrder=?", "FA260002").toLong(), true)
        val detail = open(shadowOf(list).nextStartedActivity)
        // Calls the print command directly instead of through the menu.
        fragment(detail, FragmentOrderDetail::class.java).onOptionsItemSelected(RoboMenuItem(FragmentOrderDetail.CMD_ORDER_PRINT))
        val webView = renderedPage()
        val html = shadowOf(webView).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("<h2> Daňový doklad Faktura FA260002</h2>"))
        assertTrue(html, html.contains("<td>1007</td><td>Šampon 250 ml</td><td align=\"right\">10</td>"))
        // The dots in the pattern match any character, so the total matches whatever separators
        // the template prints around 1 667 and 38.
        assertTrue(html, Regex("CELKEM K ÚHRADĚ</th><th colspan=\"2\" align=\"right\">1.667.38 CZK").containsMatchIn(html))
        // No query tag or "$" placeholder may be left unreplaced in the filled template.
        assertFalse(html, html.contains("<query") || html.contains("$"))
        // the page loaded: the renderer hands it to the PrintManager (which has no print service here, so no job)
        shadowOf(webView).webViewClient.onPageFinished(webView, "about:blank")
        assertTrue(pendingRenderers.isEmpty())
    }

    @Test
    fun usbPrinterIsFoundAfterItIsPluggedInAgain() {
        // the printer was chosen under an earlier device id; attached again, it has another one
        val printer = UsbDevice.Builder("/dev/bus/usb/001/002", 1208, 514, 7, 1, 2, null, null, "1.0",
            arrayOf(UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(UsbInterface(0, 0, null, 7, 1, 2).apply { setEndpoints(arrayOf(UsbEndpoint(1, 2, 64, 0))) })) }),
            null, false, false, false, false, false).build(IUsbSerialReader.Default())
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(printer, true)
        // The stored value keeps the device's path and second field but names a device id 7 higher
        // than the attached one, so it cannot match by id.
        FragmentPreferenceNew.edit { putBoolean("print_usb", true); putString("print_usb_device", "/dev/bus/usb/001/002:1208:${printer.deviceId + 7}") }
        FragmentPreferenceNew.invalidate()
        val activity = open(FragmentCashList::class.java)
        // single() requires exactly one print channel for these settings, and opening it must
        // succeed; channel.error is shown if it fails.
        val channel = PrintChannel.getChannels(activity, false).single()
        val opened = runBlocking { channel.open(activity) }
        assertTrue(channel.error, opened)
    }
}
