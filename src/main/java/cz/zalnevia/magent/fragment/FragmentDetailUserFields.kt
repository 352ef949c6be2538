/*
 * Edits the user-defined fields attached to one record of a table chosen by nickname. The field
 * definitions are read from tblUserFieldDef, filtered by that nickname and by up to two keys. Each
 * definition becomes a cell bound to the Data column of the matching ext table. DS loads the field
 * values keyed by IDField, and hasFields lets callers check whether any definitions exist before
 * opening the screen.
 */
package cz.zalnevia.magent.fragment

import android.os.Bundle
import cz.zalnevia.magent.argsKey1
import cz.zalnevia.magent.argsKey2
import cz.zalnevia.magent.argsRecordId1
import cz.zalnevia.magent.argsRecordId2
import cz.zalnevia.magent.argsTblNickName
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.tables.DaoTblTables
import cz.zalnevia.magent.visit.DaoVisitRating

class FragmentDetailUserFields(descriptor: String? = null) : FragmentDetailCustom<FragmentDetailUserFields.DS>(descriptor.ifnull(), true)
{
    class DS : MADataSet<DaoVisitRating>()
    {
        override lateinit var mTable: String

        override fun initFromArgs(args: Bundle)
        {
            super.initFromArgs(args)
            // The value table is the nickname's table with its first "tbl" replaced, so tblOrders
            // would become extOrders.
            mTable = DaoTblTables.tableNameForNick(mArgs.argsTblNickName).replaceFirst("tbl", "ext")
        }

        override fun prepareDataSet()
        {
            val recId = mArgs.argsRecordId1
            // The first SELECT takes the rows of record id 1. The second adds rows of record id 2
            // only for fields that record 1 lacks, so for each IDField a value from record 1 wins
            // over one from record 2.
            prepareDataSetForCursor("IDField",
                Db.getCursor("SELECT sqlite_rowid,IDField,Data FROM $mTable d WHERE RecordID=? " +
                        "UNION ALL " +
                        "SELECT sqlite_rowid,IDField,Data FROM $mTable p WHERE RecordID=?  AND NOT EXISTS (SELECT * FROM $mTable d WHERE d.RecordID=? AND d.IDField=p.IDField)",
                        recId, mArgs.argsRecordId2, recId))
        }
    }

    companion object
    {
        const val TBL_NICKNAME = "ARGS_nick"
        const val RECORD_ID1 = "ARGS_rec1"
        const val RECORD_ID2 = "ARGS_rec2"
        const val KEY1 = "ARGS_key1"
        const val KEY2 = "ARGS_key2"

        // Adds the count of keyless definitions for the nickname to the counts for each part of
        // the semicolon-separated keys. Empty parts are skipped, so "A;;B" queries only A and B. A
        // null keys value counts only the keyless definitions.
        fun hasFields(nick: String?, keys: String?): Boolean
        {
            // count the fields without a key
            var c = Db.fetchIntOrThrow("select count(sqlite_rowid) from tblUserFieldDef where TblNickname=? AND coalesce(IDKey,'')=''", nick)
            // add the fields bound to any of the given keys
            keys?.split(";")?.forEach()
            {
                if (it.isNotEmpty())
                    c += Db.fetchIntOrThrow("select count(sqlite_rowid) from tblUserFieldDef where TblNickname=? AND coalesce(IDKey,'')=?", nick, it)
            }
            return c > 0
        }
    }

    override var mDataClass = DS::class.java

    override fun createCells()
    {
        val cursor = Db.getCursorNotNull("select IDField,Name,Flags,DefValue,Comment from tblUserFieldDef where TblNickname=? \n" +
                "and (coalesce(IDKey,'')='' or IDKey=? or IDKey=?) order by Number", mArgs.argsTblNickName, mArgs.argsKey1, mArgs.argsKey2)

        // Clears earlier cells so that calling createCells again does not duplicate them.
        mCells.removeAll(mCells)

        if (cursor.moveToFirst())
        {
            do
            {
                val id = cursor.getString(0)
                var name = cursor.getString(1)
                val flags = cursor.getString(2)
                val defValue = cursor.getString(3)
                // A non-empty comment is appended to the title as a second line.
                cursor.getString(4)?.let { if (it.isNotEmpty()) name += "\n$it" }
                addCell(name, id, "Data", flags, defValue)
            }
            while (cursor.moveToNext())
        }
        cursor.close()

        // Views are created only after all cells are added, and each cell then takes the
        // fragment's current editable state.
        for (cell in mCells)
        {
            cell.createViews()
            cell.setEditable(mfEditable)
        }
    }
}
