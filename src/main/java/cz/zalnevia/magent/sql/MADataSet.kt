/*
 * Loads rows of a table into DAO objects kept in a key-to-row map, and runs commit, rollback and
 * delete over them as a background task. prepareDataSet reads the sqlid from mArgs and then either
 * queries by rowid, clears the map, or builds a fresh default DAO. Queries go through
 * prepareDataSetWhere to prepareDataSetForCursor, which copies each cursor row into ContentValues,
 * builds the DAO by reflection and closes the cursor. Rows are keyed by CURRENT_ROW, by cursor
 * position or by a named column's value. commit and rollback touch only changed rows, and they end
 * a database transaction opened by beginTransaction.
 */
package cz.zalnevia.magent.sql

import android.content.ContentValues
import android.database.Cursor
import cz.zalnevia.magent.arglSqlid
import cz.zalnevia.magent.getLong
import cz.zalnevia.magent.getObject
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.data.DaoRowidInterface
import java.security.InvalidParameterException
import java.util.concurrent.ConcurrentHashMap

abstract class MADataSet<DAO:DaoLiveData> : MATask() {

    var parent : MADataSet<*>? = null
    abstract var mTable : String

    var mCursor: Cursor? = null
    /**
     * Row count of the last cursor passed to prepareDataSetForCursor; it is 0 when that cursor was
     * null and after close.
     */
    var mCursorCnt: Int = 0
    /**
     * Maps a key to a loaded DAO; null means no row was loaded or none may be created.
     */
    var mRowMap: MutableMap<Any,DAO>? = null
    open var mfUseTransactionOnEdit=false
    open val mDaoClass: Class<out DaoLiveData> = DaoLiveData::class.java

    /**
     * These sentinels are plain Any instances compared by identity, so no column value or position
     * can clash with them as a key.
     */
    companion object {
        val CURRENT_ROW : Any = Any()
        val ROW_POSITION : Any = Any()
    }

    open fun isCommandHandledByThisDataSet(actionGroup: Int, actionId: Int): Boolean {
        return false
    }

    open fun getDao(): DAO? {
        if (mRowMap==null) return null
        return get(CURRENT_ROW)
    }

    open fun getDaoFor(cursor: Cursor): DAO? {
        // Unlike instantiateDao, this resolves the DAO from the row's _id through
        // DaoRowid.forSqlid instead of building it from the row's values.
        val sqlid = cursor.getLong("_id")
        return DaoRowid.forSqlid(mDaoClass, sqlid) as DAO
    }

    override fun isChanged(): Boolean {
        if (mRowMap != null) for (data in mRowMap!!.values) if (data.isChanged()) return true
        return false
    }

    open fun beginTransaction() {
        // The flag is set before the transaction starts so that a later commit or rollback ends
        // it; a transaction that is already open is reused, not nested.
        mfUseTransaction = true
        runBlockingOnWriter {
            if (!Db.getDb().inTransaction()) Db.getDb().beginTransaction()
        }
    }

    /**
     * Commit all entities, if transaction is running, finish it.
     * @return true if commit was dirty
     */
    open fun commit(): Boolean {
        var hasChanges = false
        if (mRowMap != null) for (data in mRowMap!!.values) if (data.isChanged()) {
            data.commit()
            hasChanges = true
        }
        // The transaction is ended only if this data set flagged it; setTransactionSuccessful
        // before endTransaction makes its writes persist.
        if (mfUseTransaction)
            runBlockingOnWriter {
                if (Db.getDb().inTransaction()) {
                    Db.getDb().setTransactionSuccessful()
                    Db.getDb().endTransaction()
                }
                mfUseTransaction = false
            }
        return hasChanges
    }

    /**
     * Rollback all entities, if transaction is running, finish it.
     * @return true if rollback was dirty
     */
    open fun rollback(): Boolean {
        var hasChanges = false
        if (mRowMap != null) for (data in mRowMap!!.values) if (data.isChanged()) {
            data.rollback()
            hasChanges = true
        }
        if (mfUseTransaction)
            runBlockingOnWriter {
                // Calling endTransaction without setTransactionSuccessful discards the
                // transaction's writes.
                if (Db.getDb().inTransaction()) {
                    Db.getDb().endTransaction()
                }
                mfUseTransaction = false
            }
        Db.incVersion()
        return hasChanges
    }

    operator fun get(columnKey: Any?): DAO? {
        // A null key selects the current row.
        return if (mRowMap == null) null else mRowMap!![if (columnKey == null) CURRENT_ROW else columnKey]
    }

    /**
     * Replaces the current row with dao; allowed only on a data set holding just the current row.
     */
    open fun swapDao(dao: DaoLiveData) {
        // Throws if the map holds more than one row or a key other than CURRENT_ROW; a null map is
        // accepted.
        if (mRowMap != null && (mRowMap!!.size != 1 || !mRowMap!!.containsKey(CURRENT_ROW))) {
            throw MAgentException("MADataSet", "swapDao only allowed on DataSet with one currentRow")
        }
        // Keeps sqlite_rowid in mArgs matched to the new DAO; for a DAO that doesn't exist the key
        // is removed, so a later prepareDataSet clears the map.
        if (dao.exists) {
            mArgs.putLong("sqlite_rowid", dao.mSqlid)
        } else {
            mArgs.remove("sqlite_rowid")
        }
        mRowMap = mutableMapOf(CURRENT_ROW to dao as DAO)
        setOnChanged(dummyTaskState)
    }

    fun prepareNewDao() {
        // close releases only the cursor, and the new one-row map replaces any rows that were
        // loaded.
        close()
        val data = instantiateDao()
        data.initId(mArgs)
        mRowMap = mutableMapOf(CURRENT_ROW to data as DAO)
    }

    open fun prepareDataSet() {
        // For example, sqlid 42 loads row 42. A key that is present but has no positive sqlid
        // builds a new DAO once, and later calls keep it because the map is no longer null.
        val sqlid = mArgs.arglSqlid
        if (sqlid > 0) { // known sqlid
            prepareDataSetForSqlid(sqlid)
        } else if (!mArgs.containsKey("sqlite_rowid")) { // burned without possibility of new record
            mRowMap = null
        } else if (mRowMap == null) {   // reconstruct
            prepareNewDao()
        }
    }

    /**
     * Standard prepare with sqlid param, prepare to use
     */
    open fun prepareDataSetForSqlid(sqlid: Long) {
        // If the table is unknown to Metadata, the map ends up null and the count is 0.
        if (Metadata.existsTable(mTable)) {
            prepareDataSetWhere(CURRENT_ROW, "sqlite_rowid=?", *EntityQuery.sqlidArgs(sqlid))
        } else { // table not in metadata => no cursor
            prepareDataSetForCursor(CURRENT_ROW, null)
        }
    }

    /**
     * Prepare rows of mTable matching where (all rows if empty), keyed by columnKey
     */
    fun prepareDataSetWhere(columnKey: Any, where: String, vararg params: String): Boolean {
        // The params are bound to the where clause's placeholders; an empty where selects every
        // row.
        val cursor: Cursor? = when {
            where.isEmpty() -> Db.getCursor("select * from $mTable")
            else -> Db.getCursor("select * from $mTable where $where", *params)
        }
        return prepareDataSetForCursor(columnKey, cursor)
    }

    /**
     * Use to prepare detail (or other cached list) after query for master record
     */
    fun prepareDataSetForCursor(columnKey: Any, cursor: Cursor?): Boolean {
        val rowMap = if (cursor!=null) ConcurrentHashMap<Any,DAO>(cursor.count) else null
        // With CURRENT_ROW the loop stops after the first row. With a column key, a duplicate
        // value overwrites the earlier row, and a null value throws.
        if (cursor != null && cursor.moveToFirst())
            do {
                val key = when {
                    columnKey === CURRENT_ROW -> columnKey
                    columnKey === ROW_POSITION -> cursor.position
                    columnKey is String -> cursor.getObject(columnKey)!!
                    else -> throw InvalidParameterException()
                }
                val cv = ContentValues(cursor.columnCount)
                cursorRowToContentValues(cursor, cv)
                val data = instantiateDao(cv)
                data.mPosition = cursor.position
                rowMap!![key] = data
            } while (columnKey !== CURRENT_ROW && cursor.moveToNext())
        // The previous cursor is closed and mCursor stays null; the new cursor is closed once its
        // rows are copied, after its count is read.
        if (mCursor != null) mCursor!!.close()
        mCursor = null
        mCursorCnt = ifnull(cursor?.count)
        mRowMap = rowMap
        cursor?.close()
        // Returns false only when no cursor was obtained; an empty result returns true with an
        // empty map.
        return cursor != null
    }

    fun instantiateDao(cv:ContentValues? = null): DAO {
        val data = when {
            // A plain DaoLiveData also needs the table name, while subclasses take only the
            // ContentValues.
            mDaoClass == DaoLiveData::class.java -> mDaoClass.getConstructor(String::class.java, ContentValues::class.java).newInstance(mTable, cv) as DAO
            else -> mDaoClass.getConstructor(ContentValues::class.java).newInstance(cv) as DAO
        }
        if (cv==null) // non-loaded dataSet are empty => need to defaults(), loaded are complete => does not hurt defaults both sets again
            (data as DaoRowid).defaults()
        return data as DAO
    }

    /**
     * Columns are copied as strings; NULL columns are left out of cv, and blobs are stored as a
     * fixed placeholder text instead of their bytes.
     */
    fun cursorRowToContentValues(cursor: Cursor, cv: ContentValues) {
        val columnNames = cursor.columnNames
        for (c in columnNames.indices) {
            when (cursor.getType(c)) {
                Cursor.FIELD_TYPE_NULL -> { }
                Cursor.FIELD_TYPE_BLOB -> cv.put(columnNames[c], "BINARY DATA")
                else -> cv.put(columnNames[c], cursor.getString(c))
            }
        }
    }

    /**
     *  Deletes the row stored under columnKey.
     *  With immediate the row is also removed from the row map at once.
     */
    open fun deleteItem(columnKey: Any?, immediate : Boolean = true) {    // CURRENT_ROW if columnKey==null
        val key = columnKey ?: CURRENT_ROW
        // A missing row is ignored; the immediate flag is passed on to the DAO's delete as well.
        val dao = get(key)
        if (dao != null) (dao as DaoRowidInterface).delete(immediate)
        if (immediate) mRowMap?.remove(key)
    }

    fun close() {
        if (mCursor != null) mCursor!!.close()
        mCursor = null
        mCursorCnt = 0
    }

    override suspend fun doInBackground(): MATaskState? {
        prepareDataSet()
        // The result is kept in the row map, so no task state is returned.
        return null
    }

    override fun onCleared() {
        super.onCleared()
        // The cursor is released when the task is cleared.
        close()
    }
}
