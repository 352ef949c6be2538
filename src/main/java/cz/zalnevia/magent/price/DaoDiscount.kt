/*
 * Represents discount rows of the price-list table, where the inherited coefficient holds a
 * percentage. The instance methods pass that coefficient to companion functions that take the
 * percent as an argument, so callers holding only a number get the same formulas.
 */
package cz.zalnevia.magent.price

import android.content.ContentValues

import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.ifnull

class DaoDiscount(cv: ContentValues? = null) : DaoPriceList(cv) {
    // DI : Discount
    final override var mDaoIDTemplate: String? = "IDPriceList:DI#R4#W2#J3;IDType:D;"

    val strPercent : String       get() = Str.fmtDoubleUI(mCoefficient) + "%"

    fun getPriceWithDiscount(price: Double) : Double = getPriceWithDiscount(price, mCoefficient)
    fun getDiscount(price: Double) : Double = getDiscount(price, mCoefficient)

    companion object {
        fun forIdDiscount(idDiscount: String?): DaoDiscount? =
            forIdPriceListIdType<DaoDiscount>(DaoDiscount::class.java, idDiscount, ePriceListType.DISCOUNT)

        // A null percent returns the price unchanged. For example, 200 at 15 gives 200*85/100 =
        // 170.
        fun getPriceWithDiscount(price: Double, percent: Double?) : Double =
            percent?.let { price * (100.0 - it) / 100.0 } ?: price

        // For example, 200 at 15 gives 30, which is the amount getPriceWithDiscount removes.
        fun getDiscount(price: Double, percent: Double?) : Double =
            price * percent.ifnull() / 100.0

        // Loads every discount-type row, sorted by Coefficient.
        fun getListOfDiscounts() : ArrayList<DaoDiscount> =
            EntityQuery
                .from("tblPriceList")
                .where(EntityQuery.builder("IDType"),
                    ePriceListType.DISCOUNT.value.toString()
                )
                .orderBy("Coefficient")
                .selectDaoList(DaoDiscount::class.java)
    }
}
