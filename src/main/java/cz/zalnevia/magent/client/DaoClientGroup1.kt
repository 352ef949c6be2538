/*
 * Maps rows of the tblClientGroup1 table onto DaoGroupBase, exposes the column names, and looks up
 * a single group by its IDGroup column.
 */
package cz.zalnevia.magent.client

import android.content.ContentValues

import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoGroupBase
import cz.zalnevia.magent.data.DaoRowid

class DaoClientGroup1(values: ContentValues? = null) : DaoGroupBase(nameTable, values) {

    companion object {

        private const val nameTable = "tblClientGroup1"

        const val IDGroup = "IDGroup"
        const val IDParent = "IDParent"
        const val Value = "Value"
        const val Name = "Name"

        /**
         * A null id returns null without a query; otherwise DaoRowid.getWhere builds a query on
         * IDGroup and binds the id as its only argument.
         */
        fun forId(idGroup1: String?): DaoClientGroup1? {

            if (idGroup1 == null) {
                return null
            }

            return DaoRowid
                    .getWhere(DaoClientGroup1::class.java, nameTable,
                            EntityQuery.builder(IDGroup), *arrayOf(idGroup1))
        }
    }

}
