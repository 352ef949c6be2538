/*
 * When a reload is due and the key is absent, init() supplies a value that replaces def and is
 * persisted before the normal read.
 */
package cz.zalnevia.magent.settings

import kotlin.reflect.KProperty

open class GlobalPreferenceValueInit<T>(key: String, def: T, val init: () -> T) : GlobalPreferenceValue<T>(key, def) {
	override operator fun getValue(thisRef: Any, property: KProperty<*>): T {
		if (hasChanged && !FragmentPreferenceNew.prefs.contains(key))
			super.setValue(thisRef, property, init().also { def = it })
        return super.getValue(thisRef, property)
    }
}
