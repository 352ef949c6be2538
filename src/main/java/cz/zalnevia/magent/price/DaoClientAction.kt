/*
 * Maps client-action rows of the price-list table. It loads one row by id, limited to the
 * CLIENT_ACTION type, and declares a CA-prefixed id template.
 */
package cz.zalnevia.magent.price

import android.content.ContentValues

class DaoClientAction(cv: ContentValues? = null) : DaoPriceList(cv) {
    companion object {
        fun forId(idAction: String?): DaoClientAction { return forIdPriceListIdType<DaoClientAction>(DaoClientAction::class.java, idAction, ePriceListType.CLIENT_ACTION) as DaoClientAction }
    }

    // CA : Client Action
    final override var mDaoIDTemplate: String? = "IDPriceList:CA#R4#W2#J3;IDType:U;"
}
