/*
 * Base record for the numbered product group tables. Each row holds nullable string id, name,
 * value and parent id, read and written through DaoBase delegates.
 */
package cz.zalnevia.magent.product

import android.content.ContentValues

import cz.zalnevia.magent.data.DaoBase
import cz.zalnevia.magent.data.DaoLiveData

abstract class DaoProductGroup(table: String, cv: ContentValues? = null) : DaoLiveData(table, cv) {
    var mIDGroup: String? by DaoBase.StringNullDelegate()
    var mName: String? by DaoBase.StringNullDelegate()
    var mValue: String? by DaoBase.StringNullDelegate()
    var mIDParent: String? by DaoBase.StringNullDelegate()
}
