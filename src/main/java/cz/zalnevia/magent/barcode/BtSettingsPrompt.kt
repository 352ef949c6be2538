package cz.zalnevia.magent.barcode

import android.content.ComponentName
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.extensions.messageOkCancel

/*
 * Report that the selected barcode reader is unavailable and offer to open
 * the Android system Bluetooth settings.
 */
fun showBtSettingsPrompt(activity: AppCompatActivity) {
    // The package name also prefixes the class, giving "com.android.settings.bluetoothSettings".
    val queryComponent = "com.android.settings"
    val mesaageUseSettings = "Vybraná čtečka čárového kódu není dostupná\nchcete otevřít nastavení?"

    // The settings intent is built and started only if the user confirms; NEW_TASK opens settings
    // in its own task.
    activity.messageOkCancel("Chyba Bluetooth", mesaageUseSettings, handlerOk = {
        val intnt = Intent(Intent.ACTION_MAIN)
        intnt.addCategory(Intent.CATEGORY_LAUNCHER)
        intnt.component = ComponentName(queryComponent, "$queryComponent.bluetoothSettings")
        intnt.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intnt)
    })
}
