/*
 * Starts free-form speech recognition from an activity, with an optional prompt, and receives the
 * answer through ActivityFragmentHost's result callback. recognize runs only when the result code
 * is RESULT_OK and the results list exists and is not empty; otherwise nothing happens.
 */
package cz.zalnevia.magent.voice

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.activity.ActivityFragmentHost

inline fun AppCompatActivity.recognizeVoice(prompt: String?=null, noinline recognize: (ArrayList<String>)->Unit) {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        prompt?.run { putExtra(RecognizerIntent.EXTRA_PROMPT, this) }
    }
    ActivityFragmentHost.startActivityForResult(this, intent) { code, data ->
        if (code == Activity.RESULT_OK) {
            val textMatchList = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if ((textMatchList != null) && textMatchList.isNotEmpty()) recognize.invoke(textMatchList)
        }
    }
}
