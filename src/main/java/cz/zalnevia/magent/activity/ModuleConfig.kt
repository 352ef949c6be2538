/*
 * Describes a submodule by its master fragment, a priority key with default, and an optional view
 * model.
 */
package cz.zalnevia.magent.activity

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel

/**
 * Submodul hlavniho fragmentu
 */
open class ModuleConfig(var classMaster: Class<out Fragment>, val priorityKey: String = "", val defPriority: Int = 0)
{
    open val classViewModel: Class<out ViewModel>? = null
}
