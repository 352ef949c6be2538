/*
 * Shows the editable header of a cash row: ID and currency use editro fields, while name and a
 * six-line comment use edit fields, backed by a DS data set over tblCash.
 */
package cz.zalnevia.magent.cash

import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.sql.MADataSet

class FragmentCashHeader :
    FragmentDetailLayout<FragmentCashHeader.DS>(
        "editro:ID:IDCash;edit:Název:Name;editro:Měna:IDCurrency;" +
                "edit:Poznámka:Comment::lines 6"
    ) {

    override var mDataClass: Class<DS>? =
        DS::class.java
    override var mTitle: String? = "Nová pokladna"

    class DS : MADataSet<DaoCash>() {
        override var mTable: String = "tblCash"
        override val mDaoClass: Class<DaoCash>
            get() = DaoCash::class.java
    }
}
