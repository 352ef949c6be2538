package cz.zalnevia.magent

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.order.FragmentOrderDetail
import cz.zalnevia.magent.order.FragmentOrderList
import cz.zalnevia.magent.order.FragmentOrderSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Orders (module "Doklady"): list, new order through the pickers, detail, lines, close and storno. */
class OrderTest : SeededTest() {
    /** Answers the picker the activity started with the row of the given id. */
    private fun pick(activity: Activity, id: String) {
        val started = shadowOf(activity).nextStartedActivityForResult
        val key = started.intent.getStringExtra("id")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(key, id))
        idle()
    }

    /** Answers the single-choice dialog shown last: checks the item containing the label and confirms. */
    private fun choose(label: String) {
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val list = dialog.listView
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        val i = items.indexOfFirst { it.contains(label) }
        assertTrue("$label in $items", i >= 0)
        list.setItemChecked(i, true)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun dialogTitle(): String =
        ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString() +
            ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message)?.text?.let { ": $it" }.orEmpty()

    /** Confirms every question the close asks until the order reaches the state; returns the questions. */
    private fun confirmUntil(id: String, state: String): List<String> {
        val asked = mutableListOf<String>()
        var last: android.app.Dialog? = null
        val end = System.currentTimeMillis() + 20000
        while (state != Db.fetchString("select ROWSTAT from tblOrder where IDOrder=?", id)) {
            assertTrue("waiting for $state after $asked", System.currentTimeMillis() < end)
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog != null && dialog !== last && dialog.isShowing) {
                last = dialog; asked += dialogTitle(); answer(DialogInterface.BUTTON_POSITIVE)
            }
            Thread.sleep(50); idle()
        }
        return asked
    }

    /** Command 21 of the list: client -> order type -> price list -> discount -> payment -> delivery date; returns the opened detail. */
    private fun newOrder(idClient: String, orderType: String, priceList: String, payment: String): ActivityFragmentHost {
        FragmentOrderSettings.choosePriceList = true; FragmentOrderSettings.chooseDiscount = true
        FragmentOrderSettings.choosePayment = true; FragmentOrderSettings.chooseDeliveryDate = true
        val list = open(FragmentOrderList::class.java)
        fragment(list, FragmentOrderList::class.java).onItemSelect(-1, null, null)
        idle()
        pick(list, idClient)
        choose(orderType)
        choose(priceList)
        choose("(žádný)")
        choose(payment)
        answer(DialogInterface.BUTTON_POSITIVE)
        val started = shadowOf(list).nextStartedActivity
        assertEquals(FragmentOrderDetail::class.java.name, started.getStringExtra("class"))
        return Robolectric.buildActivity(ActivityFragmentHost::class.java, started).setup().get().also { idle() }
    }

    private fun order() = FragmentOrderDetail.mOrder
    private fun orderRow(col: String) = Db.fetchString("select $col from tblOrder where IDOrder=?", order().mIDOrder)

    private fun command(detail: ActivityFragmentHost, id: Int) {
        fragment(detail, FragmentOrderDetail::class.java).onOptionsItemSelected(RoboMenuItem(id))
        idle()
    }

    @Test
    fun newOrderGoesThroughThePickersAndOpensTheDetail() {
        newOrder("1003", "PRO", "Ceník Drogerie Květa", "Hotově")
        val order = order()
        assertTrue(order.mIDOrder, order.mIDOrder.matches(Regex("PR26\\d{4}")))
        assertEquals("1003", orderRow("IDClient"))
        assertEquals("PRO", orderRow("IDOrderType"))
        assertEquals("KL1003", orderRow("IDPriceList"))
        assertEquals("HOT", orderRow("IDPaymentType"))
        assertEquals("N", orderRow("ROWSTAT"))
    }

    @Test
    fun twoProductsWriteLinesWithTheEnginePricesAndTotals() {
        newOrder("1003", "PRO", "Ceník Drogerie Květa", "Hotově")
        val order = order()
        assertTrue(order.addProduct("1005", 2.0, null, false, null, true) > 0)
        assertTrue(order.addProduct("1007", 3.0, null, false, null, true) > 0)
        order.updateTotals(true)
        assertEquals(44.0, Db.fetchDouble("select UnitPrice from tblOrderDetail where IDOrder=? and IDProduct='1005'", order.mIDOrder)!!, 0.001)
        assertEquals(71.0, Db.fetchDouble("select UnitPrice from tblOrderDetail where IDOrder=? and IDProduct='1007'", order.mIDOrder)!!, 0.001)
        assertEquals(301.0, Db.fetchDouble("select BaseVAT2 from tblOrder where IDOrder=?", order.mIDOrder)!!, 0.001)
        assertEquals(63.21, Db.fetchDouble("select TotalVAT2 from tblOrder where IDOrder=?", order.mIDOrder)!!, 0.001)
    }
}
