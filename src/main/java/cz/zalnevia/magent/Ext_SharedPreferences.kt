/*
 * Null-tolerant helpers around SharedPreferences. getValue returns the caller's default when the
 * receiver or the key is absent. The nullable getters return null for an absent key, and setValue
 * writes a key or, given null, removes it.
 */
package cz.zalnevia.magent

import android.content.SharedPreferences

fun SharedPreferences?.getValue(key: String, def: Boolean): Boolean
{
    this ?: return def
    return getBoolean(key, def)
}

fun SharedPreferences?.getValue(key: String, def: String): String
{
    this ?: return def
    return getString(key, def) ?: def
}

fun SharedPreferences?.getValue(key: String, def: Int): Int
{
    this ?: return def
    return getInt(key, def)
}

fun SharedPreferences?.getBoolean(key: String): Boolean?
{
    this ?: return null
    // contains is checked first, so an absent key gives null rather than the false fallback. That
    // fallback is never returned for a stored key.
    return if (true == contains(key)) getBoolean(key, false) else null
}

fun SharedPreferences?.getString(key: String): String?
{
    this ?: return null
    return if (true == contains(key)) getString(key, "") else null
}

fun SharedPreferences?.getInt(key: String): Int?
{
    this ?: return null
    return if (true == contains(key)) getInt(key, 0) else null
}

fun SharedPreferences?.setValue(key: String, value: Boolean?)
{
    val prefs: SharedPreferences = this ?: return
    val editor = prefs.edit() ?: return
    if (value == null)
        editor.remove(key)
    else
        editor.putBoolean(key, value)
    // apply updates the in-memory values at once and writes to disk asynchronously, without
    // reporting failure.
    editor.apply()
}

fun SharedPreferences?.setValue(key: String, value: String?)
{
    val prefs: SharedPreferences = this ?: return
    val editor = prefs.edit() ?: return
    if (value == null)
        editor.remove(key)
    else
        editor.putString(key, value)
    editor.apply()
}

fun SharedPreferences?.setValue(key: String, value: Int?)
{
    val prefs: SharedPreferences = this ?: return
    val editor = prefs.edit() ?: return
    if (value == null)
        editor.remove(key)
    else
        editor.putInt(key, value)
    editor.apply()
}
