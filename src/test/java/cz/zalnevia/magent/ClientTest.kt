package cz.zalnevia.magent

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.Fragment
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.client.FragmentClientDetail
import cz.zalnevia.magent.client.FragmentClientEdit
import cz.zalnevia.magent.client.FragmentClientList
import cz.zalnevia.magent.client.FragmentClientListBase
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.main.ActivityLogin
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.sql.MATask
import cz.zalnevia.magent.sql.dbDispatcher
import cz.zalnevia.magent.sync.SyncImpl
import cz.zalnevia.magent.sync.SyncService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** Clients (FragmentClientList): list, search, filters, a new client by hand, the detail tabs. */
@RunWith(RobolectricTestRunner::class)
class ClientTest {
    private lateinit var server: SyncServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun syncAndLogin() {
        server = SyncServer(0, File("target/client-test").apply { deleteRecursively() }, "DEMO", "DEV1", "sync")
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
        dbDispatcher.executor.let { (it as java.util.concurrent.ExecutorService).submit {}.get() }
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

    private fun names(list: FragmentClientListBase): List<String> {
        val cursor = list.mData.mCursor!!
        return (0 until cursor.count).map { cursor.moveToPosition(it); cursor.getString(cursor.getColumnIndexOrThrow("_text0")) }
    }

    @Test
    fun searchAndTypeFilterGiveTheRightRows() {
        val list = open(FragmentClientList::class.java)
        await(list.mData)
        assertTrue(names(list).containsAll(listOf("Potraviny U Nováků s.r.o.", "Prodejna Nováků Vinohrady", "Drogerie Květa", "Kavárna Na Rohu", "Lékárna U Zlatého hada")))
        list.mData.onQueryTextSubmit("Květa")
        await(list.mData)
        assertEquals(listOf("Drogerie Květa"), names(list))
        list.mData.onQueryTextSubmit("")
        list.mData.mClientType = "HO"
        list.reloadContent()
        await(list.mData)
        assertEquals(listOf("Kavárna Na Rohu"), names(list))
        list.mData.mClientType = null
        list.mData.mAddressType = "D"
        list.reloadContent()
        await(list.mData)
        assertEquals(setOf("Prodejna Nováků Vinohrady", "Kavárna Na Rohu"), names(list).toSet())
    }

    private fun newClientEditor() = open(FragmentClientEdit::class.java,
        Bundle().apply { putLong("sqlite_rowid", 0L); putBoolean("edit_mode", true); putBoolean("editable", true) })

    @Test
    fun clientAddedByHandGetsItsIdFromTheTemplate() {
        Db.execSQL("delete from tblClient where IDClient like 'CL%'")
        val editor = newClientEditor()
        val client = editor.mData.getDao()!!
        // template CL#R2#J3: "CL", the agent id AG1 less its first 2 characters, the next free number of 3 digits
        assertEquals("CL1001", client.mIDClient)
        client.mName = "Nová prodejna"
        editor.doSaveCancel(12, null)
        settle()
        assertEquals("CL1001", Db.fetchString("select IDClient from tblClient where Name='Nová prodejna'"))
        assertEquals("ZAKL", Db.fetchString("select IDPriceList from tblClient where IDClient='CL1001'"))
        assertEquals("CL1002", newClientEditor().mData.getDao()!!.mIDClient)
    }

    @Test
    fun clientWithoutIdIsNotWritten() {
        val editor = newClientEditor()
        val client = editor.mData.getDao()!!
        client.mIDClient = null
        client.mName = "Bez ID"
        editor.doSaveCancel(12, null)
        settle()
        assertEquals(0, Db.fetchIntNotNull("select count(*) from tblClient where Name='Bez ID'"))
    }

    private fun tabs(idClient: String): List<String> {
        val sqlid = Db.fetchString("select sqlite_rowid from tblClient where IDClient=?", idClient)!!.toLong()
        val detail = open(FragmentClientDetail::class.java, Bundle().apply { putLong("sqlite_rowid", sqlid) })
        val layout = detail.mTabLayout!!
        return (0 until layout.tabCount).map { layout.getTabAt(it)!!.text.toString() }
    }

    @Test
    fun clientDetailOpensWithItsTabs() {
        val tabs = tabs("1001")
        for (tab in listOf("Adresa", "Pobočky", "Klasifikace", "Doklady", "Sortiment", "Návrh\ndokladu", "Poznámka", "Uživatelské položky", "Mapa"))
            assertTrue("$tab in $tabs", tabs.contains(tab))
        assertFalse(tabs.contains("Fakturace"))
    }

    @Test
    fun branchShowsItsBillingAddressAndADeliveryAddressNoBranches() {
        assertTrue(tabs("1002").contains("Fakturace"))
        val delivery = tabs("1004")
        assertFalse(delivery.contains("Fakturace"))
        assertFalse(delivery.contains("Pobočky"))
    }
}
