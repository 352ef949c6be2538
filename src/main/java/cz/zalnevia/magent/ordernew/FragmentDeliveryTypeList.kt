/*
 * Shows the delivery types as a list. The fragment sets its title, its shared module settings and
 * QC as its data class. QC supplies the SQL, sort descriptors and search descriptors that read
 * tblDeliveryType under the alias dt.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.sql.MAQueryController

class FragmentDeliveryTypeList : FragmentListView<FragmentDeliveryTypeList.QC>() {
    companion object {
        /**
         * One ModuleConfig is kept per class and applied to each new instance from init.
         */
        val deliveryTypeSettings = ModuleConfig(FragmentDeliveryTypeList::class.java)
    }

    override var mTitle: String? = "Typy Doručení"
    override var mDataClass: Class<QC>? = FragmentDeliveryTypeList.QC::class.java

    init {
        this.setSettings(FragmentDeliveryTypeList.deliveryTypeSettings)
    }

    class QC : MAQueryController<DaoDeliveryType>() {
        /**
         * In SQLite, concatenating with NULL gives NULL, so coalesce drops a label whose value is
         * missing. For example, Price 120 with no Coefficient gives "Cena: 120".
         */
        override val mQuery =
                "select sqlite_rowid as _id,\n" +
                        "Name as _text0,\n" +
                        "coalesce('ID: '||IDDeliveryType,'') as _text2,\n" +
                        "coalesce('Cena: '||Price,'')||coalesce(' Koeficient: '||Coefficient,'') as _text3\n" +
                        "from tblDeliveryType dt"
        /**
         * Entries are separated by semicolons and fields by colons. The Název entry carries five
         * fields and the ID entry four.
         */
        override val mOrderByDescriptor =
                "Název:dt.Name:dt.Name:upper(substr(dt.Name,1,1)):upper(substr(dt.Name,1,1));" +
                        "ID:dt.IDDeliveryType:dt.IDDeliveryType:dt.IDDeliveryType;"
        override var mSearchByDescriptor = "Název:dt.Name;ID:dt.IDDeliveryType;"
        override var mTable = "tblDeliveryType"

    }
}
