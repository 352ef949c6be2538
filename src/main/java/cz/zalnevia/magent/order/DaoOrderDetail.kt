/*
 * Stores one order line as a live database row and keeps its quantities, prices and totals
 * consistent. A quantity change goes through updatePcs, which splits it into ordered and delivered
 * pieces according to the order type's stock operation. It then calls updatePrice to take the unit
 * price, action price and VAT from the order's price list, or from the product's EU price, and
 * updateSum to derive discount, action difference, base and VAT, before replace saves the row.
 * Rows whose IDRelated holds another row's mRowid are components of a product set, and duplicate,
 * delete and updatePcs pass their work on to them.
 */
package cz.zalnevia.magent.order

import android.content.ContentValues
import android.database.Cursor
import android.widget.TextView
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.currency.DaoCurrencyRate
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.data.Validator
import cz.zalnevia.magent.extensions.round8
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.getDouble
import cz.zalnevia.magent.getLong
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.price.DaoDiscount
import cz.zalnevia.magent.price.DaoPrice
import cz.zalnevia.magent.price.DaoPriceList
import cz.zalnevia.magent.price.DaoPriceListDiscount
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.product.DaoProductSet
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.stock.DaoStockItem
import cz.zalnevia.magent.vat.DaoVat
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The secondary constructor binds the row to tblOrderDetail. The primary one lets callers use
 * another detail table with the same columns.
 */
open class DaoOrderDetail(cv: ContentValues? = null, tblDetail: String): DaoLiveData(tblDetail, cv), OrderDetailInterface {
    @JvmOverloads constructor(cv: ContentValues? = null) : this(cv, "tblOrderDetail")

    /**
     * The owning order, which must be assigned before any pricing, saving or deleting. createNew,
     * getListForOrder and getRelatedDetails assign it, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var ifcOrder : OrderInterface

    var mIDOrder by StringDelegate()
    /**
     * The value "S" makes updateSum negate both prices, so every total of such a line comes out
     * negative.
     */
    var mIDType: String? by StringNullDelegate()
    var mIDClient by StringDelegate()
    override var mIDProduct: String? by StringNullDelegate()
    override var mIDDiscount: String? by StringNullDelegate()
    override var mIDAction: String? by StringNullDelegate()
    var mPLDiscount: Double? by DoubleNullDelegate()
    var mCargoPcs: Double? by DoubleNullDelegate()
    var mTransferPcs: Double? by DoubleNullDelegate()
    var mDeliveredPcs by DoubleDelegate()
    override var mOrderPcs by DoubleDelegate()
    override var mPackaging: String? by StringNullDelegate()
    override var mUnitPrice by DoubleDelegate()
    /**
     * Null means no action price. When it is set, updateSum and price use it instead of
     * mUnitPrice.
     */
    override var mActionPrice: Double? by DoubleNullDelegate()
    override var mBaseVoVAT by DoubleDelegate()
    override var mIDVAT by StringDelegate()
    override var mTotalVAT by DoubleDelegate()
    override var mTotalDiscount by DoubleDelegate()
    override var mTotalAction by DoubleDelegate()
    var mComment: String? by StringNullDelegate()
    override var mInclVAT by BooleanDelegate()
    var mIDProductBonus: String? by StringNullDelegate()
    var mBonusPcs: Double? by DoubleNullDelegate()
    /**
     * Display position within the order. createNew assigns the highest existing Line plus one, and
     * hidden set components get 0.
     */
    override var mLine by IntDelegate()
    var mNoDiscount by BooleanDelegate()
    var mPriceListOnly by BooleanDelegate()
    /**
     * For a set component, the mRowid of the set's own line. It is null for ordinary lines.
     */
    override var mIDRelated: String? by StringNullDelegate()
    /**
     * Multiplier for a set component: updatePcs stores the set's pieces times this value.
     */
    override var mRelatedPcs: Double? by DoubleNullDelegate()
    override var mIDItem: String? by StringNullDelegate()
    override var mExpiration: SQLiteDateTime? by SQLiteDateTimeNullDelegate()

    override val product by lazyOn(arrayOf("IDProduct")) { DaoProduct.forIdProduct(mIDProduct) }
    override val discount by lazyOn(arrayOf("IDDiscount")) { DaoDiscount.forIdDiscount(mIDDiscount) }
    override val priceListDiscount by lazyOn(arrayOf("IDProduct")) { DaoPriceListDiscount.forId(ifcOrder.mIDPriceList, mIDProduct) }
    override val actionPriceList by lazyOn(arrayOf("IDAction")) { DaoPriceList.forIdPriceList(mIDAction) }
    override val vat by lazyOn(arrayOf("IDVAT")) { DaoVat.forId(mIDVAT) }
    override val mDaoMap by lazy { mapOf<String, DaoLiveData?>("product" to product) }
    override val actionList by lazyOn(arrayOf("IDAction")) { DaoPriceList.forIdPriceList(mIDAction) }

    val packaging: String
        /**
         * Falls back to "ks" when no packaging is stored.
         */
        get () = ifnull(mPackaging, "ks")

    override val isEnabledPcsEdit: Boolean
        get() = productSet?.isEnabledPcsEdit?:true

    override val isEnabledActionPrice: Boolean
        get() = super.isEnabledActionPrice && !mPriceListOnly

    override val isNotAddToTotals: Boolean
        get() = productSet?.isNotAddToTotals?:false


    val pricePerUnitAfterDiscount: Double?
        get() {
            // Resolves the packaging number of the stored packaging and uses 1 when the product
            // does not know it.
            val packaging = product?.packaging(mPackaging)
            return pricePerUnitAfterDiscount(ifnull(packaging, 1))
        }

    /**
     * Converts the line price into the price of the unit given by packagingNr and applies the
     * discount percentage. For example, with 10 pieces per target unit, 5 pieces per stored
     * packaging, unit price 100 and a 20 % coefficient: 10 × 100 = 1000, then 1000 / 5 = 200, then
     * 200 × 80 / 100 = 160. The result is null without a product or when either piece count is
     * unknown.
     */
    fun pricePerUnitAfterDiscount(packagingNr: Int): Double? {
        val pcsPerUnit = product?.pcsPerUnit(packagingNr)
        val pcsPerPackaging = product?.getPcsPerUnitForPackaging(mPackaging)
        return if (pcsPerUnit != null && pcsPerPackaging != null) {
            val coefficient = DaoDiscount.forIdDiscount(mIDDiscount)?.mCoefficient
            val price = pcsPerUnit.times(ifnull(mActionPrice, mUnitPrice))
            if (coefficient == null) price.div(pcsPerPackaging)
            else price.div(pcsPerPackaging).times(100.0.minus(coefficient)).div(100.0)
        } else null
    }

    val inclVat: Boolean
        get() = mInclVAT

    /**
     * Called by createNew before any other field is set, so that the non-null numeric columns
     * start from zero.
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

    /**
     * Inserts a copy of this line right after the original. Related rows are read first, while
     * mRowid still names the original. Each copied component is then pointed at this object's
     * mRowid as it stands after insert.
     */
    fun duplicate() {
        val related = getRelatedDetails()
        if(mLine > 0) {
            // Shifts every later line down by one and marks those rows changed. Lines with mLine
            // 0, the hidden components, are not shifted.
            Db.execSQL("update ${ifcOrder.tblDetail} set SYNCSTAT = 'C', DM=datetime('now'), Line=Line+1 where ${ifcOrder.idOrderColumn}=? and IDClient=? and Line>?", ifcOrder.idOrder, mIDClient, mLine.toString())
            mLine += 1
        }
        insert()
        for(detail in related) {
            detail.duplicate()
            detail.mIDRelated = mRowid
            detail.replace()
        }
    }

    override fun update(): Int {
        // Marks the order totals stale before each write, so that order sums are recomputed after
        // any line change.
        ifcOrder.setNotRecomputed()
        return super.update()
    }

    override fun insert(): Long {
        ifcOrder.setNotRecomputed()
        return super.insert()
    }

    /**
     * Only immediate deletion is supported, otherwise it throws. The line is first removed from
     * the order's in-memory list.
     */
    override fun delete(immediate: Boolean, more: Boolean) {
        if (!immediate)
            throw MAgentException("DaoOrderDetail", "delete must be immediate")
        ifcOrder.setNotRecomputed()
        (ifcOrder.detailDaoList as MutableCollection<OrderDetailInterface>).remove(this)
        for (dao in getRelatedDetails())
            // Components are deleted with more = true, so that only the outermost call renumbers
            // the remaining lines, and does it once.
            dao.delete(immediate, true)
        super.delete(immediate, more)
        if (!more)
            ifcOrder.renumberLines()
    }



    override val hasItemsAvailable: Boolean
        get() {
            // True when the order's stock has at least one stock item for this product.
            val items = DaoStockItem.getOldestExpirationFor(ifcOrder.stock, product)
            return  items != null && items.size > 0
        }

    val price: Double?
        get() = if (mActionPrice != null) mActionPrice else mUnitPrice

    /**
     * Splits pcs into pcsOut, which becomes mOrderPcs, and pcsDel, which becomes mDeliveredPcs.
     * For OUT-type stock operations, services and types that allow negative stock deliver
     * everything. Otherwise delivery is capped by stock. For example, with stock 3 and pcs 5 the
     * line orders 5 and delivers 3. If the type requires ordered to equal delivered, both become 3
     * and the result is Failed. Negative stock counts as 0.
     */
    override fun updatePcs(pcs: Double, deleteIfZero: Boolean, fIgnoreStock: Boolean): Pair<OrderDetailInterface?, OrderInterface.EAddResult> {
        var result = OrderInterface.EAddResult.Changed
        var pcsOut: Double
        val pcsDel: Double

        // With fIgnoreStock the ordered and delivered pieces are both set to pcs.
        if (!fIgnoreStock) {
            // Uprav mnozstvi podle skladu (pro vydejku)
            when (ifcOrder.orderType?.stockOperationType) {
                DaoOrderType.eStockOperation.OUT, DaoOrderType.eStockOperation.COMMISION, DaoOrderType.eStockOperation.COMMISION_BACK -> {
                    pcsOut = pcs
                    val product = product
                    if (product != null && product.isService == true)
                        pcsDel = pcsOut
                    else if (ifnull(ifcOrder.orderType?.allowNegativeStock))
                        pcsDel = pcsOut
                    else {
                        val stockPcs = ifnull(ifcOrder.stock?.getStockPcs(product, mPackaging, mIDItem))
                        pcsOut = if (stockPcs < 0.0) 0.0 else stockPcs
                        if (pcsOut > pcs)
                            pcsOut = pcs
                        if (ifcOrder.orderType?.orderPcsEqualsDelivered == true && !isnull(pcs - pcsOut)) {
                            result = OrderInterface.EAddResult.Failed
                            pcsDel = pcsOut
                        } else {
                            pcsDel = pcsOut
                            pcsOut = pcs
                        }
                    }
                }
                DaoOrderType.eStockOperation.IN -> {
                    pcsOut = pcs
                    pcsDel = pcsOut
                }
                // For inventory, pcs is the counted amount and delivered is the difference from
                // stock. With stock 10 and a count of 7, delivered is 3.
                DaoOrderType.eStockOperation.INVENTORY -> {
                    // Dodane mnozstvi je rozdil stavu skladu a zadaneho mnozstvi
                    pcsDel = ifnull(ifcOrder.stock?.getStockPcs(product, mPackaging, mIDItem)) - pcs
                    pcsOut = pcs
                }
                else -> {
                    // Operations without a stock effect deliver nothing.
                    pcsOut = pcs
                    pcsDel = 0.0
                }
            }
        } else {
            pcsOut = pcs
            pcsDel = pcs
        }

        // When isnull treats the resulting pieces as empty and the caller asked for it, the row is
        // removed and the caller must reload its list.
        if (isnull(pcsOut) && deleteIfZero) {
            delete()    // item is deleted. Return null
            return Pair(null, OrderInterface.EAddResult.Reload)
        }
        // A component multiplies by its share of the set. With RelatedPcs 2 and pcs 3, it orders
        // 6.
        mRelatedPcs?.let {
            mOrderPcs = it.times(pcsOut)
            mDeliveredPcs = it.times(pcsDel)
        } ?: run {
            mOrderPcs = pcsOut
            mDeliveredPcs = pcsDel
        }
        // Price must come before the sum, because updateSum reads the prices and mIDVAT that
        // updatePrice sets. Only after both steps is the row saved.
        updatePrice(ifnull(ifcOrder.orderType?.allowAction))  // true = zaloz akcni price
        updateSum()
        replace()

        product?.let {
            if(it.isRelated) {
                // Each component receives the set's unmultiplied pcsOut, because it applies its
                // own mRelatedPcs. Each one is checked against stock on its own. The result
                // becomes Reload once at least one component exists.
                for(detail in getRelatedDetails()) {
                    result = OrderInterface.EAddResult.Reload
                    detail.updatePcs(pcsOut, deleteIfZero, false)
                    detail.replace()
                }
            }
        }
        return Pair(this, result)
    }

    fun getRelatedDetails(): ArrayList<DaoOrderDetail> {
        // Selects rows whose IDRelated equals this mRowid and gives each of them this order. For a
        // line that is not a set, the list is empty.
        return EntityQuery.from(daoTable).where(EntityQuery.builder("IDRelated"), mRowid)
                .selectDaoList(DaoOrderDetail::class.java) {it.ifcOrder = ifcOrder}
    }

    /**
     * Aktualizuj cenu podle cen z pricelistu a clienta
     *
     * @param fChangeActionPrice - zmen akcni cenu podle cenoveho listu
     * @return - true if changed
     */
    override fun updatePrice(fChangeActionPrice: Boolean, daoPriceListOld: DaoPriceList?): Boolean {
        // Mark taken so that the return value reports whether any column changed during this call.
        val oldMark = this.getMarkChanged()
        var actionPriceFromList = false
        var pcs = mOrderPcs
        // Some order types price by delivered rather than ordered pieces, which matters for
        // quantity-dependent prices.
        if (ifcOrder.orderType?.priceFromDelivered == true)
            pcs = mDeliveredPcs

        val pl = ifcOrder.priceList
        val p = product
        val price: DaoPrice? = if (p == null || pl == null)
            null
        else {
            // Najdi cenu v pricelistu
            pl.getPrice(ifcOrder.client, ifcOrder.orderType, p, mPackaging, pcs, mIDItem)?.also {
                it.roundPrices(ifcOrder)
                mUnitPrice = ifnull(it.mPriceUnit)

                // Je akcni cena vuci Default pricelistu jako soucasti pricelistu?
                val list = DaoPriceList.forIdPriceList(it.mIDAction)
                // An action that is itself a price list of type PRICE_LIST always supplies the
                // action price, whatever fChangeActionPrice says.
                if (list != null && list.type == DaoPriceList.ePriceListType.PRICE_LIST) {
                    // Najdi cenu v ceniku, ktery je soucasti pricelistu
                    list.getPrice(ifcOrder.client, ifcOrder.orderType, p, mPackaging, pcs, mIDItem)?.also { listPrice ->
                        listPrice.roundPrices(ifcOrder)
                        mActionPrice = listPrice.mPriceUnit
                        actionPriceFromList = true
                    }
                } else if (fChangeActionPrice && (mIDAction != null || isnull(mActionPrice))) {
                    mActionPrice = it.mActionPrice
                    mIDAction = it.mIDAction
                    actionPriceFromList = true
                } else if (daoPriceListOld != null && !isnull(mActionPrice)) {
                    val new = ifnull(ifcOrder.priceList?.mIDCurrency, DaoCurrency.getDefaultCurrency())
                    val old = ifnull(daoPriceListOld.mIDCurrency, DaoCurrency.getDefaultCurrency())
                    if(new != old) {
                        mActionPrice = DaoCurrencyRate.convert(mActionPrice, old, new)
                    }
                }

                mIDVAT = it.mIDVat
                // Price-list prices are treated as VAT-exclusive.
                mInclVAT = false
            }
        }
        // Fallback without a price-list price: the EU price times the pieces in the packaging,
        // rounded as an item unit price. An EU price of 2.5 with 12 pieces gives 30 before
        // rounding.
        if (price == null && p != null) {
            val euPrice = ifnull(p.mEUPrice)
            val cnt = ifnull(p.getPcsPerUnitForPackaging(mPackaging))
            mUnitPrice = ifcOrder.roundValue(euPrice * cnt, OrderInterface.eRounding.ItemUnit, false)
            mIDVAT = p.mIDVAT
            mInclVAT = false
        }

        // The set coefficient is applied last. The action price is scaled only when it belongs to
        // an action and was just taken from the price list; a kept one is already scaled.
        productSet?.mPriceCoefficient?.let { q ->
            mUnitPrice = mUnitPrice.times(q)
            if (actionPriceFromList && !isnull(mIDAction) && !isnull(mActionPrice))
                mActionPrice = ifnull(mActionPrice).times(q)
        }

        if (isnull(mIDVAT))
            // Uses the product's VAT and, failing that, "0". updateSum throws if no VAT row
            // matches the id.
            mIDVAT = product?.mIDVAT ?: "0"

        return hasChangedSince(oldMark)
    }

    fun getMinimumDiscount(price: Double?): Double? = this.getMinimumDiscount(price, mIDDiscount)

    /**
     * Returns the minimum price to suggest when the line's per-piece price falls below the
     * product's mMinPrice. The per-piece price is taken after discount and, for VAT-inclusive
     * lines, after VAT removal. The result is grossed up by the discount, so with a minimum of 80
     * and a 20 % discount it is 80 / 0.8 = 100. It is null without a product, a minimum price or a
     * non-zero quantity.
     */
    fun getMinimumDiscount(price: Double?, idDiscount: String?): Double? {
        val product = product ?: return null
        var goodPrice = product.mMinPrice ?: return null
        var price = ifnull(price)
        var pcs = mOrderPcs
        if (ifcOrder.orderType?.priceFromDelivered == true)
            pcs = mDeliveredPcs
        // Avoids dividing by a quantity close to zero further down.
        if (Math.abs(pcs) < 1.0E-3)
            return null

        // The discount is applied to the line total, as in updateSum, and the comparison below is
        // made per piece.
        price = Db.multiply(price, pcs)
        val discount = DaoDiscount.forIdDiscount(idDiscount)
        if (discount != null)
            price -= discount.getDiscount(price)
        val vat = DaoVat.forId(mIDVAT)
        // VAT is removed with the same rounding steps that updateSum uses, so the comparison
        // matches the stored base.
        if (vat != null && this.inclVat) {
            var vatAmount = vat.getVatFromPrice(price, true)
            vatAmount = ifcOrder.roundValue(vatAmount, OrderInterface.eRounding.ItemVat, false)
            price = ifcOrder.roundValue(price - vatAmount, OrderInterface.eRounding.ItemBase, false)
        }
        if ((price / pcs) >= goodPrice)
            return null
        else {
            val coef = discount?.mCoefficient
            if (coef != null && coef < 100)
                goodPrice /= 1 - coef / 100
            return goodPrice
        }
    }

    /**
     * Returns the name of the largest discount list (IDType 'D') that still keeps the price at or
     * above the product minimum. With a unit price of 125 and a minimum of 100, coef = 100 − 100 ×
     * 100 / 125 = 20, so the largest discount of at most 20 is chosen. An action price replaces
     * the unit price, and an empty price yields null.
     */
    fun getMinimumDiscount(idDiscount: String): String? {
        var unitPrice = mUnitPrice
        getMinimumDiscount(null, idDiscount)?.apply {
            if (!isnull(mActionPrice))
                unitPrice = mActionPrice?:0.0
            if (isnull(unitPrice))
                return null
            val coef = 100.0.minus(ifnull(product?.mMinPrice).times(100.0).div(unitPrice))
            return Db.fetchString("SELECT Name FROM tblPriceList WHERE IDType='D' AND Coefficient<=? ORDER BY Coefficient DESC", coef.toString())
        }
        return null
    }

    override fun setDiscount(idDiscount: String?): Boolean =
            if (!mNoDiscount) super.setDiscount(idDiscount)
            else false

    /**
     * The price lookup depends on mIDItem, so a new batch reprices the line with the action price
     * refreshed. Sums are recomputed only when the price changed, and nothing is saved here.
     * Returns false if the batch is unchanged.
     */
    fun setIdItem(idItem: String, expiration: String): Boolean {
        if (!Db.equalsObjects(mIDItem, idItem)) {
            mIDItem = idItem
            mExpiration = SQLiteDateTime(expiration)
            return updatePrice(true).also {
                if(it)
                    updateSum()
            }
        }
        return false
    }

    /**
     * Example: 4 pieces, unit price 50, action 45. The total is 180; a 10 % discount makes it 162
     * with TotalDiscount 18, and TotalAction = (50 − 45) × 4 = 20. For an exclusive line, the base
     * is 162 and the VAT is computed on top. For an inclusive line, the VAT is extracted from 162
     * and the base is the rest.
     */
    override fun updateSum(): Boolean {
        val oldMark = this.getMarkChanged()
        var pcs = mOrderPcs
        if (ifcOrder.orderType?.priceFromDelivered == true)
            pcs = mDeliveredPcs
        val action = mActionPrice
        var price = mUnitPrice
        var unitPrice = mUnitPrice
        if (action != null)
            price = action
        if ("S" == mIDType) {
            price *= -1.0
            unitPrice *= -1.0
        }
        var total = Db.multiply(price, pcs)
        val discount = DaoDiscount.forIdDiscount(mIDDiscount)
        if (discount != null) {
            val discountValue = discount.getDiscount(total)
            total -= discountValue
            mTotalDiscount = discountValue.round8
        } else {
            // An id with no matching discount row is cleared, so the stored id and TotalDiscount
            // stay consistent.
            mIDDiscount = null
            mTotalDiscount = 0.0
        }

        mTotalAction = ifcOrder.roundValue((ifnull(unitPrice) - ifnull(price)) * pcs, OrderInterface.eRounding.ItemBase, false)

        val vat = DaoVat.forId(mIDVAT)

        if (vat == null)
            throw MAgentException("${product?.mName} VAT $mIDVAT", "not found")
        if (!ifnull(mInclVAT)) {
            mBaseVoVAT = ifcOrder.roundValue(total, OrderInterface.eRounding.ItemBase, false)
            mTotalVAT = vat.getVatFromPrice(mBaseVoVAT, false)
            mTotalVAT = ifcOrder.roundValue(mTotalVAT, OrderInterface.eRounding.ItemVat, false)
        }
        else {
            mTotalVAT = vat.getVatFromPrice(total, true)
            mTotalVAT = ifcOrder.roundValue(mTotalVAT, OrderInterface.eRounding.ItemVat, false)
            mBaseVoVAT = ifcOrder.roundValue(total - mTotalVAT, OrderInterface.eRounding.ItemBase, false)
        }

        return hasChangedSince(oldMark)
    }

    override fun setViewColor(textView: TextView?): Boolean {
        if (textView == null)
            return false
        val color: UInt

        // Checked in order: set components, then actions, then manual action prices, then zero
        // quantity, then missing price. A priced line returns false without changing the text
        // color.
        color = when {
            !isnull(mIDRelated) -> DaoProduct.colorSetMacroRelated
            !isnull(mIDAction) -> 0xFF0000FFu
            !isnull(mActionPrice) -> colorActionPrice
            isnull(mOrderPcs) -> colorZeroOrderPcs
            !(isnull(mUnitPrice) && isnull(mActionPrice)) -> return false
            else -> colorNoPrice
        }
        textView.setTextColor(color.toInt())
        return true
    }

    val validator: Validator
        get () {
            MAgentApp.nop()
            val detail = this
            // Two validation steps run in sequence. A step that returns false waits until its
            // dialog calls next or cancel on the validator.
            return Validator(arrayOf(
                    { activity, validator ->
                        detail.product?.let { product ->
                            var productOrderPcs = product.mAddOrderPcs ?: product.mPcsPerOrder
                            productOrderPcs?.let { n ->
                                if (n > 0.0 && !isnull(detail.mOrderPcs / n - Math.rint(detail.mOrderPcs / n))) {
                                    val m = (detail.mOrderPcs / n).toInt()
                                    activity.messageYesNo("Objednaný počet není násobkem počtu na objednávku:$n",
                                            "Nejbližší násobky jsou ${n * m} nebo ${n * (m + 1)}\nChcete přesto objednat ${detail.mOrderPcs} ${ifnull(detail.mPackaging)}?",
                                            { validator.cancel() },
                                            { validator.next() })
                                    return@arrayOf false
                                }
                            }
                        }

                        true
                    },
                    { activity, validator ->
                        detail.product?.let {
                            // checkStock reports whether the requested pieces are available and
                            // how many are in stock.
                            val (ok, cnt) = detail.ifcOrder.checkStock(it, detail.mPackaging, detail.mIDItem, detail.mOrderPcs)
                            if (!ok) {
                                val stock = detail.ifcOrder.stock
                                // A batch that is typed in but has no stock, or has no stock item,
                                // can still be saved. The first answer has no action, and only the
                                // second one continues.
                                if (!isnull(detail.mIDItem) && stock != null && (isnull(cnt) || DaoStockItem.forIdStockIdProductIdItem(stock, it, detail.mIDItem) == null)) {
                                    activity.messageYesNo("Neexistující šarže!",
                                            "Šarže: '${detail.mIDItem}' není na skladě nebo neexistuje.\nPokud jste ji zadali ručně, chcete údaj přesto uložit?",
                                            null,
                                            { validator.next() })
                                    return@arrayOf false
                                } else if (detail.ifcOrder.orderType?.orderPcsEqualsDelivered == true) {
                                    activity.messageOk("Nelze přidat položku do dokladu!",
                                            "Požadované množství není na skladě.",
                                            { validator.cancel() })
                                    return@arrayOf false
                                } else {
                                    activity.messageYesNo("Požadované množství (${Str.fmtDoubleUI(detail.mOrderPcs)} ${ifnull(detail.mPackaging)}) není na skladě.",
                                            "Chcete snížit dodané množství dle aktuálního stavu (${Str.fmtDoubleUI(cnt)} ${ifnull(detail.mPackaging)}) na skladě?",
                                            {
                                                // One answer keeps the ordered pieces and lets
                                                // updatePcs cap delivery by stock. The other sets
                                                // the ordered pieces to the stock count.
                                                detail.updatePcs(detail.mOrderPcs, false, false)
                                                validator.next()
                                            },
                                            {
                                                detail.updatePcs(cnt, false, false)
                                                validator.next()
                                            })
                                    return@arrayOf false
                                }
                            }
                        }
                        true
                    }))
        }

    /**
     * Column names for queries and the factory used by orders to load and create lines.
     */
    companion object: OrderDetailFactory {
        const val IDOrder = "IDOrder"
        const val IDClient = "IDClient"
        const val IDProduct = "IDProduct"
        const val OrderPcs = "OrderPcs"
        const val UnitPrice = "UnitPrice"
        const val ActionPrice = "ActionPrice"
        const val IDDiscount = "IDDiscount"
        const val IDAction = "IDAction"
        const val TotalDiscount = "TotalDiscount"
        const val TotalAction = "TotalAction"
        const val IDVAT = "IDVAT"
        const val TotalVAT = "TotalVAT"
        const val IDProductBonus = "IDProductBonus"
        const val BonusPcs = "BonusPcs"
        const val Line = "Line"
        const val Packaging = "Packaging"
        const val InclVAT = "InclVAT"
        const val BaseVoVAT = "BaseVoVAT"
        const val DeliveredPcs = "DeliveredPcs"
        const val CargoPcs = "CargoPcs"
        const val TransferPcs = "TransferPcs"
        const val IDType = "IDType"
        const val Comment = "Comment"
        const val PLDiscount = "PLDiscount"
        const val NoDiscount = "NoDiscount"
        const val PriceListOnly = "PriceListOnly"
        const val IDRelated = "IDRelated"
        const val RelatedPcs = "RelatedPcs"
        const val IDItem = "IDItem"
        const val Expiration = "Expiration"

        /**
         * Colors are ARGB values converted with toInt for TextView.
         */
        val colorNoPrice: UInt = 0xFFFF0000u
        const val colorActionPriceLight = 0xFF0094FFu
        const val colorActionPriceDark = 0xFF005089u
        const val colorZeroOrderPcsLight = 0xFFFF6A00u
        const val colorZeroOrderPcsDark = 0xFF893700u
        const val colorDiscountPriceLight = 0xFFFFD800u
        const val colorDiscountPriceDark = 0xFF967300u

        // Na svetlem tematu se pouziva tmava barva a naopak
        val colorActionPrice: UInt
            get() = if (MAgentApp.isThemeLight) colorActionPriceDark else colorActionPriceLight
        val colorDiscountPrice: UInt
            get() = if (MAgentApp.isThemeLight) colorDiscountPriceDark else colorDiscountPriceLight
        val colorZeroOrderPcs: UInt
            get() = if (MAgentApp.isThemeLight) colorZeroOrderPcsDark else colorZeroOrderPcsLight

        override fun forSqlid(sqlid: Long): DaoOrderDetail =
            DaoRowid.forSqlid(DaoOrderDetail::class.java, sqlid)!!
        override fun forRowid(rowid: String): DaoOrderDetail =
            DaoRowid.forRowid(DaoOrderDetail::class.java, rowid)!!

        /**
         * Builds a line in memory with its order, client, product, VAT and discount filled in. A
         * missing client throws. An ordinary line is returned unsaved. A set line is saved first
         * so that its mRowid exists, and then each component is created, linked and saved.
         */
        override fun createNew(ifcOrder: OrderInterface, idOrderDetailType: String?, idProduct: String, packaging: String?, idItem: String?): DaoOrderDetail {
            val modelDaoItem = DaoOrderDetail()
            modelDaoItem.defaults()
            modelDaoItem.ifcOrder = ifcOrder
            modelDaoItem.mIDOrder = ifcOrder.idOrder
            modelDaoItem.mIDClient = ifcOrder.mIDClient ?: throw MAgentException("DaoOrderDetail", "IDClient cannot be null")
            modelDaoItem.mIDType = idOrderDetailType
            modelDaoItem.mIDProduct = idProduct
            modelDaoItem.mPackaging = packaging
            modelDaoItem.mIDItem = idItem
            // VAT comes from the price list, then the product, then "0".
            modelDaoItem.mIDVAT = ifcOrder.priceList?.getVatFor(idProduct) ?: modelDaoItem.product?.mIDVAT ?: "0"
            modelDaoItem.mNoDiscount = modelDaoItem.product?.mNoDiscount ?: false
            if (!modelDaoItem.mNoDiscount)
                modelDaoItem.mIDDiscount = ifcOrder.mIDDiscount
            modelDaoItem.mPriceListOnly = modelDaoItem.product?.mPriceListOnly ?: false

            // Next line number after the order's highest one, so the first line of an empty order
            // gets 1.
            modelDaoItem.mLine = ifnull(EntityQuery.from(ifcOrder.tblDetail).where(EntityQuery.builder(ifcOrder.idOrderColumn), ifcOrder.idOrder).orderBy(Line, "desc").selectInt(Line)) + 1
            (ifcOrder as DaoOrder).detailDaoList.add(modelDaoItem)
            modelDaoItem.product?.isRelated?.let {isRelated ->
                if (isRelated)   // Produktova sada
                {
                    modelDaoItem.replace()  // Save macro product with RowId
                    val macroRowid = modelDaoItem.mRowid
                    for (daoRelated in DaoProductSet.listForIdSet(idProduct)) {
                        // Recursive, so each component also gets its own line number and joins the
                        // order's list.
                        val item = createNew(ifcOrder, idOrderDetailType, daoRelated.mIDProduct, daoRelated.mPackaging, null)
                        item.mIDRelated = macroRowid
                        item.mRelatedPcs = daoRelated.mPcs
                        item.productSet?.isHidden?.let { if (it) item.mLine = 0 }
                        item.replace()
                    }
                }
            }
            return modelDaoItem
        }

        override fun getListForOrder(ifcOrder: OrderInterface): CopyOnWriteArrayList<OrderDetailInterface> {
            // Loads the lines of the order and client sorted by Line and attaches the order to
            // each of them.
            return (DaoRowid.getCopyOnWriteListWhere (
                    DaoOrderDetail::class.java, "tblOrderDetail",
                    EntityQuery.builder("IDOrder").and("IDClient")
                            .orderBy(DaoOrderDetail.Line),
                    ifcOrder.idOrder, ifcOrder.mIDClient) as CopyOnWriteArrayList<OrderDetailInterface>).onEach { odi -> odi.ifcOrder = ifcOrder }
        }

        /**
         * Colors a row of a joined cursor only when it has a detail, meaning sqlidDetail is not 0.
         * It always uses the light variants and returns false for priced rows.
         */
        fun setViewColor(textView: TextView?, cursor: Cursor): Boolean {
            return if(0L != cursor.getLong("sqlidDetail")) {
                val color = when {
                    !isnull(cursor.getString("IDAction")) -> 0xFF0000FFu
                    !isnull(cursor.getDouble("ActionPrice")) -> colorActionPriceLight
                    isnull(cursor.getDouble("OrderPcs")) -> colorZeroOrderPcsLight
                    !(isnull(cursor.getDouble("UnitPrice")) &&
                            isnull(cursor.getDouble("ActionPrice"))) -> return false
                    else -> colorNoPrice
                }
                textView?.setTextColor(color.toInt())
                true
            }
            else false
        }

        /**
         * True when the order already has a line with this product and batch.
         */
        fun isInOrder(order: OrderInterface, idProduct: String, idItem: String): Boolean =
            EntityQuery.from("tblOrderDetail")
                .where(EntityQuery.builder("IDOrder").and("IDClient").and("IDProduct").and("IDItem"),
                        order.idOrder, order.mIDClient, idProduct, idItem).selectIntNotNull("count(*)") > 0

        /**
         * A simpler check than the instance version: it applies the discount to one unit price,
         * with no VAT and no gross-up. A price of 100 with a 25 % discount gives 75, which is
         * below a minimum of 80, so it returns 80.
         */
        fun getMinimumDiscount(product: DaoProduct, price: Double, idDiscount: String?): Double? {
            var price = price
            val goodPrice: Double = product.mMinPrice ?: return null

            if(!isnull(idDiscount)) {
                DaoDiscount.forIdDiscount(idDiscount)?.let {
                    price -= it.getDiscount(price)
                }
            }
            if(price >= goodPrice)
                return null
            return goodPrice
        }

    }
}
