/*
 * Maps one document header row of tblOrder, keyed by IDOrder together with IDClient, through
 * creation, editing, closing, cancelling, deletion and printing. createNew and the setters
 * (setOrderType, setClient, setPriceList, setPaymentType) cascade defaults from the order type and
 * the client, generate the document number and push changes into the tblOrderDetail rows, which
 * detail reads fresh on each access. recompute folds the lines into OrderTotals and writes the
 * header totals only when they differ. closeDocument runs recompute, closeStock, closeCash, the
 * state change and EET signing in one database transaction, joining a transaction the caller
 * already has open.
 */
package cz.zalnevia.magent.ordernew

import android.app.ProgressDialog
import android.content.ContentValues
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.barcode.BarcodeWriter
import cz.zalnevia.magent.cash.DaoCash
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.data.IDGenerator
import cz.zalnevia.magent.data.Options
import cz.zalnevia.magent.data.Validator
import cz.zalnevia.magent.eet.EetService
import cz.zalnevia.magent.extensions.containsAny
import cz.zalnevia.magent.extensions.left
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.messageYesNoCancel
import cz.zalnevia.magent.extensions.round4
import cz.zalnevia.magent.extensions.singleListOkCancel
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.order.PrintOrder2TextA4
import cz.zalnevia.magent.ordernew.DaoOrderType.eCashOperation
import cz.zalnevia.magent.ordernew.DaoOrderType.eStockOperation
import cz.zalnevia.magent.ordernew.OrderDetailInterface.eCopyStockCmd
import cz.zalnevia.magent.ordernew.OrderInterface.eRounding
import cz.zalnevia.magent.price.DaoDiscount
import cz.zalnevia.magent.price.DaoPrice
import cz.zalnevia.magent.price.DaoPriceList
import cz.zalnevia.magent.print.Print2Text
import cz.zalnevia.magent.printnew.PrintTraits
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.stock.DaoStock
import cz.zalnevia.magent.stock.DaoStockBase
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * tblOrder
 * (tabulka obsahuje data hlaviček dokladů)
 */
@Suppress("PropertyName","VariableNaming")
class DaoOrder(cv: ContentValues? = null): DaoLiveData("tblOrder", cv), PrintTraits, OrderInterface {

     /**
      * Column names of tblOrder; they serve as column keys in EntityQuery filters, as dependency
      * keys for the lazyOn properties, and as content-value keys in isRecalculated and
      * setNotRecalculated.
      */
     companion object {
        const val IDOrder = "IDOrder"
        const val IDOrderType = "IDOrderType"
        const val IDOrderTransfer = "IDOrderTransfer"
        const val IDReference = "IDReference"
        const val IDClient = "IDClient"
        const val IDParent = "IDParent"
        const val IDClientTransfer = "IDClientTransfer"
        const val IDPriceList = "IDPriceList"
        const val IDDiscount = "IDDiscount"
        const val IssueDate = "IssueDate"
        const val DueDate = "DueDate"
        const val DeliveryDate = "DeliveryDate"
        const val PriceDate = "PriceDate"
        const val BaseVAT1 = "BaseVAT1"
        const val BaseVAT2 = "BaseVAT2"
        const val BaseVAT3 = "BaseVAT3"
        const val TotalVAT1 = "TotalVAT1"
        const val TotalVAT2 = "TotalVAT2"
        const val TotalVAT3 = "TotalVAT3"
        const val TotalDiscount = "TotalDiscount"
        const val TotalAction = "TotalAction"
        const val Comment = "Comment"
        const val Replicated = "Replicated"
        const val IDDeliveryType = "IDDeliveryType"
        const val IDPaymentType = "IDPaymentType"
        const val IDStock = "IDStock"
        const val IDStockDest = "IDStockDest"
        const val IDStockDoc = "IDStockDoc"
        const val IDVisit = "IDVisit"
        const val TotalRounding = "TotalRounding"
        const val TotalDetail = "TotalDetail"
        const val TotalVATDetail = "TotalVATDetail"
        const val DeliveryBase = "DeliveryBase"
        const val DeliveryIDVat = "DeliveryIDVat"
        const val IDDistrType = "IDDistrType"
        const val DistrBase = "DistrBase"
        const val DistrIDVat = "DistrIDVat"
        const val DistrVAT = "DistrVAT"
        const val PaymentDiscount = "PaymentDiscount"
        const val VATDate = "VATDate"
        const val IDCurrency = "IDCurrency"

        /**
         * Returns true when getCanAppend allows a new document; otherwise shows the message
         * through activity when one is given and returns false, so callers with a null activity
         * get the refusal without any dialog.
         */
        fun checkIfCanAppend(activity: AppCompatActivity?): Boolean {
            return (getCanAppend() || run { activity?.messageOk("Vytvořit doklad","Je možné mít pouze jeden otevřený doklad."); false} )
        }

        /**
         * A new document is allowed when the only-one-open-document option is off, or when no
         * tblOrder row has ROWSTAT N, the state closeDocument requires before it closes a
         * document. With the option on and one such row present the count is 1 and the result is
         * false.
         */
        fun getCanAppend(): Boolean = (!Opts.getOnlyOneOpenDocument()
            || EntityQuery.from("tblOrder").where(EntityQuery.builder("ROWSTAT"),"N").selectCount()<=0
        )
        /**
         * Loads every tblOrder row with ROWSTAT N as DaoOrder objects, sorted by IssueDate.
         */
        fun getListOfOpenOrders(): ArrayList<DaoOrder>  = (
            EntityQuery.from("tblOrder").where(EntityQuery.builder("ROWSTAT"),"N").orderBy(IssueDate).selectDaoList(DaoOrder::class.java)
        )

        /**
         * Looks up one header by IDOrder and IDClient together, the same pair that selects its
         * lines in tblOrderDetail.
         */
        fun forIdOrderIdClient(idOrder:String?,idClient: String?): DaoOrder? = (
            DaoRowid.getWhere(DaoOrder::class.java, "tblOrder", EntityQuery.builder(IDOrder).and(IDClient), idOrder, idClient)
        )

        /**
         * Order of steps matters: defaults fills dates and zero totals first, mIDClient must be
         * set before client is read, and setOrderType then needs that client for its customer
         * defaults and generates mIDOrder from the type's template. An explicit price list or
         * payment type overrides what setOrderType chose, setDiscount skips lines because none
         * exist yet, and the explicit due date comes last because setPaymentType recalculates
         * mDueDate. replace persists the row before it is returned.
         */
        fun createNew(idClient: String, idOrderType: String?, idPriceList: String?, idDiscount: String?, idPaymentType: String?, idVisit:String?, dueDate: SQLiteDateTime?): DaoOrder {
            val newOrder = DaoOrder()
            newOrder.defaults()
            newOrder.mIDClient = idClient
            newOrder.mIDParent = newOrder.client?.mIDParent
            // The order type falls back from the argument to the client's default type and then to
            // the type selected in FragmentOrderListSettings.
            newOrder.setOrderType(idOrderType ?: newOrder.client?.mDefOrderType ?: FragmentOrderListSettings.getSelectedOrderType() )
            if (idPriceList!=null) {
                newOrder.setPriceList(idPriceList)
            }
            newOrder.setDiscount(idDiscount ?: newOrder.client?.mIDDiscount, false )
            if (idPaymentType!=null) {
                newOrder.setPaymentType( idPaymentType )
            }
            newOrder.mIDVisit = idVisit
            if (dueDate!=null) {
                newOrder.mDueDate = dueDate
            }
            newOrder.replace()
            return newOrder
        }
    }

    //COLUMNS

    var mIDVisit:String? by StringNullDelegate()
    /**
     * Non-null half of the key; together with mIDClient it selects this order's lines in
     * tblOrderDetail and the rows deleted in delete.
     */
    var mIDOrder:String by StringDelegate()
    var mIDOrderType:String? by StringNullDelegate()
    var mIDOrderTransfer:String? by StringNullDelegate()
    var mIDReference:String? by StringNullDelegate()
    override var mIDClient:String? by StringNullDelegate()
    var mIDParent:String? by StringNullDelegate()
    var mIDClientTransfer:String? by StringNullDelegate()
    override var mIDPriceList:String? by StringNullDelegate()
    override var mIDDiscount:String? by StringNullDelegate()
    var mIssueDate: SQLiteDateTime by SQLiteDateTimeDelegate()
    var mDueDate:SQLiteDateTime by SQLiteDateTimeDelegate()
    var mDeliveryDate:SQLiteDateTime by SQLiteDateTimeDelegate()
    var mPriceDate:SQLiteDateTime by SQLiteDateTimeDelegate()
    var mBaseVAT1:Double by DoubleDelegate()
    var mBaseVAT2:Double by DoubleDelegate()
    var mBaseVAT3:Double by DoubleDelegate()
    var mTotalVAT1:Double by DoubleDelegate()
    var mTotalVAT2:Double by DoubleDelegate()
    var mTotalVAT3:Double by DoubleDelegate()
    var mTotalDiscount:Double by DoubleDelegate()
    var mTotalAction:Double by DoubleDelegate()
    var mComment:String? by StringNullDelegate()
    var mReplicated:Boolean by BooleanDelegate()
    var mIDCCenter:String? by StringNullDelegate()
    var mIDDeliveryType:String? by StringNullDelegate()
    var mIDPaymentType:String? by StringNullDelegate()
    override var mIDStock:String? by StringNullDelegate()
    var mIDStockDest:String? by StringNullDelegate()
    var mIDStockDoc:String? by StringNullDelegate()
    var mTotalRounding:Double by DoubleDelegate()
    var mTotalDetail:Double by DoubleDelegate()
    var mTotalVATDetail:Double by DoubleDelegate()
    var mDeliveryBase:Double by DoubleDelegate()
    var mDeliveryIDVat:String? by StringNullDelegate()
    var mDeliveryVAT:Double by DoubleDelegate()
    var mIDDistrType:String? by StringNullDelegate()
    var mDistrBase:Double by DoubleDelegate()
    var mDistrIDVat:Double by DoubleDelegate()
    var mDistrVAT:Double by DoubleDelegate()
    /**
     * OrderTotals.updateFields writes 0 here, and OrderTotals.isChanged treats any other value as
     * a change.
     */
    var mPaymentDiscount:Int by IntDelegate()
    var mVATDate: SQLiteDateTime by SQLiteDateTimeDelegate()
    override var mIDCurrency:String? by StringNullDelegate()

    //inter-tabble DBMS links..
    override val idOrderColumn: String
        get() = IDOrder

    /**
     * Related rows are loaded on first read through lazyOn, each given the column it depends on;
     * stock resolves mIDStock, which setOrderType and setClient fill from checkOrderType.
     */
    override val client: DaoClient? by lazyOn(arrayOf(IDClient)) { DaoClient.forIdClient(mIDClient) }
    override val discount: DaoDiscount? by lazyOn(arrayOf(IDDiscount)) { DaoDiscount.forIdDiscount(mIDDiscount) }
    override val priceList: DaoPriceList? by lazyOn(arrayOf(IDPriceList)) { DaoPriceList.forIdPriceList(mIDPriceList) }
    override val stock: DaoStock? by lazyOn(arrayOf(IDStock)) { DaoStock.forIdStock(mIDStock) }

    //PrintTraits
    override var documentPrinted: Boolean = false
    override val idOrder:String get() = mIDOrder
    /**
     * Runs a new query on every read, filtered by the current mIDOrder and mIDClient, so setters
     * that change either key must read detail before assigning the new value. Rows are ordered by
     * Line then DC, and each is linked back to this order through setIfcOrder.
     */
    override val detail get() = EntityQuery
        .from("tblOrderDetail")
        .where(EntityQuery.builder(IDOrder).and(IDClient), mIDOrder, mIDClient)
        .orderBy("Line")
        .orderBy("DC")
        .selectDaoList(DaoOrderDetail::class.java)
        {  it.setIfcOrder(this) }
    /**
     * Totals count as recalculated only when all six base and VAT columns are non-null;
     * setNotRecalculated nulls them, which makes the next recompute call do the work even without
     * force.
     */
    override fun isRecalculated() = arrayOf( BaseVAT1, BaseVAT2, BaseVAT3, TotalVAT1, TotalVAT2, TotalVAT3 ).all { getActualContentValuesFor(it).get(it) != null }
    /**
     * Only editable documents are touched, so closed ones keep their stored totals. The nulls go
     * into changedContentValues and update writes them at once.
     */
    override fun setNotRecalculated() {
        if (isEditable()) {
            arrayOf(
                BaseVAT1, BaseVAT2, BaseVAT3,
                TotalVAT1, TotalVAT2, TotalVAT3
            ).forEach {
                changedContentValues.putNull(it)
            }
            update()
        }
    }
    val totalDiscount get() = mTotalDiscount

    /**
     * Sum of the three VAT-rate bases, passed through round4.
     */
    val baseWithoutVat get() = (mBaseVAT1+mBaseVAT2+mBaseVAT3).round4

    /**
     * Bases plus VAT amounts plus the rounding difference; for example bases 100, 50 and 0, VAT
     * 21, 10.5 and 0 and rounding -0.5 give 181.0. getCanClose, validateBalance and the QR payment
     * amount all use this value.
     */
    val totalWithVat get() = (mBaseVAT1+mBaseVAT2+mBaseVAT3+mTotalVAT1+mTotalVAT2+mTotalVAT3+mTotalRounding).round4
    override val isDocument: Boolean = true
    override var field_totals:OrderInterface.Totals? = null
    /**
     * Order type and order ID joined by Str.concat with a space; addProduct uses it as the title
     * of its not-editable error.
     */
    override val title: String get() = Str.concat(" ", mIDOrderType, mIDOrder)

    /**
     * Looked up on every call; unlike client it is not held by lazyOn.
     */
    fun getClientTransfer() = DaoClient.forIdClient( mIDClientTransfer )

    val paymentType: DaoPaymentType? by lazyOn(arrayOf(IDPaymentType)) { DaoPaymentType.forIdPaymentType(mIDPaymentType) }

    override val orderType: DaoOrderType? by lazyOn(arrayOf(IDOrderType)) { DaoOrderType.forIdOrderType(mIDOrderType) }

    /**
     * Same as orderType, but throws MAgentException when the type is missing or unknown.
     */
    fun getOrderTypeOrThrow(): DaoOrderType =orderType?:throw MAgentException("DaoOrder","Není specifikován typ dokladu")

    /**
     * Returns the cash register for the order's currency, or creates one through
     * DaoCash.createFor, with a null currency passed through ifnull with CZK. closeCash and
     * validateBalance both go through this getter.
     */
    val daoCash: DaoCash
        get() {
            if (mIDCurrency.isNullOrEmpty()) {
                MAgentApp.nop()
            }
            return DaoCash.forIdCurrency(mIDCurrency) ?: DaoCash.createFor( mIDCurrency.ifnull("CZK"))
        }
    /**
     * Counts this order's lines without loading them.
     */
    val hasDetail: Boolean get() = EntityQuery
            .from("tblOrderDetail")
            .where(EntityQuery.builder(IDOrder).and(IDClient), mIDOrder, mIDClient)
            .selectCount() >0

    /**
     * Deletion needs an editable document whose type is not read-only; a missing order type does
     * not block deletion.
     */
    fun getCanDelete() = isEditable() && !(orderType?.isReadOnly?:false)

    /**
     * Closing is refused when the document is not editable, the order type is missing or
     * read-only, the type has disableZeroPrice and totalWithVat passes isnull, or no price list
     * resolves. A missing type blocks closing here, while getCanDelete still allows deletion.
     */
    fun getCanClose() = !(
            !isEditable()
            || (orderType?.isReadOnly?:true)
            || (orderType?.disableZeroPrice?:false && totalWithVat.isnull())
            || (priceList==null)
    )
    /**
     * Cancelling needs a closed document, a known type that is not read-only, the DisableCancel
     * option off, and either an unreplicated document or the CancelReplicated option on. The age
     * limit comes from app_disable_storno_older_than with default 21; a negative value turns the
     * age check off, otherwise the dateDiff from now to mIssueDate must not exceed it.
     */
    fun getCanCancel() = ( isClosed()
            && !(orderType?.isReadOnly?:true)
            && !Options.getBoolean("Forms\\form_order_detail\\DisableCancel")
            && (!mReplicated || Options.getBoolean("Forms\\form_order_detail\\CancelReplicated"))
            && Config.getInt("app_disable_storno_older_than",21).let { it<0 || SQLiteDateTime.dateDiff( SQLiteDateTime.getNowDateTime(), mIssueDate ) <= it }
    )

    /**
     * SQL fragments appended to product queries that alias tblProduct as p: the category filter
     * keeps only Flags 'C', the product filter drops them, and productFilterNoServices also drops
     * Flags 'V'. For example with productFilterProduct and productFilterNoServices both set the
     * result holds both AND clauses; with no order type it is empty.
     */
    override val productFilter get() = orderType?.run { when {
        productFilterCategory -> "AND ifnull(p.Flags,'')='C' "
        productFilterProduct -> "AND ifnull(p.Flags,'')<>'C' "
        else -> ""
    } +  if (productFilterNoServices) "AND ifnull(p.Flags,'')<>'V' " else ""
    } ?: ""

    /**
     * Detail lines keyed by the caller's tag, filled by detailForSqlid; nothing in this class
     * clears it.
     */
    override val orderDetailCache = HashMap<Long,OrderDetailInterface>(42)
    /**
     * Returns the cached line for tag; on a miss with a non-null sqlid it loads the row, links it
     * to this order and caches it. A miss with a null sqlid, or a row that is not found, returns
     * null and caches nothing, so the next call tries again.
     */
    override fun detailForSqlid( tag: Long, sqlid: Long?): OrderDetailInterface? {
        var odi = orderDetailCache[tag]
        if (odi==null) {
            if (sqlid!=null) {
                odi = DaoOrderDetail.forSqlid(sqlid)
                if (odi != null) {
                    (odi as DaoOrderDetail).setIfcOrder(this)
                    orderDetailCache[tag] = odi
                }
            }
        }
        return odi
    }

    override val tblDetail: String  get() = "tblOrderDetail"

    //COMMISION
    val stockDest get() = DaoStock.forIdStock( mIDStockDest )

    /**
     * Marks the header and then every line closed; closeDocument saves the header with replace
     * afterwards.
     */
    override fun setClosed() {
        super.setClosed()
        detail.forEach { (it as DaoOrderDetail).setClosed() }
    }
    /**
     * Same cascade as setClosed, for the cancelled state.
     */
    override fun setCancelled() {
        super.setCancelled()
        detail.forEach { (it as DaoOrderDetail).setCancelled() }
    }

    /**
     * Closing requires ROWSTAT N and cancelling requires ROWSTAT B; any other state throws before
     * any work is done.
     */
    override suspend fun closeDocument(activity: AppCompatActivity?, forCancel: Boolean) {
    if (!forCancel && mRowstat!="N") {
        throw MAgentException("Chyba uzavření dokladu","Uzavřít lze pouze otevřený dokladu")
    }
    if (forCancel && mRowstat!="B") {
        throw MAgentException("Chyba storna dokladu","Stornovat lze pouze uzavřený doklad")
    }
    // When a transaction is already open this call joins it and leaves begin, success and end to
    // the outer code, so what a failure here undoes depends on how that code ends its transaction.
    val isTran = Db.inTrasaction()
    try {
        if (!isTran) Db.beginTransaction()

        // Totals are forced fresh before closing so the stock and cash documents use current
        // figures; a cancel keeps the totals stored at close.
        if (!forCancel) { recompute(true) }
        // Stock and cash documents are created before the state changes, so a failure in either
        // throws before setClosed or setCancelled runs.
        closeStock(forCancel)
        closeCash(activity,forCancel)

        if (forCancel) setCancelled() else setClosed()
        replace()
        // EET signing comes last, after replace; its direction follows the order type's cash
        // operation, and an EET payment type whose type has neither IN nor OUT throws, which
        // aborts the whole close or cancel.
        if (paymentType?.isEet?:false) {
            when (orderType?.cashOperationType) {
                eCashOperation.IN -> EetService.signOrder(activity, this, true, forCancel)
                eCashOperation.OUT -> EetService.signOrder(activity, this, false, forCancel)
                else -> throw MAgentException("Chyba EET", "Není definován pokladní pohyb")
            }
        }

        if (!isTran) Db.setTransactionSuccessful()
    }
    catch (ex: Exception) {
        // Errors are logged and rethrown so the caller still sees them; when this call opened the
        // transaction, the finally block ends it without having marked it successful.
        LOG.e(this,ex)
        throw ex
    }
    finally {
        if (!isTran) { Db.endTransaction() }
    }
    }

    /**
     * Requires an order type and a stock, otherwise throws. Delivered pieces are summed per
     * product and item from this order's lines, skipping products whose Flags is 'V'; lines with
     * no tblProduct row stay in because the LEFT JOIN and IFNULL give them an empty flag. For
     * INVENTORY the sums are negated.
     */
    fun closeStock(forCancel: Boolean) {
        val idOrderType = mIDOrderType
        val orderType = orderType

        if  (orderType==null || idOrderType==null) throw MAgentException("Skladová operace","Není definován typ dokladu")
        val stock = stock
        if  (stock==null) throw MAgentException("Skladová operace","Není definován sklad")

        val stockOperation = orderType.stockOperationFor(forCancel)

        val stockItemsCursor = Db.getCursorNotNull(
                "SELECT d.IDProduct,\n" +
            (if (stockOperation == eStockOperation.INVENTORY)
                "-SUM(d.DeliveredPcs),\n"
            else "SUM(d.DeliveredPcs),\n") +
                "d.IDItem,d.Expiration\n" +
                "FROM tblOrderDetail d\n" +
                "LEFT JOIN tblProduct p ON p.IDProduct=d.IDProduct\n" +
                "WHERE d.IDOrder=? AND d.IDClient=? AND IFNULL(p.Flags,'')!='V'\n" +
                "GROUP BY d.IDProduct,d.IDItem\n",mIDOrder,mIDClient)
        // A cancel posts its stock document under the ID prefixed with X, for example FA0042
        // becomes XFA0042, so it differs from the ID used on close.
        val idorder = if (forCancel) "X" + mIDOrder else mIDOrder
        when (stockOperation) {
            // The returned stock document ID is stored in mIDStockDoc; mIDClient must be non-null
            // here or the !! throws.
            eStockOperation.OUT -> { mIDStockDoc = stock.createStockOut( idorder,idOrderType, mIDClient!!, stockItemsCursor) }
            eStockOperation.IN -> { mIDStockDoc = stock.createStockIn( idorder, idOrderType, mIDClient!!, stockItemsCursor) }
            eStockOperation.INVENTORY -> { mIDStockDoc = stock.createStockInventory( idorder, idOrderType, mIDClient!!, stockItemsCursor) }
            // Commission moves go from stock to stockDest on close and from stockDest back to
            // stock on cancel; a missing destination stock throws.
            eStockOperation.COMMISION, eStockOperation.COMMISION_BACK -> {
                val stockDest = stockDest
                if  (stockDest==null) throw MAgentException("Skladová operace","Není definován cílový sklad")

                if (forCancel)
                    mIDStockDoc = stockDest.createStockMove( idorder, idOrderType, mIDClient!!, stockItemsCursor, stock )
                else
                    mIDStockDoc = stock.createStockMove( idorder, idOrderType, mIDClient!!, stockItemsCursor, stockDest )
            }
            else ->{  }
        }
        // The cursor is closed after whichever stock document was created; operations without a
        // branch create none.
        stockItemsCursor.close()
    }

    /**
     * A cash document is created only when the order type yields a cash operation other than NONE
     * for this close or cancel, the type does not set noCashDocument, and the payment type is a
     * cash one. The new cash document is closed at once through closeDoc, with false as its second
     * argument.
     */
    suspend fun closeCash(activity: AppCompatActivity?, forCancel: Boolean) {
        val orderType = this.orderType
        if  (orderType==null ) throw MAgentException("Pokladní operace","Není definován typ dokladu")

        val paymentType = this.paymentType

        val cashOperation = orderType.cashOperationFor(forCancel)

        if (cashOperation!= eCashOperation.NONE && !orderType.noCashDocument ) {
            if (paymentType?.isCash?:false) {
                daoCash.createNewCashDocFor(this, forCancel).closeDoc(activity, false )
            }
        }
    }

    /**
     * Deletes inside a transaction, joining one that is already open. The order ID is first handed
     * to IDGenerator.RollBack with the order type's mComment template, then lines in
     * tblOrderDetail are removed by IDOrder and IDClient, rows in tblOrderDetailItem by IDOrder
     * alone, and finally the header, with immediate always passed to super as true.
     */
    override fun delete(immediate: Boolean, more: Boolean) {
        val isTran = Db.inTrasaction()
        try {
            if (!isTran) Db.beginTransaction()
            orderType?.mComment.let { if (!it.isnull()) IDGenerator.RollBack("tblOrder","IDOrder",it, mIDOrder) }
            Db.delete("tblOrderDetail", "IDOrder=? and IDClient=?", mIDOrder, mIDClient)
            Db.delete("tblOrderDetailItem","IDOrder=?", mIDOrder)
            super.delete(true, more)
            if (!isTran) Db.setTransactionSuccessful()
        } finally {
            if (!isTran) Db.endTransaction()
        }
    }

    /**
     * New documents get one shared current timestamp for issue, due, delivery, VAT and price
     * dates, the cost centre from Db.getIdcc and zeroed totals; createNew and setDueDate may
     * change mDueDate afterwards.
     */
    override fun defaults() {
        super.defaults()
        val now = SQLiteDateTime.getNowDateTime()
        mIssueDate = now
        mDueDate = now
        mDeliveryDate = now
        mVATDate = now
        mPriceDate = now
        mIDCCenter = Db.getIdcc()
        clearTotals()
    }

    /**
     * Sets the listed stored totals to 0.0; the delivery, distribution and payment-discount
     * columns are not in the list.
     */
    fun clearTotals() {
        arrayOf(
            this::mBaseVAT1,::mBaseVAT2,::mBaseVAT3,
            ::mTotalVAT1,::mTotalVAT2,::mTotalVAT3,
            ::mTotalDiscount,::mTotalAction,
            ::mTotalDetail,::mTotalVATDetail,
            ::mTotalRounding,::mTotalDetail
        ).forEach { it.set(0.0) }
    }

    /**
     * Holds the amounts that computeTotals gathers from the lines, and compares or copies them
     * into the header columns of the enclosing order.
     */
    inner class OrderTotals: OrderInterface.Totals() {
        /**
         * True as soon as any stored column differs from the computed value passed through round4;
         * the detail totals compare with the sum of the three bases and the sum of the three VAT
         * amounts, and any non-zero mPaymentDiscount also counts as a change.
         */
        fun isChanged(): Boolean = (
                this@DaoOrder.mBaseVAT1!=baseVat1.round4
                || this@DaoOrder.mBaseVAT2!=baseVat2.round4
                || this@DaoOrder.mBaseVAT3!=baseVat3.round4
                || this@DaoOrder.mTotalVAT1!=totalVat1.round4
                || this@DaoOrder.mTotalVAT2!=totalVat2.round4
                || this@DaoOrder.mTotalVAT3!=totalVat3.round4
                || this@DaoOrder.mTotalRounding!=totalRounding.round4
                || this@DaoOrder.mTotalDiscount!=totalDiscount.round4
                || this@DaoOrder.mTotalAction!=totalAction.round4
                || this@DaoOrder.mTotalDetail!=(baseVat1 + baseVat2 + baseVat3).round4
                || this@DaoOrder.mTotalVATDetail!=(totalVat1 + totalVat2 + totalVat3).round4
                || this@DaoOrder.mPaymentDiscount!=0
                || this@DaoOrder.mDeliveryBase!=deliveryBase.round4
                || this@DaoOrder.mDeliveryVAT != deliveryVat.round4
                || this@DaoOrder.mDistrBase != distrBase.round4
                || this@DaoOrder.mDistrVAT != distrVat.round4
                )

        /**
         * Copies computed amounts into the header; mTotalDetail becomes the rounded sum of the
         * bases, for example 100 plus 50 plus 0 gives 150, and mPaymentDiscount is reset to 0.
         * Nothing is saved here; recompute calls replace afterwards.
         */
        fun updateFields() {
            this@DaoOrder.mBaseVAT1 = (baseVat1)
            this@DaoOrder.mBaseVAT2 = (baseVat2)
            this@DaoOrder.mBaseVAT3 = (baseVat3)
            this@DaoOrder.mTotalVAT1 = (totalVat1)
            this@DaoOrder.mTotalVAT2 = (totalVat2)
            this@DaoOrder.mTotalVAT3 = (totalVat3)
            this@DaoOrder.mTotalRounding = (totalRounding.round4)
            this@DaoOrder.mTotalDiscount = (totalDiscount.round4)
            this@DaoOrder.mTotalAction = (totalAction.round4)
            this@DaoOrder.mTotalDetail = ((baseVat1 + baseVat2 + baseVat3).round4)
            this@DaoOrder.mTotalVATDetail = ((totalVat1 + totalVat2 + totalVat3).round4)
            this@DaoOrder.mPaymentDiscount = 0
            this@DaoOrder.mDeliveryBase = (deliveryBase.round4)
            this@DaoOrder.mDeliveryVAT = (deliveryVat.round4)
            this@DaoOrder.mDistrBase = (distrBase.round4)
            this@DaoOrder.mDistrVAT = (distrVat.round4)
        }
    }

    /**
     * Double delegate that hands recompute to DoubleDelegateIfNull as its lambda.
     */
    inner class DoubleDelegateRecalculateIfNull : DoubleDelegateIfNull({ recompute() })

    /**
     * Validates an order type ID for this document and resolves its stocks: a missing, unknown or
     * read-only type throws. Returns the source stock, the destination stock and the loaded type;
     * setOrderType and setClient copy the stock IDs into mIDStock and mIDStockDest.
     */
    fun checkOrderType(idOrderType:String?): Triple<DaoStock?,DaoStock?,DaoOrderType> {
        if (idOrderType==null)
            throw MAgentException("Kontrola typu dokladu", "Typ dokladu není vyplněn")
        val daoOrderType = DaoOrderType.forIdOrderType(idOrderType)
        if (daoOrderType==null)
            throw MAgentException("Kontrola typu dokladu", "Typ dokladu není platný")
        if (daoOrderType.isReadOnly)
            throw MAgentException("Kontrola typu dokladu", "Typ dokladu je jen pro čtení a nelze ho na zařízení vytvořit")

        //pro nastavení požadovaného skladu dokladu
        var stock:DaoStock? = when (daoOrderType.stockOperationType) {
            // Ordinary operations and COMMISION take the source from the type's stock ID and stock
            // type for the current mIDClient; COMMISION_BACK takes the client's commission stock
            // as its source.
            eStockOperation.OUT,eStockOperation.IN,eStockOperation.INVENTORY,eStockOperation.NONE ->
                DaoStock.forIdStockTypeClient( daoOrderType.mIDStock, daoOrderType.mStockType, mIDClient)
            eStockOperation.COMMISION ->
                DaoStock.forIdStockTypeClient( daoOrderType.mIDStock, daoOrderType.mStockType, mIDClient)
            eStockOperation.COMMISION_BACK ->
                DaoStock.forIdStockTypeClient( null, DaoStockBase.STOCK_TYPE_COMISSION, mIDClient)
            else -> null
        }
        // The destination mirrors the source: COMMISION moves goods into the client's commission
        // stock and COMMISION_BACK returns them to the type's stock; other operations have no
        // destination.
        var stockDest: DaoStock? =when (daoOrderType.stockOperationType) {
            eStockOperation.COMMISION ->
                DaoStock.forIdStockTypeClient( null, DaoStockBase.STOCK_TYPE_COMISSION, mIDClient)
            eStockOperation.COMMISION_BACK ->
                DaoStock.forIdStockTypeClient( daoOrderType.mIDStock, daoOrderType.mStockType, mIDClient)
            else -> null
        }

        // For COMMISION only the destination must exist; every other operation except NONE needs a
        // source stock. COMMISION_BACK is not checked for a destination here, but closeStock
        // throws later when it is missing.
        if ((daoOrderType.stockOperationType) == eStockOperation.COMMISION) {
            if (stockDest == null)
                throw MAgentException("Kontrola typu dokladu", "Není dostupný komisní sklad pro převod zboží")
        } else {
            if (stock == null && daoOrderType.stockOperationType!=eStockOperation.NONE)
                throw MAgentException("Kontrola typu dokladu", "Není dostupný primární sklad")
        }

        return Triple(stock,stockDest,daoOrderType)
    }


    /**
     * Does nothing for a null or unchanged client. The new client must exist, otherwise
     * MAgentException is thrown before anything changes.
     */
    fun setClient(idClient: String?) {
        if ( (idClient != null)  &&  (mIDClient != idClient) ) {
            val clientNew = DaoClient.forIdClient(idClient)?.getRecursive()  ?:  throw MAgentException("Změna zákazníka", "Zákazník s ID:'$idClient' neexistuje")
            val oldIdClient = mIDClient
            mIDClient = idClient
            // checkOrderType resolves stocks for mIDClient, so the new ID is set only for that
            // call and the finally restores the old one whether it succeeds or throws.
            val (stock,stockDest,orderType) = try { checkOrderType( mIDOrderType ) } finally { mIDClient = oldIdClient }
            mIDStock = stock?.mIDStock
            mIDStockDest = stockDest?.mIDStock

            // The client's payment and distribution types replace the current ones only when the
            // client defines them and they differ.
            val recommendedPaymentType = (clientNew.mIDPaymentType)
            if (recommendedPaymentType!=null && recommendedPaymentType!=mIDPaymentType) {
                setPaymentType( recommendedPaymentType )
            }

            val recommendedDistrType = (clientNew.mIDDistrType)
            if (recommendedDistrType!=null && recommendedDistrType!=mIDDistrType) {
                setDistrType( recommendedDistrType )
            }

            // Lines are re-keyed while mIDClient still holds the old value, because detail selects
            // by IDOrder and IDClient; reading it after the assignment below would find no lines.
            detail.forEach {
                (it as DaoOrderDetail).mIDClient = idClient
                it.replace()
            }

            mIDClient = idClient
            // With the order-type price list preferred, the current list stays and prices are
            // recomputed for the new client; otherwise the client's price list is applied, and
            // setPriceList recomputes only when the list actually changes.
            if (!FragmentOrderListSettings.getOrderTypePriceListPrefferred()) {
                setPriceList( clientNew.mIDPriceList )
            } else {
                recomputePrices()
            }

        }
    }

    /**
     * Changing the type validates it, draws a new ID from the type's mComment template, which must
     * not be empty, and then re-derives stock, payment, delivery, distribution and price list
     * defaults.
     */
    fun setOrderType(idOrderType: String?) {
        if ( (mIDOrderType != idOrderType) ) {
            val (stock, stockDest, orderType) = checkOrderType(idOrderType)
            val idTemplate = orderType.mComment
            if (idTemplate.isnull()) throw MAgentException("Kontrola typu dokladu", "Šablona ID dokladu není vyplněna")
            // setIdOrder runs before mIDOrderType changes, so its rollback pairs the old ID with
            // the old type's template.
            setIdOrder(idTemplate!!)
            mIDOrderType = idOrderType

            mIDStock = stock?.mIDStock
            mIDStockDest = stockDest?.mIDStock

            val customer = client?.getRecursive()

            val priceListDefault = customer?.mIDPriceList
            val priceListByType = orderType.mIDPriceList
            val paymentTypeDefault = customer?.mIDPaymentType
            val paymentTypeByType = orderType.mIDPaymentType
            // The preference setting decides which source wins: with client payment type A and
            // type payment type B, the order-type preference gives B and the other setting gives
            // A; either falls back to the other when null.
            setPaymentType( if (FragmentOrderListSettings.getOrderTypePaymentTypePrefferred()) paymentTypeByType ?: paymentTypeDefault else paymentTypeDefault ?: paymentTypeByType )
            // Delivery type prefers the client's value, distribution type comes from the client
            // only and may become null, and the price list follows the same preference rule as the
            // payment type.
            setDeliveryType ( customer?.mIDDeliveryType ?: orderType.mIDDeliveryType )
            setDistrType ( customer?.mIDDistrType )
            setPriceList( if (FragmentOrderListSettings.getOrderTypePriceListPrefferred()) priceListByType ?: priceListDefault else priceListDefault ?: priceListByType )
        }
    }

    /**
     * Returns the old number to IDGenerator when both it and the current type's template are
     * non-empty, takes a new number from idTemplate, re-keys existing lines while mIDOrder still
     * holds the old value, and assigns the new ID last. Lines are saved with update; the header is
     * not saved here.
     */
    fun setIdOrder(idTemplate: String) {
        val oldIdOrder = mIDOrder
        orderType?.mComment.let { if (!oldIdOrder.isnull() && !it.isnull()) IDGenerator.RollBack("tblOrder","IDOrder",it,oldIdOrder) }

        val newIdOrder = IDGenerator.getNewID("tblOrder","IDOrder",idTemplate, null )
        if (!oldIdOrder.isnull() && detail.size>0) {
            detail.forEach {
                (it as DaoOrderDetail).mIDOrder = newIdOrder
                it.update()
            }
        }
        mIDOrder = newIdOrder
    }

    /**
     * The old list is captured before the change so recomputePrices can hand it to each line. The
     * currency follows the new list, with ifnull CZK, and when it differs a similar payment type
     * for that currency is chosen first. A null or unknown new list leaves the currency as it was.
     */
    fun setPriceList(idPriceList: String?) {
        if (mIDPriceList!=idPriceList) {
            val priceListOld = priceList
            mIDPriceList = idPriceList
            priceList?.let {
                val idcurNew = it.mIDCurrency.ifnull("CZK")
                if (mIDCurrency!=idcurNew) setSimilarPaymentType(idcurNew)
                mIDCurrency = idcurNew
            }
            recomputePrices(priceListOld)
        }
    }

    /**
     * Runs only for a non-null currency and a current payment type that has a currency. Among
     * payment types with no currency or the target one, it first takes the first ID that starts
     * with the current ID, then the first ID that the current ID starts with. For example, from AB
     * with candidates A and ABE, ABE wins in the first pass; with no match the payment type stays.
     */
    fun setSimilarPaymentType(idCurrency: String?) {
        val currency = paymentType?.mIDCurrency
        val paymentType = paymentType?.mIDPaymentType
        if ( (idCurrency!=null) && (currency!=null) && (paymentType!=null)) {
            val ptypes = EntityQuery
                .from("tblPaymentType")
                .where("IDCurrency is null or IDCurrency =?", idCurrency)
                .selectStringList("IDPaymentType")
            ptypes.forEach { if (it!=null && it.startsWith(paymentType)) { setPaymentType(it); return } }
            ptypes.forEach { if (it!=null && paymentType.startsWith(it)) { setPaymentType(it); return } }
        }
    }

    /**
     * Stores the header discount; with updateDetail the same ID is pushed to every line and saved,
     * even when the header value did not change.
     */
    fun setDiscount(idDiscount: String?, updateDetail: Boolean) {
        if (mIDDiscount!=idDiscount) {
            mIDDiscount = idDiscount
        }
        if (updateDetail) {
            detail.forEach {
                (it as DaoOrderDetail).setDiscount(idDiscount)
                it.replace()
            }
        }
    }

    /**
     * A changed payment type recalculates the due date, so callers wanting an explicit mDueDate
     * must set it afterwards, as createNew does.
     */
    fun setPaymentType(idPaymentType: String?) {
        if (mIDPaymentType != idPaymentType) {
            mIDPaymentType = idPaymentType
            setDueDate(null)
        }
    }

    /**
     * The client's due days win over the payment type's; null when neither defines them.
     */
    fun getDueDays(): Int? = client?.mOrderDueDays ?: paymentType?.mDueDays

    /**
     * An explicit string is parsed as the new due date. Without one the base is mDeliveryDate when
     * the order type has dueDateFromDelivery, else mIssueDate, and addDays is called on it with
     * getDueDays when that is non-null.
     */
    fun setDueDate(dueDate: String?) {
        mDueDate = dueDate?.let { SQLiteDateTime(it) } ?: (
            (
                if (orderType?.dueDateFromDelivery ?: false ) mDeliveryDate else mIssueDate
            ).also { date -> getDueDays()?.let { date.addDays(it) } }
        )
    }

    fun setDeliveryType(idDeliveryType: String?) {
        mIDDeliveryType = idDeliveryType
    }

    /**
     * Parses the string straight into the delivery date; the due date is not recalculated here.
     */
    fun setDeliveryDate(deliveryDate: String?) {
        mDeliveryDate = SQLiteDateTime(deliveryDate)
    }

    fun setDistrType(idDistrType: String?) {
        mIDDistrType = idDistrType ?: null
    }

    /**
     * Creates a new order through createNew for the given client, or this order's client when
     * null, with this order's type, price list, discount and payment type and the default due
     * date. Lines with an mIDRelated value are skipped; every other line is added again with its
     * packaging and item, its own discount, a manual action price only when it has no action ID,
     * and its ordered pieces. Totals are recomputed and saved at the end.
     */
    fun duplicate(idClientNew:String?, idVisit:String?): DaoOrder {
        val newOrder =  createNew(idClientNew.ifnull(mIDClient), mIDOrderType, mIDPriceList, mIDDiscount, mIDPaymentType, idVisit, null)
        detail.forEach {
            val oldD = (it as DaoOrderDetail)
            if (oldD.mIDRelated.isnull()) {
                DaoOrderDetail.createNewForOrderProductItem(newOrder,null,it.mIDProduct!!,oldD.mPackaging,oldD.mIDItem)?.let { newD ->
                    if (!oldD.mIDDiscount.isnull()) newD.setDiscount( oldD.mIDDiscount )
                    if (!oldD.mActionPrice.isnull() && oldD.mIDAction.isnull() )  newD.setActionPrice(oldD.mActionPrice)
                    newD.updatePcs( oldD.mOrderPcs, false, false)
                    newD.replace()
                }
            } else {
                MAgentApp.nop("skipping related")
            }
        }
        newOrder.recompute()
        newOrder.replace()
        return newOrder
    }

    /**
     * Each line recalculates its price, given the previous price list, and then totals are forced.
     */
    fun recomputePrices(priceListOld:DaoPriceList? = null) {
        detail.forEach {
            (it as DaoOrderDetail).updatePrice(false,priceListOld)
        }
        recompute(true)
    }

    /**
     * Works only on editable documents, and only when forced, when totals are not recalculated,
     * when the entity reports changes, or when it is obsolete. replace runs only when the computed
     * totals differ from the stored ones, so repeated calls cause no extra writes.
     */
    fun recompute(force: Boolean = false ) {
        if (isEditable() && (force || !isRecalculated() || isChanged() || isObsolete() ) ) {
            val totals = computeTotals(OrderTotals())
            if (totals.isChanged()) {
                totals.updateFields()
                replace()
            }
        }
    }

    /**
     * Returns null when no price list is set; action prices are allowed only when the order type
     * says so.
     */
    fun getPrice(idProduct: String, packaging: String, pcs: Double, idItem:String?): DaoPrice? {
        return priceList?.getPrice(idProduct,packaging,pcs, orderType?.allowAction ?: false, idItem, client)
    }

    /**
     * Adds one line per stock row of idStock in product name order, filtered by cmd: NONZERO skips
     * zero quantities and POSITIVE keeps only positive ones. Totals are forced once after the
     * loop. Returns the number of rows passed to addProduct, or 0 when no cursor comes back.
     */
    fun copyStockToDetail(idStock: String?, cmd: eCopyStockCmd, progress: ProgressDialog?): Int {
        var sql = "SELECT d.IDProduct,d.StockPcs FROM tblStockDetail d INNER JOIN tblProduct p ON p.IDProduct = d.IDProduct WHERE d.IDStock=?"
        sql += when(cmd) {
            eCopyStockCmd.NONZERO -> " AND StockPcs<>0"
            eCopyStockCmd.POSITIVE -> " AND StockPcs>0"
            else -> ""
        } + " ORDER BY p.Name"

        Db.getCursor(sql,idStock)?.use {
            val maxProduct = it.count
            progress?.max = maxProduct

            var i = 0
            do {
                ++i
                progress?.progress = i
                // expiration and addToExisting keep their interface defaults
                addProduct(it.getString(0), it.getDouble(1), null, null)
            } while (it.moveToNext())

            recompute(true)
            return i
        }
        return 0
    }

    /**
     * Throws for documents that are not editable. When both app_use_batches and
     * app_add_oldest_expiration are on, the pieces go to the first available item and the given
     * idItem and expiration are not used. The second value of the pair is true exactly when a line
     * came back.
     */
    override fun addProduct( idProduct: String,  pcs: Double, packaging: String?, idItem: String?, expiration: SQLiteDateTime?, addToExisting: Boolean): Pair<OrderDetailInterface?,Boolean> {
        if (!isEditable()) throw MAgentException(title,"doklad je uzavřen")

        val line:DaoOrderDetail? = if (Cfg.getBoolean("app_use_batches") && Cfg.getBoolean("app_add_oldest_expiration")) {
            DaoOrderDetail.setProductPcsForFirstAvilableItem(this,null, idProduct,packaging,pcs,addToExisting)
        } else {
            DaoOrderDetail.setProductItemPcs(this, null, idProduct, packaging, idItem, expiration, pcs, addToExisting)
        }
        return Pair(line,line!=null)
    }

    /**
     * Finds the rounding mode character and step for one rounding kind. Each source needs a params
     * string of at least six characters whose indexes 0 to 5 match ItemUnit, ItemBase, ItemVat,
     * SumBase, SumVAT and SumTotal, plus a non-null step for that kind; otherwise the next source
     * is tried. For example SumTotal with a null payment-type step moves on to the order type's
     * character 5 and mRoundSumTotal.
     */
    override fun getRoudingParams(rounding:eRounding): Pair<Char,Double?> {
        // payment type first, then order type, then application defaults
        val paymentType = paymentType
        val paymentParams = paymentType?.mRoundParams
        if (paymentType != null && paymentParams != null && paymentParams.length >= 6) {
            when (rounding) {
                eRounding.ItemUnit -> if (paymentType.mRoundItemUnit != null) return Pair(paymentParams[0], paymentType.mRoundItemUnit)
                eRounding.ItemBase -> if (paymentType.mRoundItemBase != null) return Pair(paymentParams[1], paymentType.mRoundItemBase)
                eRounding.ItemVat -> if (paymentType.mRoundItemVAT != null) return Pair(paymentParams[2], paymentType.mRoundItemVAT)
                eRounding.SumBase -> if (paymentType.mRoundSumBase != null) return Pair(paymentParams[3], paymentType.mRoundSumBase)
                eRounding.SumVAT -> if (paymentType.mRoundSumVAT != null) return Pair(paymentParams[4], paymentType.mRoundSumVAT)
                eRounding.SumTotal -> if (paymentType.mRoundSumTotal != null) return Pair(paymentParams[5], paymentType.mRoundSumTotal)
            }
        }
        val orderType = orderType
        val orderParams = orderType?.mRoundParams
        if (orderType != null && orderParams != null && orderParams.length >= 6) {
            when (rounding) {
                eRounding.ItemUnit -> if (orderType.mRoundItemUnit != null) return Pair(orderParams[0], orderType.mRoundItemUnit)
                eRounding.ItemBase -> if (orderType.mRoundItemBase != null) return Pair(orderParams[1], orderType.mRoundItemBase)
                eRounding.ItemVat -> if (orderType.mRoundItemVAT != null) return Pair(orderParams[2], orderType.mRoundItemVAT)
                eRounding.SumBase -> if (orderType.mRoundSumBase != null) return Pair(orderParams[3], orderType.mRoundSumBase)
                eRounding.SumVAT -> if (orderType.mRoundSumVAT != null) return Pair(orderParams[4], orderType.mRoundSumVAT)
                eRounding.SumTotal -> if (orderType.mRoundSumTotal != null) return Pair(orderParams[5], orderType.mRoundSumTotal)
            }
        }
        val defParams = defRoundParams
        if (defParams != null && defParams.length >= 6) {
            when (rounding) {
                eRounding.ItemUnit -> if (defRoundItemUnit != null) return Pair(defParams[0], defRoundItemUnit)
                eRounding.ItemBase -> if (defRoundItemBase != null) return Pair(defParams[1], defRoundItemBase)
                eRounding.ItemVat -> if (defRoundItemVat != null) return Pair(defParams[2], defRoundItemVat)
                eRounding.SumBase -> if (defRoundSumBase != null) return Pair(defParams[3], defRoundSumBase)
                eRounding.SumVAT -> if (defRoundSumVat != null) return Pair(defParams[4], defRoundSumVat)
                eRounding.SumTotal -> if (defRoundSumTotal != null) return Pair(defParams[5], defRoundSumTotal)
            }
        }
        // No source defined the kind, so the result is X with a null step.
        return Pair('X',null)
    }

    /**
     * Application-wide defaults read once per order instance on first use; values that are not
     * numbers become null and getRoudingParams then skips them.
     */
    val defRoundParams: String? by lazy { Options.getString("Forms\\form_order_detail\\RoundParams") }
    val defRoundItemUnit: Double? by lazy { Options.getString("Forms\\form_order_detail\\RoundItemUnit")?.toDoubleOrNull() }
    val defRoundItemBase: Double? by lazy { Options.getString("Forms\\form_order_detail\\RoundItemBase")?.toDoubleOrNull() }
    val defRoundItemVat: Double? by lazy { Options.getString("Forms\\form_order_detail\\RoundItemVAT")?.toDoubleOrNull() }
    val defRoundSumBase: Double? by lazy { Options.getString("Forms\\form_order_detail\\RoundSumBase")?.toDoubleOrNull() }
    val defRoundSumVat: Double? by lazy { Options.getString("Forms\\form_order_detail\\RoundSumVAT")?.toDoubleOrNull() }
    val defRoundSumTotal: Double? by lazy { Options.getString("Forms\\form_order_detail\\RoundSumTotal")?.toDoubleOrNull() }

    /**
     * Returns true with the requested pieces when the order type is missing, does not limit stock
     * or allows negative stock, or the product is a service. Relative checks compare with stock
     * minus what this order's lines already hold, per item when idItem is given; absolute checks
     * compare with raw stock pieces. For example stock 10 with 4 already ordered gives a limit of
     * 6, so 5 pieces pass and 7 fail.
     */
    override fun checkStock(product: DaoProduct, packaging:String?, idItem:String?, pcs:Double, fPcsAreRelative: Boolean): Pair<Boolean, Double> {
        if (!(orderType?.getCheckStockLimit() ?: false) || product.isService() == true || (orderType?.getAllowNegativeStock() ?: false)) return Pair(true,pcs)

        val limit:Double? = if (fPcsAreRelative && idItem!=null) {
            getAvailableStockItemPcs(product.mIDProduct!!,packaging,idItem,0)
        } else if (fPcsAreRelative) {
            getAvailableStockPcs(product.mIDProduct!!,packaging, 0)
        } else stock?.getStockPcs(product.mIDProduct!!,packaging,idItem)

        return Pair( limit.ifnull() >= pcs, limit.ifnull())
    }

    /**
     * Stock pieces minus the summed OrderPcs of this order's lines for the product, leaving out
     * the line sqlidDetail when it is positive; stock 12 with lines of 3 and 2, excluding the
     * 2-piece line, gives 9. Returns null without a stock and plain stock pieces when no lines
     * match. The last argument to getStockPcs is true only for order types with stock operation
     * NONE.
     */
    fun getAvailableStockPcs(idProduct: String, packaging: String?, sqlidDetail: Long): Double? {
        val stockPcs = stock?.getStockPcs(idProduct,packaging,null,orderType?.stockOperationType==eStockOperation.NONE) ?: return null
        val orderPcs = Db.fetchDouble("SELECT SUM(OrderPcs) FROM tblOrderDetail where IDOrder=? and IDClient=? AND IDProduct=?${ if (sqlidDetail > 0) " and sqlite_rowid<>$sqlidDetail" else "" }",mIDOrder,mIDClient,idProduct)
        return if (orderPcs==null) stockPcs else stockPcs - orderPcs
    }

    /**
     * Same calculation restricted to one IDItem, with no stock-operation flag passed to
     * getStockPcs.
     */
    override fun getAvailableStockItemPcs(idProduct: String, packaging: String?, idItem: String?, sqlidDetail: Long): Double? {
        val stockPcs = stock?.getStockPcs(idProduct,packaging,idItem) ?: return null
        val orderPcs = Db.fetchDouble("SELECT SUM(OrderPcs) FROM tblOrderDetail where IDOrder=? and IDClient=? AND IDProduct=? AND IDItem=?${ if (sqlidDetail > 0) " and sqlite_rowid<>$sqlidDetail" else "" }",mIDOrder,mIDClient,idProduct,idItem)
        return if (orderPcs==null) stockPcs else stockPcs - orderPcs
    }

    /**
     * Print validation accepts unconditionally.
     */
    fun getValidatorForPrint() = Validator( { _, _ -> true } )

    /**
     * Cancel validation checks EET for EET payment types, then the cash balance with forCancel
     * true.
     */
    fun getValidatorForCancel(): Validator = Validator(
        { c, v -> return@Validator v.validateEet(c,paymentType?.isEet ?: false) },
        { c, v -> return@Validator v.validateCashBalance(c, true, this::validateBalance) }
    )

    /**
     * Incoming cash operations check the balance with true, outgoing ones with false, both for
     * totalWithVat; any other operation passes.
     */
    fun validateBalance( forCancel: Boolean): Boolean {
        return when (orderType?.cashOperationType) {
            eCashOperation.IN -> daoCash.validateBalance(forCancel, true, totalWithVat)
            eCashOperation.OUT -> daoCash.validateBalance(forCancel, false, totalWithVat)
            else -> true
        }
    }

    /**
     * Close validation adds the issue-date check after the EET and cash balance checks.
     */
    fun getValidatorForClose(): Validator = Validator(
            { c, v -> return@Validator v.validateEet(c, paymentType?.isEet?:false ) },
            { c, v -> return@Validator v.validateCashBalance(c, false, this::validateBalance) },
            { c, v -> return@Validator validateIssueDate(c,v) }
    )

    /**
     * Passes at once when the issue date is today. Otherwise it returns false and asks the user:
     * one answer continues the validator unchanged, the other moves the issue date to today,
     * shifts VAT, due and delivery dates by the same day difference, saves, and continues. The
     * validator resumes only through validator.next inside those dialog callbacks.
     */
    fun validateIssueDate(activity: AppCompatActivity, validator: Validator): Boolean {
    val today = SQLiteDateTime.getNowDateTime()
    val daysInterval = SQLiteDateTime.dateDiff(mIssueDate, today)
    when {
        daysInterval ==0 -> return true
        else -> {
            activity.messageYesNoCancel("Posunout datum dokladu","Datum vytvoření dokladu ${mIssueDate.getDateFormat()} není aktuální.\nChcete posunout datum na dnešek?",
                { validator.next(activity,true) },
            {
                mIssueDate = today
                mVATDate = mVATDate.addDays(daysInterval)
                mDueDate = mDueDate.addDays(daysInterval)
                mDeliveryDate = mDeliveryDate.addDays(daysInterval)
                replace()
                validator.next(activity,true)
            })
        }
    }
    return false
}

    /**
     * Builds the Bundle for the print templates and passes it through
     * EetService.prepareEetPrintingArgs with the cancelled flag. The supplier comes from the order
     * type, else from the IDSupplier option; the sign is -1 for VAT repair documents; header and
     * state texts depend on type and state; semicolons in the order text and footer become HTML
     * line breaks.
     */
    override suspend fun getPrintingArgs(): Bundle  {
        return EetService.prepareEetPrintingArgs(mIDOrder, isCancelled(), Bundle().apply {
            putString("ARG_IDOrder", mIDOrder )
            putString("ARG_IDSupplier",ifnull(orderType?.mIDSupplier, Options.getString("Forms\\form_order_detail\\IDSupplier")))
            putString("ARG_ConSym",Options.getStringNotNull("Forms\\form_order_detail\\ConSym"))

            putString("ARG_IDCurrency",mIDCurrency)
            val isReversed = (orderType?.isVATRepairDocument() ?: false)
            putString("ARG_Sign", if (isReversed) "-1" else "1")

            putString("ARG_Header",
                    if (orderType?.isNotVATDocument() ?: false) (
                            if (orderType?.getDisablePrintSendVATDocument() ?: false) "" else "NEPLAŤTE, daňový doklad Vám bude zaslán !"
                    ) else if (orderType?.isVATRepairDocument() ?: false) "Opravný daňový doklad " else "Daňový doklad"
            )
            putString("ARG_State", when {
                isEditable() -> "N Á V R H -"
                isCancelled() -> "S T O R N O -"
                else -> ""
            })
            putString("ARG_OrderText", Options.getStringNotNull("Forms\\form_order_detail\\OrderText").replace(";","<br />"))
            putString("ARG_Footer", Options.getStringNotNull("Forms\\form_order_detail\\Footer").replace(";","<br />"))

            // The QR payment code is built only when print_qr_code is on; ARG_QR_Style is empty to
            // show it and holds display:none to hide it otherwise.
            if (Cfg.getBoolean("print_qr_code",false)) {
                val iban: String? = Cfg.getString("print_qr_iban")
                val swift: String? = Cfg.getString("print_qr_swift")
                val ks: String? = Cfg.getString("print_qr_ks")

                val amount = Str.fmtDoubleUIdef(totalWithVat)
                // The variable symbol keeps only digits and plus signs, for example FA-0042 gives
                // 0042; the message is cut to 60 characters and loses its asterisks, which
                // separate the SPAYD fields.
                val vs = mIDOrder.replace("[^\\d+]".toRegex(), "")
                val msg = mComment?.left(60)?.replace("*", "")
                val cur = mIDCurrency.ifnull("CZK")
                val date = mDueDate.toYYYYMMDD()

                // QR payment string in SPAYD format
                var spayd = ("SPD*1.0*ACC:$iban" +
                        (swift?.let { "+$swift" } ?: "") +
                        "*AM:$amount*CC:$cur*DT:$date*X-VS:$vs*" +
                        (if (!ks.isnull()) "X-KS:$ks*" else "") +
                        (if (!msg.isnull()) "X-MSG:$msg*" else ""))

                // The SPAYD string is encoded as a 142 by 142 bitmap and stored as base64.
                with( BarcodeWriter.encodeStringToQRCodeBitmap(spayd, 142, 142)) {
                    putString("ARG_QR_CodeNoBreak", BarcodeWriter.writeBitmapToBase64(this))
                }; putString("ARG_QR_Style","")
            } else {
                putString("ARG_QR_Style","style=\"display:none;\"")
            }
        })
    }

    /**
     * Plain-text printing uses the A4 order layout with the cancelled flag.
     */
    override suspend fun getPrint2Text(activity: AppCompatActivity, args: Bundle): Print2Text {
        return PrintOrder2TextA4(this,args,false,isCancelled())
    }

    /**
     * The base name is order_noprice when the type prints no prices, else order_novat when it
     * prints no VAT, else order, each with suffix appended.
     */
    override suspend fun getPrintingTemplate(activity: AppCompatActivity, suffix: String): String {
        val template = "order_noprice$suffix".takeIf { (orderType?.getPrintNoPrice() ?: false) }
            ?: "order_novat$suffix".takeIf { (orderType?.getPrintNoVAT() ?: false) }
            ?: "order$suffix"
        val orderType = mIDOrderType
        val templatesDir = TS.getPrintingTemplatesDir()
        // templates named after the order type win over the generic ones
        val files = templatesDir
            ?.listFiles { _ , name -> name.endsWith(".htm") && name.containsAny(mIDOrderType) >= 0 }
            ?.takeIf { it.isNotEmpty() }
            ?: templatesDir?.listFiles { _ , name -> name.endsWith(".htm") && name.containsAny(template) >= 0 }
        // In the printing templates directory, .htm files matching the order type ID come first,
        // and only when there are none the ones matching the base name. One file is used directly,
        // several open a selection dialog, and none or a null order type fall back to the bundled
        // asset.
        if (files != null && files.isNotEmpty() && orderType != null) {
            if (files.size == 1) return files[0].absolutePath
            return suspendCoroutine { k ->
                activity.singleListOkCancel(
                    "Vyberte tiskový formulář",
                    ArrayList<String>(files.size).apply { files.forEach {
                        // Labels keep the file name when it contains the base name or is the type
                        // ID plus .htm, otherwise drop the type prefix and one separator
                        // character; .htm is removed and underscores become spaces, so with type
                        // FA, FA_large.htm shows as large. Cancelling the dialog resumes with
                        // CancellationException.
                        this.add( it.name
                                .let { n->n.takeIf { template in it || n==orderType+".htm" } ?: n.substring(orderType.length + 1) }
                                .removeSuffix(".htm")
                                .replace('_',' ')
                        )
                    }},
                    0,
                    { k.resumeWithException(CancellationException()) },
                    { selected -> k.resume(files[selected].absolutePath) })
            }
        }
        // Bundled template path, for example asset:print/order.htm when the suffix is empty.
        return "asset:print/$template.htm"
    }
}
