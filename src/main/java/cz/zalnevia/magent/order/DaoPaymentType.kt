/*
 * Wraps a payment-type record from tblPaymentType, handing the table name and optional
 * ContentValues to DaoLiveData and exposing its fields through typed property delegates. The Flags
 * string is checked letter by letter to derive the cash, EET and fiscal properties. The class also
 * carries four discount slots and rounding settings, supplies toolbar text, and offers a companion
 * lookup by ID along with the column-name constants.
 */
package cz.zalnevia.magent.order

import android.content.ContentValues

import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.fragment.FragmentData

class DaoPaymentType(values: ContentValues? = null) :
    DaoLiveData("tblPaymentType", values),
    FragmentData.ToolbarUpdateInterface {

    var mIDPaymentType by StringDelegate()
    var mName          by StringNullDelegate()
    var mPriority      by IntNullDelegate()
    var mFlags         by StringNullDelegate()
    var mIDCurrency    by StringNullDelegate()
    var mDueDays       by IntNullDelegate()

    val isCash: Boolean
        get() = hasFlag(FLAG_CASH)

    val isEet: Boolean
        get() = hasFlag(FLAG_EET)

    val isFiscal: Boolean
        get() = hasFlag(FLAG_FISCAL)

    /**
     * Tests for a substring of mFlags, so a null value gives false; with "CF", isCash and isFiscal
     * are true and isEet is false.
     */
    internal fun hasFlag(flag: String): Boolean {
        return mFlags != null && mFlags!!.contains(flag)
    }


    // Discounts
    var mDiscount1  by DoubleNullDelegate()
    var mInclVAT1   by BooleanNullDelegate()
    var mDiscount2  by DoubleNullDelegate()
    var mInclVAT2   by BooleanNullDelegate()
    var mDiscount3  by DoubleNullDelegate()
    var mInclVAT3   by BooleanNullDelegate()
    var mDiscount4  by DoubleNullDelegate()
    var mInclVAT4   by BooleanNullDelegate()
    var mAddDiscount by BooleanNullDelegate()
    /**
     * Sets the order's payment discount to 0.0 before calling setNotRecomputed on it, whatever the
     * discount fields of this type hold.
     */
    fun updatePaymentDiscountFor(order: DaoOrder) {
        order.mPaymentDiscount = 0.0
        order.setNotRecomputed()
    }

    // Rounding
    var mRoundParams  by StringNullDelegate()

    /**
     * Unlike mRoundParams, these rounding values are read-only here.
     */
    val mRoundItemUnit by DoubleNullDelegate()
    val mRoundItemBase by DoubleNullDelegate()
    val mRoundItemVAT  by DoubleNullDelegate()
    val mRoundSumBase  by DoubleNullDelegate()
    val mRoundSumVAT   by DoubleNullDelegate()
    val mRoundSumTotal by DoubleNullDelegate()


    // ToolbarUpdateInterface
    override val title    get() = mIDPaymentType
    override val subtitle get() = mName


    companion object {
        /**
         * Builds a query on the IDPaymentType column and passes the given ID as its only argument,
         * even when that ID is null.
         */
        fun forIdPaymentType(idPaymentType: String?) =
            DaoRowid.getWhere(DaoPaymentType::class.java, "tblPaymentType", EntityQuery.builder(IDPaymentType), *arrayOf(idPaymentType))

        const val IDPaymentType = "IDPaymentType"
        const val Name          = "Name"
        const val Priority      = "Priority"

        /**
         * Each flag is a single letter that hasFlag matches anywhere within the Flags value.
         */
        const val Flags         = "Flags"
        const val FLAG_CASH     = "C"
        const val FLAG_EET      = "E"
        const val FLAG_FISCAL   = "F"

        const val DueDays       = "DueDays"
        const val IDCurrency    = "IDCurrency"


        /**
         * Total1 to Total4 are defined as column names, but no property in this class is bound to
         * them.
         */
        const val Discount1     = "Discount1"
        const val InclVAT1      = "InclVAT1"
        const val Total1        = "Total1"
        const val Discount2     = "Discount2"
        const val InclVAT2      = "InclVAT2"
        const val Total2        = "Total2"
        const val Discount3     = "Discount3"
        const val InclVAT3      = "InclVAT3"
        const val Total3        = "Total3"
        const val Discount4     = "Discount4"
        const val InclVAT4      = "InclVAT4"
        const val Total4        = "Total4"
        const val AddDiscount   = "AddDiscount"

        const val RoundParams   = "RoundParams"
        const val RoundItemUnit = "RoundItemUnit"
        const val RoundItemBase = "RoundItemBase"
        const val RoundItemVAT  = "RoundItemVAT"
        const val RoundSumBase  = "RoundSumBase"
        const val RoundSumVAT   = "RoundSumVAT"
        const val RoundSumTotal = "RoundSumTotal"

        const val byCash        = "H"
        const val byInvoice     = "P"
    }


}
