/*
 * Models an ACTION-type price list row, found by id through forIdAction, and prices goods by its
 * coefficient.
 */
package cz.zalnevia.magent.price

import android.content.ContentValues

import cz.zalnevia.magent.ifnull

class DaoAction(cv: ContentValues? = null) : cz.zalnevia.magent.price.DaoPriceListBase(cv) {
    override var mDaoIDTemplate: String? = "IDPriceList:AC#R4#W2#J3;IDType:A;"
    fun getAction (price : Double) = getAction(price, this)

    companion object {
        fun forIdAction(idAction: String?) = forIdPriceListIdType<DaoAction>(DaoAction::class.java, idAction, cz.zalnevia.magent.price.DaoPriceListBase.ePriceListType.ACTION)
        // Unrounded product: price 100.0 with coefficient 0.9 gives 90.0, the coefficient first
        // going through ifnull.
        fun getAction (price: Double, action : cz.zalnevia.magent.price.DaoAction) =
            price * ifnull(action.mCoefficient)
    }
}
