/*
 * Helpers for flag strings, descriptor parsing, slicing, lookups among vararg candidates and
 * quoted value lists. The index lookups return the first matching index, or -1 if none matches.
 */
package cz.zalnevia.magent.extensions

import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.core.Str
import java.util.Locale

/**
 * The comparison is case-sensitive, so "TRUE" gives false here.
 */
inline val String?.boolean: Boolean
	get() = !isnull(this) && (this == "1" || this == "true")

/**
 * "1" and "true" in any case are true, as in Str.getBoolean.
 */
@JvmName("getBooleanExt")
fun String?.getBoolean(): Boolean = Str.getBoolean(this)

/**
 * Splits on ';' into lines and each line on ':' into fields, skipping lines for which isnull
 * holds; a null receiver gives an empty list. For example, "a:b;c" gives [[a,b],[c]].
 */
@JvmName("prepareDescriptorExt")
fun String?.prepareDescriptor(): ArrayList<Array<String>> {
	val M = ArrayList<Array<String>>()
	this?.let {
        for (ln in it.split(";".toRegex()))
            if (!isnull(ln)) M.add(ln.split(":".toRegex()).toTypedArray())
    }
	return M
}

fun prepareDescriptor(descriptor: String?): ArrayList<Array<String>> = descriptor.prepareDescriptor()

/**
 * A negative len drops that many characters from the end: "abcdef".left(-2) is "abcd", and
 * left(10) returns the whole string.
 */
fun String.left(len: Int) = this.substring(0,when { len >= 0 -> length.coerceAtMost(len); else -> (length + len).coerceAtLeast(0) })
/**
 * A negative len drops characters from the start: "abcdef".right(-2) is "cdef", while right(2) is
 * "ef".
 */
fun String.right(len: Int) = this.substring(when { len >= 0 -> (length - len).coerceAtLeast(0); else -> (-len).coerceAtMost(length) }, length)

/**
 * This is a substring match, so any name containing one of these, such as "PAID_X", which contains
 * "AID", counts.
 */
fun String.isSyncColumn() = this.containsAny("sqlite_rowid","ROWID","AID","UID","UIDC","DC","DM","SYNCSTAT","ROWSTAT") >= 0
fun String.isAlphaNumeric() = "[A-Za-z0-9]+".toRegex().matches(this)

fun String.capitalizeFirstLetter()
		= if(this.length > 0) this.substring(0,1).uppercase(Locale.ROOT) + substring(1) else this


fun String.replaceCRLF() = this.replace("\r"," ").replace("\n"," ")

fun String?.equalsToAny(vararg strings: String?): Int {
	var idx = 0
	while (idx < strings.size) {
		if(strings[idx] == this)
			return idx
		idx++
	}
	return -1
}
fun String?.isAnyOf(vararg strings: String?): Boolean {
	var idx = 0
	while (idx < strings.size) {
		// Compares case-insensitively, and two nulls also match.
		if(strings[idx] == this || null != strings[idx] && null != this && 0 == strings[idx]!!.compareTo(this, true))
			return true
		idx++
	}
	return false
}
fun String?.containsAny(vararg strings: String?): Int {
	var idx = 0
	while (idx < strings.size) {
		if(this == null && strings[idx] == null || null != this && null != strings[idx] && this.contains(strings[idx]!!))
			return idx
		idx++
	}
	return -1
}
fun String?.containsAnyIgnoreCase(vararg strings: String?): Int {
	var idx = 0
	while (idx < strings.size) {
		if(this == null && strings[idx] == null || null != this && null != strings[idx] && this.contains(strings[idx]!!, true))
			return idx
		idx++
	}
	return -1
}
fun String?.containsAllIgnoreCase(vararg strings: String?): Boolean {
    var idx = 0
    while (idx < strings.size) {
        // A null receiver fails on any non-null candidate, null candidates are skipped for a
        // non-null receiver, and an empty list gives true.
        if(this == null && strings[idx] != null || null != this && null != strings[idx] && !this.contains(strings[idx]!!, true))
            return false
        idx++
    }
    return true
}

/**
 * Quotes each element, doubling embedded single quotes, and joins them with commas inside
 * parentheses: [a, it's] gives ('a','it''s'), and null or empty input gives ().
 */
fun Array<String>?.toStringSet(): String {
    val idsString = StringBuilder256("(")
    var comma = false
    this?.forEach { s ->
        if (comma) idsString.append(",") else comma = true
        idsString
            .append("'")
            .append(s.replace("'", "''"))
            .append("'")
    }
    idsString.append(")")
    return idsString.toString()
}
fun ArrayList<String>?.toStringSet(): String {
    val idsString = StringBuilder256("(")
    var comma = false
    this?.forEach { s ->
        if (comma) idsString.append(",") else comma = true
        idsString
            .append("'")
            .append(s.replace("'", "''"))
            .append("'")
    }
    idsString.append(")")
    return idsString.toString()
}

/**
 * Throws NumberFormatException when the string is not an integer.
 */
fun String.inflect(words: Array<String>) = this.toInt().inflect(words)
