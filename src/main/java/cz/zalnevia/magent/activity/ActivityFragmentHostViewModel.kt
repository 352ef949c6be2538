/*
 * Abstract view model for a fragment host that holds an overridable master weight and detail
 * fragment class.
 */
package cz.zalnevia.magent.activity

import androidx.lifecycle.ViewModel

import cz.zalnevia.magent.fragment.FragmentBase

abstract class ActivityFragmentHostViewModel : ViewModel()
{
    open var masterWeight: Int = 0
    open var classDetail: Class<out FragmentBase<*>>? = null
}
