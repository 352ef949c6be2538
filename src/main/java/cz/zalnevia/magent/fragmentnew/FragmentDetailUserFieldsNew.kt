/*
 * Shows and edits the user-defined fields of a record as a table. Field definitions come from
 * tblUserFieldDef, filtered by the table nickname and two keys taken from the fragment arguments.
 * Each definition becomes a cell bound to the "Data" column. DS reads the values from the "ext"
 * table that pairs with the nicknamed "tbl" table. hasFields lets callers check in advance whether
 * any definition applies.
 */
package cz.zalnevia.magent.fragmentnew

import android.os.Bundle

import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.getArgsKey1
import cz.zalnevia.magent.getArgsKey2
import cz.zalnevia.magent.getArgsRecordId1
import cz.zalnevia.magent.getArgsRecordId2
import cz.zalnevia.magent.getArgsTblNickName
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.tables.DaoTblTables
import cz.zalnevia.magent.visit.DaoVisitRating

class FragmentDetailUserFieldsNew(descriptor:String?=null):FragmentDetailCustomNew<FragmentDetailUserFieldsNew.DS>(Db.ifnull(descriptor),true) {

    override var mDataClass: Class<DS> = DS::class.java

    companion object{
        const val TBL_NICKNAME = "_ARGS_nick"
        const val KEY1 = "_ARGS_key1"
        const val KEY2 = "_ARGS_key2"
        const val RECORD_ID1 = "_ARGS_rec1"
        const val RECORD_ID2 = "_ARGS_rec2"

        fun hasFields(nick:String,keys:String?):Boolean {
            // Starts with definitions that have no key, where IDKey is null or empty.
            var count = Db.fetchInt("select count(sqlite_rowid) from tblUserFieldDef where TblNickname=? AND COALESCE(IDKey,'')=''",nick)
            // Keys are separated by ';' and empty parts are skipped, so "A;;B" adds the counts for
            // A and B. A repeated key is counted twice, which is harmless because only count > 0
            // matters.
            keys?.let{ for(key in it.split(";")){
                if (key.isNotEmpty()){
                    count += Db.fetchInt("select count(sqlite_rowid) from tblUserFieldDef where TblNickname=? AND COALESCE(IDKey,'')=?",nick,key)
                }
            }}
            return count > 0
        }

    }
    override fun createCells() {
            val cursor = Db.getOpenCursor("select IDField,Name,Flags,DefValue,Comment from tblUserFieldDef where TblNickname=? \n"+
                                "and (COALESCE(IDKey,'')='' or IDKey=? or IDKey=?) order by Number",getArgsTblNickName(mArgs),getArgsKey1(mArgs),getArgsKey2(mArgs))

            // Clears existing cells so a repeated call does not duplicate fields.
            mCells.removeAll(mCells)
            if (cursor.moveToFirst()){
                do {
                    val fieldName = cursor.getString(0)
                    var uiName = cursor.getString(1)
                    val flags = cursor.getString(2)
                    val defValue = cursor.getString(3)
                    val comment = cursor.getString(4)
                    // A non-empty comment goes on a second line of the label, e.g. "Rating\nscale
                    // 1-5".
                    if (comment?.isNotEmpty() == true) {
                        uiName += "\n$comment"
                    }
                    addCell(uiName,fieldName,"Data",flags,defValue)
                } while (cursor.moveToNext())
            }
            cursor.close()
            // Views are created only after every cell exists, and each follows the fragment's
            // mfEditable state.
            for (cell in mCells){
                cell.createViews()
                cell.setEditable(mfEditable)
            }
    }

    class DS:MADataSet<DaoVisitRating>() {
        override lateinit var mTable:String
        override fun initFromArgs(args: Bundle) {
                super.initFromArgs(args)
                // Only the first "tbl" is replaced, e.g. "tblVisit" becomes "extVisit".
                mTable = DaoTblTables.tableNameForNick(getArgsTblNickName(mArgs)).replaceFirst("tbl", "ext")
        }
        override fun prepareDataSet() {
            val recordID1 = getArgsRecordId1(mArgs)
            val recordID2 = getArgsRecordId2(mArgs)
            // values of record 1, completed by those of record 2 for fields record 1 lacks
            this.prepareDataSetForCursor("IDField",
                    Db.getCursor("SELECT sqlite_rowid,IDField,Data FROM $mTable d WHERE RecordID=? "+
                            "UNION ALL SELECT sqlite_rowid,IDField,Data FROM $mTable p "+
                            "WHERE RecordID=?  AND NOT EXISTS (SELECT * FROM $mTable d WHERE d.RecordID=? AND d.IDField=p.IDField)",

                            recordID1,recordID2,recordID1))
        }
    }
}
