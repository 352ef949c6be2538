/*
 * Declares the identity and replication fields and the lifecycle of a row object: change marks,
 * staleness, insert, update, delete, commit and rollback. Only setRowstat has a body; it assigns
 * mRowstat directly.
 */
package cz.zalnevia.magent.data

//////////////////////////////////////
// DaoRowid - rozhraní databázovéh objektu
//////////////////////////////////////////////////////////////////
interface DaoRowidInterface
{
    val mSqlid: Long
    var mRowid: String
    var mAid: String
    var mUid: String
    var mSyncstat: String
    var mRowstat: String

    fun getMarkChanged() : Int
    fun hasChangedSince(mark: Int) : Boolean
    fun isChanged(): Boolean
    val exists : Boolean
    var isObsolete: Boolean
    fun clear()

    fun insert(): Long
    fun replace()
    fun update(): Int
    fun updateInternal(): Int
    // With the defaults, a call deletes the row at once.
    fun delete(immediate: Boolean = true, more: Boolean = false)
    fun rollback()
    fun commit()

    fun setRowstat(rowstat: String) { mRowstat = rowstat }
    val isEditable : Boolean
    val isClosed : Boolean
    val isCancelled : Boolean
}
