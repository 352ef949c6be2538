/*
 * Wraps one database row as two Android ContentValues maps: mCv with the values as loaded, and
 * mCvChanged with pending edits. Every read looks in mCvChanged first and falls back to mCv only
 * when the column key is absent there, so an edit to null hides the loaded value. Every edit goes
 * through getChangedContentValues, which calls checkReadOnly first and creates the edit map on
 * first use. Subclasses expose columns as Kotlin properties through the nested delegates, which
 * find the column with propertyName and lock on the owning object. LazyOnImpl and DaoDelegate
 * cache derived values and rebuild them when the columns they depend on change.
 */
package cz.zalnevia.magent.data

import android.content.ContentValues
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.extensions.error
import cz.zalnevia.magent.sql.SQLiteDateTime
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * mCv may be given the loaded row or left null; getActualContentValuesFor then creates an empty
 * map on demand, while the getAs* readers treat a null mCv as every column absent.
 */
abstract class DaoBase (
        @JvmField internal var mCv: ContentValues? = null
)
{
        open val title: String? = null
    /**
     * Pending edits keyed by column, null until the first write; a key present with a null value
     * means the column was explicitly set to NULL and masks mCv.
     */
    @JvmField internal var mCvChanged: ContentValues? = null

        override fun toString(): String
        {
                // Copies into a fresh map with the originals first and the edits second, so an
                // edited column shows its new value; for example, mCv {a=1, b=2} with edits {b=5}
                // prints a=1 and b=5, and neither source map is modified.
                val cv = ContentValues()
                mCv?.let { cv.putAll(it) }
                mCvChanged?.let { cv.putAll(it) }

                return cv.toString()
        }

        fun getChangedContentValues(): ContentValues
        {
            // Returns the live edit map, not a copy, so puts on the result are recorded directly;
            // on a read-only object it throws before touching the map, even if the caller only
            // wants to inspect edits.
            synchronized(this) {
                checkReadOnly()
                var cv = mCvChanged
                if (cv == null) {
                    cv = ContentValues(8)
                    mCvChanged = cv
                }

                return cv
            }
        }

        internal fun getActualContentValuesFor(column: String): ContentValues
        {
            // Returns the map that currently holds the column rather than the value, so each
            // delegate can use the typed ContentValues getter it needs; the edit map wins only if
            // it contains the key, otherwise mCv is returned and created empty when null, so the
            // result is never null.
            synchronized(this) {
                val cvCh = mCvChanged
                if ((cvCh != null) && cvCh.containsKey(column)) return cvCh

                var cv = mCv
                if (cv == null) {
                    cv = ContentValues()
                    mCv = cv
                }

                return cv
            }
        }
        
        open fun getAsString(column: String): String? {
            // Same lookup rule as getActualContentValuesFor, but mCv is not created; the result is
            // null when the column is in neither map. The typed readers below repeat this rule and
            // differ only in the ContentValues getter used.
            val cvCh = mCvChanged
            val cv = if (cvCh != null && cvCh.containsKey(column)) cvCh else mCv
            return cv?.getAsString(column)
        }

        open fun getAsInt(column: String): Int? {
            val cvCh = mCvChanged
            val cv = if (cvCh != null && cvCh.containsKey(column)) cvCh else mCv
            return cv?.getAsInteger(column)
        }

        open fun getAsFloat(column: String): Float? {
            val cvCh = mCvChanged
            val cv = if (cvCh != null && cvCh.containsKey(column)) cvCh else mCv
            return cv?.getAsFloat(column)
        }

        open fun getAsDouble(column: String): Double? {
            val cvCh = mCvChanged
            val cv = if (cvCh != null && cvCh.containsKey(column)) cvCh else mCv
            return cv?.getAsDouble(column)
        }

        open fun getAsBoolean(column: String): Boolean? {
            val cvCh = mCvChanged
            val cv = if (cvCh != null && cvCh.containsKey(column)) cvCh else mCv
            return cv?.getAsBoolean(column)
        }

        open fun getObject(column: String): Any? {
            val cvCh = mCvChanged
            val cv = if (cvCh != null && cvCh.containsKey(column)) cvCh else mCv
            return cv?.get(column)
        }
        
	open fun isChanged(): Boolean
	{
		// Reads the field directly, so it neither allocates the edit map nor hits the read-only
		// check; it returns false when no edit map exists or it is empty.
		val cv = mCvChanged
		return (cv != null && cv.size() > 0)
	}

	/**
	 * True when at least one given column has an entry in the edit map, including an entry set to
	 * null; because it goes through getChangedContentValues, it throws on a read-only object and
	 * leaves an empty edit map behind if none existed.
	 */
	open fun hasChangedAnyOf( vararg keys: String ) = getChangedContentValues().keySet().any{ it in keys }

	open fun put( column: String, value: String? )
	{
		val cv = getChangedContentValues()
		// A null is stored with putNull rather than skipped, so the column is recorded as changed
		// to NULL and later reads return null instead of the loaded value; the overloads below
		// follow the same rule.
		if (value == null) {
			cv.putNull( column )
		} else {
			cv.put( column, value )
		}
	}

	open fun put( column: String, value: Boolean? )
	{
		val cv = getChangedContentValues()
		if (value == null) {
			cv.putNull( column )
		} else {
			cv.put( column, value )
		}
	}

	open fun put( column: String, value: Int? )
	{
		val cv = getChangedContentValues()
		if (value == null) {
			cv.putNull( column )
		} else {
			cv.put( column, value )
		}
	}

        open fun put( column: String, value: Long? )
	{
		val cv = getChangedContentValues()
		if (value == null) {
			cv.putNull( column )
		} else {
			cv.put( column, value )
		}
	}

	open fun put( column: String, value: Double? )
	{
		val cv = getChangedContentValues()
		if (value == null) {
			cv.putNull( column )
		} else {
			cv.put( column, value )
		}
	}

	open fun put( column: String, value: SQLiteDateTime? )
	{
		// Stores the date as the string from toISOString, so it reads back through getAsString and
		// the SQLiteDateTime delegates; a null date goes through the String overload and becomes
		// putNull.
		put( column, value?.toISOString() )
	}

        // Lazy value that is recomputed whenever any of the dependent columns changes.
        inner class LazyOnImpl<T>(
                val dependents: Array<out String>,
                initializer: () -> T
        ) : Lazy<T>, ReadOnlyProperty<Any, T> {
                /**
                 * Can be replaced at any time; a new initializer is used only at the next
                 * recomputation.
                 */
                var initializer: () -> T = initializer
                /**
                 * Starts as the UNINITIALIZED_VALUE sentinel rather than null, so an initializer
                 * that returns null still counts as computed.
                 */
                @Volatile private var _value: Any? = UNINITIALIZED_VALUE
                /**
                 * String form of each dependent column, in the same order as dependents, taken
                 * right after the last computation; it is only assigned once _value has been
                 * computed.
                 */
                lateinit var capturedValues: Array<String?>

                override val value: T
                get() {
                        // The sentinel test comes before dependentsNotChanged, so the lateinit
                        // capturedValues is read only after a first computation. Example:
                        // dependents price and qty captured as 10 and 2; after put(qty, 3),
                        // getAsString gives 3, the check fails and the initializer runs again.
                        synchronized(this) {
                                // may be not necessary to synconize first test
                                if (_value === UNINITIALIZED_VALUE || !dependentsNotChanged()) {
                                        if (_value === UNINITIALIZED_VALUE || !dependentsNotChanged()) {
                                                _value = initializer()
                                                // The snapshot is taken after the initializer runs,
                                                // so edits the initializer makes to dependents
                                                // become part of the baseline; values are compared
                                                // through getAsString, so an Int 5 and a String 5
                                                // count as equal.
                                                capturedValues = Array(dependents.size) { this@DaoBase.getAsString(dependents[it]) }
                                        }
                                }
                                @Suppress("UNCHECKED_CAST")
                                return _value as T
                        }
                }

                /**
                 * thisRef is ignored; values always come from the enclosing DaoBase that created
                 * this object through lazyOn.
                 */
                override fun getValue(thisRef: Any, property: KProperty<*>): T {
                        return value
                }

                /**
                 * Returns false at the first dependent whose current string differs from its
                 * snapshot, a change from null included; with an empty dependents array it always
                 * returns true, so the value is computed only once.
                 */
                fun dependentsNotChanged(): Boolean
                {
                        for (i in dependents.indices) {
                                if (capturedValues[i] != getAsString(dependents[i])) {
                                        return false
                                }
                        }

                        return true
                }

                /**
                 * Stays true after the first computation even when dependents have since changed;
                 * only reading value triggers a recomputation.
                 */
                override fun isInitialized(): Boolean = _value !== UNINITIALIZED_VALUE

                /**
                 * Reads value, so printing an initialized instance can recompute it if dependents
                 * changed.
                 */
                override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."
        }

        fun <T> lazyOn(dependents: Array<out String>, initializer: () -> T): LazyOnImpl<T> =
                LazyOnImpl(dependents, initializer)

        /**
         * Called by getChangedContentValues, so when mfReadOnly is set every put and every
         * delegate setter fails with this exception.
         */
        fun checkReadOnly()
	{
		if (mfReadOnly) throw MAgentException("DaoBase", "Is read only")
	}

        /**
         * Maps the property to the column named by propertyName under the owning object's lock; a
         * missing or null column reads as an empty string.
         */
        open class StringDelegate: ReadWriteProperty<DaoBase, String>
        {
                override fun getValue(thisRef: DaoBase, property: KProperty<*>): String
                        = synchronized(thisRef) {
                                val column = propertyName(property)
                                return thisRef.getActualContentValuesFor(column).getAsString(column) ?: ""
                        }

                override fun setValue(thisRef: DaoBase, property: KProperty<*>, value: String)
                        = synchronized(thisRef) {
                                thisRef.put(propertyName(property), value)
                        }
        }

        open class StringDelegateDef(val def: () -> String): ReadWriteProperty<DaoBase, String>
        {
                constructor(strDef: String): this({ strDef })

                /**
                 * Cached on the first null read, so def runs at most once per delegate instance.
                 */
                var defVal: String?   = null

                @Suppress("CAST_NEVER_SUCCEEDS")
                override fun getValue(thisRef: DaoBase, property: KProperty<*>): String
                        = synchronized(thisRef) {
                                val column = propertyName(property)
                                var value: String? = thisRef.getActualContentValuesFor(column).getAsString(column)
                                // When the column is absent or null, the default is written into
                                // the edit map, so the read itself marks the object changed and,
                                // on a read-only object, throws from getChangedContentValues.
                                if (value == null) {
                                        if (defVal == null) defVal = def()
                                        value = this.defVal
                                        thisRef.getChangedContentValues().put( column, value )
                                }

                                return value as String
                        }

                override fun setValue(thisRef: DaoBase, property: KProperty<*>, value: String)
                        = synchronized(thisRef) {
                                thisRef.put(propertyName(property), value)
                        }
        }

        class StringNullDelegate: ReadWriteProperty<DaoBase, String?>
        {
                override fun getValue(thisRef: DaoBase, property: KProperty<*>): String?
                        = synchronized(thisRef) {
                                val column = propertyName(property)
                                return thisRef.getActualContentValuesFor(column).getAsString(column)
                        }

                override fun setValue(thisRef: DaoBase, property: KProperty<*>, value: String?)
                        = synchronized(thisRef) {
                                thisRef.put(propertyName(property), value)
                        }
        }

        /**
         * Never touches the row: every read returns defValue and every write is dropped.
         */
        open class NullDelegate<T: Any>( val defValue: T): ReadWriteProperty<DaoBase, T>
        {
                override fun getValue(thisRef: DaoBase, property: KProperty<*>): T
                        = synchronized(thisRef) {
                                return defValue
                        }

                override fun setValue(thisRef: DaoBase, property: KProperty<*>, value: T)
                        = synchronized(thisRef) {
                        }
        }

        class BooleanDelegate: ReadWriteProperty<DaoBase, Boolean>
        {
                /**
                 * A missing or null column reads as false; IntDelegate and LongDelegate below use
                 * 0 the same way.
                 */
                override fun getValue(thisRef: DaoBase, property: KProperty<*>): Boolean
                        = synchronized(thisRef) {
                                val column = propertyName(property)
                                return thisRef.getActualContentValuesFor(column).getAsBoolean(column) ?: false
                        }

                override fun setValue(thisRef: DaoBase, property: KProperty<*>, value: Boolean)
                        = synchronized(thisRef) {
                                thisRef.put(propertyName(property), value)
                        }
        }

        /**
         * The nullable variants return null for a missing column and store a null with putNull, so
         * setting null records the column as changed.
         */
        class BooleanNullDelegate: ReadWriteProperty<DaoBase, Boolean?>
        {
                override fun getValue(thisRef: DaoBase, property: KProperty<*>): Boolean?
                        = synchronized(thisRef) {
                                val column = propertyName(property)
                                return thisRef.getActualContentValuesFor(column).getAsBoolean(column)
                        }

                override fun setValue(thisRef: DaoBase, property: KProperty<*>, value: Boolean?)
                        = synchronized(thisRef) {
                                thisRef.put(propertyName(property), value)
                        }
        }

        class IntDelegate: ReadWriteProperty<DaoBase, Int>
        {
                override fun getValue(thisRef: DaoBase, property: KProperty<*>): Int
                        = synchronized(thisRef) {
                                val column = propertyName(property)
                                return thisRef.getActualContentValuesFor(column).getAsInteger(column) ?: 0
                        }

                override fun setValue(thisRef: DaoBase, property: KProperty<*>, value: Int)
                        = synchronized(thisRef) {
                                thisRef.put(propertyName(property), value)
                        }
        }

        class IntNullDelegate: ReadWriteProperty<DaoBase, Int?> {
                override fun getValue(thisRef: DaoBase, property: KProperty<*>): Int? {
                        synchronized(thisRef) {
                                val column = propertyName(property)
                                return thisRef.getActualContentValuesFor(column).getAsInteger(column)
                        }
                }

                override fun setValue(thisRef: DaoBase, property: KProperty<*>, value: Int?) {
                        synchronized(thisRef) {
                                thisRef.put(propertyName(property), value)
                        }
                }
        }

        class LongDelegate: ReadWriteProperty<DaoBase, Long>
        {
                override fun getValue(thisRef: DaoBase, property: KProperty<*>): Long
                        = synchronized(thisRef) {
                                val column = propertyName(property)
                                return thisRef.getActualContentValuesFor(column).getAsLong(column) ?: 0
                        }

                override fun setValue(thisRef: DaoBase, property: KProperty<*>, value: Long)
                        = synchronized(thisRef) {
                                thisRef.put(propertyName(property), value)
                        }
        }

        class LongNullDelegate: ReadWriteProperty<DaoBase, Long?>
        {
                override fun getValue(thisRef: DaoBase, property: KProperty<*>): Long?
                        = synchronized(thisRef) {
                                val column = propertyName(property)
                                return thisRef.getActualContentValuesFor(column).getAsLong(column)
                        }

                override fun setValue(thisRef: DaoBase, property: KProperty<*>, value: Long?)
                        = synchronized(thisRef) {
                                thisRef.put(propertyName(property), value)
                        }
        }

        class DoubleDelegate: ReadWriteProperty<DaoBase, Double>
        {
                override fun getValue(thisRef: DaoBase, property: KProperty<*>): Double
                        = synchronized(thisRef) {
                                val column = propertyName(property)
                                val cv = thisRef.getActualContentValuesFor(column)
                                val value = cv[column]

                                return if ((value is String) && value.contains(',')) {
                                        value.replace( ',', '.' ).toDoubleOrNull()
                                } else {
                                        cv.getAsDouble(column)
                                } ?: 0.0
                        }

                override fun setValue(thisRef: DaoBase, property: KProperty<*>, value: Double)
                        = synchronized(thisRef) {
                                thisRef.put(propertyName(property), value)
                        }
        }

        class DoubleNullDelegate: ReadWriteProperty<DaoBase, Double?>
        {
                override fun getValue(thisRef: DaoBase, property: KProperty<*>): Double?
                        = synchronized(thisRef) {
                                val column = propertyName(property)
                                val cv = thisRef.getActualContentValuesFor(column)
                                val value = cv[column]

                                // Same comma handling as DoubleDelegate, but an absent or
                                // unparseable value stays null instead of 0.0.
                                return if ((value is String) && value.contains(',')) {
                                        value.replace( ',', '.' ).toDoubleOrNull()
                                } else {
                                        cv.getAsDouble(column)
                                }
                        }

                override fun setValue(thisRef: DaoBase, property: KProperty<*>, value: Double?)
                        = synchronized(thisRef) {
                                thisRef.put(propertyName(property), value)
                        }
        }

        open class DoubleDelegateIfNull( val block: DaoBase.() -> Double?): ReadWriteProperty<DaoBase, Double>
        {
                override fun getValue(thisRef: DaoBase, property: KProperty<*>): Double
                        = synchronized(thisRef) {
                                val column = propertyName(property)
                                var value: Double? = thisRef.getActualContentValuesFor(column).getAsDouble(column)
                                // Only when the column is absent or null is the block run against
                                // the owning object; a non-null result is stored in the edit map,
                                // so later reads use it without running the block again.
                                if (value == null) {
                                        value = thisRef.block()
                                        if (value != null) {
                                                thisRef.put(column, value)
                                        } else {
                                                // A null block result leads to a second lookup,
                                                // which picks up a value the block may have put into
                                                // the row itself.
                                                value = thisRef.getActualContentValuesFor(column).getAsDouble(column)
                                        }
                                }
                                // Still null: the exception is thrown when currentActivity yields
                                // no activity, otherwise it is passed to that activity's error
                                // handler and the getter returns 0.0.
                                if (value == null) {
                                        val ex = NullPointerException("could not get value for (" + thisRef + "." + column)
                                        val activity = ActivityFragmentHost.currentActivity.get()
                                        if (activity == null) { throw ex } else { activity.error(ex) }
                                }

                                return value ?: 0.0
                        }

                override fun setValue(thisRef: DaoBase, property: KProperty<*>, value: Double)
                        = synchronized(thisRef) {
                                thisRef.put(propertyName(property), value)
                        }
        }

        class SQLiteDateTimeDelegate: ReadWriteProperty<DaoBase, SQLiteDateTime>
        {
                override fun getValue(thisRef: DaoBase, property: KProperty<*>): SQLiteDateTime
                        = synchronized(thisRef) {
                                val column = propertyName(property)
                                // A missing column passes null to the SQLiteDateTime constructor;
                                // the stored string is parsed on every read, and no object is
                                // cached.
                                return SQLiteDateTime(thisRef.getActualContentValuesFor(column).getAsString(column))
                        }

                override fun setValue(thisRef: DaoBase, property: KProperty<*>, value: SQLiteDateTime)
                        = synchronized(thisRef) {
                                thisRef.put(propertyName(property), value.toISOString())
                        }
        }

        class SQLiteDateTimeNullDelegate: ReadWriteProperty<DaoBase, SQLiteDateTime?>
        {
                override fun getValue(thisRef: DaoBase, property: KProperty<*>): SQLiteDateTime?
                        = synchronized(thisRef) {
                                val column = propertyName(property)
                                val str = thisRef.getActualContentValuesFor(column).getAsString(column)
                                if (str == null) return null

                                return SQLiteDateTime(str)
                        }

                override fun setValue(thisRef: DaoBase, property: KProperty<*>, value: SQLiteDateTime?)
                        = synchronized(thisRef) {
                                // Unlike the other nullable delegates, setting null leaves the
                                // column and the edit map unchanged.
                                if (value != null) thisRef.put(propertyName(property), value)
                        }
        }

        class SQLiteDateNullDelegate: ReadWriteProperty<DaoBase, SQLiteDateTime?>
        {
                override fun getValue(thisRef: DaoBase, property: KProperty<*>): SQLiteDateTime?
                        = synchronized(thisRef) {
                                val column = propertyName(property)
                                val str = thisRef.getActualContentValuesFor(column).getAsString(column)
                                if (str == null) return null

                                val dt = SQLiteDateTime(str)
                                // Every date read from this delegate is marked with isTimeValid
                                // false.
                                dt.isTimeValid = false
                                return dt
                        }

                override fun setValue(thisRef: DaoBase, property: KProperty<*>, value: SQLiteDateTime?)
                        = synchronized(thisRef) {
                                if (value != null) {
                                        // The caller's object itself is modified before it is
                                        // stored through put, which writes the toISOString form.
                                        value.isTimeValid = false
                                        thisRef.put(propertyName(property), value)
                                }
                        }
        }

        // Loads the referenced DAO by the id stored in the column; reloads when the id changes.
        open class DaoDelegate<DAO: DaoBase?>(val column: String,
                                                        val init: (ID: String) -> DAO):
                ReadOnlyProperty<DaoBase, DAO>
        {
                /**
                 * Reflects the cached DAO, not the column: it is true before the first getValue
                 * and afterwards does not see column changes until getValue runs again.
                 */
                val isNull: Boolean get() = (value == null)

                override fun getValue(thisRef: DaoBase, property: KProperty<*>): DAO
                {
                        val currId = thisRef.getAsString(column)
                        // Reloads when the id differs from the cached key or nothing is cached
                        // yet; for example, key 12 with the column now holding 17 calls init with
                        // 17. When the column holds null, the previous cached DAO, or null, is
                        // returned unchanged.
                        if (currId != null && (value == null || key != currId)) {
                                value = init(currId)
                                key = currId
                        }

                        @Suppress("UNCHECKED_CAST")
                        return value as DAO
                }

                /**
                 * Cache held per delegate instance: the last loaded DAO and the id it was loaded
                 * for.
                 */
                private var value: DAO? = null
                private var key: String?  = null
        }

        companion object
        {
                // Sentinel compared by identity in LazyOnImpl, kept distinct from null so a
                // computed null can be cached.
                @Suppress("UNUSED_EXPRESSION")
                object UNINITIALIZED_VALUE
        }

        /**
         * When true, puts, delegate setters, hasChangedAnyOf and StringDelegateDef's default fill
         * throw through checkReadOnly; plain reads and isChanged still work.
         */
        @JvmField var mfReadOnly = false
}
