/*
 * Current stock for each stock, product and item (batch), stored in tblStockItem, plus lookups
 * that climb a product's unit chain through daoUnit. getRecursiveForStockProductItem finds the row
 * at the nearest unit level and the factor gathered on the way there. getItemListForStockProduct
 * runs that lookup for every item id in the stock. getItemListForOrderProduct and selectBatch then
 * take off what the current order's stockState already holds. selectBatch turns the remaining rows
 * into labels and hands one row to a finalizer, either directly or through a dialog.
 */
package cz.zalnevia.magent.stock

import android.content.ContentValues

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.order.OrderInterface
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.projection_2

/**
 * aktualni promena zasob
 */

final class DaoStockItem(
    cv: ContentValues? = null
) : DaoStockItemBase("tblStockItem", cv) {
    companion object {
        fun forIdStockIdProductIdItem(
            stock: DaoStock,
            product: DaoProduct,
            idItem: String?
        ): DaoStockItem? = DaoStockItemBase.forIdStockIdProductIdItem(DaoStockItem::class.java, "tblStockItem", stock, product, idItem)

        /**
         * Returns rows with positive StockPcs for the stock and product, earliest Expiration
         * first. If there are none, it retries one unit up. It returns null once the chain ends or
         * either argument is null, and never returns an empty list.
         */
        fun getOldestExpirationFor(daoStock: DaoStock?, daoProduct: DaoProduct?): ArrayList<DaoStockItem>? {
            var product: DaoProduct? = daoProduct
            while (daoStock != null && product != null) {
                val itemlist = EntityQuery.from("tblStockItem")
                    .where(EntityQuery.builder("IDStock")
                        .and("IDProduct")
                        .and("StockPcs", ">0"), daoStock.mIDStock, product.mIDProduct)
                    .orderBy("Expiration")
                    .selectDaoList(DaoStockItem::class.java)

                if (itemlist.size > 0) {
                    return itemlist
                }

                //jdeme rekurzivne do nadrizenych jednotek
                product = product.daoUnit
            }

            return null
        }

        /**
         * Tries the product, then each daoUnit above it, until a row for the stock and idItem
         * exists. The factor multiplies mPcsPerUnit of every unit climbed to, with null counting
         * as 1: climbing to a carton of 10, then a pallet of 20, gives 200. The factor is returned
         * even when no row is found.
         */
        fun getRecursiveForStockProductItem(
            stock: DaoStock,
            daoProduct: DaoProduct?,
            idItem: String?,
            createIfNotExists: Boolean = false
        ): Pair<DaoStockItem?, Double> {

            var product : DaoProduct? = daoProduct
            var coef = 1.0
            var retval: DaoStockItem? = null
            while (product != null) {
                retval = forIdStockIdProductIdItem(stock, product, idItem)
                if (retval != null) {
                    break
                }

                // The loop ends only by break, so product is null afterwards only when daoProduct
                // was null; otherwise it is the found level or the top of the chain.
                product = product.daoUnit ?: break
                coef *= ifnull(product.mPcsPerUnit, 1.0)
            }

            // The new row sits at that top unit with zero stock and is not stored here.
            if (retval == null && idItem != null && product != null && createIfNotExists) {
                retval = DaoStockItem()
                with (retval) {
                    mIDStock = stock.mIDStock
                    mIDProduct = product!!.mIDProduct
                    mIDItem = idItem
                    mStockPcs = 0.0
                }
            }

            return Pair(retval, coef)
        }

        /**
         * vrati dostupne zasoby se zohlednenim aktualniho stavu objednavky
         */
        fun getItemListForOrderProduct(
            ifcOrder: OrderInterface?,
            product: DaoProduct,
            idPackaging: String?,
            minAvailable: Double? = null
        ): ArrayList<Pair<DaoStockItem, Double>> {
            // A null order yields a null stock and thus an empty list, so the else branch only
            // ever returns an empty list.
            val itemlist = getItemListForStockProduct(ifcOrder?.stock, product, minAvailable)
            if (itemlist.isNotEmpty() && ifcOrder != null) {
                val pcsPerUnit = ifnull(product.getPcsPerUnitForPackaging(idPackaging), 1.0)

                //odecist od nabidky v aktualni objednavce
                ifcOrder.stockState.subtractFrom(ifcOrder, itemlist, idPackaging)

                val filteredItemList = ArrayList<Pair<DaoStockItem, Double>>(itemlist.size)
                for (pair in itemlist) {
                    if (pair.first.mStockPcs > 0.0) {
                        //prepocitat nabidku v aktualnim baleni
                        if (!pcsPerUnit.isnull()) {
                            // Divides in place on the returned objects: 24 pieces left at 6 per
                            // packaging become 4.0.
                            pair.first.mStockPcs /= pcsPerUnit
                            filteredItemList.add(pair)
                        }
                    }
                }
                return filteredItemList
            } else {
                return itemlist
            }
        }

        /**
         * Collects the distinct IDItem values the stock holds for any unit of the product, ordered
         * by Expiration. Each one is then resolved from the product upward, so every pair holds
         * the nearest row and its factor. minAvailable is compared with that row's own mStockPcs,
         * without applying the factor.
         */
        fun getItemListForStockProduct(
            daoStock: DaoStock?,
            product: DaoProduct,
            minAvailable: Double? = null
        ): ArrayList<Pair<DaoStockItem, Double>> {
            if (daoStock == null)
                return ArrayList()

            val units = product.getUnitList()
            val ids = units.projection_2("IDProduct")
            val idItemList =  EntityQuery.from("tblStockItem")
                    .where(EntityQuery.builder("IDStock")
                            .andIn("IDProduct", ids),
                            daoStock.mIDStock)
                    .distinct()
                    .orderBy("Expiration")
                    .selectStringList("IDItem")

            val retlist = ArrayList<Pair<DaoStockItem, Double>>(idItemList.size)
            for (idItem in idItemList) {
                val (daoStockItem, pcsPerUnit) = getRecursiveForStockProductItem(daoStock, product, idItem)
                if (daoStockItem != null) {
                    if (minAvailable == null
                        || daoStockItem.mStockPcs >= minAvailable
                    ) {
                        retlist.add(Pair(daoStockItem, pcsPerUnit))
                    }
                }
            }

            return retlist
        }

        /**
         * Offers only items whose row holds at least pcs. Returns false when none do, or when none
         * stay positive after the order's subtraction.
         */
        fun selectBatch(
            appCompatActivity: AppCompatActivity,
            fAddOldest: Boolean,
            ifcOrder: OrderInterface,
            product: DaoProduct,
            pcs: Double,
            idPackaging: String?,
            finalizer: (DaoStockItem)->Unit
        ): Boolean
        {
            val itemlist = getItemListForStockProduct(ifcOrder.stock, product, pcs)
            if (itemlist.isEmpty()) {
                getItemListForStockProduct(ifcOrder.stock, product)
                return false
            }

            ifcOrder.stockState.subtractFrom(ifcOrder, itemlist, idPackaging)

            val itemArr = ArrayList<DaoStockItem>(itemlist.size)
            val labelArr = ArrayList<String>(itemlist.size)
            for (pair in itemlist) {
                if (pair.first.mStockPcs > 0.0) {
                    // Each label reads as item id, remaining count with product.mPackaging, then
                    // the expiration date or an empty string.
                    var label = pair.first.mIDItem
                    val dateStr = pair.first.mExpiration?.dateFormat  ?: ""
                    label += ", " + Str.fmtDoubleUI(pair.first.mStockPcs) + " " + product.mPackaging + ", " + dateStr
                    labelArr.add(label)
                    itemArr.add(pair.first)
                }
            }

            // With several choices and fAddOldest false, a non-cancelable dialog opens and true is
            // returned at once. The finalizer runs later, and only when the positive button is
            // pressed with a row checked.
            if (!fAddOldest && labelArr.size > 1) {
                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                    .setTitle("Vyberte \u0161ar\u017ei")
                    .setSingleChoiceItems(labelArr.toTypedArray(), -1, null)
                    .setCancelable(false)
                    .setNegativeButton("Zru\u0161it", null)
                    .setPositiveButton("Vybrat") { dialog, _ ->
                        val pos = (dialog as AlertDialog).listView.checkedItemPosition
                        if (pos in 0 until labelArr.size) {
                            finalizer(itemArr[pos])
                        }
                    }.create().show()
            } else if (labelArr.size == 1 || (fAddOldest && labelArr.size > 1)) {
                // Index 0 has the earliest expiration, since itemArr keeps the order of the item
                // id query.
                finalizer(itemArr[0])
            } else {
                return false
            }

            return true
        }
    }
}
