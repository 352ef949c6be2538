/*
 * Launches the launcher activity under Robolectric and checks which labels its view tree holds.
 * One test runs with default preferences and expects the module grid; the other first stores the
 * simple-mode preference and raises the preferences' version, then expects the simple screen's
 * buttons. Both go through startTexts, which builds the activity, runs the main looper's pending
 * work and collects every text in the window.
 */
package cz.zalnevia.magent

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: MAgentApp and the launcher ActivityFragmentHost show the module grid or the simple screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun startTexts(): List<String> {
        // setup() drives the activity through create, start and resume before the looper is idled.
        val activity = Robolectric.buildActivity(ActivityFragmentHost::class.java).setup().get()
        // Runs work posted to the main thread, so views filled by posted tasks hold their texts
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        return texts(activity.window.decorView)
    }

    /**
     * Depth-first walk that keeps hidden and blank texts too; buttons are TextView subclasses, so
     * their labels count.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun launcherShowsTheNineModules() {
        val texts = startTexts()
        for (module in listOf("Zákazníci", "Sklady", "Produkty", "Ceníky", "Doklady", "Pokladna", "Návštěvy", "Reporty", "Mapy"))
            // The failure message carries the whole collected list, so a missing or misspelt label
            // is easy to spot.
            assertTrue("$module in $texts", texts.contains(module))
    }

    @Test
    fun simpleModeShowsTheSixButtons() {
        // as the settings page does: store the value and raise the preferences' version
        FragmentPreferenceNew.edit { putBoolean(ActivitySettings.PreferenceFragmentApp.SimpleMode, true) }
        FragmentPreferenceNew.invalidate()
        val texts = startTexts()
        for (button in listOf("Zboží", "Zákazníci", "Doklady", "+ Nový doklad", "Uzávěrka dne", "Vše ostatní"))
            assertTrue("$button in $texts", texts.contains(button))
    }
}
