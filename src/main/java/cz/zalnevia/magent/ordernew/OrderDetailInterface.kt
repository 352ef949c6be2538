/*
 * Describes an order line with its ids, packaging, amount, prices and computed totals, plus
 * default logic built on them. Changing the amount goes through updatePcs. It either deletes the
 * line, or runs the implementer's updatePrice, then updateSum, then replace to persist.
 * updatePcsWithCheck first checks stock through ifcOrder and asks the user on the given activity,
 * then reports the result through its finalizer. Totals are rounded through ifcOrder and use the
 * implementer's discount and vat, so ifcOrder must be set before updateSum runs.
 */
package cz.zalnevia.magent.ordernew

import android.content.ContentValues
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.data.DaoRowidInterface
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.messageOkCancel
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.price.DaoAction
import cz.zalnevia.magent.price.DaoDiscount
import cz.zalnevia.magent.price.DaoPriceList
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.product.DaoProductSet
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.vat.DaoVat

interface OrderDetailInterface : DaoRowidInterface {

    enum class eCopyStockCmd { ALL, NONZERO, POSITIVE }

    /**
     * Implementers override these defaults: amount editing enabled, counted in totals, no
     * available-items flag.
     */
    val isEnabledPcsEdit: Boolean
        get() = true

    val isNotAddToTotals: Boolean
        get() = false

    val hasItemsAvailable: Boolean
        get() = false

    var mIDAction: String?
    var mIDVAT: String
    var mIDDiscount: String?
    var mIDRelated: String?

    var mIDProduct: String?
    var mIDItem: String?
    var mPackaging: String?
    var mExpiration: SQLiteDateTime?

    var mLine: Int

    var mUnitPrice: Double
    var mOrderPcs: Double
    var mRelatedPcs: Double?

    var mBaseVoVAT: Double
    var mTotalVAT: Double

    var mInclVAT: Boolean
    var mTotalDiscount: Double

    var mActionPrice: Double?
    var mTotalAction: Double

    val vat: DaoVat?
    val daoOrderDetailRelated: DaoOrderDetail?
        get() {
            // Looks up the related line by mIDRelated on every access and gives it this line's
            // ifcOrder, so its rounding follows the same order.
            val daoRel = DaoOrderDetail.forRowid(mIDRelated)
            daoRel?.ifcOrder = this@OrderDetailInterface.ifcOrder
            return daoRel
        }

    val product: DaoProduct?
    val daoProductSet: DaoProductSet?
        get() {
            // The related line's product id serves as the set id; with no related line or no
            // product there, no set is looked up.
            val set = daoOrderDetailRelated?.mIDProduct
                ?: return null
            return DaoProductSet.forIdSetIdProduct(set, mIDProduct)
        }

    val discount: DaoDiscount?
    val action: DaoAction?

    fun updatePrice(fChangeActionPrice: Boolean = true, daoPriceListOld: DaoPriceList? = null):Boolean
    /**
     * Gross amount ap is pcs times ifnull of action and unit price; the discount on ap gives the
     * net amount dt. Example: unit price 100, pcs 2, ap 160 gives mTotalAction as roundValue(40).
     */
    fun updateSum() {
        val pcs = mOrderPcs
        val unitPrice = mUnitPrice
        val ap = ifnull(mActionPrice, mUnitPrice) * pcs
        val dp = discount?.getDiscount(ap)
        val totalDiscount = ifcOrder.roundValue(ifnull(dp), OrderInterface.eRounding.ItemBase, false)
        mTotalDiscount = totalDiscount
        val dt = ap - totalDiscount
        mTotalAction = ifcOrder.roundValue(unitPrice*pcs-ap, OrderInterface.eRounding.ItemBase, false)

        // With prices including VAT, VAT is taken out of dt and the base is the rest, so dt 121
        // with VAT 21 gives base 100; otherwise dt is the base and VAT is added on top.
        if (true==mInclVAT) {
            val totalVat = ifcOrder.roundValue(ifnull(vat?.getVat(dt, true)), OrderInterface.eRounding.ItemVat, false)
            val totalBasis = ifcOrder.roundValue(dt - totalVat, OrderInterface.eRounding.ItemBase, false)
            mBaseVoVAT = totalBasis
            mTotalVAT = totalVat
        } else {
            val totalBasis = ifcOrder.roundValue(dt, OrderInterface.eRounding.ItemBase, false)
            val totalVat = ifcOrder.roundValue(ifnull(vat?.getVat(dt, false)), OrderInterface.eRounding.ItemVat, false)
            mBaseVoVAT = totalBasis
            mTotalVAT = totalVat
        }
    }

    var ifcOrder: OrderInterface

    /**
     * Default leaves the view unchanged and reports false.
     */
    fun setViewColor(textView: TextView?) : Boolean {
        return false
    }
    /**
     * Reads the Packaging and IDProduct values, stores them and persists the line at once; always
     * reports true.
     */
    fun setProductPackaging(cv: ContentValues) : Boolean {
        val pack = cv.getAsString("Packaging")
        val prod = cv.getAsString("IDProduct")
        mPackaging = pack
        mIDProduct = prod
        replace()
        return true
    }

    fun updatePcs(
        pcs: Double,
        relative: Boolean,
        deleteIfZero: Boolean
    ): Pair<OrderDetailInterface?, Boolean> {
        // Relative mode adds to the current amount: mOrderPcs 3 with pcs -3 gives 0.
        val newPcs = if (relative) pcs + mOrderPcs else pcs
        // With deleteIfZero, deletes when isnull holds for the new amount and returns (null, true).
        if (deleteIfZero && isnull(newPcs)) {
            delete()
            return Pair(null, true)
        } else {
            mOrderPcs = newPcs
            // Price is updated before the totals because updateSum reads the unit and action
            // prices; replace runs last to save the result.
            updatePrice()
            updateSum()
            replace()
            return Pair(this, false)
        }
    }

    fun updatePcsWithCheck(
        appCompatActivity: AppCompatActivity,
        product: DaoProduct,
        pcs: Double,
        relative: Boolean,
        deleteIfZero: Boolean,
        finalizer: ((it: OrderDetailInterface?, deleted: Boolean) -> Unit)?
    ) {

        val idProd = mIDProduct
        // Without a product there is nothing to check; the finalizer then gets (null, false) from
        // the dialog callback.
        if (null==idProd) {
            messageOkCancel(appCompatActivity, "UpdatePcs Check Internal Error", "ifcOrder(${this.ifcOrder}), idProduct($mIDProduct)") { finalizer?.invoke(null, false) }
            return
        }

        // Stock is checked for the resulting absolute amount, computed as in updatePcs.
        val (stateOK, availablePcs) = ifcOrder.checkStock(product, mPackaging, mIDItem, if (relative) pcs + mOrderPcs else pcs, false)
        if (stateOK) {
            val (odi, deleted) = updatePcs(pcs, relative, deleteIfZero)
            finalizer?.invoke(odi, deleted)
        } else {
            val pfDeliveryPcs = ifcOrder.orderType?.orderPcsEqualsDelivered ?: false
            // When delivered amounts need not match, the user is only told, and the finalizer is
            // not invoked.
            if (pfDeliveryPcs!=true) {
                messageOk(appCompatActivity, "Nelze přidat položku do dokladu!", "Požadované množství není na skladě.")
            } else {
                messageOkCancel(appCompatActivity,
                    "Požadované množství (${Str.fmtDoubleUI(pcs)} $mPackaging) není na skladě.",
                    "Chcete snížit dodané množství dle aktuálního stavu (${Str.fmtDoubleUI(availablePcs)} $mPackaging) na skladě?", {
                        // This callback keeps the requested amount despite the stock shortfall.
                        val (odi, deleted) = updatePcs(pcs, relative, deleteIfZero)
                        finalizer?.invoke(odi, deleted)
                    }, {
                        // The available amount is set as an absolute amount.
                        val (odi, deleted) = updatePcs(availablePcs, false, deleteIfZero)
                        finalizer?.invoke(odi, deleted)
                    })
            }
        }
    }

}
