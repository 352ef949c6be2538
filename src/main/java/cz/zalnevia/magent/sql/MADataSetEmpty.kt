/*
 * Data set over DaoLiveData whose table name is empty; it adds nothing else.
 */
package cz.zalnevia.magent.sql

import cz.zalnevia.magent.data.DaoLiveData

// dataset prázdný
open class MADataSetEmpty : MADataSet<DaoLiveData>() {
    override var mTable: String = ""
}
