/*
 * Drives the price-list module's screens under Robolectric on seeded data and checks what the UI
 * writes to tblPriceListDetail, tblPriceListDiscount and tblClientPriceList, and what the pricing
 * engine returns for it. A few helpers do the screen work. shown waits for a fragment with a view
 * across nested fragment managers, tab selects a pager tab by its title, and tapRow scrolls a
 * RecyclerView until a row's text appears and clicks it. editRow chains tapRow with "Upravit",
 * edit and "Uložit". Engine checks go through price, which resolves the list, client, order type
 * and product by id and calls DaoPriceList.getPrice. The test that sets static order settings
 * restores them in finally.
 */
package cz.zalnevia.magent

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.client.FragmentClientSelect
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.order.DaoOrderType
import cz.zalnevia.magent.order.FragmentOrderDetail
import cz.zalnevia.magent.order.FragmentOrderList
import cz.zalnevia.magent.order.FragmentOrderSettings
import cz.zalnevia.magent.price.DaoPrice
import cz.zalnevia.magent.price.DaoPriceList
import cz.zalnevia.magent.price.FragmentActionList
import cz.zalnevia.magent.price.FragmentClientActionList
import cz.zalnevia.magent.price.FragmentDiscountList
import cz.zalnevia.magent.price.FragmentPriceListPrices
import cz.zalnevia.magent.price.FragmentPriceListSettings
import cz.zalnevia.magent.price.FragmentPriceLists
import cz.zalnevia.magent.price.FragmentPrices
import cz.zalnevia.magent.price.FragmentQuantityDiscountList
import cz.zalnevia.magent.price.PriceList
import cz.zalnevia.magent.product.DaoProduct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Price lists (module "Ceníky", FragmentPrices) on data synced from the stand-in, and the pricing engine (DaoPriceList.getPrice). */
class PriceTest : SeededTest() {
    /**
     * Asserts that the price list exists and that a price comes back, so a missing list or price
     * fails the test with a NullPointerException. The order type is looked up only when given,
     * otherwise null is passed. For example, price("ZAKL", "1002", 5.0) asks for the unit price of
     * five pieces with no client and no order type.
     */
    private fun price(list: String, product: String, pcs: Double = 1.0, client: String? = null, orderType: String? = null): DaoPrice =
        DaoPriceList.forIdPriceList(list)!!.getPrice(DaoClient.forIdClient(client), orderType?.let { DaoOrderType.forIdOrderType(Db.aid, it) },
            DaoProduct.forIdProduct(product), null, pcs, null)!!

    /**
     * Doubles are stored through put(String, Double). Every other value, Int included, is stored
     * as its toString, so "InclVAT" to 0 goes in as the text "0".
     */
    private fun insert(table: String, vararg values: Pair<String, Any>) =
        Db.insert(table, null, ContentValues().apply { values.forEach { (k, v) -> if (v is Double) put(k, v) else put(k, v.toString()) } })

    /**
     * Null when the list has no row for the product; the tests use this to see a price appear or
     * be removed.
     */
    private fun detailPrice(list: String, product: String) =
        Db.fetchString("select PriceUnit from tblPriceListDetail where IDPriceList=? and IDProduct=?", list, product)?.toDouble()

    /**
     * Depth-first and parent before children, so fragments living in tabs (child managers) are
     * found as well.
     */
    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    /** The fragment of class [T] on [host]'s screen (a tab's once the tab shows). */
    private inline fun <reified T : Fragment> ActivityFragmentHost.shown(): T {
        // A fragment counts only once its view exists. When several match, the first in
        // depth-first order is returned.
        waitFor(T::class.java.simpleName) { all(supportFragmentManager).any { it is T && it.view != null } }
        return all(supportFragmentManager).first { it is T && it.view != null } as T
    }

    /** Taps the tab titled [title] of the pager [T] on [host]. */
    private inline fun <reified T : FragmentViewPager<*>> tab(host: ActivityFragmentHost, title: String) {
        // Tab titles must match exactly, including line breaks such as "Množstevní\nslevy"; first
        // throws if no tab has the title. idle() lets the selected tab's fragment be created.
        val tabs = host.shown<T>().mTabLayout!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text.toString() == title }.select()
        idle()
    }

    /** Opens module "Ceníky" as the main grid does and taps its tab [title]. */
    private fun prices(title: String) = open(FragmentPrices::class.java).also { tab<FragmentPrices>(it, title) }

    /** Taps the row of [list] that shows [text]; returns the screen the tap opens, if it opens one. */
    private fun tapRow(host: ActivityFragmentHost, list: FragmentBase<*>, text: String, opens: Boolean = true): ActivityFragmentHost? {
        // The list's rows must be in R.id.recycler_view. Only attached children are searched,
        // which is why the wait below scrolls by half the list's height on each failed try.
        val rows = list.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // rows below the screen's end show once the list is scrolled
        waitFor("row $text") { (0 until rows.childCount).any { text in texts(rows.getChildAt(it)) } || false.also { rows.scrollBy(0, rows.height / 2) } }
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { text in texts(it) }.performClick()
        // Advances the main looper by 100 ms so the work the click posts runs before any started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // With opens = false no started activity is taken, so the next open(started(host)) still
        // sees the one the caller expects.
        return if (opens) open(started(host)) else null
    }

    /** Types [value] into the field labelled [label] of a detail form. */
    private fun FragmentBase<*>.edit(label: String, value: String) {
        // Lists a view and all its descendants in tree order, so "the first EditText after the
        // label" follows the layout's order.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        // The label must read exactly "label:". If it is missing, indexOfFirst gives -1 and
        // drop(-1) throws IllegalArgumentException; if no EditText follows it, first throws.
        val all = views(requireView())
        (all.drop(all.indexOfFirst { it is TextView && it !is EditText && it.text.toString() == "$label:" }).first { it is EditText } as EditText).setText(value)
    }

    /** Presses "Akce" of the check mode's bar and answers yes. */
    private fun confirmChecks(list: FragmentBase<*>) {
        // Invokes item 13 of the check mode's menu directly. answer() accepts the confirmation and
        // settle() waits until the change is written.
        list.mActionMode!!.menu.performIdentifierAction(13, 0)
        answer()
        settle()
    }

    /** "Nový" on a price list's "Ceny" tab: the row showing [text] is checked (or unchecked) and confirmed. */
    private fun checkPrice(host: ActivityFragmentHost, prices: FragmentPriceListPrices, text: String) {
        // The same call adds or removes a price, depending on whether the row is checked. The test
        // below calls it twice to do both.
        choose(prices, "Nový")
        tapRow(host, prices, text, opens = false)
        confirmChecks(prices)
    }

    /** Taps the row of [list] showing [text], and in its detail form [T] enters [value] under [label] and saves. */
    private inline fun <reified T : FragmentBase<*>> editRow(host: ActivityFragmentHost, list: FragmentBase<*>, text: String, label: String, value: String) {
        // The form is the detail fragment T on the screen the tap opened. "Upravit" comes before
        // typing, and settle() after "Uložit" lets the write finish before the caller asserts on
        // the database.
        val form = tapRow(host, list, text)!!.shown<T>()
        choose(form, "Upravit")
        form.edit(label, value)
        choose(form, "Uložit")
        settle()
    }

    @Test
    fun everyTabListsItsRowsAndATappedRowOpensItsDetail() {
        // Each entry pairs a tab title with its list fragment class, the row to tap, and a text
        // the opened detail must show.
        for ((tab, row, shown) in listOf(
            Triple("Ceníky" to FragmentPriceLists::class.java, "Velkoobchod", "Základní ceník - 10 % - 0,50 Kč"),
            Triple("Slevy" to FragmentDiscountList::class.java, "Množstevní slevy", "SLQ"),
            Triple("Akce" to FragmentActionList::class.java, "Prosincová akce", "AKCE12"),
            Triple("Akce na\nzákazníky" to FragmentClientActionList::class.java, "Akce Kavárna Na Rohu", "UA1004"))) {
            val host = prices(tab.first)
            // The tab's list is the first fragment of that class anywhere in the host's fragment
            // tree.
            val detail = tapRow(host, all(host.supportFragmentManager).filterIsInstance(tab.second).first(), row)!!
            assertTrue("${tab.first}: $shown", shown in waitFor(detail) { shown in it })
        }
    }

    @Test
    fun aProductCheckedInThePricesTabGetsTheComputedPriceAndUncheckedLosesIt() {
        val host = prices("Ceníky")
        val detail = tapRow(host, host.shown<FragmentPriceLists>(), "Velkoobchod")!!
        tab<FragmentPriceLists.FragmentPriceListDetail>(detail, "Ceny")
        val prices = detail.shown<FragmentPriceListPrices>()
        checkPrice(detail, prices, "Minerální voda 1,5 l")
        waitFor("the price") { detailPrice("VO", "1001") != null }
        // Worked number: 14.9 × 0.9 − 0.5 = 12.91, which is the basic price after the 10 % and
        // 0,50 Kč shown in Velkoobchod's row in the first test.
        assertEquals(14.9 * 0.9 - 0.5, detailPrice("VO", "1001")!!, 1e-9)
        // Tapping the now checked row unchecks it, and confirming deletes the row.
        checkPrice(detail, prices, "Minerální voda 1,5 l")
        waitFor("the price removed") { detailPrice("VO", "1001") == null }
    }

    @Test
    fun aPriceEditedInItsDetailIsSaved() {
        val host = prices("Ceníky")
        val detail = tapRow(host, host.shown<FragmentPriceLists>(), "Velkoobchod")!!
        tab<FragmentPriceLists.FragmentPriceListDetail>(detail, "Ceny")
        val prices = detail.shown<FragmentPriceListPrices>()
        // displayImage is static. The test records it before "Obrázky" and expects the command to
        // flip it.
        val pictures = FragmentPriceListSettings.displayImage
        choose(prices, "Obrázky")
        assertEquals(!pictures, FragmentPriceListSettings.displayImage)
        // a row added here has a rowid of its own, unlike the product's
        checkPrice(detail, prices, "Minerální voda 1,5 l")
        waitFor("the price") { detailPrice("VO", "1001") != null }
        editRow<FragmentPriceListPrices.FragmentPriceDetail>(detail, prices, "Minerální voda 1,5 l", "Cena", "12.5")
        assertEquals(12.5, detailPrice("VO", "1001")!!, 1e-9)
        // The engine returns the edited row. The next line checks that ZAKL's own price of 14.9
        // for the product is untouched, so only the VO row changed.
        assertEquals(12.5, price("VO", "1001").mPriceUnit!!, 1e-9)
        assertEquals(14.9, detailPrice("ZAKL", "1001")!!, 1e-9)
    }

    @Test
    fun quantityDiscountsListShowEditAndPrice() {
        // From 10 pcs a coefficient of 5 (percent, by the checks below), and from 50 pcs a fixed
        // price of 25, which the test then edits to 24.
        insert("tblPriceListDiscount", "IDPriceList" to "ZAKL", "IDProduct" to "1002", "Pcs1" to 10.0, "Coefficient1" to 5.0, "Pcs2" to 50.0, "Price2" to 25.0)
        val host = prices("Ceníky")
        val detail = tapRow(host, host.shown<FragmentPriceLists>(), "Základní ceník")!!
        tab<FragmentPriceLists.FragmentPriceListDetail>(detail, "Množstevní\nslevy")
        val list = detail.shown<FragmentQuantityDiscountList>()
        waitFor(detail) { "Pomerančový džus 1 l" in it }
        choose(list, "Šarže")
        // The "Šarže" command leaves mfShowIdItem off.
        assertFalse(list.mData.mfShowIdItem)
        editRow<FragmentQuantityDiscountList.FragmentDiscountDetail>(detail, list, "Pomerančový džus 1 l", "Cena(2)", "24")
        // Worked numbers: below 10 pcs the list price is 32; at 10 pcs it is 32 × 0.95 = 30.4; at
        // 50 pcs the edited fixed price of 24 replaces it.
        assertEquals(32.0, price("ZAKL", "1002", 5.0).mPriceUnit!!, 1e-9)
        assertEquals(32.0 * 0.95, price("ZAKL", "1002", 10.0).mPriceUnit!!, 1e-9)
        assertEquals(24.0, price("ZAKL", "1002", 50.0).mPriceUnit!!, 1e-9)
    }

    /** Ceníky → Akce na zákazníky → Akce Kavárna Na Rohu → its "Zákazníci" tab; returns the detail and that tab's list. */
    private fun actionClients(): Pair<ActivityFragmentHost, FragmentClientActionList.FragmentClientActionDetail.FragmentClientList> {
        // The tab title contains a line break, as the tab's text does.
        val host = prices("Akce na\nzákazníky")
        val detail = tapRow(host, host.shown<FragmentClientActionList>(), "Akce Kavárna Na Rohu")!!
        tab<FragmentClientActionList.FragmentClientActionDetail>(detail, "Zákazníci")
        return Pair(detail, detail.shown<FragmentClientActionList.FragmentClientActionDetail.FragmentClientList>())
    }

    @Test
    fun clientsAddedToAClientActionGetItsPricesAndRemovedLoseThem() {
        val (detail, clients) = actionClients()
        tapRow(detail, clients, "Kavárna Na Rohu", opens = false)   // listed; a tap opens nothing
        choose(clients, "Nový")
        // "Nový" starts the client picker as a separate activity, and open() brings it up.
        val select = open(started(detail))
        val picker = select.shown<FragmentClientSelect>()
        tapRow(select, picker, "Drogerie Květa", opens = false)
        choose(picker, "Uložit")
        settle()
        // A client added to the action gets a tblClientPriceList row of type "U" for UA1004.
        assertEquals("U", Db.fetchString("select IDType from tblClientPriceList where IDClient='1003' and IDPriceList='UA1004'"))
        // With document type FAK, the added client gets the action price of 359 for product 1003.
        assertEquals(359.0, price("ZAKL", "1003", client = "1003", orderType = "FAK").mActionPrice!!, 1e-9)
        // "Odstranit": the rows get check boxes; the checked one goes
        clients.reloadContent(null)   // back from the picker, as onResume does when the database changed
        choose(clients, "Odstranit")
        tapRow(detail, clients, "Drogerie Květa", opens = false)
        confirmChecks(clients)
        // A count of zero means the checked client's only link row was deleted.
        assertEquals(0, Db.fetchIntNotNull("select count(*) from tblClientPriceList where IDClient='1003'"))
    }

    @Test
    fun theClientPickerShowsEachClientsAddressOnce() {
        val (detail, clients) = actionClients()
        choose(clients, "Nový")
        val select = open(started(detail))
        val rows = select.shown<FragmentClientSelect>().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Only attached rows are searched, without scrolling, so the client must be within the
        // first screen of the picker.
        waitFor("row Drogerie Květa") { (0 until rows.childCount).any { "Drogerie Květa" in texts(rows.getChildAt(it)) } }
        val row = (0 until rows.childCount).map { texts(rows.getChildAt(it)) }.first { "Drogerie Květa" in it }
        assertTrue("$row", "Masarykova 8 Brno 60200" in row)
    }

    /** Checks the item containing [label] in the single-choice dialog shown last and confirms it. */
    private fun pickItem(label: String) {
        // The last dialog must be an appcompat AlertDialog with a list. The item is found by
        // substring of each adapter entry's toString.
        val dialog = shownDialog() as androidx.appcompat.app.AlertDialog
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        assertTrue("$label in $items", items.any { label in it })
        // Checks the first entry that contains the label; answer() then presses the dialog's
        // confirm button.
        dialog.listView.setItemChecked(items.indexOfFirst { label in it }, true)
        answer()
    }

    @Test
    fun aDocumentLineTakesTheEnginePriceOfItsListDiscountAndAction() {
        // A quantity discount of 5 % from 10 pcs on ZAKL for product 1001, which the line of 12
        // pcs below reaches.
        insert("tblPriceListDiscount", "IDPriceList" to "ZAKL", "IDProduct" to "1001", "Pcs1" to 10.0, "Coefficient1" to 5.0)
        // Static settings that make a new document ask for a price list and a discount. finally
        // resets them and clears mOrder so later tests start without them.
        FragmentOrderSettings.choosePriceList = true; FragmentOrderSettings.chooseDiscount = true
        try {
            // Doklady, "Nový": client 1004 (client action UA1004), invoice, price list ZAKL, discount SLQ
            val list = open(FragmentOrderList::class.java)
            choose(fragment(list, FragmentOrderList::class.java), "Nový")
            // "Nový" started the client picker for a result. The reply puts client 1004 under the
            // extra key that the picker's intent names in "id".
            val picker = shadowOf(list).nextStartedActivityForResult
            shadowOf(list).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra(picker.intent.getStringExtra("id"), "1004"))
            idle()
            // The dialogs come in this order: document type, price list, discount.
            pickItem("FAK"); pickItem("Základní ceník"); pickItem("Množstevní slevy")
            open(started(list))
            val order = FragmentOrderDetail.mOrder
            for ((product, pcs) in listOf("1003" to 6.0, "1004" to 1.0, "1001" to 12.0)) order.addProduct(product, pcs, null, false, null, true)
            fun line(product: String, col: String) = Db.fetchString("select $col from tblOrderDetail where IDOrder=? and IDProduct=?", order.mIDOrder, product)
            // an action price drops the document's discount from its line
            assertEquals(listOf("389", "359", "UA1004", null), listOf("UnitPrice", "ActionPrice", "IDAction", "IDDiscount").map { line("1003", it) })
            assertEquals(listOf("19.9", "AKCE12", null), listOf("ActionPrice", "IDAction", "IDDiscount").map { line("1004", it) })
            // the price list's quantity discount from 10 pcs; the document's discount stays on the line
            assertEquals(14.9 * 0.95, line("1001", "UnitPrice")!!.toDouble(), 0.01)
            assertEquals(listOf(null, "SLQ"), listOf("ActionPrice", "IDDiscount").map { line("1001", it) })
        } finally {
            FragmentOrderSettings.choosePriceList = false; FragmentOrderSettings.chooseDiscount = false
            FragmentOrderDetail.mOrder = null
        }
    }

    @Test
    fun actionsOnlyWhereTheDocumentTypeAllowsThemAndTheListingDiscountOnlyWithoutAnAction() {
        assertNull(price("ZAKL", "1004", client = "1005").mActionPrice)              // no document type: no action
        // With FAK, product 1004 gets the action price of 19.9 for client 1005.
        assertEquals(19.9, price("ZAKL", "1004", client = "1005", orderType = "FAK").mActionPrice!!, 1e-9)
        // the client action applies to its own client only
        assertNull(price("ZAKL", "1003", client = "1005", orderType = "FAK").mActionPrice)
        // the client's listing discount, unless the product has an action price
        insert("tblProductList", "IDClient" to "1005", "IDProduct" to "1007", "Number" to "0", "Coefficient" to 10.0)
        // Both products get a listing discount of 10 for client 1005.
        insert("tblProductList", "IDClient" to "1005", "IDProduct" to "1004", "Number" to "0", "Coefficient" to 10.0)
        // Worked numbers: 79 × 0.9 = 71.1 for client 1005. The next line shows client 1004, with
        // no listing row, paying the full 79.
        assertEquals(79.0 * 0.9, price("ZAKL", "1007", client = "1005", orderType = "FAK").mPriceUnit!!, 1e-9)
        assertEquals(79.0, price("ZAKL", "1007", client = "1004", orderType = "FAK").mPriceUnit!!, 1e-9)
        // Product 1004 has an action price, so its listing discount is not applied and the unit
        // price stays at 24.5.
        assertEquals(24.5, price("ZAKL", "1004", client = "1005", orderType = "FAK").mPriceUnit!!, 1e-9)
    }

    @Test
    fun anActionWithoutAnEndDateHoldsForAClientToo() {
        // A list of type "A" based on ZAKL, with a start date and no end date.
        insert("tblPriceList", "IDPriceList" to "AKCE0", "IDType" to "A", "IDPriceListBase" to "ZAKL", "IDCurrency" to "CZK",
            "DateStart" to "2026-01-01 00:00:00", "Name" to "Stálá akce")
        insert("tblPriceListDetail", "IDPriceList" to "AKCE0", "IDProduct" to "1005", "PriceUnit" to 45.0, "InclVAT" to 0)
        // the documents' engine (PriceList, which Order prices with) and DaoPriceList
        assertEquals(45.0, PriceList("ZAKL", null).getPrice("1005", null, 1.0, true, null, "1005")!!.mActionPrice!!, 1e-9)
        assertEquals(45.0, price("ZAKL", "1005", client = "1005", orderType = "FAK").mActionPrice!!, 1e-9)
    }

    @Test
    fun aListPriceWithVatAndNoActionForTheProductIsPriced() {
        // Marks ZAKL's price of product 1005 as including VAT; the expected unit price is 49 with
        // no action price.
        Db.execSQL("update tblPriceListDetail set InclVAT=1 where IDPriceList='ZAKL' and IDProduct='1005'")
        val p = price("ZAKL", "1005", client = "1005", orderType = "FAK")
        assertEquals(listOf(49.0, null), listOf(p.mPriceUnit, p.mActionPrice))
    }
}
