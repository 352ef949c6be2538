/*
 * Syncs the agent data from a local sync server before each test, then drives ActivityLogin
 * through its spinner, password field and button and checks the outcome. SyncImpl.onSync only
 * queues a service intent, which the setup takes from the application shadow and runs
 * synchronously. The agents and agendas therefore exist before any login. After each test the
 * background jobs are awaited before the server is stopped.
 */
package cz.zalnevia.magent

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.main.ActivityLogin
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.sql.runBlockingOnWriter
import cz.zalnevia.magent.sync.SyncImpl
import cz.zalnevia.magent.sync.SyncService
import cz.zalnevia.magent.sync.SyncTraitsImpl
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
import org.robolectric.shadows.ShadowToast
import stubs.syncserver.SyncServer
import java.io.File

/** Login as an agent (main.ActivityLogin) on data synced from the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: SyncServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun syncFirst() {
        // The folder is emptied first, so each test starts from fresh server storage; the company,
        // device id and password match the connection preferences written next.
        server = SyncServer(0, File("target/login-test").apply { deleteRecursively() }, "DEMO", "DEV001", "sync")
        FragmentPreferenceNew.edit {
            putString("ConnectionAddress", server.url()); putString("ConnectionCompany", "DEMO")
            putString("ConnectionDeviceId", "DEV001"); putString("ConnectionPassword", "sync")
        }
        // invalidate is called after the edit, so the sync started next reads the new connection
        // values.
        FragmentPreferenceNew.invalidate()
        val host = Robolectric.buildActivity(ActivityFragmentHost::class.java).setup().get()
        SyncImpl.onSync(host)
        // Robolectric does not run started services itself, so the intent onSync queued is handled
        // here synchronously, and the main looper is then idled for the work it posted.
        Robolectric.buildIntentService(SyncService::class.java, shadowOf(app).nextStartedService).create().handleIntent().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun stop() {
        // Background jobs are awaited before the server stops, so no job is still using it.
        awaitBackgroundJobs()
        server.stop()
    }

    private fun login(password: String): ActivityLogin {
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        // Position 0 picks the first agent the spinner offers.
        login.findViewById<Spinner>(R.id.textName).setSelection(0)
        login.findViewById<EditText>(R.id.textPassword).setText(password)
        login.findViewById<Button>(R.id.login).performClick()
        runBlockingOnWriter { }  // the agenda's settings load on the DB writer; its finalizer then runs on main
        shadowOf(Looper.getMainLooper()).idle()
        return login
    }

    @Test
    fun rightPasswordSetsTheAgendaAndModulesOpen() {
        val host = Robolectric.buildActivity(ActivityFragmentHost::class.java).setup().get()
        val login = login("1234")
        assertEquals("AG0001", Db.uid)
        assertTrue(login.isFinishing)
        // The host activity was built before the login, so checkReady reflects what the login
        // stored, not anything that activity set up.
        assertTrue(SyncTraitsImpl.checkReady(host))
    }

    @Test
    fun wrongPasswordIsRefused() {
        val login = login("0000")
        assertEquals("Chybné heslo", ShadowToast.getTextOfLatestToast())
        // A refused login leaves the activity open for another try.
        assertFalse(login.isFinishing)
    }
}
