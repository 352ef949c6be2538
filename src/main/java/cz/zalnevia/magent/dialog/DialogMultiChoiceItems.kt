/*
 * Shows a multi-choice alert dialog whose check boxes are bound straight to Boolean properties
 * supplied by a subclass through getMap. Each tick writes its property at once, so Cancel keeps
 * those changes, and OK only runs finalizer.
 */
package cz.zalnevia.magent.dialog

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.extensions.messageOk
import kotlin.reflect.KMutableProperty0

abstract class DialogMultiChoiceItems {
    fun show(activity: AppCompatActivity, title: String, emptyMessage: String? = null, onlyTrue: Boolean = true,
             finalizer: DialogInterface.OnClickListener) {

        // With onlyTrue, only entries that are true now are kept, in map order; for example
        // {A=true, B=false} offers only A.
        val map = if (onlyTrue) {
            val full = getMap()
            LinkedHashMap<String, KMutableProperty0<Boolean>>().apply {
                full.forEach { if (it.value.get()) this[it.key] = it.value }
            }
        } else {
            getMap()
        }
        // Both arrays come from the same map in the same order, so index i from the click callback
        // matches bindings[i].
        val options = map.keys.toTypedArray()
        val bindings = map.values.toTypedArray()

        if (bindings.isNotEmpty()) {
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                .setTitle(title)
                .setMultiChoiceItems(options, bindings.size.let { size -> BooleanArray(size) { bindings[it].get()} }) { _, i, isChecked -> bindings[i].set(isChecked) }
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, finalizer)
                .create().show()
        } else
            if (emptyMessage != null)
                activity.messageOk(title, emptyMessage)
    }

    abstract fun getMap(): Map<String, KMutableProperty0<Boolean>>

}
