package cz.zalnevia.magent

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.print.WebViewRenderer
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.cash.FragmentCashDetail
import cz.zalnevia.magent.cash.FragmentCashList
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.main.ActivityLogin
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.sql.MATask
import cz.zalnevia.magent.sql.dbDispatcher
import cz.zalnevia.magent.sql.runBlockingOnWriter
import cz.zalnevia.magent.sync.SyncImpl
import cz.zalnevia.magent.sync.SyncService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.syncserver.SyncServer
import java.io.File
import java.util.concurrent.ExecutorService

/**
 * The setup the tests on the seed data share: the sync stand-in started, the connection preferences set,
 * a full sync through SyncService, and the agent AG0001 logged in through ActivityLogin (password 1234).
 */
@RunWith(RobolectricTestRunner::class)
abstract class SeededTest {
    protected lateinit var server: SyncServer
    protected val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServerSyncAndLogin() {
        server = SyncServer(0, File("target/" + javaClass.simpleName).apply { deleteRecursively() }, "DEMO", "DEV001", "sync")
        FragmentPreferenceNew.edit {
            putString("ConnectionAddress", server.url()); putString("ConnectionCompany", "DEMO")
            putString("ConnectionDeviceId", "DEV001"); putString("ConnectionPassword", "sync")
        }
        FragmentPreferenceNew.invalidate()
        SyncImpl.onSync(Robolectric.buildActivity(ActivityFragmentHost::class.java).setup().get())
        Robolectric.buildIntentService(SyncService::class.java, shadowOf(app).nextStartedService).create().handleIntent().destroy()
        idle()
        // a failed sync shows its error in a dialog (SyncTraitsImpl): say it rather than fail later on missing tables
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { fail("sync: " + it.findViewById<TextView>(android.R.id.message)?.text) }
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        login.findViewById<EditText>(R.id.textPassword).setText("1234")
        login.findViewById<Button>(R.id.login).performClick()
        runBlockingOnWriter { }  // the agenda's settings load on the DB writer; its finalizer then runs on main
        idle()
        assertEquals("AG0001", Db.uid)
        // the filesystem check that the login starts (Config.initMetaData) empties the temp folder when it ends
        joinThreads(Config::class.java.name + "\$initMetaData")
    }

    @After
    fun stopServer() {
        awaitBackgroundJobs()
        server.stop()
        // FileProvider keeps the roots of the first app it served: each test has other folders
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens a screen the way the program does: ActivityFragmentHost with the fragment's class in "class". */
    protected fun open(cls: Class<*>, extras: Intent.() -> Unit = {}): ActivityFragmentHost =
        open(Intent(app, ActivityFragmentHost::class.java).putExtra("class", cls.name).apply(extras))

    protected fun open(intent: Intent): ActivityFragmentHost =
        Robolectric.buildActivity(ActivityFragmentHost::class.java, intent).setup().get().also { idle() }

    protected fun <T> fragment(activity: AppCompatActivity, cls: Class<T>): T =
        activity.supportFragmentManager.fragments.filterIsInstance(cls).first()

    protected fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The lists load on background threads: waits until [done] holds on the screen's texts. */
    protected fun waitFor(activity: ActivityFragmentHost, done: (List<String>) -> Boolean): List<String> {
        var texts = texts(activity.window.decorView)
        for (i in 0 until 50) {
            if (done(texts)) break
            Thread.sleep(100); idle()
            texts = texts(activity.window.decorView)
        }
        return texts
    }

    /** Background work (writer, tasks) ends on other threads: waits up to 20 s until [done] holds. */
    protected fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            assertTrue("waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(50); idle()
        }
    }

    /** Lets the database thread and the main looper run until both are quiet. */
    protected fun settle() = repeat(6) {
        (dbDispatcher.executor as ExecutorService).submit {}.get()
        idle()
    }

    /** Waits for a list's query (it runs on Dispatchers.Default) and for what it posts to the main thread. */
    protected fun await(task: MATask) {
        settle()
        for (i in 0 until 500) {
            val job = task.mJob
            if (job == null || job.isCompleted) break
            Thread.sleep(20); idle()
        }
        settle()
    }

    /** Opens a module screen as [open] does and waits for its list query; returns the screen's fragment. */
    protected fun <F : Fragment> show(cls: Class<F>, args: Bundle = Bundle()): F {
        val activity = open(cls) { putExtras(args) }
        settle()
        val fragment = activity.supportFragmentManager.fragments.first { cls.isInstance(it) }
        ((fragment as? FragmentBase<*>)?.mData as? MATask)?.let { await(it) }
        return cls.cast(fragment)
    }

    /** The dialog shown last, once it shows (some open after work on a background thread). */
    protected fun shownDialog(): Dialog {
        waitFor("a dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    /** The renderers still loading their page (WebViewRenderer keeps them until the page is loaded). */
    protected val pendingRenderers get() = WebViewRenderer::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as Set<*>

    /** The WebView of the page a print or an e-mail renders, once its renderer has it. */
    protected fun renderedPage(): WebView {
        waitFor("the rendered page") { pendingRenderers.isNotEmpty() }
        return (pendingRenderers.first() as WebViewRenderer).webView
    }

    /** The next activity [activity] started, once started (some start after work on a background thread). */
    protected fun started(activity: Activity): Intent {
        waitFor("a started activity") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** Chooses the command titled [title] (submenus too) in the toolbar menu that [fragment]'s screen shows. */
    protected fun choose(fragment: FragmentBase<*>, title: String) {
        fragment.requireActivity().invalidateOptionsMenu(); idle()
        fun find(menu: Menu): Pair<Menu, MenuItem>? = (0 until menu.size()).map { menu.getItem(it) }
            .firstNotNullOfOrNull { if (it.title.toString() == title) menu to it else it.subMenu?.let { sub -> find(sub) } }
        val (menu, item) = find(fragment.mToolbar!!.menu) ?: throw AssertionError("no command $title")
        assertTrue("$title enabled", item.isVisible && item.isEnabled)
        menu.performIdentifierAction(item.itemId, 0)
        idle()
    }

    /** A new document of CA1001 as the program starts one (FragmentCashDetail.startNewCashDocument), opened on its screen. */
    protected fun newCashDocument(fIncome: Boolean, amount: Double?): Pair<ActivityFragmentHost, String> {
        val list = open(FragmentCashList::class.java)
        FragmentCashDetail.startNewCashDocument(list, fIncome, "CA1001", "1003", amount, null, null)
        val next = started(list)
        assertEquals(FragmentCashDetail::class.java.name, next.getStringExtra("class"))
        val idDoc = Db.fetchStringNotNull("select IDDoc from tblCashDetail order by sqlite_rowid desc limit 1")
        val detail = open(next)
        // the commands answer once the document has loaded (its title shows)
        waitFor("the document") { fragment(detail, FragmentCashDetail::class.java).mTitle?.contains(idDoc) == true }
        return Pair(detail, idDoc)
    }

    /** Presses a button of the dialog shown last. */
    protected fun answer(button: Int = DialogInterface.BUTTON_POSITIVE) {
        when (val dialog = shownDialog()) {
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(button).performClick()
            is android.app.AlertDialog -> dialog.getButton(button).performClick()
        }
        idle()
    }
}

/**
 * Lets the app's background jobs end within the test that started them, before its server stops: the
 * currency-rate fetch that Db.setAgenda starts a second later, and the sync's message thread
 * (SyncService.getMessages), which asks the server once more up to 5 s after a sync and logs a failed request
 * into the database. Left running, they reopen the database in the middle of the next test's full sync.
 */
fun awaitBackgroundJobs() {
    Thread.sleep(3000)
    joinThreads(SyncService::class.java.name + "\$getMessages")
}

/** Waits up to 10 s for each running thread whose class name starts with [className] (a thread the app starts). */
fun joinThreads(className: String) =
    Thread.getAllStackTraces().keys.filter { it.javaClass.name.startsWith(className) }.forEach { it.join(10000) }
