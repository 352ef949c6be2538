/*
 * Holds one tblPriceList row and treats its Coefficient as a percentage off a price. For example,
 * a price of 200 with coefficient 15 gives 170 from getPriceWithDiscount and 30 from getDiscount.
 * The companion functions do the same arithmetic with an explicit percent instead of a loaded row.
 */
package cz.zalnevia.magent.price

import android.os.Bundle
import cz.zalnevia.magent.core.Db

class Discount {
    var mIDDiscount: String? = null
    var mIDType: String? = null
    var mIDPriceListBase:String? = null
    var mCoefficient:Double = 0.0
    var mSqlid: Long = 0
    @JvmField
    var isValid = false
    var mName: String? = null

    constructor(sqlite_rowid: Long) {
        load(Db.fetchBundle("select * from tblPriceList where sqlite_rowid=?", *Db.sqlidArgs(sqlite_rowid)))
    }
    /**
     * The lookup by ID matches only rows with IDType 'D'. The row-id constructor accepts a row of
     * any type.
     */
    constructor(idDiscount: String?) {
        if (!Db.isDBFNull(idDiscount)) load( Db.fetchBundle("select * from tblPriceList where IDPriceList=? AND IDType='D'",idDiscount))
    }

    fun getPriceWithDiscount(price:Double?) : Double?
    {
        price?.let {
            // If the coefficient counts as DB-null, the price is returned unchanged, and
            // getDiscount below returns 0.0.
            if (!Db.isDBFNull(mCoefficient)) {
                return price * (100.0 - mCoefficient)/100.0
            } else {
                return price
            }
        }
        return null
    }

    fun getDiscount(price:Double?) : Double?
    {
        price?.let {
            if (!Db.isDBFNull(mCoefficient)) {
                return price * mCoefficient/100.0
            } else {
                return 0.0
            }
        }
        return null
    }

    fun load(data: Bundle?): Boolean {
        // A null bundle leaves every field at its default and isValid false.
        data?: return false
        mSqlid = data.getLong("sqlite_rowid")
        mIDType = data.getString("IDType")
        mIDDiscount = data.getString("IDPriceList")
        mIDPriceListBase = data.getString("IDPriceListBase")
        mCoefficient = data.getDouble("Coefficient")
        mName = data.getString("Name")
        isValid = true
        return true
    }

    companion object {
        @JvmStatic
        fun getPriceWithDiscount(price:Double?, percent: Double?) : Double? {
            price?.let {
                percent?.let {
                    return price * (100.0 - percent)/100.0
                }
            }
            return price
        }
        /**
         * Unlike getPriceWithDiscount, a null percent with a non-null price gives a discount of
         * 0.0.
         */
        fun getDiscount(price:Double?, percent: Double?) : Double? {
            price?.let {
                percent?.let {
                    return price * percent/100.0
                }
                return 0.0
            }
            return null
        }
    }
}
