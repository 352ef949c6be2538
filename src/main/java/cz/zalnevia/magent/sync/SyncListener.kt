/*
 * Declares two callbacks, taking no arguments and returning nothing, that every implementer must
 * supply.
 */
package cz.zalnevia.magent.sync

interface SyncListener {
    fun reloadContent()
    fun updateFinished()
}
