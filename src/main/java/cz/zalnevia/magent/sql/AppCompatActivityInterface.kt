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
    val appActivity: Activity?

    /** Get the require orientation of the screen; set locks the screen to the given orientation  */
    var layoutOrientation: Int
}
