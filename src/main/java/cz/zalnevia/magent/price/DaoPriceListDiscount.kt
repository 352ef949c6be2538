/*
 * Holds one discount row for a price list and product, with up to nine quantity tiers, each tier a
 * minimum quantity plus a price, coefficient or offset. The companion's items array maps every
 * tier to its properties, so the methods loop over tiers instead of naming fields.
 * getProductDiscount finds a row for the list and product, falling back to the product's unit
 * product (rescaled by transposeForPcsPerUnit) or to the base price list (adjusted by
 * transposeForCoefficientAndOffset). getPrice then applies the tier the quantity reaches, and
 * getPriceDiscounts renders the tiers as text.
 */
package cz.zalnevia.magent.price

import android.content.ContentValues
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.extensions.StringBuilder256
import cz.zalnevia.magent.extensions.plusAssign
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull

class DaoPriceListDiscount: DaoLiveData {
    var mIDPriceList: String? by StringNullDelegate()
    var mIDProduct:   String? by StringNullDelegate()
    var mIDItem:      String? by StringNullDelegate()
    var mIDPriceListPackage: String? by StringNullDelegate()

    /**
     * Tier 1 of nine; tier n uses mPcsn, mPricen, mCoefficientn and mOffsetn and is reached only
     * through items, so a new tier needs both new fields and a new items entry.
     */
    var mPcs1: Double? by DoubleNullDelegate()
    var mPrice1: Double? by DoubleNullDelegate()
    var mCoefficient1: Double? by DoubleNullDelegate()
    var mOffset1: Double? by DoubleNullDelegate()
    var mPcs2: Double? by DoubleNullDelegate()
    var mPrice2: Double? by DoubleNullDelegate()
    var mCoefficient2: Double? by DoubleNullDelegate()
    var mOffset2: Double? by DoubleNullDelegate()
    var mPcs3: Double? by DoubleNullDelegate()
    var mPrice3: Double? by DoubleNullDelegate()
    var mCoefficient3: Double? by DoubleNullDelegate()
    var mOffset3: Double? by DoubleNullDelegate()
    var mPcs4: Double? by DoubleNullDelegate()
    var mPrice4: Double? by DoubleNullDelegate()
    var mCoefficient4: Double? by DoubleNullDelegate()
    var mOffset4: Double? by DoubleNullDelegate()
    var mPcs5: Double? by DoubleNullDelegate()
    var mPrice5: Double? by DoubleNullDelegate()
    var mCoefficient5: Double? by DoubleNullDelegate()
    var mOffset5: Double? by DoubleNullDelegate()
    var mPcs6: Double? by DoubleNullDelegate()
    var mPrice6: Double? by DoubleNullDelegate()
    var mCoefficient6: Double? by DoubleNullDelegate()
    var mOffset6: Double? by DoubleNullDelegate()
    var mPcs7: Double? by DoubleNullDelegate()
    var mPrice7: Double? by DoubleNullDelegate()
    var mCoefficient7: Double? by DoubleNullDelegate()
    var mOffset7: Double? by DoubleNullDelegate()
    var mPcs8: Double? by DoubleNullDelegate()
    var mPrice8: Double? by DoubleNullDelegate()
    var mCoefficient8: Double? by DoubleNullDelegate()
    var mOffset8: Double? by DoubleNullDelegate()
    var mPcs9: Double? by DoubleNullDelegate()
    var mPrice9: Double? by DoubleNullDelegate()
    var mCoefficient9: Double? by DoubleNullDelegate()
    var mOffset9: Double? by DoubleNullDelegate()

    /**
     * Lazy, so the product is looked up from mIDProduct on first access only; later changes to
     * mIDProduct by the transpose methods do not refresh it.
     */
    val product: DaoProduct? by lazy { DaoProduct.forIdProduct(mIDProduct) }

    override val mDaoMap: Map<String, DaoLiveData?> by lazy { mapOf("product" to product) }


    /** Value constructor */
    @JvmOverloads constructor(cv: ContentValues? = null): super("tblPriceListDiscount", cv)
    /** Constructor setting the primary key(s) */
    constructor(idPriceList: String?, idProduct: String): this() {
        // Sets only the keys; every tier value stays unset.
        mIDPriceList = idPriceList
        mIDProduct   = idProduct
    }


    /**
     * Adds one entry per tier that has both a quantity and a price; tiers with only a coefficient
     * or offset are skipped, and packaging comes from the product argument, not the lazy product.
     * Example: mPcs2 = 10 and mPrice2 = 5 give "≥10.0 <packaging>: " followed by 5 formatted in
     * the currency.
     */
    fun getPriceDiscounts(unitPrice: Double, product: DaoProduct, currency: String): String {
        val sb = StringBuilder256()
        for (item in items) {
            val pcs:   Double? = item.first.get(this)
            val price: Double? = item.second.first.get(this)

            if (pcs != null && price != null)
                sb += "\u2265$pcs ${product.mPackaging.ifnull()}: ${Utils.formatMoneyUI(price, currency)}"
        }
        return sb.toString()
    }


    /**
     * Scans tiers from 9 down to 1 and returns at the first tier whose threshold is at or below
     * cmpPcs, so the highest-numbered qualifying tier wins; within that tier a price beats a
     * coefficient, which beats an offset.
     */
    fun getPrice(priceWoVat: Double, pcs: Double, pcsPerUnit: Double?): Double {
        // Converts the ordered count into the units the thresholds use, with 1.0 passed to ifnull
        // for a missing pcsPerUnit. Example: pcs 3 and pcsPerUnit 12 give cmpPcs 36, so a tier
        // with mPcs 24 qualifies.
        val cmpPcs = pcs * pcsPerUnit.ifnull(1.0)

        for (i in items.indices.reversed()) {

            val pcs:   Double? = items[i].first.get(this)
            val price: Double? = items[i].second.first.get(this)
            val coef:  Double? = items[i].second.second.get(this)
            val offs:  Double? = items[i].second.third.get(this)

            // Skips tiers with no threshold, a threshold above cmpPcs, or no value at all; the
            // local pcs shadows the parameter from here on.
            if (pcs == null || pcs > cmpPcs || (price == null && coef == null && offs == null))
                continue

            if (price != null) {
                // Unit price directly
                return price * pcsPerUnit.ifnull(1.0)
            } else if (coef != null) {
                // Discount coefficient (%)
                return DaoDiscount.getPriceWithDiscount(priceWoVat, coef)
            } else if (offs != null) {
                // Price offset
                return priceWoVat - offs * pcsPerUnit.ifnull(1.0)
            }
        }
        // No tier applied, so the undiscounted price is returned.
        return priceWoVat
    }


    /* Transpose price discount with default price unit to product with <pcsPerUnit> */
    fun transposeForPcsPerUnit(idProduct: String, pcsPerUnit: Double?) {

        // Tier values are stored per base unit; this factor rescales them to the product's larger
        // unit.
        val pcsFactor = ifnull(pcsPerUnit, 1.0)
        mIDProduct = idProduct

        // Example: pcsFactor 12, tier pcs 24 and price 0.5 become pcs 2 and price 6; coefficients
        // are left as they are.
        for (i in items) { // Apply
            val fromPcs   = i.first
              val pcs:   Double? = fromPcs.get(this)
            val fromPrice = i.second.first
              val price: Double? = fromPrice.get(this)
            val fromOffs  = i.second.third
              val offs:  Double? = fromOffs.get(this)

            // Each value is rescaled only when it is set, so empty tiers stay empty.
            if (!isnull(pcs))
                fromPcs.set(this, pcs!! / pcsFactor)

            if (!isnull(price))
                fromPrice.set(this, price!! * pcsFactor)

            if (!isnull(offs))
                fromOffs.set(this, offs!! * pcsFactor)
        }
    }


    /* Transpose price discount of a base price list by the price list's coefficient and offset */
    fun transposeForCoefficientAndOffset(idProduct: String, coefficient: Double?, offset: Double?) {

        // The row is rewritten in place for the derived list's product; ofs is the list offset
        // passed through ifnull.
        mIDProduct = idProduct
        val ofs = offset.ifnull()

        for (i in items) { // Apply
            val fromPrice = i.second.first
              val price: Double? = fromPrice.get(this)
            val fromCoef  = i.second.second
              val coef:  Double? = fromCoef.get(this)
            val fromOffs  = i.second.third
              val offs:  Double? = fromOffs.get(this)

            if (!isnull(price))
                // A base price gets the list's coefficient through
                // DaoDiscount.getPriceWithDiscount and then has the list offset subtracted.
                fromPrice.set(this, DaoDiscount.getPriceWithDiscount(price!!, coefficient) - ofs)

            if (!isnull(coef) && coefficient != null)
                // Coefficients add to the list coefficient and are clamped to 0..100, so 95 plus
                // 10 gives 100; with no list coefficient they stay unchanged.
                fromCoef.set(this, (coef!! + coefficient).coerceIn(0.0, 100.0))

            if (!isnull(offs))
                // Offsets add the list offset.
                fromOffs.set(this, offs!! + ofs)
        }
    }


    companion object {

        /**
         * Column names used in queries and lookups.
         */
        const val IDPriceList = ("IDPriceList")
        const val ARGS_IDPriceList = "ARGS_${ IDPriceList }"
        const val IDProduct   = ("IDProduct")
        const val IDItem      = ("IDItem")


        /**
         * Entry i is tier i+1: Pair.first is the quantity, and the Triple holds price, coefficient
         * and offset in that order, which every method relies on.
         */
        val items = arrayOf(
            Pair(DaoPriceListDiscount::mPcs1, Triple(DaoPriceListDiscount::mPrice1, DaoPriceListDiscount::mCoefficient1, DaoPriceListDiscount::mOffset1)),
            Pair(DaoPriceListDiscount::mPcs2, Triple(DaoPriceListDiscount::mPrice2, DaoPriceListDiscount::mCoefficient2, DaoPriceListDiscount::mOffset2)),
            Pair(DaoPriceListDiscount::mPcs3, Triple(DaoPriceListDiscount::mPrice3, DaoPriceListDiscount::mCoefficient3, DaoPriceListDiscount::mOffset3)),
            Pair(DaoPriceListDiscount::mPcs4, Triple(DaoPriceListDiscount::mPrice4, DaoPriceListDiscount::mCoefficient4, DaoPriceListDiscount::mOffset4)),
            Pair(DaoPriceListDiscount::mPcs5, Triple(DaoPriceListDiscount::mPrice5, DaoPriceListDiscount::mCoefficient5, DaoPriceListDiscount::mOffset5)),
            Pair(DaoPriceListDiscount::mPcs6, Triple(DaoPriceListDiscount::mPrice6, DaoPriceListDiscount::mCoefficient6, DaoPriceListDiscount::mOffset6)),
            Pair(DaoPriceListDiscount::mPcs7, Triple(DaoPriceListDiscount::mPrice7, DaoPriceListDiscount::mCoefficient7, DaoPriceListDiscount::mOffset7)),
            Pair(DaoPriceListDiscount::mPcs8, Triple(DaoPriceListDiscount::mPrice8, DaoPriceListDiscount::mCoefficient8, DaoPriceListDiscount::mOffset8)),
            Pair(DaoPriceListDiscount::mPcs9, Triple(DaoPriceListDiscount::mPrice9, DaoPriceListDiscount::mCoefficient9, DaoPriceListDiscount::mOffset9)),
        )


        /** Try to find discount record related to IDPriceList&IDProduct. */
        fun forId(idPriceList: String?, idProduct: String?): DaoPriceListDiscount? {
            // Matches the row on both key columns, with the arguments in the same order as the
            // builder.
            return DaoRowid.getWhere(DaoPriceListDiscount::class.java, "tblPriceListDiscount",
                                     EntityQuery.builder(IDPriceList).and(IDProduct),
                                     idPriceList, idProduct)
        }


        /**
         * recurseCnt caps the total depth across unit and base-list steps; each step passes
         * recurseCnt-1 and zero returns null, so 3 allows the list, its base and the base's base.
         */
        fun getProductDiscount(daoPriceList: DaoPriceList?, daoProduct: DaoProduct, recurseCnt: Int, bRecursePriceList: Boolean): DaoPriceListDiscount? {
            var discountItem: DaoPriceListDiscount?

            if (daoPriceList == null || recurseCnt == 0)
                return null

            // The product and unit lookups run only when this list has at least one discount row;
            // otherwise the search goes straight to the base list.
            if (Db.fetchString("select $IDProduct from tblPriceListDiscount where IDPriceList=?", daoPriceList.mIDPriceList) != null) {
                discountItem = forId(daoPriceList.mIDPriceList, daoProduct.mIDProduct)
                if (discountItem != null) {
                    return discountItem
                } else {
                    // With no row for the product, the unit product is tried in the same list with
                    // bRecursePriceList false, so this search never climbs base lists. The return
                    // inside let leaves the function even on null, so a product with a unit never
                    // reaches the base-list step.
                    daoProduct.daoUnit?.let { daoUnit ->
                        discountItem = getProductDiscount(daoPriceList, daoUnit, recurseCnt-1, false)
                        discountItem?.transposeForPcsPerUnit(daoProduct.mIDProduct, daoProduct.mPcsPerUnit)
                        return discountItem
                    }
                }
            }

            if (bRecursePriceList) {
                // Each level transposes the row returned from the level below with its own
                // coefficient and offset, so adjustments build up level by level.
                daoPriceList.getDaoBase()?.let { daoPriceListBase ->
                    discountItem = getProductDiscount(daoPriceListBase, daoProduct, recurseCnt-1, true)
                    discountItem?.transposeForCoefficientAndOffset(daoProduct.mIDProduct, daoPriceList.mCoefficient, daoPriceList.mOffset)
                    return discountItem
                }
            }
            return null
        }

    } /* Companion */
}
