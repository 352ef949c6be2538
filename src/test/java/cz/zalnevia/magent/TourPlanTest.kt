/*
 * Checks tour plans of the seeded database: which days a weekly or monthly plan falls on, and how
 * the plan's client list is ordered and renumbered after a drag or after clients are added in the
 * picker. The screen tests open the fragments through SeededTest's helpers, find views with
 * VisitScreens, and drive RecyclerViews and menu commands directly. numbers() and orderNrs() read
 * the plan's tblVisitPlanDetail rows in OrderNr order and are compared before and after each
 * change. In tblVisitPlan the text ROWID column holds the plan's id, while sqlite_rowid is the
 * numeric key that the detail screen receives.
 */
package cz.zalnevia.magent

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import cz.zalnevia.magent.VisitScreens.all
import cz.zalnevia.magent.VisitScreens.texts
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.tourplan.DaoVisitPlan
import cz.zalnevia.magent.tourplan.DaoVisitPlanCalendar
import cz.zalnevia.magent.tourplan.FragmentTourplanClientAdd
import cz.zalnevia.magent.tourplan.FragmentTourplanDetail
import cz.zalnevia.magent.tourplan.FragmentTourplanList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/** Tour plans (tourplan/). Seed: "Trasa Praha - pondělí", weekly on Mondays from 2026-12-07 (moved with the seed's dates), clients 1002, 1005, 1004 (OrderNr 1, 2, 3). */
class TourPlanTest : SeededTest() {
    /**
     * The seed plan's id, stored in tblVisitPlan.ROWID and tblVisitPlanDetail.IDVisitPlan.
     */
    private val idPlan = "83e8ce6e-a00a-4511-9aa9-7263ffcc58a5"

    /**
     * Midnight of the date, built from its ISO text: a date whose toString() is yyyy-MM-dd becomes
     * "yyyy-MM-ddT00:00:00".
     */
    private fun day(date: LocalDate) = SQLiteDateTime("${date}T00:00:00")

    /**
     * Depth-first search that returns the first RecyclerView in the view tree, or null if there is
     * none.
     */
    private fun recyclerView(v: View?): RecyclerView? = v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { recyclerView(g.getChildAt(it)) } }

    /**
     * The OrderNr values, ascending; after a renumbering they should be 1 to n with no gaps.
     */
    private fun numbers() = Db.fetchStringArrayList("select OrderNr from tblVisitPlanDetail where IDVisitPlan=? order by OrderNr", idPlan).map { it.toInt() }

    /**
     * Client ids in OrderNr order, despite the name; for the seed this is 1002, 1005, 1004.
     */
    private fun orderNrs() = Db.fetchStringArrayList("select IDClient from tblVisitPlanDetail where IDVisitPlan=? order by OrderNr", idPlan)

    @Test
    fun aWeeklyPlanFallsOnItsWeekdayOnly() {
        val plan = DaoVisitPlan.forId(idPlan)!!
        // next() always moves forward, so on a Monday this gives the Monday a week later, never
        // today.
        val monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY))
        assertTrue(plan.testFor(day(monday)))
        assertTrue(plan.testFor(day(monday.plusWeeks(52))))   // a Monday of the next year
        assertFalse(plan.testFor(day(monday.plusDays(1))))   // Tuesday
        // Sunday as its day box stores it ('0')
        Db.execSQL("update tblVisitPlan set ROptions='1;1;0' where ROWID=?", idPlan)
        assertTrue(DaoVisitPlan.forId(idPlan)!!.testFor(day(monday.plusDays(6))))
        // The ROptions value written here is the one in force for the calendar checks below.
        Db.execSQL("update tblVisitPlan set ROptions='1;1;1' where ROWID=?", idPlan)
        // the calendar of a later Monday lists the plan; another day nothing
        assertEquals(listOf(idPlan), DaoVisitPlanCalendar.prepareFor(day(monday.plusWeeks(1))))
        // The day after that Monday is a Tuesday, so the list is empty.
        assertEquals(emptyList<String>(), DaoVisitPlanCalendar.prepareFor(day(monday.plusWeeks(1).plusDays(1))))
    }

    @Test
    fun aMonthlyPlanFallsOnItsDaysOfTheMonth() {
        // every month on the 1st and the 15th (the flags of the day boxes "1 den" and "15 den"), from the 1st of next month
        val first = LocalDate.now().plusMonths(1).withDayOfMonth(1)
        // The plan becomes monthly and starts on the 1st of next month, so none of the days
        // checked comes before its start.
        Db.execSQL("update tblVisitPlan set RPattern='M', ROptions='1;1;0E', Start=? where ROWID=?", "$first 00:00:00", idPlan)
        assertEquals(listOf(idPlan), DaoVisitPlanCalendar.prepareFor(day(first)))
        // plusDays(14) from the 1st is the 15th.
        assertEquals(listOf(idPlan), DaoVisitPlanCalendar.prepareFor(day(first.plusDays(14))))
        // plusDays(1) is the 2nd, which is neither flagged day.
        assertEquals(emptyList<String>(), DaoVisitPlanCalendar.prepareFor(day(first.plusDays(1))))
    }

    @Test
    fun draggingAClientOfThePlanRenumbersTheOrder() {
        // The detail screen takes the numeric sqlite_rowid, not the text ROWID the plan is known
        // by elsewhere.
        val sqlid = Db.fetchLongNotNull("select sqlite_rowid from tblVisitPlan where ROWID=?", idPlan)
        val host = open(FragmentTourplanDetail::class.java) { putExtra("sqlite_rowid", sqlid) }
        val detail = host.all<FragmentTourplanDetail>().first()
        // The tabs load asynchronously; switching tab is only safe once the adapter reports all
        // four.
        waitFor("tabs") { detail.mViewPager.adapter?.count == 4 }
        // Index 2 is the third tab, where the plan's clients are listed.
        detail.mViewPager.currentItem = 2
        idle()
        lateinit var clients: FragmentTourplanDetail.FragmentClients
        // The clients fragment exists before its rows are loaded, so the wait also needs a known
        // client name among its texts.
        waitFor("clients") { host.all<FragmentTourplanDetail.FragmentClients>().firstOrNull()?.also { clients = it }?.let { texts(it.view).any { t -> "Kavárna Na Rohu" in t } } == true }
        val before = orderNrs()   // seed: 1002, 1005, 1004

        // the drag handle: the last row is dragged to the top and dropped
        val rv = recyclerView(clients.view)!!
        // Without a measure and a layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 3000)
        // ItemTouchHelper keeps its callback in a private field, which is read by reflection so
        // the drag can be driven without touch events.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(clients.itemTouchHelper) as ItemTouchHelper.Callback
        val rows = (0 until rv.adapter!!.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it) }
        val last = rows.last()
        // The drag goes one row at a time, as a real drag does: first past the row above.
        callback.onMove(rv, last, rows[rows.size - 2])
        // Then to the first row of the same view type, so a row of another type at the top is
        // skipped.
        callback.onMove(rv, last, rows.first { it.itemViewType == last.itemViewType })
        // clearView ends the drag like a drop; the new order is saved from there.
        callback.clearView(rv, last)
        val moved = Db.fetchString("select Name from tblClient where IDClient=?", before.last())!!
        // Rows show their position as "#n" before the name, so the moved client should read "#1".
        waitFor("the list in the new order") { texts(clients.view).any { it == "#1 $moved" } }
        // For the seed, 1002, 1005, 1004 becomes 1004, 1002, 1005.
        assertEquals(listOf(before.last()) + before.dropLast(1), orderNrs())
        // With three clients the OrderNr values must be exactly 1, 2, 3.
        assertEquals((1..before.size).toList(), numbers())
    }

    @Test
    fun aClientCheckedInThePickerJoinsThePlanAndTheOrderIsRenumbered() {
        val before = orderNrs()
        assertFalse("1003" in before)
        // The picker is told which plan the checked clients join.
        val host = open(FragmentTourplanClientAdd::class.java) { putExtra("ARGS_IDVisitPlan", idPlan) }
        val picker = host.all<FragmentTourplanClientAdd>().first()
        waitFor("clients") { texts(picker.view).any { "Drogerie Květa" in it } }
        val rv = recyclerView(picker.view)!!
        // Taller than the drag test's layout, so the row of Drogerie Květa is bound among more
        // clients.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 5000)
        val row = (0 until rv.adapter!!.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it) }.first { texts(it.itemView).any { t -> "Drogerie Květa" in t } }
        // The click checks the row; nothing is written until the menu command that follows.
        row.itemView.performClick()
        picker.onOptionsItemSelected(RoboMenuItem(13))
        // answer() handles whatever dialog the command opens before the wait begins.
        idle(); answer()
        waitFor("the new client of the plan") { "1003" in orderNrs() }
        // the new row has no OrderNr yet: the renumbering (nulls sort first) puts it first, the others keep their order
        assertEquals(listOf("1003") + before, orderNrs())
        // Four clients after the addition, so the OrderNr values are 1 to 4.
        assertEquals((1..before.size + 1).toList(), numbers())
    }

    @Test
    fun allClientsCheckedAtOnceJoinThePlanAndTheOrderIsRenumbered() {
        val before = orderNrs()
        // Every client in tblClient, including those already in the plan, should end up in it
        // once.
        val clients = Db.fetchIntNotNull("select count(*) from tblClient")
        val host = open(FragmentTourplanClientAdd::class.java) { putExtra("ARGS_IDVisitPlan", idPlan) }
        val picker = host.all<FragmentTourplanClientAdd>().first()
        waitFor("clients") { texts(picker.view).any { "Drogerie Květa" in it } }
        picker.onOptionsItemSelected(RoboMenuItem(14))   // "Vybrat Vše": every client checked
        picker.onOptionsItemSelected(RoboMenuItem(13))
        idle(); answer()
        // The count of plan rows equals the client count only if no client was added twice.
        waitFor("all clients in the plan") { orderNrs().size == clients }
        // The clients already in the plan keep their relative order at the end, after the added
        // ones.
        assertEquals(before, orderNrs().takeLast(before.size))
        // Every row is renumbered, so the values run from 1 to the client count.
        assertEquals((1..clients).toList(), numbers())
    }

    @Test
    fun plansFoundByTheirType() {
        val list = show(FragmentTourplanList::class.java)
        list.mData.onQueryTextSubmit("Týdně")   // only the type (RecurrenceName) says "Týdně"
        // await returns once the query has finished, so the cursor read below is its result.
        await(list.mData)
        // a failed query leaves the previous rows and shows its error
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { fail("error: " + it.findViewById<TextView>(android.R.id.message)?.text) }
        // mCursor is asserted non-null; a query that never produced a cursor fails here.
        val cursor = list.mData.mCursor!!
        assertEquals(1, cursor.count)
        cursor.moveToFirst()
        // _text0 holds the plan's name; the search matched it by type only.
        assertEquals("Trasa Praha - pondělí", cursor.getString(cursor.getColumnIndexOrThrow("_text0")))
    }
}
