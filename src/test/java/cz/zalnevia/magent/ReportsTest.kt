/*
 * Exercises the report screens and the simple-mode day closure against the data that SeededTest
 * loads by a full sync and login. Each report test stores a filter row in tblReport, opens the
 * form through ActivityFragmentHost, runs its "Spustit" command and opens the list activity the
 * form starts. The assertions then read the list's view texts, or its cursor, once the background
 * query has filled them. The closure test also prints to a local TcpPrinter, which the @After
 * method stops while removing the print keys it set. The last test drives the product export
 * directly, with no screen involved.
 */
package cz.zalnevia.magent

import android.content.ContentValues
import android.content.Intent
import android.widget.Button
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.closure.InternetParfem
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.reports.FragmentClosure
import cz.zalnevia.magent.reports.FragmentClosureList
import cz.zalnevia.magent.reports.FragmentConsumptions
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.sync.XmlParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.printer.TcpPrinter
import stubs.syncserver.SyncServer
import java.util.UUID

/** Reports (FragmentReports) and the day closure of the simple screen, on the synced seed. */
class ReportsTest : SeededTest() {
    private var printer: TcpPrinter? = null

    @After
    fun stopPrinter() {
        printer?.stop()
        // FragmentPreferenceNew keeps its values across tests in the process, so every print key
        // set by the closure test is removed here; otherwise later tests would still print over
        // TCP to a port nobody listens on.
        FragmentPreferenceNew.edit { listOf("print_android", "print_tcpip", "print_tcpip_ip", "print_tcpip_port", "print_matrix_wait", "print_diacritics").forEach { remove(it) } }
        // As after every edit in these tests, invalidate follows, so the removed keys no longer
        // show in values read through FragmentPreferenceNew.
        FragmentPreferenceNew.invalidate()
    }

    /** The report form with its stored filter (the tblReport row of [key]), run with "Spustit" (command 2): the list it opens. */
    private fun runReport(cls: Class<*>, key: String, filter: ContentValues): ActivityFragmentHost {
        // The caller's ContentValues is filled in place with a fresh ROWID, the agent columns and
        // the ReportKey the form looks its filter up by, so every call inserts a new row.
        Db.insert("tblReport", null, filter.apply {
            put("ROWID", UUID.randomUUID().toString()); put("AID", Db.aid); put("UID", "AG0001"); put("ReportKey", key)
        })
        val form = open(Intent(app, ActivityFragmentHost::class.java).putExtra("class", cls.name))
        // The dynamic commands are searched right after this, so the menu is rebuilt and the main
        // looper run first; first() throws if no command carries the caption.
        form.invalidateOptionsMenu(); idle()
        val master = form.supportFragmentManager.findFragmentByTag(ActivityFragmentHost.FRAGMENT_MASTER) as FragmentBase<*>
        shadowOf(form).clickMenuItem(master.mCommandsDynamic!!.first { it.caption == "Spustit" }.id)
        idle()
        // started waits up to 20 s for the activity the form launches, and that intent is opened
        // as the list screen returned to the test.
        return open(started(form))
    }

    @Test
    fun consumptionsListTheOrderLinesOfTheClientAndPeriod() {
        // A period and client that FA260001 falls in; the same filter also serves to show that
        // documents of other clients are left out.
        val list = runReport(FragmentConsumptions::class.java, "consumptions", ContentValues().apply {
            put("DateStart", SyncServer.seedDates("2026-12-01 00:00:00")); put("DateEnd", SyncServer.seedDates("2026-12-10 00:00:00")); put("IDClient", "1002")
        })
        // Running the form opens its nested list class, not another FragmentConsumptions screen.
        assertEquals(FragmentConsumptions.FragmentConsumptionsList::class.java.name, list.intent.getStringExtra("class"))
        // waitFor gives up after 50 rounds of 100 ms without failing, so a list that never loads
        // fails on the asserts below, whose messages carry the texts it did show.
        val texts = waitFor(list) { it.contains("FAK FA260001") }
        for (line in listOf("FAK FA260001", "Minerální voda 1,5 l", "Káva zrnková 1 kg", "Mýdlo tekuté 500 ml", "Prodejna Nováků Vinohrady"))
            assertTrue("$line in $texts", texts.contains(line))
        // other clients' documents stay out
        assertFalse("$texts", texts.any { it.contains("FA260002") || it.contains("PR260001") })
    }

    @Test
    fun consumptionsKeepEachOrderOfTheSameDayTogether() {
        // a second document of client 1002 issued at the same time as FA260001
        Db.insert("tblOrder", null, ContentValues().apply {
            put("ROWID", UUID.randomUUID().toString()); put("IDOrder", "OB260009"); put("IDOrderType", "OBJ"); put("IDClient", "1002")
            // Copying FA260001's IssueDate makes the two documents tie on their date, so only the
            // grouping by order can keep their lines apart.
            put("IssueDate", Db.fetchString("select IssueDate from tblOrder where IDOrder='FA260001'")); put("ROWSTAT", "B"); put("AID", Db.aid); put("UID", "AG0001")
        })
        Db.insert("tblOrderDetail", null, ContentValues().apply {
            put("ROWID", UUID.randomUUID().toString()); put("IDOrder", "OB260009"); put("IDClient", "1002"); put("IDProduct", "1007"); put("Line", 1)
            // One line on the second document, enough to give it a header, a line and a total of
            // its own in the report.
            put("OrderPcs", 1); put("BaseVoVAT", 79.0); put("TotalVAT", 16.59); put("ROWSTAT", "B"); put("AID", Db.aid); put("UID", "AG0001")
        })
        val list = runReport(FragmentConsumptions::class.java, "consumptions", ContentValues().apply {
            put("DateStart", SyncServer.seedDates("2026-12-01 00:00:00")); put("DateEnd", SyncServer.seedDates("2026-12-10 00:00:00")); put("IDClient", "1002")
        })
        waitFor(list) { it.contains("FAK FA260001") }
        val cursor = fragment(list, FragmentConsumptions.FragmentConsumptionsList::class.java).mData.mCursor!!
        // Reads the first text column of every cursor row in cursor order, so the order is checked
        // over the whole result and not only over the rows that have views.
        val rows = (0 until cursor.count).map { cursor.moveToPosition(it); cursor.getString(cursor.getColumnIndexOrThrow("_text0")) }
        // each order: its header, its lines, its total; the second order starts after the first one's lines
        val second = rows.indexOf("OBJ OB260009")
        // indexOf gives -1 for a missing row: with no second header the range 0 until -1 is empty
        // and the check fails, and a missing soap line gives -1, which is outside the range too.
        assertTrue("$rows", rows.indexOf("Mýdlo tekuté 500 ml") in 0 until second && rows.indexOf("Šampon 250 ml") > second)
    }

    @Test
    fun documentListShowsTheClosedDocumentsAndCashOfThePeriod() {
        val list = runReport(FragmentClosure::class.java, "closure", ContentValues().apply {
            // Arg1 and Arg2 are passed as the form stores them; the period is the one that holds
            // the closed invoice, the cash sale and its receipt.
            put("DateStart", SyncServer.seedDates("2026-12-14 00:00:00")); put("DateEnd", SyncServer.seedDates("2026-12-16 00:00:00")); put("Arg1", "1"); put("Arg2", "1")
        })
        assertEquals(FragmentClosureList::class.java.name, list.intent.getStringExtra("class"))
        // Waits for the cash sale header; the invoice and the receipt are then expected in the
        // same texts.
        val texts = waitFor(list) { it.contains("PRO PR260001") }
        for (line in listOf("FAK FA260002", "PRO PR260001", "Příjem CDG12600001"))
            assertTrue("$line in $texts", texts.contains(line))
        // open documents (OB260001) stay out
        assertFalse("$texts", texts.any { it.contains("OB260001") })
    }

    @Test
    fun dayClosurePrintsWritesItsRowAndZeroesTheCredit() {
        val tcp = TcpPrinter(0, null).also { printer = it }
        FragmentPreferenceNew.edit {
            // Simple mode makes the host's main screen show the button row the test clicks, and
            // printing goes only over TCP, with no wait between matrix pages.
            putBoolean(ActivitySettings.PreferenceFragmentApp.SimpleMode, true)
            putBoolean("print_android", false); putBoolean("print_tcpip", true)
            // The printer's port is read back through port() and stored as a string, the form the
            // preference keeps.
            putString("print_tcpip_ip", "127.0.0.1"); putString("print_tcpip_port", "${tcp.port()}"); putString("print_matrix_wait", "0")
            putBoolean("print_diacritics", false)  // an earlier test may have left it on
        }
        FragmentPreferenceNew.invalidate()
        // With no "class" extra the host opens on its main screen, the one that carries btn4 in
        // simple mode.
        val simple = open(Intent(app, ActivityFragmentHost::class.java))
        // The caption is asserted before the click, so a button that now does something else fails
        // here and not on a later wait.
        simple.findViewById<Button>(R.id.btn4).also { assertEquals("Uzávěrka dne", it.text.toString()) }.performClick()
        idle()
        val closure = open(started(simple))
        // the period since the last MA closure (2026-12-14 18:00): the cash sale and its receipt
        val texts = waitFor(closure) { it.contains("PRO PR260001") }
        assertTrue("$texts", texts.contains("PRO PR260001") && texts.contains("Příjem CDG12600001"))
        assertFalse("$texts", texts.contains("FAK FA260002"))
        // "Tisk" to the network printer: the documents and the cash totals; the agent confirms the print
        val list = closure.supportFragmentManager.findFragmentByTag(ActivityFragmentHost.FRAGMENT_MASTER) as FragmentClosureList
        // The "Tisk" command of the closure list sends the documents to the printer; it is looked
        // up by its caption, as in runReport.
        shadowOf(closure).clickMenuItem(list.mCommandsDynamic!!.first { it.caption == "Tisk" }.id)
        // The print job arrives from another thread, so the test polls for up to 20 s until the
        // printer has received something.
        waitFor("the print job") { tcp.jobs().isNotEmpty() }
        // The bytes are read as ISO-8859-1 and print_diacritics is off, so the receipt heading is
        // expected without its accent, unlike the screen text checked above.
        val printed = String(tcp.jobs()[0], Charsets.ISO_8859_1)
        for (line in listOf("PRO PR260001", "Doklady Celkem", "Prijem CDG12600001", "Pokladna Celkem"))
            assertTrue("$line in $printed", printed.contains(line))
        // Presses the positive button of the dialog shown last, the print confirmation; the
        // closure row and the cash changes checked next follow from it.
        answer()
        idle()
        // Two MA rows: the earlier closure that bounds the period, plus the one just written.
        assertEquals(2, Db.fetchIntNotNull("select count(*) from tblClosure where IDType='MA'"))
        // The new ClosureDate is the period end the screen got as ARGS_DateEnd; take(16) compares
        // them to the minute, since a "yyyy-MM-dd HH:mm:ss" value cut to 16 characters loses its
        // seconds.
        assertEquals(closure.intent.getStringExtra("ARGS_DateEnd")?.take(16),
            Db.fetchString("select ClosureDate from tblClosure where IDType='MA' order by ClosureDate desc")?.take(16))
        assertEquals(0.0, Db.fetchDoubleNotNull("select Credit from tblCash where IDCash='CA1001'"), 0.0)
        assertTrue(closure.isFinishing)
    }

    @Test
    fun productExportTakesAnItemWithoutCategoriesOrManufacturer() {
        // the product page (cached under its url hash) names no category; the item has no MANUFACTURER
        val url = "http://shop.invalid/p1"
        // The export reads a product page from a temp file named by the url's hashCode, so the
        // test writes that file first and no request is made; the page names no category.
        TS.getExternalTempFile(url.hashCode().toString()).writeText("<html><body>Voda</body></html>")
        InternetParfem.exportProductsAndCategories(XmlParser().apply {
            parse("<SHOP><SHOPITEM><ITEM_ID>P1</ITEM_ID><PRODUCTNAME>Voda</PRODUCTNAME><URL>$url</URL></SHOPITEM></SHOP>")
        })
        val row = TS.getFile("products.csv").readLines()[1].split(";")
        // Product ID, Categories and Manufacturer columns
        assertEquals(listOf("P1", "", ""), listOf(row[0], row[3], row[15]))
    }
}
