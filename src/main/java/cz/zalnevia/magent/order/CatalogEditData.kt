/*
 * Catalog variant of the standard order-edit data: bitmaps load without the requested size, and
 * prices may also carry price-list discount text.
 */
package cz.zalnevia.magent.order

import cz.zalnevia.magent.catalog.FragmentCatalogSettings
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.price.DaoPriceListDiscount

open class CatalogEditData : OrderEditStandardData() {
    override fun initBitmap(idProduct: String, strPicture: String?, strCode: String?, width: Int, height: Int, finalizer: (OrderEditSingleData, FragmentOrderEditSingle.eFinalizerAction) -> Boolean) {
        // Passes -1 for both sizes in place of width and height.
        super.initBitmap(idProduct, strPicture, strCode, -1, -1, finalizer)
    }

    override fun initPrice(idVat: String?) {
        super.initPrice(idVat)

        // Only when the catalog setting is on; the discounts are looked up by the order's price
        // list and the product.
        if (FragmentCatalogSettings.showPricePcsDiscount) {
            this.strPriceListDiscount = ifnull(DaoPriceListDiscount.forId(ifcOrder.mIDPriceList, product.mIDProduct)
                ?.getPriceDiscounts(0.0, product, ifcOrder.currencyLocalized))
        }
    }
}
