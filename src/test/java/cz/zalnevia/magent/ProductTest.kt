package cz.zalnevia.magent

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.Fragment
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.main.ActivityLogin
import cz.zalnevia.magent.price.DaoPriceList
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.product.FragmentProductList
import cz.zalnevia.magent.product.FragmentProductRelated
import cz.zalnevia.magent.product.handleOnScannerDataForProduct
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.sql.MATask
import cz.zalnevia.magent.sql.dbDispatcher
import cz.zalnevia.magent.sync.SyncImpl
import cz.zalnevia.magent.sync.SyncService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.syncserver.SyncServer
import java.io.File
import java.util.concurrent.ExecutorService

/** Products (FragmentProductList): search, scan, related items (product sets). */
@RunWith(RobolectricTestRunner::class)
class ProductTest {
    private lateinit var server: SyncServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun syncAndLogin() {
        server = SyncServer(0, File("target/product-test").apply { deleteRecursively() }, "DEMO", "DEV1", "sync")
        FragmentPreferenceNew.edit {
            putString("ConnectionAddress", server.url()); putString("ConnectionCompany", "DEMO")
            putString("ConnectionDeviceId", "DEV1"); putString("ConnectionPassword", "sync")
        }
        FragmentPreferenceNew.invalidate()
        val host = Robolectric.buildActivity(ActivityFragmentHost::class.java).setup().get()
        SyncImpl.onSync(host)
        Robolectric.buildIntentService(SyncService::class.java, shadowOf(app).nextStartedService).create().handleIntent().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        login.findViewById<Spinner>(R.id.textName).setSelection(0)
        login.findViewById<EditText>(R.id.textPassword).setText("1234")
        login.findViewById<Button>(R.id.login).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // the login starts the currency rate fetch a second later in the background: let it end within this test
        Thread.sleep(2500)
    }

    @After
    fun stop() = server.stop()

    /** Lets the database thread and the main looper run until both are quiet. */
    private fun settle() = repeat(6) {
        (dbDispatcher.executor as ExecutorService).submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for the list's query (it runs on Dispatchers.Default) and for what it posts to the main thread. */
    private fun await(task: MATask) {
        settle()
        for (i in 0 until 500) {
            val job = task.mJob
            if (job == null || job.isCompleted) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        settle()
    }

    /** Opens a module screen as the launcher does: ActivityFragmentHost with the extra "class". */
    private fun <F : Fragment> open(cls: Class<F>, args: Bundle = Bundle()): F {
        val intent = Intent(app, ActivityFragmentHost::class.java).putExtra("class", cls.name).putExtras(args)
        val activity = Robolectric.buildActivity(ActivityFragmentHost::class.java, intent).setup().get()
        settle()
        val fragment = activity.supportFragmentManager.fragments.first { cls.isInstance(it) }
        ((fragment as? FragmentBase<*>)?.mData as? MATask)?.let { await(it) }
        return cls.cast(fragment)
    }

    private fun idsOf(list: FragmentProductList): List<String> {
        val cursor = list.mData.mCursor!!
        return (0 until cursor.count).map { cursor.moveToPosition(it); cursor.getString(cursor.getColumnIndexOrThrow("ARGS_IDProduct")) }
    }

    @Test
    fun searchGivesTheMatchingProducts() {
        val list = open(FragmentProductList::class.java)
        await(list.mData)
        assertEquals(7, idsOf(list).size)
        list.mData.onQueryTextSubmit("zrnková")
        await(list.mData)
        assertEquals(listOf("1003"), idsOf(list))
        list.mData.onQueryTextSubmit("Z1007")       // the EAN / code column
        await(list.mData)
        assertEquals(listOf("1007"), idsOf(list))
    }

    @Test
    fun scanSelectsTheProductOfTheBarcode() {
        val list = open(FragmentProductList::class.java)
        await(list.mData)
        val ids = idsOf(list)
        // the carton code of the coffee and the piece code of the chocolate
        for ((ean, idProduct) in listOf("8594001003068" to "1003", "8594001004003" to "1004", "Z1005" to "1005")) {
            val (_, position) = list.handleOnScannerDataForProduct(ean)
            assertEquals(ean, idProduct, ids[position])
        }
        list.onScannerData("0000000000000", null)
        assertEquals("Čárový kód 0000000000000 nenalezen.", ShadowToast.getTextOfLatestToast())
    }

    private fun related(idSet: String?) = FragmentProductRelated.QC().apply { initFromArgs(Bundle().apply { putString("ARGS_IDProduct", idSet) }) }

    @Test
    fun relatedItemsChangeTheProductSet() {
        val set = related("1006")
        set.psiSetValue("1004", 3.0)          // an item of the set: its count changes
        set.psiSetValue("1001", 2.0)          // a new item
        assertEquals("3", Db.fetchString("select cast(Pcs as int) from tblProductSet where IDSet='1006' and IDProduct='1004'"))
        assertEquals(3, Db.fetchIntNotNull("select count(*) from tblProductSet where IDSet='1006'"))
        assertEquals(2.0, set.psiGetValue("1001"), 1e-9)
        // the price of the set follows its items
        val price = DaoPriceList.forIdPriceList("ZAKL")!!.getPrice(null, null, DaoProduct.forIdProduct("1006"), null, 1.0, null)!!
        assertEquals(389.0 + 3 * 24.5 + 2 * 14.9, price.mPriceUnit!!, 1e-9)
    }

    @Test
    fun relatedItemWithoutASetIsRefused() {
        val before = Db.fetchIntNotNull("select count(*) from tblProductSet")
        try {
            related(null).psiSetValue("1002", 1.0)
            fail("no set")
        } catch (e: MAgentException) {
            assertEquals(before, Db.fetchIntNotNull("select count(*) from tblProductSet"))
        }
    }
}
