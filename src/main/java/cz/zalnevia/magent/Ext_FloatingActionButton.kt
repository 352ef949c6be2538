package cz.zalnevia.magent

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.floatingactionbutton.FloatingActionButton

import cz.zalnevia.magent.voice.recognizeVoice

import java.util.ArrayList

/* Metody na FloatingActionButton */


/**
 * Otevře dialog pro nahrávání textu.
 * @param appCompatActivity Aktivita, ze které je volána funkce pro pochopení [Intent]
 * @param prompt Lambda-funkce, která dodá řetězec zadání při požadavku na spuštění nahrávání
 * Audio
 * @param recognize Funkce, která obdrží seznam rozpoznaných řetězců
 */
fun FloatingActionButton.onRecordAudio(
    appCompatActivity: AppCompatActivity,
    prompt: () -> String,
    recognize: (ArrayList<String>) -> Unit)
{
    // Replaces any earlier click listener. The prompt is evaluated on each click, not when the
    // listener is set.
    setOnClickListener {
        appCompatActivity.recognizeVoice(prompt(), recognize)
    }
}
