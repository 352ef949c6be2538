/*
 * Writes log entries as rows of the tblDeviceLog table through Db. Some overloads take the module
 * from the object's canonical class name, and others turn a Throwable into its message and stack
 * trace. Every overload ends in the four-argument put that takes a String module. explainQueryPlan
 * prints SQLite's query plan for a query and its arguments to logcat rather than to the table.
 */
package cz.zalnevia.magent.core

import android.content.ContentValues
import android.database.Cursor
import android.util.Log

import cz.zalnevia.magent.ifnull

object LOG {
    fun put(level: Int, obj: Any, message: String?, description: String?) {
        put(level, ifnull(obj.javaClass.canonicalName), message, description)
    }

    fun put(level: Int, obj: Any, ex: Throwable) {
        put(level, ifnull(obj.javaClass.canonicalName), ex)
    }

    fun e(obj: Any, ex: Throwable) {
        put(Log.ERROR, obj, ex)
    }

    fun e(obj: Any, message: String?, description: String?) {
        put(Log.ERROR, obj, message, description)
    }

    fun put(level: Int, module: String, ex: Throwable) {
        val desc = Log.getStackTraceString(ex)
        put(
            level,
            module,
            message = ex.message,
            description = desc.replace(oldValue = " at ", newValue = "\nat ")
        )
    }

    @JvmStatic
    fun put(level: Int, module: String, message: String?, description: String?) {
        if (message == "Cannot perform this operation because there is no current transaction.")
            return
        // When the log table is missing, the entry is dropped quietly and no insert is tried.
        if (!Metadata.existsTable("tblDeviceLog")) return
        val data = ContentValues()
        data.put("Level", level)
        data.put("Module", module)
        data.put("Message", message)
        data.put("Description", description)
        Db.insert("tblDeviceLog", null, data)
    }


    fun explainQueryPlan(query: String, vararg queryArgs: String) {
        val cursor: Cursor = Db.db.rawQuery("explain query plan $query", queryArgs)
        Log.d("query", query)
        val sb = StringBuilder()
        for (p in queryArgs) {
            sb.append(p)
            sb.append(", ")
        }
        Log.d("parameters", sb.toString())
        if (cursor.moveToFirst()) {
            do {
                sb.setLength(0)
                for (i in 0 until cursor.columnCount) sb.append(cursor.getString(i)).append("|")
                Log.d("", sb.toString())
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

}
