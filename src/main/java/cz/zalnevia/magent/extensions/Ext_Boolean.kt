/*
 * Converts a Boolean to the string "1" when true or "0" when false.
 */
package cz.zalnevia.magent.extensions

inline val Boolean.to01: String
    get() = if(this) "1" else "0"
