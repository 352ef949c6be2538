/*
 * Maps rows of tblClientPriceList, which ties a client to a price list, with an optional base list
 * and start and end dates. The companion holds the column names, a lookup by client and price
 * list, and the schema setup. Each instance property reads and writes the column of the same name
 * through a nullable delegate. createTables has to run on the database before any lookup can find
 * the table.
 */
package cz.zalnevia.magent.price

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import cz.zalnevia.magent.Tbl
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.sql.SQLiteDateTime

class DaoClientPriceList(cv: ContentValues? = null) : DaoLiveData ("tblClientPriceList", cv) {
    companion object {
        //  field.name           <- property.name
        const val IDType = "IDType"                             // mIDType
        const val IDClient = "IDClient"                         // mIDClient
        const val IDPriceList = "IDPriceList"                   // mIDPriceList
        const val IDPriceListBase = "IDPriceListBase"           // mIDPriceListBase
        const val DateStart = "DateStart"                       // mDateStart
        const val DateEnd = "DateEnd"                           // mDateEnd

        /**
         * Matches rows where both ids are equal, joined with AND. The values bind in the order the
         * columns were added, so idClient has to come before idPriceList.
         */
        fun forClientPriceList(idClient: String?, idPriceList: String?) : DaoClientPriceList? =
            DaoRowid.getWhere(DaoClientPriceList::class.java,
                "tblClientPriceList",
                EntityQuery.builder(IDClient)
                    .and(IDPriceList),
                idClient, idPriceList)

        // tabulka seznam ceníků klienta
        fun createTables(dbSqlite: SQLiteDatabase) =
        dbSqlite.run {
            // Besides the six mapped columns, the table carries row id, sync and row status, and
            // creation and modification columns that no property in this class exposes.
            val tblDdl = """
CREATE TABLE if not exists tblClientPriceList (
sqlite_rowid integer primary key not null,
ROWID uniqueidentifier not null,
SYNCSTAT char(1) default 'N' not null,
ROWSTAT char(1) default 'N' not null,
AID char(6) not null,
UID char(6) not null,
DC datetime default(datetime('now')) not null,
DM datetime default(datetime('now')) not null,
IDType char(1) not null,
IDClient char(30) not null,
IDPriceList char(15) not null,
IDPriceListBase char(15),
DateStart smalldatetime,
DateEnd smalldatetime)""".trimIndent()
            // The DDL says if not exists, so calling this on a database that already has the table
            // leaves its data as it is.
            Tbl.createTableIfNotExists(this, "tblClientPriceList", tblDdl)
            // Registers the table under the short code CLPL.
            Tbl.registerTable(this, "CLPL", "tblClientPriceList")
        }
    }


    //      in code                <- field.name
    var mIDType: String?                            by   StringNullDelegate()
    var mIDClient: String?                          by   StringNullDelegate()
    var mIDPriceList: String?                       by   StringNullDelegate()
    var mIDPriceListBase: String?                   by   StringNullDelegate()
    var mDateStart: SQLiteDateTime?                 by   SQLiteDateTimeNullDelegate()
    var mDateEnd: SQLiteDateTime?                   by   SQLiteDateTimeNullDelegate()
}
