/*
 * Edit form for one tblCash row. The layout string lists semicolon-separated kind:label:column
 * fields, with ID and currency as editro and name and comment as edit.
 */
package cz.zalnevia.magent.cash

import cz.zalnevia.magent.fragmentnew.FragmentDetailLayoutNew
import cz.zalnevia.magent.sql.MADataSet

class FragmentCashHeaderNew : FragmentDetailLayoutNew<FragmentCashHeaderNew.DS>(
    "editro:ID:IDCash;edit:Název:Name;editro:Měna:IDCurrency;edit:Poznámka:Comment::lines 6") {
    override var mDataClass = DS::class.java

    class DS : MADataSet<DaoCash>() {
        override var mTable = "tblCash"
        override val mDaoClass = DaoCash::class.java
    }
}
