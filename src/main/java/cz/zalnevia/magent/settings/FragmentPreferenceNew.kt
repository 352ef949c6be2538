/*
 * Builds a settings screen from a preference XML resource and ties each preference to a
 * DaoSettings row. When a row exists its value is pushed into SharedPreferences and the widget;
 * otherwise an unsaved row is created. Later user changes flow through onPreferenceChange into
 * overridable hooks that write back through the DaoSettings setters. The companion holds the
 * shared SharedPreferences, one reused Editor and a version counter that every change increments.
 * syncSettings does a similar reconciliation directly from the XML resource without any UI.
 */
package cz.zalnevia.magent.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import androidx.preference.TwoStatePreference
import androidx.preference.get

import cz.zalnevia.magent.Config
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.user.DaoUser

import org.xmlpull.v1.XmlPullParser

/**
 * Dědící třídy mohou pro obsluhu změny hodnoty položky přepsat metody
 * onPreferenceListChange, onPreferenceStringChange a onPreferenceBooleanChange.
 */
abstract class FragmentPreferenceNew(val mIdResource: Int) : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener {

    /**
     * Holds one entry per bound preference. The change hooks search it by mKeyName and take the
     * first match, so a repeated key resolves to its earliest row.
     */
    val daoSettingsList = ArrayList<DaoSettings>(7)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(mIdResource, rootKey)
        with(preferenceScreen) {
            // Only one level of grouping is descended: a group nested inside a group is passed to
            // bindPreference as a single preference, and its children are not bound.
            for (i in 0 until preferenceCount) with(get(i)) {
                if (this is PreferenceGroup) {
                    for (j in 0 until preferenceCount)
                        bindPreference(getPreference(j))
                }
                else
                    bindPreference(this)
            }
        }
    }

    /**
     * The database value takes precedence. When a row is found and differs from SharedPreferences,
     * it overwrites both the stored preference and the widget state. If the settings table is
     * missing, the preference is left with no listener and stays enabled.
     */
    fun bindPreference(preference: Preference) {

        var settings : DaoSettings?

        settings = DaoSettings.forKey(preference.key)

        if (null != settings)
            // Only two-state and list preferences are reconciled here. Any other found row is only
            // registered and listened to, without being copied into SharedPreferences.
            when (preference) {
                is TwoStatePreference -> prefs.getBoolean(preference.key, false).let { value ->
                    settings.asBoolean.let { settingsValue ->
                        if (settingsValue != value) {
                            edit { putBoolean(preference.key, settingsValue) }
                            preference.isChecked = settingsValue
                        }
                    }
                }
                is ListPreference -> prefs.getString(preference.key, "").let { value ->
                    settings.asString.let { settingsValue ->
                        if (settingsValue != value) {
                            edit { putString(preference.key, settingsValue) }
                            preference.value = settingsValue
                        }
                    }
                }
                else -> null
            }
        else
            settings = DaoSettings.createNew(preference.key)

        if (null == settings ) return

        daoSettingsList.add(settings)

        preference.apply {
            // Rows that are not editable disable their preference instead of attaching the change
            // listener, so their hooks never run from user input.
            if (settings.isEditable)
                onPreferenceChangeListener = this@FragmentPreferenceNew
            else
                isEnabled = false
        }

    }

    /**
     * The version counter is bumped before dispatch, even if the hook later rejects the value. The
     * hook's return value decides whether the preference keeps the new value. A two-state
     * preference delivers a Boolean, so the cast holds for that branch.
     */
    override fun onPreferenceChange(preference: Preference, value: Any): Boolean {

        val stringValue = value.toString()
        val key = preference.key

        invalidate()

        return when (preference) {
            is ListPreference -> onPreferenceListChange(key, preference, stringValue)
            is TwoStatePreference -> onPreferenceBooleanChange(key, preference, value as Boolean)
            else -> onPreferenceStringChange(key, preference, stringValue)
        }
    }

    /**
     * Besides saving, this hook shows the raw new value as the summary. Saving goes through
     * asString, so the 64-character Value/LongValue split applies.
     */
    open fun onPreferenceStringChange(key: String, preference: Preference, stringValue: String): Boolean {
        preference.summary = stringValue
        daoSettingsList.find { it.mKeyName == key }?.let {
            if (it.isEditable) it.asString = stringValue
        }
        return true
    }

    open fun onPreferenceBooleanChange(key: String, switchPreference: TwoStatePreference, booleanValue: Boolean): Boolean {
        daoSettingsList.find { it.mKeyName == key }?.let {
            if (it.isEditable) it.asBoolean = booleanValue
        }
        return true
    }

    /**
     * Stores the selected entry value, not its display label, because the string comes from the
     * change callback.
     */
    open fun onPreferenceListChange(key: String, listPreference: ListPreference, stringValue: String): Boolean {
        daoSettingsList.find { it.mKeyName == key }?.let {
            if (it.isEditable) it.asString = stringValue
        }
        return true
    }

    /**
     * Zajištuje, aby byl po případném odškrtnutí aktuální položky vždy zaškrtnut některý přepínač
     */
    protected fun bindBooleanAtLeastOnePreference(vararg ids: String) {
        val fpn = this
        for (id in ids) {
            val preference = findPreference<TwoStatePreference>(id)

            if (null != preference)
                preference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { p, o ->
                    invalidate()
                    if (p is TwoStatePreference && o is Boolean) {
                        fpn.onPreferenceBooleanChange(p.key, p, o)
                    }
                    for (i in ids) {
                        val other: TwoStatePreference? = fpn.findPreference(i)
                        // For the preference being changed, its pending new value counts instead
                        // of isChecked, because the widget has not been updated yet.
                        if (null != other && (if (other.key == p.key) true == (o as? Boolean) else other.isChecked)) return@OnPreferenceChangeListener true
                    }
                    for (i in ids) {
                        val other: TwoStatePreference? = fpn.findPreference(i)
                        if (null != other && other.key != p.key) {
                            other.isChecked = true
                            fpn.onPreferenceBooleanChange(other.key, other, true)
                            return@OnPreferenceChangeListener true
                        }
                    }
                    return@OnPreferenceChangeListener true
                }
            else if (Config.DEBUG)
                // A missing id is only reported in debug builds; otherwise it is silently skipped.
                Toast.makeText(activity, "DEBUG Preference: $id neexistuje.", Toast.LENGTH_LONG).show()

        }

    }

    /**
     * matches() requires the whole string to fit: "12345678" passes, while "1234567" or "12345678
     * " fails and shows a toast.
     */
    fun checkIC(ic: String): Boolean =
        if (Regex("[0-9]{8,10}").matches(ic)) {
            true
        } else {
            Toast.makeText(activity, "IČ nemá platný formát", Toast.LENGTH_LONG).show()
            false
        }


    /**
     * The prefix is case-sensitive: "CZ12345678" passes, and "cz12345678" fails.
     */
    fun checkDIC(dic: String): Boolean =
        if (Regex("CZ[0-9]{8,10}").matches(dic)) {
            true
        } else {
            Toast.makeText(activity, "DIČ nemá platný formát", Toast.LENGTH_LONG).show()
            false
        }


    fun checkIpAddressFormat(addres: String): Boolean =
        if (Regex("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$").matches(addres)) {
            true
        } else {
            Toast.makeText(activity, "IP adresa má neplatný formát", Toast.LENGTH_LONG).show()
            false
        }

    companion object {

        /**
         * syncSettings reads the key and defaultValue attributes from one of these two namespaces,
         * chosen by its resAuto flag.
         */
        const val nsAndroid = "http://schemas.android.com/apk/res/android"
        const val nsAuto = "http://schemas.android.com/apk/res-auto"
        const val DefaultValue = "defaultValue"

        /**
         * Incremented by invalidate on each preference change or group-listener call.
         */
        var version = 1

        fun invalidate(): Int = ++version

        /**
         * The first access needs MAgentApp.inst to be initialised, since the default
         * SharedPreferences are taken from its application context.
         */
        val prefs: SharedPreferences by lazy {
            PreferenceManager.getDefaultSharedPreferences(MAgentApp.inst.applicationContext)
        }
        /**
         * One Editor instance is shared by edit and commit, so puts from both paths accumulate on
         * the same object.
         */
        val editor: SharedPreferences.Editor by lazy {
            prefs.edit()
        }

        /**
         * apply() writes asynchronously, while commit() below writes synchronously and its result
         * is discarded.
         */
        fun edit(block: SharedPreferences.Editor.() -> Unit) {
            block(editor)
            editor.apply()
        }

        fun commit(block: SharedPreferences.Editor.() -> Unit) {
            block(editor)
            editor.commit()
        }

        /**
         * Synchronizuje hodnoty mezi tabulkou nastavení a SharedPreferences pro klíče uvedené v XML zdroji
         */
        fun syncSettings(context: Context, resAuto: Boolean, resId: Int) {
            // For each start tag carrying a key, a found row in the database wins and is copied
            // into SharedPreferences. Otherwise an existing SharedPreferences value is copied to
            // the database, and otherwise the XML defaultValue is stored. In the last two cases
            // SharedPreferences itself is not written.
            try {
                // getLayout returns a parser over any compiled XML resource, so resId may point at
                // a preference file.
                context.resources
                    .getLayout(resId)
                    .apply {
                        try {
                        var ns: String = nsAndroid
                        if (resAuto)
                            ns = nsAuto
                        loop@ while (true) when (next()) {
                            XmlPullParser.END_DOCUMENT -> break@loop
                            XmlPullParser.START_TAG -> {
                                val tagName: String? = name
                                // Tags without a key attribute in the chosen namespace, such as
                                // categories, are skipped.
                                val key: String = getAttributeValue(ns, "key")
                                    ?: continue@loop
                                // Only ConnectionDeviceId is looked up under the admin AID. Other
                                // keys use forKey's default of Db.aid and then "*".
                                val aid =
                                    if (key == "ConnectionDeviceId")
                                        DaoUser.getAdminAid()
                                    else null

                                var settings: DaoSettings? = DaoSettings.forKey(key, aid)
                                if (null == settings)
                                    // With an explicit AID, the new row is inserted at once under
                                    // that AID. Without one it stays unsaved until a setter below
                                    // runs. A null from createNew skips the tag.
                                    settings = DaoSettings.createNew(key).apply {
                                        this?.let {
                                            if (null != aid) {
                                                it.mAid = aid
                                                it.insert()
                                            }
                                        }
                                    }
                                        ?: continue@loop

                                var value: String?
                                val defaultValue: String?
                                val settingsValue: String?
                                val prefsContainsKey: Boolean = prefs.contains(key)

                                // The tag name is compared as written, so a fully qualified class
                                // name or another two-state type such as CheckBoxPreference falls
                                // into the string branch.
                                when (tagName) {
                                    "SwitchPreferenceCompat",
                                    "SwitchPreference",
                                    "TwoStatePreference" -> {

                                        val booleanValue = prefs.getBoolean(key, false)
                                        settingsValue = settings.asBoolean.toString()

                                        // When exists is true, the stored value is pushed into
                                        // SharedPreferences only if it differs.
                                        if (settings.exists) {
                                            if (settingsValue.toBoolean() != booleanValue)
                                                edit { putBoolean(key, settingsValue.toBoolean()) }
                                            continue@loop
                                        }

                                        if (prefsContainsKey) {
                                            settings.asBoolean = booleanValue
                                            continue@loop
                                        }

                                        // With no defaultValue attribute nothing is written, and
                                        // the row stays as createNew or the insert above left it.
                                        defaultValue = getAttributeValue(ns, DefaultValue)
                                            ?: continue@loop
                                        settings.asBoolean = Utils.parseBoolean(defaultValue)
                                    }
                                    else -> {
                                        // An absent key reads as "", which the exists check
                                        // compares against the row's string.
                                        value = prefs.getString(key, "")
                                        settingsValue = settings.asString

                                        if (settings.exists) {
                                            if (settingsValue != value)
                                                edit { putString(key, settingsValue) }
                                            continue@loop
                                        }

                                        if (prefsContainsKey && null != value) {
                                            settings.asString = value
                                            continue@loop
                                        }

                                        value = getAttributeValue(ns, DefaultValue)
                                            ?: continue@loop
                                        settings.asString = value

                                    }
                                }
                            }
                        }
                        } finally {
                            close()
                        }
                    }
            }
            catch (e: Exception) {
                // An exception stops the walk at the current tag, and values already written for
                // earlier keys remain.
                LOG.e(this, e)
            }
        }
    }
}
