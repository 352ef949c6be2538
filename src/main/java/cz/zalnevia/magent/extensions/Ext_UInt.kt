/*
 * Formats a UInt as '#' plus eight uppercase hex digits, for example 0xFF00FF00u gives #FF00FF00;
 * a formatting failure yields an empty string.
 */
package cz.zalnevia.magent.extensions

import cz.zalnevia.magent.core.MAgentApp

inline val UInt.htmlColor: String get() = try { "#%08X".format(toLong() and 0xffffffffL) } catch(e: Exception) { MAgentApp.nop(e); "" }
