/*
 * Runs visits of the seeded database through their screens: planning a client in the calendar,
 * starting a visit from a tour plan row, answering the wizard's questions, adding a photo and
 * closing the visit. VisitScreens finds fragments nested in tabs, collects the texts a view shows
 * and answers a picker the activity started. startVisit creates an open tblVisit row and opens the
 * wizard on it; question() switches the wizard's tab and waits until that question's fragment is
 * ready to be answered. Results are checked in tblVisit, tblQuestionaire, tblVisitPlanCalendar and
 * tblPhoto, and through the wizard's validate() list of missing steps. wizardOff clears the
 * preference startVisit sets, so it does not carry over to the next test.
 */
package cz.zalnevia.magent

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import cz.zalnevia.magent.VisitScreens.all
import cz.zalnevia.magent.VisitScreens.pick
import cz.zalnevia.magent.VisitScreens.texts
import cz.zalnevia.magent.activity.ActivityFragmentHost
import androidx.recyclerview.widget.ContextMenuRecyclerView
import com.github.mikephil.charting.charts.BarChart
import cz.zalnevia.magent.barchart.FragmentBarChart
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.order.DaoOrder
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.visit.DaoVisit
import cz.zalnevia.magent.visit.FragmentQuestion
import cz.zalnevia.magent.visit.FragmentVisit
import cz.zalnevia.magent.visit.FragmentVisitDetail
import cz.zalnevia.magent.visit.FragmentVisitDetailWizzard
import cz.zalnevia.magent.visit.FragmentVisitPhoto
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import stubs.syncserver.SyncServer
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/** Screens of the visit, tour plan and map tests: fragments in tabs, shown texts, picker answers. */
object VisitScreens {
    /**
     * Recursive, each fragment listed before its children, so a tab's fragment inside a pager is
     * found too.
     */
    fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /** Every fragment of the activity of the class, tabs (child fragments) included. */
    inline fun <reified T : Fragment> FragmentActivity.all(): List<T> = fragments(supportFragmentManager).filterIsInstance<T>()

    /** The texts a view shows, its children's included. */
    fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Answers the picker the activity started (a list in picker mode) with the row of the given id. */
    fun pick(activity: Activity, id: String) {
        // The picker's own intent carries under "id" the key its result uses.
        val started = shadowOf(activity).nextStartedActivityForResult
        // The result holds the chosen id under that key, so pick(host, "1004") answers with "1004"
        // under the key the picker asked for.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(started.intent.getStringExtra("id"), id))
    }
}

/** Visits (FragmentVisit): calendar plan, recording a visit with its questionnaire (wizard), closing it. */
class VisitTest : SeededTest() {
    @After
    fun wizardOff() {
        // startVisit turns the wizard on; it is removed here after each test.
        FragmentPreferenceNew.edit { remove("VisitWizzard") }
        FragmentPreferenceNew.invalidate()
    }

    /** What the calendar's "Zahájit" does: a tblVisit row for the client, then the visit screen opens (the wizard, as the preference VisitWizzard says). */
    private fun startVisit(idClient: String): Pair<DaoVisit, ActivityFragmentHost> {
        FragmentPreferenceNew.edit { putBoolean("VisitWizzard", true) }
        FragmentPreferenceNew.invalidate()
        val host = Robolectric.buildActivity(ActivityFragmentHost::class.java).setup().get()
        // Writes the tblVisit row and starts the visit screen, which Robolectric only records; the
        // next line takes that intent.
        FragmentVisitDetailWizzard.startNewVisit(host, idClient, null, "OBCH")
        val started = shadowOf(host).nextStartedActivity
        // 0 is the default when the extra is missing; no row has that key, so the assertion that
        // follows fails.
        val sqlid = started.getLongExtra("sqlite_rowid", 0)
        // DateEnd is null, so the row is an open visit of the given client.
        assertEquals(idClient, Db.fetchString("select IDClient from tblVisit where sqlite_rowid=? and DateEnd is null", sqlid.toString()))
        val screen = open(started)
        // The "class" extra names the wizard because the preference was set before the visit
        // started.
        assertEquals(FragmentVisitDetailWizzard::class.java.name, started.getStringExtra("class"))
        return DaoVisit.forSqlid(sqlid) to screen
    }

    /** Turns the wizard to the tab of the question and waits until its answers are loaded. */
    private fun question(wizard: FragmentVisitDetailWizzard, idQuestion: String): View {
        // mQuestionaire is read inside runCatching because reading it can fail until the data is
        // loaded; that counts as not ready.
        waitFor("wizard tabs") { runCatching { wizard.mData.mQuestionaire.isNotEmpty() }.getOrDefault(false) && wizard.mViewPager.adapter?.count ?: 0 > 0 }
        // -1 if the visit has no such question.
        val index = wizard.mData.mQuestionaire.indexOfFirst { it.mIDQuestion == idQuestion }
        wizard.mViewPager.currentItem = index
        idle()
        lateinit var found: FragmentQuestion
        // The question's fragment counts as ready only when its id matches, its comment field is
        // inflated and mQuestion can be read without throwing.
        waitFor("question $idQuestion") {
            wizard.requireActivity().all<FragmentQuestion>().firstOrNull { it.mData.getDao()?.mIDQuestion == idQuestion && it.view?.findViewById<View>(R.id.comment) != null && runCatching { it.mQuestion }.isSuccess }
                ?.also { found = it } != null
        }
        return found.requireView()
    }

    /**
     * IDType "V" is the stored answer and "C" the comment; the result is null while no row exists.
     */
    private fun answer(visit: DaoVisit, idQuestion: String, type: String = "V") =
        Db.fetchString("select Data from tblQuestionaire where IDVisit=? and IDQuestion=? and IDType=?", visit.mRowid, idQuestion, type)

    @Test
    fun planningAClientForTomorrowWritesTheCalendarAndTheCalendarShowsIt() {
        val host = open(FragmentVisit::class.java)
        lateinit var calendar: FragmentVisit.FragmentCalendar
        // The calendar fragment is a tab of FragmentVisit and appears only after the tabs are
        // created.
        waitFor("calendar") { host.all<FragmentVisit.FragmentCalendar>().firstOrNull()?.also { calendar = it }?.view != null }
        // One click on next moves the calendar from today to tomorrow, the day the client is
        // planned on.
        calendar.requireView().findViewById<View>(R.id.next).performClick()
        // The add command starts a client picker for a result, which pick() answers with 1004.
        calendar.onOptionsItemSelected(RoboMenuItem(FragmentVisit.FragmentCalendar.CMD_ADD_CLIENT))
        pick(host, "1004")
        val tomorrow = LocalDate.now().plusDays(1).toString()
        waitFor("the planned client in the calendar") { texts(calendar.view).any { "Kavárna Na Rohu" in it } }
        // The row belongs to the seed's agent AG0001 and is dated tomorrow; date() drops any time
        // part.
        assertEquals(1, Db.fetchIntNotNull("select count(*) from tblVisitPlanCalendar where IDClient='1004' and date(Date)=? and UserUID='AG0001'", tomorrow))
        assertTrue(texts(calendar.view).any { "Drogerie Květa" in it })   // the seed's plan for tomorrow stays

        // the row's context command 106 removes the client from the plan after asking
        val position = (0 until 20).first { calendar.getBundleForPosition(it, null).getString("ARGS_IDClient") == "1004" }
        // The fragment reads the row from the menu info, so the info carries the row's position
        // and bundle.
        val info = ContextMenuRecyclerView.RecyclerViewContextMenuInfo(position, 0, calendar.getBundleForPosition(position, null))
        // RoboMenuItem has no menu info of its own, so getMenuInfo is overridden to return it.
        calendar.onContextItemSelected(object : RoboMenuItem(106) { override fun getMenuInfo() = info })
        idle(); answer()
        // The wait ends when the calendar no longer shows the client.
        waitFor("the client off the calendar") { texts(calendar.view).none { "Kavárna Na Rohu" in it } }
        assertEquals(0, Db.fetchIntNotNull("select count(*) from tblVisitPlanCalendar where IDClient='1004' and date(Date)=?", tomorrow))
    }

    @Test
    fun startingAVisitFromATourPlanRowOfTheCalendarLinksItToTheDaysPlan() {
        val host = open(FragmentVisit::class.java)
        lateinit var calendar: FragmentVisit.FragmentCalendar
        waitFor("calendar") { host.all<FragmentVisit.FragmentCalendar>().firstOrNull()?.also { calendar = it }?.view != null }
        val monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY))
        // One click on next per day between today and next Monday, each followed by idle() so the
        // day loads.
        repeat(ChronoUnit.DAYS.between(LocalDate.now(), monday).toInt()) { calendar.requireView().findViewById<View>(R.id.next).performClick(); idle() }
        var position = -1
        waitFor("the tour plan's row of 1005") {
            // A row of 1005 with an IDVisitPlan comes from the tour plan, not from a client
            // planned by hand; position stays -1 until it appears.
            position = (0 until 20).firstOrNull { calendar.getBundleForPosition(it, null).let { b -> b.getString("ARGS_IDClient") == "1005" && b.getString("ARGS_IDVisitPlan") != null } } ?: -1
            position >= 0
        }
        val info = ContextMenuRecyclerView.RecyclerViewContextMenuInfo(position, 0, calendar.getBundleForPosition(position, null))
        calendar.onContextItemSelected(object : RoboMenuItem(101) { override fun getMenuInfo() = info })
        idle(); answer()   // "Návštěva bude zahájena s aktuálním datem, pokračovat?"
        val started = shadowOf(host).nextStartedActivity
        // The plan's calendar row for that Monday, written when the calendar showed it.
        val idVisitPlanCalendar = Db.fetchString("select ROWID from tblVisitPlanCalendar where IDVisitPlan=? and date(Date)=?", "83e8ce6e-a00a-4511-9aa9-7263ffcc58a5", monday.toString())
        assertNotNull(idVisitPlanCalendar)
        // The visit names the client, type OBCH and that calendar row, read back as a single
        // "|"-joined string.
        assertEquals(listOf("1005", "OBCH", idVisitPlanCalendar), Db.fetchString("select IDClient||'|'||IDVisitType||'|'||IDVisitPlanCalendar from tblVisit where sqlite_rowid=?", started.getLongExtra("sqlite_rowid", 0).toString())?.split("|"))
        // back on Monday, the plan's row shows the visit's start, today, with its time
        listOf(R.id.prev, R.id.next).forEach { calendar.requireView().findViewById<View>(it).performClick(); idle() }
        // The row shows its start as dd.MM.yy, so a day-month-year of 5, 3, 27 would read
        // "05.03.27".
        val today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yy"))
        waitFor("the row's start") { texts(calendar.view).any { it.startsWith("Trasa Praha - pondělí\n$today") } }
        val row = texts(calendar.view).first { it.startsWith("Trasa Praha - pondělí\n$today") }
        // The regular expression requires the date to be followed by a space and an hh:mm time.
        assertTrue(row, Regex("Trasa Praha - pondělí\n$today \\d\\d:\\d\\d").matches(row))
    }

    @Test
    fun recordingAVisitWritesTheVisitAndTheAnswersAndClosingSetsTheEnd() {
        // The visit starts for client 1005 as type OBCH.
        val (visit, screen) = startVisit("1005")
        assertEquals("OBCH", visit.mIDVisitType)
        assertTrue(visit.mDateStart.isDateValid)
        assertFalse(visit.isClosed)
        val wizard = screen.all<FragmentVisitDetailWizzard>().first()

        // Q03 is answered twice below; only the last answer is kept.
        val q03 = question(wizard, "Q03")
        q03.findViewById<RadioButton>(R.id.yes).performClick()
        q03.findViewById<RadioButton>(R.id.no).performClick()     // answered again: the answer is replaced
        // Q05 is answered by its first radio button, which is stored as "1".
        val q05 = question(wizard, "Q05").findViewById<RadioGroup>(R.id.radio_group)
        (q05.getChildAt(0) as RadioButton).performClick()
        // Q05 is answered last, so once its row exists the answers before it have been written.
        waitFor("the answers") { answer(visit, "Q05") != null }
        // The later "no" is what remains, stored as "0".
        assertEquals("0", answer(visit, "Q03"))
        assertEquals("1", answer(visit, "Q05"))
        // Two questions answered and two rows: answering Q03 again did not add a second row.
        assertEquals(2, Db.fetchIntNotNull("select count(*) from tblQuestionaire where IDVisit=? and IDType='V'", visit.mRowid))

        // the plain detail closes with 43: asks, validates, closes, then offers to sync
        assertNull(Db.fetchString("select DateEnd from tblVisit where ROWID=?", visit.mRowid))
        // The plain detail is opened on the same visit, by its arguments and its numeric
        // sqlite_rowid.
        val detail = open(FragmentVisitDetail::class.java) { putExtras(visit.getArgs()); putExtra("sqlite_rowid", visit.mSqlid) }
        detail.all<FragmentVisitDetail>().first().onOptionsItemSelected(RoboMenuItem(43))
        idle(); answer()
        // The close runs after the dialog is answered; the wait ends once DateEnd is written.
        waitFor("DateEnd") { Db.fetchString("select DateEnd from tblVisit where ROWID=?", visit.mRowid) != null }
        assertTrue(DaoVisit.forSqlid(visit.mSqlid).isClosed)
    }

    @Test
    fun anUnansweredRequiredQuestionStopsTheWizardsClose() {
        val (visit, screen) = startVisit("1005")
        val wizard = screen.all<FragmentVisitDetailWizzard>().first()
        val q03 = question(wizard, "Q03")
        // validate().second lists the missing steps, each starting with the question's number and
        // text; Q03 is unanswered here.
        assertTrue(wizard.mData.validate().second.any { it.startsWith("3. Je naše zboží vystaveno na regálu?") })

        // Command 15 is the wizard's close; with a step missing it is refused.
        wizard.onOptionsItemSelected(RoboMenuItem(15))
        waitFor("refusal dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The dialog's message lists the missing steps.
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message, "3. Je naše zboží vystaveno na regálu?" in message)
        // The refusal leaves the visit open.
        assertFalse(DaoVisit.forSqlid(visit.mSqlid).isClosed)

        // Q03 has flags "Bn": answered "no" it still needs a comment; with one it is complete
        q03.findViewById<RadioButton>(R.id.no).performClick()
        assertTrue(wizard.mData.validate().second.any { it.startsWith("3. ") })
        // The comment field is shown once "no" is chosen.
        assertTrue(q03.findViewById<View>(R.id.comment).isShown)
        q03.findViewById<EditText>(R.id.comment).setText("Regál přestavují")
        // idle() lets the typed comment be saved before it is read back.
        idle()
        // The comment is stored as its own row with IDType "C".
        assertEquals("Regál přestavují", answer(visit, "Q03", "C"))
        assertFalse(wizard.mData.validate().second.any { it.startsWith("3. ") })
    }

    @Test
    fun answeringAQuestionTheNextButtonRefusedTwiceClearsItsRedFrame() {
        val (_, screen) = startVisit("1005")
        val wizard = screen.all<FragmentVisitDetailWizzard>().first()
        val q03 = question(wizard, "Q03")
        // Two clicks on next while Q03 is unanswered, each one refused.
        repeat(2) { wizard.requireView().findViewById<View>(R.id.next).performClick(); idle() }
        // The frame's background is set only while the question is flagged unanswered.
        assertNotNull(q03.findViewById<View>(R.id.frame).background)   // unanswered: the frame is red
        q03.findViewById<RadioButton>(R.id.yes).performClick()
        // Answering clears the background back to null.
        assertNull(q03.findViewById<View>(R.id.frame).background)
    }

    /** The photo tab's gallery command (39) answered with a picture; returns the picture. */
    private fun galleryPhoto(wizard: FragmentVisitDetailWizzard, screen: ActivityFragmentHost): File {
        // Q06 is the photo question.
        wizard.mViewPager.currentItem = wizard.mData.mQuestionaire.indexOfFirst { it.mIDQuestion == "Q06" }
        idle()
        lateinit var photos: FragmentVisitPhoto<*>
        waitFor("photo tab") { screen.all<FragmentVisitPhoto<*>>().firstOrNull()?.also { photos = it }?.view != null }
        // Five bytes are enough; the test compares the copy byte for byte and never decodes it as
        // a picture.
        val picture = File.createTempFile("regal", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4, 5)); deleteOnExit() }
        // Command 39 starts the gallery for a result; the started intent is read back from the
        // shadow.
        photos.onOptionsItemSelected(RoboMenuItem(39))
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // The gallery's answer is a file URI of the temporary picture.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        idle()
        return picture
    }

    /** Answers the wizard's questions of the seed, a photo and, as the orders step's last stage, a document of the visit's client linked to the visit. */
    private fun everyStepButTheRating(visit: DaoVisit, wizard: FragmentVisitDetailWizzard, screen: ActivityFragmentHost) {
        question(wizard, "Q03").findViewById<RadioButton>(R.id.yes).performClick()
        // Q04 takes a value typed into its field; "12" is checked again after the close.
        question(wizard, "Q04").findViewById<EditText>(R.id.value).setText("12")
        (question(wizard, "Q05").findViewById<RadioGroup>(R.id.radio_group).getChildAt(0) as RadioButton).performClick()
        // The photo answers Q06.
        galleryPhoto(wizard, screen)
        // The order is created for client 1005 with the visit's id, which links it to the visit.
        DaoOrder.createNew("1005", null, null, null, null, visit.mRowid, null)
    }

    @Test
    fun theWizardsDoneWithEveryStepCompleteClosesTheVisit() {
        val (visit, screen) = startVisit("1005")
        val wizard = screen.all<FragmentVisitDetailWizzard>().first()
        everyStepButTheRating(visit, wizard, screen)
        // The rating is the pager's last tab.
        wizard.mViewPager.currentItem = wizard.mViewPager.adapter!!.count - 1
        idle()
        lateinit var rating: FragmentVisitDetailWizzard.FragmentVisitRating
        // The tab is ready once its radio group has choices.
        waitFor("rating tab") { screen.all<FragmentVisitDetailWizzard.FragmentVisitRating>().firstOrNull()?.also { rating = it }?.view?.findViewById<RadioGroup>(R.id.radio_group)?.childCount ?: 0 > 0 }
        (rating.requireView().findViewById<RadioGroup>(R.id.radio_group).getChildAt(0) as RadioButton).performClick()
        // With the rating chosen, no step is missing.
        assertEquals(emptyList<String>(), wizard.mData.validate().second)

        // With nothing missing, command 15 closes the visit without a refusal.
        wizard.onOptionsItemSelected(RoboMenuItem(15))
        waitFor("DateEnd") { Db.fetchString("select DateEnd from tblVisit where ROWID=?", visit.mRowid) != null }
        assertTrue(DaoVisit.forSqlid(visit.mSqlid).isClosed)
        // The value typed into Q04's field was saved.
        assertEquals("12", answer(visit, "Q04"))
    }

    @Test
    fun continuingFromTheRefusedCloseWithOnlyTheRatingMissingShowsTheRatingTab() {
        val (visit, screen) = startVisit("1005")
        val wizard = screen.all<FragmentVisitDetailWizzard>().first()
        everyStepButTheRating(visit, wizard, screen)
        // Only the rating is missing, as a single line ending in a newline.
        assertEquals(listOf("8. Hodnocení návštěvy\n"), wizard.mData.validate().second)

        // The close is refused; the dialog's neutral button continues to the missing step.
        wizard.onOptionsItemSelected(RoboMenuItem(15))
        answer(DialogInterface.BUTTON_NEUTRAL)   // "Pokračovat"
        idle()
        // "Doklady" has two tabs (sales history, documents), so the rating is the ninth tab of eight questions
        assertEquals("Hodnocení návštěvy", wizard.mViewPager.adapter!!.getPageTitle(wizard.mViewPager.currentItem)?.toString())
    }

    @Test
    fun theWizardsSalesHistoryTabChartsTheClientsOrdersByMonth() {
        val (_, screen) = startVisit("1005")
        val wizard = screen.all<FragmentVisitDetailWizzard>().first()
        question(wizard, "Q05")
        // Q05 is awaited first so the wizard's tabs are loaded; Q07's index is then its chart tab.
        wizard.mViewPager.currentItem = wizard.mData.mQuestionaire.indexOfFirst { it.mIDQuestion == "Q07" }   // the chart tab comes first of the two of "Orders"
        idle()
        lateinit var chart: BarChart
        // The chart exists before its data is set, so the wait checks for the data.
        waitFor("the chart's data") { screen.all<FragmentBarChart>().firstOrNull()?.view?.findViewById<BarChart>(R.id.barChart)?.also { chart = it }?.data != null }
        // the seed's FA260002 of 1005 (TotalDetail 1378, issued 2026-12-14) is the bar of its month; the other months of 12 are empty
        val bars = chart.data.dataSets.single().entries.map { it.y }
        // seedDates maps the seed's written date to the date the data holds.
        val issued = LocalDate.parse(SyncServer.seedDates("2026-12-14"))
        // Labels are the month's Czech abbreviation, "/" and the year's last two digits, so month
        // 3 of a year ending in 27 gives "Bře/27".
        val label = listOf("Led", "Úno", "Bře", "Dub", "Kvě", "Čer", "Čvn", "Srp", "Zář", "Říj", "Lis", "Pro")[issued.monthValue - 1] + "/" + issued.year % 100
        // The bar whose x-axis label matches the issue month.
        val month = bars.indices.first { chart.xAxis.valueFormatter.getFormattedValue(it.toFloat()) == label }
        // Twelve bars, 1378 at that month and 0 in every other.
        assertEquals(List(12) { if (it == month) 1378f else 0f }, bars)
    }

    @Test
    fun aGalleryPhotoOfTheWizardIsCopiedToTheClientsFolderAndRecorded() {
        TS.setupExternalStoragePaths(app, false)  // TS keeps the first test's (Robolectric's) external folder: take this test's, which the FileProvider serves
        val (visit, screen) = startVisit("1005")
        val wizard = screen.all<FragmentVisitDetailWizzard>().first()
        question(wizard, "Q05")
        // Before the photo, Q06 is listed as missing.
        assertTrue(wizard.mData.validate().second.any { it.startsWith("6. Fotografie regálu") })
        val picture = galleryPhoto(wizard, screen)
        // The photo is recorded for the visit, client 1005, research MR1PHARMA and type Visit.
        val name = Db.fetchString("select Name from tblPhoto where IDVisit=? and IDClient='1005' and IDResearch='MR1PHARMA' and IDType='Visit'", visit.mRowid)
        assertNotNull(name); name!!
        // The stored name is a relative path with backslashes, under Foto and the client's id.
        assertTrue(name, name.startsWith("Foto\\1005\\"))
        // The copy lies in the client's folder under the sync path's photo folder and has the same
        // bytes as the picture.
        assertArrayEquals(picture.readBytes(), File(File(File(TS.EXTERNAL_SYNC_PATH, TS.PHOTO), "1005"), name.substringAfterLast('\\')).readBytes())
        // With the photo recorded, Q06 is no longer missing.
        assertFalse(wizard.mData.validate().second.any { it.startsWith("6. ") })
        // a tap on the photo opens it in a viewer, which may read it
        waitFor("the photo's row") { screen.all<FragmentVisitPhoto<*>>().first().onItemSelect(0, null, null) }
        // Started activities are read until one with ACTION_VIEW; first{} throws if there is none.
        val view = generateSequence { shadowOf(screen).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        // The viewer gets the JPEG type.
        assertEquals("image/jpeg", view.type)
        // The intent grants read permission on the photo's URI, so the viewer may open it.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
