/*
 * Turns ContentValues into a typed Bundle or a filtered copy.
 */
package cz.zalnevia.magent

import android.content.ContentValues
import android.os.Bundle

fun ContentValues.bundleFor(vararg args: String) =
   Bundle(args.size).apply {
      args.forEach {
         if (this@bundleFor.containsKey(it)) {
            when {
               it.startsWith("ARGS") -> putString(it, getAsString(it))
               // Null long or int values are skipped, but ARGS keys are copied even when null.
               it == "sqlite_rowid" || it.startsWith("ARGL") -> getAsLong(it)?.let { v -> putLong(it, v) }
               it.startsWith("ARGI") -> getAsInteger(it)?.let { v -> putInt(it, v) }
            }
         }
      }
   }

fun ContentValues.projection(vararg keys: String): ContentValues {
   val values = ContentValues(this)
   // Listed keys missing from the source stay missing.
   values.keySet()
      .filter { key -> keys.find { it == key } == null }
      .forEach { values.remove(it) }
   return values
}
