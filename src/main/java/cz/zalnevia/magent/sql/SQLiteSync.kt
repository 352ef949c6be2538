/*
 * Moves the SQLite database in and out of sync archives, and keeps change logs through triggers.
 * Whole-file transfers close the live database with Db.close, swap or zip the file, and reopen it
 * through MAgentApp. Table-level transfers copy rows with copyTable into a separate SQLite file,
 * selected by SYNCSTAT and DM. Triggers created by createTriggerForTable write each insert, update
 * and delete into a matching log table and into tblObjects. clearSyncStatus and checkSyncStatusOK
 * then reset and test that state after a sync.
 */
package cz.zalnevia.magent.sql

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import cz.zalnevia.magent.Config
import cz.zalnevia.magent.Tbl
import cz.zalnevia.magent.fetchString
import cz.zalnevia.magent.core.CancelException
import cz.zalnevia.magent.core.Collation
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.extensions.isSyncColumn
import cz.zalnevia.magent.sync.SyncProgressListener
import cz.zalnevia.magent.sync.SyncService
import cz.zalnevia.magent.sync.XmlParser

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference

class SQLiteSync(pListener: SyncProgressListener?) {
    /**
     * Held weakly, so a listener that has been collected yields null from progressListener and
     * every status update is simply skipped.
     */
    protected val mProgressListener: WeakReference<SyncProgressListener> = WeakReference(pListener)
    val progressListener: SyncProgressListener? get() = mProgressListener.get()

    /**
     * The live database is closed before zipping so the archived file is not being written to; it
     * is reopened afterwards whether or not anything was compressed.
     */
    @Throws(IOException::class, CancelException::class)
    fun packDatabaseToArchive(archive: File) {
        Db.close()
        progressListener?.updateSubStatus("komprimace databáze...")
        val databaseFile = TS.getFile("magent.sqlite")
        TS.zip(archive, databaseFile)
        progressListener?.updateSubStatus("otevírání databáze...")
        MAgentApp.inst.openDatabase()
    }

    /**
     * The current file is kept as magent.sqlite.old until the unzip succeeds; any failure,
     * including a null archive failing at the !! inside the try, deletes the partial file, renames
     * the backup back and reopens the database before rethrowing.
     */
    @Throws(Exception::class)
    fun unpackDatabaseFromArchive(archive: File?) {
        Db.close()
        val databaseFileOld = TS.getFile("magent.sqlite.old")
        val databaseFileNew = TS.getFile("magent.sqlite")
        if (databaseFileOld.exists() && !databaseFileOld.delete())
            throw SyncService.SyncException("nelze smazat zálohu staré db")
        // If the rename fails, the database is reopened before throwing so the app is not left
        // with it closed.
        if (!databaseFileNew.renameTo(databaseFileOld)) {
            MAgentApp.inst.openDatabase()
            throw SyncService.SyncException("nelze přejmenovat db")
        }
        try {
            progressListener?.updateSubStatus("rozbalování databáze")
            val dataDir = TS.FILES_DIR
            TS.unzip(archive!!, dataDir)
        } catch (e: Exception) {
            databaseFileNew.delete()
            databaseFileOld.renameTo(databaseFileNew)
            MAgentApp.inst.openDatabase()
            throw e
        }
        progressListener?.updateSubStatus("otevírání databáze")
        MAgentApp.inst.openDatabase()
    }

    companion object {
        @Throws(CancelException::class)
        fun exportTablesTo(dbSqlite: SQLiteDatabase, file: File, tables: ArrayList<Array<String>>) {
            if (file.exists())
                file.delete()
            val database = runBlockingOnWriter({
                val exdb = SQLiteDatabase.openOrCreateDatabase(file, null)
                // auto_vacuum only takes effect when set before any table exists, which is why the
                // file is deleted and this runs first.
                exdb.execSQL("pragma auto_vacuum=FULL")
                return@runBlockingOnWriter exdb
            }).getOrThrow()
            for (params in tables) {
                val tableName = params[0]
                val clause = params[1]
                copyTable(tableName, clause, dbSqlite, database)
            }
            runBlockingOnWriter({
                // Checkpointing before close writes any pending WAL content into the main file, so
                // the exported file is complete on its own.
                database.rawQuery("PRAGMA wal_checkpoint(FULL)", arrayOf<String>()).close()
                database.close()
            })
        }

        /**
         * Copies the rows of tableName that match whereClause, creating the target table from the
         * source schema when it is missing; if neither database has the table, nothing happens.
         * Errors are logged and not rethrown, so a failed table leaves the copy partial.
         */
        fun copyTable(tableName: String, whereClause: String?, fromDatabase: SQLiteDatabase, toDatabase: SQLiteDatabase) {
            val sqlTo = toDatabase.fetchString("select sql from sqlite_master where name = ?", tableName)
            val sqlFrom = fromDatabase.fetchString("select sql from sqlite_master where name = ?", tableName)
            if (sqlTo == null) {
                if (sqlFrom == null)
                    return
                // create the missing target table from the source schema
                runBlockingOnWriter({ toDatabase.execSQL(sqlFrom) })
            }
            var cursor: Cursor? = null
            try {
                cursor = fromDatabase.query(tableName, null, whereClause, null, null, null, null, null)
                val count = cursor.count
                if (count > 0)
                    MAgentApp.nop(count)
                if (cursor.moveToFirst()) {
                    val values = ContentValues(64)
                    do {
                        val ndxStatus = cursor.getColumnIndex("SYNCSTAT")
                        val ndxROWID = cursor.getColumnIndex("ROWID")
                        // A source row marked SYNCSTAT 'D' is not copied; the target row with the
                        // same ROWID is deleted instead. The continue in a do-while jumps to
                        // moveToNext, so the loop goes on.
                        if (ndxStatus >= 0 && cursor.getString(ndxStatus).equals("D", ignoreCase = true)) {
                            if (ndxROWID >= 0) {
                                val rowid = cursor.getString(ndxROWID)
                                runBlockingOnWriter({ toDatabase.delete(tableName, "ROWID=?", EntityQuery.getStringArray(rowid)) })
                            }
                            continue
                        }
                        // the autoincrement key of the source table is not copied
                        val i0 = if (sqlFrom!!.contains("sqlite_rowid")) 1 else 0
                        var name: String? = null
                        for (i in i0 until cursor.columnCount) {
                            name = cursor.getColumnName(i)
                            // NULL fields match no branch and are left out of values, so the
                            // target gets the column default; strings are trimmed of surrounding
                            // whitespace.
                            when (cursor.getType(i)) {
                                Cursor.FIELD_TYPE_BLOB -> values.put(name, cursor.getBlob(i))
                                Cursor.FIELD_TYPE_INTEGER -> values.put(name, cursor.getLong(i))
                                Cursor.FIELD_TYPE_FLOAT -> values.put(name, cursor.getDouble(i))
                                Cursor.FIELD_TYPE_STRING -> values.put(name, cursor.getString(i).trim())
                            }
                        }
                        // replace inserts or overwrites by key. If values is empty, the last
                        // column name is passed as the null-column hack so SQLite still accepts an
                        // insert with that column NULL.
                        runBlockingOnWriter({ toDatabase.replace(tableName, if (values.size() == 0) name else null, values) })
                        values.clear()
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (e: Exception) {
                LOG.e(this, e)
            } finally {
                cursor?.close()
            }
        }

        /**
         * Only tables named tbl* are handled. When logX exists for tblX, three triggers copy each
         * change into logX; otherwise, if tblX exists, only the delete trigger that records the
         * row in tblObjects is created.
         */
        fun createTriggerForTable(dbSqlite: SQLiteDatabase, table: String) {
            if (table.startsWith("tbl")) {
                val suffix = table.substring(3)
                val logTable = "log$suffix"
                if (Metadata.existsTable(logTable)) {
                    val oldTable = Metadata.getTable(logTable)
                    val names = oldTable?.getColumnNames()
                    if (names != null) {
                        var sc = StringBuilder(512)
                        var scNew = StringBuilder(512)
                        val change = StringBuilder(512)
                        var first = true
                        // Builds the insert column list. ROWID is written as "ROWID,TableROWID"
                        // with no leading comma, so the list depends on ROWID being the first
                        // column kept; sqlite_rowid and _col* columns are never logged.
                        for (column in names) {
                            when (column) {
                                "sqlite_rowid" -> continue
                                "ROWID" -> {
                                    sc.append("ROWID,TableROWID")
                                    continue
                                }
                                "TableROWID" -> continue
                            }
                            if (!column.startsWith("_col")) {
                                sc.append(',').append(column)
                            }
                        }
                        // #TPREFIX# and #TSTATUS# are replaced per trigger below
                        for (column in names) {
                            when (column) {
                                "SYNCSTAT" -> {
                                    scNew.append(",'N'")
                                    continue
                                }
                                "sqlite_rowid" -> continue
                                "DC" -> {
                                    scNew.append(",datetime('now')")
                                    continue
                                }
                                "DM" -> {
                                    scNew.append(",datetime('now')")
                                    continue
                                }
                                // new random UUID for the log row, the source ROWID goes to TableROWID
                                "ROWID" -> {
                                    // The expression formats 16 random bytes as a lowercase
                                    // version-4 UUID string, with the variant character chosen
                                    // from 8, 9, a or b.
                                    scNew.append("(select substr(u,1,8)||'-'||substr(u,9,4)||'-4'||substr(u,13,3)||\n" +
                                            "  '-'||v||substr(u,17,3)||'-'||substr(u,21,12) from (\n" +
                                            "    select lower(hex(randomblob(16))) as u, substr('89ab',abs(random()) % 4 + 1, 1) as v)),#TPREFIX#.ROWID")
                                    continue
                                }
                                "TableROWID" -> continue
                                "ROWSTAT" -> {
                                    scNew.append(",'#TSTATUS#'")
                                    continue
                                }
                            }
                            if (!column.startsWith("_col")) {
                                scNew.append(",#TPREFIX#.").append(column)
                            }
                        }
                        // The update trigger fires only when one of these columns differs between
                        // old and new; coalesce to '' makes NULL and an empty string compare
                        // equal, so a change from NULL to '' is not logged.
                        for (column in names) {
                            if (!column.isSyncColumn() && column != "TableROWID") {
                                if (first) {
                                    first = false
                                } else {
                                    change.append(" or ")
                                }
                                change.append("coalesce(old." + column + ",'')<>coalesce(new." + column + ",'')")
                            }
                        }
                        val ssc = sc.toString()
                        // Delete logs the old row with status D, update logs the new row with C,
                        // and insert logs the new row with N.
                        val d = scNew.toString().replace("#TSTATUS#", "D").replace("#TPREFIX#", "old")
                        val c = scNew.toString().replace("#TSTATUS#", "C").replace("#TPREFIX#", "new")
                        val n = scNew.toString().replace("#TSTATUS#", "N").replace("#TPREFIX#", "new")
                        // Because creation uses "if not exists", dropping first in debug builds is
                        // the only way existing triggers pick up a changed log table layout.
                        if (Config.DEBUG) {
                            runBlockingOnWriter({
                                dbSqlite.execSQL("drop trigger if exists " + table + "_OnDelete")
                                dbSqlite.execSQL("drop trigger if exists " + table + "_OnUpdate")
                                dbSqlite.execSQL("drop trigger if exists " + table + "_OnInsert")
                            })
                        }
                        runBlockingOnWriter({
                            dbSqlite.execSQL("create trigger if not exists " + table + "_OnDelete after delete on " + table +
                                    "\n begin insert into tblObjects (ROWID,Name) values (old.ROWID,'" + table + "');\n" +
                                    " insert into " + logTable + " (" + ssc + ") values (" + d + "); end"
                            )
                            dbSqlite.execSQL("create trigger if not exists " + table + "_OnUpdate after update on " + table +
                                    "\n when ( " + change + " ) begin" +
                                    " insert into " + logTable + " (" + ssc + ") values (" + c + "); end"
                            )
                            dbSqlite.execSQL("create trigger if not exists " + table + "_OnInsert after insert on " + table +
                                    "\n begin insert into " + logTable + " (" + ssc + ") values (" + n + "); end"
                            )
                        })
                    }
                } else if (Metadata.existsTable(table)) {
                    dbSqlite.execSQL("create trigger if not exists " + table + "_OnDelete after delete on " + table +
                            "\n begin insert into tblObjects (ROWID,Name) values (old.ROWID,'" + table + "'); end"
                    )
                }
            }
        }

        /**
         * tblObjects is created first because every delete trigger inserts into it; the Result
         * carries any SQL failure to the caller.
         */
        fun createTriggers(dbSqlite: SQLiteDatabase): Result<Unit> {
            return runBlockingOnWriter({
                dbSqlite.execSQL("create table if not exists tblObjects" +
                        " (sqlite_rowid integer primary key autoincrement not null," +
                        "ROWID uniqueidentifier,Name char(30) )")
                for (tableName in Tbl.tables)
                    createTriggerForTable(dbSqlite, tableName)
            })
        }
    }

    @Throws(CancelException::class)
    fun exportToArchive(dbSqlite: SQLiteDatabase, archive: File, timeInterval: String?) {
        val outXml: File
        val outDb: File

        outDb = TS.getExternalDataFile("data.sqlite")
        outXml = TS.getExternalDataFile("DataID.xml")

        var dtmNext: SQLiteDateTime? = null
        if (timeInterval != null) {
            dtmNext = SQLiteDateTime.nowDateTime
            // Only the first character is read as the count, so "2week" gives 2 and moves dtmNext
            // back 14 days, and "3day" moves it back 3 days.
            val inval = timeInterval.substring(0, 1)
            when {
                timeInterval.endsWith("day") -> dtmNext.addDays(- inval.toInt())
                timeInterval.endsWith("week") -> dtmNext.addDays(-7 * inval.toInt())
                timeInterval.endsWith("month") -> dtmNext.addDays(-30 * inval.toInt())
                timeInterval.endsWith("year") -> dtmNext.addDays(-365)
            }
        }
        exportDatabaseTo(dbSqlite, outDb, dtmNext)
        // DataID.xml is missing until the first import (e.g. after the service download); data.sqlite then goes alone.
        TS.zip(archive, *arrayOf(outDb, outXml).filter { it.exists() }.toTypedArray())

    }

    /**
     * Returns true for a full sync, where the imported file replaces the live database; false
     * means the tables were merged row by row. An unreadable DataID.xml throws.
     */
    @Throws(Exception::class)
    fun importFromArchive(dbSqlite: SQLiteDatabase, archive: File?): Boolean {
        var full: Boolean
        val importDir: File
        val datectrl = "DataID.xml"
        val oldxml = "DataID.old"
        val dboriginal = "magent.sqlite"
        val dbold = "magent.sqlite.old"
        importDir = TS.getExternalDataFile("import")
        val databaseFileOld = TS.getFile(dbold)
        val databaseFileNew = TS.getFile(dboriginal)
        val importDbFile = TS.getExternalDataFile("import/data.sqlite")
        full = false
        var instreamIP: InputStream? = null
        try {
            progressListener?.updateSubStatus("rozbalování archivu")
            TS.unzip(archive!!, importDir)
            val oldxmlFile = TS.getExternalDataFile(oldxml)
            val myxmlFile = TS.getExternalDataFile(datectrl)
            val importxmlFile = TS.getExternalDataFile("import/$datectrl")
            instreamIP = XmlParser.fileInputStreamWithoutBom(importxmlFile)
            val parser = XmlParser()
            if (parser.parse(instreamIP)) {
                full = parser.mDocument.getAttributeBoolean("dataID/full", "value")
                if (full) {
                    progressListener?.updateSubStatus("plná synchronizace")
                    Db.close()
                    // Same backup-and-restore scheme as unpackDatabaseFromArchive: the old file is
                    // kept until the imported file has been moved into place.
                    if (!databaseFileOld.exists() || databaseFileOld.delete()) {
                        if (!databaseFileNew.renameTo(databaseFileOld)) {
                            MAgentApp.inst.openDatabase()
                            throw SyncService.SyncException("nelze přejmenovat databázi")
                        }
                        if (!TS.move(importDbFile, databaseFileNew)) {
                            databaseFileNew.delete()
                            databaseFileOld.renameTo(databaseFileNew)
                            MAgentApp.inst.openDatabase()
                            throw SyncService.SyncException("nelze přejmenovat přijatý import na aktuální databázi")
                        }
                        progressListener?.updateSubStatus("otevírání databáze")
                        MAgentApp.inst.openDatabase()
                    } else {
                        throw SyncService.SyncException("nelze smazat zálohu staré databáze")
                    }
                } else {
                    progressListener?.updateSubStatus("import tabulek")
                    importDatabaseFrom(dbSqlite, importDbFile)
                    progressListener?.updateSubStatus("aktualizace replikace")
                    // Triggers are recreated after the merge, and sync status is cleared
                    // afterwards so the imported rows are marked 'S' rather than counting as local
                    // changes.
                    SQLiteSync.createTriggers(dbSqlite).getOrThrow()
                    clearSyncStatus(dbSqlite, null)
                    progressListener?.updateSubStatus("aktualizace metadat")
                    Collation.initCollation(null)
                }
                progressListener?.updateStatus("Aktualizace tabulek a indexů...")
                // Rotates the control files: the previous DataID.old is dropped, the current
                // DataID.xml becomes DataID.old, and the imported one becomes current. Failures
                // are only logged.
                if (!oldxmlFile.delete())
                    LOG.e(SQLiteSync::class.java, datectrl,"cannot delete oldxml")
                if (!myxmlFile.renameTo(oldxmlFile))
                    LOG.e(SQLiteSync::class.java, datectrl,"cannot delete old DataID.xml")
                if (!importxmlFile.renameTo(myxmlFile))
                    LOG.e(SQLiteSync::class.java, datectrl,"cannot delete old DataID.xml")

            } else {
                throw Exception("cannot parse DataID.xml")
            }
        } finally {
            // The stream is closed even when parsing or the swap throws; a close error is ignored
            // so it cannot replace the original exception.
            try {
                instreamIP?.close()
            } catch (e: IOException) {
                MAgentApp.nop()
            }
        }
        return full
    }

    @Throws(CancelException::class)
    fun exportDatabaseTo(dbSqlite: SQLiteDatabase, file: File, dateTimeModified: SQLiteDateTime?) {
        if (file.exists())
            file.delete()
        val database = runBlockingOnWriter({
            val exdb = SQLiteDatabase.openOrCreateDatabase(file, null)
            exdb.execSQL("pragma auto_vacuum=FULL")
            return@runBlockingOnWriter exdb
        }).getOrThrow()
        val tableQ = EntityQuery.from("tblTables").where("Export=1").selectStringList("Name")
        for (tableName in tableQ) {
            progressListener?.updateSubStatus("export:" + tableName)
            // Selects rows modified at or after the cut-off, plus every row not yet synced; with
            // no cut-off, only unsynced rows are exported.
            val clause = if (dateTimeModified != null)
                "'" + dateTimeModified.toISOString() + "'<=DM or SYNCSTAT<>'S'"
            else
                "SYNCSTAT<>'S'"
            copyTable(tableName, clause, dbSqlite, database)
        }
        // tblObjects is copied in full so the receiver also gets the deletions recorded by the
        // delete triggers.
        copyTable("tblObjects", null, dbSqlite, database)
        runBlockingOnWriter({ database.close() })
    }

    @Throws(CancelException::class)
    fun importDatabaseFrom(dbSqlite: SQLiteDatabase, file: File) {
        val database = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
        try {
            // tblTables is imported before the Import=1 list is read and is skipped in the loop,
            // so it is copied only once.
            copyTable("tblTables", null, database, dbSqlite)
            val tableQ = EntityQuery.from("tblTables").where("Import=1").selectStringList("Name")
            for (tableName in tableQ)
                if ("tblTables" != tableName) {
                    progressListener?.updateSubStatus("import:" + tableName)
                    copyTable(tableName, null, database, dbSqlite)
                }
        } finally {
            database.close()
        }
    }

    @Throws(CancelException::class)
    fun clearSyncStatus(dbSqlite: SQLiteDatabase, tables: ArrayList<String>?) {
        // All table updates share one transaction that is committed at the end. A failing table is
        // logged and skipped, so the others are still reset.
        runBlockingOnWriter({ dbSqlite.beginTransaction() })
        for (tableName in (tables ?: Tbl.tables)) {
            try {
                progressListener?.updateSubStatus("clearStatus:" + tableName)
                runBlockingOnWriter({
                    dbSqlite.execSQL("update " + tableName + " set SYNCSTAT='S' where SYNCSTAT<>'S'")
                    dbSqlite.execSQL("delete from tblObjects where Name=?", arrayOf(tableName))
                })
            } catch (e: Exception) {
                LOG.e(this, e)
            }
        }
        runBlockingOnWriter({
            // After the per-table deletes, every remaining tblObjects row is removed as well,
            // whichever tables were passed.
            dbSqlite.execSQL("delete from tblObjects")
            dbSqlite.setTransactionSuccessful()
            dbSqlite.endTransaction()
        })
    }

    /**
     * Returns false as soon as any table in Tbl.tables has a row not marked 'S', and true only
     * when there are none and tblObjects is empty.
     */
    fun checkSyncStatusOK(dbSqlite: SQLiteDatabase): Boolean {
        for (tableName in Tbl.tables) {
            val count = EntityQuery.from(dbSqlite, tableName).where("SYNCSTAT<>'S'").selectIntNotNull("count(*)")
            if (count > 0)
                return false
        }
        val objectsCount = EntityQuery.from(dbSqlite, "tblObjects").selectIntNotNull("count(*)")
        return objectsCount <= 0
    }

}
