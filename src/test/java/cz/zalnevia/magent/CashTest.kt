/*
 * Robolectric tests that drive the cash screens through menu ids and dialogs, then check tblCash
 * credit and tblCashDetail rows directly in the database. Closing and cancelling finish on the
 * background writer, so each of these steps is followed by waitUntil polling a ROWSTAT or a count.
 * The amounts are traced from the seed credit through a +100 receipt, a −40 expense and a cancel
 * that restores the credit.
 */
package cz.zalnevia.magent

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModel
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.cash.DaoCashDetail
import cz.zalnevia.magent.cash.FragmentCashDetail
import cz.zalnevia.magent.cash.FragmentCashHeader
import cz.zalnevia.magent.cash.FragmentCashList
import cz.zalnevia.magent.cash.PrintDaoCash2Text
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.fragment.FragmentDetailBase
import cz.zalnevia.magent.print.Print2Text
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Cash (FragmentCashList -> FragmentCashDetailList -> FragmentCashDetail) on the synced seed: register CA1001 (CZK, 5663.08). */
class CashTest : SeededTest() {
    /** The writer runs on a background thread: waits until [done] holds. */
    private fun waitUntil(done: () -> Boolean) {
        // At most 50 tries of 100 ms, about five seconds; on timeout it returns quietly and the
        // next assertion reports the failure.
        for (i in 0 until 50) {
            if (done()) return
            // idle() after each sleep runs the main-looper tasks queued in the meantime.
            Thread.sleep(100); idle()
        }
    }

    private fun dialog() = shownDialog() as AlertDialog

    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    private fun credit(idCash: String = "CA1001") = Db.fetchDoubleNotNull("select Credit from tblCash where IDCash=?", idCash)

    /** Menu [cmd] (43 close, 42 cancel) of the document's screen, confirmed. */
    private fun command(detail: ActivityFragmentHost, cmd: Int) {
        shadowOf(detail).clickMenuItem(cmd)
        idle()
        press(DialogInterface.BUTTON_POSITIVE)
    }

    /**
     * The tests expect N on a new document and B once it has been closed.
     */
    private fun rowstat(idDoc: String) = Db.fetchString("select ROWSTAT from tblCashDetail where IDDoc=? and Type='PL'", idDoc)

    @Test
    fun newRegisterInEurGetsItsRow() {
        val list = open(FragmentCashList::class.java)
        // Menu 21 on the register list starts a new register and shows a currency choice.
        shadowOf(list).clickMenuItem(21)
        idle()
        // the currencies without a register (and CZK): pick EUR
        val items = (0 until dialog().listView.adapter.count).map { dialog().listView.adapter.getItem(it).toString() }
        // The entry is picked by its text prefix rather than a fixed index, so the order of the
        // list does not matter.
        dialog().listView.setItemChecked(items.indexOfFirst { it.startsWith("EUR") }, true)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, Db.fetchIntNotNull("select count(*) from tblCash where IDCurrency='EUR'"))
        assertEquals(0.0, Db.fetchDoubleNotNull("select Credit from tblCash where IDCurrency='EUR'"), 0.0)
        assertEquals(FragmentCashHeader::class.java.name, started(list).getStringExtra("class"))
    }

    @Test
    fun newRegisterForAGivenCurrencyNeedsNoChoice() {
        val list = open(FragmentCashList::class.java)
        // With a currency given, startNewCash creates the register without showing the choice
        // dialog; any ViewModel is passed.
        FragmentCashList.startNewCash(list, object : ViewModel() {}, "EUR")
        assertEquals(1, Db.fetchIntNotNull("select count(*) from tblCash where IDCurrency='EUR'"))
        assertEquals(FragmentCashHeader::class.java.name, started(list).getStringExtra("class"))
        // a receipt in each register: no two documents share a number
        FragmentCashDetail.startNewCashDocument(list, true, "CA1001", "1003", 10.0, null, null)
        // This call gives no register id but the currency EUR, so the document lands in the new
        // EUR register, as the next count checks.
        FragmentCashDetail.startNewCashDocument(list, true, null, "1003", 10.0, null, "EUR")
        assertEquals(1, Db.fetchIntNotNull("select count(*) from tblCashDetail d join tblCash c on c.IDCash=d.IDCash where c.IDCurrency='EUR'"))
        // count(*) minus count(distinct IDDoc) is 0 only when no IDDoc appears twice in the table.
        assertEquals(0, Db.fetchIntNotNull("select count(*) - count(distinct IDDoc) from tblCashDetail"))
    }

    @Test
    fun closedReceiptRaisesTheCreditAndExpenseLowersIt() {
        val (receipt, idReceipt) = newCashDocument(true, 100.0)
        assertEquals("N", rowstat(idReceipt))
        command(receipt, 43)
        waitUntil { rowstat(idReceipt) == "B" }
        assertEquals("B", rowstat(idReceipt))
        // 5663.08 seed + 100 receipt = 5763.08.
        assertEquals(5763.08, credit(), 0.001)
        val (expense, idExpense) = newCashDocument(false, 40.0)
        command(expense, 43)
        waitUntil { rowstat(idExpense) == "B" }
        // 5763.08 − 40 expense = 5723.08, and the expense's Balance records the same running
        // value.
        assertEquals(5723.08, credit(), 0.001)
        assertEquals(5723.08, Db.fetchDoubleNotNull("select Balance from tblCashDetail where IDDoc=?", idExpense), 0.001)
    }

    @Test
    fun cancelledReceiptWritesTheStRowAndRestoresTheCredit() {
        val (receipt, idDoc) = newCashDocument(true, 100.0)
        command(receipt, 43)
        waitUntil { rowstat(idDoc) == "B" }
        // The cancel is sent only after the close has reached B.
        command(receipt, 42)
        // The cancel adds a tblCashDetail row of Type ST under the same IDDoc; the wait ends once
        // exactly one such row exists.
        waitUntil { Db.fetchIntNotNull("select count(*) from tblCashDetail where IDDoc=? and Type='ST'", idDoc) == 1 }
        assertEquals("S", Db.fetchString("select ROWSTAT from tblCashDetail where IDDoc=? and Type='ST'", idDoc))
        // 5763.08 after closing − 100 on cancel gives the seed 5663.08 again.
        assertEquals(5663.08, credit(), 0.001)
        // a cancelled document can't be cancelled again
        assertFalse(DaoCashDetail.forId(idDoc)!!.canCancel)
    }

    @Test
    fun receiptWithNoAmountIsRefused() {
        val (receipt, idDoc) = newCashDocument(true, null)
        // Without an amount the close is refused with a message dialog, which is dismissed next.
        command(receipt, 43)
        assertEquals("Doklad nelze uzavřít.", dialog().findViewById<android.widget.TextView>(android.R.id.message)?.text.toString())
        press(DialogInterface.BUTTON_POSITIVE)
        // A short fixed wait gives a background close time to run, so the unchanged N and credit
        // show that nothing was written.
        Thread.sleep(300); idle()
        assertEquals("N", rowstat(idDoc))
        assertEquals(5663.08, credit(), 0.001)
    }

    /**
     * The shadow supplies a key chain holding an EET certificate, and HostsTest.eet wraps the
     * whole test body.
     */
    @Test @org.robolectric.annotation.Config(shadows = [ShadowKeyChainWithEetCertificate::class])
    fun eetReceiptAndItsStornoGetAFikThatThePrintShows() = HostsTest.eet {
        // Pokladna: the register CA1001, its command "new", a receipt of 100 paid with the EET cash payment, saved
        val registers = show(FragmentCashList::class.java)
        registers.onItemSelect(0, null)
        val docs = open(started(registers.requireActivity()))
        settle()
        shadowOf(docs).clickMenuItem(21)
        idle()
        val receipt = open(started(docs))
        fun tabs() = receipt.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<FragmentCashDetail.FragmentDetail>()
        fun later() = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        waitFor("the Detail tab") { later(); tabs().isNotEmpty() }  // the pager lays its tabs out on a frame
        later()  // a new record starts its edit mode 240 ms after it loads
        val tab = tabs().first()
        (tab.getCell("listfn_IO") as FragmentDetailBase<*>.CellListFixed).mSpinner.setSelection(0)
        (tab.getCell("editf_Amount") as FragmentDetailBase<*>.CellEdit).mEditText.setText("100")
        val payment = (tab.getCell("listn_payment") as FragmentDetailBase<*>.CellList).mSpinner
        // The payment spinner holds cursor rows; the row whose first column is HEET is chosen,
        // without animation.
        payment.setSelection((0 until payment.count).first { (payment.getItemAtPosition(it) as android.database.Cursor).getString(0) == "HEET" }, false)
        idle()
        shadowOf(receipt).clickMenuItem(12)
        settle()
        val idDoc = fragment(receipt, FragmentCashDetail::class.java).mData.getDao()!!.mIDDoc!!
        command(receipt, 43)
        press(DialogInterface.BUTTON_POSITIVE)  // no client: close anyway
        waitUntil { rowstat(idDoc) == "B" }
        val fik = Db.fetchString("select Fik from tblEet where IDOrder=? and Cancel=0", idDoc)
        // The FIK must be hex groups of 8, 4, 4, 4, 12 and 2 characters; on failure the message
        // shows the actual value.
        assertTrue("$fik", "$fik".matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}-[0-9a-f]{2}")))
        // Menu 32 renders the print page, and the test checks that its loaded HTML carries the
        // FIK.
        shadowOf(receipt).clickMenuItem(32)
        val page = renderedPage()
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("FIK: $fik"))
        // onPageFinished is fired by hand so the page's finish handling runs before the cancel.
        shadowOf(page).webViewClient.onPageFinished(page, "about:blank")
        command(receipt, 42)
        waitUntil { Db.fetchString("select Fik from tblEet where IDOrder=? and Cancel=1", idDoc) != null }
        // The cancel entry reports the receipt's 100 as −100 in CelkTrzba.
        assertEquals(-100.0, Db.fetchDoubleNotNull("select CelkTrzba from tblEet where IDOrder=? and Cancel=1", idDoc), 0.001)
    }

    @Test
    fun cashDocumentPrintsItsAmountAndAmountInWords() {
        val list = open(FragmentCashList::class.java)
        val doc = DaoCashDetail.createNewFor("CA1001").apply { mIO = "I"; mAmount = 250.0; mIDClient = "1003"; replace() }
        FragmentPreferenceNew.edit { putBoolean("print_diacritics", true) }
        FragmentPreferenceNew.invalidate()
        // runBlocking bridges the suspend getPrintingArgs; fiscalizing and cancel printing are
        // both off.
        val print = PrintDaoCash2Text(list, doc, runBlocking { doc.getPrintingArgs(false) }, fFiscalize = false, mfCancel = false)
        Config.preparePrint(print)
        print.initData()
        print.renderDocument()
        val text = print.toString()
        assertTrue(text, text.contains(Str.fmtDoubleUI(250.0) + " CZK"))
        // The amount literal is checked on its own as well, so a failure in the printed text can
        // be told apart from a wrong literal.
        assertEquals("dvěstěpadesát", Print2Text.getAmountLiteral(250.0))
        assertTrue(text, text.contains("Slovy: dvěstěpadesát"))
        assertTrue(text, text.contains("${doc.mIDDoc}"))
    }
}
