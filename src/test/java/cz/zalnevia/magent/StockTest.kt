/*
 * Drives the stock screens end to end on the synced seed, with all of the class's tests sharing
 * one database. Each screen is opened in an ActivityFragmentHost, then menu commands, scanner data
 * and clicks are sent, and the test checks both the texts shown and the rows in tblStock,
 * tblStockIO, tblStockIODetail and tblStockDetail. Document tests follow a fixed order:
 * newDocument creates a document from a list with command 21 and adds lines through lineEditor,
 * then close posts it with menu 43. Counts are read before each action and compared afterwards,
 * because an earlier test may already have moved them.
 */
package cz.zalnevia.magent

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.price.FragmentPriceListPrices
import cz.zalnevia.magent.stock.FragmentStockAmountEanLookup
import cz.zalnevia.magent.stock.FragmentStockDetail
import cz.zalnevia.magent.stock.FragmentStockIODetail
import cz.zalnevia.magent.stock.FragmentStockIOList
import cz.zalnevia.magent.stock.FragmentStockIn
import cz.zalnevia.magent.stock.FragmentStockInventory
import cz.zalnevia.magent.stock.FragmentStockIoEan
import cz.zalnevia.magent.stock.FragmentStockList
import cz.zalnevia.magent.stock.FragmentStockModules
import cz.zalnevia.magent.stock.FragmentStockOut
import cz.zalnevia.magent.stock.FragmentStockProductDetail
import cz.zalnevia.magent.stock.FragmentStockProductList
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import stubs.syncserver.SyncServer

/** Stock (FragmentStockModules): lists, stock documents in / out / inventory and the EAN lookup on the synced seed. */
class StockTest : SeededTest() {

    /** A fragment anywhere in the activity, tab pages included. */
    private fun <T> inTree(activity: ActivityFragmentHost, cls: Class<T>): T {
        // Flattens the fragment tree depth-first, with each fragment listed before the fragments
        // of its child manager, so pager pages are found too.
        fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        // Takes the first match in that order; first() throws when no fragment of the class is
        // present.
        return all(activity.supportFragmentManager).filterIsInstance(cls).first()
    }

    /**
     * Returns the first EditText in a depth-first walk, or null when the tree holds none; used to
     * type into a dialog.
     */
    private fun findEdit(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Reads the pieces one stock holds of one product, which tests compare before and after an
     * action.
     */
    private fun stockPcs(idStock: String, idProduct: String) =
        Db.fetchDoubleNotNull("select StockPcs from tblStockDetail where IDStock=? and IDProduct=?", idStock, idProduct)

    @Test
    fun modulesGridAndStockList() {
        // Collects the texts of the opened module grid.
        val grid = texts(open(FragmentStockModules::class.java).window.decorView)
        for (module in listOf("Sklady", "Inventura", "Vyskladnění", "Naskladnění", "Zásoby a ceny dle EAN"))
            assertTrue("$module in $grid", grid.contains(module))
        val list = texts(open(FragmentStockList::class.java).window.decorView)
        // The list must show both seed stocks by name.
        assertTrue("$list", list.contains("Auto 1AB 2345") && list.contains("Centrální sklad"))
    }

    @Test
    fun stockCardsShowTheSeedCounts() {
        // the cards of the van stock, by name: Čokoláda, Dárkový balíček, Káva ...
        val cards = waitFor(open(FragmentStockProductList::class.java) {
            // The list is chosen by the rowid of SKL1's tblStock row. The check below takes the
            // text three positions after each product name, so it relies on every card showing its
            // count as the third text after its name.
            putExtra("sqlite_rowid", Db.fetchIntNotNull("select sqlite_rowid from tblStock where IDStock='SKL1'").toLong())
        }) { it.contains("Káva zrnková 1 kg") }
        // the class's tests share one database: the counts are those tblStockDetail holds (the seed's unless a test moved them)
        assertEquals("$cards", listOf("1004", "1006", "1003").map { "${stockPcs("SKL1", it).toInt()} ks" },
            listOf("Čokoláda mléčná 100 g", "Dárkový balíček káva + čokoláda", "Káva zrnková 1 kg").map { cards[cards.indexOf(it) + 3] })
        val card = open(FragmentStockProductDetail::class.java) {
            // The product card is opened by the rowid of the tblStockDetail row for SKL1 and 1003.
            putExtra("sqlite_rowid", Db.fetchIntNotNull("select sqlite_rowid from tblStockDetail where IDStock='SKL1' and IDProduct='1003'").toLong())
        }
        val cells = waitFor(card) { it.contains("1003") }
        assertTrue("$cells", cells.contains("1003") && cells.any { it.startsWith("10") })
    }

    @Test
    fun productListSearchesByTheEanField() {
        val list = open(FragmentStockProductList::class.java) {
            // Same list as above, opened by SKL1's rowid.
            putExtra("sqlite_rowid", Db.fetchIntNotNull("select sqlite_rowid from tblStock where IDStock='SKL1'").toLong())
        }
        // The fragment instance is needed to call its search directly.
        val cards = fragment(list, FragmentStockProductList::class.java)
        waitFor(list) { it.contains("Káva zrnková 1 kg") }
        // "Hledat dle...": the search fields offered, only "Ean" (the product code) left checked
        choose(cards, "Hledat dle...")
        // The dialog is cast to read its multi-choice list of search fields.
        val fields = (shownDialog() as androidx.appcompat.app.AlertDialog).listView
        val items = (0 until fields.adapter.count).map { fields.adapter.getItem(it).toString() }
        assertEquals(listOf("IDProduktu", "Název", "Zkratka", "Ean"), items)
        // Clicks only the items whose checked state differs from the wanted one, so "Ean" ends up
        // as the only checked field whatever the starting state.
        for (i in items.indices) if (fields.isItemChecked(i) != (items[i] == "Ean")) fields.performItemClick(null, i, fields.adapter.getItemId(i))
        answer()
        // Submits the query straight to the fragment's data, waits for it, then reads column
        // _text0 from each cursor row, so the result is checked without going through views.
        fun found(text: String): List<String> {
            cards.mData.onQueryTextSubmit(text)
            await(cards.mData)
            val cursor = cards.mData.mCursor!!
            return (0 until cursor.count).map { cursor.moveToPosition(it); cursor.getString(cursor.getColumnIndexOrThrow("_text0")) }
        }
        // The product code finds the one matching product.
        assertEquals(listOf("Čokoláda mléčná 100 g"), found("Z1004"))
        assertEquals(emptyList<String>(), found("Čokoláda"))  // the name is no longer searched
    }

    /** New document in the list of [cls] (command 21), lines by scanning the product code, returns the document's detail screen. */
    private fun newDocument(cls: Class<*>, lines: Map<String, String>): Pair<ActivityFragmentHost, String> {
        // Steps: command 21 on the list, idle, answer the prompt, then build the started detail
        // activity from the same intent.
        val list = open(cls)
        shadowOf(list).clickMenuItem(21)
        idle()
        answer()
        // nextStartedActivity consumes the intent; its "class" extra names the fragment that the
        // host then runs.
        val next = shadowOf(list).nextStartedActivity
        assertEquals(FragmentStockIODetail::class.java.name, next?.getStringExtra("class"))
        val detail = Robolectric.buildActivity(ActivityFragmentHost::class.java, next).setup().get()
        idle()
        // The new document is taken as the most recently inserted tblStockIO row.
        val idDoc = Db.fetchStringNotNull("select IDDoc from tblStockIO order by sqlite_rowid desc limit 1")
        // For each entry the code goes in as scanner data, the test waits until the code without
        // its first character shows (for "Z1001" that is "1001"), then types the pieces and
        // finishes the editor.
        for ((code, pcs) in lines) {
            val ean = lineEditor(detail)
            fragment(ean, FragmentStockIoEan::class.java).onScannerData(code, null)
            waitFor(ean) { it.contains(code.drop(1)) }
            ean.findViewById<EditText>(R.id.editPcs).setText(pcs)
            // Lets the typed count be written before the editor finishes; the line-editor test
            // shows a typed value reaching tblStockIODetail after an idle.
            idle()
            ean.finish()
        }
        // The detail is returned still open, so callers can close it.
        return Pair(detail, idDoc)
    }

    /** Command 21 of the document's detail: the line editor (FragmentStockIoEan). */
    private fun lineEditor(detail: ActivityFragmentHost): ActivityFragmentHost {
        // An always-true predicate, so this returns at its first check.
        waitFor(detail) { true }
        // Command 21 of the detail starts the line-editor activity.
        shadowOf(detail).clickMenuItem(21)
        idle()
        val line = shadowOf(detail).nextStartedActivity
        assertEquals(FragmentStockIoEan::class.java.name, line?.getStringExtra("class"))
        // Runs the editor's posted start-up work before the caller scans into it.
        return Robolectric.buildActivity(ActivityFragmentHost::class.java, line).setup().get().also { idle() }
    }

    /** Menu 43 of the document's detail, confirmed. */
    private fun close(detail: ActivityFragmentHost) {
        // The close counts as done once the detail is finishing.
        shadowOf(detail).clickMenuItem(43)
        idle()
        answer()
        waitFor("the close") { detail.isFinishing }
    }

    /**
     * Nullable read; the tests expect "P" before the close and "C" after it.
     */
    private fun state(idDoc: String) = Db.fetchString("select State from tblStockIO where IDDoc=?", idDoc)

    @Test
    fun receivingDocumentRaisesTheStockWhenClosed() {
        // Counts are read first because the database is shared.
        val (before1, before2) = Pair(stockPcs("SKL1", "1001"), stockPcs("SKL1", "1002"))
        val (detail, idDoc) = newDocument(FragmentStockIn::class.java, mapOf("Z1001" to "5", "Z1002" to "2"))
        // "I" marks a receiving document; the inventory test expects "V".
        assertEquals("I", Db.fetchString("select Type from tblStockIO where IDDoc=?", idDoc))
        // the ID from the list's template SIN#Y2#A3#J3: year, agent, the next number of the table
        assertTrue(idDoc, idDoc.matches(Regex("SIN${java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) % 100}001\\d{3}")))
        // Until the close, the lines do not touch tblStockDetail.
        assertEquals("P", state(idDoc))
        assertEquals(before1, stockPcs("SKL1", "1001"), 0.0)
        // the document's lines on its detail screen
        val lines = waitFor(Robolectric.buildActivity(ActivityFragmentHost::class.java, detail.intent).setup().get()) { it.contains("Množství: 2") }
        assertTrue("$lines", lines.contains("Minerální voda 1,5 l") && lines.contains("Množství: 5") && lines.contains("Množství: 2"))
        close(detail)
        // Closing adds each line's pieces: a count of 10 before becomes 15 for the five received.
        assertEquals(before1 + 5, stockPcs("SKL1", "1001"), 0.0)
        assertEquals(before2 + 2, stockPcs("SKL1", "1002"), 0.0)
        assertEquals("C", state(idDoc))
        // The close also finishes the detail activity.
        assertTrue(detail.isFinishing)
        // the line keeps the stock before the close
        assertEquals(before1, Db.fetchDoubleNotNull("select OldStockPcs from tblStockIODetail where IDDoc=? and IDProduct='1001'", idDoc), 0.0)
    }

    @Test
    fun issueLowersTheStock() {
        val (before1, before3) = Pair(stockPcs("SKL1", "1001"), stockPcs("SKL1", "1003"))
        // Issue lines subtract on close: 5 from 1001 and 4 from 1003.
        val (out, outDoc) = newDocument(FragmentStockOut::class.java, mapOf("Z1001" to "5", "Z1003" to "4"))
        close(out)
        assertEquals("C", state(outDoc))
        assertEquals(before1 - 5, stockPcs("SKL1", "1001"), 0.0)
        assertEquals(before3 - 4, stockPcs("SKL1", "1003"), 0.0)
    }

    @Test
    fun emptyDocumentClosesWithoutStockChange() {
        val (detail, idDoc) = newDocument(FragmentStockIn::class.java, emptyMap())
        // A sum over all cards checks that no card changed, not just one.
        val before = Db.fetchDoubleNotNull("select sum(StockPcs) from tblStockDetail")
        close(detail)
        assertEquals("C", state(idDoc))
        assertEquals(before, Db.fetchDoubleNotNull("select sum(StockPcs) from tblStockDetail"), 0.0)
        // the list shows pending documents; the state spinner's second entry shows the completed ones, without "new"
        val list = open(FragmentStockIn::class.java)
        // With an always-false predicate, the returned texts are whatever is shown once waitFor
        // stops waiting.
        assertFalse(waitFor(list) { false }.contains(idDoc))
        // Spinner position 1 switches the list to completed documents.
        list.findViewById<Spinner>(R.id.state).setSelection(1)
        assertTrue(waitFor(list) { it.contains(idDoc) }.contains(idDoc))
        // In that state the new-document command 21 is disabled.
        assertFalse(fragment(list, FragmentStockIn::class.java).isActionEnabled(21))
    }

    @Test
    fun inventoryClosePostsItsCountedLines() {
        val before = stockPcs("SKL1", "1005")
        // The inventory document has one counted line of 2 pieces.
        val (inv, idDoc) = newDocument(FragmentStockInventory::class.java, mapOf("Z1005" to "2"))
        assertEquals("V", Db.fetchString("select Type from tblStockIO where IDDoc=?", idDoc))
        close(inv)
        assertEquals("C", state(idDoc))
        // the counted pieces become the stock
        assertEquals(2.0, stockPcs("SKL1", "1005"), 0.0)
        // OldStockPcs keeps the count from before the close.
        assertEquals(before, Db.fetchDoubleNotNull("select OldStockPcs from tblStockIODetail where IDDoc=? and IDProduct='1005'", idDoc), 0.0)
    }

    @Test
    fun lineEditorCountsByScanPlusMinusTypedCountAndProductLookup() {
        // An empty document gives a line editor with no lines yet.
        val (detail, idDoc) = newDocument(FragmentStockIn::class.java, emptyMap())
        val ean = lineEditor(detail)
        val editor = fragment(ean, FragmentStockIoEan::class.java)
        fun pcs(idProduct: String) = Db.fetchDouble("select StockPcs from tblStockIODetail where IDDoc=? and IDProduct=?", idDoc, idProduct)
        // The first scan creates the line with one piece.
        editor.onScannerData("Z1005", null)
        waitFor(ean) { it.contains("1005") }
        assertEquals(1.0, pcs("1005")!!, 0.0)
        editor.onScannerData("Z1005", null)  // each scan adds a piece
        // The second scan raises it to 2, which is waited for in the count field.
        waitFor(ean) { ean.findViewById<EditText>(R.id.editPcs).text.toString() == "2" }
        ean.findViewById<View>(R.id.btnPlus).performClick()
        // No idle before this check, so the plus button wrote the count during the click.
        assertEquals(3.0, pcs("1005")!!, 0.0)
        // From 3, four minus clicks would reach -1; the line stays at 0.
        repeat(4) { ean.findViewById<View>(R.id.btnMinus).performClick() }  // never below zero
        idle()
        assertEquals(0.0, pcs("1005")!!, 0.0)
        ean.findViewById<EditText>(R.id.editPcs).setText("7")
        idle()
        // A typed count replaces the value: 7, not 0 + 7.
        assertEquals(7.0, pcs("1005")!!, 0.0)
        // the lookup button picks a product from the list: its line opens without a piece added
        ean.findViewById<View>(R.id.btn_lookup).performClick()
        idle()
        val picker = shadowOf(ean).nextStartedActivityForResult
        // The picker's intent names, in its "id" extra, the extra under which the result carries
        // the product ID.
        shadowOf(ean).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra(picker.intent.getStringExtra("id"), "1003"))
        waitFor(ean) { it.contains("Káva zrnková 1 kg") }
        // The picked product's line may be missing or zero, so null counts as 0.
        assertEquals(0.0, pcs("1003") ?: 0.0, 0.0)
        // Picking another product leaves 1005's count as it was.
        assertEquals(7.0, pcs("1005")!!, 0.0)
        // a tap on a line of the document opens it in the line editor
        ean.finish()
        // Reopening the detail from its intent lists the lines as they now stand.
        val lines = Robolectric.buildActivity(ActivityFragmentHost::class.java, detail.intent).setup().get()
        waitFor(lines) { it.contains("Množství: 7") }
        val rows = lines.findViewById<RecyclerView>(R.id.recycler_view)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { texts(it).contains("1005") }.performClick()
        // Advances the main looper 100 ms, so work the tap posts with a delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val line = shadowOf(lines).nextStartedActivity
        assertEquals(FragmentStockIoEan::class.java.name, line?.getStringExtra("class"))
        val reopened = Robolectric.buildActivity(ActivityFragmentHost::class.java, line).setup().get()
        waitFor(reopened) { it.contains("1005") }
        // The reopened editor shows the stored count and, as the next check shows, adds no piece
        // on opening.
        assertEquals("7", reopened.findViewById<EditText>(R.id.editPcs).text.toString())
        assertEquals(7.0, pcs("1005")!!, 0.0)
    }

    @Test
    fun checkedStockDocumentsAreDeleted() {
        // Only the new ID is needed; the detail is left open.
        val (_, idDoc) = newDocument(FragmentStockOut::class.java, emptyMap())
        // tblOrder is counted to show that the delete touches stock documents only.
        val orders = Db.fetchIntNotNull("select count(*) from tblOrder")
        val list = open(FragmentStockOut::class.java)
        waitFor(list) { it.contains(idDoc) }
        val fragment = fragment(list, FragmentStockOut::class.java)
        val rows = list.findViewById<RecyclerView>(R.id.recycler_view)
        // Finds the view holder of the row whose texts contain the new document's ID.
        val holder = (0 until rows.childCount).map { rows.getChildViewHolder(rows.getChildAt(it)) as FragmentRecyclerView<FragmentStockIOList.QC>.RecyclerViewHolder }
            .first { texts(it.itemView).contains(idDoc) }
        // a long press checks the row, "Akce" asks, yes deletes
        assertTrue(fragment.onItemLongClick(holder, holder.itemView))
        // Lets work posted with a delay after the long press run before the menu is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Item 13 ("Akce") asks, and answer() gives the reply that deletes.
        fragment.onOptionsItemSelected(RoboMenuItem(13))
        idle()
        answer()
        // Waits until the tblStockIO row is gone.
        waitFor("the document deleted") { Db.fetchIntNotNull("select count(*) from tblStockIO where IDDoc=?", idDoc) == 0 }
        assertEquals(orders, Db.fetchIntNotNull("select count(*) from tblOrder"))
    }

    @Test
    fun stockDetailTabsAndTheOnStockToggle() {
        // This change persists for the later tests in the class.
        Db.execSQL("update tblStock set Type='E' where IDStock='CENTR'")   // an external stock
        val detail = open(FragmentStockDetail::class.java) {
            putExtra("sqlite_rowid", Db.fetchIntNotNull("select sqlite_rowid from tblStock where IDStock='CENTR'").toLong())
        }
        val pager = fragment(detail, FragmentStockDetail::class.java)
        // The pager offers exactly the two tabs, in this order.
        assertEquals(listOf("Detail", "Karty"), (0 until pager.mTabLayout!!.tabCount).map { pager.mTabLayout!!.getTabAt(it)!!.text.toString() })
        val shown = waitFor(detail) { it.contains("Centrální sklad") }
        // The address and the external type label show; "Reklamace" does not.
        assertTrue("$shown", shown.contains("Praha-Hostivař") && shown.contains("Externí") && !shown.contains("Reklamace"))
        pager.mViewPager.currentItem = 1
        // The cards list is a child fragment of the pager page, which is why inTree searches child
        // managers.
        val cards = inTree(detail, FragmentStockProductList::class.java)
        // the rows the list holds (the screen has room for three)
        fun names() = cards.mData.mCursor?.let { c -> (0 until c.count).map { c.moveToPosition(it); c.getString(c.getColumnIndexOrThrow("_text0")) } }.orEmpty()
        // Waits until the cards cursor has loaded.
        waitFor("the cards") { names().isNotEmpty() }
        // the seed's card of 1002 in CENTR has nothing in stock: shown only with "Skladem" off
        assertEquals(listOf("Káva zrnková 1 kg", "Minerální voda 1,5 l", "Mýdlo tekuté 500 ml"), names())
        // The on-stock toggle drops the filter, so the out-of-stock card joins the list.
        cards.onOptionsItemSelected(RoboMenuItem(FragmentStockProductList.CMD_ACTION_ONSTOCK))
        waitFor("the card out of stock") { names().contains("Pomerančový džus 1 l") }
        // The three in-stock cards plus 1002's card make four.
        assertEquals(4, names().size)
    }

    @Test
    fun cardDetailShowsItsBatches() {
        val card = open(FragmentStockProductDetail::class.java) {
            // The card of 1004 in SKL1.
            putExtra("sqlite_rowid", Db.fetchIntNotNull("select sqlite_rowid from tblStockDetail where IDStock='SKL1' and IDProduct='1004'").toLong())
        }
        val pager = fragment(card, FragmentStockProductDetail::class.java)
        // The batches are on the second tab.
        assertEquals("Šarže", pager.mTabLayout!!.getTabAt(1)!!.text.toString())
        pager.mViewPager.currentItem = 1
        val batches = waitFor(card) { texts -> texts.any { it.startsWith("L2612A") } }
        // A batch row starts with its code and a line break, and holds the first four characters
        // of SyncServer.seedDates for that date; the row shows "20 ks".
        assertTrue("$batches", batches.any { it.startsWith("L2612A\n") && it.contains(SyncServer.seedDates("2027-06-30").take(4)) } && batches.contains("20 ks"))
    }

    @Test
    fun stockListSavesAndMailsAsHtmlFromItsTemplate() {
        TS.setupExternalStoragePaths(app, false)  // TS keeps the first test's (Robolectric's) external folder: take this test's
        // Deleting first means the wait below sees only this run's file.
        val file = TS.getExternalTempFile("Auto 1AB 2345.html").apply { delete() }
        val detail = open(FragmentStockDetail::class.java) {
            putExtra("sqlite_rowid", Db.fetchIntNotNull("select sqlite_rowid from tblStock where IDStock='SKL1'").toLong())
        }
        waitFor(detail) { it.contains("Auto 1AB 2345") }
        // Item 45 saves the stock list; the wait ends only when the closing tag is present, so a
        // half-written file does not count.
        fragment(detail, FragmentStockDetail::class.java).onOptionsItemSelected(RoboMenuItem(45))
        waitFor("the saved stock list") { file.exists() && file.readText().contains("</html>") }
        val html = file.readText()
        // stock_list_iso_a4.htm filled by the template processor: header, one row a card, the total
        assertTrue(html, html.contains("<h2>Auto 1AB 2345</h2>") && html.contains("Celkem (položek: 7)"))
        // Each row holds the ID, the name from tblProduct, the count as a whole number and the
        // unit.
        for (idProduct in listOf("1001", "1003", "1007"))
            assertTrue(html, html.contains("<tr><td>$idProduct</td><td>${Db.fetchString("select Name from tblProduct where IDProduct=?", idProduct)}</td><td align=\"right\">${stockPcs("SKL1", idProduct).toInt()}</td><td>ks</td></tr>"))
        // The save also starts a viewer for the file as text/html.
        val view = started(detail)
        assertEquals(Intent.ACTION_VIEW to "text/html", view.action to view.type)
        // e-mail as HTML (47): the same file goes as the attachment of a mail
        file.delete()
        fragment(detail, FragmentStockDetail::class.java).onOptionsItemSelected(RoboMenuItem(47))
        // peekNextStartedActivity leaves the intent in place; the detail's shadow then consumes
        // it.
        waitFor("the mail") { shadowOf(app).peekNextStartedActivity() != null }
        val mail = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_SEND to "Auto 1AB 2345", mail.action to mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(file.readText().contains("Celkem (položek: 7)"))
    }

    @Test
    fun eanLookupFindsTheSeedProductByItsCode() {
        val lookup = open(FragmentStockAmountEanLookup::class.java)
        // An always-false predicate lets the screen settle before the scan.
        waitFor(lookup) { false }
        // The code goes in as scanner data, as from a reader.
        fragment(lookup, FragmentStockAmountEanLookup::class.java).onScannerData("Z1004", null)
        val texts = waitFor(lookup) { it.contains("Čokoláda mléčná 100 g") }
        // Either formatting of 20 pieces is accepted.
        assertTrue("$texts", texts.contains("Čokoláda mléčná 100 g") && texts.any { it.startsWith("20 ks") || it.startsWith("20.0 ks") })
    }

    @Test
    fun eanLookupTakesATypedCodeAndShowsPricesWithTheRightToggle() {
        val lookup = open(FragmentStockAmountEanLookup::class.java)
        waitFor(lookup) { false }
        // a long press of the scan button asks for the code
        lookup.findViewById<View>(R.id.btn_go_scan).performLongClick()
        idle()
        // Types into the first EditText of the latest dialog; answer() then submits it.
        findEdit(ShadowDialog.getLatestDialog().window!!.decorView)!!.setText("Z1003")
        answer()
        assertTrue(waitFor(lookup) { it.contains("Káva zrnková 1 kg") }.contains("Káva zrnková 1 kg"))
        // the right button ("Ceny") lists the product's prices
        val right = lookup.findViewById<CheckedTextView>(R.id.btn_right)
        assertEquals("Ceny", right.text.toString())
        // The right button ("Ceny") switches the lookup to the product's prices.
        right.performClick()
        val prices = waitFor(lookup) { it.contains("ID ceníku: ZAKL") }
        // The price list ID and the price with its currency show.
        assertTrue("$prices", prices.contains("ID ceníku: ZAKL") && prices.contains("389 CZK"))
        // the prices sort by the type of their price list
        val fragment = fragment(lookup, FragmentStockAmountEanLookup::class.java)
        // Sorting by the price-list type must reload without an error dialog.
        choose(fragment, "Typ ceníku")
        await(fragment.mData)
        // The latest dialog is not showing, so the sort raised no error.
        assertFalse("an error shows", ShadowDialog.getLatestDialog().isShowing)
        assertTrue(waitFor(lookup) { it.contains("ID ceníku: ZAKL") }.contains("ID ceníku: ZAKL"))
    }

    @Test
    fun eanLookupFunctionChosenForTheActiveButtonShowsAtOnce() {
        val lookup = open(FragmentStockAmountEanLookup::class.java)
        waitFor(lookup) { false }
        val fragment = fragment(lookup, FragmentStockAmountEanLookup::class.java)
        fragment.onScannerData("Z1003", null)
        waitFor(lookup) { it.contains("Káva zrnková 1 kg") }
        // a long press of the active left button ("Zásoby") offers its functions: "Ceny" lists the prices
        lookup.findViewById<View>(R.id.btn_left).performLongClick()
        (shownDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 1)
        // Confirms the function picked at position 1 ("Ceny").
        answer()
        assertTrue(waitFor(lookup) { it.contains("ID ceníku: ZAKL") }.contains("ID ceníku: ZAKL"))
        // Choosing the function also sets the fragment's detail editor to the price detail.
        assertEquals(FragmentPriceListPrices.FragmentPriceDetail::class.java, fragment.mCtxDetailEditor)
    }
}
