/*
 * Adds typed accessors to Bundle for fixed keys, and helpers that copy entries between bundles.
 * Keys that begin with "ARG", plus "sqlite_rowid", count as arguments. copyArgs and copyWith keep
 * only argument keys. bundleFor copies named keys and picks the type from the prefix: ARGS as
 * string, ARGL as long, ARGI as int. "position" and "FormOptionsKey" are not argument keys.
 */
package cz.zalnevia.magent

import android.os.Bundle

// Copies only the argument entries and the row id into a new bundle
fun Bundle.copyArgs() =
   Bundle(this).apply {
      // The loop walks the source's keys and removes them from the copy, so the set being iterated
      // never changes.
      this@copyArgs.keySet().forEach { if (!it.startsWith("ARG") && it != "sqlite_rowid") remove(it) }
   }

/**
 * Any type not listed, Long included, throws NotImplementedError. Null is stored as a null string.
 */
fun Bundle.putAny(key: String, any: Any?) = apply {
   when (any) {
      null -> putString(key, null)
      is String -> putString(key, any)
      is Short -> putShort(key, any)
      is Int -> putInt(key, any)
      is Float -> putFloat(key, any)
      is Double -> putDouble(key, any)
      is Boolean -> putBoolean(key, any)
      else -> throw NotImplementedError()
   }
}

/**
 * Overrides are applied after copyArgs, so they can replace argument entries or add keys that
 * copyArgs drops.
 */
fun Bundle.copyWith(vararg values: Pair<String, Any?>) =
   copyArgs().apply { values.forEach { putAny(it.first, it.second) } }

var Bundle.argsIdVisitPlan: String?
   get() = getString("ARGS_IDVisitPlan")
   set(idVisitPlan) {
      putString("ARGS_IDVisitPlan", idVisitPlan)
   }

var Bundle.argsIdResearch: String?
   get() = getString("ARGS_IDResearch")
   set(idResearch) {
      putString("ARGS_IDResearch", idResearch)
   }

var Bundle.argsIdVisit: String?
   get() = getString("ARGS_IDVisit")
   set(idVisit) {
      putString("ARGS_IDVisit", idVisit)
   }

var Bundle.argsIdClient: String?
   get() = getString("ARGS_IDClient")
   set(idClient) {
      putString("ARGS_IDClient", idClient)
   }

var Bundle.argsIdType: String?
   get() = getString("ARGS_IDType")
   set(idType) {
      putString("ARGS_IDType", idType)
   }

var Bundle.argsAddressTypeFilter: String?
   get() = getString("ARGS_AddressTypeFilter")
   set(filter) {
      putString("ARGS_AddressTypeFilter", filter)
   }

var Bundle.argsClientTypeFilter: String?
   get() = getString("ARGS_ClientTypeFilter")
   set(filter) {
      putString("ARGS_ClientTypeFilter", filter)
   }

var Bundle.argsIdAccount: String?
   get() = getString("ARGS_IdAccount")
   set(idAccount) {
      putString("ARGS_IdAccount", idAccount)
   }

var Bundle.argsTblNickName: String
   get() = getString("ARGS_nick").ifnull()
   set(nick) {
      putString("ARGS_nick", nick)
   }

var Bundle.argsRecordId1: String?
   get() = getString("ARGS_rec1")
   set(id) {
      putString("ARGS_rec1", id)
   }

var Bundle.argsRecordId2: String?
   get() = getString("ARGS_rec2")
   set(id) {
      putString("ARGS_rec2", id)
   }

var Bundle.argsKey1: String?
   get() = getString("ARGS_key1")
   set(key) {
      putString("ARGS_key1", key)
   }

var Bundle.argsKey2: String?
   get() = getString("ARGS_key2")
   set(key) {
      putString("ARGS_key2", key)
   }

var Bundle.argiPosition: Int?
   get() = getInt("position", -2).let {
      // -2 means "no position". Setting null writes -2, and reading -2 or a missing key gives
      // null, so a real -2 reads back as null.
      if (-2 == it) null
      else it
   }
   set(currentPosition) {
      putInt("position", currentPosition ?: -2)
   }

/**
 * A missing row id reads as 0.
 */
var Bundle.arglSqlid: Long
   get() = getLong("sqlite_rowid")
   set(sqlid) {
      putLong("sqlite_rowid", sqlid)
   }

// Copies the given keys into a new bundle, typed by their prefix
fun Bundle.bundleFor(vararg args: String) =
   Bundle(args.size).apply {
      args.forEach {
         if (this@bundleFor.containsKey(it)) {
            // Keys missing from the source, or matching none of the prefixes, are left out.
            when {
               it.startsWith("ARGS") -> putString(it, this@bundleFor.getString(it))
               it == "sqlite_rowid" || it.startsWith("ARGL") -> putLong(it, this@bundleFor.getLong(it))
               it.startsWith("ARGI") -> putInt(it, this@bundleFor.getInt(it))
            }
         }
      }
   }

fun Bundle.addFormOptionsKey(formOptionsKey: String) {
   putString("FormOptionsKey", formOptionsKey)
}
