package cz.zalnevia.magent.data

import kotlin.reflect.KProperty

/**
 * DaoRowid fields get fixed column names; any other property drops its first character, so mName
 * becomes "Name".
 */
fun propertyName(property: KProperty<*>): String {
    return when (property.name) {
        DaoRowid::mUid.name     -> "UID"
        DaoRowid::mAid.name     -> "AID"
        DaoRowid::mDm.name      -> "DM"
        DaoRowid::mDc.name      -> "DC"
        DaoRowid::mRowstat.name -> "ROWSTAT"
        DaoRowid::mSqlid.name   -> "sqlite_rowid"
        DaoRowid::mRowid.name   -> "ROWID"
        DaoRowid::mSyncstat.name -> "SYNCSTAT"
        else -> property.name.substring(1)
    }
}
