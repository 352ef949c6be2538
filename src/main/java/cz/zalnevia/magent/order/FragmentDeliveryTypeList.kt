/*
 * Lists delivery types from tblDeliveryType in a list fragment, with the nested QC supplying the
 * SQL and the sort and search descriptors, and with settings shared through the companion object.
 */
package cz.zalnevia.magent.order

import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.sql.MAQueryController

class FragmentDeliveryTypeList: FragmentListView<FragmentDeliveryTypeList.QC>() {
    override var mTitle: String? = "Typy Doručení"
    override var mDataClass: Class<QC> = QC::class.java
    init {
        settings = deliveryTypeSettings
    }
    class QC: MAQueryController<DaoDeliveryType>() {
        override var mTable: String = "tblDeliveryType"
        /**
         * Columns map onto the _id and _textN slots. In SQLite, concatenating with NULL yields
         * NULL, so coalesce turns a missing Price or Coefficient into an empty string instead of
         * dropping the whole line.
         */
        override val mQuery: String =
            """
            select sqlite_rowid as _id,
            Name as _text0,
            coalesce('ID: '||IDDeliveryType,'') as _text2,
            coalesce('Cena: '||Price,'')||coalesce(' Koeficient: '||Coefficient,'') as _text3
            from tblDeliveryType dt
            """.trimIndent()
        override val mOrderByDescriptor: String =
            "Název:dt.Name:dt.Name:upper(substr(dt.Name,1,1)):upper(substr(dt.Name,1,1));ID:dt.IDDeliveryType:dt.IDDeliveryType:dt.IDDeliveryType;"
        override var mSearchByDescriptor: String = "Název:dt.Name;ID:dt.IDDeliveryType;"
    }
    companion object {
        val deliveryTypeSettings = ModuleConfig(FragmentDeliveryTypeList::class.java)
    }
}
