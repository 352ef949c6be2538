/*
 * Extension properties on an Android Bundle read and write named arguments under keys prefixed
 * _ARGS_ or _ARGI_, and copyArgs makes a copy that keeps only keys starting with _ARG, plus
 * sqlite_rowid. Every accessor key starts with _ARG, so values set through these properties
 * survive copyArgs, while other entries are dropped.
 */
package cz.zalnevia.magent

import android.os.Bundle

import cz.zalnevia.magent.core.Db

fun Bundle.copyArgs(): Bundle {
    // kompletne zkopiruje data bundlu, akceptuje jen klice _ARG* a neco je sqlite_rowid
    val ret = Bundle(this)
    // The loop walks this bundle's keys, not the copy's, so removing entries from ret does not
    // disturb the iteration.
    for (key in keySet()) {
        if (!key.startsWith("_ARG") && key !="sqlite_rowid")
            ret.remove(key)
    }
    return ret
}

var Bundle.argsIdResearch: String?
    get() = getString("_ARGS_IDResearch")
    set(value) { putString("_ARGS_IDResearch", value) }

var Bundle.argsIdVisit: String?
    get() = getString("_ARGS_IDVisit")
    set(value) { putString("_ARGS_IDVisit",value) }

var Bundle.argsIdClient: String?
    get() = getString("_ARGS_IDClient")
    set(value) { putString("_ARGS_IDClient",value)}

var Bundle.argsIdType: String?
    get() = getString("_ARGS_IDType")
    set(value) { putString("_ARGS_IDType",value) }

var Bundle.argsAddressTypeFilter: String?
    get() = getString("_ARGS_AddressTypeFilter")
    set(value) { putString("_ARGS_AddressTypeFilter",value) }

var Bundle.argsClientTypeFilter: String?
  get() = getString("_ARGS_ClientTypeFilter")
  set(value) { putString("_ARGS_ClientTypeFilter",value) }

var Bundle.argsTblNickName: String
    get() = Db.ifnull(getString("_ARGS_nick"))
    set(value) {putString("_ARGS_nick",value)}

var Bundle.argsRecordId1: String?
    get() = getString("_ARGS_rec1")
    set(value) {putString("_ARGS_rec1",value)}

var Bundle.argsRecordId2: String?
    get() = getString("_ARGS_rec2")
    set(value) {putString("_ARGS_rec2",value)}

var Bundle.argsKey1: String?
    get() = getString("_ARGS_key1")
    set(value) {putString("_ARGS_key1",value)}

var Bundle.argsKey2: String?
    get() = getString("_ARGS_key2")
    set(value) {putString("_ARGS_key2",value)}

/**
 * -2 marks "absent": setting null stores -2, and reading either a missing key or -2 returns null,
 * so a real position of -2 cannot be stored.
 */
var Bundle.argiPosition: Int?
    get()  {val p = getInt("_ARGI_position",-2); return if (p==-2) null else p}
    set(value) {putInt("_ARGI_position",value ?: -2)}
