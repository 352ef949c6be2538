package cz.zalnevia.magent.fragmentnew

import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.preference.SwitchPreference
import android.preference.TwoStatePreference
import android.view.MenuItem
import android.widget.Toast
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.activity.AppCompatPreferenceActivity
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.data.Options

abstract class FragmentPreferenceBase : PreferenceFragment(), Preference.OnPreferenceChangeListener {
  // mfInit - flag pro iniciaci nastaveni.
  var mfInit = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setHasOptionsMenu(true)
  }

  override fun onResume() {
    super.onResume()
    // The host activity must be an AppCompatPreferenceActivity, or this cast throws.
    val activity = (activity as AppCompatPreferenceActivity)
    val className = javaClass.name
    // super.onResume se vola predtim nez je vlozena title.
    activity.getHeaderFor(className)?.let {
      // The header's literal title wins, and its titleRes is used only when that title is null.
      setTitle(it.title?.toString() ?: getString(it.titleRes))}
  }

  fun setTitle(newTitle: String) {
    (activity as AppCompatPreferenceActivity).supportActionBar?.title = newTitle
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val id = item.itemId
    if (id == android.R.id.home) {
      activity.finish()
      return true
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onPreferenceChange(preference: Preference, value: Any): Boolean {
    // Convert the new preference value into a String that's displayed to the user.
    val stringValue = value.toString()
    val key = preference.key
    return when (preference) {
      is ListPreference -> onPreferenceListChange(key, preference, stringValue)
      is TwoStatePreference -> onPreferenceBooleanChange(key, preference, value as Boolean)
      else -> onPreferenceStringChange(key, preference, stringValue)
    }
  }

  /**
   * Returning true lets the preference store the new value. Returning false rejects it.
   */
  open fun onPreferenceStringChange(key: String, preference: Preference, stringValue: String): Boolean {
    preference.summary = stringValue
    return true // zapsat do CFG
  }

  open fun onPreferenceListChange(key: String, listPreference: ListPreference,
                                  stringValue: String): Boolean {
    // For list preferences, look up the correct display value in
    // the preference's 'entries' list.
    val index = listPreference.findIndexOfValue(stringValue)
    // Set the summary to reflect the new value.
    listPreference.summary = if (index >= 0) listPreference.entries[index] else null
    return true // zapsat do CFG
  }

  open fun onPreferenceBooleanChange(key: String, switchPreference: TwoStatePreference,
                                     booleanValue: Boolean): Boolean {
    return true
  }

  protected fun bindPreferences(vararg ids: String) {
    for (id in ids) {
      val p = findPreference(id) ?: continue
      // mfInit stays true only during this initial call, so overrides can tell it apart from a
      // user edit.
      p.onPreferenceChangeListener = this
      mfInit = true
      // Trigger the listener immediately with the preference's current value.
      val value = PreferenceManager.getDefaultSharedPreferences(p.context).getString(p.key, "")!!
      onPreferenceChange(p, value)
      mfInit = false
    }
  }

  protected fun bindBooleanPreferences(vararg ids: String) {
    for (id in ids) {
      val p = findPreference(id) ?: continue
      p.onPreferenceChangeListener = this
      mfInit = true
      // Trigger the listener immediately with the preference's
      // current value.
      val value = PreferenceManager.getDefaultSharedPreferences(p.context).getBoolean(p.key, false)
      onPreferenceChange(p, value)
      mfInit = false
    }
  }

  protected fun bindBooleanRadioPreferences(vararg ids: String) {
    for (id in ids) {

      val p = findPreference(id) ?: continue
      // The group listener replaces this fragment as the listener. The initial call below still
      // goes to this fragment's onPreferenceChange, not to this group listener.
      p.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
          override fun onPreferenceChange(changedPreference: Preference, value: Any): Boolean {

              // Prohledej všechny preference a vynuluj je pokud je tato změněna na true,
              // nebo pokud tato změněna na false nastav tuto na true.
              for (id in ids) {
                  val p = findPreference(id)
                  // Every id in the group must name an existing CheckBoxPreference or
                  // SwitchPreference, or this cast throws.
                  val checkBox: TwoStatePreference = p as? CheckBoxPreference ?: p as SwitchPreference
                  if (checkBox.key != changedPreference.key && checkBox.isChecked == true) {
                      checkBox.isChecked = false
                  } else if(checkBox.key == changedPreference.key && checkBox.isChecked == false){
                      checkBox.isChecked = true
                  }
              }

              return true
          }
      }  // konec vnitřního listeneru

      mfInit = true
      // Trigger the listener immediately with the preference's
      // current value.
      val value = PreferenceManager.getDefaultSharedPreferences(p.context).getBoolean(p.key, false)
      onPreferenceChange(p, value)
      mfInit = false
    }
  }


  protected fun bindMAgentControlledProperty(pref: String, key: String, fPassword: Boolean = false) {
    val p = findPreference(pref) ?: return
    // When Options holds the key, that value is shown read-only and no listener is attached.
    // Passwords are shown masked.
    if (Options.keyExists(key)) {
      val value = Options.getString(key)
      p.summary = if (fPassword) Str.starsFromText(value) else value
      p.isEnabled = false
    } else {
      p.onPreferenceChangeListener = this
      mfInit = true
      // Trigger the listener immediately with the preference's current value.
      val value = PreferenceManager.getDefaultSharedPreferences(p.context).getString(p.key, "")!!
      onPreferenceChange(p, value)
      mfInit = false
    }

  }

  protected fun bindMAgentControlledBooleanProperty(pref: String, key: String) {
    val p = findPreference(pref) ?: return
    p.onPreferenceChangeListener = this
    if (Options.keyExists(key)) {
      val value = Options.getBoolean(key)
      // The Options value is written into CFG first, so the stored preference matches what is
      // displayed.
      Cfg.putBoolean(pref, value)
      mfInit = true
      // Trigger the listener immediately with the preference's current value.
      onPreferenceChange(p, value)
      mfInit = false
      p.isEnabled = false
    } else {
      mfInit = true
      // Trigger the listener immediately with the preference's current value.
      val value = PreferenceManager.getDefaultSharedPreferences(p.context).getBoolean(p.key, false)
      onPreferenceChange(p, value)
      mfInit = false
    }
  }

  fun checkIC(ic: String): Boolean {
    // The whole string must be 8 to 10 digits. For example, "12345678" passes and "1234567" fails
    // with a toast.
    return if (!ic.matches("[0-9]{8,10}".toRegex())) {
      Toast.makeText(activity, "IČ nemá platný formát", Toast.LENGTH_LONG).show()
      false
    } else true
  }

  fun checkDIC(dic: String): Boolean {
    // This needs an uppercase "CZ" followed by 8 to 10 digits, such as "CZ12345678".
    if (!dic.matches("CZ[0-9]{8,10}".toRegex())) {
      Toast.makeText(activity, "DIČ nemá platný formát", Toast.LENGTH_LONG).show()
      return false
    }
    return true
  }

  fun checkIpAddressFormat(addres: String): Boolean {
    return if (!addres.matches("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$".toRegex())) {
      Toast.makeText(activity, "IP adresa má neplatný formát", Toast.LENGTH_LONG).show()
      false
    } else true
  }
}
