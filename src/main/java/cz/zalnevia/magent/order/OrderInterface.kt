/*
 * Defines the shared behaviour of an order document and its detail lines: looking up, adding,
 * deleting and renumbering lines, checking stock, rounding amounts and summing totals per VAT
 * bucket. Implementations supply the detail list, the rounding parameters, the order type and the
 * new-line factory, and these defaults operate on them. A product is added through
 * setProductPcsWithCheck, which checks preconditions, negative quantities, batches and stock, and
 * shows dialogs where needed. setProductPcs then updates or creates a line, and the caller's
 * finalizer receives the outcome. computeTotals recomputes editable lines before summing them into
 * a Totals object and rounding the sums.
 */
package cz.zalnevia.magent.order

import cz.zalnevia.magent.extensions.round8
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.FILE
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.data.DaoRowidInterface
import cz.zalnevia.magent.extensions.round8
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.messageOkCancel
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.price.DaoDiscount
import cz.zalnevia.magent.price.DaoPriceList
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.stock.DaoStock
import cz.zalnevia.magent.stock.DaoStockItem
import cz.zalnevia.magent.stock.StockState
import cz.zalnevia.magent.vat.DaoVat
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.floor

interface OrderInterface: DaoRowidInterface {
    val tblDetail: String
    val idOrder: String
    val idOrderColumn: String
    val title: String
    val client: DaoClient?
    val priceList: DaoPriceList?
    val discount: DaoDiscount?
    val stock: DaoStock?
    val stockMain: DaoStock?
    val stockDest: DaoStock?
    val stockState: StockState

    val useBatches: Boolean

    /**
     * The default 'X' mode makes roundValue ignore the unit and round to two decimals when auto is
     * set, so only implementations that return 'D', 'M' or 'U' get unit-based rounding.
     */
    fun getRoudingParams(rounding: eRounding): Pair<Char, Double?> = Pair('X', 0.01)

    var mIDClient: String?
    var mIDDiscount: String?
    var mIDPriceList: String?
    var mIDStock: String?
    fun checkStock(product: DaoProduct, packaging: String?, idItem: String?, pcs: Double): Pair<Boolean, Double> =
        if (orderType?.checkStockLimit == true && product.isService != true && orderType?.allowNegativeStock != true) {
            // A missing stock or stock figure counts as zero, so with the limit active any
            // positive request fails; with the default null orderType the else branch always
            // applies.
            val pcsAvailable = ifnull(stock?.getStockPcs(product, packaging, idItem))
            Pair(pcsAvailable >= pcs, pcsAvailable)
        } else {
            Pair(true, pcs)
        }

    val orderDetailFactory: OrderDetailFactory
    val detailDaoList: CopyOnWriteArrayList<out OrderDetailInterface>
    /**
     * Returns the first line whose mSqlid matches, or null when none does.
     */
    fun getDetailFor(sqlid: Long): OrderDetailInterface? = detailDaoList.firstOrNull { it.mSqlid == sqlid }

    /**
     * A null packaging or idItem acts as a wildcard: the line only has to match the product and
     * whichever of the two filters is non-null.
     */
    fun getDetailFor(idProduct:String, packaging: String?, idItem: String?): ArrayList<OrderDetailInterface> {
        val result = ArrayList<OrderDetailInterface>(3)
        detailDaoList.forEach { detail ->
            if (  detail.mIDProduct == idProduct                   // detail odpovídá produktu
              && (packaging == null || detail.mPackaging == packaging) // detail odpovídá balení (nebo se balení nevybíralo)
              && (idItem == null || detail.mIDItem == idItem)      // a detail odpovídá šarži (nebo se šarže nevybírala)
            ) {
                result.add(detail)
            }
        }
        return result   // nemělo by vzniknout více než 1 záznam !
    }

    /**
     * Removes the line from the in-memory list before deleting it immediately, and returns false
     * without side effects when no line has that sqlid.
     */
    fun deleteDetailFor(sqlid: Long, more: Boolean): Boolean {
        val detail = getDetailFor(sqlid)
        return if (detail != null) {
            // The list is declared with an out-projection, so it must be cast to a mutable
            // collection before remove can be called.
            @Suppress("UNCHECKED_CAST")
            (detailDaoList as MutableCollection<OrderDetailInterface>).remove(detail)
            detail.delete(true, more)
            true
        } else {
            false
        }
    }

    /**
     * Also true when mIDCurrency is null, because currency then falls back to the default currency
     * code.
     */
    val isInDefaultCurrency: Boolean get() = currency == DaoCurrency.getDefaultCurrency()
    var mIDCurrency: String?
    val currency: String get() = ifnull(mIDCurrency, DaoCurrency.getDefaultCurrency())
    val currencyLocalized: String get() = DaoCurrency.getLocalizedCurrencyCode(mIDCurrency)
    val orderType: DaoOrderType? get() = null

    val isDocument: Boolean

    val isRecomputed: Boolean get() = !isObsolete

    fun createNewDetail(ifcOrder: OrderInterface, idOrderDetailType: String?, idProduct: String, packaging: String?, idItem: String?): OrderDetailInterface

    /**
     * Backslashes become '-' and slashes become '_', so an id such as "A/1\2" gives "A_1-2" plus
     * the signature extension.
     */
    val signatureFileName: String
        get() = idOrder.replace('\\', '-').replace('/', '_') + "." + Signature.signatureExtension

    val signatureFile: FILE
        get() = FILE(TS.getExternalSyncFile(TS.SIGNATURE_FOLDER), signatureFileName)

    /**
     * Throws before touching the file when the document is not editable, and does nothing when no
     * signature file exists.
     */
    fun clearSignature() {
        if (!isEditable) throw MAgentException("OrderInterface", "not editable")
        signatureFile.let {
            if (it.exists()) it.delete()
         }
    }
    /**
     * Returns null when the stock or its figure is unknown; otherwise subtracts the pieces this
     * document already requests, e.g. 10 in stock minus 3 requested gives 7.
     */
    fun getAvailableStockPcs(product: DaoProduct, packaging: String?, idItem: String?, sqlidDetail: Long): Double? {
        val stockPcs = this.stock?.getStockPcs(product, packaging, idItem)
        if (stockPcs == null) {
            return null
        } else {
            val stockReq = stockState[this, product.mIDProduct, idItem]?.getReqPcsFor(packaging) ?: 0.0
            return stockPcs - stockReq
        }
    }

    val productFilter: String get() = ""

    //--- Document manipulation -------------------------------------------------------------------------------------

    override fun delete(immediate: Boolean, more: Boolean) {
        // Every line is deleted, but the in-memory list is emptied only for an immediate delete.
        detailDaoList.forEach { odi -> odi.delete(immediate, more) }
        if (immediate) detailDaoList.clear()
    }

    /**
     * The order row is written first, then each line gets the same rowstat and is written too.
     */
    override fun setRowstat(rowstat: String) {
        super.setRowstat(rowstat)
        replace()
        detailDaoList.forEach { odi ->
            odi.setRowstat(rowstat)
            odi.replace()
        }
    }

    /**
     * Clearing stockState drops the requested quantities that getAvailableStockPcs subtracts.
     */
    fun setNotRecomputed() {
        stockState.clear()
    }

    //--- Data -------------------------------------------------------------------------------------------------------

    enum class eRounding { ItemUnit, ItemBase, ItemVat, SumBase, SumVAT, SumTotal }
    /**
     * The sign is removed first so that D, M and U act on the magnitude, and anything below 0.0001
     * becomes 0. The unit is in hundredths: koef = 100 / unit, so with 'M' and unit 50, 12.3
     * becomes 24.6, then floor(25.10001) = 25, giving 12.5. With 'X' and auto, 12.345 gives
     * floor(1234.5 + 0.50001) / 100 = 12.35.
     */
    fun roundValue(value: Double, rounding: eRounding, auto: Boolean): Double {
        var absValue = value
        val minus = if (absValue < 0.0) { absValue = -absValue; -1.0 } else 1.0
        if (absValue < 0.0001) return 0.0
        val (stack, unit) = getRoudingParams(rounding)

        if (stack == 'X' || unit == null || unit.isnull()) {
            return ((if (auto) (floor(absValue * 100 + 0.50001) / 100.0) else absValue) * minus).round8
        } else {
            val koef = 100.0 / unit.toDouble()
            var rounded = absValue * koef
            rounded = when (stack) {
                'D' -> floor(rounded)
                'M' -> floor(rounded + 0.50001)
                'U' -> floor(rounded + 0.9999)
                else -> rounded
            } / koef
            return (rounded * minus).round8
        }
    }

    /**
     * Editable lines are recomputed before they are read. Every line adds to linesCnt and
     * orderPcs, but only lines without isNotAddToTotals add money.
     */
    @Throws(MAgentException::class, InterruptedException::class)
    fun <T : Totals> computeTotals(totals: T): T = totals.apply {
        detailDaoList.forEach { odi ->
            if (odi.isEditable) {
                // Přepočítej levelová pole
                odi.updateSum()
                if (Config.fTesting) Thread.sleep(73)
                odi.updateInternal()
            }
            if (!odi.isNotAddToTotals) {
                // Sečti celkové částky
                val idVat = odi.mIDVAT
                val baseVAT = odi.mBaseVoVAT
                val totalVAT = odi.mTotalVAT
                add(idVat, baseVAT, totalVAT)

                totalDiscount += odi.mTotalDiscount
                totalAction  += odi.mTotalAction
            }
            linesCnt ++
            orderPcs += odi.mOrderPcs
        }

        // Each VAT bucket is rounded on its own before the bucket sums are formed, so the totals
        // add up from already rounded parts.
        val fAutoRound = true
        baseVat1 = roundValue(baseVat1, eRounding.SumBase, fAutoRound)      // zaokrouhli součty dle par. dokladu
        baseVat2 = roundValue(baseVat2, eRounding.SumBase, fAutoRound)
        baseVat3 = roundValue(baseVat3, eRounding.SumBase, fAutoRound)
        totalVat1 = roundValue(totalVat1, eRounding.SumVAT, fAutoRound)
        totalVat2 = roundValue(totalVat2, eRounding.SumVAT, fAutoRound)
        totalVat3 = roundValue(totalVat3, eRounding.SumVAT, fAutoRound)
        baseVoVat = baseVat1 + baseVat2 + baseVat3
        // totalWithVat is summed from baseVoVat before baseVoVat gets its own SumBase rounding on
        // the next line.
        totalWithVat = baseVoVat + totalVat1 + totalVat2 + totalVat3
        baseVoVat = roundValue(baseVoVat, eRounding.SumBase, fAutoRound)

        // zaokrouhleni na X Kc
        totalRounding = (roundValue(totalWithVat, eRounding.SumTotal, fAutoRound) - totalWithVat).round8
        totalWithVat = (totalWithVat + totalRounding).round8

        // Rozpočti zaokrouhlení na 1 Kč
        if (getRoudingParams(eRounding.SumTotal).second == 100.0) {
            if (orderType?.roundTopDown == true && totalWithVat - totalRounding != 0.0) {
                val vat3 = DaoVat.forIDVatDateNotNull(0)
                // Each bucket gets the share of the difference that its gross amount has in the
                // unrounded total; convertPrice splits that share into base and tax. The VAT rate
                // ids 0, 1 and 2 here correspond to buckets 3, 1 and 2.
                val roundVat3 = totalRounding * (baseVat3 + totalVat3) / (totalWithVat - totalRounding)
                val roundBase3 = vat3.convertPrice(roundVat3, true, false).round8
                val roundTax3 = (roundVat3 - roundBase3).round8
                baseVat3 += roundBase3
                totalVat3 += roundTax3

                val vat1 = DaoVat.forIDVatDateNotNull(1)
                val roundVat1 = totalRounding * (baseVat1 + totalVat1) / (totalWithVat - totalRounding)
                val roundBase1 = vat1.convertPrice(roundVat1, true, false).round8
                val roundTax1 = (roundVat1 - roundBase1).round8
                baseVat1 += roundBase1
                totalVat1 += roundTax1

                val vat2 = DaoVat.forIDVatDateNotNull(2)
                val roundVat2 = totalRounding * (baseVat2 + totalVat2) / (totalWithVat - totalRounding)
                val roundBase2 = vat2.convertPrice(roundVat2, true, false).round8
                val roundTax2 = (roundVat2 - roundBase2).round8
                baseVat2 += roundBase2
                totalVat2 += roundTax2
            }
        }
    }

    /**
     * Lines keep their list order. Hidden product-set lines get 0 and do not use up a number, so
     * visible, hidden, visible become 1, 0, 2. Only lines whose number changes are written.
     */
    fun renumberLines(): Boolean {
        var line = 1        // Číslo řádku
        var changed = false // Došlo k uložení změn
        detailDaoList.forEach { odi ->
            // skryté položky produktové sady nemají číslo řádku
            val lineNo = if (odi.productSet?.isHidden == true) 0 else line
            if (lineNo != odi.mLine) {
                odi.mLine = lineNo
                odi.replace()
                changed = true
            }
            if (lineNo != 0) line ++
        }
        return changed
    }

    /**
     * The flag methods return the same instance so that calls can be chained. addAsNew(true) also
     * forces a full reload, while addAsNew(false) leaves mfReloadView as it was.
     */
    sealed class AddMode(open val pcs: Double = 0.0) {
        var mfDeleteIfZero = false  // Smaž řádek při nulovém množství
        var mfReloadView = false    // úplné přegenerování seznamu řádků
        var mfAddAsNew = false      // vždy na nový řádek (nehledat existující)

        fun deleteIfZero() : AddMode { mfDeleteIfZero = true ; return this }
        fun reloadView()   : AddMode { mfReloadView   = true ; return this }
        fun addAsNew(fAsNew:Boolean = true) : AddMode {
            mfAddAsNew = fAsNew
            if (fAsNew) mfReloadView = true
            return this
        }
        val isRelative get() = this !is Absolute

        data class Absolute(override val pcs: Double): AddMode()
        data class RelativeAdd(override val pcs: Double): AddMode()
        data class RelativeSubtract(override val pcs: Double): AddMode()
        object AddOrderPcs: AddMode()
        object SubtractOrderPcs: AddMode()

        /**
         * Relative modes start from the line's current quantity, e.g. a line with 4 pieces and
         * RelativeAdd(2) gives 6. AddOrderPcs without a product step adds 1.0, giving 5. With a
         * null line the start is 0.
         */
        fun getAbsoluteFor(product: DaoProduct, orderDetail: OrderDetailInterface?): Double {
            val addOrderPcs = ifnull(product.mAddOrderPcs, 1.0)
            val orderPcsBeforeAdd = ifnull(orderDetail?.mOrderPcs)
            return when (this) {
                is Absolute -> pcs
                is RelativeAdd -> orderPcsBeforeAdd + pcs
                is RelativeSubtract -> orderPcsBeforeAdd - pcs
                is AddOrderPcs -> orderPcsBeforeAdd + addOrderPcs
                is SubtractOrderPcs -> orderPcsBeforeAdd - addOrderPcs
            }
        }
    }

    enum class EAddResult {
        NotChanged,
        Changed,
        Reload,
        Failed;
        val failed get() = this == Failed
    }

    /**
     * Returns false once an error dialog is shown, and the finalizer then runs from the dialog
     * rather than here. With the default null orderType every call fails.
     */
    fun checkPrecondition(appCompatActivity: AppCompatActivity, product: DaoProduct?, addMode: AddMode, finalizer: (addMode: AddMode, EAddResult, OrderDetailInterface? )->Unit): Boolean {
        val message = when {
            !isEditable -> "není povolena modifikace dokladu"
            orderType == null -> "není specifikován typ dokladu"
            product?.mIDProduct.isnull() -> "není definován kód produktu"
            else -> null
        }
        if (message != null) {
            // The finalizer gets Failed through either button.
            appCompatActivity.messageOkCancel(title = "Chyba", msg = message, handlerCancel = { finalizer(addMode, EAddResult.Failed, null) }, handlerOk = { finalizer(addMode, EAddResult.Failed, null) })
            return false
        }
        return true
    }

    fun setProductPcs(product: DaoProduct, addMode: AddMode, packaging:String?, idItem: String?, expiration: SQLiteDateTime?)
            :Pair<EAddResult, OrderDetailInterface?> {

        if (!isEditable) throw MAgentException("OrderInterface","not editable")

        // mfAddAsNew skips the lookup, so a new line is always created. Otherwise the first
        // matching line is reused.
        val odi = if (addMode.mfAddAsNew) null else getDetailFor(product.mIDProduct, packaging, idItem).firstOrNull()
        val orderDetail = odi ?: createNewDetail(this,null,product.mIDProduct,packaging,idItem)
        expiration?.let { orderDetail.mExpiration = it }

        // updatePcs returns the line (or null) first and the result second. The line is written
        // only when it is non-null, and the pair is returned in the opposite order.
        val addResult = orderDetail.updatePcs(addMode.getAbsoluteFor(product, orderDetail), addMode.mfDeleteIfZero, false)
        if (addResult.first != null) {
            orderDetail.replace()
        }
        return Pair(addResult.second, addResult.first)
    }

    fun setProductPcsWithCheck(
            appCompatActivity: AppCompatActivity,
            product: DaoProduct,
            addMode: AddMode,
            idPackaging:String? = null,
            idItem: String? = null,
            expiration: SQLiteDateTime? = null,
            fPlaySound:Boolean = false,
            fShowDialog:Boolean = true,
            finalizer: (addMode: AddMode, EAddResult, OrderDetailInterface?)->Unit
    ) {
        // Every outcome reaches the caller through finalizer, mostly from dialog handlers after
        // this method has returned. The exception handlers only show a message and do not call the
        // finalizer.
        try {
            // Kontroly
            val fOK = checkPrecondition(appCompatActivity, product, addMode, finalizer)
            if (!fOK) return
            // Computed with no existing line, so relative modes are checked as a delta from zero
            // rather than as the quantity the line would end up with.
            val absolutePcs = addMode.getAbsoluteFor(product, null)
            // The dialog is shown and the method returns right away; the finalizer receives Failed
            // when the dialog is confirmed.
            if (absolutePcs < 0.0 && !orderType!!.allowNegativePcs)
                appCompatActivity.messageOk(
                    title = title,
                    msg = "Typ dokladu neumožňuje zadat záporný počet kusů",
                    handler = { finalizer(addMode, EAddResult.Failed, null) }
                ).let { return }

            val packaging = idPackaging ?: product.mPackaging
            val (inStock, pcsStock) = checkStock(product, packaging, idItem, absolutePcs)

            // When batches are used and none is given, the chosen batch re-enters this method with
            // its idItem and expiration, so the second pass skips this branch. When selectBatch
            // returns false, one choice reports Failed and the other adds the product without a
            // batch.
            if (useBatches && idItem == null) {
                // Vyber šarži a vrať se
                val oldestExpiration = ActivitySettings.PreferenceFragmentPricing.appAddOldestExpiration
                if (DaoStockItem.selectBatch(appCompatActivity, oldestExpiration, this, product, absolutePcs, packaging,
                    { stockItem ->
                        setProductPcsWithCheck(appCompatActivity, product, addMode, packaging, stockItem.mIDItem, stockItem.mExpiration,
                            fPlaySound, fShowDialog, finalizer
                        )
                    })) return
                // Žádná šarže není dostupná - zeptej se jestli přidat produkt ručně
                appCompatActivity.messageYesNo(
                    "Produkt nelze přidat", "Nejsou dostupné šarže. Chcete produkt přesto přidat? (šarži můžete vyplnit ručně v detailu dokladu)",
                        { finalizer(addMode, EAddResult.Failed, null) }
                    ) { addProduct(product, addMode, packaging, idItem, expiration, fPlaySound, appCompatActivity, finalizer) }
                return
            }

            when {
                inStock -> addProduct(product, addMode, packaging, idItem, expiration, fPlaySound, appCompatActivity, finalizer)

                // The request is refused outright when the order type needs ordered pieces to
                // equal delivered ones or nothing is in stock. Without a dialog the finalizer gets
                // Failed at once.
                orderType!!.orderPcsEqualsDelivered == true || pcsStock <= 0.0 -> {
                    if (fPlaySound) MAgentApp.playSound(MAgentApp.snd_restrict)
                    if (fShowDialog) {
                        appCompatActivity.messageOk(
                            title = "Nelze přidat " + product.mName + " do dokladu!",
                            msg = "Požadované množství ("
                                    +Utils.formatNumberUI(absolutePcs)+" "+packaging
                                    +") není skladem ("+Utils.formatNumberUI(pcsStock)+") !",
                            handler = { finalizer(addMode, EAddResult.Failed, null) }
                        )
                    }
                    else
                        finalizer(addMode, EAddResult.Failed, null)
                }

                else -> {
                    // Some stock exists, so the user may add either the full amount or only the
                    // stock quantity.
                    if (fPlaySound) MAgentApp.playSound(MAgentApp.snd_attention)
                    if (fShowDialog) {
                        appCompatActivity.messageYesNo(
                            title = "Nelze přidat " + product.mName + " do dokladu!",
                            msg = "Požadované množství ("
                                +Utils.formatNumberUI(absolutePcs)+" "+packaging
                                +") není skladem. Chcete snížit dodané množství dle aktuálního stavu skladu ("
                                +Utils.formatNumberUI(pcsStock)+") ?",
                            {
                                // This handler adds the requested quantity unchanged, despite the
                                // stock shortfall.
                                setProductPcs(product, addMode, packaging, idItem, expiration)
                                    .let { (addResult, orderDetail) -> finalizer(addMode, addResult, orderDetail) }
                            },
                            {
                                // This handler replaces the mode with Absolute(pcsStock), so the
                                // line ends at the stock quantity, but the finalizer still gets
                                // the original addMode.
                                setProductPcs(product, AddMode.Absolute(pcsStock), packaging, idItem, expiration)
                                    .let { (addResult, orderDetail) -> finalizer(addMode, addResult, orderDetail) }
                            }
                        )
                    }
                    else finalizer(addMode, EAddResult.Failed, null)
                }
            }
        } catch (e: MAgentException) {
            appCompatActivity.messageOk(e.title, e.message, {})
        } catch (e: Exception) {
            appCompatActivity.messageOk(ifnull(e.message, "Chyba"),e.stackTraceToString(), {})
        }
    }

    //- Private -------------

    private fun addProduct(product: DaoProduct, mode: AddMode, idPackaging:String?, idItem: String?, expiration: SQLiteDateTime?,
                           fPlaySound:Boolean,  activity: AppCompatActivity, function: (addMode: AddMode, EAddResult, OrderDetailInterface?)->Unit)
    {
        // A null line means nothing was added; the user then sees a toast, and the finalizer is
        // still called with the result.
        val (addResult, odi) = setProductPcs(product, mode, idPackaging, idItem, expiration)
        if (fPlaySound) MAgentApp.playSound(if (addResult.failed) MAgentApp.snd_attention else MAgentApp.snd_scan_ok)
        if (odi == null) Toast.makeText(activity, "Produkt nebyl přidán", Toast.LENGTH_LONG).show()
        function(mode, addResult, odi)
    }

    /**
     * Filled by computeTotals through add and direct field updates; the delivery and distribution
     * fields can only be set inside this class.
     */
    open class Totals {
        var totalWithVat = 0.0      // Cena celkem s DPH
        var totalRounding = 0.0     // Zaokrouhlení
        var baseVoVat = 0.0         // Zaklad cena celkem bez DPH

        var totalVat0 = 0.0
        var totalVat1 = 0.0
        var totalVat2 = 0.0
        var totalVat3 = 0.0
        var baseVat0 = 0.0
        var baseVat1 = 0.0
        var baseVat2 = 0.0
        var baseVat3 = 0.0

        var deliveryBase = 0.0
            private set
        var deliveryVat = 0.0
            private set
        var distrBase = 0.0
            private set
        var distrVat = 0.0
            private set

        var totalDiscount = 0.0         // Sražená celková sleva
        var totalAction = 0.0           // Sražená celková akce
        var linesCnt = 0             // Počet řádků
        var orderPcs = 0.0           // Celkový počet kusů

        fun add(idVat: String, baseVAT: Double, totalVAT: Double) {
            // idVat must parse as an integer, otherwise toInt throws. Ids fold by modulo 3: 0, 3
            // and 6 go to bucket 3, 1 and 4 to bucket 1. A negative id matches no branch and is not
            // summed.
            val vat = idVat.toInt()  // ID sazby DPH musí být číslo = řádek v tabulce VAT !!!
            // An id of 0 is caught by its own branch first, which puts it in the same bucket as 0
            // % 3.
            when {
                vat == 0 ->
                    { baseVat3 += baseVAT; totalVat3 += totalVAT }
                vat % 3 == 0 ->
                    { baseVat3 += baseVAT; totalVat3 += totalVAT }
                vat % 3 == 1 ->
                    { baseVat1 += baseVAT; totalVat1 += totalVAT }
                vat % 3 == 2 ->
                    { baseVat2 += baseVAT; totalVat2 += totalVAT }
            }

        }
    }
}
