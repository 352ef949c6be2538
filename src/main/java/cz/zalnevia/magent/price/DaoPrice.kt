/*
 * Holds one product price row and derives the effective price from it. The price getter tries the
 * action price, then the unit price, then the end-user price, and otherwise returns zero. Each
 * price carries its own VAT flag, and the lazily resolved DaoVat converts it. setProductDiscount
 * and roundPrices store net prices and clear the VAT flags, so later reads treat those values as
 * net.
 */
package cz.zalnevia.magent.price

import android.content.ContentValues
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.data.DaoBase
import cz.zalnevia.magent.extensions.diff4
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.order.OrderInterface
import cz.zalnevia.magent.vat.DaoVat

class DaoPrice(cv: ContentValues? = null) : DaoBase(cv) {
    var mIDProduct  by StringDelegate()
    var mIDVat      by StringDelegate()
    var mPriceUnit  by DoubleNullDelegate()
    var mInclVAT    by BooleanNullDelegate()
    var mEUPrice    by DoubleNullDelegate() //Price EndUser
    var mIDPriceList by StringNullDelegate()//IDPriceList from which the Price was set
    var mIDPriceListBase by StringNullDelegate()
    var mIDType     by StringNullDelegate()//Price type value ("U"..UserAction)
    var mName       by StringNullDelegate()
    var mIDCurrency by StringNullDelegate()
    var mIDAction   by StringNullDelegate()//IDPriceList of current ActionPrice
    var mActionPrice by DoubleNullDelegate()//ActionPrice EndUser
    var mActionInclVat by BooleanNullDelegate()
    var mProductListDiscount by DoubleNullDelegate()
    var mIDPriceListPackage by StringNullDelegate()
    var mIDProductBonus by StringNullDelegate()
    var mBonusMul  by DoubleNullDelegate()
    var mBonusPcs  by DoubleNullDelegate()

    /**
     * Resolved on first access and kept after that, so changing mIDVat later has no effect; throws
     * when no VAT matches mIDVat.
     */
    val vat by lazy { DaoVat.forId(mIDVat) ?: throw MAgentException("DaoPrice internal", "price MUST be defined with VAT") }
    val isUserAction: Boolean get() = mIDType == "U"
    val hasActionPrice get() = !isnull(mActionPrice)

    /**
     * Scales both stored prices, e.g. 2.5 per piece with 12 pieces per unit gives 30.0; a null
     * factor or a null price stays unchanged, and divideBy does the inverse.
     */
    fun multiplyBy(pcsPerUnit: Double?) {
        if (pcsPerUnit != null) {
            mPriceUnit?.let { mPriceUnit = it * pcsPerUnit }
            mActionPrice?.let { mActionPrice = it * pcsPerUnit }
        }
    }

    fun divideBy(pcsPerUnit: Double?) {
        if (!isnull(pcsPerUnit)) {
            mPriceUnit?.let { mPriceUnit = it / pcsPerUnit!! }
            mActionPrice?.let { mActionPrice = it / pcsPerUnit!! }
        }
    }

    val price: Pair<Double, Boolean> get() = if (!isnull(mActionPrice)) Pair(mActionPrice!!, ifnull(mActionInclVat))
        else if (mPriceUnit != null) Pair(mPriceUnit!!, ifnull(mInclVAT))
        else if (!isnull(mEUPrice)) Pair(mEUPrice!!, false)
        else Pair(0.0,false)

    /**
     * mEUPrice alone does not make this true, even though price may still fall back to it.
     */
    val isEndUserPrice get() = !isnull(mPriceUnit) || !isnull(mActionPrice)
    val priceUnitWoVat get() = vat.convertPrice(mPriceUnit, ifnull(mInclVAT), false)
    val actionPriceWoVat get() = if (mActionPrice == null) null else vat.convertPrice(mActionPrice, ifnull(mActionInclVat),false)
    fun getPrice(fWithVAT: Boolean) = price.let { vat.convertPrice(it.first, it.second, fWithVAT) }
    companion object {
        fun getEmptyFor(idProduct: String, idVat: String) = DaoPrice().apply { mIDProduct = idProduct; mIDVat = idVat; mPriceUnit = 0.0 }
    }

    /**
     * Sets the discounted net price as the action price only when diff4 reports a difference from
     * the net unit price, and records the discount's price list as mIDAction.
     */
    fun setProductDiscount(priceListDiscount: DaoPriceListDiscount, pcs: Double, pcsPerUnit: Double?) {
        val price = priceUnitWoVat.let { priceListDiscount.getPrice(it, pcs, pcsPerUnit) }
        if (price.diff4(priceUnitWoVat)) {
            mActionPrice = price
            mActionInclVat = false
            mIDAction = priceListDiscount.mIDPriceList
        }
    }

    fun roundPrices(ifcOrder: OrderInterface) {
        // Converts to net before rounding, so the rounded value matches mInclVAT = false; the
        // action price is only changed when one is set.
        mPriceUnit = priceUnitWoVat.let { ifcOrder.roundValue(it, OrderInterface.eRounding.ItemUnit, false) }
        mInclVAT = false
        if (!isnull(mActionPrice)) {
            mActionPrice = actionPriceWoVat.let { ifcOrder.roundValue(it!!, OrderInterface.eRounding.ItemUnit, false) }
            mActionInclVat = false
        }
    }

}
