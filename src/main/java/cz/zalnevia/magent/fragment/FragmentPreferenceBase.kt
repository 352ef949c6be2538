/*
 * Connects Android preference widgets to DaoSettings records, so that what each screen shows and
 * what it stores stay in step. The bind helpers look up each preference by key and attach a change
 * listener. Each then pushes the current value, taken from the DaoSettings or from the default
 * SharedPreferences, through onPreferenceChange so summaries are filled when the screen opens.
 * onPreferenceChange sends each change to a string, boolean or list handler by widget type. Each
 * handler writes the value back into a DaoSettings cached in daoSettingsList, but only when that
 * record is editable.
 */
package cz.zalnevia.magent.fragment

import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.preference.SwitchPreference
import android.preference.TwoStatePreference
import android.view.MenuItem
import android.widget.Toast

import cz.zalnevia.magent.Config
import cz.zalnevia.magent.activity.AppCompatPreferenceActivity
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.settings.DaoSettings
import cz.zalnevia.magent.settings.FragmentPreferenceNew

abstract class FragmentPreferenceBase : PreferenceFragment(), Preference.OnPreferenceChangeListener {
    /**
     * Cache of DaoSettings by key, filled lazily by getDaoSettings and createNew results; 7 is
     * only the starting capacity.
     */
    val daoSettingsList = ArrayList<DaoSettings>(7)
    @JvmField
    var mfInit = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        // Casts the host to AppCompatPreferenceActivity, so any other host activity throws
        // ClassCastException; the header is matched by this fragment's class name.
        val header = (activity as AppCompatPreferenceActivity).getHeaderFor(this.javaClass.name)
        if (header != null) {
            val title = header.title
            // A literal header title wins; otherwise the title string resource is used.
            val newTitle = title?.toString() ?: getString(header.titleRes)
            setTitle(newTitle)
        }
    }

    fun setTitle(newTitle: String) {
        val actionBar = (activity as AppCompatPreferenceActivity).getSupportActionBar()
        actionBar?.setTitle(newTitle)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The home button finishes the whole activity instead of popping the fragment.
                activity?.finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPreferenceChange(preference: Preference, value: Any): Boolean {
        val stringValue = value.toString()
        // Runs on every change, including the initial calls made by the bind helpers.
        FragmentPreferenceNew.invalidate()
        val key = preference.key
        // ListPreference is tested first, so lists get entry-based summaries. TwoStatePreference
        // values are cast to Boolean, so callers must pass a Boolean for checkboxes and switches.
        when (preference) {
            is ListPreference -> return onPreferenceListChange(key, preference, stringValue)
            is TwoStatePreference -> return onPreferenceBooleanChange(key, preference, value as Boolean)
            else -> return onPreferenceStringChange(key, preference, stringValue)
        }
    }

    open fun onPreferenceStringChange(key: String, preference: Preference, stringValue: String): Boolean {
        // The summary is updated even when the setting is not editable; the password key is shown
        // masked.
        preference.summary = if (key == "ConnectionPassword") Str.starsFromText(stringValue) else stringValue
        val daoSettings = getDaoSettings(key)
        if (daoSettings != null && daoSettings.isEditable) {
            daoSettings.asString = stringValue
        }
        return true
    }

    /**
     * Only persists the value; two-state widgets get no summary here.
     */
    open fun onPreferenceBooleanChange(key: String, switchPreference: TwoStatePreference, booleanValue: Boolean): Boolean {
        val daoSettings = getDaoSettings(key)
        if (daoSettings != null && daoSettings.isEditable) {
            daoSettings.asBoolean = booleanValue
        }
        return true
    }

    open fun onPreferenceListChange(key: String, listPreference: ListPreference, stringValue: String): Boolean {
        val indexOfVal = listPreference.findIndexOfValue(stringValue)
        // Shows the readable entry for the stored value; for example, entryValues ["1","2"] with
        // entries ["Low","High"] and value "2" give index 1, "High". An unknown value gives -1 and
        // clears the summary.
        listPreference.summary = if (indexOfVal >= 0) listPreference.entries[indexOfVal] else null
        val daoSettings = getDaoSettings(key)
        if (daoSettings != null && daoSettings.isEditable) {
            daoSettings.asString = stringValue
        }
        return true
    }

    protected fun bindSettingsPreferences(vararg ids: String) {
        for (id in ids) {
            val preference = findPreference(id)

            // Ids with no matching preference are skipped silently.
            preference?.let { bindSettingsPreference(it) }
        }
    }

    fun getDaoSettings(key: String): DaoSettings? {
        // Matches on mKeyName. On a miss it asks DaoSettings.forKey and caches a non-null result;
        // null results are not cached, so later calls retry.
        return daoSettingsList.firstOrNull { it.mKeyName.equals(key) } ?:
           let {
                val daoSettings = DaoSettings.forKey(key)
                daoSettings?.let { daoSettingsList.add(it) }
                daoSettings
           }
    }

    protected fun bindSettingsPreference(preference: Preference, daoOverride: DaoSettings? = null) {
        // daoOverride skips the key lookup entirely.
        val daoS = daoOverride ?: getDaoSettings( preference.key)
        daoS?.let { daoSettings ->
            when (preference) {
                is SwitchPreference -> preference.isChecked = daoSettings.asBoolean
                is ListPreference -> {
                    val stringValue = daoSettings.asString
                    mfInit = false
                    preference.onPreferenceChangeListener = this
                    // Runs the list handler once to build the summary from entries and write the
                    // value back.
                    onPreferenceChange(preference, stringValue)
                    mfInit = true
                }
                is EditTextPreference -> {
                    val stringValue = daoSettings.asString
                    // Sends the stored string through the string handler, then sets the summary
                    // with the same password masking.
                    onPreferenceChange(preference, stringValue)
                    preference.summary = if (preference.key == "ConnectionPassword") Str.starsFromText(stringValue) else stringValue
                }
                else -> {}
            }
            // Non-editable settings disable the widget; the list branch has already attached the
            // listener regardless.
            if (daoSettings.isEditable) {
                preference.onPreferenceChangeListener = this
            }
            else {
                preference.isEnabled = false
            }

        } ?: run {
            // No DaoSettings exists for this key, so a new one is created and cached, and the
            // initial value comes from the default SharedPreferences instead.
            val preferenceKey =  preference.key
            val daoSettings = DaoSettings.createNew(preferenceKey)
            daoSettings?.let { daoSettingsList.add(it) }

            preference.onPreferenceChangeListener = this

            if (preference is TwoStatePreference) {
                // Two-state widgets read a boolean, defaulting to false; all others read a string,
                // defaulting to "".
                onPreferenceChange(
                        preference,
                        PreferenceManager.getDefaultSharedPreferences(preference.context)
                                .getBoolean(preference.key, false)
                )
            }
            else {
                onPreferenceChange(
                        preference,
                        PreferenceManager.getDefaultSharedPreferences(preference.context)
                                .getString(preference.key, "")!!
                )
            }
        }
    }

    protected fun bindPreferences(vararg ids: String) {
        for (id in ids) {
            val preference = findPreference(id)
            preference?.also {
                it.onPreferenceChangeListener = this
                mfInit = true
                // getString throws ClassCastException if the key holds a boolean, so two-state
                // widgets must use bindBooleanPreferences.
                onPreferenceChange(
                        it,
                        PreferenceManager.getDefaultSharedPreferences(it.context)
                                .getString(it.key, "")!!
                )
                mfInit = false
            }
            ?: run {
                // A missing id is reported only in debug builds.
                if (Config.DEBUG)
                    Toast.makeText(activity, "DEBUG Preference: $id neexistuje.", Toast.LENGTH_LONG).show()
            }
        }
    }

    protected fun bindBooleanPreferences(vararg ids: String) {
        for (id in ids) {
            val preference = findPreference(id)
            preference?.also {
                it.onPreferenceChangeListener = this
                mfInit = true
                onPreferenceChange(
                        it,
                        PreferenceManager.getDefaultSharedPreferences(it.context)
                                .getBoolean(it.key, false)
                )
                mfInit = false
            }
            ?: run {
                if (Config.DEBUG)
                    Toast.makeText(activity, "DEBUG Preference: $id neexistuje.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Makes the listed preferences behave as a radio group, each with its own listener that leaves
     * at most one of them checked.
     */
    protected fun bindBooleanRadioPreferences(vararg ids: String) {
        for (id in ids) {
            val preference = findPreference(id)
            preference?.also {
                it.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { p, v ->
                    val key = p.key
                    // Requires the changed preference to be a TwoStatePreference.
                    val pref = findPreference(p.key) as TwoStatePreference
                    val boolVal = v as Boolean
                    onPreferenceBooleanChange(key, pref, boolVal)
                    // Keep only the changed preference of the group checked
                    for (id in ids) {
                        val pr = findPreference(id)
                        // Every id in the group must name a CheckBoxPreference or
                        // SwitchPreference; anything else, or a missing id, throws.
                        val tsp = pr as? CheckBoxPreference ?: pr as SwitchPreference
                        // The listener runs before the new value is applied, so isChecked still
                        // holds the old state here. Setting isChecked directly does not call
                        // change listeners, so the other entries' DaoSettings are updated
                        // explicitly by this loop.
                        when {
                            (tsp.key != p.key) && tsp.isChecked -> {
                                // For example, with A checked, tapping B unchecks A here and saves
                                // false for it. Tapping an already checked entry just unchecks it,
                                // so the group can end up with none checked.
                                tsp.isChecked = false
                                onPreferenceBooleanChange(tsp.key, tsp, false)
                            }
                            (tsp.key == p.key) && !tsp.isChecked -> tsp.isChecked = true
                        }
                    }
                    // Returning true lets the framework apply the tapped preference's new value.
                    true
                }
                mfInit = true
                // This initial call goes through onPreferenceChange, not the group listener, so no
                // single-selection rule is enforced at startup.
                onPreferenceChange(
                        it,
                        PreferenceManager.getDefaultSharedPreferences(it.context)
                                .getBoolean(it.key, false)
                )
                mfInit = false
            }
            ?: run {
                if (Config.DEBUG)
                    Toast.makeText(activity, "DEBUG Preference: $id neexistuje.", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun checkIC(ic: String): Boolean {
        // matches needs the whole string to match, so only 8 to 10 digits with nothing else pass.
        // On failure it shows a toast and returns false, letting the caller reject the change.
        return if (ic.matches("[0-9]{8,10}".toRegex())) {
            true
        }
        else {
            Toast.makeText(activity, "IČ nemá platný formát", Toast.LENGTH_LONG)
                    .show()
            false
        }
    }

    fun checkDIC(dic: String): Boolean {
        // Needs an uppercase "CZ" followed by 8 to 10 digits; "CZ12345678" passes, while
        // "cz12345678" fails.
        return if (dic.matches("CZ[0-9]{8,10}".toRegex())) {
            true
        }
        else {
            Toast.makeText(activity, "DIČ nemá platný formát", Toast.LENGTH_LONG).show()
            false
        }
    }

    fun checkIpAddressFormat(addres: String): Boolean {
        return if (addres.matches("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}\$".toRegex())) {
            true
        }
        else {
            Toast.makeText(activity, "IP adresa má neplatný formát", Toast.LENGTH_LONG)
                    .show()
            false
        }
    }
}
