/*
 * Delegate whose main source is a DaoSettings record for the key, copied into preferences through
 * the base class; with no record, reads use preferences alone.
 */
package cz.zalnevia.magent.settings

import kotlin.reflect.KProperty

class GlobalSettingsPreferenceValue<T>(key: String, def: T) : GlobalPreferenceValue<T>(key, def) {

	override operator fun getValue(thisRef: Any, property: KProperty<*>): T {
		if (hasChanged) {
			val s = DaoSettings.forKey(key)
			if (s != null) {
				val v = when (def) {
					is Boolean -> s.asBoolean
					is String -> s.asString
					null -> s.asString
					is Int -> s.asInt
					is Long -> s.asLong
					is Float -> s.asFloat
					else -> def
				} as T
				super.setValue(thisRef, property, v)
				// super.setValue called invalidate(), so syncing with the shared version
				// afterwards lets the next read use the cache.
				version = FragmentPreferenceNew.version
				return v
			}
		}
		return super.getValue(thisRef, property)
	}

	override operator fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
		var s = DaoSettings.forKey(key)
		if (s == null)
			s = DaoSettings.createNew(key)
		if (s != null) {
			// A non-editable record stops the write entirely, so preferences stay unchanged too.
			if (!s.isEditable) return
			when (def) {
				is Boolean -> s.asBoolean = value as Boolean
				is String -> s.asString = value as String
				is Int -> s.asInt = value as Int
				is Long -> s.asLong = value as Long
				is Float -> s.asFloat = value as Float
			}
		}
		super.setValue(thisRef, property, value)
	}
}
