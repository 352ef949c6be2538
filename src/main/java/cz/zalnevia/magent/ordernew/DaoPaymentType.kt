/*
 * Maps one row of tblPaymentType, where the companion constants are the column names and the
 * delegated properties are the typed fields for those columns. A row is looked up by its
 * IDPaymentType through DaoRowid.getWhere. The Flags column is a string of one-letter codes that
 * the hasFlag helpers search for. The ID and Name also serve as the toolbar title and subtitle.
 */
package cz.zalnevia.magent.ordernew

import android.content.ContentValues

import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.fragment.FragmentData

class DaoPaymentType(cv: ContentValues? = null) : DaoLiveData("tblPaymentType", cv), FragmentData.ToolbarUpdateInterface {

    companion object {
        const val IDPaymentType = "IDPaymentType"
        const val Name = "Name"
        const val Priority = "Priority"
        const val Flags = "Flags"
        const val IDCurrency = "IDCurrency"
        const val DueDays = "DueDays"
        const val Discount1 = "Discount1"
        const val InclVAT1 = "InclVAT1"
        const val Discount2 = "Discount2"
        const val InclVAT2 = "InclVAT2"
        const val Discount3 = "Discount3"
        const val InclVAT3 = "InclVAT3"
        const val Discount4 = "Discount4"
        const val InclVAT4 = "InclVAT4"
        const val Total1 = "Total1"
        const val Total2 = "Total2"
        const val Total3 = "Total3"
        const val Total4 = "Total4"
        const val AddDiscount = "AddDiscount"
        const val RoundParams = "RoundParams"
        const val RoundItemUnit = "RoundItemUnit"
        const val RoundItemBase = "RoundItemBase"
        const val RoundItemVAT = "RoundItemVAT"
        const val RoundSumBase = "RoundSumBase"
        const val RoundSumVAT = "RoundSumVAT"
        const val RoundSumTotal = "RoundSumTotal"

        /**
         * Each flag is a single letter looked for anywhere in the Flags string; for example Flags
         * "CE" makes isCash and isEet true and isFiscal false.
         */
        const val FLAG_CASH = "C"
        const val FLAG_EET = "E"
        const val FLAG_FISCAL = "F"
        const val byInvoice = "P"
        const val byCash = "H"

        /**
         * Builds an equality query on IDPaymentType and hands it to DaoRowid.getWhere. The result
         * is nullable, and what null or unmatched ids give is decided there.
         */
        fun forIdPaymentType(idPaymentType: String?): DaoPaymentType? =
                DaoRowid.getWhere(DaoPaymentType::class.java, "tblPaymentType", EntityQuery.builder(IDPaymentType), idPaymentType)
    }

    /**
     * Only the ID is a non-null string; every other column may be null and is read as such.
     */
    var mIDPaymentType by StringDelegate()
    var mName by StringNullDelegate()
    var mPriority by IntNullDelegate()
    var mFlags by StringNullDelegate()
    var mIDCurrency by StringNullDelegate()
    var mDueDays by IntNullDelegate()
    var mDiscount1 by DoubleNullDelegate()
    var mInclVAT1 by BooleanNullDelegate()
    var mDiscount2 by DoubleNullDelegate()
    var mInclVAT2 by BooleanNullDelegate()
    var mDiscount3 by DoubleNullDelegate()
    var mInclVAT3 by BooleanNullDelegate()
    var mDiscount4 by DoubleNullDelegate()
    var mInclVAT4 by BooleanNullDelegate()
    var mAddDiscount by BooleanNullDelegate()
    var mRoundParams by StringNullDelegate()
    /**
     * The rounding fields are declared val, so they can be read but not assigned through this
     * class, unlike the fields above.
     */
    val mRoundItemUnit by DoubleNullDelegate()
    val mRoundItemBase by DoubleNullDelegate()
    val mRoundItemVAT by DoubleNullDelegate()
    val mRoundSumBase by DoubleNullDelegate()
    val mRoundSumVAT by DoubleNullDelegate()
    val mRoundSumTotal by DoubleNullDelegate()

    /**
     * The toolbar shows the payment type ID as title and its name as subtitle.
     */
    override val title get() = mIDPaymentType
    override val subtitle get() = mName

    /**
     * A null Flags value returns false for every flag. The test is a substring match, so a
     * multi-letter argument matches only when those letters sit next to each other in that order.
     */
    internal fun hasFlag(flag: String): Boolean {
        val flags = mFlags
        return flags != null && flags.contains(flag)
    }

    fun isCash() = hasFlag(FLAG_CASH)

    fun isEet() = hasFlag(FLAG_EET)

    fun isFiscal() = hasFlag(FLAG_FISCAL)
    
}
