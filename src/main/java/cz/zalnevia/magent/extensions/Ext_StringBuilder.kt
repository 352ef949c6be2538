/*
 * Creates StringBuilders with a preset capacity, optionally seeded with a string, and adds
 * operators that append to a builder in place.
 */
package cz.zalnevia.magent.extensions

fun StringBuilder64(str: String? = null): StringBuilder  = StringBuilderWithCapacity(64, str)
fun StringBuilder256(str: String? = null): StringBuilder = StringBuilderWithCapacity(256, str)
fun StringBuilder512(str: String? = null): StringBuilder = StringBuilderWithCapacity(512, str)
fun StringBuilder1024(str: String? = null): StringBuilder = StringBuilderWithCapacity(1024, str)
fun StringBuilder2048(str: String? = null): StringBuilder = StringBuilderWithCapacity(2048, str)

fun StringBuilderWithCapacity(capacity: Int, str: String?): StringBuilder {
    val csb = StringBuilder(capacity)
    if (null != str)
        csb.append(str)
    return csb
}

/**
 * Returns Unit, so sb + "x" changes sb and yields no new value.
 */
operator fun StringBuilder.plus(str: String) {
	this.append(str)
}

/**
 * Puts a newline before the text unless the builder is empty, so repeated += builds text line by
 * line.
 */
operator fun StringBuilder.plusAssign(str: String) {
	if (this.length > 0) this.append('\n')
	this.append(str)
}
