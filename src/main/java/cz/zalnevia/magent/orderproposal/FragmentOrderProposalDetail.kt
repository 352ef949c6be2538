/*
 * Edit screen for one order proposal row: the layout string lists its fields as type, label and
 * column, DS binds the screen to tblOrderProposal through DaoOrderProposal, and updateUI shows the
 * product's name as the subtitle.
 */
package cz.zalnevia.magent.orderproposal

import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.sql.MADataSet

class FragmentOrderProposalDetail: FragmentDetailLayout<FragmentOrderProposalDetail.DS>(
    "edit:ID:IDProduct:ro;editro:Produkt:product.Name;edit:Balení:Packaging;editf:Kusů:OrderPcs;editf:Cena:UnitPrice;" +
    "edit:Šarže:IDItem;date:Expirace:Expiration;edit:Poznámka:Comment"
) {
    override var mTitle: String? = "Detail návrhu"
    override var mDataClass: Class<DS>? = DS::class.java

    override fun updateUI(enabled: Boolean) {
        // The subtitle is null when no row is loaded or its product has no match, and it is set
        // before the base refresh runs.
        mSubTitle = mData.getDao()?.product?.mName
        super.updateUI(enabled)
    }

    class DS : MADataSet<DaoOrderProposal>() {
        override val mDaoClass = DaoOrderProposal::class.java
        override var mTable = "tblOrderProposal"
    }
}
