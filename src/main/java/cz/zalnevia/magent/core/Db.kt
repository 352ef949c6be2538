/*
 * Holds the app's one SQLite connection and the helpers the rest of the code uses to read and
 * write through it. getDb asks the app to open the database when no connection is held; open
 * retries up to ten times, then builds Metadata, app tables, a structure check and sync triggers
 * in that order. Reads go through getCursor, which expands date placeholders, passes the query and
 * args through ArgsNotNull and returns a cursor already on its first row, or null. Writes go
 * through insert, update and delete, which fill audit columns that Metadata reports for the table,
 * run on the writer and raise mVersion. The current agenda lives in preferences and supplies the
 * AID and UID values written to rows and the SQL fragments from emitAid and emitAidList.
 */
package cz.zalnevia.magent.core

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle

import cz.zalnevia.magent.Config
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isAllNotNull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.isAnyOf
import cz.zalnevia.magent.getStringNotNull
import cz.zalnevia.magent.getIntNotNull
import cz.zalnevia.magent.getLongNotNull
import cz.zalnevia.magent.getDouble
import cz.zalnevia.magent.getObject
import cz.zalnevia.magent.getBoolean
import cz.zalnevia.magent.extensions.prepareDescriptor
import cz.zalnevia.magent.currency.DaoCurrencyRate
import cz.zalnevia.magent.extensions.StringBuilder256
import cz.zalnevia.magent.extensions.plus
import cz.zalnevia.magent.settings.GlobalPreferenceValue
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.sql.SQLiteSync
import cz.zalnevia.magent.sql.execOnWriterWithTransaction
import cz.zalnevia.magent.sql.runBlockingOnWriter
import cz.zalnevia.magent.user.DaoUser
import cz.zalnevia.magent.user.UserTypePreferenceValue
import cz.zalnevia.magent.user.eUserType

import java.text.Collator
import java.util.Locale
import java.util.Random
import java.util.UUID

object Db {

  /**
   * The live connection. Set by open and cleared by close; a null here makes the next getDb open
   * the database again.
   */
  var mDb: SQLiteDatabase? = null
  /**
   * Throws NullPointerException when mDb is still null, so getDb fails loudly if opening did not
   * produce a connection.
   */
  private val mDb_ get() = mDb!!

  /**
   * Opens on first use. There is no locking here, so callers on different threads can both see
   * null and both ask for an open.
   */
  @JvmStatic fun getDb(): SQLiteDatabase {
    if (mDb == null) {
      MAgentApp.nop()
      MAgentApp.inst.openDatabase()
    }
    return mDb_
  }

  val db: SQLiteDatabase
    @JvmName("db") get() = getDb()

  val isReady get() = (mDb != null)

  const val Name    =  "Name"
  const val ID      =  "id"
  const val ROWID   =  "ROWID"    //id inherent for table
  const val DC      =  "DC"
  const val DM      =  "DM"

  const val _ID   =  "_id"        //id for usage with CursorAdapters
  const val _ID_DETAIL = "_id_detail"
  const val _ID_CHECKED = "_id_checked"
  const val SQLID = "sqlite_rowid"
  const val SqlidDetail = "sqlidDetail"
  const val SYNCSTAT = "SYNCSTAT"

  const val AID     =  "AID"
  const val UID     =  "UID"
  const val UIDC    =  "UIDC"
  const val ROWSTAT = "ROWSTAT"

  /**
   * The formats carry their own single quotes so replaceDateTimeFmt can paste them into SQL as
   * string literals, e.g. strftime($DATEFMT$, DC).
   */
  const val DATEFMT       =  "'%d.%m.%Y'"
  const val TIMEFMT       =  "'%H:%M:%S'"
  const val DATETIMEFMT   =  "'%d.%m.%Y %H:%M:%S'"
  const val MONTHYEARFMT  =  "'%m.%Y'"

  /**
   * Counter raised by every insert, update and delete and by incVersion; requery relies on it to
   * mark data loaded earlier as obsolete.
   */
  var mVersion = 0
  var mSqliteVersion: String? = null

  @JvmStatic fun createGuid(): String = UUID.randomUUID().toString()

  /**
   * Admins get the row's AID prepended to a displayed value, e.g. for table t the text "t.AID||'
   * '||" goes before the column expression; other user types get an empty prefix.
   */
  fun emitAid(tn: String) =
    if ((eUserType.Admin == this.userType)) "$tn.AID||' '||" else ""

  /**
   * A Su user sees every agenda through the always-true "(1=1)"; everyone else is limited to the
   * AIDs in aidList, which already holds its parentheses, e.g. "t.AID in ('A1','A2')".
   */
  fun emitAidList(tn: String) =
    if (eUserType.Su == userType) "(1=1)" else "$tn.AID in $aidList"

  //-------------------------------
  //Aktualni agenda
  //-------------------------------
  @JvmStatic var aid: String by GlobalPreferenceValue("Aid", "ROOT")

  /**
   * Stored in preferences like aid; insert and update write it into UID and UIDC columns.
   */
  @JvmStatic var uid: String by GlobalPreferenceValue("Uid", "ROOT")

  /**
   * Falls back to the uid in setAgenda when no cost center is given.
   */
  @JvmStatic var idcc: String by GlobalPreferenceValue("Ccenter", "ROOT")

  /**
   * An SQL list with parentheses, pasted as it stands into emitAidList; the default "('*')"
   * matches only an AID that is literally '*'.
   */
  @JvmStatic var aidList: String by GlobalPreferenceValue("AidList", "('*')")

  @JvmStatic var userType: eUserType by UserTypePreferenceValue("UserType", eUserType.Su)

  /**
   * The "ROOT" defaults mean nobody has set the agenda yet, so an agenda counts as valid only
   * after setAgenda stores real values and the user is found through DaoUser.
   */
  fun isValidAgenda(): Boolean = isAllNotNull(aid, uid) && aid != "ROOT" && uid != "ROOT" && DaoUser.forUserUID(uid) != null

  fun open(ctx: Context, name: String) {

    try {
      var db: SQLiteDatabase? = null
      // Each attempt reopens from scratch; the close at the top releases the connection left from
      // a failed try.
      for (retry in 0..9) {
        db?.close()
        db = ctx.openOrCreateDatabase(name, Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null)
        db.setLocale(Locale("cz_CZ"))

        try {
          with(db) {
            // mDb is published before the indexes are built, so code reached from createIndexes
            // that calls getDb gets this connection instead of opening another.
            mDb = this
            IndexBuilder.createIndexes(this, Config.mIndexes)
          }
        } catch (e: Exception) {
          //Not successfully... try again
          db?.close()
          // Clearing mDb and db on failure means that if all ten attempts fail, db is null after
          // the loop and none of the setup below runs.
          mDb = null
          db = null
          MAgentApp.nop()
          continue
        }
        break
      }

      if (db != null) {
        // Setup runs in this order: SQLite version, Metadata, app tables, structure check, then
        // triggers. Each of the three writer steps has its own transaction. insert and update
        // depend on Metadata to decide which columns to fill.
        mDb = db
        mSqliteVersion = fetchString("select sqlite_version()")
        Metadata.build(db)
        execOnWriterWithTransaction {
          Config.createAppTables(db)
        }
        execOnWriterWithTransaction {
          Config.checkDatabaseStructure()
        }
        execOnWriterWithTransaction {
          SQLiteSync.createTriggers(db)
        }
      }
    }
    catch (e: Exception) {
      // Failures in the setup are only logged; mDb stays set, so the app keeps running on a
      // database that may be only partly prepared.
      LOG.e(this::class.java, e)
    }
  }

  fun execPragma(pragma: String) {
    getDb().rawQuery(pragma, arrayOf<String>()).close()
  }

  fun close() {
    // Clearing mDb afterwards makes the next getDb open the database again.
    if (mDb != null) {
      flushWAL("Db.close")
      mDb?.close()
      mDb = null
    }
  }

  fun flushWAL(context: String) {
  }

  /**
   * Stores the agenda in preferences and then starts fetching currency rates. A null cost center
   * falls back to userUid, and a null user type becomes Su, which sees every agenda.
   */
  fun setAgenda(userAid: String, userUid: String, userIDCCenter: String?, _aidList: String, _userType: eUserType?) {
    this.aid      = userAid
    this.uid      = userUid
    this.idcc     = ifnull(userIDCCenter, userUid)
    this.aidList  = _aidList
    this.userType = _userType ?: eUserType.Su

    DaoCurrencyRate.startFetchRates()
  }

  @JvmStatic fun equalsObjects(o1: Any?, o2: Any?): Boolean =
    compareObjects(o1, o2) == 0

  /**
   * Nulls sort first: compareObjects(null, "a") is -1. Strings compare with localCollator, so the
   * order follows the device locale. Numbers compare only against the same boxed type: an Int and
   * a Long, or any other pair, throw IllegalArgumentException.
   */
  @JvmStatic fun compareObjects(o1: Any?, o2: Any?): Int {
    return if (o1 == null && o2 == null)
      0
    else if (o1 == null)
      -1 //o1 is lower
    else if (o2 == null)
      1
    else if ((o1 is String) && (o2 is String))
      localCollator.compare(o1, o2)
    else if ((o1 is Int) && (o2 is Int))
      o1 - o2
    else if ((o1 is Long) && (o2 is Long))
      o1.compareTo(o2)
    else if ((o1 is Float) && (o2 is Float))
      o1.compareTo(o2)
    else if ((o1 is Double) && (o2 is Double))
      o1.compareTo(o2)
    else
      throw IllegalArgumentException()
  }

  /**
   * A var, so code that needs a different ordering can replace it; compareObjects and seekCursorTo
   * use whatever is set here.
   */
  var localCollator: Collator = Collator.getInstance(Locale.getDefault())

  /**
   * Each null passes through ifnull before it is added, so null entries never make the sum null.
   */
  fun sum(vararg values: Double?) = values.sumOf {
    ifnull(it).toDouble()
  }
  /**
   * Gives null only when both sides are null. With one null, that side is replaced through ifnull
   * before adding; subtract behaves the same way.
   */
  @JvmStatic fun add           (d1: Double?, d2: Double?) = if ((d1 == null) && (d2 == null)) null else (ifnull(d1) + ifnull(
    d2
  ))
  @JvmStatic fun subtract      (d1: Double?, d2: Double?) = if ((d1 == null) && (d2 == null)) null else (ifnull(d1) - ifnull(
    d2
  ))
  /**
   * Never null, unlike add and subtract; each missing factor is replaced through ifnull.
   */
  @JvmStatic fun multiply      (d1: Double?, d2: Double?) = (ifnull(d1) * ifnull(d2))

  /**
   * None of the four placeholders occurs inside another one (for example, "$DATETIMEFMT$" does not
   * contain "$DATEFMT$"), so the order of the replacements does not change the result.
   */
  @JvmStatic fun replaceDateTimeFmt(str: String): String {
    var aux = str
    if (aux.contains("\$DATEFMT\$"))
      aux = aux.replace("\$DATEFMT\$", DATEFMT)
    if (aux.contains("\$TIMEFMT\$"))
      aux = aux.replace("\$TIMEFMT\$", TIMEFMT)
    if (aux.contains("\$DATETIMEFMT\$"))
      aux = aux.replace("\$DATETIMEFMT\$", DATETIMEFMT)
    if (aux.contains("\$MONTHYEARFMT\$"))
      aux = aux.replace("\$MONTHYEARFMT\$", MONTHYEARFMT)
    return aux
  }

  fun getRandomValuesFromQuery(query: String, vararg fields: String): ContentValues? {

    // getCursor returns null for an empty result, so count is at least 1 here and nextInt(count)
    // cannot throw.
    getCursor(query)?.use { cursor ->
      val count = cursor.count

      // move is relative, and getCursor leaves the cursor on row 0, so the offset is the target
      // row. With count 5 and nextInt giving 3, the cursor lands on row 3.
      if (cursor.move(Random().nextInt(count))) {
        val values = ContentValues()

        for (f in fields)
          // Each field is read by column name, so every requested field must appear in the query's
          // select list.
          values.put(f, cursor.getString(f))

        return values
      }
    }
    return null
  }

  fun fetchStringSet(sql: String, vararg args: String): String? {
    // Builds an SQL IN list from the first column, e.g. rows O'Neil and X give ('O''Neil','X').
    // The doubled quote keeps the value a valid literal. Returns null when there are no rows.
    getCursor(sql, *args)?.use { cursor: Cursor ->

      val strb = StringBuilder256("(")

      // The loop reads before it moves, because getCursor already stands on the first row; the
      // comma goes in only after moveToNext confirms another row.
      do {
        strb.append("'")
        strb.append(cursor.getString(0).replace("'", "''"))
        strb.append("'")
        if (!cursor.moveToNext())
          break
        strb.append(',')
      } while (true)

      cursor.close()

      strb.append(")")
      return strb.toString()
    }
    return null
  }

  fun fetchParentSetRecursive(table: String, idUnit: String, idField: String, arg: String?): String {

    // Returns "()" when arg.isnull holds, rather than null, so the result can always follow "in".
    if (arg.isnull) {
      return "()"
    }

    var id = arg

    // At most seven lookups follow the first id, so the list holds at most eight ids.
    val maxRecursion = 7
    val list = ArrayList<String>(maxRecursion)

    //append first item
    val strb = StringBuilder256("('$id'")
    list.add(id!!)

    //recursive append another items
    for (j in 0..maxRecursion - 1) {
      // table, idUnit and idField go into the SQL as text; only the id is bound as an argument.
      val linked = fetchString("select $idUnit from $table where $idField=?", id!!)
      // The search stops at a missing link or at an id already listed. For a cycle where A links
      // to B and B links back to A, the result is "('A','B')".
      if (linked.isnull || list.contains(linked))
        break

      list.add(linked!!)
      // The plus extension is used for its effect on strb; its return value is not kept.
      strb + ",'$linked'"

      id = linked
    }

    strb + ")"
    return strb.toString()
  }

  @JvmStatic fun fetchStringNotNull(sql: String, vararg args: String?): String {
    return ifnull(fetchString(sql, *args))
  }

  fun fetchStringOrThrow(sql: String, vararg args: String?): String {
    return fetchString(sql, *args)!!
  }

  /**
   * A first column named "money2" comes back as formatted money text, e.g. "select total as money2
   * from ..."; any other column comes back as its raw string. The result is null when there is no
   * row.
   */
  @JvmStatic fun fetchString(sql: String, vararg args: String?): String? {
    getCursor(sql, *args)?.use { cursor ->
      val result = when (cursor.getColumnName(0)) {
        "money2"  -> Utils.formatMoneyUI(cursor.getDouble(0))
        else      -> cursor.getString(0)
      }
      cursor.close()
      return result
    }
    return null
  }

  @JvmStatic fun fetchIntNotNull(sql: String, vararg args: String?): Int {
    return ifnull(fetchInt(sql, *args))
  }

  /**
   * The OrThrow variants turn a missing row or SQL NULL into a NullPointerException; the NotNull
   * variants replace it through ifnull.
   */
  fun fetchIntOrThrow(sql: String, vararg args: String?): Int {
    return fetchInt(sql, *args)!!
  }

  /**
   * The result is null both when there is no row and when the first column is SQL NULL; the type
   * check keeps a NULL from being read back as 0.
   */
  @JvmStatic fun fetchInt(sql: String, vararg args: String?): Int? {
    var result: Int? = null
    getCursor(sql, *args)?.use { cursor ->
      if (cursor.moveToFirst()) {
        val colType = cursor.getType(0)
        if (colType != Cursor.FIELD_TYPE_NULL)
          result = cursor.getInt(0)
      }
      cursor.close()
    }
    return result
  }

  @JvmStatic fun fetchDoubleNotNull(sql: String, vararg args: String?): Double {
    return ifnull(fetchDouble(sql, *args))
  }

  fun fetchDoubleOrThrow(sql: String, vararg args: String?): Double {
    return fetchDouble(sql, *args)!!
  }

  /**
   * Follows the same rules as fetchInt: no row or a NULL first column gives null.
   */
  @JvmStatic fun fetchDouble(sql: String, vararg args: String?): Double? {
    var result: Double? = null
    getCursor(sql, *args)?.use { cursor ->
      if (cursor.moveToFirst()) {
        val colType = cursor.getType(0)
        if (colType != Cursor.FIELD_TYPE_NULL)
          result = cursor.getDouble(0)
      }
      cursor.close()
    }
    return result
  }

  @JvmStatic fun getCursor(sql: String, vararg args: String?): Cursor? {
    return getCursor(getDb(), sql, *args)
  }

  /**
   * Unlike getCursor, this returns the cursor before any move and also when it is empty, so the
   * caller positions it and must close it.
   */
  fun getCursorNotNull(sql: String, vararg args: String?): Cursor {
    val ann = ArgsNotNull(replaceDateTimeFmt(sql), args)
    return getDb().rawQuery(ifnull(ann.mQuery, "select "), ann.mArgs)
  }

  @JvmStatic fun getCursor(db: SQLiteDatabase, sql: String, vararg args: String?): Cursor? {
    val ann = ArgsNotNull(replaceDateTimeFmt(sql), args)
    // When ArgsNotNull gives no query, the literal "select " is run instead.
    val cursor = db.rawQuery(ifnull(ann.mQuery, "select "), ann.mArgs)
    // An empty result closes its cursor and gives null. Callers can therefore read row 0 without
    // moving, and each must close a non-null cursor.
    return if (cursor.moveToFirst()) {
      cursor
    }
    else {
      cursor.close()
      null
    }
  }

  //Prerequisity for whereClause is security!!!
  @JvmStatic
  fun update(table: String?, values: ContentValues, whereClause: String?, vararg whereArgs: String?): Int {

    // A table that has SYNCSTAT is always marked "C" on update, even when values already held
    // another status. UID and DM are filled only when the caller left them out.
    if (Metadata.existsColumn(SYNCSTAT, table!!))
      values.put(SYNCSTAT, "C")

    if (Metadata.existsColumn(UID, table)) {
      if (!values.containsKey(UID))
        values.put(UID, uid)
    }

    val updateDateModified = Metadata.existsColumn(DM, table)
    if (updateDateModified && !values.containsKey(DM)) {
      values.put(DM, SQLiteDateTime.nowDateTime.toISOString())
    }

    // The version goes up before the write, so it rises even when the update fails.
    mVersion++

    val result = runBlockingOnWriter {
      getDb().update(table, values, whereClause, whereArgs)
    }

    // Gives 0 when the writer reports a failure, the same as when no row matched.
    return result.getOrNull() ?: 0
  }

  @JvmStatic
  fun execSQL(sql: String) {
    runBlockingOnWriter {
      getDb().execSQL(sql)
    }
  }

  @JvmStatic
  fun execSQL(sql: String, vararg args: Any?) {
    runBlockingOnWriter {
      getDb().execSQL(sql, args)
    }
  }

  @JvmStatic
  fun insert(table: String, nullColumnHack: String?, values: ContentValues): Long {

    // Each missing audit column that the table has is filled in: ROWID with a new random UUID, AID
    // with the current agenda, UID and UIDC with the current user. A value the caller set is never
    // replaced.
    if (Metadata.existsColumn(ROWID, table)) {
      if (!values.containsKey(ROWID))
        values.put(ROWID, createGuid())
    }

    if (Metadata.existsColumn(AID, table)) {
      if (!values.containsKey(AID)) {
        values.put(AID, aid)
      }
    }

    if (Metadata.existsColumn(UID, table)) {
      if (!values.containsKey(UID))
        values.put(UID, uid)
    }

    if (Metadata.existsColumn(UIDC, table)) {
      if (!values.containsKey(UIDC))
        values.put(UIDC, uid)
    }

    // One timestamp serves both columns, so a new row starts with DC equal to DM.
    val datetime = SQLiteDateTime.nowDateTime.toISOString()

    if (Metadata.existsColumn(DM, table)) {
      if (!values.containsKey(DM))
        values.put(DM, datetime)
    }

    if (Metadata.existsColumn(DC, table)) {
      if (!values.containsKey(DC))
        values.put(DC, datetime)
    }

    mVersion++

    val result = runBlockingOnWriter {
      getDb().insert(table, nullColumnHack, values)
    }

    // Gives 0 when the writer reports a failure; otherwise the value from SQLiteDatabase.insert,
    // which is -1 when the row could not be inserted.
    return result.getOrNull() ?: 0
  }

  @JvmStatic
  fun delete(table: String, whereClause: String?, vararg whereArgs: String?): Int {
    mVersion++

    val result = runBlockingOnWriter {
      // Delete fills no audit columns; whereArgs are bound as given.
      getDb().delete(table, whereClause, whereArgs)
    }

    return result.getOrNull() ?: 0
  }

  @JvmStatic
  fun incVersion(): Int {
    // Pre-increment, so the caller receives the value after the bump.
    return ++mVersion
  }

  @JvmStatic fun isDBFNull(value: String?): Boolean = cz.zalnevia.magent.isnull(value)
  @JvmStatic fun isDBFNull(value: Int?): Boolean = cz.zalnevia.magent.isnull(value)
  @JvmStatic fun isDBFNull(value: Long?): Boolean = cz.zalnevia.magent.isnull(value)
  @JvmStatic fun isDBFNull(value: Float?): Boolean = cz.zalnevia.magent.isnull(value)
  @JvmStatic fun isDBFNull(value: Double?): Boolean = cz.zalnevia.magent.isnull(value)

  @JvmStatic fun ifnull(vararg args: String?): String = cz.zalnevia.magent.ifnull(*args)
  @JvmStatic fun ifnull(vararg args: Int?): Int = cz.zalnevia.magent.ifnull(*args)
  @JvmStatic fun ifnull(vararg args: Long?): Long = cz.zalnevia.magent.ifnull(*args)
  @JvmStatic fun ifnull(vararg args: Double?): Double = cz.zalnevia.magent.ifnull(*args)
  @JvmStatic fun ifnull(vararg args: Float?): Float = cz.zalnevia.magent.ifnull(*args)
  @JvmStatic fun ifnull(vararg args: Boolean?): Boolean = cz.zalnevia.magent.ifnull(*args)

  @JvmStatic fun equals(o1: Any?, o2: Any?): Boolean = equalsObjects(o1, o2)

  @JvmStatic fun sqlidArgs(sqlid: Long) = EntityQuery.sqlidArgs(sqlid)

  @JvmStatic fun prepareDescriptor(descriptor: String?): ArrayList<Array<String>> = descriptor.prepareDescriptor()

  @JvmStatic fun getCursorString(cursor: Cursor, column: String): String? = cursor.getString(column)
  @JvmStatic fun getCursorStringNotNull(cursor: Cursor, column: String): String = cursor.getStringNotNull(column)
  @JvmStatic fun getCursorInt(cursor: Cursor, column: String): Int = cursor.getIntNotNull(column)
  @JvmStatic fun getCursorLong(cursor: Cursor, column: String): Long = cursor.getLongNotNull(column)
  @JvmStatic fun getCursorDouble(cursor: Cursor, column: String): Double? = cursor.getDouble(column)
  @JvmStatic fun getCursorObject(cursor: Cursor, column: String): Any? = cursor.getObject(column)
  @JvmStatic fun getCursorBoolean(cursor: Cursor, column: String): Boolean = cursor.getBoolean(column)
  @JvmStatic fun getCursorBoolean(cursor: Cursor, column: Int): Boolean = cursor.getBoolean(column)

  @JvmStatic fun fetchContentValues(sql: String, vararg args: String?): ContentValues? = EntityQuery.selectContentValues(sql, *args)

  /**
   * The first column of every row; an empty list when there are no rows.
   */
  @JvmStatic
  fun fetchStringArrayList(sql: String, vararg args: String?): ArrayList<String> {
    val list = ArrayList<String>()
    getCursor(sql, *args)?.use { cursor ->
      do {
        // A NULL value in the first column is stored after passing through ifnull, so the list
        // holds no nulls.
        list.add(ifnull(cursor.getString(0)))
      } while (cursor.moveToNext())
    }
    return list
  }

  /**
   * The first column of the first row read as a boolean ("1" or "true"); false when there is no
   * row.
   */
  @JvmStatic
  fun fetchBoolean(sql: String, vararg args: String?): Boolean = Str.getBoolean(fetchString(sql, *args))

  /**
   * Puts def under each of keys that cv does not hold yet or holds as null.
   */
  @JvmStatic
  fun initValues(cv: ContentValues, def: String?, vararg keys: String) {
    for (key in keys)
      // get returns null both for a missing key and for a key stored as null, so both are
      // overwritten.
      if (cv.get(key) == null)
        cv.put(key, def)
  }

  @JvmStatic
  fun fetchLongNotNull(sql: String, vararg args: String?): Long {
    var result: Long? = null
    getCursor(sql, *args)?.use { cursor ->
      if (!cursor.isNull(0))
        result = cursor.getLong(0)
    }
    return ifnull(result)
  }

  /**
   * The first row as a Bundle, or null when there is no row. The value types follow Metadata for
   * the table named after the first "from"; columns unknown to Metadata follow the cursor type.
   * NULL columns are left out.
   */
  @JvmStatic
  fun fetchBundle(sql: String, vararg args: String?): Bundle? {
    // Takes the first word after "from", e.g. "select a from Orders o join ..." gives Orders.
    // Columns from other joined tables are then looked up against that first table.
    val table = Regex("\\bfrom\\s+(\\w+)", RegexOption.IGNORE_CASE).find(sql)?.groupValues?.get(1)
    getCursor(sql, *args)?.use { cursor ->
      val bundle = Bundle()
      for (i in 0 until cursor.columnCount) {
        val name = cursor.getColumnName(i)
        val column = if (table != null) Metadata.getColumn(name, table) else null
        when (cursor.getType(i)) {
          Cursor.FIELD_TYPE_NULL -> {}
          Cursor.FIELD_TYPE_INTEGER, Cursor.FIELD_TYPE_FLOAT, Cursor.FIELD_TYPE_STRING -> when {
            column == null || column.mType.contains("char") ->
              when (cursor.getType(i)) {
                Cursor.FIELD_TYPE_INTEGER -> bundle.putLong(name, cursor.getLong(i))
                Cursor.FIELD_TYPE_FLOAT -> bundle.putDouble(name, cursor.getDouble(i))
                else -> bundle.putString(name, cursor.getString(i))
              }
            column.mType == Metadata.BIT -> bundle.putBoolean(name, Str.getBoolean(cursor.getString(i)))
            column.mType == Metadata.MONEY -> bundle.putDouble(name, cursor.getDouble(i))
            // For decimal or numeric columns: decimal(12,2) becomes a Double, numeric(9,0) an Int
            // because its length is under 10, and numeric(18,0) a Long.
            column.mType.isAnyOf(Metadata.DECIMAL, "numeric") ->
              if (column.mDecimal > 0) bundle.putDouble(name, cursor.getDouble(i))
              else if (column.mLength < 10) bundle.putInt(name, cursor.getInt(i))
              else bundle.putLong(name, cursor.getLong(i))
            column.mType.isAnyOf(Metadata.INT, Metadata.INTEGER, Metadata.BIGINT) -> bundle.putLong(name, cursor.getLong(i))
            else -> bundle.putString(name, cursor.getString(i))
          }
          else -> bundle.putByteArray(name, cursor.getBlob(i))
        }
      }
      return bundle
    }
    return null
  }

  /**
   * The first row as a Bundle with the types given in order by types ("string:double:boolean",
   * also "int" and "long"), or null when there is no row. NULL columns are left out.
   */
  @JvmStatic
  fun fetchBundleTyped(types: String, sql: String, vararg args: String?): Bundle? {
    getCursor(sql, *args)?.use { cursor ->
      return populateBundleTyped(cursor, types)
    }
    return null
  }

  @JvmStatic
  fun populateBundleTyped(cursor: Cursor, types: String): Bundle {
    val bundle = Bundle()
    // The types line up with columns by position. With "string:double" and three columns, the
    // third has no type and becomes a String.
    val typeList = types.split(':')
    for (i in 0 until cursor.columnCount) {
      if (cursor.isNull(i))
        continue
      val name = cursor.getColumnName(i)
      when (typeList.getOrNull(i)) {
        "double" -> bundle.putDouble(name, cursor.getDouble(i))
        "boolean" -> bundle.putBoolean(name, Str.getBoolean(cursor.getString(i)))
        "int" -> bundle.putInt(name, cursor.getInt(i))
        "long" -> bundle.putLong(name, cursor.getLong(i))
        else -> bundle.putString(name, cursor.getString(i))
      }
    }
    return bundle
  }

  /**
   * Null when the bundle holds no value under key.
   */
  @JvmStatic
  fun getBundleDouble(bundle: Bundle?, key: String): Double? =
    if (bundle != null && bundle.containsKey(key)) bundle.getDouble(key) else null

  /**
   * Moves cursor to the first row whose column col equals value and returns that position, or -1
   * when no row matches.
   */
  @JvmStatic
  fun seekCursorTo(cursor: Cursor, value: String?, col: Int): Int {
    if (col >= 0 && cursor.moveToFirst()) {
      do {
        // Comparing as strings routes through localCollator, so a match follows that collator's
        // rules rather than exact characters. When nothing matches, the cursor is left past its
        // last row.
        if (equalsObjects(cursor.getString(col), value))
          return cursor.position
      } while (cursor.moveToNext())
    }
    return -1
  }

  @JvmStatic
  fun inTrasaction(): Boolean = getDb().inTransaction()

  @JvmStatic
  fun beginTransaction() = getDb().beginTransaction()

  @JvmStatic
  fun setTransactionSuccessful() = getDb().setTransactionSuccessful()

  @JvmStatic
  fun endTransaction() = getDb().endTransaction()

  /**
   * Tells the screens that the data changed (after a document was deleted, closed or copied):
   * the database version goes up, so every data set loaded before counts as obsolete
   * (MATask.isObsolete) and reloads. The version is one for the whole database, so the table
   * (null for all) does not narrow it.
   */
  @JvmStatic
  fun requery(@Suppress("UNUSED_PARAMETER") table: String?) {
    incVersion()
  }

  /**
   * Expands the functions of a list query. $FIELD_EXISTS(table.column,text) becomes text when the
   * table has the column and nothing otherwise, so a query can use a column that older databases
   * lack; text runs to the matching parenthesis.
   */
  @JvmStatic
  fun processFunctions(query: String): String {
    val function = "\$FIELD_EXISTS("
    var sql = query
    // The search restarts from start after each replacement, so a function that the replacement
    // text moves into place is also expanded.
    var start = sql.indexOf(function)
    while (start >= 0) {
      val from = start + function.length
      // depth counts nested parentheses inside text. In $FIELD_EXISTS(T.b,coalesce(b,0)), the ")"
      // after 0 brings depth to 1 and only the final one closes the call.
      var depth = 1
      var end = from
      while (end < sql.length) {
        if (sql[end] == '(') depth++
        else if (sql[end] == ')' && --depth == 0) break
        end++
      }
      // An unclosed call stops all expansion and leaves the rest of the query unchanged.
      if (end >= sql.length) break
      val args = sql.substring(from, end)
      val comma = args.indexOf(',')
      val field = if (comma < 0) args else args.substring(0, comma)
      val dot = field.indexOf('.')
      val exists = dot > 0 && Metadata.existsColumn(field.substring(dot + 1).trim(), field.substring(0, dot).trim())
      // With T holding b, "select a $FIELD_EXISTS(T.b,,b) from T" becomes "select a ,b from T";
      // without b, the call disappears. A call with no comma is always removed.
      sql = sql.substring(0, start) + (if (exists && comma >= 0) args.substring(comma + 1) else "") + sql.substring(end + 1)
      start = sql.indexOf(function, start)
    }
    return sql
  }
}
