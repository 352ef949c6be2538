/*
 * Concrete data set of plain DaoLiveData rows; the table name starts empty.
 */
package cz.zalnevia.magent.sql

import cz.zalnevia.magent.data.DaoLiveData

open class MADataSetLiveData: MADataSet<DaoLiveData>() {
    override var mTable : String = ""
}
