/*
 * Stores one line of an order, with its quantities, prices, discount, VAT and totals, and links
 * the component lines of a product set to their parent line through IDRelated. The companion
 * functions find or create lines for an order, product and stock item, filling defaults from the
 * order, its price list and the product. A quantity change runs updatePcs, then updatePrice, then
 * updateSum, then replace, and is passed on to related lines. updatePrice takes unit and action
 * prices and VAT from the price list, and updateSum derives the discount, action, base and VAT
 * totals from them. ifcOrder is lateinit, so every method reading it needs a line obtained through
 * the creation or lookup helpers, or one whose ifcOrder was set by hand.
 */
package cz.zalnevia.magent.ordernew

import android.content.ContentValues
import android.database.Cursor
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.getDouble
import cz.zalnevia.magent.getLong
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.currency.DaoCurrencyRate
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.data.Validator
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.price.DaoAction
import cz.zalnevia.magent.price.DaoDiscount
import cz.zalnevia.magent.price.DaoPriceList
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.product.DaoProductList
import cz.zalnevia.magent.product.DaoProductSet
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.stock.DaoStockItem
import cz.zalnevia.magent.vat.DaoVat

/**
 * The table name is a parameter so the same logic can run on another detail table;
 * ifcOrder.getTblDetail() is used where the order's own table matters.
 */
open class DaoOrderDetail(cv: ContentValues? = null, tblDetail :String) : DaoLiveData(tblDetail, cv), OrderDetailInterface
{
    // Used by DaoRowid lookups and createNew; it binds the line to the "tblOrderDetail" table.
    constructor(cv: ContentValues? = null) : this(cv, "tblOrderDetail")

    companion object
    {
        // Column names of the detail table, used both as ContentValues keys and in EntityQuery
        // conditions.
        const val IDOrder    = "IDOrder"
        const val IDType     = "IDType"
        const val IDClient   = "IDClient"
        const val IDRelated  = "IDRelated"
        const val IDProduct  = "IDProduct"
        const val IDDiscount = "IDDiscount"
        const val IDAction   = "IDAction"
        const val IDItem     = "IDItem"
        const val PLDiscount = "PLDiscount"
        const val CargoPcs   = "CargoPcs"
        const val TransferPcs   = "TransferPcs"
        const val DeliveredPcs  = "DeliveredPcs"
        const val OrderPcs   = "OrderPcs"
        const val Packaging  = "Packaging"
        const val UnitPrice  = "UnitPrice"
        const val ActionPrice = "ActionPrice"
        const val BaseVoVAT  = "BaseVoVAT"
        const val IDVAT      = "IDVAT"
        const val TotalVAT   = "TotalVAT"
        const val TotalDiscount = "TotalDiscount"
        const val TotalAction= "TotalAction"
        const val Comment    = "Comment"
        const val InclVAT    = "InclVAT"
        const val IDProductBonus = "IDProductBonus"
        const val BonusPcs   = "BonusPcs"
        const val RelatedPcs = "RelatedPcs"
        const val Line       = "Line"
        const val NoDiscount = "NoDiscount"
        const val PriceListOnly = "PriceListOnly"
        const val Expiration    = "Expiration"

        fun forSqlid(sqlid: Long) = DaoRowid.forSqlid(DaoOrderDetail::class.java, sqlid)
        fun forRowid(rowid: String) = DaoRowid.forRowid(DaoOrderDetail::class.java, rowid)

        // defaults() runs first so that the fields set afterwards are not reset. mIDClient uses
        // !!, so an order without a client throws here. VAT comes from the price list, then the
        // product, then "0". The order's discount is copied only when the product allows
        // discounts.
        fun createNew(ifcOrder: OrderInterface, idOrderDetailType: String?, idProduct: String, packaging: String? = null, idItem: String? = null): DaoOrderDetail
        {
            return DaoOrderDetail().apply {
                defaults()
                this.ifcOrder = ifcOrder
                mIDOrder = ifcOrder.getIdOrder()
                mIDClient = ifcOrder.mIDClient!!
                mIDType    = idOrderDetailType
                mIDProduct = idProduct
                mPackaging = packaging
                mIDItem    = idItem
                mIDVAT = ifcOrder.getPriceList()?.getVatFor(idProduct) ?: product?.mIDVAT ?: "0"
                mNoDiscount = product?.mNoDiscount ?: false

                if(!mNoDiscount)
                    mIDDiscount = ifcOrder.mIDDiscount

                mPriceListOnly = product?.mPriceListOnly  ?: false

                // next line number after the highest one in the order
                mLine = ifnull(EntityQuery.from(ifcOrder.getTblDetail())
                    .where(EntityQuery.builder(ifcOrder.getIdOrderColumn()), ifcOrder.getIdOrder())
                    .orderBy(Line, "desc").selectInt(Line)) + 1
            }
        }

        // Deletes immediately; more=false makes delete renumber the order's lines afterwards.
        fun deleteForOrderProductItem(daoOrder: OrderInterface, idOrderDetailType: String?, idProduct: String, idItem: String)
        {
            DaoOrderDetail.getForOrderProductItem(daoOrder, idOrderDetailType, idProduct, idItem)?.delete(true, false)
        }

        // Reuses the line matching order, type, product and item if one exists, so repeated calls
        // do not add duplicate lines.
        fun getOrCreateNewForOrderProductItem(ifcOrder: OrderInterface?, idOrderDetailType: String?, idProduct: String,
                                                         packaging: String?, idItem: String?): DaoOrderDetail?
        {
            if(ifcOrder == null)
                return null

            return getForOrderProductItem(ifcOrder, idOrderDetailType, idProduct, idItem)
                ?: createNewForOrderProductItem(ifcOrder, idOrderDetailType, idProduct, packaging, idItem)
        }

        // Throws when the order is not editable, before any stock lookup.
        @Throws(MAgentException::class)
        fun createNewForOrderProductWithOldestExpiration(ifcOrder: OrderInterface?, idOrderDetailType: String?, idProduct: String, packaging: String?): DaoOrderDetail?
        {
            if(ifcOrder == null)
                return null

            if(!ifcOrder.isEditable)
                throw MAgentException(ifcOrder.getTitle(), "doklad je uzavřen")

            // Only the first entry of the oldest-expiration list is used, and its expiration is
            // copied onto the new line. An empty or missing list, or a null result, falls back to
            // a line without a stock item.
            return DaoStockItem.getOldestExpirationFor(ifcOrder.mIDStock, idProduct)?.takeIf { it.size > 0 }?.let {
                createNewForOrderProductItem(ifcOrder, idOrderDetailType, idProduct, packaging, it[0].mIDItem)
                    ?.apply {
                        mExpiration = it[0].mExpiration
                    }
            } ?: createNewForOrderProductItem(ifcOrder, idOrderDetailType, idProduct, packaging, null)
        }

        // The line is created but not saved unless the product is a set. Set parents are saved
        // here and so are their components.
        fun createNewForOrderProductItem(ifcOrder: OrderInterface?, idOrderDetailType: String?, idProduct: String,
                                                    packaging: String?, idItem: String?): DaoOrderDetail?
        {
            if(ifcOrder == null)
                return null

            if(!ifcOrder.isEditable)
                throw MAgentException(ifcOrder.getTitle(), "doklad je uzavřen")

            return createNew(ifcOrder, idOrderDetailType, idProduct, packaging, idItem)
                .apply {
                    // For clients with product listing, the first listing coefficient found for
                    // the product becomes the line's price-list discount.
                    if(ifcOrder.client?.hasProductListing ?: false)
                    {
                        DaoProductList.getDiscountArray(idProduct, ifcOrder.client)?.takeIf { it.size > 0 }?.let {
                            mPLDiscount = it[0].mCoefficient
                        }
                    }

                    if(product?.isRelated ?: false)
                    {
                        // The parent must be saved first so that mRowid is available as the
                        // IDRelated value for its components.
                        replace()

                        val idRelated = mRowid
                        // Each set member becomes its own line through a recursive call; nested
                        // sets expand the same way. mRelatedPcs holds the member quantity per
                        // parent piece.
                        for(set in DaoProductSet.listForIdSet(idProduct))
                            createNewForOrderProductItem(ifcOrder, idOrderDetailType, set.mIDProduct, set.mPackaging, null)?.apply {
                                mIDRelated = idRelated
                                mRelatedPcs = set.mPcs
                                if(daoProductSet?.isHidden ?: false)
                                {
                                    mLine = 0
                                }
                                replace()
                            }
                    }
                }
        }

        // An exact match on all four columns, including idItem and type; a null idItem or type is
        // passed to the query as is.
        fun getForOrderProductItem(ifcOrder: OrderInterface?, idOrderDetailType: String?, idProduct: String, idItem: String?): DaoOrderDetail?
        {
            if(ifcOrder == null)
                return null

            return DaoRowid.getWhere(DaoOrderDetail::class.java, "tblOrderDetail",
                EntityQuery.builder(IDOrder).and(IDType).and(IDProduct).and(IDItem),
                ifcOrder.getIdOrder(), idOrderDetailType, idProduct, idItem)
                ?.apply {
                    this.ifcOrder = ifcOrder
                }
        }

        @Throws(MAgentException::class)
        fun getForOrderSqlid(ifcOrder: OrderInterface?, sqlid: Long): DaoOrderDetail?
        {
            if(ifcOrder == null)
                return null

            // Looks the line up by SQLite rowid and then checks that it belongs to the given order
            // before attaching it.
            val detail = DaoRowid.getWhere(DaoOrderDetail::class.java, "tblOrderDetail", EntityQuery.builder("sqlite_rowid"), *EntityQuery.sqlidArgs(sqlid))
            // Throws when the loaded line's client or order id differs from the order's.
            if(ifcOrder.mIDClient != detail?.mIDClient || ifcOrder.getIdOrder() != detail?.mIDOrder)
                throw MAgentException(ifcOrder.getTitle(), "detail does not belong to ifcOrder")

            detail!!.ifcOrder = ifcOrder
            return detail
        }

        // Colours a list row from a joined cursor. A detail_sqlid of 0 means there is no detail
        // row, so nothing is coloured. Conditions are tried in order: action id, action price,
        // zero quantity, then no price at all. Rows with a price but none of the marks keep their
        // colour and return false.
        fun setViewColor(textView: TextView?, cursor: Cursor): Boolean
        {
            val detailsqlid = getLong(cursor, "detail_sqlid")
            if(detailsqlid != null && detailsqlid == 0L)
                return false

            val color = when {
                !isnull(getString(cursor, IDAction)) -> 0xFF0000FFu
                !isnull(getDouble(cursor, ActionPrice)) -> colorActionPrice
                isnull(getDouble(cursor, OrderPcs)) -> colorZeroOrderPcs
                !isnull(getDouble(cursor, UnitPrice)) || !isnull(getDouble(cursor, ActionPrice)) -> return false
                else -> colorNoPrice
            }

            textView?.setTextColor(color.toInt())
            return true
        }

        // ARGB colour values passed to setTextColor after toInt().
        val colorActionPrice   = 0xFF0094FFu
        val colorZeroOrderPcs  = 0xFFFF6A00u
        val colorNoPrice       = 0xFFFF0000u

        // With fAddToExisting the quantity is added to an existing line, or to a new one, as a
        // relative change. Otherwise a new line is always created and pcs is set as an absolute
        // value. The return inside apply leaves the whole function, so a null first from updatePcs
        // gives null with no replace.
        fun setProductItemPcs(ifcOrder: OrderInterface?, idOrderDetailType: String?, idProduct: String, packaging: String?, idItem: String?,
                                         expiration: SQLiteDateTime?, pcs: Double, fAddToExisting: Boolean): DaoOrderDetail?
        {
            ifcOrder ?: return null

            if(fAddToExisting)
                return getOrCreateNewForOrderProductItem(ifcOrder, idOrderDetailType, idProduct, packaging, idItem)?.apply {
                    if(expiration != null)
                        mExpiration = expiration

                    if(updatePcs(pcs, true, false).first == null)
                        return null
                    replace()
                }
            else
            {
                return createNewForOrderProductItem(ifcOrder, idOrderDetailType, idProduct, packaging, idItem)?.apply {
                    if(expiration != null)
                        mExpiration = expiration

                    if(updatePcs(pcs, false, false).first == null)
                        return null
                    replace()
                }
            }
        }

        // Walks stock items in the order getOldestExpirationFor returns them and uses the first
        // one whose available quantity covers pcs. For example, with items holding 2 and 10 pieces
        // and pcs 5, the second is used. Returns null when no item has enough.
        fun setProductPcsForFirstAvilableItem(ifcOrder: OrderInterface, idOrderDetailType: String?, idProduct: String, packaging: String?, pcs: Double, fAdd: Boolean): DaoOrderDetail?
        {
            DaoStockItem.getOldestExpirationFor(ifcOrder.mIDStock, idProduct)
                ?.forEach {
                    val itemPcs = ifnull(ifcOrder.getAvailableStockItemPcs(idProduct, packaging, it.mIDItem, 0L))
                    if(itemPcs >= pcs)
                    {
                        getOrCreateNewForOrderProductItem(ifcOrder, idOrderDetailType, idProduct, packaging, it.mIDItem)?.apply {
                            // Only a line that has not yet been saved (sqlid 0) takes the item's
                            // expiration, so an existing line keeps its own.
                            if(0L == mSqlid)
                                mExpiration = it.mExpiration

                            updatePcs(pcs, fAdd, false)
                            return this
                        }
                    }
                }

            return null
        }

        // Counts lines of this order and client with the given product and stock item; any count
        // above zero means present.
        fun isInOrder(order: OrderInterface, idProduct: String, idItem: String): Boolean
        {
            return EntityQuery.from("tblOrderDetail")
                .where(EntityQuery.builder(IDOrder).and(IDClient).and(IDProduct).and(IDItem),
                    order.getIdOrder(), order.mIDClient, idProduct, idItem)
                .selectIntNotNull("count(*)") > 0;
        }

        // The discount is computed on the undiscounted price and subtracted from it. With minimum
        // 80, price 100 and a discount worth 25, the net is 75, below 80, so 80 is returned. No
        // min price gives null, and so does a net at or above it.
        fun getMinimumDiscount(product: DaoProduct, price: Double, idDiscount: String?): Double?
        {
            val min = product.mMinPrice ?: return null
            var price = price
            if(!isnull(idDiscount))
                price -= DaoDiscount.forIdDiscount(idDiscount)
                                    ?.let { it.getDiscount(price) } ?: 0.0

            return if(price < min) min else null
        }
    }

    // Must be assigned before any method that reads the order; the companion lookups and createNew
    // do this.
    override lateinit var ifcOrder: OrderInterface

    var mIDOrder  by StringDelegate()
    var mIDType   by StringNullDelegate()
    var mIDClient by StringDelegate()
    override var mIDProduct by StringNullDelegate()
    override var mIDDiscount by StringNullDelegate()
    override var mIDAction   by StringNullDelegate()
    var mPLDiscount by DoubleNullDelegate()
    var mCargoPcs  by DoubleNullDelegate()
    var mTransferPcs by DoubleNullDelegate()
    var mDeliveredPcs by DoubleDelegate()
    override var mOrderPcs by DoubleDelegate()
    override var mPackaging by StringNullDelegate()
    override var mUnitPrice by DoubleDelegate()
    override var mActionPrice by DoubleNullDelegate()
    override var mBaseVoVAT by DoubleDelegate()
    override var mIDVAT by StringDelegate()
    override var mTotalVAT by DoubleDelegate()
    override var mTotalDiscount by DoubleDelegate()
    override var mTotalAction by DoubleDelegate()
    var mComment  by StringNullDelegate()
    override var mInclVAT by BooleanDelegate()
    var mIDProductBonus by StringNullDelegate()
    var mBonusPcs by DoubleNullDelegate()
    override var mLine by IntDelegate()
    var mNoDiscount by BooleanDelegate()
    var mPriceListOnly by BooleanDelegate()

    override var mIDRelated by StringNullDelegate()
    override var mRelatedPcs by DoubleNullDelegate()
    override var mIDItem by StringNullDelegate()
    override var mExpiration by SQLiteDateTimeNullDelegate()


    // Related entities are loaded from the stored ids.
    override val product  by lazyOn(IDProduct)  { DaoProduct.forIdProduct(mIDProduct) }
    override val discount by lazyOn(IDDiscount) { DaoDiscount.forIdDiscount(mIDDiscount) }
    override val action   by lazyOn(IDAction)   { DaoAction.forIdAction(mIDAction) }
    override val vat      by lazyOn(IDVAT)      { DaoVat.forId(mIDVAT) }

    // Set membership can lock the quantity or exclude the line from totals; lines outside a set
    // are editable and counted.
    override val isEnabledPcsEdit: Boolean
        get() = daoProductSet?.isEnabledPcsEdit ?: true

    override val isNotAddToTotals: Boolean
        get() = daoProductSet?.isNotAddToTotals ?: false

    override val mDaoMap by lazy { mapOf("product" to product) }

    val inclVat: Boolean
        get() = mInclVAT

    // The action price, when set, overrides the list unit price.
    val price: Double?
        get() = mActionPrice ?: mUnitPrice

    override fun updatePcsWithCheck(activity: AppCompatActivity, product: DaoProduct, pcs: Double, relative: Boolean, deleteIfZero: Boolean, function: (OrderDetailInterface, Boolean) -> Unit)
    { super.updatePcsWithCheck(activity, product, pcs, relative, deleteIfZero, function) }


    // Loads the lines whose IDRelated is this line's rowid and gives each the same order
    // reference.
    val relatedDetails: ArrayList<DaoOrderDetail>
        get() = EntityQuery.from(daoTable).where(EntityQuery.builder(IDRelated), mRowid)
            .selectDaoList(DaoOrderDetail::class.java) { it.ifcOrder = ifcOrder }

    // True when the order's stock has at least one item entry for this product.
    override val hasItemsAvailable: Boolean
        get() = DaoStockItem.getOldestExpirationFor(ifcOrder.mIDStock, mIDProduct)
            .let { it?.size ?: 0 > 0 }

    // Uses the packaging index of the line's own packaging, or 0 if the product is missing.
    fun getPricePerUnitAfterDiscount()
        = pricePerUnitAfterDiscount(product?.packaging(mPackaging) ?: 0)

    // Scales the effective price to the given packaging, then applies the line's discount
    // coefficient as a percentage. With pcsPerUnit 10, price 5, alternate pcs 5 and coefficient
    // 20, the total is 50, the unit price 10, and the result 8. Returns null when either packaging
    // size is unknown.
    fun pricePerUnitAfterDiscount(packagingNr: Int): Double?
    {
        val pcsPerUnit = product?.pcsPerUnit(packagingNr)
        val pcsPerUnitForAlternate = product?.getPcsPerUnitForAlternate(mPackaging)
        if(pcsPerUnit != null && pcsPerUnitForAlternate != null)
        {
            val coefficient = DaoDiscount.forIdDiscount(mIDDiscount)?.mCoefficient
            val total = pcsPerUnit * ifnull(mActionPrice, mUnitPrice)
            return if(coefficient == null) total / pcsPerUnitForAlternate
                   else total / pcsPerUnitForAlternate * (100.0 - coefficient) / 100.0
        }
        return null
    }

    // Resets quantities, prices and totals to zero and clears the action price, which is the state
    // createNew builds on.
    override fun defaults()
    {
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

    // Inserts a copy of this line directly below it. relatedDetails is read before insert, while
    // mRowid still identifies the original. Each component is then duplicated and pointed at the
    // copy's rowid.
    fun duplicate()
    {
        val related = relatedDetails
        if(mLine > 0)
        {
            // make room for the copy right after this line
            Db.db.execSQL("update " + ifcOrder.getTblDetail() + " set SYNCSTAT = 'C', DM=datetime('now'), Line=Line+1 where " +
                    ifcOrder.getIdOrderColumn() + "=? and IDClient=? and Line>?",
                arrayOf(ifcOrder.getIdOrder(), mIDClient, mLine.toString()))
            mLine += 1
        }
        insert()
        for(detail in related)
        {
            detail.duplicate()
            detail.mIDRelated = mRowid
            detail.replace()
        }
    }

    // Every save marks the order as needing recalculation of its totals.
    override fun update(): Int
    {
        ifcOrder.setNotRecalculated()
        return super.update()
    }

    override fun insert(): Long
    {
        ifcOrder.setNotRecalculated()
        return super.insert()
    }

    // Only immediate deletion is allowed. Components are deleted with more=true, so lines are
    // renumbered once, by the outermost call, after all rows are gone.
    override fun delete(immediate: Boolean, more: Boolean)
    {
        if(!immediate)
            throw MAgentException("DaoOrderDetail", "delete must be immediate")

        ifcOrder.setNotRecalculated()
        for(detail in relatedDetails)
            detail.delete(immediate, true)

        super.delete(immediate, more)
        if(!more)
            ifcOrder.renumberLines()
    }

    // With relative, pcs is added to the current order quantity. The stock operation of the order
    // type decides the delivered quantity. The Boolean in the result is false only when the order
    // quantity had to be cut down to stock. Set components get the parent's pcs and scale it by
    // their own mRelatedPcs.
    override fun updatePcs(pcs: Double, relative: Boolean, deleteIfZero: Boolean): Pair<OrderDetailInterface?, Boolean>
    {
        var pcs = pcs
        if(relative)
            pcs += mOrderPcs

        var deliveredPcs = 0.0
        val result: Boolean
        when(ifcOrder.getOrderType()?.stockOperationType)
        {
            DaoOrderType.eStockOperation.OUT,
            DaoOrderType.eStockOperation.COMMISION,
            DaoOrderType.eStockOperation.COMMISION_BACK ->
            {
                // Outgoing and commission moves of goods that are not services are capped by
                // stock, unless the order type allows negative stock.
                if(product?.isService != true && ifcOrder.getOrderType()?.allowNegativeStock != true)
                {
                    val stockPcs = ifnull(ifcOrder.getStock()?.getStockPcs(mIDProduct!!, mPackaging, mIDItem))
                    // Negative stock counts as zero available. For example, stock 3 with 5
                    // requested delivers 3, and stock -2 delivers 0.
                    if(!(stockPcs < 0.0))
                        deliveredPcs = stockPcs
                    if(deliveredPcs > pcs)
                        deliveredPcs = pcs

                    // When the order type requires ordered to equal delivered and they differ, the
                    // order quantity is reduced to the delivered one and the result becomes false.
                    if(ifcOrder.getOrderType()?.orderPcsEqualsDelivered == true && !isnull(pcs - deliveredPcs))
                    {
                        pcs = deliveredPcs
                        result = false
                    }
                    else
                        result = true
                }
                else
                {
                    deliveredPcs = pcs
                    result = true
                }
            }
            DaoOrderType.eStockOperation.IN ->
            {
                deliveredPcs = pcs
                result = true
            }
            DaoOrderType.eStockOperation.INVENTORY ->
            {
                // For inventory, delivered holds the difference between book stock and counted
                // pcs; stock 10 with 7 counted gives 3.
                deliveredPcs = ifnull(ifcOrder.getStock()?.getStockPcs(mIDProduct!!, mPackaging, mIDItem)) - pcs
                result = true
            }
            else -> result = true
        }

        // Zero pcs with deleteIfZero removes the line and its components and returns a null line.
        if(isnull(pcs) && deleteIfZero)
        {
            if(product?.isRelated == true)
                for(detail in relatedDetails)
                    detail.delete()

            delete()
            return Pair(null, false)
        }

        val relatedPcs = mRelatedPcs
        if(relatedPcs != null)
        {
            // A set component with mRelatedPcs 2 and parent pcs 3 gets order quantity 6, and its
            // delivered quantity is scaled the same way.
            mOrderPcs = relatedPcs * pcs
            mDeliveredPcs = deliveredPcs * relatedPcs
        }
        else
        {
            mOrderPcs = pcs
            mDeliveredPcs = deliveredPcs
        }

        // The price is refreshed before totals because price-list prices can depend on the
        // quantity.
        updatePrice(false)
        updateSum()
        replace()

        if(product?.isRelated == true)
            for(detail in relatedDetails)
            {
                detail.updatePcs(pcs, false, deleteIfZero)
                detail.replace()
            }

        return Pair(this, result)
    }

    // Returns whether any field changed since the mark taken at the start. When fChangeActionPrice
    // is false and the list's action matches the line's, the line keeps its action price.
    // Otherwise the list's action price and id replace it. Without a price list, the product's EU
    // price times its pieces per packaging is used instead.
    override fun updatePrice(fChangeActionPrice: Boolean, daoPriceListOld: DaoPriceList?): Boolean
    {
        val mark = markChanged
        var actionPriceFromList = false
        // The quantity passed to the price lookup follows the order type: delivered or ordered
        // pieces.
        val pcs = if(ifcOrder.getOrderType()?.priceFromDelivered == true) mDeliveredPcs else mOrderPcs
        val idProduct = mIDProduct
        if(idProduct != null && ifcOrder.getPriceList() != null)
        {
            val daoPrice = ifcOrder.getPriceList()?.getPrice(idProduct, mPackaging, pcs,
                ifcOrder.getOrderType()?.allowAction == true, mIDItem, ifcOrder.client)
            if(daoPrice != null)
            {
                daoPrice.mPriceUnit?.let {
                    daoPrice.mPriceUnit = ifcOrder.roundValue(it, OrderInterface.eRounding.ItemUnit, false)
                }
                daoPrice.mActionPrice?.let {
                    daoPrice.mActionPrice = ifcOrder.roundValue(it, OrderInterface.eRounding.ItemUnit, false)
                }
                mUnitPrice = ifnull(daoPrice.mPriceUnit)

                if(!fChangeActionPrice && Db.equalsObjects(daoPrice.mIDAction, mIDAction))
                {
                    // manual action price is converted to the currency of the new price list
                    if(!isnull(mActionPrice) && isnull(mIDAction) && daoPriceListOld != null)
                    {
                        val idCurrency = ifcOrder.getPriceList()?.mIDCurrency
                        val idCurrencyOld = daoPriceListOld.mIDCurrency
                        if(idCurrency != null && idCurrencyOld != null)
                            mActionPrice = DaoCurrencyRate.convert(mActionPrice, idCurrencyOld, idCurrency)
                    }
                }
                else
                {
                    mActionPrice = daoPrice.mActionPrice
                    mIDAction = daoPrice.mIDAction
                    actionPriceFromList = true
                    // A list action price clears the line's discount.
                    if(!isnull(mActionPrice))
                        mIDDiscount = null
                }

                mIDVAT = daoPrice.mIDVat
                mInclVAT = daoPrice.mInclVat
            }
        }
        else
        {
            product?.let {
                val euPrice = ifnull(it.mEUPrice)
                val pcsPerUnit = ifnull(it.getPcsPerUnitForAlternate(mPackaging))
                mUnitPrice = ifcOrder.roundValue(euPrice * pcsPerUnit, OrderInterface.eRounding.ItemUnit, false)
                mIDVAT = mIDVAT
                mInclVAT = false
            }
        }

        // A set member's price coefficient always scales the unit price. It scales the action
        // price only when that price came from the list with an action id.
        daoProductSet?.mPriceCoefficient?.let { coefficient ->
            mUnitPrice = mUnitPrice * coefficient
            if(actionPriceFromList && !isnull(mIDAction) && !isnull(mActionPrice))
                mActionPrice = coefficient * ifnull(mActionPrice)
        }

        // An empty VAT id falls back to the product's VAT, then "0", so updateSum can find a VAT
        // rate.
        if(isnull(mIDVAT))
            mIDVAT = product?.mIDVAT ?: "0"

        return hasChangedSince(mark)
    }

    // Uses the line's current discount.
    fun getMinimumDiscount(price: Double?): Double?
        = getMinimumDiscount(price, mIDDiscount)

    // Returns null when there is no minimum price, when the quantity is under 0.001, or when the
    // net price per piece meets the minimum. Otherwise it returns the pre-discount price that
    // reaches the minimum. For example, minimum 80 and discount coefficient 20 give 80 / 0.8 =
    // 100. A coefficient of 100 or more returns the bare minimum.
    fun getMinimumDiscount(price: Double?, idDiscount: String?): Double?
    {
        val minPrice = product?.mMinPrice ?: return null
        val unitPrice = ifnull(price)
        var pcs = mOrderPcs
        if(ifcOrder.getOrderType()?.priceFromDelivered == true)
            pcs = mDeliveredPcs

        if(Math.abs(pcs) < 0.001)
            return null

        var total = ifnull(Db.multiply(unitPrice, pcs)!!)
        val daoDiscount = DaoDiscount.forIdDiscount(idDiscount)
        if(daoDiscount != null)
            total -= daoDiscount.getDiscount(total)

        val daoVat = DaoVat.forId(mIDVAT)
        // With VAT included, the rounded VAT is removed so the base price is what gets compared
        // with the minimum.
        if(daoVat != null && inclVat)
        {
            val vatValue = ifcOrder.roundValue(daoVat.getVat(total, true), OrderInterface.eRounding.ItemVat, false)
            total = ifcOrder.roundValue(total - vatValue, OrderInterface.eRounding.ItemBase, false)
        }

        if(total / pcs >= minPrice)
            return null

        val coefficient = daoDiscount?.mCoefficient
        return if(coefficient != null && coefficient < 100.0) minPrice / (1 - coefficient / 100.0) else minPrice
    }

    // Only proceeds when getMinimumDiscount reports a shortfall for this discount and the line has
    // a price. It then derives the largest allowed discount percentage and returns the name of the
    // price-list entry of type 'D' with the highest coefficient not above it. For example, unit
    // 100 and minimum 80 give 20.
    fun getMinimumDiscount(idDiscount: String): String?
    {
        getMinimumDiscount(null, idDiscount) ?: return null

        var unitPrice: Double? = mUnitPrice
        if(!isnull(mActionPrice))
            unitPrice = mActionPrice
        if(isnull(unitPrice))
            return null

        val minPrice = ifnull(product?.mMinPrice)
        val coefficient = 100.0 - minPrice * 100.0 / unitPrice!!
        return Db.fetchString("SELECT Name FROM tblPriceList WHERE IDType='D' AND Coefficient<=? ORDER BY Coefficient DESC",
            coefficient.toString())
    }

    // null clears a manual or action price and reprices from the list. Price-list-only products
    // reject manual prices. Otherwise the rounded price is stored as a manual action price with no
    // action id. The method returns false when the rounded price equals the current effective
    // price. A price equal to the unit price clears the action price instead.
    fun setActionPrice(price: Double?): Boolean
    {
        if(price == null)
        {
            mActionPrice = null
            mIDAction = null
            return updatePrice(true)
        }

        if(product?.mPriceListOnly ?: false)
            return false

        val rounded: Double = ifcOrder.roundValue(price, OrderInterface.eRounding.ItemUnit, false)
        val current = ifnull(mActionPrice, mUnitPrice, 0.0)
        if(isnull(rounded - current))
            return false

        mIDAction = null
        mActionPrice = if(rounded != mUnitPrice) rounded else null
        return true
    }

    // Lines that do not allow discounts ignore the call; the method returns true only when the
    // discount actually changed.
    fun setDiscount(idDiscount: String?): Boolean
    {
        if(!mNoDiscount && !Db.equalsObjects(mIDDiscount, idDiscount))
        {
            mIDDiscount = idDiscount
            updateSum()
            return true
        }
        return false
    }

    // Both keys must be present in the ContentValues; otherwise nothing changes and the method
    // returns false.
    override fun setProductPackaging(cv: ContentValues): Boolean
    {
        val idProduct = cv.getAsString(IDProduct)
        val packaging = cv.getAsString(Packaging)
        if(idProduct != null && packaging != null)
            return setProductPackaging(idProduct, packaging)
        return false
    }

    // Changing product or packaging forces a reprice that takes the list's action price, and
    // totals are recomputed only when the reprice changed something.
    fun setProductPackaging(idProduct: String, packaging: String): Boolean
    {
        if(Db.equalsObjects(mIDProduct, idProduct) && Db.equalsObjects(mPackaging, packaging))
            return false

        mIDProduct = idProduct
        mPackaging = packaging
        val changed = updatePrice(true)
        if(changed)
            updateSum()
        return changed
    }

    // A new stock item also replaces the expiration, parsed from the string, and reprices the
    // line.
    fun setIdItem(idItem: String, expiration: String): Boolean
    {
        if(!Db.equalsObjects(mIDItem, idItem))
        {
            mIDItem = idItem
            mExpiration = SQLiteDateTime(expiration)
            val changed = updatePrice(true)
            if(changed)
                updateSum()
            return changed
        }
        return false
    }

    // The total is the effective price times the quantity, minus the discount. mTotalAction is the
    // saving against the list price: list 100, action 80 and 2 pieces give 40. A missing discount
    // record clears the discount id. A missing VAT record throws.
    override fun updateSum()
    {
        var pcs = mOrderPcs
        if(ifcOrder.getOrderType()?.priceFromDelivered == true)
            pcs = mDeliveredPcs

        var unitPrice = mUnitPrice
        if(mActionPrice != null)
            unitPrice = mActionPrice!!

        var listPrice = mUnitPrice
        // "S" type lines go with negative prices
        if("S" == mIDType)
        {
            unitPrice = -unitPrice
            listPrice = -listPrice
        }

        var total = ifnull(Db.multiply(unitPrice, pcs)!!)
        mTotalDiscount = 0.0
        if(!isnull(mIDDiscount))
        {
            val daoDiscount = DaoDiscount.forIdDiscount(mIDDiscount)
            if(daoDiscount != null)
            {
                val discountValue = daoDiscount.getDiscount(total)
                total -= discountValue
                mTotalDiscount = discountValue
            }
            else
            {
                mIDDiscount = null
                mTotalDiscount = 0.0
            }
        }

        mTotalAction = (ifnull(listPrice) - ifnull(unitPrice)) * pcs

        val daoVat = DaoVat.forId(mIDVAT) ?: throw MAgentException("VAT $mIDVAT", "not found")
        // When prices exclude VAT, the base is rounded first and VAT is computed on it. When VAT
        // is included, VAT is extracted from the total and the base is what remains.
        if(!ifnull(mInclVAT))
        {
            mBaseVoVAT = ifcOrder.roundValue(total, OrderInterface.eRounding.ItemBase, false)
            mTotalVAT = daoVat.getVat(mBaseVoVAT, false)
            mTotalVAT = ifcOrder.roundValue(mTotalVAT, OrderInterface.eRounding.ItemVat, false)
        }
        else
        {
            mTotalVAT = daoVat.getVat(total, true)
            mTotalVAT = ifcOrder.roundValue(mTotalVAT, OrderInterface.eRounding.ItemVat, false)
            mBaseVoVAT = ifcOrder.roundValue(total - mTotalVAT, OrderInterface.eRounding.ItemBase, false)
        }
    }

    // Same priority as the cursor version, with a set-member colour taking precedence for lines
    // that have IDRelated.
    override fun setViewColor(textView: TextView?): Boolean
    {
        if(textView == null)
            return false

        val color = when {
            !isnull(mIDRelated) -> DaoProduct.colorSetMacroRelated
            !isnull(mIDAction) -> 0xFF0000FFu
            !isnull(mActionPrice) -> colorActionPrice
            isnull(mOrderPcs) -> colorZeroOrderPcs
            !isnull(mUnitPrice) || !isnull(mActionPrice) -> return false
            else -> colorNoPrice
        }

        textView.setTextColor(color.toInt())
        return true
    }

    // Two checks run in sequence. A check that returns false shows a dialog, and the dialog's
    // buttons continue with validator.next() or stop with validator.failed().
    fun getValidator()
        = Validator(
                { activity, validator ->
                    // the multiple check is skipped for products with an additive order quantity
                    val nOrderPcs = if(product?.mAddOrderPcs == null) product?.mPcsPerOrder else null
                    // With 6 pieces per order and 10 ordered, 10/6 is not whole, so n1 is 1 and
                    // the dialog offers 6 or 12.
                    if (nOrderPcs != null && nOrderPcs > 0.0 && !isnull(mOrderPcs / nOrderPcs - Math.rint(mOrderPcs / nOrderPcs))) {
                        val n1 = (mOrderPcs / nOrderPcs).toInt()
                        messageYesNo(activity, "Objednaný počet není násobkem počtu na objednávku:"+nOrderPcs,
                            "Nejbližší násobky jsou "+(n1*nOrderPcs)+" nebo "+((n1+1)*nOrderPcs)+"\nChcete přesto objednat "+mOrderPcs+" "+mPackaging.ifnull()+"?",
                            { validator.next() },
                            { validator.failed(activity) }
                        )
                        false
                    } else
                        true
                },
                { activity, validator ->
                    product?.let {
                        // checkStock returns whether the quantity is covered and the available
                        // pieces, which are shown in the dialog.
                        val (res, pcs) = ifcOrder.checkStock(it, mPackaging, mIDItem, mOrderPcs, false)
                        if (!res)
                        {
                            // Order types requiring ordered to equal delivered can only fail here.
                            // Other types let the user choose between cutting the delivered
                            // quantity to stock through updatePcs and stopping.
                            if(ifcOrder.getOrderType()?.orderPcsEqualsDelivered ?: false)
                            {
                                messageOk(activity, "Nelze přidat položku do dokladu!", "Požadované množství není na skladě.",
                                    { validator.failed(activity) }
                                )
                            } else
                            {
                                messageYesNo(activity,
                                    "Požadované množství (${Str.fmtDoubleUI(mOrderPcs)} $mPackaging) není na skladě.",
                                    "Chcete snížit dodané množství dle aktuálního stavu (${Str.fmtDoubleUI(pcs)} $mPackaging) na skladě?",
                                    {
                                        updatePcs(mOrderPcs, false, false)
                                        validator.next()
                                    },
                                    {
                                        mDeliveredPcs = pcs
                                        validator.failed(activity)
                                    }
                                )
                            }
                            false
                        } else
                            true
                    } ?: true
                }
            )
}
