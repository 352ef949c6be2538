/*
 * Drives the order module end to end on seeded data and checks tblOrder, tblOrderDetail, stock,
 * cash and EET tables through Db. A new order passes through the client picker and a chain of
 * single-choice dialogs, and its detail host is then built from the intent the list started. The
 * helpers share one pattern: take the activity a screen started from its shadow, build it with
 * Robolectric, idle the main looper, and answer dialogs by title. FragmentOrderDetail.mOrder and
 * the FragmentOrderSettings flags are statics shared between tests. resetSettings therefore clears
 * them, the test's tblSettings rows and preferences after every test.
 */
package cz.zalnevia.magent

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.ContextMenuRecyclerView
import androidx.recyclerview.widget.RecyclerView
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.client.FragmentClientList
import cz.zalnevia.magent.client.FragmentClientListBase
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.fragment.FragmentDetailBase
import cz.zalnevia.magent.order.FragmentOrderDetailEditNewJava
import cz.zalnevia.magent.fragment.FragmentSignatureTake
import cz.zalnevia.magent.widget.DialogDatePickerFragment
import cz.zalnevia.magent.order.FragmentOrderDetail
import cz.zalnevia.magent.order.FragmentOrderList
import cz.zalnevia.magent.order.FragmentOrderSettings
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.io.FileOutputStream

/** Orders (module "Doklady"): list, new order through the pickers, detail, lines, close and storno. */
class OrderTest : SeededTest() {
    /** Answers the picker the activity started with the row of the given id. */
    private fun pick(activity: Activity, id: String) {
        // The picker was started for a result; its own extra id names the key under which the
        // caller reads the reply.
        val started = shadowOf(activity).nextStartedActivityForResult
        val key = started.intent.getStringExtra("id")
        // The chosen id is put under that key, so the caller finds it where it looks.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(key, id))
        // idle runs the main-thread work the result triggers, such as showing the next step's
        // dialog.
        idle()
    }

    /** Answers the single-choice dialog shown last: checks the item containing the label and confirms. */
    private fun choose(label: String) {
        // Only appcompat AlertDialogs are expected here; any other kind of latest dialog fails the
        // cast.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val list = dialog.listView
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // Matching by contains lets callers pass a code such as PRO or a full name; the first item
        // that matches wins.
        val i = items.indexOfFirst { it.contains(label) }
        assertTrue("$label in $items", i >= 0)
        list.setItemChecked(i, true)
        // The checked item takes effect through the positive button, as a user's tap and confirm
        // would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Builds the title, then ': message' when a message view exists; if the title view is missing,
     * toString of null yields the text null.
     */
    private fun dialogTitle(): String =
        ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString() +
            ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message)?.text?.let { ": $it" }.orEmpty()

    /** Confirms every question the close asks until the order reaches the state; returns the questions. */
    private fun confirmUntil(id: String, state: String): List<String> {
        val asked = mutableListOf<String>()
        var last: android.app.Dialog? = null
        // Polls for at most 20 s, sleeping 50 ms between checks and idling the looper so queued
        // work and dialogs can run.
        val end = System.currentTimeMillis() + 20000
        while (state != Db.fetchString("select ROWSTAT from tblOrder where IDOrder=?", id)) {
            assertTrue("waiting for $state after $asked ", System.currentTimeMillis() < end)
            val dialog = ShadowDialog.getLatestDialog()
            // Dialogs are tracked by identity in last, so a dialog still on screen is answered
            // only once, and only while it shows.
            if (dialog != null && dialog !== last && dialog.isShowing) {
                last = dialog; asked += dialogTitle(); answer(DialogInterface.BUTTON_POSITIVE)
            }
            Thread.sleep(50); idle()
        }
        return asked
    }

    /** Command 21 of the list: client -> order type -> price list -> discount -> payment -> delivery date; returns the opened detail. */
    private fun newOrder(idClient: String, orderType: String, priceList: String, payment: String): ActivityFragmentHost {
        // These statics switch on the optional steps, so every order made here asks for price
        // list, discount, payment and delivery date; resetSettings switches them off.
        FragmentOrderSettings.choosePriceList = true; FragmentOrderSettings.chooseDiscount = true
        FragmentOrderSettings.choosePayment = true; FragmentOrderSettings.chooseDeliveryDate = true
        val list = open(FragmentOrderList::class.java)
        // Index -1 with no row starts a new order instead of opening an existing one.
        fragment(list, FragmentOrderList::class.java).onItemSelect(-1, null, null)
        idle()
        pick(list, idClient)
        choose(orderType)
        choose(priceList)
        // The discount step is always answered with the none entry.
        choose("(žádný)")
        choose(payment)
        // The dialogs come in a fixed order: client, type, price list, discount, payment; this
        // last positive answer accepts the delivery date.
        answer(DialogInterface.BUTTON_POSITIVE)
        val started = shadowOf(list).nextStartedActivity
        // ActivityFragmentHost shows the fragment class named in the class extra, so this checks
        // that the detail is the screen being opened.
        assertEquals(FragmentOrderDetail::class.java.name, started.getStringExtra("class"))
        return Robolectric.buildActivity(ActivityFragmentHost::class.java, started).setup().get().also { idle() }
    }

    /**
     * mOrder is static, so it refers to the order of the most recently opened detail.
     */
    private fun order() = FragmentOrderDetail.mOrder
    private fun orderRow(col: String) = Db.fetchString("select $col from tblOrder where IDOrder=?", order().mIDOrder)

    /** Taps command [id] where the screen shows it: an item of its toolbar (an action or in the overflow). */
    private fun command(screen: ActivityFragmentHost, id: Int) {
        idle()
        val menu = screen.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu
        // Visibility is asserted first, so a hidden command fails naming its id instead of
        // silently doing nothing.
        assertTrue("command $id in the toolbar", menu.findItem(id)?.isVisible == true)
        menu.performIdentifierAction(id, 0)
        idle()
    }

    private fun stock(idProduct: String) =
        Db.fetchDouble("select StockPcs from tblStockDetail where IDStock='SKL1' and IDProduct=?", idProduct)!!

    /** An invoice (FAK: stock out, no cash) to client 1005, which has IČO and DIČ, with 2 x 1005 (ZAKL 49.00 + 21 %). */
    private fun sale(): ActivityFragmentHost =
        newOrder("1005", "FAK", "Základní ceník", "Převodem").also {
            // The tests take a positive result from addProduct as a written line; updateTotals
            // then recomputes the header sums the tests read.
            assertTrue(order().addProduct("1005", 2.0, null, false, null, true) > 0)
            order().updateTotals(true)
        }

    /** [sale] closed (state B), the question to send it answered no. */
    private fun closedSale(): Pair<ActivityFragmentHost, String> {
        val detail = sale()
        val id = order().mIDOrder
        command(detail, FragmentOrderDetail.CMD_ORDER_CLOSE)
        // confirmUntil answers every question until the row state is B; the send question comes
        // after that and is declined here.
        confirmUntil(id, "B")
        answerDialog("Odeslat doklad na server?", DialogInterface.BUTTON_NEGATIVE)
        return Pair(detail, id)
    }

    /** Waits for the dialog whose title starts with [title] and presses [button]. */
    private fun answerDialog(title: String, button: Int = DialogInterface.BUTTON_POSITIVE) {
        // The latest dialog must be showing and its title must match, so a dialog left over from
        // an earlier step is not answered.
        waitFor("dialog $title") { ShadowDialog.getLatestDialog()?.isShowing == true && dialogTitle().startsWith(title) }
        answer(button)
    }

    @After
    fun resetSettings() {
        FragmentOrderDetail.mOrder = null
        FragmentOrderDetail.sSqlidOfNewOrderToStart = 0
        FragmentOrderSettings.choosePriceList = false; FragmentOrderSettings.chooseDiscount = false
        FragmentOrderSettings.choosePayment = false; FragmentOrderSettings.chooseDeliveryDate = false
        // chooseOrderType is set back to true, unlike the other flags, because one test switches
        // it off through the settings page.
        FragmentOrderSettings.chooseOrderType = true
        // The doubled backslashes are Kotlin escapes; the stored keys are the ones the tests
        // insert.
        Db.execSQL("delete from tblSettings where KeyName in (?, ?)", "Forms\\form_order_detail\\PageAccess10", "Forms\\form_order_detail\\PricePerWeight")
        FragmentPreferenceNew.edit { remove("SyncExportDocuments"); remove("UseBatches"); remove("DisableStornoOlderThan"); remove("ClientPriceListOverOrderType"); remove("app_show_products_only_from_price_list") }
        FragmentPreferenceNew.invalidate()
    }

    @Test
    fun documentListSearchesByTextShowsTheStateIconAndSortsByType() {
        val list = open(FragmentOrderList::class.java)
        val fragment = fragment(list, FragmentOrderList::class.java)
        // Each call waits for the list's load and then reads only the laid-out children.
        fun rows(): List<View> { await(fragment.mData); val r = list.findViewById<RecyclerView>(R.id.recycler_view); return (0 until r.childCount).map { r.getChildAt(it) } }
        // createdFromResId tells which drawable resource each row's state icon was made from.
        fun icons() = rows().map { shadowOf(it.findViewById<ImageView>(R.id.img).drawable).createdFromResId }
        // search: the open seed order, its icon yellow
        fragment.mData.onQueryTextSubmit("OB260001")
        assertEquals(listOf(R.drawable.yellow_circle), icons())
        // a replicated order's icon is green
        fragment.mData.onQueryTextSubmit("PR260001")
        assertEquals(listOf(true), rows().map { texts(it).contains("PRO PR260001") })
        assertEquals(listOf(R.drawable.green_circle), icons())
        fragment.mData.onQueryTextSubmit("")
        // The sort item is given by id 2 in group 1; after sorting by type, the first row must be
        // an invoice.
        fragment.mData.onOptionsItemSelected(fragment, RoboMenuItem(2).apply { groupId = 1 })  // "Řadit - Typ Dokladu"
        assertTrue(texts(rows().first()).any { it.startsWith("FAK FA26") })
    }

    @Test
    fun theListSettingsPageTurnsTheOrderTypeStepOff() {
        val list = open(FragmentOrderList::class.java)
        // This item opens the list's settings page, whose started intent is built next.
        fragment(list, FragmentOrderList::class.java).onOptionsItemSelected(RoboMenuItem(53))
        val page = open(shadowOf(list).nextStartedActivity)
        fragment(page, FragmentOrderSettings::class.java).findPreference<SwitchPreferenceCompat>("OrderChooseOrderType")!!.performClick()
        // The switch writes straight to the static flag, which is checked before a new order is
        // started.
        assertEquals(false, FragmentOrderSettings.chooseOrderType)
        // a new order takes the client's default type without asking
        fragment(list, FragmentOrderList::class.java).onItemSelect(-1, null, null)
        idle()
        pick(list, "1004")
        // With the step off, no type dialog comes: the detail starts right after the client pick.
        assertEquals(FragmentOrderDetail::class.java.name, shadowOf(list).nextStartedActivity.getStringExtra("class"))
        // The client's newest order carries PRO without any type having been chosen.
        assertEquals("PRO", Db.fetchString("select IDOrderType from tblOrder where IDClient='1004' order by sqlite_rowid desc limit 1"))
    }

    @Test
    fun newOrderGoesThroughThePickersAndOpensTheDetail() {
        newOrder("1003", "PRO", "Ceník Drogerie Květa", "Hotově")
        val order = order()
        // The new id must be PR26 followed by four digits; the assertion message shows the actual
        // id.
        assertTrue(order.mIDOrder, order.mIDOrder.matches(Regex("PR26\\d{4}")))
        assertEquals("1003", orderRow("IDClient"))
        assertEquals("PRO", orderRow("IDOrderType"))
        assertEquals("KL1003", orderRow("IDPriceList"))
        assertEquals("HOT", orderRow("IDPaymentType"))
        assertEquals("N", orderRow("ROWSTAT"))
        assertEquals(1, Db.fetchInt("select count(*) from tblOrder where IDClient='1003' and ROWSTAT='N'"))  // one row for one pass of the steps
    }

    @Test
    fun theProposedDueDateFollowsThePickedPaymentTypeWhenTheClientHasNone() {
        // Clearing the client's own due days makes the due date depend on the payment that is
        // picked.
        Db.execSQL("update tblClient set OrderDueDays=null where IDClient='1005'")
        newOrder("1005", "FAK", "Základní ceník", "Hotově")  // FAK's own payment type PREV has 14 days, HOT 0
        // The picked payment has 0 days, so the due date is today; take(10) compares only the date
        // part.
        assertEquals(java.time.LocalDate.now().toString(), orderRow("DueDate")!!.take(10))
    }

    @Test
    fun theDiscountStepProposesTheOrderTypesDiscountWhenTheTypeIsPreferred() {
        // The preference favours the order type over the client's price list; with the type's ZAKL
        // list and SLQ discount set below, the discount step should propose the type's discount.
        FragmentPreferenceNew.edit { putBoolean("ClientPriceListOverOrderType", false) }
        FragmentPreferenceNew.invalidate()
        Db.execSQL("update tblOrderType set IDPriceList='ZAKL', IDDiscount='SLQ' where IDOrderType='PRO'")
        FragmentOrderSettings.choosePriceList = true; FragmentOrderSettings.chooseDiscount = true
        val list = open(FragmentOrderList::class.java)
        fragment(list, FragmentOrderList::class.java).onItemSelect(-1, null, null)
        idle()
        pick(list, "1003")
        choose("PRO")
        choose("Základní ceník")
        // The dialog is read, not answered: its checked position is the proposed discount.
        val discounts = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        assertEquals("Množstevní slevy", discounts.getItemAtPosition(discounts.checkedItemPosition))
    }

    @Test
    fun theClientListsOrderCommandStartsAnOrderForItsClient() {
        val clients = show(FragmentClientList::class.java)
        // The menu info is built by hand with client 1003's rowid as its id, as a long press on
        // that row would supply it.
        val info = ContextMenuRecyclerView.RecyclerViewContextMenuInfo(0, Db.fetchLongNotNull("select sqlite_rowid from tblClient where IDClient='1003'"), null)
        clients.onContextItemSelected(object : RoboMenuItem(FragmentClientListBase.MENU_CLIENT_ORDER) { override fun getMenuInfo() = info })
        idle()
        // Only the type is asked here, since the other optional steps are off outside newOrder.
        choose("OBJ")
        assertEquals(FragmentOrderDetail::class.java.name, shadowOf(clients.requireActivity()).nextStartedActivity.getStringExtra("class"))
        assertEquals("OBJ", Db.fetchString("select IDOrderType from tblOrder where IDClient='1003' order by sqlite_rowid desc limit 1"))
    }

    @Test
    fun twoProductsWriteLinesWithTheEnginePricesAndTotals() {
        newOrder("1003", "PRO", "Ceník Drogerie Květa", "Hotově")
        val order = order()
        assertTrue(order.addProduct("1005", 2.0, null, false, null, true) > 0)
        assertTrue(order.addProduct("1007", 3.0, null, false, null, true) > 0)
        order.updateTotals(true)
        // Unit prices come from the pricing engine for the client's price list.
        assertEquals(44.0, Db.fetchDouble("select UnitPrice from tblOrderDetail where IDOrder=? and IDProduct='1005'", order.mIDOrder)!!, 0.001)
        assertEquals(71.0, Db.fetchDouble("select UnitPrice from tblOrderDetail where IDOrder=? and IDProduct='1007'", order.mIDOrder)!!, 0.001)
        // The base is 2 x 44 + 3 x 71 = 301, and the VAT, at 21 % of 301, is 63.21.
        assertEquals(301.0, Db.fetchDouble("select BaseVAT2 from tblOrder where IDOrder=?", order.mIDOrder)!!, 0.001)
        assertEquals(63.21, Db.fetchDouble("select TotalVAT2 from tblOrder where IDOrder=?", order.mIDOrder)!!, 0.001)
    }

    @Test
    fun closeWritesTheStockDocumentSetsBAndAsksToSync() {
        val before = stock("1005")  // other tests' sales may have lowered the seed's 18
        val detail = sale()
        val id = order().mIDOrder
        command(detail, FragmentOrderDetail.CMD_ORDER_CLOSE)
        // The close asks exactly one question before the state reaches B, and its text includes
        // the order title.
        assertEquals(listOf("Uzavřít doklad\n" + order().title + ": Po uzavření již nelze doklad měnit.\nChcete pokračovat?"), confirmUntil(id, "B"))
        answerDialog("Odeslat doklad na server?")
        // Answering yes to the send question starts the sync service.
        assertNotNull("the sync starts", shadowOf(app).nextStartedService)
        // Closing writes an outgoing stock document under the order's id, and the stock drops by
        // the 2 pieces sold.
        assertEquals(before - 2, stock("1005"), 0.001)
        assertEquals("O", Db.fetchString("select Type from tblStockIO where IDDoc=?", id))
        assertEquals(2.0, Db.fetchDouble("select StockPcs from tblStockIODetail where IDDoc=? and IDProduct='1005'", id)!!, 0.001)
    }

    @Test
    fun aTypeThatAsksForASignatureClosesOnceSignedAndShowsItsTab() {
        // The type's Signature value and the PageAccess10 setting are what give this order the
        // signature step and the PODPIS tab.
        Db.execSQL("update tblOrderType set Signature=2 where IDOrderType='FAK'")
        Db.execSQL("insert into tblSettings (KeyName, Value, AID) values (?, '1', '*')", "Forms\\form_order_detail\\PageAccess10")
        val detail = sale()
        val id = order().mIDOrder
        assertTrue(texts(detail.window.decorView).contains("PODPIS"))
        command(detail, FragmentOrderDetail.CMD_ORDER_CLOSE)
        // The close starts the signature pad for a result instead of finishing.
        val take = shadowOf(detail).nextStartedActivityForResult
        val pad = Robolectric.buildActivity(ActivityFragmentHost::class.java, take.intent).setup().get().also { idle() }
        val view = pad.findViewById<View>(R.id.signature)
        // A stroke from 10,10 to 60,60 is sent to the pad's view, so there is something to save.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 60f)
            .forEach { (action, at) -> view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0)) }
        // After the pad's item 12 is selected, the order's signature file must be non-empty.
        fragment(pad, FragmentSignatureTake::class.java).onOptionsItemSelected(RoboMenuItem(12))
        assertTrue(order().signatureFile.length() > 0)
        // The pad's result code is handed back to the detail, which goes on with the close;
        // confirmUntil answers what remains.
        shadowOf(detail).receiveResult(take.intent, shadowOf(pad).resultCode, null)
        idle()
        confirmUntil(id, "B")
    }

    @Test
    fun closingACashSaleWritesItsCashDocument() {
        val detail = newOrder("1005", "PRO", "Základní ceník", "Hotově")
        assertTrue(order().addProduct("1005", 2.0, null, false, null, true) > 0)
        order().updateTotals(true)
        // The id and total are read before the close, which the cash line is compared against.
        val (id, total) = Pair(order().mIDOrder, order().mTotal)
        command(detail, FragmentOrderDetail.CMD_ORDER_CLOSE)
        confirmUntil(id, "B")
        // the cash register's receipt for the order: its ID from CashDoc's template CDIA#R4#Y2#J5 (the agenda id less 4 characters)
        val cash = Db.fetchBundle("select IDDoc, Amount, IO from tblCashDetail where Reference=?", id)!!
        assertEquals("I", cash.getString("IO"))
        // The receipt is an incoming cash line for the order's full total, linked to the order by
        // Reference.
        assertEquals(total, cash.getDouble("Amount"), 0.001)
        assertTrue(cash.getString("IDDoc")!!, cash.getString("IDDoc")!!.startsWith("CDIA01"))
    }

    @Test
    fun stornoReversesTheStockAndSetsS() {
        // The stock is read before the sale, because the storno must bring it back to exactly this
        // value.
        val before = stock("1005")
        val (detail, id) = closedSale()
        FragmentPreferenceNew.edit { putString("SyncExportDocuments", "SyncExportYes") }  // the sync settings page: send without asking
        command(detail, FragmentOrderDetail.CMD_ORDER_CANCEL)
        // confirmUntil answers the storno's questions until the state is S.
        confirmUntil(id, "S")
        // peekNextStartedService does not take the intent off the queue, so the wait can poll it
        // repeatedly.
        waitFor("the sync") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(before, stock("1005"), 0.001)
        // The reversing stock document is incoming and has its own id: X followed by the order id.
        assertEquals("I", Db.fetchString("select Type from tblStockIO where IDDoc=?", "X$id"))
    }

    @Test
    fun stornoAgeLimitIsTheOneOfThePricingPage() {
        val (_, id) = closedSale()
        // IssueDate is moved 10 days back in SQL, and the order is reloaded so canCancel sees the
        // new date.
        Db.getDb().execSQL("update tblOrder set IssueDate=datetime('now','localtime','-10 days') where IDOrder=?", arrayOf(id))
        order().load(order().mSqlid)
        assertTrue("10 days old, the page's default limit is 21 days", order().canCancel())
        FragmentPreferenceNew.edit { putString("DisableStornoOlderThan", "5") }
        // invalidate follows the edit, so the new 5-day limit is the one canCancel reads.
        FragmentPreferenceNew.invalidate()
        assertTrue("10 days old, limit 5 days", !order().canCancel())
    }

    @Test
    fun closeIsRefusedWithoutLinesAndForAClientWithoutDic() {
        val detail = newOrder("1005", "PRO", "Základní ceník", "Hotově")
        val id = order().mIDOrder
        command(detail, FragmentOrderDetail.CMD_ORDER_CLOSE)
        answerDialog("Uzavřít doklad")
        // An order without lines: after the close is confirmed, the empty-order question is
        // declined.
        answerDialog("Doklad nemá žádné položky", DialogInterface.BUTTON_NEGATIVE)
        assertEquals("N", orderRow("ROWSTAT"))
        // Nothing has changed: the state is still N and no stock document exists.
        assertEquals(0, Db.fetchInt("select count(*) from tblStockIO where IDDoc=?", id))

        val kveta = newOrder("1003", "PRO", "Ceník Drogerie Květa", "Hotově")
        order().addProduct("1005", 1.0, null, false, null, true)
        command(kveta, FragmentOrderDetail.CMD_ORDER_CLOSE)
        answerDialog("Uzavřít doklad")
        // Client 1003 lacks IČO or DIČ, so the check refuses the close.
        answerDialog("Kontrola dokladu: IČO nebo DIČ klienta chybí")
        assertEquals("N", orderRow("ROWSTAT"))
        // Besides refusing, the check opens the client editor so the missing numbers can be filled
        // in.
        assertEquals(cz.zalnevia.magent.client.FragmentClientEdit::class.java.name, shadowOf(kveta).nextStartedActivity.getStringExtra("class"))
    }

    @Test
    fun aTotalOverTheTypesRefusingLimitKeepsTheOrderOpen() {
        // A limit of 50 on the total without VAT, with the refusing action set; the sale's 98.00
        // exceeds it.
        Db.execSQL("update tblOrderType set TotalMax=50, TotalMaxInclVAT=0, TotalMaxAction='R' where IDOrderType='FAK'")
        val detail = sale()  // 98.00 without VAT
        val id = order().mIDOrder
        command(detail, FragmentOrderDetail.CMD_ORDER_CLOSE)
        answerDialog("Uzavřít doklad")
        answerDialog("Kontrola dokladu: Hodnota dokladu")
        // 60 rounds of 50 ms give any background close 3 s to act before the test asserts that
        // nothing happened.
        repeat(60) { Thread.sleep(50); idle() }
        assertEquals("N", orderRow("ROWSTAT"))
        assertEquals(0, Db.fetchInt("select count(*) from tblStockIO where IDDoc=?", id))
    }

    /** The fragments under [fm], tabs included. */
    private fun all(fm: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> =
        fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    /** The "Detail" tab (the order's lines) of the opened detail. */
    private fun lines(detail: ActivityFragmentHost): FragmentOrderDetail.FragmentDetail {
        // The order's pager must already have created the Detail tab, or first throws.
        return all(detail.supportFragmentManager).filterIsInstance<FragmentOrderDetail.FragmentDetail>().first()
    }
    /** Long-presses the order's (first) line in [lines] and picks [item] of its menu: 1 "Duplikovat", 2 "Smazat". */
    /** The line editor of the line [sqlid], opened from the order's [lines] as a row's tap opens it, once its row has loaded; returns its host and form. */
    private fun lineEditor(detail: ActivityFragmentHost, lines: FragmentOrderDetail.FragmentDetail, sqlid: Long): Pair<FragmentOrderDetailEditNewJava, FragmentOrderDetailEditNewJava.FragmentDetail> {
        // onItemEdit starts the line editor as a new activity, which is built next from the intent
        // the detail started.
        lines.onItemEdit(0, sqlid, Bundle())
        val editor = Robolectric.buildActivity(ActivityFragmentHost::class.java, shadowOf(detail).nextStartedActivity).setup().get().also { idle() }
        val form = all(editor.supportFragmentManager).filterIsInstance<FragmentOrderDetailEditNewJava.FragmentDetail>().first()
        val count = (form.getCell("editf_OrderPcs") as FragmentDetailBase<*>.CellEdit).mEditText
        // The count field is empty until the row loads off the main thread, so the editor is
        // handed back only after that.
        waitFor("the line's count") { count.text.isNotEmpty() }   // the row loads off the main thread
        return Pair(fragment(editor, FragmentOrderDetailEditNewJava::class.java), form)
    }

    private fun longPressLine(lines: FragmentOrderDetail.FragmentDetail, item: Int) {
        // Position 0 and the rowid of the order's first fetched line are passed, as a long press
        // on that row would pass them.
        lines.onItemLongClick(lines.listView, lines.listView, 0, Db.fetchLongNotNull("select sqlite_rowid from tblOrderDetail where IDOrder=?", order().mIDOrder))
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the item, as a tap on it would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }
    /**
     * Returns null when the order has no line for the product, which the delete check relies on.
     */
    private fun line(idProduct: String, col: String) =
        Db.fetchString("select $col from tblOrderDetail where IDOrder=? and IDProduct=?", order().mIDOrder, idProduct)

    /** A new order's screen with the date picker of its header's VAT date open. */
    private fun vatDatePicker(): ActivityFragmentHost {
        val detail = newOrder("1005", "PRO", "Základní ceník", "Hotově")
        val header = all(detail.supportFragmentManager).filterIsInstance<FragmentOrderDetail.FragmentInvoice>().first()
        val cell = header.getCell("date_VATDate") as FragmentDetailBase.CellDate
        // Tapping the VAT date cell's button opens a DialogDatePickerFragment; idle lets it show
        // its dialog.
        cell.onClick(cell.btnDate)
        idle()
        return detail
    }
    /**
     * Throws NoSuchElementException if no picker fragment is attached to this activity's manager.
     */
    private fun ActivityFragmentHost.datePicker() = supportFragmentManager.fragments.filterIsInstance<DialogDatePickerFragment>().first().dialog as DatePickerDialog

    @Test
    fun aDatePickedInTheHeaderReachesTheOrder() {
        val picker = vatDatePicker().datePicker()
        // Months are zero-based, so 0 is January and the stored date is 2027-01-15.
        picker.updateDate(2027, 0, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("2027-01-15", order().mVATDate.toISOString()!!.take(10))
    }

    @Test
    fun theHeadersDatePickerOpenWhileTheScreenTurnsClosesWithoutACrash() {
        val detail = vatDatePicker()
        detail.recreate()  // a rotation: the framework rebuilds the picker without the listener init gave it
        idle()
        // The recreated activity is reached through the shown dialog's owner, since the old
        // reference belongs to the destroyed instance.
        val turned = shownDialog().ownerActivity as ActivityFragmentHost
        val picker = turned.datePicker()
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the rebuilt picker must close it without finishing the activity, and the
        // order stays open.
        assertTrue(!picker.isShowing && !turned.isFinishing)
        assertEquals("N", orderRow("ROWSTAT"))
    }

    @Test
    fun theCustomerTabShowsTheAddressAndTheNoteIsSavedWithTheOrder() {
        val detail = sale()
        val pager = detail.findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager)
        pager.currentItem = 3  // "Zákazník"
        idle()
        // The address tab loads asynchronously; its text is one block joined by line breaks.
        waitFor("the client's address") { texts(pager).contains("Lékárna U Zlatého hada\nKarlova 3\n11000 Praha 1") }
        pager.currentItem = 4  // "Poznámka"
        // Command 24 is tapped before the note is typed, and command 12 after it; the typed note
        // must then be in the order row.
        command(detail, 24)
        (all(detail.supportFragmentManager).filterIsInstance<cz.zalnevia.magent.fragment.FragmentDetailComment>().first().view as android.widget.EditText).setText("Dovézt ráno")
        command(detail, 12)
        assertEquals("Dovézt ráno", orderRow("Comment"))
    }

    @Test
    fun theAddFormPicksAProductAndAddsItsLineWithTheEnginePrice() {
        val detail = sale()
        detail.findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager).currentItem = 1  // "Detail"
        // Command 21 on the Detail page starts the add form, which is built from the started
        // intent.
        command(detail, 21)
        val add = Robolectric.buildActivity(ActivityFragmentHost::class.java, shadowOf(detail).nextStartedActivity).setup().get().also { idle() }
        add.findViewById<android.widget.Button>(R.id.btn_product_id).performClick()
        val picker = shadowOf(add).nextStartedActivityForResult
        assertEquals(cz.zalnevia.magent.order.FragmentOrderProductList::class.java.name, picker.intent.getStringExtra("class"))
        // Answering the product list with 1007 makes the form load that product's price; the wait
        // holds until the unit price field is filled.
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("id", "1007"))
        waitFor("the product's price") { add.findViewById<android.widget.EditText>(R.id.edit_unit_price).text.isNotEmpty() }
        add.findViewById<android.widget.EditText>(R.id.edit_amount).setText("3")
        add.findViewById<android.widget.Button>(R.id.btn_add).performClick()
        idle()
        assertEquals(3.0, line("1007", "OrderPcs")!!.toDouble(), 0.001)
        assertEquals(79.0, line("1007", "UnitPrice")!!.toDouble(), 0.001)
        // The sale's 98.00 plus 3 x 79.00 gives 335.00.
        assertEquals(98.0 + 3 * 79.0, orderRow("BaseVAT2")!!.toDouble(), 0.001)
    }

    @Test
    fun theAddFormsNameSearchKeepsToTheOrdersPriceListWhenSoSet() {
        // The preference limits the name search to products on the order's price list.
        FragmentPreferenceNew.edit { putBoolean("app_show_products_only_from_price_list", true) }
        val detail = sale()
        detail.findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager).currentItem = 1  // "Detail"
        command(detail, 21)
        val add = Robolectric.buildActivity(ActivityFragmentHost::class.java, shadowOf(detail).nextStartedActivity).setup().get().also { idle() }
        add.findViewById<android.widget.EditText>(R.id.edit_product_name).setText("áva")  // 1006 "Dárkový balíček káva..." is not in ZAKL, 1003 "Káva zrnková" is
        add.findViewById<android.widget.Button>(R.id.btn_product_name).performClick()
        // The name search fills the product id field when it finds a product, which the wait
        // watches for.
        waitFor("the found product") { add.findViewById<android.widget.EditText>(R.id.edit_product_id).text.isNotEmpty() }
        assertEquals("1003", add.findViewById<android.widget.EditText>(R.id.edit_product_id).text.toString())
    }

    @Test
    fun aScannedEan128CodeAddsItsProduct() {
        val detail = newOrder("1005", "PRO", "Základní ceník", "Hotově")
        val lines = lines(detail)
        lines.onScannerData("0108594001007004", "EAN128")  // GTIN-14 of the 1007 EAN
        idle()
        assertEquals(1.0, line("1007", "OrderPcs")!!.toDouble(), 0.001)
        lines.onScannerData("01085940010050001726063010B77", "EAN128")  // 1005, expiration 2026-06-30, batch B77
        idle()
        assertEquals("B77", line("1005", "IDItem"))
        assertEquals("2026-06-30", line("1005", "Expiration")!!.take(10))
        // 1 x 79 for 1007 plus 1 x 49 for 1005 gives 128.
        assertEquals(128.0, orderRow("BaseVAT2")!!.toDouble(), 0.001)
    }

    @Test
    fun editingACountDeletingAndDuplicatingALineUpdateTheTotals() {
        val detail = sale()
        assertTrue(order().addProduct("1007", 1.0, null, false, null, true) > 0)
        order().updateTotals(true)
        val lines = lines(detail)
        // mTask reloads the lines list; the wait needs both lines before the editor is opened.
        lines.mTask.execute()
        waitFor("the lines") { lines.listView.count == 2 }
        val sqlid = Db.fetchLongNotNull("select sqlite_rowid from tblOrderDetail where IDOrder=? and IDProduct='1005'", order().mIDOrder)
        val (host, form) = lineEditor(detail, lines, sqlid)
        (form.getCell("editf_OrderPcs") as FragmentDetailBase<*>.CellEdit).mEditText.setText("5")
        idle()
        // settle waits for the asynchronous save before the row is read.
        host.doSaveCancel(12) { }
        settle()
        assertEquals(5.0, line("1005", "OrderPcs")!!.toDouble(), 0.001)
        // 5 x 49 + 79 = 324.
        assertEquals(5 * 49.0 + 79.0, orderRow("BaseVAT2")!!.toDouble(), 0.001)

        // Deleting the 1005 line leaves only 1007, so the base falls to 79.
        lines.onItemDelete(sqlid, false)
        idle()
        assertEquals(null, line("1005", "OrderPcs"))
        assertEquals(79.0, orderRow("BaseVAT2")!!.toDouble(), 0.001)

        // long press, "Duplikovat": a second line of the same product, and the totals follow
        longPressLine(lines, 1)
        idle()
        assertEquals(2, Db.fetchInt("select count(*) from tblOrderDetail where IDOrder=? and IDProduct='1007'", order().mIDOrder))
        // Duplicating the 1007 line gives two lines and a base of 2 x 79 = 158.
        assertEquals(158.0, orderRow("BaseVAT2")!!.toDouble(), 0.001)
    }

    @Test
    fun anActionPriceTypedInTheLineEditorKeepsTheListPrice() {
        val detail = sale()
        val lines = lines(detail)
        lines.mTask.execute()
        waitFor("the lines") { lines.listView.count == 1 }
        val (host, form) = lineEditor(detail, lines, Db.fetchLongNotNull("select sqlite_rowid from tblOrderDetail where IDOrder=? and IDProduct='1005'", order().mIDOrder))
        (form.getCell("editf_ActionPrice") as FragmentDetailBase<*>.CellEdit).mEditText.setText("40")
        idle()
        host.doSaveCancel(12) { }
        settle()
        assertEquals(49.0, line("1005", "UnitPrice")!!.toDouble(), 0.001)  // the list price stays
        assertEquals(40.0, line("1005", "ActionPrice")!!.toDouble(), 0.001)
    }

    @Test
    fun repricingByWeightGivesTheCheckedLineThePriceOfItsGrams() {
        // The PricePerWeight setting makes the lines offer the weight repricing used below.
        Db.execSQL("insert into tblSettings (KeyName, Value, AID) values (?, '1', '*')", "Forms\\form_order_detail\\PricePerWeight")
        val detail = sale()
        val lines = lines(detail)
        lines.mTask.execute()
        waitFor("the lines") { lines.listView.count == 1 }
        // long press, "Smazat": the line is checked in the action mode, which offers "Přecenit"
        longPressLine(lines, 2)
        // mActionMode is declared in FragmentListBase and read through reflection; the long press
        // must have started the mode, or the cast fails on null.
        val mode = cz.zalnevia.magent.fragment.FragmentListBase::class.java.getDeclaredField("mActionMode").apply { isAccessible = true }.get(lines) as android.view.ActionMode
        lines.onActionItemClicked(mode, RoboMenuItem(lines.CMD_PRICE_WEIGHT))
        val input = shownDialog().findViewById<android.widget.FrameLayout>(androidx.appcompat.R.id.custom).getChildAt(0) as android.widget.EditText
        // 49.00 over 500 g is 0.098, shown rounded to 0.10.
        assertEquals("0.10", input.text.toString().replace(",", "."))  // 49.00 for 500 g, as money
        // 0.12 per gram x 500 g gives 60.00, stored as ActionPrice; two pieces make the base 120.
        input.setText("0.12")
        answer(DialogInterface.BUTTON_POSITIVE)
        waitFor("the new price") { line("1005", "ActionPrice")?.toDouble() == 60.0 }  // an override of the list price 49.00
        waitFor("the totals") { orderRow("BaseVAT2")?.toDouble() == 120.0 }
    }

    @Test
    fun printFillsTheOrderTemplateWithItsLines() {
        val detail = sale()
        val id = order().mIDOrder
        command(detail, FragmentOrderDetail.CMD_ORDER_PRINT)
        // The first print only shows the refusal, because the order is still open.
        answerDialog("Tisk dokladu: Není povolen tisk neuzavřeného dokladu")  // an open order is not printed
        command(detail, FragmentOrderDetail.CMD_ORDER_CLOSE)
        confirmUntil(id, "B")
        answerDialog("Odeslat doklad na server?", DialogInterface.BUTTON_NEGATIVE)
        // the command's render path (Order.printTemplate with the order's printing arguments), kept in a file
        val html = File(app.cacheDir, "order.html").apply { delete() }
        order().saveToHtml(detail, html, null)
        waitFor("order.html") { html.exists() }
        val text = html.readText()
        assertTrue(text, text.contains(id) && text.contains("Mýdlo tekuté 500 ml") && text.contains("Lékárna U Zlatého hada"))
        // No unfilled argument placeholders or cursor tags may remain in the rendered template.
        assertTrue(text, !text.contains("\$_ARG_") && !text.contains("<cursor"))
    }

    @Test
    fun duplicateMakesACopyWithTheSameLinesThatOpens() {
        val detail = sale()
        assertTrue(order().addProduct("1007", 1.0, null, false, null, true) > 0)
        val id = order().mIDOrder
        command(detail, FragmentOrderDetail.CMD_ORDER_DUPLICATE)
        answerDialog("Vytvořit kopii dokladu")
        // Confirming finishes the current detail; the copy's detail starts later.
        assertTrue(detail.isFinishing)
        // Idling the main looper for 10 s of virtual time runs the delayed start of the copy's
        // detail.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
        val started = shadowOf(detail).nextStartedActivity
        assertEquals(FragmentOrderDetail::class.java.name, started?.getStringExtra("class"))
        Robolectric.buildActivity(ActivityFragmentHost::class.java, started).setup().get().also { idle() }
        val copy = order().mIDOrder
        assertTrue(copy != id)
        val lines = "select IDProduct||' '||OrderPcs||' '||UnitPrice from tblOrderDetail where IDOrder=? order by Line"
        assertEquals(Db.fetchStringArrayList(lines, id), Db.fetchStringArrayList(lines, copy))
        assertEquals(2, Db.fetchStringArrayList(lines, copy).size)
    }

    @Test
    fun withBatchesSetALineTakesTheOldestBatch() {
        FragmentPreferenceNew.edit { putBoolean("UseBatches", true) }  // the pricing settings page
        FragmentPreferenceNew.invalidate()
        newOrder("1005", "PRO", "Základní ceník", "Hotově")
        assertTrue(order().addProduct("1004", 2.0, null, false, null, true) > 0)
        // With batches on, the line takes the product's oldest batch, which for 1004 in the seed
        // is L2612A.
        assertEquals("L2612A", line("1004", "IDItem"))
    }

    @Test
    fun orderProposalLinesAreAddedChangedAndRemoved() {
        // The proposal list for client 1001 is opened first; the product select editor opened next
        // writes into that client's proposal.
        open(cz.zalnevia.magent.orderproposal.FragmentOrderProposalList::class.java) { putExtra("ARGS_IDClient", "1001") }
        val select = open(cz.zalnevia.magent.product.FragmentProductSelect::class.java)  // the list's append editor
        val products = fragment(select, cz.zalnevia.magent.product.FragmentProductSelect::class.java).mData
        fun pcs(idProduct: String) = Db.fetchDouble("select OrderPcs from tblOrderProposal where IDClient='1001' and IDProduct=?", idProduct)
        products.psiSetValue("1004", 10.0)
        products.psiSetValue("1001", 36.0)
        products.psiSetValue("1002", 0.0)
        assertEquals(10.0, pcs("1004")!!, 0.001)
        assertEquals(36.0, pcs("1001")!!, 0.001)
        // A count of 0 leaves no proposal row for the product.
        assertEquals(null, pcs("1002"))
    }

    @Test
    fun orderProposalIsTakenIntoANewOrderAndClearedOnlyWhenAsked() {
        val client = open(cz.zalnevia.magent.client.FragmentClientDetail::class.java) {
            putExtra("sqlite_rowid", Db.fetchIntNotNull("select sqlite_rowid from tblClient where IDClient='1001'").toLong())
        }
        val pager = fragment(client, cz.zalnevia.magent.client.FragmentClientDetail::class.java)
        // The proposal tab is found by its label, so its position among the tabs does not matter.
        pager.mViewPager.currentItem = (0 until pager.mTabLayout!!.tabCount).first { pager.mTabLayout!!.getTabAt(it)!!.text.toString() == "Návrh\ndokladu" }
        idle()
        // Casting to real makes the counts in both tables print the same way.
        val proposal = "select IDProduct||' '||cast(OrderPcs as real) from tblOrderProposal where IDClient='1001' order by IDProduct"
        val pcs = Db.fetchStringArrayList(proposal)
        assertEquals(3, pcs.size)
        // The command runs twice: the positive answer takes the proposal into a new order and
        // keeps it, while the neutral answer takes it and then clears it.
        for ((button, left) in listOf(DialogInterface.BUTTON_POSITIVE to pcs, DialogInterface.BUTTON_NEUTRAL to emptyList<String>())) {
            shadowOf(client).clickMenuItem(cz.zalnevia.magent.orderproposal.FragmentOrderProposalList.CMD_ADD_TO_ORDER)
            answer(button)
            // The detail is built from the intent the command started, so order() then refers to
            // the new order.
            open(started(client))
            assertEquals("1001", order().mIDClient)
            // Both orders must get exactly the proposal's products and counts.
            assertEquals(pcs, Db.fetchStringArrayList("select IDProduct||' '||cast(OrderPcs as real) from tblOrderDetail where IDOrder=? order by IDProduct", order().mIDOrder))
            assertEquals(left, Db.fetchStringArrayList(proposal))
        }
    }

    @Test
    fun aReceivableMakesACashDocument() {
        val list = open(cz.zalnevia.magent.order.FragmentReceivable::class.java)
        val receivables = fragment(list, cz.zalnevia.magent.order.FragmentReceivable::class.java)
        // The list loads off the main thread; the wait needs all three receivables.
        waitFor("the receivables") { receivables.mData.mCursor?.count == 3 }
        val cursor = receivables.mData.mCursor!!
        // The row for FA260002 is found by its ARGS_IDOrder column, and its position is passed in
        // the menu info.
        val row = (0 until cursor.count).first { cursor.moveToPosition(it); cursor.getString(cursor.getColumnIndexOrThrow("ARGS_IDOrder")) == "FA260002" }
        val info = androidx.recyclerview.widget.ContextMenuRecyclerView.RecyclerViewContextMenuInfo(row, 0L, null)
        receivables.onContextItemSelected(object : RoboMenuItem(cz.zalnevia.magent.order.FragmentReceivable.MENU_CREATE_PAYMENT) {
            override fun getMenuInfo() = info
        })
        idle()
        // The payment is an incoming cash line of 1667.38 for the invoice's client, and the cash
        // detail screen then opens.
        assertEquals(1667.38, Db.fetchDouble("select Amount from tblCashDetail where Reference='FA260002' and IO='I' and IDClient='1005'")!!, 0.001)
        assertEquals(cz.zalnevia.magent.cash.FragmentCashDetail::class.java.name, shadowOf(list).nextStartedActivity.getStringExtra("class"))
    }

    @Test
    fun recomputePricesGivesTheLinesTheEnginePricesAgain() {
        val detail = sale()
        // Every line's price is set to 1, so only a repricing can bring back the engine price.
        Db.execSQL("update tblOrderDetail set UnitPrice=1 where IDOrder=?", order().mIDOrder)
        command(detail, FragmentOrderDetail.CMD_ORDER_RECOMPUTE_PRICES)
        answerDialog("Přepočítat ceny")
        assertEquals(49.0, line("1005", "UnitPrice")!!.toDouble(), 0.001)
        // Repriced at 49, the two pieces give a base of 98.
        assertEquals(98.0, orderRow("BaseVAT2")!!.toDouble(), 0.001)
    }

    /** Robolectric's WebView renders nothing: its print adapter writes a minimal PDF, so the e-mail gets its file. */
    @Implements(WebView::class)
    class PdfWebView : ShadowWebView() {
        /**
         * The name given to the adapter is reused as the printed document's name.
         */
        @Implementation
        fun createPrintDocumentAdapter(name: String) = object : PrintDocumentAdapter() {
            // The layout is reported as finished and as changed, so the print system moves on to
            // writing.
            override fun onLayout(old: PrintAttributes?, new: PrintAttributes, cancel: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) =
                callback.onLayoutFinished(PrintDocumentInfo.Builder(name).build(), true)
            override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor, cancel: CancellationSignal, callback: WriteResultCallback) {
                // Writes a minimal PDF header and trailer, then reports the requested pages as
                // written.
                FileOutputStream(destination.fileDescriptor).write("%PDF-1.4\n%%EOF\n".toByteArray())
                callback.onWriteFinished(pages)
            }
        }
    }

    @Test
    @Config(shadows = [PdfWebView::class])
    fun emailSendsTheClosedOrderAsAPdfAttachment() {
        val (detail, id) = closedSale()
        command(detail, FragmentOrderDetail.CMD_ORDER_EMAIL)
        val webView = renderedPage()
        // The page the email path loaded must contain the order id.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains(id))
        // Finishing the page by hand is what starts the PDF output and then the send intent.
        shadowOf(webView).webViewClient.onPageFinished(webView, "about:blank")
        val send = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Doklad č: $id", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("lekarna@zlatyhad.cz", send.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        // The attachment is read back through the content resolver and must start with the PDF
        // marker.
        assertTrue(app.contentResolver.openInputStream(uri)!!.readBytes().decodeToString().startsWith("%PDF"))
    }

    @Test
    fun changeClientMovesTheOrderToThePickedClient() {
        val detail = sale()
        command(detail, FragmentOrderDetail.CMD_CHANGE_CLIENT)
        pick(detail, "1003")
        assertEquals("1003", orderRow("IDClient"))
        // Changing the client rewrites the IDClient of both the header and the line.
        assertEquals("1003", line("1005", "IDClient"))
    }

    @Test
    fun deleteRemovesTheOrderAndItsLines() {
        val detail = sale()
        val id = order().mIDOrder
        command(detail, 25)
        // Confirming the removal deletes both the header and its lines.
        answerDialog("Odstranit")
        assertEquals(0, Db.fetchInt("select count(*) from tblOrder where IDOrder=?", id))
        assertEquals(0, Db.fetchInt("select count(*) from tblOrderDetail where IDOrder=?", id))
    }

    /** A cash sale of 2 x 1007 (the stock of 1005 stays for the other cases) paid with the EET payment type, closed (state B); returns its detail and id. */
    private fun closedEetSale(): Pair<ActivityFragmentHost, String> {
        val detail = newOrder("1005", "PRO", "Základní ceník", "Hotovost (EET)")
        // 1007 is sold here, so the stock of 1005 that other tests count stays as it was.
        assertTrue(order().addProduct("1007", 2.0, null, false, null, true) > 0)
        order().updateTotals(true)
        val id = order().mIDOrder
        command(detail, FragmentOrderDetail.CMD_ORDER_CLOSE)
        confirmUntil(id, "B")
        return Pair(detail, id)
    }

    @Test @Config(shadows = [ShadowKeyChainWithEetCertificate::class])
    fun closingAnEetSaleRegistersItAndPrintsItsFik() = HostsTest.eet {
        val (detail, id) = closedEetSale()
        answerDialog("Odeslat doklad na server?", DialogInterface.BUTTON_NEGATIVE)
        val fik = Db.fetchString("select Fik from tblEet where IDOrder=? and Cancel=0", id)
        // The FIK must be five hyphen-joined hex groups of 8, 4, 4, 4 and 12 digits followed by a
        // 2-digit hex suffix.
        assertTrue("$fik", "$fik".matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}-[0-9a-f]{2}")))
        // The order's stored FIK must equal the one in the response row tied to it by the message
        // UUID.
        assertEquals(fik, Db.fetchString("select Fik from tblEetResponse where UuidZpravy=(select UuidZpravy from tblEet where IDOrder=?)", id))
        val sent = HostsTest.hosts.eetRequests.last()
        // The last EET request the hosts received must carry the order id and the taxpayer's DIČ.
        assertTrue(sent, sent.contains("porad_cis=\"$id\"") && sent.contains("dic_popl=\"CZ00000019\""))
        command(detail, FragmentOrderDetail.CMD_ORDER_PRINT)
        val webView = renderedPage()
        // The printed page must show the FIK that was stored.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("FIK: $fik"))
        shadowOf(webView).webViewClient.onPageFinished(webView, "about:blank")
    }

    @Test @Config(shadows = [ShadowKeyChainWithEetCertificate::class])
    fun aRefusedEetSaleShowsTheHostsError() = HostsTest.eet {
        // a wrong DIČ in the agenda's own settings row, as the sync brings it
        Db.execSQL("insert into tblSettings (KeyName, Value, AID) values (?, ?, ?)", "EetDicPopl", "CZ12", Db.aid)
        // The finally removes the inserted row even when a wait fails, so other EET tests see the
        // seeded DIČ.
        try {
            val (_, id) = closedEetSale()
            fun text(d: android.app.Dialog, view: Int) = d.findViewById<android.widget.TextView>(view)?.text.toString()
            // The error is searched among all shown dialogs, not only the latest, since other
            // dialogs may appear after it.
            waitFor("the EET error") { ShadowDialog.getShownDialogs().any {
                text(it, androidx.appcompat.R.id.alertTitle) == "Odeslání EET skončilo s chybou" && text(it, android.R.id.message) == "Chyba EET:6-DIC poplatnika ma chybnou strukturu" } }
            assertEquals(null, Db.fetchString("select Fik from tblEet where IDOrder=?", id))
            // A refused registration stores no FIK but records the error code from the host's
            // reply.
            assertEquals("6", Db.fetchString("select ErrCode from tblEetResponse where UuidZpravy=(select UuidZpravy from tblEet where IDOrder=?)", id))
        } finally {
            Db.execSQL("delete from tblSettings where KeyName=? and AID=?", "EetDicPopl", Db.aid)
        }
    }
}
