/*
 * Caches each SQLite table's column layout by parsing the CREATE statement text stored in
 * sqlite_master. build() clears the cache, reads every table's SQL, cuts out the outer column list
 * with getColumnDDL, splits it into single definitions with nextColumnDef, and turns each one into
 * a Column inside a Table through parseColumnDDL. Tables are keyed by lowercase name, so every
 * lookup ignores case. addDefinitionForTable and addDefinitionDdl add or replace one table without
 * a full rebuild. waitForReady polls the isReady flag that build sets.
 */
package cz.zalnevia.magent.core

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.coroutines.delay

/**
 * Metadata Table, Column
 */
object Metadata {
    /**
     * Keys are lowercase table names, and each parse replaces the whole entry rather than merging
     * into it.
     */
    var mTableDictionary = HashMap<String, Table>()

    /**
     * Stays false after build when sqlite_master returns no tables.
     */
    var isReady = false
    /**
     * Polls every 420 ms with no timeout and returns at once if the flag is already set.
     */
    suspend fun waitForReady() {
        while (!isReady)
            delay(420)
    }

    /**
     * True only when the table exists in sqlite_master and is also listed by Name in tblTables;
     * false when tblTables is not cached (the cursor stays null) or when the query throws.
     */
    fun existsMAgentTableInDatabase(db: SQLiteDatabase, tableName: String): Boolean {
        var c: Cursor? = null
        return try {
            // the query needs tblTables to exist
            if (existsTable("tblTables"))
                c = db.rawQuery("select count(*) from sqlite_master m\n" +
                        "inner join tblTables t on m.tbl_name=t.Name where m.type='table' AND m.tbl_name=?",
                    EntityQuery.getStringArray(tableName))
            c != null && c.moveToFirst() && c.getInt(0) > 0
        } catch (ex: Exception) {
            MAgentApp.nop()
            false
        } finally {
            c?.close()
        }
    }


    fun existsTables(vararg name: String): Boolean {
        for (tableName in name)
            if (!existsTable(tableName))
                return false
        return true
    }

    /**
     * Case-insensitive because the dictionary keys are stored lowercased.
     */
    fun existsTable(name: String) = mTableDictionary.containsKey(name.lowercase())
    fun existsColumn(name: String, inTable: String) = getColumn(name, inTable) != null

    fun getTable(name: String): Table? = mTableDictionary[name.lowercase()]

    fun getColumn(name: String, inTable: String): Column? = getTable(inTable)?.getColumn(name)

    //nalezne obsah kulatych zavorek pro deklaraci sloupcu bez vnoreni a odradkovani
    internal fun getColumnDDL(ddl: String): String? {
        val str = ddl
        val len = str.length
        var blockBegin = 0
        var bracketCount = 0
        // Returns the text between the first '(' and its matching ')', keeping nested brackets,
        // e.g. "CREATE TABLE t (a int, b decimal(10,2))" gives "a int, b decimal(10,2)"; returns
        // null when no outer pair closes.
        for (i in 0 until len) {
            when (str[i]) {
                '(' -> { bracketCount++; if (bracketCount == 1) blockBegin = i + 1 }
                ')' -> { --bracketCount; if (bracketCount == 0) return str.substring(blockBegin, i) }
            }
        }
        return null
    }

    //nalezne dalsi definici sloupce od urcene pozice az po carku mimo zavorky nebo do konce ddl
    internal fun nextColumnDef(columnDDL: String, start: Int): String? {
        val str = columnDDL
        val len = str.length
        var i = start
        // Returning null here is what ends the loop in parseColumnDDL.
        if (i >= len) return null
        if (i < len) {
            var brackets = 0
            // Commas inside brackets, as in decimal(10,2), do not split; the result excludes the
            // comma, or runs to the end of the text.
            while (true) {
                when (str[i]) {
                    '(' -> brackets++
                    ')' -> brackets--
                    ',' -> if (brackets == 0) return str.substring(start, i)
                }
                i++
                if (i >= len) break
            }
        }
        return str.substring(start)
    }

    internal fun parseColumnDDL(tableName: String, ddl: String) {
        val tbl = tableName.lowercase()
        val cel = Table()
        var pos = 0
        val strl = ddl
        var strlen: Int
        var str: String
        while (true) {
            // pos moves by the untrimmed length plus one to skip the comma: for "a int, b text"
            // the first definition "a int" sets pos to 6 and the next call yields " b text".
            str = nextColumnDef(strl, pos) ?: break
            // Strips characters <= ' ' from both ends, as String.trim does, before matching.
            val substring: String; var start: Int; val strLength = str.length; var end = strLength - 1; run { start = 0; var startFlag = true
                var end1Flag = true
                while (start <= end) {
                    val match = if (startFlag) str[start] <= ' ' else str[end] <= ' '

                    if (startFlag) {
                        if (!match)
                            startFlag = false
                        else
                            start++
                    } else {
                        if (!match)
                            break
                        else
                            end--
                    }
                }; substring = str.subSequence(start, end + 1).toString() }; strlen = str.length; pos += strlen + 1

            // Tries the most specific pattern first; c holds the index of the trailing-text group
            // (5, 4 or 3), or 0 when nothing matches. "price decimal(10,2) not null" matches Dec
            // with groups price, decimal, 10, 2, " not null".
            var m: Matcher = sColumnRegexDec.matcher(substring); var c=5
            var decimal: String?
            var length: String?
            while (true) {
                if (m.matches()) break
                m = sColumnRegexNum.matcher(substring); c=4
                if (m.matches()) break
                m = sColumnRegexPlain.matcher(substring); c=3
                if (m.matches()) break
                c=0
                break
            }

            // Definitions that match none of the patterns are skipped, as are table constraints.
            if (c < 3 || m.group(1).lowercase() in setOf("constraint", "primary", "foreign", "unique", "check")) continue

            decimal = if (c == 5) m.group(4) else null
            length = if (c >= 4) m.group(3) else null
            val type = m.group(2)
            val name = m.group(1)
            val col = m.group(c)
            // Despite its name, the flag is true when the trailing text contains "not null".
            val fNull = col != null && col.lowercase().contains("not null")
            if (name != null && type != null)
                cel.addColumn(name, Column(name, type, length, decimal, fNull))
        }
        // Stored even when no columns were parsed.
        mTableDictionary[tbl] = cel
    }

    fun build(db: SQLiteDatabase) {
        // Cleared first so that waitForReady callers wait while the dictionary is rebuilt.
        isReady = false
        mTableDictionary.clear()
        db.rawQuery("select m.tbl_name,m.sql from sqlite_master m where m.type='table'", null).let { c ->
            if (c.moveToFirst()) {
                do {
                    val tbl = c.getString(0)
                    val str = c.getString(1)
                    // Tables whose SQL has no bracketed column list are skipped.
                    getColumnDDL(str)?.also { parseColumnDDL(tbl, it) }
                } while (c.moveToNext())
                // Set only when the cursor returned at least one table.
                isReady = true
            }
            c.close()
        }
    }

    /**
     * Does nothing when sqlite_master has no row for the name.
     */
    fun addDefinitionForTable(name: String, db: SQLiteDatabase) {
        EntityQuery.from(db, "sqlite_master").where("type='table' and tbl_name=?", name).
            selectString("sql")
            ?. also { addDefinitionDdl(name, it) }
    }

    fun addDefinitionDdl(name: String, ddl: String) {
        getColumnDDL(ddl)?.also { parseColumnDDL(name, it) }
    }


    val sColumnRegexPlain: Pattern = Pattern.compile("(\\w+)\\s+(\\w+)(.*)") //1=column, 2=typ
    val sColumnRegexNum: Pattern = Pattern.compile("(\\w+)\\s+(\\w+)\\((\\d+)\\)(.*)") //1=column, 2=typ, 3=len
    val sColumnRegexDec: Pattern = Pattern.compile("(\\w+)\\s+(\\w+)\\((\\d+),(\\d+)\\)(.*)") //1=column, 2=typ, 3=prec, 4=dec

    // struktura definice jednoho sloupce
    class Column (
        var mName: String,
        var mType: String,
        var mLength: Int = 0,
        var mDecimal: Int = 0,
        var mfNotNull: Boolean = false)
    {
        // Numeric strings come from the regex digit groups. The type is compared exactly, so only
        // lowercase names get these fixed sizes, which override parsed values: "money" always ends
        // as length 10, decimal 3.
        constructor(name: String, type: String, length: String?, decimal: String?, fNotNull: Boolean)
                :this(name, type)
        {
            mfNotNull = fNotNull
            if (length != null)
                mLength = length.toInt()
            if (decimal != null)
                mDecimal = decimal.toInt()
            when (type) {
                BIGINT -> mLength = 13
                BIT ->  mLength = 3
                INT -> mLength = 13
                INTEGER -> mLength = 13
                MONEY -> { mLength = 10; mDecimal = 3 }
                "datetime" -> mLength = 19
                SMALLDATETIME -> mLength = 19
                UNIQUEIDENTIFIER -> mLength = 36
            }
        }
    }

    // struktura cache pro tabulky
    class Table : HashMap<String, Column>() {
        /**
         * Original-case names in declaration order, whereas the map keys are lowercased; a
         * repeated name is listed twice but the map keeps only the last Column.
         */
        val mColNames = arrayListOf<String>()
        fun addColumn(name: String, column: Column) {
            mColNames.add(name)
            put(name.lowercase(), column)
        }
        fun getColumn(name: String): Column? = get(name.lowercase())
        fun existsColumn(name: String): Boolean = getColumn(name) != null
        fun getColumnNames(): List<String> = mColNames
    }

    /**
     * These values are compared against the parsed type in the Column constructor.
     */
    const val BIGINT = "bigint"
    const val BIT = "bit"
    const val CHAR = "char"
    const val VARCHAR = "varchar"
    const val TEXT = "text"
    const val DECIMAL = "decimal"
    const val INTEGER = "integer"
    const val INT = "int"
    const val MONEY = "money"
    const val SMALLDATETIME = "smalldatetime"
    const val UNIQUEIDENTIFIER = "uniqueidentifier"
}
