/*
 * Delegates an eUserType property to shared preferences, where it is stored as its letter string
 * under key. The first read is cached, and every write updates both the cache and the preferences.
 */
package cz.zalnevia.magent.user

import cz.zalnevia.magent.settings.FragmentPreferenceNew
import kotlin.reflect.KProperty

class UserTypePreferenceValue(val key: String, var def: eUserType) {

    internal var value: eUserType? = null

    operator fun getValue(thisRef: Any, property: KProperty<*>): eUserType {
        if (value == null) {
            // A missing key reads as "", which maps to User, so def is used only for an unknown
            // string such as "X".
            value = FragmentPreferenceNew.prefs.getString(key, "")?.let { eUserType.forId(it) }
            if (value == null) {
                value = def
            }
        }
        return value ?: def
    }

    operator fun setValue(thisRef: Any, property: KProperty<*>, value: eUserType) {
        this.value = value
        FragmentPreferenceNew.edit {
            putString(key, value.value)
        }
    }
}
