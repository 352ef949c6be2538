/*
 * Rounds Double values by scaling them, calling Math.round and dividing back, and formats or
 * compares nullable values using the Str and ifnull helpers.
 */
package cz.zalnevia.magent.extensions

import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull

inline val Double.isInteger: Boolean
    get() = isnull(this) || isnull(this - Math.round(this))

inline val Double.round2: Double
    get() = Math.round(this * 100.0).toDouble() / 100.0

/**
 * The value is rounded to a multiple of c hundredths: 1.23 with c = 5 gives round(24.6) = 25, then
 * 25 * 5 / 100 = 1.25.
 */
fun Double.roundN100(c: Int): Double  // c = 1 => 0.01; c = 5 => 0.05;  c = 10 => 0.10
    = Math.round(this * 100.0 / c.toDouble()) * c.toDouble() / 100.0

/**
 * A null receiver yields an empty string, and Str is not called.
 */
fun Double?.fmtDoubleUI(): String
    = this?.let { Str.fmtDoubleUI(it) } ?: ""

fun Double?.diff4(other: Double?)
    = !isnull(Math.abs(this.ifnull() - other.ifnull()))

val Double.round8: Double get() = Math.round(this * 100000000.0).toDouble() / 100000000

val Double.round4: Double get() = Math.round(this * 10000.0).toDouble() / 10000
