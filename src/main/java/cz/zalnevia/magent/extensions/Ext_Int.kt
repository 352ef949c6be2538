/*
 * Picks a noun form from a count (1, 2 to 4, other) and tests whether an integer is in a list.
 */
package cz.zalnevia.magent.extensions

// this == count ('jídlo', 'jídla', 'jídel')
fun Int.inflect(words: Array<String>): String = when {
	this == 1 -> words[0]
	this in 2..4 -> words[1]
	else -> words[2]
}

fun Int.isAnyOf(vararg ids: Int): Boolean {
	for(id in ids) {
		if (this == id) return true
	}
	return false
}
