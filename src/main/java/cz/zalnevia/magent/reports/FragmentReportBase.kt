/*
 * Keeps a report's filter values in one tblReport row per report key and turns them into arguments
 * for the list that shows the results. The DS dataset loads the row for mReportKey, or creates a
 * new one that already has the key. When the user runs the "Spustit" command, the filter is
 * committed. Then getArgs builds ARGS_ values from the row, and title, table, query and search are
 * added to the same bundle before it navigates to mCtxDetailEditor. Subclasses override query,
 * search and the editor class.
 */
package cz.zalnevia.magent.reports

import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.MenuItem

import cz.zalnevia.magent.R
import cz.zalnevia.magent.Tbl
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.extensions.navigateToDetail
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.SQLiteDateTime

open class FragmentReportBase(val mReportKey: String, descriptor:String) : FragmentDetailLayout<FragmentReportBase.DS>(descriptor)
{
    /**
     * Filters on sqlite_rowid = 0, so it selects nothing as long as tblTables holds no row with
     * that key.
     */
    open val query = emptyQuery
    open val search = ""
    override var mCommands: IntArray? = FragmentBase.stdCommandsEmpty
    override var mDataClass: Class<DS>? = DS::class.java
    override var mCtxDetailEditor: Class<*>? = FragmentReportList::class.java
    override var meEditMode = FragmentData.eEditMode.NEVER
    override var mfEditable = true

    init {
        commands(Command("Spustit", MenuItem.SHOW_AS_ACTION_ALWAYS, R.drawable.ic_run_light, R.drawable.ic_run_dark)
            { _, _ ->
                onCommit(true)
                // An override of getArgs may return null; the fresh bundle then carries no ARGS_
                // keys, only title, table, query and search.
                val args = getArgs() ?: Bundle()
                args.run {
                    putString("title", mTitle)
                    putString("table", mData.mTable)
                    putString("query", query)
                    putString("search", search)
                    // With a null editor the command does nothing visible but still reports that
                    // it handled the action by returning true.
                    mCtxDetailEditor?.let { editor ->
                        appCompatActivity.navigateToDetail(this@FragmentReportBase, editor, args)
                    }
                }
                true
            })
    }

    override fun initFragmentData() {
        super.initFragmentData()
        // DS.mReportKey is lateinit, so it must be set before prepareDataSet reads it; otherwise
        // that access throws UninitializedPropertyAccessException.
        mData.mReportKey = mReportKey
    }

    open fun getArgs():Bundle?  {
        return Bundle().apply {
            // Without a dao the bundle stays empty.
            mData.getDao()?.let { dao ->
                putString("ARGS_IDClient", dao.getAsString(IDClient).ifnull())
                putString("ARGS_Aid", Db.aid)
                putString("ARGS_AidList", Db.aidList)
                putString("ARGS_DateStart", dao.getAsString(DateStart)?.let { dateStart ->
                    SQLiteDateTime(dateStart).let { sdtStart ->
                        sdtStart.setTime(0, 0, 0)
                        sdtStart.toISOString()
                    }
                }.ifnull())
                putString("ARGS_DateEnd", dao.getAsString(DateEnd)?.let { dateEnd ->
                    SQLiteDateTime(dateEnd).let { sdtEnd ->
                        sdtEnd.setTime(23, 59, 59)
                        sdtEnd.toISOString()
                    }
                }.ifnull())
                // Maps each free argument column to its bundle key, for example Arg2 to ARGS_Arg2.
                mapOf(
                    Arg1 to "ARGS_Arg1",
                    Arg2 to "ARGS_Arg2",
                    Arg3 to "ARGS_Arg3",
                    Arg4 to "ARGS_Arg4"
                ).run {
                    for ((src, dst) in this)
                        putString(dst, ifnull(dao.getAsString(src)))
                }
            }
        }
    }

    class DS : MADataSet<DaoLiveData>() {
        override var mTable = "tblReport"
        lateinit var mReportKey : String
        override fun prepareDataSet() {
            // When no row matches the key, a new dao is prepared with ReportKey filled in, so the
            // report's filter row is created on first use.
            if (!prepareDataSetWhere(CURRENT_ROW, "ReportKey=?", mReportKey)) {
                prepareNewDao()
                getDao()?.put("ReportKey", mReportKey)
            }
        }
    }

    companion object {
        fun createTables(dbSqlite:SQLiteDatabase) {
            Tbl.createTableIfNotExists(dbSqlite, "tblReport",
                "create table if not exists tblReport (\n" +
                        "sqlite_rowid integer primary key autoincrement not null,\n" +
                        "ROWID uniqueidentifier not null,\n" +
                        "SYNCSTAT char(1) default 'N' not null,\n" +
                        "ROWSTAT char(1) default 'N' not null,\n" +
                        "AID char(6) not null,\n" +
                        "UID char(6) not null,\n" +
                        "DC datetime default(datetime('now')) not null,\n" +
                        "DM datetime default(datetime('now')) not null,\n" +
                        "ReportKey\tchar(40) not null,\n" +
                        "DateStart\tsmalldatetime,\n" +
                        "DateEnd\tsmalldatetime,\n" +
                        "IDClient\tchar(30),\n" +
                        "Arg1\tchar(30),\n" +
                        "Arg2\tchar(30),\n" +
                        "Arg3\tchar(30),\n" +
                        "Arg4\tchar(30))"
            )
            Tbl.registerTable(dbSqlite, "RPRT", "tblReport")
        }

        /**
         * These names serve both as tblReport columns and as the dao keys that getArgs reads.
         */
        const val ReportKey = "ReportKey"
        const val DateStart   = "DateStart"
        const val DateEnd   = "DateEnd"
        const val IDClient = "IDClient"
        const val Arg1 = "Arg1"
        const val Arg2 = "Arg2"
        const val Arg3 = "Arg3"
        const val Arg4 = "Arg4"

        const val emptyQuery ="SELECT o.sqlite_rowid as _id,\n" +
                "'' as _text0,\n'' as _text1,\n'' as _text2,\n'' as _text3\n" +
                "FROM tblTables o\n" +
                "WHERE o.sqlite_rowid = 0"
        /**
         * The surrounding newlines keep concatenated SELECT blocks from running into the keyword.
         */
        const val unionAll = "\nUNION ALL\n"
    }
}
