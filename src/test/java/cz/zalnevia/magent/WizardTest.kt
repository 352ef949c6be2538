package cz.zalnevia.magent

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.main.ActivityLogin
import cz.zalnevia.magent.order.DaoOrder
import cz.zalnevia.magent.order.FragmentOrderWizzard
import cz.zalnevia.magent.order.OrderInterface
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.sync.SyncImpl
import cz.zalnevia.magent.sync.SyncService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.syncserver.SyncServer
import java.io.File

/** Simple-mode order wizard (order/FragmentOrderWizzard) on data synced from the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class WizardTest {
    private lateinit var server: SyncServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun syncAndLogin() {
        server = SyncServer(0, File("target/wizard-test").apply { deleteRecursively() }, "DEMO", "DEV1", "sync")
        FragmentPreferenceNew.edit {
            putString("ConnectionAddress", server.url()); putString("ConnectionCompany", "DEMO")
            putString("ConnectionDeviceId", "DEV1"); putString("ConnectionPassword", "sync")
            putBoolean(ActivitySettings.PreferenceFragmentApp.SimpleMode, true)
        }
        FragmentPreferenceNew.invalidate()
        val host = Robolectric.buildActivity(ActivityFragmentHost::class.java).setup().get()
        SyncImpl.onSync(host)
        Robolectric.buildIntentService(SyncService::class.java, shadowOf(app).nextStartedService).create().handleIntent().destroy()
        idle()
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        login.findViewById<android.widget.EditText>(R.id.textPassword).setText("1234")
        login.findViewById<Button>(R.id.login).performClick()
        idle()
        assertEquals("AG1", Db.uid)
    }

    @After
    fun stop() {
        Thread.sleep(3000)  // Db.setAgenda starts the currency-rate fetch a second later in the background: let it end
        server.stop()
        // the preferences' values outlive the test: the launcher of the next test starts in the module grid again
        FragmentPreferenceNew.edit { putBoolean(ActivitySettings.PreferenceFragmentApp.SimpleMode, false) }
        FragmentPreferenceNew.invalidate()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun views(view: View): List<View> = listOf(view) +
        if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun button(activity: Activity, text: String): Button =
        views(activity.window.decorView).filterIsInstance<Button>().first { it.text.toString() == text }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The simple screen's "+ Nový doklad": a new order for client [idClient], the wizard opened on it. */
    private fun newOrderInWizard(idClient: String): ActivityFragmentHost {
        val simple = Robolectric.buildActivity(ActivityFragmentHost::class.java).setup().get()
        idle()
        button(simple, "+ Nový doklad").performClick()
        idle()
        // the seed has an open order: the list of open orders offers a new one
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // the client picker answers
        val picker = shadowOf(simple).nextStartedActivityForResult
        shadowOf(simple).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("ARGS_IDClient", idClient))
        idle()
        // the order type: the client's default is checked
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val intent = shadowOf(simple).nextStartedActivity
        assertEquals(FragmentOrderWizzard::class.java.name, intent.getStringExtra(ActivityFragmentHost.CLASS_MASTER))
        val wizard = Robolectric.buildActivity(ActivityFragmentHost::class.java, intent).setup().get()
        idle()
        return wizard
    }

    private fun <T> waitFor(what: () -> T?): T {
        repeat(200) {
            idle()
            what()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun order(idClient: String) = Db.fetchStringNotNull("select IDOrder from tblOrder where IDClient=? order by sqlite_rowid desc limit 1", idClient)

    private fun pcs(idOrder: String, idProduct: String) =
        Db.fetchString("select OrderPcs from tblOrderDetail where IDOrder=? and IDProduct=?", idOrder, idProduct)?.toDouble()


    private fun stock(idProduct: String) =
        Db.fetchDoubleNotNull("select StockPcs from tblStockDetail where IDStock='SKL1' and IDProduct=?", idProduct)

    private fun rowstat(idOrder: String) = Db.fetchString("select ROWSTAT from tblOrder where IDOrder=?", idOrder)

    @Test
    fun closeLowersTheStockAndCancelSetsStateS() {
        val wizard = newOrderInWizard("1005")
        val idOrder = order("1005")
        val dao = DaoOrder.forIdOrder(idOrder)!!
        // a line as the product grid's + adds it: 2 pcs of the water
        var added: OrderInterface.EAddResult? = null
        dao.setProductPcsWithCheck(wizard, DaoProduct.forIdProduct("1001")!!, OrderInterface.AddMode.Absolute(2.0)) { _, result, _ -> added = result }
        waitFor { added }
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
