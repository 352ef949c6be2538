/*
 * Maps a delivery-type row to column-backed properties and works out the delivery charge on an
 * order. updateDeliveryDiscountFor first zeroes the order's delivery fields and marks it not
 * recomputed. It then fills them from a fixed price or a percentage of the order total, unless the
 * free threshold is met or the VAT rate is missing.
 */
package cz.zalnevia.magent.order

import android.content.ContentValues
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoBase
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.iif
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.vat.DaoVat

class DaoDeliveryType(cv: ContentValues? = null)
    : DaoLiveData("tblDeliveryType", cv)
    , FragmentData.ToolbarUpdateInterface
{
    var mIDDeliveryType by DaoBase.StringDelegate()

    var mName by DaoBase.StringNullDelegate()

    var mPrice : Double? by DaoBase.DoubleNullDelegate()

    var mIDVAT by DaoBase.StringNullDelegate()

    var mInclVAT by DaoBase.BooleanNullDelegate()

    // Order total at or above which delivery is free; 0 or less turns the check off.
    var mFreeTotal by DaoBase.DoubleNullDelegate()

    var mFreeInclVAT by DaoBase.BooleanNullDelegate()

    var mCoefficient by DaoBase.DoubleNullDelegate()

    companion object {
        const val IDDeliveryType = "IDDeliveryType"

        const val Name = "Name"

        const val IDVAT = "IDVAT"

        const val InclVAT = "InclVAT"

        const val FreeTotal = "FreeTotal"

        const val FreeInclVAT = "FreeInclVAT"

        const val Coefficient = "Coefficient"

        // Returns the row whose IDDeliveryType column equals the given id.
        fun forIDType(idDeliveryType: String?) : DaoDeliveryType? {
            return DaoRowid.getWhere(DaoDeliveryType::class.java, "tblDeliveryType"
                , EntityQuery.builder(IDDeliveryType), *arrayOf(idDeliveryType))
        }
    }

    override val title: String
        get() = mIDDeliveryType

    override val subtitle: String?
        get() = mName

    fun updateDeliveryDiscountFor(order: DaoOrder) {
        order.mDeliveryBase = 0.0
        order.mDeliveryVAT = 0.0
        order.mDeliveryIDVat = null
        order.setNotRecomputed()

        // With neither a price nor a coefficient, delivery stays zero.
        if (isnull(mPrice) && isnull(mCoefficient))
            return

        // delivery is free once the order total reaches the threshold
        val freeTotal = ifnull(mFreeTotal)
        if (freeTotal > 0.0) {
            val freeTotalBase = order.mTotalDetail + (if (ifnull(mFreeInclVAT)) order.mTotalVATDetail else 0.0)
            // Example: threshold 500, detail total 420 and VAT 90 with mFreeInclVAT set gives 510,
            // so delivery is free.
            if (freeTotal <= freeTotalBase)
                return
        }

        val vat = DaoVat.forId(mIDVAT)
        val vatIncl = ifnull(mInclVAT)
        if (vat === null)
            return

        // Without a fixed price, mCoefficient is a percent: a total of 1000 with coefficient 5
        // gives 50.
        val base = if (isnull(mPrice)) {
            iif(vatIncl, order.mTotalDetail + order.mTotalVATDetail, order.mTotalDetail) * ifnull(mCoefficient) / 100.0
        }
        else {
            mPrice!!
        }

        order.mDeliveryIDVat = mIDVAT
        val deliveryVat = vat.getVatFromPrice(base, vatIncl)
        // A VAT-inclusive amount is split so that mDeliveryBase holds only the net part.
        order.mDeliveryBase = if (vatIncl) base - deliveryVat else base
        order.mDeliveryVAT = deliveryVat
    }
}
