/*
 * Holds one product's price, its VAT basis, an optional action price and bonus fields. A Price is
 * built either from a Bundle or from just a product ID, and both can fill the VAT ID from
 * tblProduct. Callers can then scale it with multiplyBy, align the action price's VAT basis with
 * normalizeActionVAT and read the effective value with getPrice.
 */
package cz.zalnevia.magent.price

import android.os.Bundle
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.vat.DaoVat
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.stock.DaoStockItem

/**
 * Cena produktu v ceníku
 */
class Price {

    @Suppress("MemberVisibilityCanBePrivate") var mStockItem: Pair<DaoStockItem, Double>? = null         // Informace o skladové položce a množství (nepovinné)
    @Suppress("MemberVisibilityCanBePrivate") var mIDProduct = ""
    var mIDVat = ""
    @Suppress("MemberVisibilityCanBePrivate") var mUnitPrice: Double? = null
    @Suppress("MemberVisibilityCanBePrivate") var mInclVat = false
    var mIDPriceListPackage: String? = null
    @Suppress("unused") var mIDProductBonus: String? = null
    @Suppress("unused") var mBonusMul: Double? = null
    @Suppress("unused") var mBonusPcs: Double? = null
    @JvmField var mIDAction: String? = null
    var mActionPrice: Double? = null
    var mActionInclVat = false

    /**
     * Tvoří strukturu cenu z obecných dat předaných v Bundle
     */
    constructor(data: Bundle) {
        mIDProduct = ifnull(data.getString("IDProduct"))
        mIDVat = ifnull(data.getString("IDVAT"))
        // A missing IDVAT falls back to the product's own IDVAT looked up by mIDProduct, so
        // mIDProduct has to be set first.
        if (Db.isDBFNull(mIDVat)) {
            mIDVat = Db.fetchStringNotNull("select IDVAT from tblProduct where IDProduct=?", mIDProduct)
        }
        // Bundle.getDouble returns 0.0 for a missing key, so this constructor never leaves
        // mUnitPrice, mBonusMul or mBonusPcs null.
        mUnitPrice = data.getDouble("PriceUnit")
        mInclVat = data.getBoolean("InclVAT")
        mIDPriceListPackage = data.getString("IDPriceListPackage")
        mIDProductBonus = data.getString("IDProductBonus")
        mBonusMul = data.getDouble("BonusMul")
        mBonusPcs = data.getDouble("BonusPcs")
    }

    /**
     * Tvoří strukturu s cenou 0,- pro produkt s ID
     */
    constructor(idProduct: String) {
        mIDProduct = idProduct
        mIDVat = Db.fetchStringNotNull("select IDVAT from tblProduct where IDProduct=?", idProduct)
    }

    fun multiplyBy(pcsPerUnit: Double?) {
        if (pcsPerUnit == null) return
        // Each price is scaled only if it is set. For example, unit price 12.5 with pcsPerUnit 6
        // becomes 75.0.
        mUnitPrice?.let { mUnitPrice = it * pcsPerUnit }
        mActionPrice?.let { mActionPrice = it * pcsPerUnit }
    }

    fun getPrice(): Double? {
        // A set action ID wins and returns mActionPrice as it stands. Otherwise the order is the
        // action price, then the unit price, then 0.0. For example, action price 80 with unit
        // price 100 gives 80.
        return when {
            !Db.isDBFNull(mIDAction) -> mActionPrice
            !Db.isDBFNull(mActionPrice) -> mActionPrice
            !Db.isDBFNull(mUnitPrice) -> mUnitPrice
            else -> 0.0
        }
    }

    fun normalizeActionVAT() {
        if (Db.isDBFNull(mActionPrice) ||
                (mActionInclVat == mInclVat) ||
                Db.isDBFNull(mIDVat)) return
        mActionPrice = DaoVat.forIdNotNull(mIDVat).convertPrice(mActionPrice, mActionInclVat, mInclVat)
    }
}
