/*
 * Lists the user roles by privilege letter, and forId maps a letter back to its role, returning
 * null when nothing matches.
 */
package cz.zalnevia.magent.user

enum class eUserType(val value: String) {
    User(""),
    Admin("A"),
    Su("S");

    companion object {
        private val types = entries.associateBy { it.value }

        fun forId(id: String): eUserType? {
            return types[id]
        }
    }
}
