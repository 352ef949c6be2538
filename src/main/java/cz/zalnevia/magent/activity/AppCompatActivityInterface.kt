/*
 * Lists the activity members a helper uses: window, action bar, contexts and a writable layout
 * orientation.
 */
package cz.zalnevia.magent.activity

import android.app.Activity
import android.content.Context
import android.view.Window

import androidx.appcompat.app.ActionBar

interface AppCompatActivityInterface {
    var layoutOrientation: Int
    val appActivity: Activity
    fun getWindow(): Window
    fun getSupportActionBar(): ActionBar?
    fun getApplicationContext(): Context
}
