/*
 * Maintains accent-free "_col_" shadow copies of searchable text columns and rewrites column names
 * to point at them. initCollation adds any missing shadow columns with indexes and rebuilds
 * Metadata if it added any. It then fills the shadows with accent-stripped source values and sets
 * LIKE case sensitivity. patchField only redirects to a shadow that Metadata reports, so Metadata
 * must be current first.
 */
package cz.zalnevia.magent.core

import android.app.ProgressDialog
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.runBlockingOnWriter
import java.text.Normalizer

object Collation {
  data class ColumnAliasTable(val column: String, val alias: String?, val table: String?)

  /**
   * The shadow of source column X is COL_PREFIX + X; buildCollationInfo strips the prefix to find
   * X.
   */
  const val COL_PREFIX = "_col_"

  /**
   * Only the part after the last '.' of each ';'-separated entry counts, so "Name;City" adds
   * _col_Name and _col_City. Returns false if Metadata lacks the table, and true only if an ALTER
   * succeeded; errors are logged, not thrown.
   */
  fun addCollationColummsInto(tableName: String, searchDescriptor: String): Boolean {
    val table = Metadata.getTable(tableName)
    if (table == null)
      return false
    var fCollationChanged = false
    for (predEn in searchDescriptor.split(";".toRegex())) {
      val spc = predEn.split("\\.".toRegex())
      val colName = COL_PREFIX + spc.last()
      val notExists = !table.existsColumn(colName)
      if (notExists) {
        val sqlAddColumn = "alter table $tableName add $colName text"
        try {
          Db.execSQL(sqlAddColumn)
          fCollationChanged = true
        } catch (e: Throwable) {
          LOG.e(this, e)
        }

        // The index is attempted even when the ALTER failed.
        val sqlAddIndex = "create index if not exists idx${tableName}_$colName on $tableName($colName)"
        try {
          Db.execSQL(sqlAddIndex)
        } catch (e: Throwable) {
          LOG.e(this, e)
        }
      }
    }
    return fCollationChanged
  }

  fun applyCollationTo(db: SQLiteDatabase, fNoCase: Boolean) {
    val sql = "PRAGMA case_sensitive_like = ${!fNoCase};"
    runBlockingOnWriter { db.execSQL(sql) }
  }

  /**
   * Only the first two dot segments count: "c.Name" gives column Name, alias c and table
   * aliasMap["c"], while a bare "Name" takes its table from the null key.
   */
  fun parseColumnName(columnName: String, aliasMap: Map<String?, String?>?): ColumnAliasTable {
    val spc = columnName.splitToSequence('.')
    val column = if (spc.count()>1) spc.elementAt(1) else spc.elementAt(0)
    val alias = if (spc.count()>1) spc.elementAt(0) else null
    val table = aliasMap?.get(alias)
    return ColumnAliasTable(column, alias, table)
  }

  fun existsCollationColumn(columnName: String, aliasMap: Map<String?, String?>?): Boolean {
    val (column, _, table) = parseColumnName(columnName, aliasMap)
    if (table != null)
      return existsCollationColumn(column, table)
    return false
  }

  fun existsCollationColumn(columnName: String, tableName: String): Boolean {
    return Metadata.existsColumn(COL_PREFIX + columnName, tableName)
  }

  fun patchField(columnName: String, tableName: String): String {
    // The null key lets an unqualified column name resolve to tableName.
    return patchField(columnName, mapOf((null as String?) to tableName))
  }

  /**
   * The name is returned unchanged unless its shadow exists; an alias is kept, so "c.Name" becomes
   * "c._col_Name".
   */
  fun patchField(columnName: String, aliasMap: Map<String?, String?>?): String {
    var (column, alias, table) = parseColumnName(columnName, aliasMap)
    var patchedField = columnName
    if (table != null && existsCollationColumn(column, table)) {
      patchedField = (if (alias==null) "" else (alias+"."))+ COL_PREFIX + column
    }
    return patchedField
  }

  fun removeAccents(text: String?): String? {
    if (text == null) return null

    // NFD splits accented letters into a base letter plus combining marks, which the regex then
    // removes, so "Žluť" becomes "Zlut".
    val regex = "\\p{InCombiningDiacriticalMarks}+".toRegex()
    val mstr = Normalizer.normalize(text, Normalizer.Form.NFD)
    return mstr.replace(regex, "")
  }

  /**
   * With row_sqlid > 0 only that row is refreshed; otherwise the rows that whereIsNull picks over
   * the shadow columns are. A table with no shadow columns means no work.
   */
  fun buildCollationInfo(tableName: String, row_sqlid: Long) {
    val table = Metadata.getTable(tableName) ?: return
    val fields = table.getColumnNames()
    val collFiels = fields.filter { field -> field.startsWith(COL_PREFIX) }
    if (collFiels.isEmpty())
      return
    // zdrojove sloupce bez prefixu a nakonec rowid
    val columns = collFiels.map { field -> field.substring(COL_PREFIX.length) }.toMutableList()
    columns.add("sqlite_rowid")
    val rows = EntityQuery.from(tableName)
    if (row_sqlid > 0) {
      rows.whereSqlid(row_sqlid)
    } else {
      rows.whereIsNull(collFiels.toTypedArray())
    }
    runBlockingOnWriter {
      val cursor = rows.select(*(columns.toTypedArray()))
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          try {
            do {
              // sestavim data pro update podle jejich pozice
              val argus = Array(collFiels.size) { pos -> cursor.getString(pos) }
              val rowid = cursor.getLong(collFiels.size) // posledni je rowid
              val updates = ContentValues()
              for (argPos in collFiels.indices) {
                val col = collFiels[argPos]
                val argument = argus[argPos]
                updates.put(col, removeAccents(argument))
              }
              Db.db.update(tableName, updates, "sqlite_rowid=?", EntityQuery.sqlidArgs(rowid))
            } while (cursor.moveToNext())
          } catch (e: Throwable) {
            LOG.e(this@Collation, e)
            cursor.close()
            return@runBlockingOnWriter
          }
        } // ignorujeme, nebudeme inicializovat
        cursor.close()
      }
    }
  }

  /**
   * Uses the saved search preferences and forces a full shadow refill whenever no-accent search is
   * on.
   */
  fun initCollation(progress: ProgressDialog?) {
    initCollation(progress, ActivitySettings.PreferenceFragmentApp.fSearchNoAccent, ActivitySettings.PreferenceFragmentApp.fSearchNoCase, true)
  }

  fun initCollation(progress: ProgressDialog?, fSearchNoAccent: Boolean, fSearchNoCase: Boolean, accentSettingsChaned: Boolean) {
    val col1Changed = addCollationColummsInto("tblClient", "Name;City;Street")
    val col2Changed = addCollationColummsInto("tblProduct", "Name")
    val col3Changed = addCollationColummsInto("tblOrder", "IDOrderType")
    if (col1Changed || col2Changed || col3Changed) {
      progress?.setTitle("Inicializace Metadat")
      // Metadata is rebuilt before filling because buildCollationInfo reads column names from it
      // and would otherwise miss the new shadows.
      Metadata.build(Db.db)
    }

    // Shadows are refilled only when no-accent search is on and its setting changed; case
    // sensitivity is applied on every call.
    if (fSearchNoAccent && accentSettingsChaned) {
      progress?.setTitle("Inicializace tblClient"); buildCollationInfo("tblClient", 0)
      progress?.setTitle("Inicializace tblProduct");buildCollationInfo("tblProduct", 0)
      progress?.setTitle("Inicializace tblOrder");   buildCollationInfo("tblOrder", 0)
    }

    applyCollationTo(Db.db, fSearchNoCase)
  }
}
