/*
 * Exercises voice dictation end to end under Robolectric: a new cash document is started from the
 * cash list, its detail activity is opened, and the pager is switched to the note tab. The note
 * fragment's menu item 41 must launch a speech recognizer for a result, and the test hands back
 * two candidate texts through the activity's shadow. Both the edit field and the document's DAO
 * are then read to confirm the dictated note.
 */
package cz.zalnevia.magent

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.fragment.app.Fragment
import cz.zalnevia.magent.cash.DaoCashDetail
import cz.zalnevia.magent.cash.FragmentCashDetail
import cz.zalnevia.magent.cash.FragmentCashList
import cz.zalnevia.magent.fragment.FragmentComment
import cz.zalnevia.magent.fragment.FragmentViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** Voice dictation: the recognizer's first text lands in the note tab's field (an empty field gets it as a sentence) and in the document's note. */
class VoiceTest : SeededTest() {
    /**
     * Depth-first walk that lists each fragment before its children, so fragments nested inside
     * pager tabs are found from the activity's top-level manager.
     */
    private fun all(fragments: List<Fragment>): List<Fragment> = fragments.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }

    @Test
    fun dictatedTextLandsInTheNote() {
        val list = open(FragmentCashList::class.java)
        FragmentCashDetail.startNewCashDocument(list, true, "CA1001", "1003", 100.0, null, null)
        // The list only records the detail activity's start intent, so it is launched here from
        // the shadow.
        val detail = open(shadowOf(list).nextStartedActivity)
        all(detail.supportFragmentManager.fragments).filterIsInstance<FragmentViewPager<*>>().first().mViewPager.currentItem = 2  // tab "Poznámka"
        // Letting the main looper run gives the pager time to create the note tab's fragment
        // before it is searched for.
        idle()
        val note = all(detail.supportFragmentManager.fragments).filterIsInstance<FragmentComment<*>>().first()
        note.onOptionsItemSelected(RoboMenuItem(41))
        val started = shadowOf(detail).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        // Of the two candidates, only the first one ("dodat do pátku") is expected to reach the
        // note.
        shadowOf(detail).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("dodat do pátku", "dodat do patku")))
        idle()
        assertEquals("Dodat do pátku.", note.mEditText.text.toString())
        assertEquals("Dodat do pátku.", (note.mData.getDao() as DaoCashDetail).mComment)
    }
}
