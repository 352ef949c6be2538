/*
 * Action-type price list, looked up through DaoPriceList by ID with the ACTION type and cast to
 * this class.
 */
package cz.zalnevia.magent.price

import android.content.ContentValues

class DaoPriceAction(cv: ContentValues? = null) : DaoPriceList(cv) {
    override var mDaoIDTemplate: String? = "IDPriceList:AC#R4#W2#J3;IDType:A;"
    companion object {
        fun forIdAction(idAction: String?) = DaoPriceList.forIdPriceListIdType(DaoPriceAction::class.java, idAction, ePriceListType.ACTION) as DaoPriceAction?
    }
}
