/*
 * Builds the two display strings for one product line of an order editor: `mStrEtc` with optional
 * information fragments and `mStrPrice` with a price or price range. `initProduct` lets the base
 * class load the product and then caches its packagings. `initEtc` appends fragments, each
 * switched on by a `FragmentOrderEditSettings` flag. `initPrice` takes text and color from an
 * existing detail when there is one. Otherwise it prices the product for every stock item plus one
 * empty item, applies the order discount to the lowest and highest result, and falls back to the
 * end-user price when nothing was priced.
 */
package cz.zalnevia.magent.order

import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.extensions.StringBuilder256
import cz.zalnevia.magent.extensions.plus
import cz.zalnevia.magent.extensions.plusAssign
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.price.DaoPrice
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.stock.DaoStockItem
import cz.zalnevia.magent.vat.getPriceText
import kotlin.math.max
import kotlin.math.min

open class OrderEditStandardData : OrderEditSingleData() {
    lateinit var mListOfAvailablePackagings: java.util.ArrayList<DaoProduct.ProductPackaging>

    @Throws(MAgentException::class)
    override fun initProduct(sqlid_product: Long) {
        super.initProduct(sqlid_product)
        // Runs after the base call because `product` must already be loaded before its packagings
        // can be read.
        mListOfAvailablePackagings = product.getPackagings()
    }

    override fun initEtc() {
        val sb = StringBuilder256()
        if (FragmentOrderEditSettings.displayEan) {
            val ean = product.mCode
            if (!ean.isnull()) sb += "Ean: ${ean}"
        }
        val idItem = ifcDetail?.mIDItem
        if (!product.mPcsPerUnit.isnull() && FragmentOrderEditSettings.displayPackaging)
            // The pieces-per-unit value comes from the order detail, with the product's value and
            // then 1.0 as fallbacks.
            sb += "Balení:\u00a0" + Str.fmtDoubleUI(ifcDetail?.pcsPerUnit.ifnull(
                product.mPcsPerUnit,
                1.0
            )) + " "
        if (!product.mAddOrderPcs.isnull() && FragmentOrderEditSettings.displayAddOrderPcs)
            sb += "Přidávat\u00a0po: ${product.mAddOrderPcs}\u00a0${product.mPackaging.ifnull()} "
        if (FragmentOrderEditSettings.displayOnStock) {
            val (pcsTotal, pcsAvail, unit) = getStockPcs()
            if (pcsTotal != null || pcsAvail != null) {
                // Without a batch id only the total is shown; with a batch it shows
                // available/total, e.g. "3/10".
                sb += "Skladem: " + (if (idItem.isnull())
                    "${Str.fmtDoubleUI(pcsTotal)}"
                else
                    "${Str.fmtDoubleUI(pcsAvail)}/${Str.fmtDoubleUI(pcsTotal)}")
                if (!unit.isnull()) sb + "\u00a0$unit"
            }
        }
        if (FragmentOrderEditSettings.displayDiscount) {
            val disc = ifcDetail?.discount
            if (disc != null)
                sb += "Sleva: ${disc.strPercent}"
        }
        if (FragmentOrderEditSettings.displayMinPrice) {
            val minPrice = product.mMinPrice.ifnull()
            // A minimum price is printed only when it is zero or more.
            if (0.0 <= minPrice)
                sb += product.vat?.getPriceText("Min cena", minPrice, false, ifcOrder.currencyLocalized).ifnull()
        }
        // Batch and expiration fragments appear only for orders that use batches.
        if (mQcOrderEdit.ifcOrder.useBatches) {
            val expiration = ifcDetail?.mExpiration?.dateFormat
            if (!idItem.isnull()) sb += "Šarže:\u00a0$idItem "
            if (!expiration.isnull()) sb += "Exp:\u00a0$expiration"
        }
        mStrEtc = sb.toString()
    }

    override fun initPrice(idVat: String?) {
        // With an existing detail, the detail's own price text and color are used, and the early
        // return skips the price-list lookup entirely.
        ifcDetail?.run {
            val (strPrice, color) = priceTextAndProductColor
            mStrPrice = ifnull(strPrice)
            mProductColor = color.toInt()
            return
        }

        var priceFound = false
        val sb = StringBuilder256()
        val priceList = ifcOrder.priceList
        if (priceList !== null && priceList.exists) {
            val stockItems = DaoStockItem.getItemListForStockProduct(ifcOrder.stock, product)
            // extra entry for the price without a specific stock item
            stockItems.add(Pair(DaoStockItem(), 1.0))
            var vat = product.vat
            var actionFound = false
            var discPrice: DaoPrice? = null
            // These extreme starting values make the first price found set both bounds.
            var minPrice = Double.MAX_VALUE
            var maxPrice = -Double.MAX_VALUE
            for ((stockItem, _) in stockItems) {
                val price = priceList.getPrice(
                    ifcOrder.client,
                    ifcOrder.orderType,
                    product,
                    product.mPackaging,
                    ifcDetail?.mOrderPcs.ifnull(1.0),
                    stockItem.mIDItem
                )
                // Both fields are overwritten on every pass, so after the loop they hold the
                // result for the final entry, which is the empty stock item added above.
                discPrice = price
                mDaoPrice = discPrice
                if (price != null) {
                    vat = price.vat
                    val priceCur = vat.convertPrice(price.price.first, price.price.second, false)
                        .ifnull()
                    minPrice = min(minPrice, priceCur)
                    maxPrice = max(maxPrice, priceCur)
                    // A single stock item with an action price is enough to label the whole range
                    // "Akce".
                    actionFound = actionFound or !price.mActionPrice.isnull()
                    priceFound = true
                }
            }
            if (priceFound) {
                var descAfterSale: String? = null
                ifcOrder.discount?.let { disc ->
                    minPrice = disc.getPriceWithDiscount(minPrice)
                    maxPrice = disc.getPriceWithDiscount(maxPrice)
                    descAfterSale = "Po slevě"
                }
                sb += vat.getPriceText(
                    when {
                        // Label precedence: a price of type "U" gives "I-Akce", then any action
                        // price gives "Akce", otherwise the after-discount label, which may be
                        // null.
                        discPrice != null && "U" == discPrice!!.mIDType -> "I-Akce"
                        actionFound -> "Akce"
                        else -> descAfterSale
                    }, minPrice, false
                )
                // The upper bound is shown only if it differs from the lower one by at least 0.01,
                // e.g. 10.00 and 10.005 print as a single price.
                if (0.01 <= maxPrice - minPrice) {
                    sb += ".."
                    sb += vat.getPriceText(descAfterSale, maxPrice, false)
                }

                sb + " ${ifcOrder.currencyLocalized}"
                discPrice?.run {
                    // With no product-list discount the block exits and nothing is appended.
                    mProductListDiscount ?: return@run
                    sb += "PL\u00a0Sleva:\u00a0${Str.fmtDoubleUI(mProductListDiscount)}%"
                }
            }
        }
        // This is reached when there is no usable price list or no stock item produced a price.
        if (!priceFound && !product.mEUPrice.isnull()) {
            sb += "Koncová cena:\u00a0${Utils.formatMoneyUI(product.mEUPrice)} ${ifcOrder.currencyLocalized}"
        }

        mStrPrice = sb.toString()
    }
}
