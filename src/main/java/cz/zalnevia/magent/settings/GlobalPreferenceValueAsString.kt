/*
 * Variant that stores every supported type in preferences as its string form and parses it back on
 * read, with the same version check and cache as GlobalPreferenceValue.
 */
package cz.zalnevia.magent.settings

import kotlin.reflect.KProperty

open class GlobalPreferenceValueAsString<T>(key: String, def: T) : GlobalPreferenceValue<T>(key, def) {
	override operator fun getValue(thisRef: Any, property: KProperty<*>): T {
		if (hasChanged) {
			value = when (def) {
				is Boolean -> FragmentPreferenceNew.prefs.getString(key, def.toString())?.toBoolean()
				is String -> FragmentPreferenceNew.prefs.getString(key, def as String)
				null -> FragmentPreferenceNew.prefs.getString(key, null)
				is Int -> FragmentPreferenceNew.prefs.getString(key, def.toString())?.toIntOrNull()
				is Long -> FragmentPreferenceNew.prefs.getString(key, def.toString())?.toLongOrNull()
				is Float -> FragmentPreferenceNew.prefs.getString(key, def.toString())?.toFloatOrNull()
				else -> throw IllegalStateException()
			} as T?
			version = FragmentPreferenceNew.version
		}
		return value ?: def
	}

	override operator fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
		this.value = value
		when (value) {
			is Boolean -> FragmentPreferenceNew.edit { putString(key, value.toString()) }
			is String -> FragmentPreferenceNew.edit { putString(key, value) }
			is Int -> FragmentPreferenceNew.edit { putString(key, value.toString()) }
			is Long -> FragmentPreferenceNew.edit { putString(key, value.toString()) }
			is Float -> FragmentPreferenceNew.edit { putString(key, value.toString()) }
		}
		version = FragmentPreferenceNew.invalidate()
	}
}
