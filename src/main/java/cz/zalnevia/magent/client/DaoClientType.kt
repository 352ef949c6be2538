/*
 * Maps rows of the tblClientType table onto DaoGroupBase, exposes the column names, and looks up a
 * single client type by its IDGroup column.
 */
package cz.zalnevia.magent.client

import android.content.ContentValues

import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoGroupBase
import cz.zalnevia.magent.data.DaoRowid

class DaoClientType(values: ContentValues? = null) : DaoGroupBase(nameTable, values) {

    companion object {

        private const val nameTable = "tblClientType"

        const val IDGroup = "IDGroup"
        const val IDParent = "IDParent"
        const val Value = "Value"
        const val Name = "Name"

        /**
         * A null id returns null without a query; otherwise DaoRowid.getWhere builds a query on
         * IDGroup and binds the id as its only argument.
         */
        fun forId(idClientType: String?): DaoClientType? {

            if (idClientType == null) {
                return null
            }

            return DaoRowid
                .getWhere(DaoClientType::class.java, nameTable,
                    EntityQuery.builder(IDGroup), *arrayOf(idClientType))
        }
    }

}
