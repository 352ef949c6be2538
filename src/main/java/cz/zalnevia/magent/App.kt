/*
 * Gives access to the user record for the current Db.uid and to that user's name, which falls back
 * to "ROOT" when no user is found.
 */
package cz.zalnevia.magent

import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.user.DaoUser

@Suppress("SpellCheckingInspection", "unused")
object App {
    const val SCANNER_BUTTON = "scanner_btn"
    fun getUserName(): String {
        val u: DaoUser? = daoUser
        val mName = u?.mName ?: "ROOT"
        return mName.ifnull()
    }
    /**
     * Looked up again on every access; nothing is cached.
     */
    val daoUser: DaoUser?
        get() {
            return DaoUser.forUserUID(Db.uid)
        }
}
