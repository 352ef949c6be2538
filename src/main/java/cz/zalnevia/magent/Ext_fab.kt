/*
 * Turns a floating action button into a trigger for Android speech recognition, passing the
 * recognized phrases to a callback. Each click builds a free-form recognition intent and starts it
 * through ActivityFragmentHost.startActivityForReceiver with request code 42, and the receiver
 * acts only on that code with RESULT_OK.
 */
package cz.zalnevia.magent

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.floatingactionbutton.FloatingActionButton

import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ActivityResultReceiver
import cz.zalnevia.magent.core.Db

fun FloatingActionButton.onRecordAudio(
    activity: AppCompatActivity,
    prompt: () -> String,
    recognize:(ArrayList<String>) -> Unit
) = setOnClickListener {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // prompt() runs on every click, so the prompt text can differ between clicks, and
        // Db.ifnull is given a default Czech prompt.
        putExtra(RecognizerIntent.EXTRA_PROMPT, Db.ifnull(prompt(), "Zkuste něco říct:o)"))
    }
    ActivityFragmentHost.startActivityForReceiver(activity, intent, 42, object : ActivityResultReceiver {
        override fun onResult(requestCode: Int, resultCode: Int, data: Intent?, check: ()->Unit) {
            if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
                val results = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                // recognize is called only with a non-empty list, so cancellation, errors and
                // empty results are ignored without notice.
                if (results != null && results.size > 0)
                    recognize(results)
            }
        }
    })
}
