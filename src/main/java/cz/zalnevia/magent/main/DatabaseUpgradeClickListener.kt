/*
 * Dialog click listener that upgrades the database structure through Config, whatever button was
 * pressed.
 */
package cz.zalnevia.magent.main

import android.content.DialogInterface

import cz.zalnevia.magent.Config

internal object DatabaseUpgradeClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        Config.upgradeDatabaseStructure()
    }
}
