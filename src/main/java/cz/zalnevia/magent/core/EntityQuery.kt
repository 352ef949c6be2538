/*
 * Builds and runs SQLite queries against one table through a chained object. The where, orderBy,
 * groupBy, distinct and limit calls store clause text and arguments in fields, and the select
 * methods pass those fields to SQLiteDatabase.query through select. The typed select methods read
 * the resulting cursor into lists, arrays, maps, ContentValues or DaoRowid objects, and close the
 * cursor themselves. Builder assembles a condition string and an order-by string, and
 * where(builder) merges both into the query. The companion object holds clause constants,
 * factories and raw-SQL helpers that turn cursors into collections in the same way.
 */
package cz.zalnevia.magent.core

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.extensions.toStringSet
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.sql.SQLiteDateTime
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The query state is mutable and kept between calls, so a second select on the same instance
 * reuses the same where, args, order and limit.
 */
class EntityQuery(protected var mDb: SQLiteDatabase, protected var mTable: String) {

    protected var mfDistinct:Boolean = false
    /**
     * Bound to the "?" placeholders in mWhere, in order. It is replaced together with mWhere by
     * the where methods.
     */
    protected var mArgs: Array<out String?>? = null
    protected var mWhere: String? = null
    protected var mGroupBy: String? = null
    protected var mHaving: String? = null
    protected var mOrderBy: String? = null
    protected var mLimit:String? = null

    /**
     * Replaces the condition and args with the builder's text. Any builder order-by is appended
     * after an existing one with ", ", so orderBy("a") followed by a builder ordering "b DESC"
     * gives "a, b DESC".
     */
    fun where(builder: Builder, vararg args:String?) : EntityQuery {
        return where(builder.mSb.toString(),*args).apply {
            if (!builder.mOrderBy.isnull) {
                if (mOrderBy.isnull) mOrderBy = builder.mOrderBy
                else mOrderBy += ", "+builder.mOrderBy
            }
        }
    }

    /**
     * Accumulates a WHERE fragment in mSb and an ORDER BY list in mOrderBy.
     * EntityQuery.where(builder) reads both fields directly.
     */
    class Builder {
        var mSb:StringBuilder = StringBuilder()
        var mOrderBy:String? = null
        @JvmOverloads
        fun and(item:String, op:String="=?"): Builder {if (mSb.length > 0) mSb.append(AND); mSb.append(item).append(op); return this}
        fun andIn(item: String, list: Array<String>): Builder = and(item," in ${list.toStringSet()}")
        @JvmOverloads
        fun or(item: String, op: String="=?"): Builder {if (mSb.length > 0) mSb.append(OR); mSb.append(item).append(op); return this}
        /**
         * Appends raw text with no connective, for parentheses or custom fragments.
         */
        fun append(item: String): Builder {mSb.append(item); return this}


        @JvmOverloads
        fun orderBy(orderBy:String, ascDesc:String?=null): Builder {
            if (mOrderBy.isnull) mOrderBy = orderBy else mOrderBy += ","+orderBy
            if (!ascDesc.isnull) mOrderBy += " $ascDesc"
            return this
        }
    }

    fun distinct(fDistinct:Boolean=true) : EntityQuery {
        mfDistinct = fDistinct
        return this
    }
    /**
     * The limit is kept as text and passed unchanged as the LIMIT argument of query.
     */
    fun limit(limit:String?): EntityQuery {mLimit = limit; return this}
    /**
     * Overwrites any earlier condition and arguments instead of combining them.
     */
    fun where(where:String?, vararg args:String?) : EntityQuery {mWhere=where; mArgs=args; return this}

    /**
     * Sets the fixed ROWID condition with a one-element argument array built by rowidArgs.
     */
    fun whereROWID(rowid:String?) : EntityQuery {mWhere=whereROWID; mArgs= rowidArgs(rowid); return this}
    fun whereSqlid(sqlid:Long) : EntityQuery {mWhere=whereSqlid; mArgs= sqlidArgs(sqlid); return this}
    fun whereIsNull(column:String): EntityQuery {return whereIsNull(getStringArray(column))}
    /**
     * For ["a","b"] this builds "a IS NULL  AND b IS NULL ". The text is appended directly after
     * mWhere.ifnull, and mArgs is left unchanged, so existing placeholders keep their values.
     */
    fun whereIsNull(columnNames: Array<out String>): EntityQuery {
        val sb=StringBuilder(64)
        var fFirst = true
        columnNames.forEach { colName ->
            if (!fFirst) sb.append(AND)
            fFirst = false
            sb.append(colName).append(" IS NULL ")
        }
        mWhere = mWhere.ifnull+sb
        return this
    }

    fun groupBy(groupBy:String?): EntityQuery {mGroupBy=groupBy; return this}

    @JvmOverloads
    fun orderBy(orderBy:String, ascDesc:String?=null): EntityQuery {
        if (mOrderBy.isnull) mOrderBy = orderBy else mOrderBy += ","+orderBy
        if (!ascDesc.isnull) mOrderBy += " $ascDesc"
        return this
    }

    // select* --------------------------------------------------------------------------------------------------

    internal fun selectColumnList(columns: Array<String>) {}

    /**
     * Reads only the first row. Absence of a row is resolved through ifnull.
     */
    fun selectBooleanNotNull(column: String): Boolean =  selectBoolean(column).ifnull
    fun selectBoolean(column: String): Boolean? {
        val list = selectBooleanList(column);
        return if (list.size > 0) list[0] else null
    }
    fun selectBooleanList(column:String): ArrayList<Boolean> {
        val cursor = select(column)
        // The cursor is closed on both branches before returning. An empty result yields a fresh
        // empty list rather than null.
        val boolArr:ArrayList<Boolean>? = if (cursor.moveToFirst()) {
            ArrayList<Boolean>(cursor.count).apply {
                // Any integer above zero is true, so 0 and negative values are false.
                do {add(cursor.getInt(0)>0)} while(cursor.moveToNext())
            }
        } else null
        cursor.close()
        return boolArr ?: ArrayList(0)
    }
    /**
     * Each row becomes an array indexed like the columns argument. Column i of the cursor maps to
     * element i, with the same >0 rule per cell.
     */
    fun selectBooleanArrays(columns: Array<String>): ArrayList<Array<Boolean?>> {
        val cursor = select(*columns)
        val arrLists:ArrayList<Array<Boolean?>>? =
        if (cursor.moveToFirst()) {
            val colNum = columns.size
            ArrayList<Array<Boolean?>>(cursor.count).apply {
                do {
                    add(arrayOfNulls<Boolean>(colNum).also { boolArr->
                        for (i in boolArr.indices) {
                            boolArr[i] = cursor.getInt(i) > 0
                        }
                    })
                } while(cursor.moveToNext())
            }
        } else null
        cursor.close()
        return arrLists ?: ArrayList(0)
    }

    /**
     * count(*) always returns exactly one row, so the single-value path holds the row count.
     */
    fun selectCount() = selectIntNotNull("count(*)")
    fun selectIntNotNull(column: String): Int =  selectInt(column).ifnull
    /**
     * Returns the first row's value, or null when the query matched nothing.
     */
    fun selectInt(column: String): Int? {
        val list = selectIntList(column)
        return if (list.isEmpty()) null else list[0]
    }
    fun selectIntList(column:String): ArrayList<Int> {
        val cursor = select(column)
        val iArr:ArrayList<Int>? = if (cursor.moveToFirst()) {
            ArrayList<Int>(cursor.count).apply {
                do {add( cursor.getInt(0))} while(cursor.moveToNext())
            }
        } else null
        cursor.close()
        return iArr ?: ArrayList(0)
    }
    /**
     * The arrays have element type Int? but every slot is filled from getInt, so database NULL is
     * not kept as Kotlin null here.
     */
    fun selectIntArrays(columns: Array<String>): ArrayList<Array<Int?>> {
        val cursor = select(*columns)
        val arrLists:ArrayList<Array<Int?>>? =
            if (cursor.moveToFirst()) {
                val colNum = columns.size
                ArrayList<Array<Int?>>(cursor.count).apply {
                    do {
                        add(arrayOfNulls<Int>(colNum).also { intArr->
                            for (i in intArr.indices) {
                                intArr[i] = cursor.getInt(i)
                            }
                        })
                    } while(cursor.moveToNext())
                }
            } else null
        cursor.close()
        return arrLists ?: ArrayList(0)
    }

    fun selectLongNotNull(column: String): Long =  selectLong(column).ifnull
    fun selectLong(column: String): Long? {
        val list = selectLongList(column)
        return if (list.size == 0) null else list[0]
    }
    /**
     * Same pattern as selectIntList, reading each first-column value as Long.
     */
    fun selectLongList(column:String): ArrayList<Long> {
        val cursor = select(column)
        val iArr:ArrayList<Long>? = if (cursor.moveToFirst()) {
            ArrayList<Long>(cursor.count).apply {
                do {add( cursor.getLong(0))} while(cursor.moveToNext())
            }
        } else null
        cursor.close()
        return iArr ?: ArrayList(0)
    }
    fun selectLongArrays(columns: Array<String>): ArrayList<Array<Long?>> {
        val cursor = select(*columns)
        val arrLists:ArrayList<Array<Long?>>? =
            if (cursor.moveToFirst()) {
                val colNum = columns.size
                ArrayList<Array<Long?>>(cursor.count).apply {
                    do {
                        add(arrayOfNulls<Long>(colNum).also { longArr->
                            for (i in longArr.indices) {
                                longArr[i] = cursor.getLong(i)
                            }
                        })
                    } while(cursor.moveToNext())
                }
            } else null
        cursor.close()
        return arrLists ?: ArrayList(0)
    }

    fun selectDoubleNotNull(column: String): Double =  selectDouble(column).ifnull
    fun selectDouble(column: String): Double? {
        val list = selectDoubleList(column)
        return if (list.size == 0) null else list[0]
    }
    /**
     * Unlike the other list readers, this one closes the cursor inside apply after the loop. The
     * empty branch closes it and returns early.
     */
    fun selectDoubleList(columns:String): ArrayList<Double> {
        val cursor = select(columns)
        return if (cursor.moveToFirst()) {
            ArrayList<Double>(cursor.count).apply {
                do {add(cursor.getDouble(0))} while(cursor.moveToNext())
                cursor.close()
            }
        } else {
            cursor.close()
            return ArrayList<Double>(0)
        }
    }
    /**
     * Takes a vararg instead of an array. Row arrays have one slot per requested column.
     */
    fun selectDoubleArrays(vararg columns: String): ArrayList<Array<Double?>> {
        val cursor = select(*columns)
        val arrLists:ArrayList<Array<Double?>>? =
            if (cursor.moveToFirst()) {
                val colNum = columns.size
                ArrayList<Array<Double?>>(cursor.count).apply {
                    do {
                        add(arrayOfNulls<Double>(colNum).also { doubleArr->
                            for (i in doubleArr.indices) {
                                doubleArr[i] = cursor.getDouble(i)
                            }
                        })
                    } while(cursor.moveToNext())
                }
            } else null
        cursor.close()
        return arrLists ?: ArrayList(0)
    }

    fun selectStringNotNull(column: String): String =  selectString(column).ifnull
    fun selectString(column:String):String? {
        val list = selectStringList(column)
        return if (list.size == 0) null else list[0]
    }
    /**
     * Values come from getString, so numeric columns are returned in their text form.
     */
    fun selectStringList(column:String): ArrayList<String> {
        val cursor = select(column)
        val stringArrayList: ArrayList<String>? = if (cursor.moveToFirst()) {
            ArrayList<String>(cursor.count).apply {
                do { add(cursor.getString(0) )} while(cursor.moveToNext())
            }
        } else null

        cursor.close()
        return stringArrayList ?: ArrayList(0)
    }

    /**
     * Map keys are the requested column strings, not the cursor's names, so an expression such as
     * "count(*)" is its own key. A column requested twice collapses into one key holding the later
     * value.
     */
    fun selectMapList(columns: Array<String>): ArrayList<HashMap<String,String>> {
        val cursor = select(*columns)
        val colNames = cursor.columnNames
        val mapList :ArrayList<HashMap<String,String>>? = if (cursor.moveToFirst()) {
            val colNum = columns.size
            ArrayList<HashMap<String,String>>(cursor.count).apply {
                do {
                    add(HashMap<String,String>(colNum).also { map->
                        for (i in 0 until colNum) {
                            map[columns[i]] = cursor.getString(i)
                        }
                    })
                } while(cursor.moveToNext())
            }
        } else null
        cursor.close()
        return mapList ?: ArrayList(0)
    }
    /** Vraci arrayList vysledku builderu pro kazdy radek */
    fun selectStringList(columns: Array<String>, builder:(Map<String,String>)->String): ArrayList<String> {
        val list = selectMapList(columns)
        return ArrayList<String>(list.size).apply {
            list.forEach { map->
                add(builder(map))
            }
        }
    }

    /**
     * Cell values use getString, so a NULL cell is read through getString like any other value.
     */
    fun selectStringArrays(vararg columns: String): ArrayList<Array<String?>> {
        val cursor = select(*columns)
        val arrLists:ArrayList<Array<String?>>? = if (cursor.moveToFirst()) {
            val colNum = columns.size
            ArrayList<Array<String?>>(cursor.count).apply {
                do {
                    add(arrayOfNulls<String>(colNum).also { strArr->
                        for (i in strArr.indices) {
                            strArr[i] = cursor.getString(i)
                        }
                    })
                } while(cursor.moveToNext())
            }
        } else null
        cursor.close()
        return arrLists ?: ArrayList(0)
    }

    fun selectContentValuesNotNull(vararg columns: String): ContentValues =  selectContentValues(*columns) ?: ContentValues()
    /**
     * Only the first row is converted. An empty result gives null, which the NotNull variant turns
     * into an empty ContentValues.
     */
    fun selectContentValues(vararg columns: String): ContentValues? {
        val list = selectContentValuesArray(*columns)
        return if (list.isEmpty()) null else list[0]
    }
    /**
     * Each row goes through cursorRowToCV, so NULL columns are absent from its ContentValues and
     * integers are Long.
     */
    fun selectContentValuesArray(vararg columns: String): ArrayList<ContentValues> {
        val cursor = select(*columns)
        val list: ArrayList<ContentValues>? = if (cursor.moveToFirst()) {
            ArrayList<ContentValues>(cursor.count).apply {
                do {add( cursorRowToCV(cursor))} while(cursor.moveToNext())
            }
        } else null
        cursor.close()
        return list ?: ArrayList(0)
    }

    /**
     * Calls selectContentValues with no columns, which Android's query builder turns into "*", so
     * the whole first row is loaded. The given instance is filled and returned; an exception while
     * setting mCv is logged and gives null.
     */
    fun <E:DaoRowid> selectDao(inst:E): E? {
        return selectContentValues()?.let {
            try {
                inst.mCv = it
                inst
            }catch(e:Exception) {
                LOG.e(this, e)
                null
            }
        }
    }
    /**
     * Requires a no-argument constructor on cls. Reflection failures are caught, logged and turned
     * into null instead of being thrown.
     */
    fun <E:DaoRowid> selectDao(cls:Class<E>) : E? {
        return selectContentValues()?.let {
            try {
                val inst = cls.getDeclaredConstructor().newInstance()
                inst?.mCv = it
                inst
            }catch(e:Exception) {
                LOG.e(this, e)
                null
            }
        }

    }
    /**
     * The (String, ContentValues) constructor is used only when cls is exactly DaoRowid.
     * Subclasses go through the no-argument constructor, and the table argument is then unused.
     */
    fun <E:DaoRowid> selectDao(cls:Class<E>, table:String): E? {
        return selectContentValues()?.let {
            try {
                if (cls == DaoRowid::class.java) {
                    cls.getDeclaredConstructor(String::class.java, ContentValues::class.java).newInstance(table, it)
                } else {
                    cls.getDeclaredConstructor().newInstance()?.also { inst -> inst.mCv = it }
                }
            }catch(e:Exception) {
                LOG.e(this, e)
                null
            }
        }

    }

    /**
     * Loads every row with all columns. init runs on each built object after the whole list
     * exists, and the cursor is closed by buildDaoArrayList.
     */
    fun <E:DaoRowid> selectDaoList(cls:Class<E>, init:((E)->Unit)?=null) = select().let{ cursor -> buildDaoArrayList(cls, cursor).apply {if (init!=null) {forEach{init(it)}}}}


    /**
     * The CopyOnWriteArrayList is made by copying the built list, and init runs on that copy.
     */
    fun <E:DaoRowid> selectCopyOnWriteDaoList(cls: Class<E>, init:((E)->Unit)?=null) = select().let{ cursor -> buildCopyOnWriteDaoArrayList(cls, cursor).apply {if (init!=null) {forEach{init(it)}}}}

    /**
     * The string may be null when no row matched, and it is passed unchanged to SQLiteDateTime.
     */
    fun selectDate(column: String): SQLiteDateTime = SQLiteDateTime(selectString(column))

    /* search */
    fun select(vararg columns: String) : Cursor {
        // ArgsNotNull supplies the selection text and arguments actually sent to query, via its
        // mQuery and mArgs.
        val ann = ArgsNotNull(mWhere,mArgs)
        return mDb.query(mfDistinct, mTable, columns ,ann.mQuery ,ann.mArgs ,mGroupBy ,mHaving ,mOrderBy ,mLimit)
            .apply {moveToFirst()}
    }
    companion object {
        const val ALL  = "*"
        const val whereROWID = "ROWID=?"
        const val whereSqlid = "sqlite_rowid=?"
        const val COUNT  = "count(*)"
        const val ASC  = "ASC"
        const val DESC  = "DESC"
        const val AND  = " AND "
        const val OR  = " OR "

        /**
         * Produces a one-element argument array holding the decimal form of sqlid, for the
         * whereSqlid placeholder.
         */
        fun sqlidArgs(sqlid:Long) = getStringArray(sqlid.toString())
        fun rowidArgs(rowid:String?) = getStringArray(rowid.ifnull(" is null "))

        fun getStringArrayList(vararg args: String): ArrayList<String> {
            val strArrList = ArrayList<String>(args.size)
            args.forEach { strArrList.add(it) }
            return strArrList
        }
        /**
         * Takes one key from each ContentValues via getAsString, preserving list order.
         */
        fun getStringArrayList(list: ArrayList<ContentValues>, key:String): ArrayList<String> {
            val strArrList = ArrayList<String>(list.size)
            list.forEach { strArrList.add(it.getAsString(key)) }
            return strArrList
        }

        /**
         * Returns the join keyword prefix, with a trailing space for concatenation into a JOIN
         * clause.
         */
        fun innerIf(fInner: Boolean) = if (fInner) "inner " else "left "

        @JvmStatic
        fun builder(item:String):Builder = Builder().and(item)
        fun isNull(item:String): Builder = Builder().and(item," is null ")
        /**
         * Empty op makes the column itself the condition, e.g. builderBool("active") gives just
         * "active".
         */
        fun builderBool(item:String):Builder = Builder().and(item,"")
        /**
         * Returns the vararg array itself as an Array<out String>.
         */
        fun getStringArray(vararg args: String) = args
        @JvmStatic
        fun from(db: SQLiteDatabase, table: String): EntityQuery = EntityQuery(db, table)
        @JvmStatic
        fun from(table: String): EntityQuery = from(Db.db, table)

        /**
         * A null database yields an empty list instead of an exception. The column count comes
         * from the cursor, since the SQL text decides the columns.
         */
        fun selectStringArrays(fromDb: SQLiteDatabase?, query: String, vararg args: String?): ArrayList<Array<String?>> {
            val arrLists:ArrayList<Array<String?>>? =
                if (fromDb!=null) {
                    val ann = ArgsNotNull(query,args)
                    val cursor = fromDb.rawQuery(
                        arrayOf(ann.mQuery).ifnull(),
                        ann.mArgs
                    )
                    val result = if (cursor.moveToFirst()) {
                        val colNum = cursor.columnCount
                        ArrayList<Array<String?>>(cursor.count).apply {
                            do {
                                add(arrayOfNulls<String>(colNum).also { strArr->
                                    for (i in strArr.indices) {
                                        strArr[i] = cursor.getString(i)
                                    }
                                })
                            } while (cursor.moveToNext())
                        }
                    } else null
                    cursor.close()
                    result
                } else null
            return arrLists ?: ArrayList(0)
        }

        /**
         * Runs raw SQL and hands the cursor to buildDaoArrayList, which closes it.
         */
        fun <E:DaoRowid> selectDaoList(cls:Class<E>, fromDb: SQLiteDatabase, query: String?, vararg args: String?): ArrayList<E> {
            val ann = ArgsNotNull(query, args)
            return buildDaoArrayList(cls, fromDb.rawQuery(
                arrayOf(ann.mQuery).ifnull(),
                ann.mArgs
            ))
        }

        /**
         * Capacity is cursor.count, but a row whose object cannot be built is logged and skipped,
         * so the list can be shorter than the row count. The cursor is always closed after the
         * loop.
         */
        fun <E:DaoRowid> buildDaoArrayList(cls:Class<E>, cursor:Cursor) : ArrayList<E> {
            val list = ArrayList<E>(cursor.count)
            if (cursor.moveToFirst()) {
                do {
                    try {
                        val entity = cls.getDeclaredConstructor().newInstance()
                        entity.mCv = cursorRowToCV(cursor)
                        list.add(entity)
                    } catch (e: Exception) {
                        LOG.e(this, e)
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
            return list
        }

        fun <E:DaoRowid> buildCopyOnWriteDaoArrayList(cls:Class<E>, cursor:Cursor) : CopyOnWriteArrayList<E> =
            CopyOnWriteArrayList(buildDaoArrayList(cls, cursor))

        /**
         * NULL columns are left out rather than stored with putNull, so containsKey is false for
         * them. If a column name appears twice, the later column overwrites the earlier one.
         * INTEGER values are stored as Long.
         */
        fun cursorRowToCV(cursor: Cursor): ContentValues {
            // Capacity equals the column count, since at most one entry is stored per column.
            val cv = ContentValues(cursor.columnCount)
            val colNames = cursor.columnNames
            for (i in colNames.indices) {
                if (!cursor.isNull(i)) {
                    // NULL cells were already skipped, so these four branches cover the remaining
                    // SQLite storage types.
                    when (cursor.getType(i)) {
                        Cursor.FIELD_TYPE_INTEGER -> cv.put(colNames[i], cursor.getLong(i))
                        Cursor.FIELD_TYPE_STRING -> cv.put(colNames[i], cursor.getString(i))
                        Cursor.FIELD_TYPE_FLOAT -> cv.put(colNames[i], cursor.getDouble(i))
                        Cursor.FIELD_TYPE_BLOB -> cv.put(colNames[i], cursor.getBlob(i))
                    }
                }
            }
            return cv
        }

        /**
         * Runs against Db.db and converts every row, closing the cursor afterwards. No rows gives
         * an empty list.
         */
        fun selectContentValuesArrayList(sql: String, vararg args: String?): ArrayList<ContentValues> {
            val ann = ArgsNotNull(sql,args)
            val cursor = Db.db.rawQuery(
                arrayOf(ann.mQuery).ifnull(),
                ann.mArgs
            )
            val list = ArrayList<ContentValues>(cursor.count)
            if (cursor.moveToFirst()) {
                do { list.add(cursorRowToCV(cursor))} while(cursor.moveToNext())
            }
            cursor.close()
            return list
        }

        /**
         * Only the first row is returned. The cursor is closed before returning in both cases.
         */
        fun selectContentValues(sql: String, vararg args: String?):ContentValues? {
            val ann = ArgsNotNull(sql,args)
            val cursor = Db.db.rawQuery(
                arrayOf(ann.mQuery).ifnull(),
                ann.mArgs
            )
            val result = if (cursor.moveToFirst()) {
                cursorRowToCV(cursor)
            } else null
            cursor.close()
            return result
        }
        fun selectContentValuesNotNull(sql: String, vararg args: String?):ContentValues = selectContentValues(sql,*args) ?: ContentValues()

        /**
         * On success the returned cursor is left open and positioned on the first row, and the
         * caller must close it. An empty result closes the cursor and returns null.
         */
        fun selectCursor(sql: String, vararg args: String?):Cursor? {
            val ann = ArgsNotNull(sql,args)
            val cursor = Db.db.rawQuery(
                arrayOf(ann.mQuery).ifnull(),
                ann.mArgs
            )
            return if (cursor.moveToFirst()) {return cursor} else {cursor.close();null}
        }
    }
}
