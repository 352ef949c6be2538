package cz.zalnevia.magent.core

/**
 * A 128-bit value held in two long fields.
 *
 * @property[lo] The lower 64 bits of a 128-bit integer
 * @property[hi] The higher 64 bits of a 128-bit integer
 */
data class LongLong(val lo: Long, val hi: Long)
