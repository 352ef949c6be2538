/*
 * Preference screen built from pref_clients. The companion exposes global settings that control
 * which columns the client list shows.
 */
package cz.zalnevia.magent.client

import cz.zalnevia.magent.R
import cz.zalnevia.magent.settings.FragmentPreferenceNew
import cz.zalnevia.magent.settings.GlobalSettingsPreferenceValue

class FragmentClientListSettings : FragmentPreferenceNew(R.xml.pref_clients) {

	companion object {
		// Globální nastavení
		var displayIco by GlobalSettingsPreferenceValue("ClientListIco", true)
		/**
		 * Each flag is backed by a global setting key and defaults to true.
		 */
		var displayDistance by GlobalSettingsPreferenceValue("ClientListDistance", true)
		var displayOrders by GlobalSettingsPreferenceValue("ClientListLastOrder", true)
		var displayVisits by GlobalSettingsPreferenceValue("ClientListLastVisit", true)
	}
}
