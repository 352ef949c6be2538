/*
 * Client list screen. The list position is kept under its own persistent key.
 */
package cz.zalnevia.magent.client

import cz.zalnevia.magent.activity.ModuleConfig

/**
 * The same key prefix is joined into the client editor's form options key.
 */
const val clientOptions = "ClientOptions"

open class FragmentClientList : FragmentClientListBase() {

	override var mPersistentKey: String? = "client_list_position"

	companion object {
		/**
		 * Module config for the client list, tied to the settings path of its form access entry.
		 */
		val clientConfig = ModuleConfig(FragmentClientList::class.java, "Forms\\main_frame\\FormAccess13")
	}
}
