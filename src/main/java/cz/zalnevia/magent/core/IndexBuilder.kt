/*
 * Creates SQLite indexes from a text descriptor, one per listed table that exists in the database.
 * Each index name is built from the table and field names, so "if not exists" lets repeated runs
 * skip indexes that are already present. Any statement that fails is ignored, and the loop moves
 * on to the next descriptor.
 */
package cz.zalnevia.magent.core

import android.database.sqlite.SQLiteDatabase

import cz.zalnevia.magent.extensions.StringBuilder256
import cz.zalnevia.magent.extensions.prepareDescriptor

object IndexBuilder {
    fun createIndexes(db: SQLiteDatabase, idx: String) {
        // each descriptor is a table name followed by field names; a "unique" entry only goes into the index name
        val idxdesc = prepareDescriptor(idx)
        val idxname = StringBuilder256()
        val idxfields = StringBuilder256()
        for (dsc in idxdesc) {
            // we have table, fields
            if (Metadata.existsMAgentTableInDatabase(db, dsc[0])) {
                val cnt = dsc.size
                idxname.setLength(0)
                idxfields.setLength(0)
                var first = true
                for (i in 0 until cnt) {
                    if (i == 0) {
                        // substring(3) drops the first three characters of the table name. For
                        // example, the descriptor tblOrder, Date, Client gives the name
                        // Order_DateClient and the SQL create index if not exists
                        // idxOrder_DateClient on tblOrder(Date,Client).
                        idxname.append(dsc[i].substring(3))
                        idxname.append('_')
                        idxfields.append(" on ")
                        idxfields.append(dsc[i])
                        idxfields.append('(')
                    } else {
                        idxname.append(dsc[i])
                        if (dsc[i] == "unique") continue
                        // The first flag keeps a comma off the leading field, even when unique
                        // comes before it.
                        if (first) first = false else idxfields.append(',')
                        idxfields.append(dsc[i])
                    }
                }
                idxfields.append(')')
                val sql = "create  index if not exists idx$idxname$idxfields"
                try {
                    db.execSQL(sql)
                } catch (_: Exception) {
                    MAgentApp.nop()
                }
            }
        }
    }
}
