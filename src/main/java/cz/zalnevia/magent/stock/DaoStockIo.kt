/*
 * Stock movement header kept in tblStockIO on top of DaoStockBase. Its companion holds the column
 * names and loads a row by sqlid.
 */
package cz.zalnevia.magent.stock

import android.content.ContentValues

import cz.zalnevia.magent.data.DaoRowid

final class DaoStockIo(
    cv: ContentValues? = null
) : DaoStockBase("tblStockIO", cv) {
    companion object {
        const val Type = "Type"
        const val Date = "Date"
        const val IDStock = "IDStock"
        const val IDDoc = "IDDoc"
        const val State = "State"
        const val Comment = "Comment"
        const val Flags = "Flags"
        const val Label = "Label"

        fun forSqlid(sqlid: Long) = DaoRowid.forSqlid(DaoStockIo::class.java, sqlid)
    }
}
