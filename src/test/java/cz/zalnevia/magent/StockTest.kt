package cz.zalnevia.magent

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import android.widget.EditText
import cz.zalnevia.magent.stock.FragmentStockAmountEanLookup
import cz.zalnevia.magent.stock.FragmentStockIODetail
import cz.zalnevia.magent.stock.FragmentStockIn
import cz.zalnevia.magent.stock.FragmentStockIoEan
import cz.zalnevia.magent.stock.FragmentStockModules
import cz.zalnevia.magent.stock.FragmentStockList
import cz.zalnevia.magent.stock.FragmentStockOut
import cz.zalnevia.magent.stock.FragmentStockProductDetail
import cz.zalnevia.magent.stock.FragmentStockProductList
import org.robolectric.shadows.ShadowDialog
import cz.zalnevia.magent.sync.SyncImpl
import cz.zalnevia.magent.sync.SyncService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.syncserver.SyncServer
import java.io.File

/** Stock (FragmentStockModules): lists, stock documents in / out / inventory and the EAN lookup on the synced seed. */
@RunWith(RobolectricTestRunner::class)
class StockTest {
    private lateinit var server: SyncServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun syncAndLogin() {
        server = SyncServer(0, File("target/stock-test").apply { deleteRecursively() }, "DEMO", "DEV1", "sync")
        FragmentPreferenceNew.edit {
            putString("ConnectionAddress", server.url()); putString("ConnectionCompany", "DEMO")
            putString("ConnectionDeviceId", "DEV1"); putString("ConnectionPassword", "sync")
        }
        FragmentPreferenceNew.invalidate()
        // each test starts from the seed: no local changes of an earlier test go up with the sync
        (app as MAgentApp).dropDatabase()
        SyncImpl.onSync(Robolectric.buildActivity(ActivityFragmentHost::class.java).setup().get())
        Robolectric.buildIntentService(SyncService::class.java, shadowOf(app).nextStartedService).create().handleIntent().destroy()
        idle()
        // as ActivityLogin does after the password check of AG1
        Db.setAgenda("AG1", "AG1", "CC1", "AG1", null)
    }

    @After
    fun stop() {
        Thread.sleep(3000)  // Db.setAgenda starts the currency-rate fetch a second later in the background: let it end
        server.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The lists load on background threads: waits until [done] holds on the screen's texts. */
    private fun waitFor(activity: ActivityFragmentHost, done: (List<String>) -> Boolean): List<String> {
        var texts = texts(activity.window.decorView)
        for (i in 0 until 50) {
            if (done(texts)) break
            Thread.sleep(100); idle()
            texts = texts(activity.window.decorView)
        }
        return texts
    }

    /** Opens a module as FragmentListIconBase.onListItemClick does. */
    private fun open(cls: Class<*>, extras: Intent.() -> Unit = {}): ActivityFragmentHost {
        val intent = Intent(app, ActivityFragmentHost::class.java).putExtra("class", cls.name).apply(extras)
        val activity = Robolectric.buildActivity(ActivityFragmentHost::class.java, intent).setup().get()
        idle()
        return activity
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun stockPcs(idStock: String, idProduct: String) =
        Db.fetchDoubleNotNull("select StockPcs from tblStockDetail where IDStock=? and IDProduct=?", idStock, idProduct)

    @Test
    fun modulesGridAndStockList() {
        val grid = texts(open(FragmentStockModules::class.java).window.decorView)
        for (module in listOf("Sklady", "Inventura", "Vyskladnění", "Naskladnění", "Zásoby a ceny dle EAN"))
            assertTrue("$module in $grid", grid.contains(module))
        val list = texts(open(FragmentStockList::class.java).window.decorView)
        assertTrue("$list", list.contains("Auto 1AB 2345") && list.contains("Centrální sklad"))
    }

    @Test
    fun stockCardsShowTheSeedCounts() {
        // the cards of the van stock, by name: Čokoláda 20, Dárkový balíček 3, Káva 10 ...
        val cards = texts(open(FragmentStockProductList::class.java) {
            putExtra("sqlite_rowid", Db.fetchIntNotNull("select sqlite_rowid from tblStock where IDStock='SKL1'").toLong())
        }.window.decorView)
        assertEquals("$cards", listOf("20 ks", "3 ks", "10 ks"),
            listOf("Čokoláda mléčná 100 g", "Dárkový balíček káva + čokoláda", "Káva zrnková 1 kg").map { cards[cards.indexOf(it) + 3] })
        val card = open(FragmentStockProductDetail::class.java) {
            putExtra("sqlite_rowid", Db.fetchIntNotNull("select sqlite_rowid from tblStockDetail where IDStock='SKL1' and IDProduct='1003'").toLong())
        }
        val cells = waitFor(card) { it.contains("1003") }
        assertTrue("$cells", cells.contains("1003") && cells.any { it.startsWith("10") })
    }

    /** Answers the latest dialog with "yes". */
    private fun yes() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun master(activity: ActivityFragmentHost) = activity.supportFragmentManager.findFragmentByTag(ActivityFragmentHost.FRAGMENT_MASTER)!!

    /** New document in the list of [cls] (command 21), lines by scanning the product code, returns the document's detail screen. */
    private fun newDocument(cls: Class<*>, lines: Map<String, String>): Pair<ActivityFragmentHost, String> {
        val list = open(cls)
        shadowOf(list).clickMenuItem(21)
        idle()
        yes()
        val next = shadowOf(list).nextStartedActivity
        assertEquals(FragmentStockIODetail::class.java.name, next?.getStringExtra("class"))
        val detail = Robolectric.buildActivity(ActivityFragmentHost::class.java, next).setup().get()
        idle()
        val idDoc = Db.fetchStringNotNull("select IDDoc from tblStockIO order by sqlite_rowid desc limit 1")
        for ((code, pcs) in lines) {
            waitFor(detail) { true }
            shadowOf(detail).clickMenuItem(21)
            idle()
            val line = shadowOf(detail).nextStartedActivity
            assertEquals(FragmentStockIoEan::class.java.name, line?.getStringExtra("class"))
            val ean = Robolectric.buildActivity(ActivityFragmentHost::class.java, line).setup().get()
            idle()
            (master(ean) as FragmentStockIoEan).onScannerData(code, null)
            waitFor(ean) { it.contains(code.drop(1)) }
            ean.findViewById<EditText>(R.id.editPcs).setText(pcs)
            idle()
            ean.finish()
        }
        return Pair(detail, idDoc)
    }

    /** Menu 43 of the document's detail, confirmed. */
    private fun close(detail: ActivityFragmentHost) {
        shadowOf(detail).clickMenuItem(43)
        idle()
        yes()
    }

    private fun state(idDoc: String) = Db.fetchString("select State from tblStockIO where IDDoc=?", idDoc)

    @Test
    fun receivingDocumentRaisesTheStockWhenClosed() {
        val (detail, idDoc) = newDocument(FragmentStockIn::class.java, mapOf("Z1001" to "5", "Z1002" to "2"))
        assertEquals("I", Db.fetchString("select Type from tblStockIO where IDDoc=?", idDoc))
        assertEquals("P", state(idDoc))
        assertEquals(48.0, stockPcs("SKL1", "1001"), 0.0)
        // the document's lines on its detail screen
        val lines = waitFor(Robolectric.buildActivity(ActivityFragmentHost::class.java, detail.intent).setup().get()) { it.contains("Množství: 2") }
        assertTrue("$lines", lines.contains("Minerální voda 1,5 l") && lines.contains("Množství: 5") && lines.contains("Množství: 2"))
        close(detail)
        assertEquals(53.0, stockPcs("SKL1", "1001"), 0.0)
        assertEquals(26.0, stockPcs("SKL1", "1002"), 0.0)
        assertEquals("C", state(idDoc))
        assertTrue(detail.isFinishing)
        // the line keeps the stock before the close
        assertEquals(48.0, Db.fetchDoubleNotNull("select OldStockPcs from tblStockIODetail where IDDoc=? and IDProduct='1001'", idDoc), 0.0)
    }

    @Test
    fun issueLowersTheStock() {
        val (out, outDoc) = newDocument(FragmentStockOut::class.java, mapOf("Z1001" to "5", "Z1003" to "4"))
        close(out)
        assertEquals("C", state(outDoc))
        assertEquals(43.0, stockPcs("SKL1", "1001"), 0.0)
        assertEquals(6.0, stockPcs("SKL1", "1003"), 0.0)
    }

    @Test
    fun emptyDocumentClosesWithoutStockChange() {
        val (detail, idDoc) = newDocument(FragmentStockIn::class.java, emptyMap())
        val before = Db.fetchDoubleNotNull("select sum(StockPcs) from tblStockDetail")
        close(detail)
        assertEquals("C", state(idDoc))
        assertEquals(before, Db.fetchDoubleNotNull("select sum(StockPcs) from tblStockDetail"), 0.0)
    }

    @Test
    fun eanLookupFindsTheSeedProductByItsCode() {
        val lookup = open(FragmentStockAmountEanLookup::class.java)
        waitFor(lookup) { false }
        (master(lookup) as FragmentStockAmountEanLookup).onScannerData("Z1004", null)
        val texts = waitFor(lookup) { it.contains("Čokoláda mléčná 100 g") }
        assertTrue("$texts", texts.contains("Čokoláda mléčná 100 g") && texts.any { it.startsWith("20 ks") || it.startsWith("20.0 ks") })
    }
}
