package cz.zalnevia.magent.barcode

import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.extensions.messageOkCancel

/*
 * Report that the selected barcode reader is unavailable and offer to open
 * the Android system Bluetooth settings.
 */
fun showBtSettingsPrompt(activity: AppCompatActivity) {
    val mesaageUseSettings = "Vybraná čtečka čárového kódu není dostupná\nchcete otevřít nastavení?"

    // The settings intent is built and started only if the user confirms; NEW_TASK opens settings
    // in its own task.
    activity.messageOkCancel("Chyba Bluetooth", mesaageUseSettings, handlerOk = {
        val intnt = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        intnt.addCategory(Intent.CATEGORY_DEFAULT)
        intnt.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intnt)
    })
}
