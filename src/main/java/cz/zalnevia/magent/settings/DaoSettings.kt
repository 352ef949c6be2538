/*
 * Represents one row of the settings table, keyed by key name and AID, with typed accessors over
 * the short Value and long LongValue text columns. Each typed setter writes its column and
 * immediately calls replace(), so assigning a property persists it. The companion looks a key up
 * first under a given or current AID and then under the shared "*" AID, and update() turns an edit
 * of a shared "*" row into an insert under Db.aid.
 */
package cz.zalnevia.magent.settings

import android.content.ContentValues

import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.data.DaoRowid

class DaoSettings(cv: ContentValues? = null) : DaoRowid(cv) {

    override var daoTable = "tblSettings"

    var mKeyName by StringNullDelegate()

    var mUserUID by StringNullDelegate()

    var mValue by StringNullDelegate()

    var mLongValue by StringNullDelegate()

    var asBoolean: Boolean
        get() = Utils.parseBoolean(mValue)
        set(value) {
            // Booleans are stored as "1"/"0" in Value, and the getter reads only Value through
            // Utils.parseBoolean.
            mValue = if (value) "1" else "0"
            replace()
        }

    // krátké hodnoty se ukládají do Value, delší (nebo již uložené dlouhé) do LongValue
    var asString: String
        get() = mLongValue.ifnull(mValue)
        set(value) {
            // The 64-character limit is inclusive: a 64-character string goes to Value and a
            // 65-character one to LongValue. Once LongValue is non-null, even short values keep
            // going there.
            if (mLongValue == null && 64 >= value.ifnull().length)
                mValue = value
            else
                mLongValue = value
            replace()
        }

    var asInt: Int?
        get() = Utils.parseInt(mValue)
        set(value) {
            // A null assignment stores null in Value and still calls replace().
            mValue = value?.toString()
            replace()
        }

    var asLong: Long?
        get() = Utils.parseLong(mValue)
        set(value) {
            mValue = value?.toString()
            replace()
        }

    var asFloat: Float?
        get() = Utils.parseFloat(mValue)
        set(value) {
            mValue = value?.toString()
            replace()
        }

    /**
     * A row owned by "*" is not modified in place. Its AID is switched to Db.aid and it is
     * inserted, so the caller gets 1 or 0 like an update count.
     */
    override fun update(): Int = if ("*" == mAid) {
        mAid = Db.aid
        if (super.insert() > 0) 1 else 0
    }
    else super.update()

    companion object {

        const val KeyName = "KeyName"

        const val UserUID = "UserUID"

        const val Value = "Value"

        const val LongValue = "LongValue"

        // Any exception, or a missing tblSettings table, yields null instead of throwing.
        fun forKey(key: String, aid: String? = null): DaoSettings? = try {
            if (Metadata.existsTable("tblSettings"))
                EntityQuery.from("tblSettings").where(EntityQuery.builder("KeyName").and("AID"), key, aid ?: Db.aid).selectDao(DaoSettings::class.java)
                    ?: EntityQuery.from("tblSettings").where(EntityQuery.builder("KeyName").and("AID"), key, "*").selectDao(DaoSettings::class.java)
            else null
        }
        catch (e: Exception) {
            MAgentApp.nop(e)
            null
        }

        // The returned object carries only the key name and is not written to the database here.
        fun createNew(key: String): DaoSettings? =
            if (Metadata.existsTable("tblSettings")) DaoSettings().apply {
                mKeyName = key
            }
            else null
    }
}
