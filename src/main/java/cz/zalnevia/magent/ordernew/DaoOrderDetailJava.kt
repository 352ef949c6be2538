/*
 * Keeps one order line (a row of tblOrderDetail) in step with its owning Order. Companion
 * functions find, create, delete and set quantities for lines keyed by order, line type, product
 * and stock item, and attach the Order to every record they load. On a record, setOrderPcs caps
 * the delivered quantity by the order type's stock rules, updatePrice then takes and rounds prices
 * from the order's price list, and updateSum derives discount, action, base and VAT totals. Line
 * numbers within one order and client stay consecutive: new lines take the highest number plus
 * one, deletion shifts later lines down and duplicate shifts them up. mOrder must be assigned
 * before any pricing, quantity or validation method runs.
 */
package cz.zalnevia.magent.ordernew

import android.content.ContentValues
import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.Validator
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.order.Order
import cz.zalnevia.magent.order.OrderType
import cz.zalnevia.magent.price.DaoDiscount
import cz.zalnevia.magent.price.Discount
import cz.zalnevia.magent.price.Price
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.stock.DaoStockItem
import cz.zalnevia.magent.vat.DaoVat
import java.util.ArrayList
import kotlin.math.abs

/**
 * The constants in the companion are the column names used to build the lookup queries below.
 */
class DaoOrderDetailJava (cv:ContentValues? = null) : DaoLiveData("tblOrderDetail", cv)  {

    companion object {
        const val IDOrder: String = "IDOrder"
        const val IDClient: String = "IDClient"
        const val IDType: String = "IDType"
        const val IDProduct: String = "IDProduct"
        const val IDDiscount: String = "IDDiscount"
        const val IDAction: String = "IDAction"
        const val Packaging: String = "Packaging"
        const val IDItem: String = "IDItem"
        const val Expiration: String = "Expiration"
        const val CargoPcs: String = "CargoPcs"
        const val TransferPcs: String = "TransferPcs"
        const val OrderPcs: String = "OrderPcs"
        const val DeliveredPcs: String = "DeliveredPcs"
        const val UnitPrice: String = "UnitPrice"
        const val ActionPrice: String = "ActionPrice"
        const val IDVAT: String = "IDVAT"
        const val BaseVoVAT: String = "BaseVoVAT"
        const val TotalVAT: String = "TotalVAT"
        const val TotalDiscount: String = "TotalDiscount"
        const val TotalAction: String = "TotalAction"
        const val Comment: String = "Comment"
        const val InclVAT: String = "InclVAT"
        const val IDProductBonus: String = "IDProductBonus"
        const val BonusPcs: String = "BonusPcs"
        const val Line: String = "Line"
        const val NoDiscount: String = "NoDiscount"
        const val PriceListOnly: String = "PriceListOnly"
        const val IDRelated: String = "IDRelated"
        const val RelatedPcs: String = "RelatedPcs"

        /**
         * Returns 0 when the order is null or no line matches; otherwise it returns the count
         * reported by deleteForOrderDetail.
         */
        fun deleteForOrderProductItem(order: Order?, idOrderDetailType: String?, idProduct: String, idItem: String) : Int {
            if (order == null) return 0;
            val rec = getForOrderProductItem(order, idOrderDetailType, idProduct, idItem)
            return if(rec != null) deleteForOrderDetail(order, rec) else 0
        }

        fun deleteForOrderSqlid(order: Order?, sqlid: Long) : Int {
            if (order == null) return 0;
            val rec = getForOrderSqlid(order, sqlid);
            return if(rec != null) deleteForOrderDetail(order, rec) else 0
        }

        fun deleteForOrderDetail(order: Order?, rec : DaoOrderDetailJava?) : Int {
            if (order == null) return 0
            if (!order.isEditable()) return 0
            if (!Db.equalsObjects(order.mIDOrder, rec!!.mIDOrder)) return 0
            val cnt = Db.delete("tblOrderDetail", "sqlite_rowid=?", *EntityQuery.sqlidArgs(rec.mSqlid))
            Db.delete("tblOrderDetailItem", "IDOrder=? AND IDProduct=?", *EntityQuery.getStringArray(rec.mIDOrder, rec.mIDProduct));
            // The renumbering is limited to the order's own IDOrder and IDClient, so lines of
            // other clients are untouched.
            Db.mDb!!.execSQL("UPDATE tblOrderDetail SET Line=Line-1 WHERE IDOrder=? AND IDClient=? AND Line>?", arrayOf(order.mIDOrder, order.mIDClient, rec.mLine.toString()));
            return cnt;
        }

        /**
         * Returns the stored line when one matches; otherwise it returns a new record that is
         * still unsaved.
         */
        fun getOrCreateNewForOrderProductItem(order: Order?, idOrderDetailType: String?, idProduct: String, packaging: String?, idItem: String?) : DaoOrderDetailJava? {
            if (order == null) return null
            return getForOrderProductItem(order, idOrderDetailType, idProduct, idItem)?:
                   createNewForOrderProductItem(order, idOrderDetailType, idProduct, packaging, idItem)
        }

        /**
         * Uses the first entry of the stock item list for the product in the order's stock,
         * copying its item id and expiration. When the list is null or empty, the line gets no
         * item.
         */
        fun createNewForOrderProductWithOldestExpiration(order: Order?, idOrderDetailType: String?, idProduct: String, packaging: String?) : DaoOrderDetailJava? {
            if (order == null) return null
            val oldestExpiring = DaoStockItem.getOldestExpirationFor(order.mStock, DaoProduct.forIdProduct(idProduct));
            if (oldestExpiring != null && oldestExpiring.size > 0) {
                val item = oldestExpiring.firstOrNull()
                return createNewForOrderProductItem(order, idOrderDetailType, idProduct, packaging, item?.mIDItem).also { if (it != null && item != null) it.mExpiration = item.mExpiration }
            }
            else
                return createNewForOrderProductItem(order, idOrderDetailType, idProduct, packaging, null)
        }

        /**
         * Builds the record in memory only; initNew reserves the next Line number, but nothing is
         * written until the caller calls replace or insert.
         */
        fun createNewForOrderProductItem(order: Order?, idOrderDetailType: String?, idProduct: String, packaging: String?, idItem: String?) : DaoOrderDetailJava? {
            if (order == null) return null
            val rec = DaoOrderDetailJava()
            rec.initNew(order, idOrderDetailType, idProduct, packaging, idItem)
            return rec
        }

        /**
         * The match also requires the line type and the stock item, so one product can appear on
         * several lines that differ in either.
         */
        fun getForOrderProductItem(order: Order?, idOrderDetailType: String?, idProduct: String, idItem: String?) : DaoOrderDetailJava? {
            if (order == null) return null
            val rec = DaoRowid.getWhere(DaoOrderDetailJava::class.java, "tblOrderDetail",
                    EntityQuery.builder(IDOrder).and(IDType).and(IDProduct).and(IDItem),
                    order.mIDOrder, idOrderDetailType, idProduct, idItem)
            if (rec != null) rec.mOrder = order
            return rec
        }

        /**
         * The lookup uses only the rowid and does not compare the row's IDOrder with the given
         * order; deleteForOrderDetail checks that later.
         */
        fun getForOrderSqlid(order: Order, sqlid: Long) : DaoOrderDetailJava? {
            val rec = DaoRowid.getWhere(DaoOrderDetailJava::class.java, "tblOrderDetail",
                    EntityQuery.builder("sqlite_rowid"),
                    *EntityQuery.sqlidArgs(sqlid))
            if (rec != null) rec.mOrder = order
            return rec
        }

        /**
         * Loads every line of the order for the order's client and sets mOrder on each one, so the
         * pricing methods can be called on the returned records.
         */
        fun getListFor(order: Order?) : ArrayList<DaoOrderDetailJava>? {
            if (order == null) return null
            val list = EntityQuery.from("tblOrderDetail")
                    .where(EntityQuery.builder(IDOrder).and(IDClient), order.mIDOrder, order.mIDClient)
                    .selectDaoList(DaoOrderDetailJava::class.java)
            for (rec in list)
                rec?.mOrder = order
            return list
        }

        /**
         * With fAdd the pcs are added to an existing matching line; without it a new line with its
         * own Line number is always created. An expiration overwrites the record's value only when
         * one is given. The record is saved with replace().
         */
        fun setProductItemPcs(order: Order?, idOrderDetailType: String?, idProduct: String, packaging: String?
                , idItem: String?, expiration: SQLiteDateTime?, pcs: Double, fAdd: Boolean) : DaoOrderDetailJava? {
            if (order != null) {
                val rec = if(fAdd) getOrCreateNewForOrderProductItem(order, idOrderDetailType, idProduct, packaging, idItem)
                          else createNewForOrderProductItem(order, idOrderDetailType, idProduct, packaging, idItem)
                if (rec != null) {
                    if (expiration != null) rec.mExpiration = expiration
                    rec.setOrderPcs(pcs, fAdd)
                    rec.replace()
                }
                return rec
            }
            return null
        }

        /**
         * Walks the stock items in list order and takes the first one whose available pcs cover
         * the requested pcs. The expiration is copied only for a record that has not been stored
         * yet (mSqlid 0). The record is not saved here. The result is null when no item has enough
         * stock.
         */
        fun setProductPcsForFirstAvilableItem(order: Order?, idOrderDetailType: String?, idProduct: String, packaging: String?
                , pcs: Double, fAdd: Boolean) : DaoOrderDetailJava? {
            if (order != null) {
                val items = DaoStockItem.getOldestExpirationFor(order.mStock, DaoProduct.forIdProduct(idProduct))
                if (items != null)
                    for (item in items) {
                        if (order.getAvailableStockItemPcs(idProduct, packaging, item?.mIDItem, 0L) >= pcs) {
                            val rec =
                                    getOrCreateNewForOrderProductItem(order, idOrderDetailType, idProduct, packaging, item?.mIDItem)
                            if (rec != null) {
                                if (0L == rec.mSqlid) rec.mExpiration = item?.mExpiration
                                rec.setOrderPcs(pcs, fAdd)
                                return rec
                            }
                        }
                    }
            }
            return null
        }

        /**
         * Counts lines of this order and client with the given product and item.
         */
        fun isInOrder(order : Order, idProduct: String, idItem : String?) : Boolean {
            return (0 < EntityQuery.from("tblOrderDetail")
                    .where(EntityQuery.builder(IDOrder).and(IDClient).and(IDProduct).and(IDItem)
                            ,order.mIDOrder, order.mIDClient, idProduct, idItem)
                    .selectIntNotNull("count(*)") )
        }

        /**
         * Returns null when the product has no minimum price or when the price after the discount
         * still reaches it; otherwise it returns the minimum price. Example: price 100 with a
         * discount worth 10 gives 90, and a minimum of 95 returns 95.
         */
        fun checkMinPrice(product: DaoProduct, price: Double, idDiscount : String?) : Double? {
            if (product.mMinPrice == null) return null
            var finalPrice = price
            if (!isnull(idDiscount)) {
                val d = Discount(idDiscount!!);
                if (d.isValid) finalPrice -= d.getDiscount(finalPrice)!!
            }
            return if (finalPrice >= product.mMinPrice!!) null else product.mMinPrice
        }
    }


    /**
     * Set by every lookup in the companion and by initNew; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mOrder: Order
    var mIDOrder by StringDelegate()
    var mIDType by StringNullDelegate()
    var mIDClient by StringDelegate()
    var mIDProduct by StringDelegate()
    var mIDDiscount by StringNullDelegate()
    var mIDAction by StringNullDelegate()
    var mCargoPcs: Double? by DoubleNullDelegate()
    var mTransferPcs by DoubleNullDelegate()
    /**
     * Used in place of mOrderPcs for pricing and sums when the order type takes the price from
     * delivered quantity.
     */
    var mDeliveredPcs by DoubleDelegate()
    var mOrderPcs by DoubleDelegate()
    var mUnitPrice by DoubleDelegate()
    /**
     * A null action price means mUnitPrice is the effective price; see getPrice.
     */
    var mActionPrice by DoubleNullDelegate()
    var mBaseVoVAT : Double by DoubleDelegate()
    var mIDVAT by StringNullDelegate()
    var mTotalVAT by DoubleDelegate()
    var mTotalDiscount by DoubleDelegate()
    var mTotalAction by DoubleDelegate()
    var mComment by StringNullDelegate()
    var mInclVAT by BooleanDelegate()
    var mIDProductBonus by StringNullDelegate()
    var mBonusPcs by DoubleNullDelegate()
    /**
     * 1-based position of the line within its order and client.
     */
    var mLine by IntDelegate()
    var mNoDiscount by BooleanDelegate()
    var mPriceListOnly by BooleanNullDelegate()
    var mIDRelated by StringNullDelegate()
    var mRelatedPcs by DoubleNullDelegate()
    var mPackaging        by StringNullDelegate()
    var mIDItem           by StringNullDelegate()
    var mExpiration       by SQLiteDateTimeNullDelegate()


    /**
     * This is resolved on first access and again whenever mIDProduct changes, as in
     * setProductPackaging.
     */
    private var mProductCache: DaoProduct? = null
    /**
     * Holds the product id that mProductCache was loaded for; if a lookup returns null, that null
     * stays cached until mIDProduct changes.
     */
    private var mProductCacheId: String? = null
    val product : DaoProduct? get() {
        if (mProductCacheId != mIDProduct) {
            mProductCache = DaoProduct.forIdProduct(mIDProduct)
            mProductCacheId = mIDProduct
        }
        return mProductCache
    }

    /**
     * Cena za vybrané balení včetně slevy. Může být null.
     */
    fun pricePerUnitAfterDiscount(packagingNr: Int) : Double? {
        // Returns null when the product is missing or either packaging has no pieces-per-unit
        // value. Otherwise it multiplies the pieces in the requested packaging by the action price
        // (or the unit price), divides by the pieces in the line's packaging and takes off the
        // discount coefficient as a percentage. Example: 12 pcs, price 2.0, line packaging 1 pc,
        // coefficient 10 gives 24 × 90 / 100 = 21.6.
        val pcsForOrderPacking = product?.pcsPerUnit(packagingNr)
        val pcsForItemPacking = product?.getPcsPerUnitForPackaging(mPackaging) // mPackaging může být null
        if(pcsForOrderPacking == null || pcsForItemPacking == null) {
            return null
        }
        val discount = DaoDiscount.forIdDiscount(mIDDiscount)?.mCoefficient
        val priceWithoutDiscount = pcsForOrderPacking * ifnull(mActionPrice, mUnitPrice)
        return if(discount == null) {
            priceWithoutDiscount / pcsForItemPacking
        } else {
            (priceWithoutDiscount / pcsForItemPacking) * (100 - discount) / 100
        }
    }

    /**
     * initNew calls this first, so every new line starts with zero amounts and no action price
     * before its order fields are set.
     */
    override fun defaults() {
        mOrderPcs = 0.0
        mDeliveredPcs = 0.0
        mUnitPrice = 0.0
        mActionPrice = null
        mInclVAT = false
        mBaseVoVAT = 0.0
        mTotalVAT = 0.0
        mTotalDiscount = 0.0
        mTotalAction = 0.0
        mLine = 0
    }

    val inclVat : Boolean get() = mInclVAT

    /**
     * The Line query reads the highest Line of the order and client, so the new line goes to the
     * end.
     */
    private fun initNew(order: Order, idOrderDetailType: String?, idProduct: String, packaging: String?, idItem: String?) {
        defaults()
        val orderLines = Db.fetchIntNotNull("select Line from tblOrderDetail where IDOrder=? AND IDClient=? order by Line desc", order.mIDOrder, order.mIDClient)
        mLine = orderLines + 1
        mOrder = order
        mIDOrder = order.mIDOrder
        mIDClient = order.mIDClient
        mIDType = idOrderDetailType
        // mIDProduct has to be set before the product getter is read on the next lines, because
        // the getter loads by that id.
        mIDProduct = idProduct
        mPackaging = packaging
        mIDItem = idItem
        // VAT comes from the order's price list for this product, or from the product when the
        // price list gives none.
        mIDVAT = order.mPriceList?.getVatFor(idProduct)?:product?.mIDVAT
        mNoDiscount = product?.mNoDiscount ?: false
        // Products marked mNoDiscount never inherit the order-level discount.
        if(!mNoDiscount) {
            mIDDiscount = order.mIDDiscount
        }
        mPriceListOnly = product?.mPriceListOnly ?: false
    }

    fun duplicate() {
        Db.mDb!!.execSQL("update tblOrderDetail set Line=Line+1 where IDOrder=? and IDClient=? and Line>?", arrayOf(mIDOrder, mIDClient, mLine.toString()))
        mLine = mLine+1
        insert()
    }

    /**
     * True when the stock item list for this product in the order's stock is not empty.
     */
    fun hasItemsAvailable() : Boolean{
        val items = DaoStockItem.getOldestExpirationFor(mOrder.mStock, product)
        return items != null && items.size > 0
    }

    fun getPrice() : Double? = mActionPrice?:mUnitPrice

    /**
     * Nastaví množství a cenu.
     * Resp. v případě bAdd přičte k aktuálnímu množství,
     * potom vypočte cenu.
     * @return false, pokud bylo množství sníženo na stav skladu
     */
    fun setOrderPcs(pcsIn: Double, bAdd: Boolean): Boolean {
        // With bAdd the new pcs are added to the current mOrderPcs first, so the stock limit below
        // applies to the total. For types 'F', 'M' and 'O', the delivered quantity equals pcs when
        // the product flags contain "V" or the order type allows negative stock. Otherwise it is
        // capped at the stock, with negative stock counted as 0. Stock operation types not listed
        // leave delivered at 0. Price and sums are then recalculated in that order.
        var pcs = pcsIn
        if(bAdd) {
            pcs += mOrderPcs
        }
        var allowedDelivered : Double = 0.0
        var orderPcsKept  = true
        when(mOrder.mOrderType.stockOperationType) {
            'I' ->
                    allowedDelivered = pcs
            'V' ->
                allowedDelivered = mOrder.mStock.getStockPcs(product, mPackaging, mIDItem) - pcs
            'F', 'M', 'O' ->
                if (product?.mFlags!=null&&product!!.mFlags!!.contains("V")) {
                    allowedDelivered =  pcs
                }
                else if (mOrder.mOrderType.allowNegativeStock()) {
                    allowedDelivered = pcs
                } else {
                    var stock = mOrder.mStock.getStockPcs(product, mPackaging, mIDItem)      // nemozno vratit viac ako je na sklade
                    if(stock < 0) stock=0.0
                    allowedDelivered = if (stock > pcs) pcs else stock
                    // isnull on the difference treats equal values as no shortfall. Example: stock
                    // 3 and pcs 5 give delivered 3; when order and delivered must match, mOrderPcs
                    // also becomes 3 and the method returns false.
                    if (mOrder.mOrderType.orderPcsEqualsDelivered() && !isnull(pcs-allowedDelivered)) {
                        pcs = allowedDelivered
                        orderPcsKept = false
                    }
                }
        }
        mOrderPcs = pcs
        mDeliveredPcs = allowedDelivered
        updatePrice(false)
        updateSum()
        return orderPcsKept
    }

    fun setDeliveredPcs(deliveredPcs: Double?) : Boolean {
        // A null argument throws at the !!. The value is changed only when it differs. Sums are
        // not recomputed here, so the caller has to call updateSum afterwards.
        if (!isnull(mDeliveredPcs - deliveredPcs!!)) {
            mDeliveredPcs = deliveredPcs
            if (mOrder.mOrderType.priceFromDelivered()) {
                updatePrice(false) // Cena se počítá z dodaného množství
            }
            return true
        }
        return false
    }

    /**
     * Zjistí cenu a vrátí true, pokud by se cena změnila.
     */
    fun updatePrice(fChangeActionPrice: Boolean) : Boolean {
        // Nastavení ceny
        var pcs = mOrderPcs
        // The quantity decides which price tier the price list returns.
        if (mOrder.mOrderType.priceFromDelivered()) {
            pcs = mDeliveredPcs
        }
        // The lookup depends on product, packaging, quantity, whether the order type allows
        // actions, the stock item and the client.
        var bv: Price? = mOrder.mPriceList?.getPrice(mIDProduct, mPackaging, pcs, mOrder.mOrderType.allowAction(), mIDItem, mIDClient)
        var change = false
        if (bv != null) {   // Pokud by ceník z nějakého důvodu nenacházel cenu, necháme jak je.
            if (bv.mUnitPrice != null)
                // Both prices are rounded by the order's item-unit rule before they are compared,
                // so a rounding-only difference is not reported as a change.
                bv.mUnitPrice = mOrder.roundValue(ifnull(bv.mUnitPrice), OrderType.ROUND_ITEM_UNIT, false)
            if (bv.mActionPrice != null)
                bv.mActionPrice = mOrder.roundValue(ifnull(bv.mActionPrice), OrderType.ROUND_ITEM_UNIT, false)
            // Change is measured against the old prices before they are overwritten below.
            change = !isnull(ifnull(mUnitPrice) - ifnull(bv.mUnitPrice))
                    || !isnull(ifnull(mActionPrice) - ifnull(bv.mActionPrice))
            mUnitPrice = ifnull(bv.mUnitPrice)
            // The action price is replaced only when forced or when the price list's action id
            // differs. A price typed in through setUnitPrice has mIDAction null, so it survives
            // recalculation as long as the price list also returns no action.
            if (fChangeActionPrice || !Db.equalsObjects(bv.mIDAction, mIDAction)) {
                mActionPrice = bv.mActionPrice
                mIDAction = bv.mIDAction

                // When an action price is set, clear the discount
                if(!isnull(mActionPrice)) {
                    // An action price and a discount are never kept together on one line.
                    mIDDiscount = null
                }
            }
            // Pokud výjimečně nemá cenu příslušející produktu tuto DPH resp. inkCenu
            change = change || !Db.equalsObjects(mIDVAT, bv.mIDVat)
            // A VAT change also counts as a change, because updateSum depends on the VAT.
            mIDVAT = bv.mIDVat
            mInclVAT = bv.mInclVat
        }
        // When neither the price list nor the previous state gives a VAT id, the product's VAT is
        // used.
        if (isnull(mIDVAT)) {
            mIDVAT = product?.mIDVAT
        }
        return change
    }

    /**
     * Check the minimal price according to the discount that are we going to apply.
     * @return null if the minimal price is OK, minPrice otherwise.
     */
    fun checkMinPrice (price: Double?): Double? {
        return checkMinPrice(price, mIDDiscount)
    }

    fun checkMinPrice (price: Double?, idDiscount: String?): Double? {
        // The check uses the whole line total rather than one unit, so the discount is applied
        // exactly as updateSum applies it.
        val minPrice = product?.mMinPrice ?: return null

        // Quantity: delivered if the price is taken from delivered items.
        var pcs = mOrderPcs
        if (mOrder.mOrderType.priceFromDelivered()) {
            pcs = mDeliveredPcs
        }
        // A near-zero quantity returns null and avoids dividing by pcs below.
        if (abs(pcs) < 0.001) return null

        // Sum price without discount.
        var sum = ifnull(Db.multiply(ifnull(price!!), pcs)!!)

        // Apply the discount.
        var d: Discount? = null
        if (!isnull(idDiscount)) {
            d = Discount(idDiscount!!)
            if (d.isValid) {
                sum -= d.getDiscount(sum)!!
            }
        }

        // If the price includes VAT, remove it.
        val vat = DaoVat.forIdNotNull(mIDVAT)
        // For prices with VAT, the rounded VAT is removed first, so the per-unit value compared
        // with minPrice is a net value.
        if (inclVat) {
            val vatSum = mOrder.roundValue(vat.getVatFromPrice(sum, true)!!, OrderType.ROUND_ITEM_VAT, false)
            sum = mOrder.roundValue(sum - vatSum, OrderType.ROUND_ITEM_BASE, false)
        }
        // When the price is too low, the return is the minimum price raised by the discount
        // coefficient, so that applying the discount lands on the minimum. A 100 % coefficient
        // would divide by zero, so minPrice is returned as is.
        return if (sum/pcs >= minPrice) null else {
            // Not for 100 %: price / (1 - discount)
            if(d!= null && d.mCoefficient < 100) minPrice / (1 - d.mCoefficient / 100) else minPrice
        }
    }

    /**
     * Check minPrice with a given discount and return the name of discount that is OK for use.
     * The null means NO_DISCOUNT pricelist.
     */
    fun checkMinPrice(idDiscount:String) : String? {
        // When the given discount already passes, null is returned without any lookup.
        val minPrice = checkMinPrice(getPrice(), idDiscount)
        if (minPrice != null) {
            val price = if (isnull(this.mActionPrice)) this.mUnitPrice else this.mActionPrice
            if(isnull(price)) return null
            // Expresses the minimum price as a percentage of the current price. The query then
            // picks the type 'D' price list entry with the largest coefficient that stays within
            // 100 minus that percentage. Example: price 100 and minimum 92 give 92, so the largest
            // coefficient at or below 8 is chosen.
            val minPriceWithDiscount = product?.mMinPrice?.times(100.0)?.div(price!!)
            return Db.fetchString("SELECT Name FROM tblPriceList WHERE IDType='D' AND Coefficient<=? ORDER BY Coefficient DESC", (100.0 - minPriceWithDiscount!!).toString())
        }
        return null
    }

    /**
     * Nastaví jednotkovou cenu. Resp. pokud je NULL, provede Update.
     * @return true=může dojít ke změně součtu dokladu
     */
    fun setUnitPrice(price: Double?) : Boolean {
        // null clears any action or manual price and recalculates with fChangeActionPrice set, so
        // the price list's action is taken over again.
        if (price == null) {
            mActionPrice = null
            mIDAction = null
            return updatePrice(true)
        } else {
            // Products limited to the price list reject a manual price.
            if (product?.mPriceListOnly ?: false) return false
            val newPrice = mOrder.roundValue(price, OrderType.ROUND_ITEM_UNIT, false)
            // The new price is compared with the effective price, so re-entering the current price
            // changes nothing.
            val oldPrice = ifnull(mActionPrice, mUnitPrice, 0.0)
            return if (!isnull(newPrice - oldPrice)) {
                mIDAction = null
                // Example: unit price 10 and input 9 store 9 as an action price with no action id;
                // input 10 clears the action price. The sum is not recomputed here.
                if (newPrice != mUnitPrice) {
                    mActionPrice = newPrice
                } else {
                    mActionPrice = null
                }
                true
            } else false
        }
    }

    /**
     * setDiscount
     * @return true pokud je třeba přepočíst součet
     */
    fun setDiscount(idDiscount: String?) : Boolean {
        // Ignored for products without discount and when the discount id is unchanged; otherwise
        // the sums are recomputed at once.
        if (!mNoDiscount && !Db.equalsObjects(mIDDiscount, idDiscount)) {
            mIDDiscount = idDiscount
            updateSum()
            return true
        }
        return false
    }

    /**
     * Sets the product and packaging and recalculates the price.
     * @return true if the price changed
     */
    fun setProductPackaging(idProduct: String, packaging: String): Boolean {
        if (Db.equalsObjects(mIDProduct, idProduct)
                && Db.equalsObjects(mPackaging, packaging)) return false
        // Changing mIDProduct also makes the product getter reload on its next read.
        mIDProduct = idProduct
        mPackaging = packaging
        val ret = updatePrice(true)
        // Sums are recomputed only when updatePrice reports a change, which includes a VAT change.
        if(ret) updateSum()
        return ret
    }

    fun setIdItem(idItem: String, expiration: String): Boolean {
        // The same item id returns false even when a different expiration is passed.
        if (Db.equalsObjects(mIDItem, idItem)) return false
        mIDItem = idItem
        // The expiration string is parsed by the SQLiteDateTime constructor.
        mExpiration = SQLiteDateTime(expiration)
        val ret = updatePrice(true)
        if(ret) updateSum()
        return ret
    }

    /**
     * Vypočte součty.
     * Je třeba zavolat po změně některé z hodnot:
     * mOrderPcs | mUnitPrice | mActionPrice |
     * mIDDiscount | mIDVAT | mInclVAT
     */
    fun updateSum() {
        var orderPcs = mOrderPcs
        if (mOrder.mOrderType.priceFromDelivered()) {
            orderPcs = mDeliveredPcs
        }
        var value = mUnitPrice
        if (mActionPrice != null) {
            value = mActionPrice!!
        }
        var baseWithoutDiscount = mUnitPrice
        // Lines of type "K" negate both the effective price and the unit price, so every total on
        // such a line comes out negative.
        if ("K" == mIDType) {
            value = -value
            baseWithoutDiscount = -baseWithoutDiscount
        }
        // Discount is applied to the quantity times the effective price.
        var base = Db.multiply(value, orderPcs)!!.ifnull() // both are always non null
        // Sleva
        mTotalDiscount = 0.0
        if (!isnull(mIDDiscount)) {
            val d = Discount(mIDDiscount!!)
            // An id that no longer gives a valid Discount is cleared from the line, and no
            // discount is applied.
            if (!d.isValid) {
                mIDDiscount = null
            } else {
                mTotalDiscount = d.getDiscount(base).ifnull()
            }
        }
        base -= mTotalDiscount
        // Total akční zboží
        mTotalAction = (baseWithoutDiscount.ifnull() - value.ifnull()) * orderPcs
        // VAT
        val vat = DaoVat.forIdNotNull(mIDVAT)
        // Without VAT in the price, the base is rounded first and VAT is computed from it. With
        // VAT included, VAT is taken out of the gross amount and the base is what remains. Either
        // way, both parts go through the order's item rounding rules.
        if (!ifnull(mInclVAT)) {
            // Pokud zadám cenu bez DPH, zaokrouhluju obě části: B a V.
            mBaseVoVAT = mOrder.roundValue(base, OrderType.ROUND_ITEM_BASE, false)
            mTotalVAT = vat.getVatFromPrice(mBaseVoVAT, false)!!
            mTotalVAT = mOrder.roundValue(mTotalVAT, OrderType.ROUND_ITEM_VAT, false)

        } else { // Pokud zadám cenu s DPH, vypočtu V z ceny a B = B-V.
            mTotalVAT = vat.getVatFromPrice(base, true)!!
            mTotalVAT = mOrder.roundValue(mTotalVAT, OrderType.ROUND_ITEM_VAT, false)
            mBaseVoVAT = mOrder.roundValue(base - mTotalVAT, OrderType.ROUND_ITEM_BASE, false)

        }
    }

    /**
     * Builds a Validator from two steps. A step returns true to go on at once; it returns false
     * after showing a dialog, and the dialog buttons then continue the validator with cancel or
     * next. The checks read the passed detail, not this record.
     */
    fun getValidator(a: AppCompatActivity, order: Order, detail: DaoOrderDetailJava?): Validator {
        return Validator(arrayOf(
                { _, validator: Validator ->
                    var rt = true
                    // Addition order requirement
                    if (detail != null) {
                        val addPcs = detail.product?.mAddOrderPcs
                        // The first step fires when the ordered quantity is not a whole multiple
                        // of the product's mAddOrderPcs.
                        if (addPcs != null && addPcs > 0 && !isnull(detail.mOrderPcs / addPcs - Math.rint(detail.mOrderPcs / addPcs))) {
                            // Truncation gives the lower multiple. Example: mAddOrderPcs 6 and
                            // quantity 10 suggest 6 or 12.
                            val addPcsLess: Int = (detail.mOrderPcs / addPcs).toInt()
                            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(a)
                                    .setTitle("Objednaný počet není násobkem počtu na objednávku:" + addPcs.toString())
                                    .setMessage("Nejbližší násobky jsou " + (addPcsLess * addPcs).toString() + " nebo " + ((addPcsLess + 1) * addPcs).toString() + "\nChcete přesto objednat " + detail.mOrderPcs.toString() + ifnull(detail.mPackaging) + "?")
                                    .setNegativeButton(android.R.string.no) { di: DialogInterface, which: Int -> validator.cancel() }
                                    .setPositiveButton(android.R.string.yes) { di: DialogInterface, which: Int -> validator.next(false) }
                                    .create().show()
                            rt = false
                        }
                    }
                    rt
                },
                { _, validator: Validator ->
                    var rt = true
                    // Stock requirement
                    if (detail != null && !order.checkStock(detail.mIDProduct, detail.mPackaging
                            , detail.mIDItem, detail.mOrderPcs, detail.mSqlid)) {
                        // Order quantity must equal the delivered quantity
                        if(order.mOrderType.orderPcsEqualsDelivered()) {
                            // When order and delivered quantity must be equal, the user can only
                            // cancel.
                            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(a)
                                    .setTitle("Nelze přidat položku do dokladu!")
                                    .setMessage("Požadované množství není na skladě.")
                                    .setPositiveButton(android.R.string.ok) { di: DialogInterface, which: Int -> validator.cancel() }
                                    .create().show()
                            rt = false
                        } else {
                            // Otherwise the user may cut the quantity to the current stock. "Ano"
                            // calls setOrderPcs with the stock amount, and "Ne" calls it again
                            // with the same amount, which reapplies the stock rules and prices.
                            val stockPcs = order.mStock.getStockPcs(detail.product, detail.mPackaging, detail.mIDItem)
                            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(a)
                                    .setTitle("Požadované množství (" + Str.fmtDoubleUI(detail.mOrderPcs) + " " + detail.mPackaging + ") není na skladě.")
                                    .setMessage("Chcete snížit dodané množství dle aktuálního stavu (" + Str.fmtDoubleUI(stockPcs) + " " + detail.mPackaging + ") na skladě?")
                                    .setNegativeButton("Ne") { di: DialogInterface, which: Int ->
                                        detail.setOrderPcs(detail.mOrderPcs, false) // Nastaví se alespoň zajistit změnu dokladu
                                        validator.next(false)
                                    }
                                    .setPositiveButton("Ano") { di: DialogInterface, which: Int ->
                                        detail.setOrderPcs(stockPcs, false) // Nastaví se skutečný stav
                                        validator.next(true)
                                    }
                                    .create().show()
                            rt = false

                        }
                    }
                    rt
                })
        )
    }
}
