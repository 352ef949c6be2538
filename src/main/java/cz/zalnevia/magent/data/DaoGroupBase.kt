/*
 * Adds nullable mIDGroup, mName, mValue and mIDParent string properties to a DaoLiveData bound to
 * the table the caller passes.
 */
package cz.zalnevia.magent.data

import android.content.ContentValues

open class DaoGroupBase(table: String, cv: ContentValues? = null) : DaoLiveData(table, cv) {
    var mIDGroup: String? by StringNullDelegate()
    var mName: String? by StringNullDelegate()
    var mValue: String? by StringNullDelegate()
    var mIDParent: String? by StringNullDelegate()
}
