/*
 * Works like GlobalSettingsPreferenceValue, but the record is written as strings and the
 * preference copy goes through GlobalPreferenceValueAsString.
 */
package cz.zalnevia.magent.settings

import kotlin.reflect.KProperty

class GlobalSettingsPreferenceValueAsString<T>(key: String, def: T) : GlobalPreferenceValueAsString<T>(key, def) {
	override operator fun getValue(thisRef: Any, property: KProperty<*>): T {
		if (hasChanged) {
			val s = DaoSettings.forKey(key)
			if (s != null) {
				// A null from the record is replaced by def before it is copied and returned; an
				// unsupported def type returns def itself.
				var v = when (def) {
					is Boolean -> s.asBoolean
					is String -> s.asString
					is Int -> s.asInt
					is Long -> s.asLong
					is Float -> s.asFloat
					else -> def
				} as T?
				if (v == null) v = def
				super.setValue(thisRef, property, v as T)
				version = FragmentPreferenceNew.version
				return v as T
			}
		}
		return super.getValue(thisRef, property)
	}

	override operator fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
		var s = DaoSettings.forKey(key)
		if (s == null)
			s =  DaoSettings.createNew(key)
		if (s != null) {
			// Returning here leaves both the record and preferences unchanged; if createNew yields
			// null, only preferences are written.
			if (!s.isEditable) return
			when (def) {
				is Boolean -> s.asString = (value as Boolean).toString()
				is String -> s.asString = value as String
				is Int -> s.asString = (value as Int).toString()
				is Long -> s.asString = (value as Long).toString()
				is Float -> s.asString = (value as Float).toString()
			}
		}
		super.setValue(thisRef, property, value)
	}
}
