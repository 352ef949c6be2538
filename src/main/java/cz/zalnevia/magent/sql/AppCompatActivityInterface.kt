package cz.zalnevia.magent.sql

import android.app.Activity
import android.content.Context
import android.view.Window
import androidx.appcompat.app.ActionBar

/**
 * Lets background tasks reach only the activity members they use, through a weak reference.
 */
interface AppCompatActivityInterface {
    ///////////////////////////////////////////////////////////////////
    // Interface k appCompatActivity
    //  pouze ty co jsou použity
    //////////////////////////////////////////////////////////////////
    fun getWindow(): Window?
    fun getSupportActionBar(): ActionBar?
    fun getApplicationContext(): Context
    /**
     * Nullable, so callers must handle a missing activity.
     */
    fun getAppActivity(): Activity?

    /** Get the require orientation of the screen  */
    fun getLayoutOrientation(): Int

    /** Lock the screen to the given orientation  */
    fun setLayoutOrientation(orientation: Int)
}
