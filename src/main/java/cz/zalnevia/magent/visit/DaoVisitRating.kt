/*
 * Represents one row of tblVisitRating on top of DaoLiveData. Four optional text values are
 * exposed through delegated properties, and any of them may be null.
 */
package cz.zalnevia.magent.visit

import android.content.ContentValues
import cz.zalnevia.magent.data.DaoLiveData

class DaoVisitRating(cv: ContentValues? = null) : DaoLiveData("tblVisitRating", cv) {

    /**
     * These strings repeat the property names below without the m prefix, so callers can name each
     * field as text.
     */
    companion object {
        const val IDGroup = "IDGroup"
        const val IDParent = "IDParent"
        const val Name = "Name"
        const val Value = "Value"
    }

    var mIDGroup: String? by StringNullDelegate()
    var mIDParent: String? by StringNullDelegate()
    var mName: String? by StringNullDelegate()
    var mValue: String? by StringNullDelegate()
}
