/*
 * Holds the shared logic of an order document over its detail lines: adding a product after a
 * stock check, summing lines into VAT-band totals with configurable rounding, caching detail
 * objects by tag, and renumbering lines. addProductWithCheck asks checkStock first, then calls the
 * implementer's addProduct and hands the result to a finalizer. getTotals reuses field_totals
 * while the order counts as recalculated; otherwise it runs computeTotals in a background
 * transaction. computeTotals relies on roundValue, which takes its mode and factor from
 * getRoudingParams. orderDetailCache is shared by registerDetailForTag, removeDetailForTag,
 * clearOrderDetailCache and renumberLines.
 */
package cz.zalnevia.magent.ordernew

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.data.DaoRowidInterface
import cz.zalnevia.magent.extensions.getRound4
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.price.DaoDiscount
import cz.zalnevia.magent.price.DaoPriceList
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.stock.DaoStock
import cz.zalnevia.magent.vat.DaoVat
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.abs
import kotlin.math.floor

interface OrderInterface : DaoRowidInterface {
    val idOrder: String
    val title: String
    val isDocument: Boolean
    fun setNotRecalculated() {}
    /**
     * By default this mirrors isObsolete; when it is false, getTotals discards field_totals and
     * recomputes.
     */
    val isRecalculated: Boolean get()=isObsolete
    val detail: ArrayList<out OrderDetailInterface>

    var MIDClient: String
    var MIDPriceList: String
    var MIDStock: String
    var MIDDiscount: String
    var MIDCurrency: String
    val tblDetail: String
    val idOrderColumn: String
    var field_totals : Totals?

    fun getClient(): DaoClient?
    fun getPriceList(): DaoPriceList
    fun getStock(): DaoStock?
    fun getDiscount(): DaoDiscount
    /**
     * With the default null order type, checkStock never restricts quantities and computeTotals
     * skips the roundTopDown distribution.
     */
    val orderType: DaoOrderType? get()=null
    val currencyLocalized: String get()=DaoCurrency.getLocalizedCurrencyCode(MIDCurrency)
    val productFilter: String get()=""
    fun addProduct(idProduct: String, pcs: Double, packaging: String?,
                   idItem: String? = null, expiration: SQLiteDateTime? = null,
                   addToExisting: Boolean=true): Pair<OrderDetailInterface?, Boolean>

    fun detailForSqlid(cacheTag: Long, sqlid: Long?): OrderDetailInterface?

    fun addProductWithCheck(activity: AppCompatActivity, product: DaoProduct,
                     pcs: Double, idItem: String? = null, expiration: SQLiteDateTime? = null,
                     addToExisting: Boolean=true, playSound: Boolean= false,
                     finalizer: (OrderDetailInterface?, Boolean)->Unit) {
        //Kontrola skladu
        val (stockOk, availablePcs) = checkStock(product, null, null, pcs,true)
        // Insufficient stock is refused outright when the order type requires ordered pieces to
        // equal delivered ones or nothing is available; otherwise the user may accept the
        // available amount, e.g. pcs 5 with 3 in stock offers to add 3.
        if (!stockOk) {
            if (orderType?.orderPcsEqualsDelivered==true || availablePcs<=0.0) {
                if (playSound) MAgentApp.playSound(MAgentApp.snd_restrict)
                activity.messageOk("Nelze přidat ${product.mName} do dokladu!",
                    "Požadované množství (${Utils.formatNumberUI(pcs)}) není skladem (${Utils.formatNumberUI(availablePcs) }) !")
            } else {
                if (playSound) MAgentApp.playSound(MAgentApp.snd_attention)
                activity.messageYesNo("Nelze přidat ${product.mName} do dokladu!",
                    "Požadované množství (${Utils.formatNumberUI(pcs)}) není skladem. Chcete snížit dodané množství dle aktuálního stavu skladu (${Utils.formatNumberUI(availablePcs) }) ?")
                { val (odi, created)=addProduct(product.mIDProduct, availablePcs, product.mPackaging, idItem, expiration, addToExisting)
                     finalizer(odi, created) }
            }
        } else { if (playSound) MAgentApp.playSound(MAgentApp.snd_scan_ok)
            val (odi, created)= addProduct(product.mIDProduct, pcs, product.mPackaging, idItem, expiration, addToExisting)
            // A failed add shows a toast, but the finalizer still receives the null detail.
            if (odi==null) {
                Toast.makeText(activity, "Produkt se nepodařilo přidat", Toast.LENGTH_LONG).show()
            }
            finalizer(odi, created)
        }
    }

    /**
     * Stock limits apply only to non-service products whose order type checks the limit and
     * forbids negative stock; in every other case the requested pcs is returned as available and
     * the check passes.
     */
    fun checkStock(product: DaoProduct, packaging: String?, idItem: String?, pcs:Double, fPcsAreRelative: Boolean): Pair<Boolean, Double> {
        var stockOk= true
        var availablePcs= pcs
        if (!product.isService && orderType?.checkStockLimit==true && orderType?.allowNegativeStock!=true) {
            availablePcs = ifnull(getStock()?.getStockPcs(product.mIDProduct, packaging, idItem))
            stockOk= availablePcs>=pcs
        }
        return stockOk to availablePcs
    }

    /**
     * Returns null when there is no stock or it reports no quantity for this product, packaging
     * and item.
     */
    fun getAvailableStockItemPcs(idProduct: String, packaging: String?, idItem: String?, sqlidDetail: Long):Double? {
        val availablePcs: Double= getStock()?.getStockPcs(idProduct, packaging, idItem)
            ?: return null
        return availablePcs
    }

    /**
     * Maps cache tags to detail objects; renumberLines empties it whenever any line number
     * changes.
     */
    val orderDetailCache: HashMap<Long, OrderDetailInterface>
    fun clearOrderDetailCache() {
        orderDetailCache.clear()
    }

    /**
     * Editable lines refresh their sums before being read, so totals reflect current prices; lines
     * flagged isNotAddToTotals still count toward linesCnt and orderPcs but add no money.
     */
    fun <T : Totals> computeTotals(totals: T): T {
        detail.forEach {
            if (it.isEditable) {
                it.updateSum()
                it.updateInternal()
            }
            if (!it.isNotAddToTotals) {
                totals.add(it.MIDVAT, it.MBaseVoVAT, it.MTotalVAT)
                totals.totalDiscount += it.MTotalDiscount
                totals.totalAction += it.MTotalAction
            } else MAgentApp.nop()
            totals.linesCnt ++
            totals.orderPcs += it.MOrderPcs
        }
        // Bands are rounded first, and baseVoVat and totalWithVat are built from the rounded
        // bands, so the grand total equals the sum of what is shown per band.
        totals.apply {
            baseVat1 = roundValue(baseVat1, eRounding.SumBase, true)
            baseVat2 = roundValue(baseVat2, eRounding.SumBase, true)
            baseVat3 = roundValue(baseVat3, eRounding.SumBase, true)
            totalVat1 = roundValue(totalVat1, eRounding.SumVAT, true)
            totalVat2 = roundValue(totalVat2, eRounding.SumVAT, true)
            totalVat3 = roundValue(totalVat3, eRounding.SumVAT, true)
            baseVoVat = baseVat1 + baseVat2 + baseVat3
            totalWithVat = baseVoVat + totalVat1 + totalVat2 + totalVat3
            baseVoVat = roundValue(baseVoVat, eRounding.SumBase, true)

            //Zaokrouhlení dokladu na předepsanou přesnost
            totalRounding = roundValue(totalWithVat, eRounding.SumTotal, true) - totalWithVat
            totalRounding = getRound4(totalRounding)
            totalWithVat = getRound4(totalWithVat + totalRounding)

            //Při zaokrouhlení na celé jednotky a roundTopDown rozpočítej zaokrouhlení do jednotlivých sazeb DPH
            if (getRoudingParams(eRounding.SumTotal).second == 100.0 && orderType?.roundTopDown == true) {
                // VAT id 0 goes with band 3, and ids 1 and 2 with bands 1 and 2, the same mapping
                // Totals.add uses.
                var daoVatTax = DaoVat.forIDVatDateNotNull(0)
                var rounding = totalRounding * (baseVat3 + totalVat3) / (totalWithVat - totalRounding)
                var vatTax = getRound4(daoVatTax.getPrice(rounding, true, false))
                var vatBase = getRound4(rounding - vatTax)
                baseVat3 += vatTax
                totalVat3 += vatBase

                daoVatTax = DaoVat.forIDVatDateNotNull(1)
                rounding = totalRounding * (baseVat1 + totalVat1) / (totalWithVat - totalRounding)
                vatTax = getRound4(daoVatTax.getPrice(rounding, true, false))
                vatBase = getRound4(rounding - vatTax)
                baseVat1 += vatTax
                totalVat1 += vatBase

                daoVatTax = DaoVat.forIDVatDateNotNull(2)
                rounding = totalRounding * (baseVat2 + totalVat2) / (totalWithVat - totalRounding)
                vatTax = getRound4(daoVatTax.getPrice(rounding, true, false))
                vatBase = getRound4(rounding - vatTax)
                baseVat2 += vatTax
                totalVat2 += vatBase
            }
        }
        return totals
    }

    /**
     * The computation runs inside a background transaction with a progress message; the result is
     * stored in field_totals before the finalizer receives it.
     */
    fun getTotals(fragment: FragmentData<*>, finalizer: (Totals)->Unit) {
        if (field_totals==null || !isRecalculated)
            (fragment.mData as MADataSet).daoExecOnBackgroundWithTransaction(fragment.getAppCompatActivity(),"Přepočítávám...", finalizer) {
            val totals=computeTotals(Totals())
            field_totals=totals
            totals
            }
        else finalizer(field_totals!!)
    }

    /**
     * Default mode 'X' with factor 0.01 means no configured rounding, so roundValue only rounds to
     * cents when auto is set; implementers override this per category.
     */
    fun getRoudingParams(rounding: eRounding): Pair<Char, Double?> { return 'X' to 0.01 } //Všechen defaultní bez zaokrouhlení
    /**
     * Rounds the absolute value and restores the sign afterwards, so negatives round
     * symmetrically; magnitudes below 0.0001 become 0. Example: 'U' with factor 50 turns 7.2 into
     * 14.4, floor(15.3999) = 15, then 7.5.
     */
    fun roundValue(value: Double, rounding: eRounding, auto: Boolean): Double {
        val sign = if (value < 0) -1.0 else 1.0
        var price = abs(value)
        if (price < 0.0001) return 0.0

        val params= getRoudingParams(rounding)
        val factor=params.second
        // Without a usable mode or factor, auto rounds half-up to two decimals; otherwise the
        // value is kept at four decimals.
        if (params.first=='X' || factor== null || isnull(factor)) {
            return getRound4((if (auto) floor(price*100+ 0.50001)/100.0 else price)*sign)
        }

        // Faktor korekce: 100 -> na celé číslo
        price *= 100.0 / factor

        // An unrecognised mode character leaves the scaled value unrounded, so it comes back
        // unchanged apart from four-decimal rounding.
        when (params.first) {
            'D' -> price = floor(price)			//Dolů
            'U' -> price = floor(price + 0.9999)			//Nahoru
            'M' -> price = floor(price + 0.50001)			//matematicky
        }

        // Faktor korekce
        price /= 100.0 / factor
        return getRound4(price*sign)
    }

    /**
     * A tag may hold only one detail object: registering a different one over an existing entry
     * throws, re-registering the same object is harmless, and null removes the entry.
     */
    fun registerDetailForTag(cacheTag: Long, detail: OrderDetailInterface?) {
        val cached=orderDetailCache[cacheTag]
        if (cached!=null && detail!=null && cached != detail) {
            MAgentApp.nop()
            throw MAgentException("Order Detail Cache", "rewrite")
        }
        if (detail==null) removeDetailForTag(cacheTag)
        else orderDetailCache[cacheTag]=detail
    }

    fun removeDetailForTag(cacheTag: Long) : OrderDetailInterface?=orderDetailCache.remove(cacheTag)

    /**
     * Visible lines are numbered 1..n in detail order, while lines of hidden product sets get 0
     * and consume no number; each changed line is saved with replace and the cache is cleared,
     * since cached objects may hold old numbers.
     */
    fun renumberLines() {
        var i = 1
        var needToClearCache = false
        detail.forEach {
            val hidden= it.daoProductSet?.isHidden ?: false
            val line= if (hidden) 0 else i
            if (line!=it.MLine) {
                it.MLine= line
                it.replace()
                needToClearCache= true
            }
            if (line>0) i++
        }
        if (needToClearCache) clearOrderDetailCache()
    }

    /**
     * Accumulator for one totals run, with amounts kept per VAT band 1 to 3.
     */
    open class Totals {
        var linesCnt = 0
        var orderPcs = 0.0
        var totalDiscount = 0.0
        var totalAction = 0.0
        var baseVoVat = 0.0
        var baseVat1 = 0.0
        var totalVat1 = 0.0
        var baseVat2 = 0.0
        var totalVat2 = 0.0
        var baseVat3 = 0.0
        var totalVat3 = 0.0
        var totalWithVat = 0.0
        var totalRounding = 0.0

        val distrBase = 0.0
        val distrVat  = 0.0
        val deliveryBase = 0.0
        val deliveryVat = 0.0

        /**
         * The band is the numeric VAT id modulo 3, so id "4" lands in band 1; a non-numeric id
         * makes toInt throw, and a negative remainder matches no branch and is ignored.
         */
        fun add(idVat: String, baseVoVAT: Double, totalVAT: Double) {
            when (idVat.toInt() % 3) {
                0 -> {
                    baseVat3 += baseVoVAT
                    totalVat3 += totalVAT
                }
                1 -> {
                    baseVat1 += baseVoVAT
                    totalVat1 += totalVAT
                }
                2 -> {
                    baseVat2 += baseVoVAT
                    totalVat2 += totalVAT
                }
            }
        }
    }

    /**
     * Categories passed to getRoudingParams; computeTotals uses only SumBase, SumVAT and SumTotal.
     */
    enum class eRounding {
          ItemUnit // Položka jednotková (celková jednotková cena)
        , ItemBase // Položka základ
        , ItemVat // Položka dph
        , SumBase // Souhrn základ
        , SumVAT // Součet dph
        , SumTotal // Souhrn celkem
    }
}
