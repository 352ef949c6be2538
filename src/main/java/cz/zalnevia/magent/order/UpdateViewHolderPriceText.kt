/*
 * Builds a row's price text into the caller's StringBuilder. It collects the product's price for
 * each stock item plus one default item, and tracks the lowest and highest VAT-converted price. It
 * reports through the two Ref flags whether any price was found and whether any was an action
 * price. Nothing is written unless the price list exists and the product has a VAT.
 */
package cz.zalnevia.magent.order

import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.extensions.plus
import cz.zalnevia.magent.extensions.plusAssign
import cz.zalnevia.magent.price.DaoPrice
import cz.zalnevia.magent.price.DaoPriceList
import cz.zalnevia.magent.stock.DaoStockItem
import cz.zalnevia.magent.vat.DaoVat
import cz.zalnevia.magent.vat.getPriceText

import kotlin.jvm.internal.Ref

internal fun updateViewHolderPriceText(priceList: DaoPriceList, edit: FragmentOrderEdit, idProduct: String?,
                                       productVat: DaoVat?, holder: FragmentOrderEdit.OrderEditViewHolder,
                                       productPackaging: String?, orderPcs: Double, fPriceValid: Ref.BooleanRef,
                                       strPrice: StringBuilder, fActionPrice: Ref.BooleanRef) {
    if (priceList.exists) {
        val listStockItems = DaoStockItem.getItemListForStockProduct(edit.mData.stock?.mIDStock, idProduct)
        var mainPrice: DaoPrice? = null
        // The sentinels make the first found price set both bounds.
        var priceMin = Double.MAX_VALUE
        var priceMax = -Double.MAX_VALUE

        val allowAction = edit.mData.ifcOrder.orderType?.allowAction == true

        if (null != productVat) {
            // Don't check StockItem, use global price
            listStockItems += DaoStockItem() to 1.toDouble()

            for ((stockItem, _) in listStockItems) {
                val itemPrice = priceList.getPrice(holder.product, productPackaging, orderPcs,
                    allowAction, stockItem.mIDItem, edit.mData.client)
                itemPrice?.let {
                    val prodVat = it.vat ?: productVat
                    val price = prodVat.convertPrice(it.price, it.mInclVat, false)
                        priceMin = Math.min(priceMin, price)
                        priceMax = Math.max(priceMax, price)

                        // The OR keeps the flag set once any item has an action price. The
                        // caller's initial value also carries through, because the flag is never
                        // reset here.
                        fActionPrice.element = fActionPrice.element or !it.mActionPrice.isnull()
                    fPriceValid.element = true
                }
                // This is overwritten on each pass, even with null. It ends as the last item's
                // price, so the discount line can be missing even when earlier prices were found.
                mainPrice = itemPrice
            }

            if (fPriceValid.element) {
                with (strPrice) {
                    this += productVat.getPriceText(if (fActionPrice.element) "AKCE" else null, priceMin, false)
                    // A spread under 0.01 shows a single price. For example, min 10 and max 12
                    // gives the first price, "..", then the second; min 10 and max 10.004 gives
                    // only 10.
                    if (0.01 <= priceMax - priceMin) {
                        this += ".."
                        this += productVat.getPriceText(null, priceMax, false)
                    }
                    plus(" " + edit.mData.ifcOrder.currencyLocalized)
                    mainPrice?.mProductListDiscount?.let { priceListDiscount ->
                        this += "\nPL. \u00a0Sleva:\u00a0" + Str.fmtDoubleUI(priceListDiscount) + "%"
                    }
                }
            }
        }
    }
}
