/*
 * Describes one order line and supplies default logic shared by its implementations. Quantity,
 * packaging, batch, action price and discount are changed through methods that store values,
 * recompute the unit price with updatePrice, then the line totals with updateSum, and save with
 * update or replace. Most paths wait on a user dialog, so results go back through finalizer
 * callbacks rather than return values. Order-wide settings such as rounding, currency, order type
 * and batch use are read from ifcOrder, which must be assigned before any computed member is used.
 * Implementers supply product, discount, VAT and price-list lookups.
 */
package cz.zalnevia.magent.order

import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.data.DaoRowidInterface
import cz.zalnevia.magent.extensions.editBoxDecimalNumberSelectedNeutralOkCancel
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.messageOkCancel
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.extensions.messageYesNoCancel
import cz.zalnevia.magent.extensions.round8
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.price.DaoDiscount
import cz.zalnevia.magent.price.DaoPriceList
import cz.zalnevia.magent.price.DaoPriceListDiscount
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.product.DaoProductSet
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.stock.DaoStockItem
import cz.zalnevia.magent.vat.DaoVat
import cz.zalnevia.magent.vat.getPriceText

interface OrderDetailInterface: DaoRowidInterface {
    /**
     * Owning order; every rounding, currency, precondition and stock decision below is delegated
     * to it.
     */
    var  ifcOrder: OrderInterface

    var  mLine: Int
    /**
     * Replaced together with mPackaging by setProductPackaging, so a packaging change can also
     * switch the product.
     */
    var  mIDProduct: String?
    var  mIDItem: String?
    var  mIDRelated: String?
    var  mExpiration: SQLiteDateTime?
    var  mPackaging: String?
    var  mOrderPcs: Double
    /**
     * Regular unit price refreshed by updatePrice; updateSum multiplies it by mOrderPcs for the
     * undiscounted total.
     */
    var  mUnitPrice: Double
    /**
     * Null means the regular mUnitPrice applies; when set it is rounded to ItemUnit precision by
     * setActionPrice.
     */
    var  mActionPrice: Double?
    var  mInclVAT: Boolean
    /**
     * Line amount excluding VAT after action and discount, rounded as ItemBase by updateSum.
     */
    var  mBaseVoVAT: Double
    /**
     * Regular total minus action total, e.g. unit 10, action 8 and 3 pcs give 30 - 24 = 6.
     */
    var  mTotalAction: Double
    /**
     * Discount amount computed on the action-priced total and rounded to 8 decimals.
     */
    var  mTotalDiscount: Double
    /**
     * VAT amount of the line, rounded as ItemVat by updateSum.
     */
    var  mTotalVAT: Double
    /**
     * Cleared together with mActionPrice when the user erases the action price.
     */
    var  mIDAction: String?
    var  mIDDiscount: String?
    var  mIDVAT: String
    var  mRelatedPcs: Double?

    val orderDetailRelated: DaoOrderDetail?
        get() {
            // Loads the related line by its rowid and gives it this line's order, so its own
            // computed members resolve against the same order.
            return mIDRelated?.let { DaoOrderDetail.forRowid(it) }
                    ?.also {
                        it.ifcOrder = ifcOrder
                    }
        }

    /**
     * Membership of this product in the related line's product; null when there is no related line
     * or it has no product.
     */
    val productSet: DaoProductSet?
        get() {
            return orderDetailRelated?.mIDProduct?.let {
                DaoProductSet.forIdSetIdProduct(it, mIDProduct)
            }
        }

     /**
      * Multiplies the packaging factor by the product's pieces per unit, each falling back to 1;
      * e.g. a factor of 6 and mPcsPerUnit 2 give 12, and no product gives 1.
      */
     val pcsPerUnit: Double
        get() {
            var ret: Double = ifnull(product?.getPcsPerUnitForPackaging(mPackaging), 1.0)
            ret *= ifnull(product?.mPcsPerUnit, 1.0)
            return ret
        }

    val product: DaoProduct?
    val discount: DaoDiscount?
    val vat: DaoVat?
    val actionList: DaoPriceList?
    val actionPriceList: DaoPriceList?
    val priceListDiscount: DaoPriceListDiscount?

    val isNotAddToTotals: Boolean
        get() = false

    val currencyLocalized: String
        get() = ifcOrder.currencyLocalized

    val isEnabledPcsEdit: Boolean
        get() = true

    /**
     * A null order type, or one without allowPriceChange, disables manual action prices.
     */
    val isEnabledActionPrice: Boolean
        get() = true == ifcOrder.orderType?.allowPriceChange

    val hasItemsAvailable: Boolean
        get() = false

    /**
     * Shows a number dialog for the action price in the current display VAT mode; OK stores the
     * entered value, asking for confirmation when it is below the product minimum, and the neutral
     * button clears it. Each accepted path saves and then calls finalizer; cancel calls nothing.
     */
    fun handleActionPrice(activity: AppCompatActivity, finalizer: (ifcOrderDetailActual: OrderDetailInterface) -> Unit): Boolean {
        if (isEnabledActionPrice) {
            val currencyLocalized: String = ifcOrder.currencyLocalized
            val minPrice = ifnull(product?.mMinPrice)
            val displayPriceFormatIsWVAT = Opts.displayPriceFormatIsWVAT
            // Line VAT first, falling back to the product's VAT so a line without its own rate
            // still converts.
            val vat: DaoVat? = vat ?: product?.vat
            val prefixMess = when {
                // Without any VAT while prices are shown with VAT, the prompt carries an error
                // label instead of the VAT mode.
                vat == null && displayPriceFormatIsWVAT -> "CHYBA: DPH NESPECIFIKOVÁNO"
                else -> if (displayPriceFormatIsWVAT) "s DPH" else "bez DPH"
            }
            // The product minimum is converted into display form for the hint and the comparison;
            // without VAT it is used unchanged.
            val miniPrice = ifnull(vat?.convertPrice(minPrice, false, displayPriceFormatIsWVAT), minPrice)
            val ssMiniPrice = Utils.formatMoneyUI(miniPrice)
            val actionPrice = mActionPrice
            activity.editBoxDecimalNumberSelectedNeutralOkCancel(
                    "Zadejte akční cenu $prefixMess v $currencyLocalized",
                    actionPrice?.takeIf{ !it.isnull() }?.let { Utils.formatNumberUI(ifnull(vat?.convertPrice(it, false, displayPriceFormatIsWVAT), it)) },
                    miniPrice?.takeIf{!it.isnull()}?.let { "min: $ssMiniPrice $currencyLocalized" },

                    neutralText = "Vymazat",
                    handlerCancel = null,
                    handlerOk = {
                        var enteredPrice: Double? = null
                        var actualActionPrice: Double? = null
                        if (it.isNotEmpty()) {
                            // zadaná cena je ve formátu zobrazení, ukládá se bez DPH
                            enteredPrice = Utils.parseDouble(it)
                            // The entered text is in display form and is converted back to a price
                            // without VAT for storage, while the minimum check below compares
                            // enteredPrice and miniPrice, both in display form.
                            actualActionPrice = vat?.convertPrice(enteredPrice, displayPriceFormatIsWVAT, false) ?: enteredPrice
                        }
                        if (enteredPrice == null || enteredPrice >= miniPrice)
                            setActionPrice(actualActionPrice, null).also {
                                    // update and finalizer run even when setActionPrice returns
                                    // false for a price-list-only product, in which case the
                                    // stored price stays unchanged.
                                    update()
                                    finalizer(this@OrderDetailInterface)
                            }
                        else
                            activity.messageYesNo(
                                    "Akční cena " + Utils.formatMoneyUI(enteredPrice) + " $currencyLocalized",
                                    "Je nižší než povolená minimální\n" +
                                            "cena: $ssMiniPrice $currencyLocalized.\n\nChcete přesto tuto cenu nastavit?"
                            ) {
                                // Reached only after the user confirms a price below the minimum.
                                setActionPrice(actualActionPrice, null).also {
                                    update()
                                    finalizer(this@OrderDetailInterface)
                                }
                            }
                    },
                    handlerNeutral = {
                        setActionPrice(null, null).also {
                            // Erasing also clears mIDAction, so later totals fall back to
                            // mUnitPrice.
                            update()
                            finalizer(this@OrderDetailInterface)
                        }
                    }
            )
        }
        // Returns true in every case; the outcome reaches the caller only through finalizer.
        return true
    }

    /**
     * When deleteIfZero is set and pcs passes isnull, the row is deleted and Reload returned with
     * no line. Otherwise quantity, price, totals and replace run in that order, because updateSum
     * needs the fresh mUnitPrice.
     */
    fun updatePcs(pcs: Double, deleteIfZero: Boolean, fIgnoreStock: Boolean): Pair<OrderDetailInterface?, OrderInterface.EAddResult> {
        if (deleteIfZero && pcs.isnull()) {
            delete()
            return Pair(null, OrderInterface.EAddResult.Reload)
        } else {
            mOrderPcs = pcs
            updatePrice()
            updateSum()
            replace()
            return Pair(this, OrderInterface.EAddResult.Changed)
        }
    }

    /**
     * Left to implementers; updatePcs calls it with its defaults before updateSum.
     */
    fun updatePrice(fChangeActionPrice: Boolean=true, daoPriceListOld: DaoPriceList? = null): Boolean

    /**
     * Derives action saving, discount, net base and VAT from unit price, action price and
     * quantity. Example with mInclVAT false: unit 10, action 8, 3 pcs and a discount of 2 give
     * totalAction 24, totalAfterAction 22, mTotalAction 6, and a base of 22 with VAT computed on
     * 22.
     */
    fun updateSum(): Boolean {
        // Change mark taken before any field is written, so hasChangedSince at the end reports
        // whether this call changed anything.
        val updateTimeSave: Int = getMarkChanged()

        val total: Double = mUnitPrice * mOrderPcs
        val totalAction: Double = ifnull(mActionPrice, mUnitPrice) * mOrderPcs
        // Discount is applied to the action-priced total, not the regular one.
        val totalDiscount: Double = ifnull(discount?.getDiscount(totalAction))
        val totalAfterAction = totalAction - totalDiscount

        mTotalDiscount = totalDiscount.round8
        mTotalAction = ifcOrder.roundValue(total - totalAction, OrderInterface.eRounding.ItemBase, false).round8

        //если надо в конце ПЕРЕСЧЕТ посредством ROUND-а
        val baseVat: Double
        val totalVat: Double

        // Gross prices: VAT is extracted and rounded first, and the base is the rounded remainder
        // of totalAfterAction.
        if (true==mInclVAT) {
            ifnull(vat?.getVatFromPrice(totalAfterAction, true))
                .let {
                totalVat = ifcOrder.roundValue(it, OrderInterface.eRounding.ItemVat, false)
                baseVat = ifcOrder.roundValue(totalAfterAction - totalVat, OrderInterface.eRounding.ItemBase, false)
            }
        } else {
            // Net prices: the amount is itself the base and VAT is computed on top of it.
            baseVat = ifcOrder.roundValue(totalAfterAction, OrderInterface.eRounding.ItemBase, false)
            ifnull(vat?.getVatFromPrice(totalAfterAction, false))
                .let {
                totalVat = ifcOrder.roundValue(it, OrderInterface.eRounding.ItemVat, false)
            }
        }

        mBaseVoVAT = baseVat
        mTotalVAT = totalVat

        return hasChangedSince(updateTimeSave)
    }

    /**
     * Устанавливает количество по addMode s kontrolou skladu; при нехватке спрашивает пользователя.
     */
    fun setProductPcsWithCheck(appCompatActivity: AppCompatActivity, addMode: OrderInterface.AddMode,
                               finalizer: ((addMode: OrderInterface.AddMode, errId: OrderInterface.EAddResult, ret: OrderDetailInterface?) -> Unit )
     ){
        try {
            // finalizer is handed to checkPrecondition; on false this method returns without
            // calling it.
            if (!ifcOrder.checkPrecondition(appCompatActivity, product, addMode, finalizer))
                return

            val orderType = ifcOrder.orderType
            val product = product

            val ss_packaging = ifnull(mPackaging, product?.mPackaging)
            // Turns the add mode into the line's resulting quantity; a missing product throws on
            // !!, which the generic catch shows as a message.
            var itemOrderPcs = addMode.getAbsoluteFor(product!!, this)
            // A negative result passes when the order type allows it; otherwise a relative change
            // on a positive line is clamped to zero and every other case returns without calling
            // finalizer.
            if (itemOrderPcs < 0.0) {
                if (!orderType!!.allowNegativePcs) //Негативный приход должен оперироваться изменением номенклатуры ЗАПРЕЩЕНО
                    if (mOrderPcs > 0.0 && addMode.isRelative) {
                        itemOrderPcs = 0.0 //это случай когда плюсуется остаток к строке, когда там остатока нет и не припланированно
                    } else
                        return
            }
            // checkStock yields whether stock suffices and how much is available; enough stock
            // stores the quantity at once.
            ifcOrder.checkStock(product!!, mPackaging, mIDItem, itemOrderPcs).let{ (fHasEnoughStockItems, stockPcsAvail) ->
                if (fHasEnoughStockItems) {
                    updatePcs(itemOrderPcs, addMode.mfDeleteIfZero, false).let {
                        finalizer(addMode, it.second, it.first)
                    }
                    return
                } else if (ifcOrder.useBatches) {
                    // With batches, the shortfall, e.g. 10 requested and 6 available gives 4, is
                    // taken from a batch the user picks. That batch re-enters the order's
                    // setProductPcsWithCheck and a Changed result is reported as Reload. If
                    // selectBatch returns false, the shortage dialogs below run.
                    if (DaoStockItem.selectBatch(appCompatActivity,
                                                 ActivitySettings.PreferenceFragmentPricing.appAddOldestExpiration,
                                                 ifcOrder,
                                                 product,
                                                 itemOrderPcs - stockPcsAvail,
                                                 mPackaging,
                            {stockItem ->
                                ifcOrder.setProductPcsWithCheck(appCompatActivity, product, addMode.reloadView(), mPackaging,
                                                                stockItem.mIDItem,
                                                                stockItem.mExpiration,
                                                                false,
                                                                true) { addModeRet, errIdRet, retRet ->
                                    finalizer(addModeRet, if (errIdRet == OrderInterface.EAddResult.Changed) OrderInterface.EAddResult.Reload else errIdRet, retRet)
                                }
                            }
                        )
                    )
                        return
                }

                // When delivered must equal ordered, one button reports Failed with the line
                // unchanged and the other lowers the quantity to available stock, deleting the
                // line if that is zero.
                if (ifcOrder.orderType?.orderPcsEqualsDelivered == true){
                    val title = "Nelze přidat "+product.mName+" do dokladu!"
                    val message = "Požadované množství (${Utils.formatNumberUI(itemOrderPcs)} $ss_packaging) není skladem (${Utils.formatNumberUI(stockPcsAvail)})!\n" +
                            "Dodané množství bude poníženo dle aktuálního stavu skladu (${Utils.formatNumberUI(stockPcsAvail)}) ?"

                    appCompatActivity.messageOkCancel(title, message, {
                        finalizer(addMode, OrderInterface.EAddResult.Failed, this)
                    }) {
                        updatePcs(stockPcsAvail, true, false).let {
                            finalizer(addMode, it.second, it.first)
                        }
                    }
                    return
                }
                else {
                    // Three choices: keep the requested quantity, report Failed, or lower to
                    // available stock; both storing paths delete the line when the quantity passes
                    // isnull.
                    appCompatActivity.messageYesNoCancel(
                            "Nelze přidat "+product.mName+" do dokladu!",
                            "Požadované množství (${Utils.formatNumberUI(itemOrderPcs)} $ss_packaging)  není skladem!\n" +
                                    "Chcete snížit dodané množství dle aktuálního stavu skladu (${Utils.formatNumberUI(stockPcsAvail)}) ?",
                            {
                                updatePcs(itemOrderPcs, true, false).let {
                                    finalizer(addMode, it.second, it.first)
                                }
                            },
                            {
                                finalizer(addMode, OrderInterface.EAddResult.Failed, this)
                            }
                    ) {
                        updatePcs(stockPcsAvail, true, false).let {
                            finalizer(addMode, it.second, it.first)
                        }
                    }
                    return
                }
            }
        }
        catch (e: MAgentException) {
            // Domain errors show their own title, other exceptions their message and stack trace;
            // finalizer is not called in either case.
            appCompatActivity.messageOk(e.title, e.message) {}
        }
        catch (e: Exception) {
            appCompatActivity.messageOk(e.message ?: "Chyba", e.stackTraceToString()) {}
        }
    }

    /**
     * Only stores the batch id and expiration; nothing is saved or repriced.
     */
    fun setStockItem(stockItem: DaoStockItem) {
        mIDItem = stockItem.mIDItem
        mExpiration = stockItem.mExpiration
    }

    fun setProductPackaging(productPackaging: DaoProduct.ProductPackaging) {
        mPackaging = productPackaging.packaging
        mIDProduct = productPackaging.idProduct
    }

    /**
     * Reapplies the current quantity as an Absolute mode after swapping packaging, so stock is
     * rechecked for the new packaging. On Failed the row is rolled back, otherwise saved, and
     * finalizer always follows.
     */
    fun setProductPackagingWithCheck(appCompatActivity: AppCompatActivity, productPackaging: DaoProduct.ProductPackaging,
                                     finalizer: ((addMode: OrderInterface.AddMode, errId: OrderInterface.EAddResult, ret: OrderDetailInterface?) -> Unit )) {
        val addMode: OrderInterface.AddMode.Absolute = OrderInterface.AddMode.Absolute(mOrderPcs)

        if (!ifcOrder.checkPrecondition(appCompatActivity, product, addMode, finalizer))
            return

        // Previous product id, kept to detect whether the packaging change also switched the
        // product.
        val idProductConf=mIDProduct
        setProductPackaging( productPackaging )
        setProductPcsWithCheck(appCompatActivity, addMode) { _, errId, ret ->
            if (OrderInterface.EAddResult.Failed==errId) {
                // rollback reverts the in-memory changes, including the packaging set above.
                rollback()
            } else update()

            if (idProductConf != productPackaging.idProduct) {
                addMode.reloadView()
            }
            finalizer(addMode, errId, ret)
        }
    }

    /**
     * Price-list-only products return false and keep their fields; otherwise the price is rounded
     * to ItemUnit and stored with its action id, without saving or recomputing totals.
     */
    fun setActionPrice(actionPrice: Double?, idAction: String?): Boolean {
        return if (product?.mPriceListOnly == true) {
            false
        } else {
            mActionPrice = actionPrice?.let { ifcOrder.roundValue(actionPrice, OrderInterface.eRounding.ItemUnit, false) }
            mIDAction = idAction
            true
        }
    }

        /**
         * Recomputes totals only when the discount id differs by Db.equalsObjects and reports
         * whether it did; nothing is saved.
         */
        fun setDiscount(idDiscount: String?): Boolean {
            return if (!Db.equalsObjects(mIDDiscount, idDiscount)) {
                mIDDiscount = idDiscount
                updateSum()
                true
            } else {
                false
            }
        }

        /**
         * Chooses the displayed price and its highlight color: action price, discounted price,
         * zero marking, or the plain price with color 0.
         */
        val priceTextAndProductColor: Pair<String, UInt>
            get() {
                var suffix: String? = null
                var price = ifnull(mActionPrice, mUnitPrice)
                @ColorInt var color: UInt = 0u

                if (mIDAction.isnull() && mActionPrice == null) {
                    // A line with a base amount and no discount id keeps the plain price and color
                    // 0.
                    if (!mBaseVoVAT.isnull() && mIDDiscount.isnull()) { //уже есть расценка
                    } else if (discount?.also {
                                // The discount object is applied to the unit price for display
                                // only; the stored fields are not changed.
                                price = it.getPriceWithDiscount(price)
                                color = DaoOrderDetail.colorDiscountPrice
                                suffix = "Po slevě"
                            } != null) {
                    } else {
                        // No action, no applicable discount and no base amount: the line is marked
                        // as zero.
                        color = DaoOrderDetail.colorZeroOrderPcs
                        suffix = "Nula"
                    }
                } else {
                    // Either an action id or an action price marks the line as an action.
                    color = DaoOrderDetail.colorActionPrice
                    suffix = "Akce"
                }

                // TOTAL format multiplies by quantity, e.g. 8 with 3 pcs shows 24; otherwise the
                // unit price is shown.
                val priceDetail: Double = if (Opts.enumDetailPriceFormat == Opts.eDetailPriceFormat.TOTAL)
                                            price * mOrderPcs
                else price

                return Pair(
                    vat.getPriceText(
                        suffix,
                        priceDetail,
                        false,
                        ifcOrder.currencyLocalized
                    ), color)
            }

        /**
         * Leaves the view untouched and returns false.
         */
        fun setViewColor(textView: TextView?): Boolean {
            return false
        }

    @Suppress("EnumEntryName")
    enum class eCopyStockCmd {
        ALL,
        NONZERO,
        POSITIVE
    }
}
