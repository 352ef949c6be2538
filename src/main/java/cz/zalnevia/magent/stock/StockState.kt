/*
 * Collects the required piece counts of an order's detail lines into a map keyed by product and
 * optional item, next to the order's stock object. initialize clears the map, takes the order's
 * stock and folds in every detail, and get calls it lazily while no stock is set. A detail with an
 * item is counted twice: under the product-only key and under the product-and-item key.
 * subtractFrom reads these amounts back to lower stock items' piece counts. clear, initialize, add
 * and get lock on the instance.
 */
package cz.zalnevia.magent.stock

import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.order.OrderDetailInterface
import cz.zalnevia.magent.order.OrderInterface
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.iif
import cz.zalnevia.magent.isnull

//  Keeps the order's stock amounts as Stock Pcs-s x Product x Item
class StockState {
    /**
     * Joins product and item with "#", so "P1" and "A" give "P1#A"; a null item goes through
     * ifnull(), which puts every product-only entry of one product under a single key.
     */
    companion object {  fun getId(idProduct: String, idItem: String?) : String { return idProduct + "#" + idItem.ifnull() } }

    fun getStock()      : DaoStock?                      { return stock  }
    private var stock   : DaoStock? = null

    fun getMap()        : HashMap<String, StockProductAmount?>     {  return map  }
    fun                   setStock(x : DaoStock?) { stock = x }

    /**
     * reqPcs is kept in pieces rather than packages, and mOrderDetailList records every detail
     * line that contributed to this entry.
     */
    class StockProductAmount(val product : DaoProduct, var packaging: String?, val idItem: String?, val expiration: SQLiteDateTime?, var stockPcs: Double, var reqPcs: Double)
    {
        fun getOrderDetailSqlidList() = mOrderDetailList.map { odi -> odi.mSqlid }
        val mOrderDetailList = mutableListOf<OrderDetailInterface>()

        fun add(product: DaoProduct, orderPcs: Double, idPackaging: String?) {
            // The factor is looked up for the packaging given to this call, then the
            // packaging is replaced. For example, 12 pcs per given packaging and 2 ordered add 24
            // to reqPcs.
            val pcsPerNewPackaging = product.getPcsPerUnitForPackaging(idPackaging).ifnull(1.0)     // pcs per currently defined packaging
            if (packaging != idPackaging) MAgentApp.nop()
            packaging = idPackaging
            reqPcs += orderPcs * pcsPerNewPackaging
        }

        /**
         * Converts the stored pieces back into units of the given packaging, so 24 pieces at 12
         * per package give 2.0; an unknown factor counts as 1.0.
         */
        fun getReqPcsFor(packaging: String?) : Double {
            val pcsPerPack = product.getPcsPerUnitForPackaging(packaging).ifnull(1.0)     // pcs per currently defined packaging
            return reqPcs / pcsPerPack
        }

        fun getProductNameWithIdItemAndExpiration(): String
        {
            val itemLabel = iif(!idItem.isnull(), "Šarže:" + idItem)
            return product.fullName + " " + itemLabel + " " +
                iif(expiration != null, "Exp:" + expiration?.dateFormat)
        }
    }

    private val map = HashMap<String, StockProductAmount?>()   // keyed by getId(idProduct, idItem)

    fun clear() { synchronized(this) { stock=null; map.clear() }}

    fun initialize(order: OrderInterface) {
        synchronized(this) {
            // clear takes the same lock again, which a JVM monitor allows from the thread that
            // already holds it.
            clear()
            setStock(order.stock)
            addAll(order)
        }
    }

    fun addAll(order: OrderInterface) {
        for (odi in order.detailDaoList) {
            // A null entry in the detail list throws here.
            add(odi!!)
        }
    }

    fun add(detail: OrderDetailInterface) {
        synchronized(this) {
            detail.product?.let {
                // Services never reach the map; this return leaves add itself, not only the let
                // block.
                if (it.isService) {
                    return
                }
                // amount per product, then per product and item
                addToAmount(this, it, detail, it.mIDProduct, null)
                if (detail.mIDItem != null) addToAmount(this, it, detail, it.mIDProduct, detail.mIDItem)
            }
        }
    }

    private fun addToAmount(state: StockState, product: DaoProduct, odi: OrderDetailInterface, idProduct: String, idItem: String?) {
        val id = StockState.getId(idProduct, idItem)
        var spa = state.map[id]

        // An existing entry accumulates the new amount. A new entry exists only while stock is
        // set, so without stock nothing is stored and the detail is not recorded.
        if (spa != null) { spa.add(product, odi.mOrderPcs, odi.mPackaging) }
        else { spa = state.createNewSPA(product, odi.mOrderPcs, odi.mPackaging, idItem, odi.mExpiration); if (spa != null) state.map[id] =  spa }
        spa?.let {  it.mOrderDetailList?.add(odi) }
    }

    fun subtractFrom(order: OrderInterface, list: ArrayList<Pair<DaoStockItem, Double>>, idPackaging: String?) {
        for (pair in list) {
            val product = pair.first.product
            val idItem = pair.first.mIDItem
            if (product == null || idItem == null) continue
            val idProduct = product.mIDProduct
            val qty = pair.second
            val oldPcsPerPackaging = product.getPcsPerUnitForPackaging(idPackaging)
            // Pairs whose product id, item or packaging factor is missing are skipped.
            if (idProduct.isnull() || idItem.isnull() || oldPcsPerPackaging.isnull()) continue
            val spa = this.get(order, idProduct, idItem)
            // reqPcs 24 with qty 2 and 12 pieces per packaging removes 576 pieces.
            spa?.let { pair.first.mStockPcs   -= it.reqPcs * qty * oldPcsPerPackaging }
        }
    }

    operator fun get(order: OrderInterface, idProduct: String, idItem: String?): StockProductAmount? {
        synchronized(this) {
            // While the order has no stock, every call repeats initialize and then returns null.
            if (stock == null) initialize(order)
            if (stock == null) return null
              
            val id = getId(idProduct, idItem)
            return map[id]
        }
    }

    fun createNewSPA(product : DaoProduct, orderPcs: Double, packaging: String?, idItem: String?, expiration : SQLiteDateTime?) : StockProductAmount?
    {
        stock?.let {
            // getBaseStockPcs gives the stock pieces and pieces per pack, so 2 ordered at 12 per
            // pack start reqPcs at 24.
            val (stockPcs, pcsPerPack) = it.getBaseStockPcs(product, packaging, idItem)
            return StockProductAmount(product, packaging, idItem, expiration, stockPcs, pcsPerPack * orderPcs)
        }
        return null
    }
}
