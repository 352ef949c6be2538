/*
 * Fills the database by passing each line of an asset script straight to Db.execSQL, so every line
 * must hold one complete statement.
 */
package cz.zalnevia.magent.eet

import android.content.Context

import cz.zalnevia.magent.core.Db

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

object EetInsert {

    // Runs the bundled SQL script, one statement per line
    @Throws(IOException::class)
    fun insert(context: Context) {
        Db.fetchInt("select count(*) from tblEet")
        // use closes the reader even when a statement throws, and the IOException reaches the
        // caller.
        BufferedReader(InputStreamReader(context.assets.open("sql/script.sql"), "UNICODE")).use { stream ->
            var s = stream.readLine()
            while (s != null) {
                Db.execSQL(s)
                s = stream.readLine()
            }
        }
    }
}
