/*
 * Runs the app's sync against a local SyncServer, each test driving it as the menu does and
 * reading the result from the last finish broadcast. start() gives every test an empty server
 * folder and connection settings that log in. The tests check the database on both sides, a file
 * copied down, a refused login, a database upload and download, a read timeout and the parsing of
 * the server's directory list. The timeout test changes SyncClient.RESPONSE_TIMEOUT, which is
 * shared static state, so it puts the old value back in a finally block.
 */
package cz.zalnevia.magent

import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.sync.SyncClient
import cz.zalnevia.magent.sync.SyncDirectory
import cz.zalnevia.magent.sync.SyncImpl
import cz.zalnevia.magent.sync.SyncProgressListener
import cz.zalnevia.magent.sync.SyncService
import cz.zalnevia.magent.sync.XmlDirectoryParser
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
import java.net.ServerSocket
import kotlin.concurrent.thread

/** Sync with the server stand-in (stubs/sync-server), started through SyncImpl as the menu does. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * Built fresh by start() before each test and stopped by stop() after it.
     */
    private lateinit var server: SyncServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // The folder is deleted first, so no files or database from an earlier test reach the next
        // one.
        val dir = File("target/sync-test").apply { deleteRecursively() }
        // Port 0 lets the system pick a free port, which server.url() reports. The company, device
        // id and password match what connect() stores, so a sync logs in unless a test calls
        // connect() with another password.
        server = SyncServer(0, dir, "DEMO", "DEV001", "sync")
        connect("sync")
    }

    @After
    fun stop() {
        // Background jobs finish before the server stops, so none of them runs against a closed
        // server.
        awaitBackgroundJobs()
        server.stop()
    }

    /** The sync settings page stores the values and raises the preferences' version. */
    private fun connect(password: String) {
        FragmentPreferenceNew.edit {
            putString("ConnectionAddress", server.url()); putString("ConnectionCompany", "DEMO")
            putString("ConnectionDeviceId", "DEV001"); putString("ConnectionPassword", password)
        }
        FragmentPreferenceNew.invalidate()
    }

    /** Runs what the menu starts: SyncImpl starts the service, which handles it and stops, here on the test thread. */
    private fun runService(start: (ActivityFragmentHost) -> Unit): Intent {
        // The activity only supplies the context that SyncImpl needs to start the service.
        val activity = Robolectric.buildActivity(ActivityFragmentHost::class.java).setup().get()
        start(activity)
        // Robolectric does not run a started service by itself; it only records the intent, and
        // the next line builds the service from that intent.
        val intent = shadowOf(app).nextStartedService
        // handleIntent() runs the service's work on this thread, so the sync is over when the call
        // returns.
        Robolectric.buildIntentService(SyncService::class.java, intent).create().handleIntent().destroy()
        // Idling the main looper runs work the service posted there, so its broadcasts are
        // recorded before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        // last{} throws if no finish broadcast was sent, and that fails the test.
        return shadowOf(app).broadcastIntents.last { it.action == SyncProgressListener.eAction.UpdateFinished.toString() }
    }

    private fun sync() = runService { SyncImpl.onSync(it) }

    /**
     * Reads the first column of the first row from the server's JDBC connection; statement and
     * result set are closed by use.
     */
    private fun serverCount(sql: String) = server.database().createStatement().use { st -> st.executeQuery(sql).use { it.next(); it.getInt(1) } }

    @Test
    fun fullSyncFillsTheDatabase() {
        val finished = sync()
        // The default is true, so a finish broadcast with no ERROR extra fails the assertion.
        assertEquals(false, finished.getBooleanExtra(SyncProgressListener.ERROR, true))
        assertEquals(serverCount("select count(*) from tblClient"), Db.fetchIntNotNull("select count(*) from tblClient"))
        assertTrue(Db.fetchIntNotNull("select count(*) from tblProduct") > 0)
    }

    @Test
    fun localChangeIsUploadedAndServerChangeArrives() {
        sync()
        Db.update("tblClient", ContentValues().apply { put("Name", "Změněno u agenta"); put("Credit", 1234567.89) }, "IDClient=?", Db.fetchStringNotNull("select min(IDClient) from tblClient"))
        // DM is set one minute past now, so the changed row's timestamp is later than the first
        // sync.
        server.database().createStatement().use { it.executeUpdate("update tblProduct set Name='Změněno na serveru', DM=datetime('now','+1 minute') where sqlite_rowid=(select min(sqlite_rowid) from tblProduct)") }
        sync()
        assertEquals(1, serverCount("select count(*) from tblClient where Name='Změněno u agenta' and Credit=1234567.89"))   // a real, not its float
        assertEquals(1, Db.fetchIntNotNull("select count(*) from tblProduct where Name='Změněno na serveru'"))
    }

    @Test
    fun fileOnTheServerArrivesOnTheDevice() {
        // The file goes under the server's files folder and should appear under the same relative
        // path on the device.
        File(server.filesDir(), "Foto/cenik.txt").apply { parentFile.mkdirs(); writeText("ceník") }
        sync()
        assertEquals("ceník", File(TS.EXTERNAL_SYNC_PATH, "Foto/cenik.txt").readText())
    }

    @Test
    fun wrongPasswordEndsWithTheLoginError() {
        // Only the password changes; address, company and device id stay as start() set them.
        connect("wrong")
        val finished = sync()
        // The default is false here, so a broadcast with no ERROR extra fails the test.
        assertTrue(finished.getBooleanExtra(SyncProgressListener.ERROR, false))
        assertEquals("Zadali jste neplatné heslo.", finished.getStringExtra(SyncProgressListener.MESSAGE))
    }

    @Test
    fun databaseUploadAndDownloadRoundTrip() {
        sync()
        runService { SyncImpl.uploadDb(it) }
        // The upload is stored under the device id given to the server in start().
        assertTrue(File(server.filesDir(), "Service/DEV001.zip").isFile)
        // Local clients are deleted so that only the download can bring the count back to the
        // server's.
        Db.execSQL("delete from tblClient")
        runService { SyncImpl.downloadDb(it) }
        assertEquals(serverCount("select count(*) from tblClient"), Db.fetchIntNotNull("select count(*) from tblClient"))
    }

    @Test
    fun stalledServerEndsTheSyncWithATimeout() {
        val stalled = ServerSocket(0)   // takes each request and answers nothing for 5 s
        // Each connection is held open and closed by use without an answer. Once stalled is
        // closed, accept() throws, runCatching catches it, and the daemon thread ends.
        thread(isDaemon = true) { runCatching { while (true) stalled.accept().use { Thread.sleep(5000) } } }
        FragmentPreferenceNew.edit { putString("ConnectionAddress", "http://127.0.0.1:${stalled.localPort}") }
        FragmentPreferenceNew.invalidate()
        // Lowered only for this test; the finally block restores the shared value and closes the
        // socket for the tests that follow.
        SyncClient.RESPONSE_TIMEOUT = 1
        try {
            val finished = sync()
            // The message comes from the socket read that gave up, passed on to the broadcast's
            // MESSAGE extra.
            assertEquals("Read timed out", finished.getStringExtra(SyncProgressListener.MESSAGE))
        } finally {
            SyncClient.RESPONSE_TIMEOUT = 42
            stalled.close()
        }
    }

    @Test
    fun updateCheckAnsweredWithAnErrorStateOffersNoUpdate() {
        // The client is built directly with an invalid token, without a login, so the server
        // refuses the update check.
        val client = SyncClient(SyncService()).apply { mUrl = server.url(); mToken = "expired" }
        // runCatching keeps the exception, so close() still runs before the assertion.
        val answer = runCatching { client.getUpdate("2026-12-18 00:00", File("target/sync-test/update.apk")) }
        client.close()
        assertEquals("bad token", answer.exceptionOrNull()?.message)
    }

    @Test
    fun nestedDirectoryTakesItsParentsSettings() {
        val snapshot = SyncDirectory(SyncService())
        // The inner directory sets no attributes of its own, so whatever the snapshot records for
        // it comes from the outer one.
        XmlDirectoryParser(snapshot).parse("""<directory Name="." ReadOnly="true" DeleteAfter="30"><directory Name="Ceniky"/></directory>""")
        // Snapshot keys join the parent name and the child name with a backslash.
        assertEquals(true, snapshot.get(".\\Ceniky")!!.isReadOnly)
        assertEquals(30, snapshot.get(".\\Ceniky")!!.deleteAfter)
    }
}
