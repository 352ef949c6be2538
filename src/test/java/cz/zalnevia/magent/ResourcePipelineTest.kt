/*
 * Checks that the resources Robolectric loads agree with R: the host layout inflates under the app
 * theme, its master frame is found by R.id.master, and a color id resolves back to its own entry
 * name. The plain Application class runs, so none of the app's startup code is involved.
 */
package cz.zalnevia.magent

import android.app.Application
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The aapt resource apk, pinned to the hand-written R.java, is what Robolectric loads. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcePipelineTest {

    @Test
    fun hostLayoutInflatesWithTheIdsOfRJava() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppCompatTheme_mAgentLight)
        val root = LayoutInflater.from(context).inflate(R.layout.fragment_host, null)
        assertNotNull(root.findViewById<FrameLayout>(R.id.master))
        assertTrue(context.resources.getResourceEntryName(R.color.text_color_light) == "text_color_light")
    }
}
