/*
 * Wraps one table row whose values live in the base class's content maps, adding a numeric SQLite
 * id, a GUID row id and replication columns used to sync with a server. Pending edits sit in
 * mCvChanged until insert, update or commit writes them, and each write calls
 * setReplicationStatus, which stamps only the columns Metadata reports for daoTable. A global Db
 * version counter is captured per object so callers can spot instances made stale by later writes.
 * Companion helpers load typed instances through EntityQuery, either by table and condition or,
 * after building an instance to read its daoTable, by sqlid or ROWID.
 */
package cz.zalnevia.magent.data

import android.content.ContentValues
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.extensions.right
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.sql.SQLiteDateTime
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KProperty

//////////////////////////////////////////////////////////////////
// DaoRowid - databázový objekt s rowid pro komunikaci se serverem
//////////////////////////////////////////////////////////////////
open class DaoRowid(cv: ContentValues? = null) : DaoBase(cv), DaoRowidInterface
{
    // Target table for every insert, update and delete; subclasses are expected to set it, since
    // forSqlid and forRowid read it from a freshly constructed instance.
    open var daoTable: String = ""

    private val mSqlidDelegate = DaoBase.LongDelegate()
    override var mSqlid : Long by mSqlidDelegate
    // The lambdas supply fallback values: a new GUID for ROWID, the current Db aid and uid, and
    // "N" for both status columns.
    private val mRowidDelegate = DaoBase.StringDelegateDef() { Db.createGuid() }
    override var mRowid : String by mRowidDelegate
    private val mAidDelegate = DaoBase.StringDelegateDef() { Db.aid }
    override var mAid : String by mAidDelegate
    private val mUidDelegate = DaoBase.StringDelegateDef() { Db.uid }
    override var mUid : String by mUidDelegate
    private val mSyncstatDelegate = DaoBase.StringDelegateDef() { "N" }
    override var mSyncstat : String by mSyncstatDelegate
    private val mRowstatDelegate = DaoBase.StringDelegateDef() { "N" }
    override var mRowstat : String by mRowstatDelegate
    var mDm : SQLiteDateTime? by DaoBase.SQLiteDateTimeNullDelegate()
    var mDc : SQLiteDateTime? by DaoBase.SQLiteDateTimeNullDelegate()

    // Lets a plain DaoRowid be bound to any table, as getCvRecursive does when it loads parents.
    constructor(table: String, cv: ContentValues? = null) : this(cv) { daoTable = table }

    companion object
    {
        fun getNextId(table: String, field: String, prefix: String, suffixLength: Int, whereClause: String): String
        {
            // A non-empty extra condition is joined with AND ahead of the LIKE test.
            val where = if (isnull(whereClause)) "" else "$whereClause AND "
            // Each "_" matches exactly one character, so only ids of the prefix plus suffixLength
            // characters qualify, and the descending order puts the largest one first.
            val strId = Db.fetchString("select rtrim($field) from $table" +
                    " \nwhere $where $field like '$prefix${"_".repeat(suffixLength)}'" +
                    "\norder by $field desc") ?: ""
            // Example: prefix "OBJ", suffixLength 4 and stored "OBJ0041" give right(4) = "0041",
            // so lastId is 41 and the result is "OBJ0042". With no match lastId is 0 and the first
            // id is "OBJ0001".
            val lastId: Int = if (strId.isNotEmpty() && strId.length >= suffixLength) strId.right(suffixLength).toInt() else 0
            // the prefix is part of the format pattern
            return "$prefix%0${suffixLength}d".format(lastId+1)
        }

        ///////////////////////////////////////////////////////////////////////////////////////////////
        fun <T: DaoRowid> getWhere(cls: Class<T>, table: String, where: String, vararg args: String?): T?
        {
            return EntityQuery.from(table).where(where, *args).selectDao(cls, table)
        }
        ///////////////////////////////////////////////////////////////////////////////////////////////
        fun <T: DaoRowid> getWhere(cls: Class<T>, table: String, builder: EntityQuery.Builder, vararg args: String?): T?
        {
            return EntityQuery.from(table).where(builder, *args).selectDao(cls, table)
        }
        ///////////////////////////////////////////////////////////////////////////////////////////////
        inline fun <reified T: DaoRowid> getWhere(table: String, builder: EntityQuery.Builder, vararg args: String?): T?
        {
            return getWhere(T::class.java, table, builder, *args)
        }
        ///////////////////////////////////////////////////////////////////////////////////////////////
        fun <T: DaoRowid> getListWhere(cls: Class<T>, table: String, builder: EntityQuery.Builder, vararg args: String?): ArrayList<T>
        {
            return EntityQuery.from(table).where(builder, *args).selectDaoList(cls)
        }
        ///////////////////////////////////////////////////////////////////////////////////////////////
        fun <T: DaoRowid> getCopyOnWriteListWhere(cls: Class<T>, table: String, builder: EntityQuery.Builder, vararg args: String?): CopyOnWriteArrayList<T>
        {
            return EntityQuery.from(table).where(builder, *args).selectCopyOnWriteDaoList(cls)
        }
        ///////////////////////////////////////////////////////////////////////////////////////////////
        fun <T: DaoRowid> forSqlid(cls: Class<T>, sqlid: Long?) : T?
        {
            if (sqlid == null || sqlid <= 0) return null
            // Needs a no-argument constructor, used only to learn the subclass's table name.
            val dao = cls.getDeclaredConstructor().newInstance()
            return EntityQuery.from(dao.daoTable).whereSqlid(sqlid).selectDao(cls, dao.daoTable)
        }
        ///////////////////////////////////////////////////////////////////////////////////////////////
        fun <T: DaoRowid> forRowid(cls: Class<T>, rowid: String?) : T?
        {
            if (rowid == null) return null
            val dao = cls.getDeclaredConstructor().newInstance()
            // Matches the GUID in the ROWID column rather than the numeric sqlite_rowid.
            val query = EntityQuery.from(dao.daoTable).where(EntityQuery.builder("ROWID"), rowid)
            return query.selectDao(dao)
        }
        ///////////////////////////////////////////////////////////////////////////////////////////////
        fun whereID(columnName: String) : String { return "$columnName=?" }
        ///////////////////////////////////////////////////////////////////////////////////////////////
        fun getCount(table: String) : Int { return EntityQuery.from(table).selectCount() }
        ///////////////////////////////////////////////////////////////////////////////////////////////
        fun argOf(bool: Boolean?): String { return if (ifnull(bool)) "1" else "0" }

        const val Asterisk = "*"

        // Values shared by SYNCSTAT and ROWSTAT; SYNCSTAT is set to C on every write by
        // setReplicationStatus.
        const val N = "N" // not synchronized with server
        const val C = "C" // changed since last synchronized with server
        const val S = "S" // even Cancelled (not closed)
        const val B = "B" // closed (not more editable)
    }

    @JvmField var mPosition = 0
    // Snapshot of the global write counter; isObsolete turns true as soon as any later write
    // advances Db.mVersion past it.
    @JvmField var mVersion = Db.mVersion
    @JvmField var mfDeleted = false
    override var isObsolete: Boolean
        get() { return Db.mVersion != mVersion }
        set(value) { mVersion = -1 }
    fun setObsolete() { mVersion = 0 }

    // True only while both status columns still hold the initial "N".
    val isNotSynchronizedToServer: Boolean
        get() = N == mSyncstat && N == mRowstat

    override val isEditable : Boolean get() = N == mRowstat
    override val isClosed : Boolean get() = B == mRowstat
    override val isCancelled : Boolean get() = S == mRowstat

    @Throws(IllegalAccessException::class, InstantiationException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun <T : DaoRowid> dup(dao: T? = null, init: ((T) -> Unit)? = null): T
    {
        // copy without identity and timestamp columns
        val cv = ContentValues(mCv)
        // Pending edits override loaded values, so the copy reflects what the object currently
        // shows.
        mCvChanged?.let { cv.putAll(it) }
        // Removing both ids and both timestamps lets the copy be inserted as a new row with fresh
        // identity and times from setReplicationStatus.
        cv.remove("sqlite_rowid")
        cv.remove("ROWID")
        cv.remove("DC")
        cv.remove("DM")
        val result: T
        if (dao != null) {
            dao.mCv = cv
            dao.defaults()
            result = dao
        } else {
            // Without a target, the runtime class must declare a public constructor taking
            // ContentValues.
            result = javaClass.getConstructor(ContentValues::class.java).newInstance(cv) as T
        }
        // Runs after defaults(), so caller settings win over subclass defaults.
        init?.invoke(result)
        return result
    }

    override val exists : Boolean
        get() { return 0L < mSqlid }

    open fun defaults()
    {
    }

    // Returns a copy without null-valued keys; a null input gives an empty set. The loop reads the
    // original's keys while removing from the copy, so iteration is not disturbed.
    private fun cvNotNull(cv: ContentValues?) : ContentValues
    {
        if (cv != null) {
            val cvNotNull = ContentValues(cv)
            val set = cv.keySet()
            for (s in set) {
                if (cvNotNull[s] == null) {
                    cvNotNull.remove(s)
                }
            }
            return cvNotNull
        }
        return ContentValues()
    }

    // Merges this row with its ancestor chain, following parentColumn to the row whose idColumn
    // matches. Ancestors are written first and this row last, so for A parent of B parent of C the
    // result holds A's values overridden by B's, then C's. Nulls are dropped so they cannot erase
    // inherited values; recurseCnt caps the depth at 42 levels, which also stops a cyclic chain.
    fun getCvRecursive(idColumn: String, parentColumn: String, recurseCnt: Int = 42, cv: ContentValues = ContentValues()) : ContentValues
    {
        val parentValue = getAsString(parentColumn)
        if (parentValue != null && recurseCnt > 0) {
            val parent = getWhere(DaoRowid::class.java, daoTable, EntityQuery.builder(idColumn), parentValue)
            parent?.getCvRecursive(idColumn, parentColumn, recurseCnt - 1, cv)
        }
        cv.putAll(cvNotNull(mCv))
        cv.putAll(cvNotNull(mCvChanged))
        return cv
    }

    override fun commit()
    {
        checkReadOnly()
        // A row marked by delete(immediate = false) is removed here instead of being saved.
        if (mfDeleted) {
            delete(immediate = true)
        } else {
            // replace picks update for rows with a positive sqlid and insert otherwise.
            replace()
            if (mCvChanged != null) {
                if (mCv == null) {
                    mCv = ContentValues(mCvChanged?.size() ?: 0)
                }
                mCv?.putAll(mCvChanged!!)
                mCvChanged?.clear()
            }
        }
    }

    override fun getMarkChanged() : Int
    {
        // A hash of the pending changes, 0 when none exist; callers keep it and compare later
        // through hasChangedSince.
        return mCvChanged?.hashCode() ?: 0
    }

    override fun hasChangedSince(mark: Int) : Boolean
    {
        return mark != getMarkChanged()
    }

    override fun rollback()
    {
        // Only pending edits and the deletion mark are dropped; loaded values in mCv stay.
        mCvChanged?.clear()
        mfDeleted = false
    }

    override fun clear()
    {
        mCv?.clear()
        mCv = null
        mCvChanged?.clear()
        mCvChanged = null
    }

    override fun insert(): Long
    {
        synchronized(this) {
            checkReadOnly()
            val cv = mCv ?: ContentValues()
            // Any stored ids are removed so SQLite assigns a new sqlite_rowid; ROWID is then
            // regenerated by setReplicationStatus when the table has that column.
            cv.remove("sqlite_rowid")
            cv.remove("ROWID")
            // Runs before the pending values are merged so the stamped AID, UID, DC and DM travel
            // with them.
            setReplicationStatus(forInsert = true)
            if (mCvChanged != null) {
                cv.putAll(mCvChanged!!)
            }
            val sqlid = Db.insert(daoTable, null, cv)
            // Storing the returned id under sqlite_rowid, the column propertyName maps mSqlid to,
            // lets later replace calls choose update.
            cv.put("sqlite_rowid", sqlid)
            mCv = cv
            mCvChanged?.clear()

            // Taking the new counter value keeps this object current while marking every older
            // instance obsolete.
            mVersion = Db.incVersion()
            return sqlid
        }
    }

    override fun replace()
    {
        if (exists) update() else insert()
    }

    internal fun replaceInternal()
    {
        if (exists) updateInternal() else insert()
    }

    override fun update(): Int
    {
        return updateInternal()
    }

    override fun updateInternal(): Int
    {
        // A zero sqlid means the row was never inserted, so there is no row to target.
        if (0L == mSqlid) {
            throw IllegalArgumentException("DaoRowid.update($daoTable) mSqlid may not be 0")
        }
        return update("sqlite_rowid=?", *EntityQuery.sqlidArgs(mSqlid))
    }

    open fun update(where: String, vararg args: String): Int
    {
        synchronized(this) {
            checkReadOnly()
            return if (mCvChanged == null || mCv == null) 0 else {
                // Counts pending keys whose value already equals the stored one, compared with the
                // getter matching the new value's type.
                var equalsCount = 0
                mCvChanged!!.keySet().forEach { id ->
                    val newValue = mCvChanged!![id]
                    val oldValue: Any? = when (newValue) {
                        is Boolean -> mCv!!.getAsBoolean(id)
                        is Int -> mCv!!.getAsInteger(id)
                        is Long -> mCv!!.getAsLong(id)
                        is Double -> mCv!!.getAsDouble(id)
                        is String -> mCv!!.getAsString(id)
                        else -> mCv!!.getAsString(id)
                    }
                    if (oldValue == newValue) ++equalsCount
                }
                // Example: pending {NAME="A", QTY=5} over stored {NAME="A", QTY=3} gives
                // equalsCount 1 of 2, so both keys are written. If every key matches, nothing is
                // written, 0 is returned and the pending edits are still cleared.
                val count = if (mCvChanged!!.size() > equalsCount) {
                    // Called before Db.update so whatever it stamps is in place when the changes
                    // are written.
                    setReplicationStatus(false)
                    Db.update(daoTable, mCvChanged!!, where, *args).apply {
                        mCv?.putAll(mCvChanged!!)
                        Db.incVersion()
                        mVersion = Db.mVersion
                    }
                } else 0
                mCvChanged?.clear()
                count
            }
        }
    }

    override fun delete(immediate: Boolean, more: Boolean)
    {
        synchronized(this) {
            if (immediate) {
                // Rows never inserted skip the database call but are still marked deleted.
                if (mSqlid > 0) Db.delete(daoTable, "sqlite_rowid=?", mSqlid.toString())
                mfDeleted = true
            } else {
                mfDeleted = true
            }
            if (immediate) {
                // Only an immediate delete discards the cached values; a deferred one keeps them
                // until commit.
                mCv = null
                mCvChanged = null
            }
        }
    }

    open fun setReplicationStatus(forInsert: Boolean): ContentValues
    {
        synchronized(this) {
            val cv = getChangedContentValues()
            // On insert, ROWID, AID and UID are filled only when the caller has not already set
            // them.
            if (forInsert && !cv.containsKey("ROWID") && Metadata.existsColumn("ROWID", daoTable)) {
                mRowid = Db.createGuid()
            }
            if (forInsert && !cv.containsKey("AID") && Metadata.existsColumn("AID", daoTable)) {
                cv.put("AID", Db.aid)
            }
            if (forInsert && !cv.containsKey("UID") && Metadata.existsColumn("UID", daoTable)) {
                cv.put("UID", Db.uid)
            }
            // UIDC, SYNCSTAT, ROWSTAT and DM are refreshed on every write, each only if the table
            // has that column.
            if (Metadata.existsColumn("UIDC", daoTable)) {
                cv.put("UIDC", Db.uid)
            }
            if (Metadata.existsColumn("SYNCSTAT", daoTable)) {
                mSyncstat = C
            }
            if (Metadata.existsColumn("ROWSTAT", daoTable)) {
                cv.put("ROWSTAT", mRowstat)
            }
            // DM and DC share this one timestamp, so a new row has identical created and modified
            // times.
            val utcNow = SQLiteDateTime.nowDateTime.toISOString()
            if (Metadata.existsColumn("DM", daoTable)) {
                cv.put("DM", utcNow)
            }
            if (forInsert && Metadata.existsColumn("DC", daoTable)) {
                cv.put("DC", utcNow)
            }
            return cv
        }
    }
}

/**
 * Maps a delegated property to its column: the base fields use fixed names, any other drops its
 * first character, so mName becomes "Name".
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
