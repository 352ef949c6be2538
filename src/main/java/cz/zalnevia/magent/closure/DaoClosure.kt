/*
 * Row object for tblClosure: each m-property is delegated to a column of the ContentValues held by
 * DaoRowid, and defaults() fills ClosureDate with the current date and time. The companion holds
 * the column names, the type codes and a helper that records a closure of a given type.
 */
package cz.zalnevia.magent.closure

import android.content.ContentValues

import cz.zalnevia.magent.data.DaoBase
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.sql.SQLiteDateTime

class DaoClosure(cv: ContentValues? = null)
    : DaoRowid(cv) {
    override var daoTable : String = "tblClosure"

    var     mIDType     by DaoBase.StringNullDelegate()
    var     mStartDate  by DaoBase.SQLiteDateTimeDelegate()
    var     mClosureDate by DaoBase.SQLiteDateTimeDelegate()
    var     mEsc        by DaoBase.StringNullDelegate()
    var     mError      by DaoBase.StringNullDelegate()

    /**
     * Only ClosureDate gets a value here; StartDate, Esc and Error stay unset.
     */
    override fun defaults() {
        mClosureDate = SQLiteDateTime.nowDateTime
    }
    companion object {
        const val TypeMA = "MA"
        const val TypeKD = "KD"
        const val TypeDU = "DU"
        const val TypePU = "PU"
        const val TypeKU = "KU"
        const val IDType = "IDType"
        const val StartDate = "StartDate"
        const val ClosureDate = "ClosureDate"
        const val ESC = "Esc"
        const val Error = "Error"


        /**
         * Builds a new row with only mIDType assigned, then inserts it; insert()'s result is
         * discarded.
         */
        fun insertType(type: String) {
            DaoClosure().apply {
                mIDType = type
                insert()
            }
        }
    }
}
