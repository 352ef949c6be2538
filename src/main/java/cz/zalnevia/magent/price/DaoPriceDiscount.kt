/*
 * Loads discount-type price-list rows and applies their Coefficient as a percentage to prices,
 * either through an instance's stored coefficient or through static helpers that take an explicit
 * percent.
 */
package cz.zalnevia.magent.price

import android.content.ContentValues
import cz.zalnevia.magent.ifnull

class DaoPriceDiscount(cv: ContentValues? = null) : DaoPriceListBase(cv) {

    override var mDaoIDTemplate: String? = "IDPriceList:DI#R4#W2#J3;IDType:D;"

    fun getPriceWithDiscount(price: Double): Double {
        return getPriceWithDiscount(price, mCoefficient)
    }

    fun getDiscount(price: Double): Double {
        return getDiscount(price, mCoefficient)
    }

    companion object {

        fun forIdDiscount(idDiscount: String?): DaoPriceDiscount? {
            return forIdPriceListIdType(DaoPriceDiscount::class.java, idDiscount, ePriceListType.DISCOUNT)
        }

        fun getPriceWithDiscount(price: Double, percent: Double?): Double {
            if (percent == null) {
                return price
            }
            // Example: price 200 with percent 15 gives 200 * 85 / 100 = 170, and a null percent
            // leaves the price unchanged.
            return price * (100.0 - percent) / 100.0
        }

        fun getDiscount(price: Double, percent: Double?): Double {
            return price * ifnull(percent) / 100.0
        }
    }
}
