/*
 * Contract for a fragment helper that adds sync menu items, animates a rotating icon while a sync
 * runs, and follows the fragment's view, menu and destroy lifecycle.
 */
package cz.zalnevia.magent.sync

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import cz.zalnevia.magent.fragment.FragmentBase

import java.lang.ref.WeakReference

interface SyncTraits {

    var mFragment: WeakReference<FragmentBase<*>>?

    fun init(fragment: FragmentBase<*>) {
        // Held weakly so the helper does not keep a destroyed fragment in memory. Call init before
        // anything that uses mFragment.
        mFragment = WeakReference(fragment)
    }

    val rotateView: ImageView?

    fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater)

    fun onPrepareOptionsMenu(menu: Menu)

    fun onViewCreated(view: View, savedInstanceState: Bundle?)

    fun onOptionsItemSelected(item: MenuItem): Boolean

    fun startSyncAnimation()

    fun stopSyncAnimation()

    fun onDestroy()

    fun isReady(): Boolean
}
