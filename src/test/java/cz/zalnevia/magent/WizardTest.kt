package cz.zalnevia.magent

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.catalog.FragmentCatalog
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.fragment.FragmentComment
import cz.zalnevia.magent.order.DaoOrder
import cz.zalnevia.magent.order.FragmentOrderDetail
import cz.zalnevia.magent.order.FragmentOrderEditSingle
import cz.zalnevia.magent.order.FragmentOrderEditStandard
import cz.zalnevia.magent.order.FragmentOrderSettings
import cz.zalnevia.magent.order.FragmentOrderWizzard
import cz.zalnevia.magent.order.OrderInterface
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.sql.SQLiteTaskUpdatable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/**
 * Simple-mode order wizard (order/FragmentOrderWizzard) on data synced from the server stand-in. A tall screen:
 * the product grid lays out only the rows that fit (the default screen shows the first two of the seed's six).
 */
@Config(qualifiers = "w480dp-h1600dp")
class WizardTest : SeededTest() {

    @Before
    fun simpleMode() {
        simpleMode(true)
        // the document list's tests leave the pickers of a new order on (static preference caches):
        // the simple screen's new order asks only for the client and the order type
        FragmentOrderSettings.choosePriceList = false; FragmentOrderSettings.chooseDiscount = false
        FragmentOrderSettings.choosePayment = false; FragmentOrderSettings.chooseDeliveryDate = false
    }

    @After
    fun fullMode() {
        simpleMode(false)  // the launcher of the next test starts in the module grid again
        Opts.orderEditStyle = Opts.eOrderEditStyle.STANDARD.value
        // the wizard's detail tab (the document editor) loaded the order into statics: its Order, and its row task
        // registered by "class:sqlite_rowid" (never destroyed here), which the next test's order of that rowid would reuse
        FragmentOrderDetail.mOrder = null
        SQLiteTaskUpdatable.mTaskMap.clear()
    }

    private fun simpleMode(on: Boolean) {
        FragmentPreferenceNew.edit { putBoolean(ActivitySettings.PreferenceFragmentApp.SimpleMode, on) }
        FragmentPreferenceNew.invalidate()
    }

    private fun views(view: View): List<View> = listOf(view) +
        if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun texts(activity: Activity) = texts(activity.window.decorView)

    private fun button(activity: Activity, text: String): Button =
        views(activity.window.decorView).filterIsInstance<Button>().first { it.text.toString() == text }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The simple screen's "+ Nový doklad": a new order for client [idClient], the wizard opened on it. */
    private fun newOrderInWizard(idClient: String): ActivityFragmentHost {
        val simple = open(Intent(app, ActivityFragmentHost::class.java))
        button(simple, "+ Nový doklad").performClick()
        idle()
        // the seed has an open order: the list of open orders offers a new one
        answer(DialogInterface.BUTTON_NEGATIVE)
        // the client picker answers
        val picker = shadowOf(simple).nextStartedActivityForResult
        shadowOf(simple).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("ARGS_IDClient", idClient))
        idle()
        // the order type: the client's default is checked
        answer(DialogInterface.BUTTON_POSITIVE)
        val intent = shadowOf(simple).nextStartedActivity
        assertEquals(FragmentOrderWizzard::class.java.name, intent.getStringExtra(ActivityFragmentHost.CLASS_MASTER))
        return open(intent)
    }

    private fun wizardOf(host: ActivityFragmentHost) = fragment(host, FragmentOrderWizzard::class.java)

    /** Shows the wizard's tab [index]; the fragments of every tab created so far. */
    private fun tab(host: ActivityFragmentHost, index: Int): List<Fragment> {
        wizardOf(host).moveTo(index, false)
        idle()
        return all(wizardOf(host).childFragmentManager.fragments)
    }

    private fun all(fragments: List<Fragment>): List<Fragment> =
        fragments + fragments.flatMap { if (it.isAdded) all(it.childFragmentManager.fragments) else emptyList() }

    /** The texts the tab's view shows (none before it has one). */
    private fun shown(fragment: Fragment?): List<String> = fragment?.view?.let { texts(it) }.orEmpty()

    private fun addLine(host: ActivityFragmentHost, idOrder: String, idProduct: String, pcs: Double) {
        var added: OrderInterface.EAddResult? = null
        DaoOrder.forIdOrder(idOrder)!!.setProductPcsWithCheck(host, DaoProduct.forIdProduct(idProduct)!!, OrderInterface.AddMode.Absolute(pcs)) { _, result, _ -> added = result }
        waitFor("the line") { added != null }
    }

    /** The product grid's row of the product [idProduct] (tab "Výběr zboží"), once it shows its data. */
    private fun row(host: ActivityFragmentHost, idProduct: String): View {
        var row: View? = null
        waitFor("the grid's row of $idProduct") {
            val grid = tab(host, 2).filterIsInstance<FragmentOrderEditStandard>().firstOrNull()
            row = grid?.view?.let { views(it) }?.firstOrNull { it.parent is RecyclerView && texts(it).contains("id:$idProduct") }
            row != null
        }
        return row!!
    }

    /** Runs the finish tab's command [id], confirming what it asks, until the order reaches [state]. */
    private fun finish(host: ActivityFragmentHost, id: Int, idOrder: String, state: String) {
        var tabs: List<Fragment> = emptyList()
        waitFor("the finish tab") { tabs = tab(host, 6); tabs.any { it is FragmentOrderWizzard.FragmentFinish } }
        tabs.filterIsInstance<FragmentOrderWizzard.FragmentFinish>().single().onOptionsItemSelected(RoboMenuItem(id))
        idle()
        var last: android.app.Dialog? = null
        waitFor("state $state") {
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog != null && dialog !== last && dialog.isShowing) { last = dialog; answer(DialogInterface.BUTTON_POSITIVE) }
            rowstat(idOrder) == state
        }
    }

    private fun order(idClient: String) = Db.fetchStringNotNull("select IDOrder from tblOrder where IDClient=? order by sqlite_rowid desc limit 1", idClient)

    private fun pcs(idOrder: String, idProduct: String) =
        Db.fetchString("select OrderPcs from tblOrderDetail where IDOrder=? and IDProduct=?", idOrder, idProduct)?.toDouble()

    private fun stock(idProduct: String) =
        Db.fetchDoubleNotNull("select StockPcs from tblStockDetail where IDStock='SKL1' and IDProduct=?", idProduct)

    private fun rowstat(idOrder: String) = Db.fetchString("select ROWSTAT from tblOrder where IDOrder=?", idOrder)

    @Test
    fun newOrderThroughTheSimpleScreenOpensTheWizard() {
        val wizard = newOrderInWizard("1001")
        val order = DaoOrder.getListOfOpenOrders().first { it.mIDClient == "1001" }
        assertEquals("N", order.mRowstat)
        waitFor("the wizard's tabs") { texts(wizard).any { it.contains("Doklad") } }
    }

    @Test
    fun theDetailTabListsTheLinesInTheDocumentEditor() {
        val wizard = newOrderInWizard("1005")
        addLine(wizard, order("1005"), "1001", 2.0)
        tab(wizard, 3)
        // the wizard's detail is the document editor of the order list (FragmentOrderDetail); its Detail tab lists the lines
        val editor = tab(wizard, 3).filterIsInstance<FragmentOrderDetail>().single()
        assertEquals(order("1005"), FragmentOrderDetail.mOrder.mIDOrder)
        var list: FragmentOrderDetail.FragmentDetail? = null
        waitFor("the lines") {
            list = all(editor.childFragmentManager.fragments).filterIsInstance<FragmentOrderDetail.FragmentDetail>().firstOrNull()
            shown(list).any { it.contains("Minerální voda 1,5 l") }
        }
    }

    @Test
    fun theGridWritesLinesWithPlusMinusAndTheDialogAndTheSumTabShowsTheirTotals() {
        val wizard = newOrderInWizard("1005")
        val idOrder = order("1005")
        val water = "1001"
        row(wizard, water).findViewById<View>(R.id.btnPlus).performClick()
        waitFor("1 pcs") { pcs(idOrder, "1001") == 1.0 }
        row(wizard, water).findViewById<View>(R.id.btnPlus).performClick()
        waitFor("2 pcs") { pcs(idOrder, "1001") == 2.0 }
        row(wizard, water).findViewById<View>(R.id.btnMinus).performClick()
        waitFor("1 pcs") { pcs(idOrder, "1001") == 1.0 }
        // a long press on + opens the detail dialog: the count typed there
        row(wizard, water).findViewById<View>(R.id.btnPlus).performLongClick()
        idle()
        dialog().findViewById<EditText>(R.id.editPcs)!!.setText("5")
        answer(DialogInterface.BUTTON_POSITIVE)
        waitFor("5 pcs") { pcs(idOrder, "1001") == 5.0 }
        // the sum tab: the lines' base 5 x 14.90, VAT 12 %, total
        waitFor("the totals") {
            val sum = tab(wizard, 4).filterIsInstance<FragmentOrderDetail.FragmentSum>().firstOrNull()
            shown(sum).containsAll(listOf("74.5", "8.94", "83.44"))
        }
    }

    @Test
    fun theCatalogStyleShowsTheSeedsProducts() {
        Opts.orderEditStyle = Opts.eOrderEditStyle.CATALOG.value
        val wizard = newOrderInWizard("1005")
        var list: RecyclerView? = null
        waitFor("the catalog's cards") {
            list = tab(wizard, 2).filterIsInstance<FragmentCatalog>().firstOrNull()?.view?.findViewById(R.id.recycler_view)
            list.let { it != null && it.childCount > 0 && texts(it.getChildAt(0)).any { t -> t.startsWith("id:") } }
        }
        // every product of the seed on the order's price list is a card (the grid's filter); each card laid out shows its name
        val names = Db.fetchStringArrayList("select Name from tblProduct where IDProduct in (select IDProduct from tblPriceListDetail " +
            "where IDPriceList=(select IDPriceList from tblOrder where IDOrder=?))", order("1005"))
        assertEquals(names.size, list!!.adapter!!.itemCount)
        val cards = (0 until list!!.childCount).map { texts(list!!.getChildAt(it)) }
        assertTrue("$cards", cards.all { card -> names.any { it in card } })
    }

    @Test
    fun closeLowersTheStockAndCancelSetsStateS() {
        Db.execSQL("update tblProduct set IDVAT='0' where IDProduct='1001'")  // the water sold free of VAT (rate 0)
        val wizard = newOrderInWizard("1005")
        val idOrder = order("1005")
        addLine(wizard, idOrder, "1001", 2.0)  // 2 pcs of the water, as the grid's + adds them
        val before = stock("1001")
        // the finish tab's "Uzavřít doklad"
        finish(wizard, 43, idOrder, "B")
        assertEquals(before - 2, stock("1001"), 0.001)
        assertEquals(2 * 14.9, Db.fetchDoubleNotNull("select TotalDetail from tblOrder where IDOrder=?", idOrder), 0.001)
        // a closed order can't be closed again, only cancelled ("Stornovat doklad"): the stock comes back
        assertThrows(MAgentException::class.java) { DaoOrder.forIdOrder(idOrder)!!.closeDocument(wizard, false) }
        finish(wizard, 42, idOrder, "S")
        assertEquals(before, stock("1001"), 0.001)
    }

    @Test
    fun closingAnOrderOfAnEarlierDayMovesItToTodayOnYes() {
        val first = newOrderInWizard("1005")
        val idOrder = order("1005")
        addLine(first, idOrder, "1001", 1.0)
        // left open since an earlier day: the simple screen's list of open orders (by issue date) offers it first
        Db.execSQL("update tblOrder set IssueDate=? where IDOrder=?", SQLiteDateTime.nowDateTime.addDays(-30).toISOString(), idOrder)
        val simple = open(Intent(app, ActivityFragmentHost::class.java))
        button(simple, "+ Nový doklad").performClick()
        idle()
        answer(DialogInterface.BUTTON_POSITIVE)
        val wizard = open(shadowOf(simple).nextStartedActivity)
        // "Uzavřít doklad": "Posunout datum dokladu ... na dnešek?" answered yes
        finish(wizard, 43, idOrder, "B")
        assertEquals(SQLiteDateTime.nowDateTime.toISOString()!!.take(10), Db.fetchString("select IssueDate from tblOrder where IDOrder=?", idOrder)!!.take(10))
    }

    @Test
    fun aCloseThatFailsItsCheckLeavesTheOrderOpen() {
        Db.execSQL("update tblOrderType set Signature=2")  // the document type wants a signature, which the order lacks
        val wizard = newOrderInWizard("1005")
        val idOrder = order("1005")
        addLine(wizard, idOrder, "1001", 2.0)
        var tabs: List<Fragment> = emptyList()
        waitFor("the finish tab") { tabs = tab(wizard, 6); tabs.any { it is FragmentOrderWizzard.FragmentFinish } }
        tabs.filterIsInstance<FragmentOrderWizzard.FragmentFinish>().single().onOptionsItemSelected(RoboMenuItem(43))
        idle()
        answer()  // "Opravdu chcete uzavřít doklad?"
        assertEquals("Doklad nelze uzavřít bez podpisu.", shownDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        answer()
        settle()
        assertEquals("N", rowstat(idOrder))
    }

    @Test
    fun theNoteTabsTextIsKeptWithTheClosedOrder() {
        val wizard = newOrderInWizard("1005")
        val idOrder = order("1005")
        addLine(wizard, idOrder, "1001", 2.0)
        (0..4).forEach { tab(wizard, it) }  // the sum tab recomputes and reloads the order
        await(wizardOf(wizard).mData)
        var note: FragmentComment<*>? = null
        waitFor("the note tab") { note = tab(wizard, 5).filterIsInstance<FragmentComment<*>>().firstOrNull(); note?.view != null }
        assertTrue("the note can be written", note!!.mEditText.isEnabled)
        note!!.mEditText.setText("Dovézt ráno")
        finish(wizard, 43, idOrder, "B")
        assertEquals("Dovézt ráno", Db.fetchString("select Comment from tblOrder where IDOrder=?", idOrder))
    }

    @Test
    fun anOpenOrderCannotBeCancelled() {
        val wizard = newOrderInWizard("1005")
        val idOrder = order("1005")
        assertThrows(MAgentException::class.java) { DaoOrder.forIdOrder(idOrder)!!.closeDocument(wizard, true) }
        assertEquals("N", rowstat(idOrder))
    }

    @Test
    fun theSingleStyleGridsVoiceSearchShowsTheSpokenProduct() {
        Opts.orderEditStyle = Opts.eOrderEditStyle.SINGLE.value
        val wizard = newOrderInWizard("1005")
        lateinit var grid: FragmentOrderEditSingle
        waitFor("the grid") { tab(wizard, 2).filterIsInstance<FragmentOrderEditSingle>().firstOrNull()?.also { grid = it }?.view != null }
        // the menu's voice search (49): the recognised text is searched
        shadowOf(wizard).clickMenuItem(49)
        val voice = shadowOf(wizard).nextStartedActivityForResult
        shadowOf(wizard).receiveResult(voice.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Šampon")))
        waitFor("the spoken product only") {
            val rows = grid.view?.let { views(it) }.orEmpty().filter { it.parent is RecyclerView }.map { texts(it) }
            rows.isNotEmpty() && rows.all { "Šampon 250 ml" in it }
        }
    }
}
