/*
 * Property delegate that caches a typed setting read from FragmentPreferenceNew.prefs and writes
 * changes back through FragmentPreferenceNew.edit. Each instance keeps its own version and
 * compares it with the shared FragmentPreferenceNew.version; getValue reloads from storage only
 * when the two differ. The type of def picks the getter and putter, so def must be a Boolean,
 * String, Int, Long, Float or null.
 */
package cz.zalnevia.magent.settings

import kotlin.reflect.KProperty

open class GlobalPreferenceValue<T>(val key: String, var def: T) {
    internal var value: T? = null
	var version: Int = 0

	val hasChanged: Boolean get() = version != FragmentPreferenceNew.version

	open operator fun getValue(thisRef: Any, property: KProperty<*>): T {
        if (hasChanged) {
			// numeric values may have been stored as strings, fall back to parsing them
			value = when (def) {
                is Boolean -> FragmentPreferenceNew.prefs.getBoolean(key, def as Boolean)
                is String -> FragmentPreferenceNew.prefs.getString(key, def as String)
                null -> FragmentPreferenceNew.prefs.getString(key, null)
                is Int -> try {
                    // SharedPreferences throws ClassCastException when the key holds another type,
                    // so a stored "42" string is parsed to 42 instead, while "abc" yields null.
                    FragmentPreferenceNew.prefs.getInt(key, (def as Int))
                } catch (e: Exception) {
					FragmentPreferenceNew.prefs.getString(key, null)?.toIntOrNull()
                }
                is Long -> try {
                    FragmentPreferenceNew.prefs.getLong(key, (def as Long))
                } catch (e: Exception) {
					FragmentPreferenceNew.prefs.getString(key, null)?.toLongOrNull()
                }
                is Float -> try {
                    FragmentPreferenceNew.prefs.getFloat(key, (def as Float))
                } catch (e: Exception) {
					FragmentPreferenceNew.prefs.getString(key, null)?.toFloatOrNull()
                }
                else -> throw IllegalStateException()
            } as T?
			version = FragmentPreferenceNew.version
        }
        // A null result, such as an unparseable string or a missing string key, falls back to def.
        return value ?: def
    }

    open operator fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        this.value = value
        when (value) {
			is Boolean -> FragmentPreferenceNew.edit { putBoolean(key, value) }
			is String -> FragmentPreferenceNew.edit { putString(key, value) }
			is Int -> FragmentPreferenceNew.edit { putInt(key, value) }
			is Long -> FragmentPreferenceNew.edit { putLong(key, value) }
			is Float -> FragmentPreferenceNew.edit { putFloat(key, value) }
        }
		version = FragmentPreferenceNew.invalidate()
    }
}
