/*
 * Turns a platform PreferenceActivity into one with an AppCompat action bar and views. It does
 * this by routing creation, content views and destruction through a lazily created
 * AppCompatDelegate. Subclasses supply the settings headers, which getHeaderFor searches.
 */
package cz.zalnevia.magent.activity

import android.os.Bundle
import android.preference.PreferenceActivity
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate

abstract class AppCompatPreferenceActivity : PreferenceActivity()
{
    private var mDelegate: AppCompatDelegate? = null
    /**
     * This class never assigns it, so it stays null until a subclass does.
     */
    protected var mSettingsHeaders: List<Header>? = null

    private val delegate: AppCompatDelegate
        get() {
            if (mDelegate == null) {
                mDelegate = AppCompatDelegate.create(this, null)
            }
            return mDelegate!!
        }

    fun getSupportActionBar(): ActionBar? {
        return delegate.supportActionBar
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view factory and delegate onCreate must run before super.onCreate, so that the
        // inflated views get the AppCompat versions.
        delegate.installViewFactory()
        delegate.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delegate.onPostCreate(savedInstanceState)
    }

    override fun setContentView(layoutResID: Int) {
        delegate.setContentView(layoutResID)
    }

    override fun setContentView(view: View) {
        delegate.setContentView(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate.setContentView(view, params)
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
    }

    fun getHeaderFor(className: String): Header?
    {
        val headers = mSettingsHeaders ?: return null

        // The first header whose fragment class name ends with className wins. It returns null
        // when there are no headers or no match.
        return headers.firstOrNull {
            it.fragment?.endsWith(className) ?: false
        }
    }

}
