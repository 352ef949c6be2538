/*
 * Lets each column of a row be shown in the UI as a LiveString, a MutableLiveData that writes
 * every value set on it back into the row's changed ContentValues. Screens call observe or
 * observeInfo with a cell key. The row caches one LiveString per column in mLiveData and one cell
 * data object per key in mCellData, and removeObserver removes both. The typed put overrides push
 * new values to observed columns through FragmentBase.handler. Dotted columns resolve through
 * mDaoMap to child rows, which commit, rollback and isChanged also visit.
 */
package cz.zalnevia.magent.data

import android.content.ContentValues
import android.os.Bundle
import android.util.SparseArray

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope

import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.extensions.prepareDescriptor
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentDetailBase
import cz.zalnevia.magent.sql.dbDispatcher
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.SQLiteDateTime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class DaoLiveData(table: String, cv: ContentValues? = null) : DaoRowid(cv) {
    companion object {
        /**
         * Returns null without querying when sqlid is null or not positive. Only the exact
         * DaoLiveData class is built here, bound to the given table; any other class goes to
         * DaoRowid.forSqlid, and table is not passed on.
         */
        fun <T : DaoRowid> forSqlid(table: String, cls: Class<T>, sqlid: Long?): T? {
            return if(sqlid == null || sqlid <= 0L)
                null
            else {
                return when(cls) {
                    DaoLiveData::class.java -> EntityQuery.from(table).whereSqlid(sqlid).selectDao(DaoLiveData(table)) as T
                    else -> DaoRowid.forSqlid(cls, sqlid)
                }
            }
        }
        /**
         * Replaces the value of the first template entry with the last ID stored in Settings under
         * idKey. For example, template Cislo:0;Typ:A with a stored 57 yields Cislo:57;Typ:A. When
         * isnull holds for the template or the stored ID, the template comes back unchanged.
         * String.replace swaps every occurrence of the first entry's text.
         */
        fun getIDTemplate(idKey: String?, idTemplate: String?): String? {
            if(!isnull(idTemplate)) {
                val lastID = Settings.getString(idKey)
                if (!isnull(lastID)) {
                    val entries = idTemplate!!.split(";")
                    if (entries.count() >= 1) {
                        val firstEntryParts = entries[0].split(":")
                        val newInnerOption = "${firstEntryParts[0]}:$lastID"
                        return idTemplate.replace(entries[0], newInnerOption)
                    }
                }
            }
            return idTemplate
        }
    }

    override var daoTable = table

    /**
     * Descriptor of column:value pairs that initId writes into the row; mDaoIDTemplateKey names
     * the Settings entry that getIDTemplate reads.
     */
    open var mDaoIDTemplate: String? = null
    open var mDaoIDTemplateKey: String? = null
    
    abstract class CellDataBase<T> {
        /**
         * Runs doInBackground on dbDispatcher inside the data set's viewModelScope, so the work
         * ends with that scope. Then, on the main thread, it runs the returned action, if any,
         * before passing data to block.
         */
        open fun onChanged(dataSet: MADataSet<*>, data: T?, block: (T?) -> Unit) {
            dataSet.viewModelScope.launch(dbDispatcher) {
                val result = doInBackground()
                withContext(Dispatchers.Main) {
                    result?.invoke()
                    block(data)
                }
            }
        }
        open fun doInBackground(): (() -> Unit)? { return null }
        open fun close() { }
        abstract var value: T?
        lateinit var mArgs: Bundle
    }

    abstract class LDBase<T>(var mOwner: DaoLiveData, var mCol: String) : MutableLiveData<T>() {
        abstract fun rollback()
    }
    open class LiveString(owner: DaoLiveData, col: String, value: String? = null) : LDBase<String>(owner, col) {
        /**
         * Sets the starting value through the superclass, so building a LiveString records no
         * change in its owner.
         */
        init { super.setValue(value) }
        /**
         * setValue and postValue both record the value in the owner's changed set at once, storing
         * an explicit null so that clearing a field counts as a change; after postValue, observers
         * see the value only later on the main thread.
         */
        override fun setValue(value: String?) {
            super.setValue(value)
            synchronized(this) {
                mOwner.getChangedContentValues().let {
                    if (value == null) it.putNull(mCol) else it.put(mCol, value)
                }
            }
        }
        override fun postValue(value: String?) {
            super.postValue(value)
            synchronized(this) {
                mOwner.getChangedContentValues().let {
                    if (value == null) it.putNull(mCol) else it.put(mCol, value)
                }
            }
        }
        /**
         * Restores the committed value from mCv and drops the column from mCvChanged;
         * super.setValue keeps the restored value from being recorded again.
         */
        override fun rollback() {
            synchronized(this) {
                super.setValue(mOwner.mCv?.getAsString(mCol))
                mOwner.mCvChanged?.remove(mCol)
            }
        }
    }
    /**
     * Keyed by column as passed to observe, dotted keys included, whose LiveString belongs to a
     * child row.
     */
    val mLiveData: HashMap<String, LiveString> by lazy { HashMap<String, LiveString>(8) }

    /**
     * The value is recomputed by block on every read and writes are ignored; observeInfo attaches
     * the observer to each column in mObservers.
     */
    open class CellDataInfo(val mObservers: Array<String>, val block: () -> String?) : CellDataBase<String>() {
        override var value: String?
            get() = block()
            set(_) { }
    }

    open class CellData(val mLiveData: LDBase<String>) : CellDataBase<String>() {
        /**
         * Writes through only when the value differs, so an unchanged edit neither notifies
         * observers nor marks the column changed.
         */
        override var value
            get() = mLiveData.value
            set(v) { if (mLiveData.value != v) mLiveData.value = v }
    }
    val mCellData: SparseArray<CellDataBase<*>> by lazy { SparseArray<CellDataBase<*>>(8) }
    /**
     * Child rows keyed by the first segment of dotted column names.
     */
    open val mDaoMap: Map<String, DaoLiveData?>? = null

    override fun isChanged(): Boolean {
        mDaoMap?.let { map ->
            map.values?.forEach {
                if(it?.isChanged() == true)
                    return true
            }
        }
        return super.isChanged()
    }
    /**
     * Each descriptor entry with exactly two parts gives a column name and a value; entries of
     * other sizes are ignored. Because put is overridden, columns that are already observed also
     * get the new value.
     */
    open fun initId(args: Bundle) {
        //Inicializace ID
        // hodnoty obsahující '#' se generují přes IDGenerator
        mDaoIDTemplate = getIDTemplate(mDaoIDTemplateKey, mDaoIDTemplate)
        if(!isnull(mDaoIDTemplate)) {
            prepareDescriptor(mDaoIDTemplate).forEach {
                if(it.size==2) {
                    val columnName: String = it[0]
                    val columnValue: String = if(it[1].contains('#')) IDGenerator.getNewID(daoTable, columnName, it[1], null) else it[1]
                    put(columnName, columnValue) }
            }
        }
    }

    override fun commit() {
        mDaoMap?.values?.forEach { it?.commit() }
        super.commit()
    }
    override fun rollback() {
        synchronized(this) {
            mDaoMap?.values?.forEach { it?.rollback() }
            // Keys are copied to an array first because each LiveString rollback removes its
            // column from mCvChanged while the loop runs.
            mCvChanged?.keySet()?.toTypedArray()?.forEach {
                mLiveData[it]?.rollback()
            }
            super.rollback()
        }
    }

    /**
     * Returns a copy of the pending changes, or null when there are none, so later edits leave the
     * saved state alone; restoreState installs the given object as the changed set without copying
     * it.
     */
    open fun saveState(): ContentValues? {
        return mCvChanged?.let { ContentValues(it) }
    }
    open fun restoreState(cv: ContentValues?) {
        mCvChanged = cv
    }

    override fun clear() {
        super.clear()
        mLiveData.clear()
        mCellData.clear()
    }

    /**
     * For each column it reuses or creates a LiveString seeded from the row. It then reuses or
     * creates the cell data under cellKey, sets its args and attaches observer to every column.
     * LiveData.observe throws off the main thread, and the catch path then posts the observe calls
     * through FragmentBase.handler instead.
     */
    open fun <CD : CellDataBase<*>> observeInfo(owner: LifecycleOwner, observedColumns: Array<String>, cellKey: Int, args: Bundle, observer: Observer<String>, block: () -> String?): CD? {
        val obsCols = arrayOfNulls<LiveString>(observedColumns.size).apply {
            forEachIndexed { i, _ ->
                observedColumns[i].let { obsColmn ->
                    if(!mLiveData.containsKey(obsColmn))
                        LiveString(this@DaoLiveData, obsColmn, getAsString(obsColmn)).also { mLiveData[obsColmn] = it }
                    else
                        mLiveData[obsColmn]!!
                }.also { set(i, it) }
            }
        }
        try {
            return (mCellData.get(cellKey) ?: CellDataInfo(observedColumns, block).also { mCellData.append(cellKey, it) }).apply {
                mArgs = args
                obsCols.forEach {
                    it!!.observe(owner, observer)
                }
            } as CD
        } catch (e: Exception) {
            return (mCellData.get(cellKey) ?: CellDataInfo(observedColumns, block).also { mCellData.append(cellKey, it) }).apply {
                mArgs = args
                FragmentBase.handler.post { obsCols.forEach { it!!.observe(owner, observer) } }
            } as CD
        }
    }

    open fun hasObservers(cell: FragmentDetailBase<*>.CellBase<*>) = mLiveData[cell.mCol]?.hasObservers() == true

    open fun <T, CD : CellDataBase<T>> observe(owner: LifecycleOwner, cell: FragmentDetailBase<*>.CellBase<*>, args: Bundle) : CD? {
        return observe<T, CD>(owner, cell.mCol, cell.cellKey, args, cell as Observer<String>, cell.mCellDataFactory as ((DaoLiveData.LiveString) -> CD)?)
    }
    /**
     * When the column is not cached, it resolves it through recurseDaoMap, and it returns null
     * with no cell data when a dotted path does not resolve. Cell data comes from cellDataFactory,
     * or CellData by default, and is kept under cellKey for reuse. The observe call is always
     * posted.
     */
    open fun <T, CD : CellDataBase<T>> observe(owner: LifecycleOwner, column: String, cellKey: Int, args: Bundle, observer: Observer<String>, cellDataFactory: ((DaoLiveData.LiveString) -> CD)? = null) : CD? {
        var ldObs: LiveString? = null
        if(!mLiveData.containsKey(column)) {
            val obsObject = recurseDaoMap(column)?.also { mLiveData[column] = it } ?: return null
            ldObs = obsObject
        } else {
            ldObs = mLiveData[column]!!
        }

        return (mCellData.get(cellKey) ?: (if (cellDataFactory != null) cellDataFactory(ldObs) else CellData(ldObs)).also { mCellData.append(cellKey, it) }).apply { mArgs = args }.also {
            FragmentBase.handler.post {
                ldObs.observe(owner, observer)
            }
        } as CD
    }
    open fun removeObserver(cell: FragmentDetailBase<*>.CellBase<*>) {
        removeObserver(cell.mCol, cell.cellKey, cell as Observer<String>)
    }
    /**
     * hasActiveObservers counts only observers whose lifecycle is started, so the LiveString is
     * dropped once none of those remain, and a later observe rebuilds it from the row. The cell
     * data under cellKey is closed and removed in any case.
     */
    open fun removeObserver(col: String, cellKey: Int, observer: Observer<String>) {
        mLiveData[col]?.let {
            it.removeObserver(observer)
            if(!it.hasActiveObservers())
                mLiveData.remove(col)
        }
        mCellData.get(cellKey)?.let {
            it.close()
            mCellData.remove(cellKey)
        }
    }
    //změny hodnoty
    override fun put(column: String, _value: String?) {
        // Stores the value in the row first, then updates an observed column's LiveString on
        // FragmentBase.handler; its setValue also records the value in the changed set.
        super.put(column, _value)
        mLiveData[column]?.let {
            FragmentBase.handler.post { it?.value = _value } }
    }

    override fun put(column: String, _value: Boolean?) {
        super.put(column, _value)
        mLiveData[column]?.let {
            FragmentBase.handler.post {
                it.value = _value?.toString()
            }
        }

    }

    /**
     * Numbers and booleans reach observers as toString text, so 42 becomes "42"; null stays null.
     */
    override fun put(column: String, _value: Int?) {
        super.put(column, _value)
        mLiveData[column]?.let {
            FragmentBase.handler.post {
                it.value = _value?.toString()
            }
        }

    }

    override fun put(column: String, _value: Long?) {
        super.put(column, _value)
        mLiveData[column]?.let {
            FragmentBase.handler.post {
                it.value = _value?.toString()
            }
        }
    }

    /**
     * Doubles are formatted with Str.fmtDoubleUS4 and date-times with toISOString.
     */
    override fun put(column: String, _value: Double?) {
        super.put(column, _value)
        mLiveData[column]?.let {
            FragmentBase.handler.post {
                it.value = _value?.let { Str.fmtDoubleUS4(_value) }
            }
        }
    }

    override fun put(column: String, _value: SQLiteDateTime?) {
        super.put(column, _value)
        mLiveData[column]?.let {
            FragmentBase.handler.post {
                it.value = _value?.toISOString()
            }
        }
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    open fun closeDocument(appCompatActivity: AppCompatActivity, fCancel: Boolean) {
    }
}

/**
 * Looks up the first segment in mDaoMap and recurses on the rest. For example, A.B.Name goes to
 * child A with B.Name, then to A's child B with Name, giving a LiveString owned by that last row,
 * where edits are recorded. An unknown prefix gives null. A column with no dot, or a row without
 * mDaoMap, gives a LiveString on this row for the column as written.
 */
fun DaoLiveData.recurseDaoMap(column: String): DaoLiveData.LiveString? {
    if (mDaoMap != null && column.contains('.')) {
        val keyField = column.split('.')       // HEAD.Jmeno...
        val keyDao = mDaoMap?.get(keyField[0])
        if (keyDao != null) {
            if (keyField.size > 2) {              // HEAD.Jmeno.Jmeno...
                val remainder = column.substring(column.indexOf('.') + 1)
                return keyDao.recurseDaoMap(remainder)
            } else if (keyField.size == 2) {      // HEAD.Jmeno
                return DaoLiveData.LiveString(keyDao, keyField[1], keyDao.getAsString(keyField[1]))
            }
        }
        return null
    } else {
        return DaoLiveData.LiveString(this, column, this.getAsString(column))
    }
}
