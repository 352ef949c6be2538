package cz.zalnevia.magent.activity

import android.preference.PreferenceActivity

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate

abstract class AppCompatPreferenceActivity : PreferenceActivity()
{
    private var mDelegate: AppCompatDelegate? = null
    protected var mSettingsHeaders: List<Header>? = null

    private val delegate: AppCompatDelegate
        get() {
            if (mDelegate == null) {
                // Created on first access and reused afterwards.
                mDelegate = AppCompatDelegate.create(this, null)
            }
            return mDelegate!!
        }

    fun getSupportActionBar(): ActionBar? {
        return delegate.supportActionBar
    }

    /**
     * Returns null when no headers are loaded or no header fragment ends with className. A header
     * with a null fragment never matches.
     */
    fun getHeaderFor(className: String): Header?
    {
        val headers = mSettingsHeaders ?: return null

        return headers.firstOrNull {
            it.fragment?.endsWith(className) ?: false
        }
    }

}
