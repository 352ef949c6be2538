/*
 * Represents one row of tblEetResponse, with each column held as a nullable string property and
 * its column name kept as a constant. getNewFor starts a response for an EET record, linking the
 * two by the message UUID that the response history list filters on.
 */
package cz.zalnevia.magent.eet

import android.content.ContentValues

import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.sql.SQLiteDateTime

class DaoEetResponse(cv: ContentValues? = null) : DaoLiveData("tblEetResponse", cv) {
    var mUuidZpravy by StringNullDelegate()
    var mBkp by StringNullDelegate()
    var mTime by StringNullDelegate()
    var mFik by StringNullDelegate()
    var mDatPrij by StringNullDelegate()
    var mTest by StringNullDelegate()
    var mWarnings by StringNullDelegate()
    var mErrCode by StringNullDelegate()
    var mErrText by StringNullDelegate()
    var mError by StringNullDelegate()

    companion object {

        const val UuidZpravy = "UuidZpravy"
        const val Bkp = "Bkp"
        const val Time = "Time"
        const val Fik = "Fik"
        const val DatPrij = "DatPrij"
        const val Test = "Test"
        const val Warnings = "Warnings"
        const val ErrCode = "ErrCode"
        const val ErrText = "ErrText"
        const val Error = "Error"

        @JvmStatic
        fun getNewFor(daoEet: DaoEet): DaoEetResponse {
            val dao = DaoEetResponse()
            dao.mUuidZpravy = daoEet.mUuidZpravy
            // Time and DatPrij come from two separate calls, so they can differ by the moment that
            // passes between them.
            dao.mTime = SQLiteDateTime.nowISOString()
            dao.mDatPrij = SQLiteDateTime.nowISOString()
            return dao
        }
    }
}
