package cz.zalnevia.magent

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.order.DaoOrder
import cz.zalnevia.magent.order.FragmentOrderSettings
import cz.zalnevia.magent.order.FragmentOrderWizzard
import cz.zalnevia.magent.order.OrderInterface
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Simple-mode order wizard (order/FragmentOrderWizzard) on data synced from the server stand-in. */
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
    fun fullMode() = simpleMode(false)  // the launcher of the next test starts in the module grid again

    private fun simpleMode(on: Boolean) {
        FragmentPreferenceNew.edit { putBoolean(ActivitySettings.PreferenceFragmentApp.SimpleMode, on) }
        FragmentPreferenceNew.invalidate()
    }

    private fun views(view: View): List<View> = listOf(view) +
        if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun texts(activity: Activity) = views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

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
        val texts = texts(wizard)
        assertTrue("$texts", texts.any { it.contains("Doklad") })
    }

    @Test
    fun closeLowersTheStockAndCancelSetsStateS() {
        val wizard = newOrderInWizard("1005")
        val idOrder = order("1005")
        val dao = DaoOrder.forIdOrder(idOrder)!!
        // a line as the product grid's + adds it: 2 pcs of the water
        var added: OrderInterface.EAddResult? = null
        dao.setProductPcsWithCheck(wizard, DaoProduct.forIdProduct("1001")!!, OrderInterface.AddMode.Absolute(2.0)) { _, result, _ -> added = result }
        waitFor("the line") { added != null }
        assertEquals(2.0, pcs(idOrder, "1001")!!, 0.001)
        val before = stock("1001")
        // the finish tab's close
        DaoOrder.forIdOrder(idOrder)!!.closeDocument(wizard, false)
        assertEquals("B", rowstat(idOrder))
        assertEquals(before - 2, stock("1001"), 0.001)
        assertEquals(2 * 14.9, Db.fetchDoubleNotNull("select TotalDetail from tblOrder where IDOrder=?", idOrder), 0.001)
        // a closed order can't be closed again, only cancelled: the stock comes back
        assertThrows(MAgentException::class.java) { DaoOrder.forIdOrder(idOrder)!!.closeDocument(wizard, false) }
        DaoOrder.forIdOrder(idOrder)!!.closeDocument(wizard, true)
        assertEquals("S", rowstat(idOrder))
        assertEquals(before, stock("1001"), 0.001)
    }

    @Test
    fun anOpenOrderCannotBeCancelled() {
        val wizard = newOrderInWizard("1005")
        val idOrder = order("1005")
        assertThrows(MAgentException::class.java) { DaoOrder.forIdOrder(idOrder)!!.closeDocument(wizard, true) }
        assertEquals("N", rowstat(idOrder))
    }
}
