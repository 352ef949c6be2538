/*
 * Maps rows of the tblOrderType table onto an order-type object whose typed properties are backed
 * by column delegates from DaoLiveData. The companion looks up one order type for a user id,
 * falling back to rows whose AID is '*'. It also builds the list of order-type ids a client may
 * choose, filtering by address type, client type, user and the read-only flag. The Options string
 * packs a cash operation code in its first character, a stock operation code in its second, and
 * single-letter flags from the third on; the boolean properties decode it through hasOption. Some
 * flags can also be switched on by a boolean setting, and one property reads a string setting
 * instead of Options.
 */
package cz.zalnevia.magent.order

import android.content.ContentValues

import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.extensions.StringBuilder256
import cz.zalnevia.magent.fragment.FragmentData

/**
 * Row of tblOrderType; the optional ContentValues is passed to DaoLiveData together with the table
 * name, and title and subtitle feed the fragment toolbar.
 */
class DaoOrderType(cv : ContentValues? = null) : DaoLiveData("tblOrderType",cv), FragmentData.ToolbarUpdateInterface {
    companion object {
        /**
         * Matches the order type by id for either the given AID or the wildcard '*'. Sorting AID
         * descending puts a specific AID ahead of '*' whenever its first character has a higher
         * code than '*', which holds for letters and digits, so a user-specific row is listed
         * first; which row is returned is decided by DaoRowid.getWhere.
         */
        fun forIdOrderType(aid:String, idOrderType:String?) : DaoOrderType? {
            return DaoRowid.getWhere(DaoOrderType::class.java,"tblOrderType","IDOrderType=? and (AID=? or AID='*') order by AID desc",*arrayOf(idOrderType,aid))
        }
        /**
         * A null id is rejected without querying; otherwise the id must appear in the same list
         * the client would be offered, so a read-only type, or one bound to another address type,
         * client type or user, fails.
         */
        fun isValidOrderTypeFor(daoClient: DaoClient?, idOrderType:String?) : Boolean {
            if (idOrderType == null) {
                return false
            }
            val orderTypes = DaoOrderType.orderTypeListFor(daoClient)
            return orderTypes.contains(idOrderType)
        }
        /**
         * A null client leaves both type filters off, so only the read-only and user clauses
         * apply.
         */
        fun orderTypeListFor(daoClient: DaoClient?) : ArrayList<String> {

            val addressType = daoClient?.mAddressType
            val clientType = daoClient?.mType

            // Clauses are appended without spaces, giving e.g. "(Options not like
            // '%J%')and(IDClientType is null or IDClientType='B')"; the parentheses keep this
            // valid SQL. The LIKE test scans the whole Options string, not only the flag part from
            // index 2.
            val where = StringBuilder256("(Options not like '%J%')")
            // Single quotes are doubled to keep the value inside the SQL literal, so O'Hara
            // becomes 'O''Hara'. A row whose column is null matches every address type.
            if (addressType != null)
                where.append("and(IDAddressType is null or IDAddressType='${addressType.replace("'", "''")}')")
            if (clientType != null)
                where.append("and(IDClientType is null or IDClientType='${clientType.replace("'", "''")}')")
            where.append("and(AID='${Db.uid}' or AID='*')")

            // The last clause keeps rows for the current Db.uid or the wildcard '*'; distinct
            // collapses an id present in both kinds of row, and the list comes back sorted by id.
            return EntityQuery.from("tblOrderType").distinct()
                .where(where.toString())
                .orderBy("IDOrderType")
                .selectStringList("IDOrderType")
        }

        // TYPEBASED CONSTANTS
        const val IDOrderType                 = "IDOrderType"
        /**
         * Column names of tblOrderType, matching the delegated m-properties below.
         */
        const val Options                     = "Options"
        const val IDStock                     = "IDStock"
        const val IDPriceList                 = "IDPriceList"
        const val Comment                     = "Comment"
        const val IDDeliveryType              = "IDDeliveryType"
        const val IDPaymentType               = "IDPaymentType"
        const val StockType                   = "StockType"
        const val Signature                   = "Signature"
        const val IDSupplier                  = "IDSupplier"
        const val IDAddressType               = "IDAddressType"
        const val IDClientType                = "IDClientType"
        const val IDClientCategory            = "IDClientCategory"
        const val TotalMin                    = "TotalMin"
        const val TotalMinInclVAT             = "TotalMinInclVAT"
        const val TotalMinAction              = "TotalMinAction"
        const val TotalMax                    = "TotalMax"
        const val TotalMaxInclVAT             = "TotalMaxInclVAT"
        const val TotalMaxAction              = "TotalMaxAction"
        const val RoundParams                 = "RoundParams"
        const val RoundItemUnit               = "RoundItemUnit"
        const val RoundItemBase               = "RoundItemBase"
        const val RoundItemVAT                = "RoundItemVAT"
        const val RoundSumBase                = "RoundSumBase"
        const val RoundSumVAT                 = "RoundSumVAT"
        const val RoundSumTotal               = "RoundSumTotal"

        // SIGNATURE VALUES
        const val SIGNATURE_NONE                      = 0
        /**
         * Values stored in the Signature column and read through mSignature.
         */
        const val SIGNATURE_OPTIONAL                  = 1
        const val SIGNATURE_REQUIRED                  = 2

        // OPTION FLAGS (searched in Options from index 2 on)
        const val NO_CASH_DOCUMENT                    = 'H' // no cash document
        /**
         * Flag letters are case-sensitive and are matched only from index 2 of Options, after the
         * two operation codes.
         */
        const val PRINT_NO_PRICE                      = 'X' // don't print prices
        const val PRINT_NO_VAT                        = 'V' // don't print VAT
        const val READ_ONLY                           = 'J' // read-only, excluded from order type lists
        const val ALLOW_BLOCKED_CUSTOMERS             = 'F' // allow for blocked customers
        const val ALLOW_BLOCKED_CUSTOMERS_ONLY        = 'f' // allow just for blocked customers
        const val ALLOW_ACTIONS                       = 'A' // enabled actions
        const val DISABLE_DISCOUNT_CHANGE             = 's' // discount changes disabled in detail
        const val DISABLE_DISTRIBUTION_CHANGE         = 's' // distribution changes disabled
        const val NO_DISTIBUTION_FEE                  = 't' // no distribution fee
        const val DISABLE_GLOBAL_DISCOUNT             = 'D' // disable global discount
        //
        const val PRODUCT_FILTER_PRODUCT              = 'O' // order by product
        const val PRODUCT_FILTER_CATEGORY             = 'B' // order by category
        const val PRODUCT_FILTER_ALL                  = 'G' // order by all
        const val TRANSFER_TO_STOCKIN                 = 'S' // transfer to stockin
        const val TRANSFER_TO_STOCKMOVE               = 'K' // transfer to stockmove
        const val TRANSFER_TO_PROPOSAL                = 'P' // transfer to proposal
        const val ALLOW_PRICE_CHANGE                  = 'Q' // allow price changes
        const val COMPENSATION                        = 'S' // document with all products to zero quantity
        const val DISABLE_PRICE_LIST_CHANGE           = 'l' // disable price list change in order detail
        const val DISABLE_DELIVERY_CHANGE             = 'd' // disable delivery type and date change in order detail
        const val DISABLE_ZERO_PRICE                  = 'z' // disable zero price change in order detail
        const val DISABLE_PAYMENT_CHANGE              = 'p' // lock payment

        const val VAT_REPAIR_DOCUMENT                 = 'L' // doc for VAT back
        const val EXCLUDE_FROM_REPORTS                = 'Y' // create doc, but don't consider for reports

        const val PRICE_FROM_DELIVERED                = 'D' // price from delivered
        const val DUE_DATE_FROM_DELIVERY              = 'T' // due date from delivery
        const val NO_VAT_DOCUMENT                     = 'N' // non-vat-doc
        const val DISABLE_PRINT_SEND_VAT_DOCUMENT     = 'W' // disable printing and sending of VAT document
        const val ALLOW_PRODUCT_BEFORE_START          = 'v' // products before promo  start can be selected
        const val ALLOW_PRODUCT_AFTER_END             = 'u' // products after promo  end can be selected
        const val REMOVE_EMPTY_STOCK_DETAIL           = 'Z' // remove empty stock detail
        const val PRODUCT_FILTER_NO_SERVICES          = 'C' // exclude service products
        const val ALLOW_NEGATIVE_STOCK                = 'R' // allow negative stock
        const val ALLOW_NEGATIVE_PCS                  = 'I' // negative quantity allowed in order detail
        const val CHECK_STOCK_LIMIT                   = 'M' // apply limit on quantity in detail

        const val ROUND_TOP_DOWN                      = 'r' // round top-down

        const val ORDER_PCS_EQUALS_DELIVERED          = 'E' // ordered quantity equals delivered
    }

    // SPECIFICAL CONSTANTS

    enum class eSignature {NONE,OPTIONAL,REQUIRED}

    // PROPS
    val name              get() = mIDOrderType
    /**
     * title and subtitle implement the toolbar interface, showing the order-type id and its
     * comment.
     */
    override val title    get() = mIDOrderType
    override val subtitle get() = mComment

    /**
     * Each property is backed by a nullable delegate from the base class, so an absent column
     * value reads as null.
     */
    var mIDOrderType  by StringNullDelegate()
    var mOptions      by StringNullDelegate()
    var mIDStock      by StringNullDelegate()
    var mIDPriceList  by StringNullDelegate()
    var mComment      by StringNullDelegate()
    var mIDDeliveryType by StringNullDelegate()
    var mIDPaymentType by StringNullDelegate()
    var mStockType    by StringNullDelegate()
    var mSignature    by IntNullDelegate()
    var mIDSupplier   by StringNullDelegate()
    var mIDAddressType by StringNullDelegate()

    var mIDClientType by StringNullDelegate()
    var mIDClientCategory by StringNullDelegate()
    var mTotalMin     by DoubleNullDelegate()
    var mTotalMinInclVAT  by BooleanNullDelegate()
    var mTotalMinAction   by StringNullDelegate()
    var mTotalMax         by DoubleNullDelegate()
    var mTotalMaxInclVAT  by BooleanNullDelegate()
    var mTotalMaxAction   by StringNullDelegate()

    var mRoundParams     by StringNullDelegate()
    var mRoundItemUnit   by DoubleNullDelegate()
    var mRoundItemBase   by DoubleNullDelegate()
    var mRoundItemVAT    by DoubleNullDelegate()
    var mRoundSumBase    by DoubleNullDelegate()
    var mRoundSumVAT     by DoubleNullDelegate()
    var mRoundSumTotal   by DoubleNullDelegate()

    // METHODS

    val isReadOnly                 get() = hasOption(READ_ONLY)
    val allowBlockedCustomers      get() = hasOption(ALLOW_BLOCKED_CUSTOMERS)
    val allowBlockedCustomersOnly  get() = hasOption(ALLOW_BLOCKED_CUSTOMERS_ONLY)
    val disablePaymentChange       get() = hasOption(DISABLE_PAYMENT_CHANGE)
    val priceFromDelivered         get() = hasOption(PRICE_FROM_DELIVERED)
    val orderPcsEqualsDelivered    get() = hasOption(ORDER_PCS_EQUALS_DELIVERED)
    val printNoPrice               get() = hasOption(PRINT_NO_PRICE)
    val printNoVAT                 get() = hasOption(PRINT_NO_VAT)
    val allowAction                get() = hasOption(ALLOW_ACTIONS)
    val noCashDocument             get() = hasOption(NO_CASH_DOCUMENT)
    val dueDateFromDelivery        get() = hasOption(DUE_DATE_FROM_DELIVERY)
    val allowPriceChange           get() = hasOption(ALLOW_PRICE_CHANGE)
    val isCompensation             get() = hasOption(COMPENSATION)
    /**
     * Tests the stock operation as stored in Options, without the cancel reversal, so both
     * COMMISION and COMMISION_BACK count.
     */
    val isCommission               get() = stockOperationType in setOf(eStockOperation.COMMISION, eStockOperation.COMMISION_BACK)
    /**
     * These three also turn on when the named boolean setting is set, even if the letter is
     * missing from Options.
     */
    val disablePriceListChange     get() = hasOption(DISABLE_PRICE_LIST_CHANGE, "Forms\\form_order_detail\\DisablePriceChange")
    val disableDiscountChange      get() = hasOption(DISABLE_DISCOUNT_CHANGE, "Forms\\form_order_detail\\DisableDiscountChange")
    val disableZeroPrice           get() = hasOption(DISABLE_ZERO_PRICE, "Forms\\form_order_detail\\DisableZeroPrice")
    val disableDistributionChange  get() = hasOption(DISABLE_DISTRIBUTION_CHANGE)
    val noDistributionFee          get() = hasOption(NO_DISTIBUTION_FEE)
    val disableGlobalDiscount      get() = hasOption(DISABLE_GLOBAL_DISCOUNT)
    val disableDeliveryChange      get() = hasOption(DISABLE_DELIVERY_CHANGE)
    val removeEmptyStock           get() = hasOption(REMOVE_EMPTY_STOCK_DETAIL)
    val allowNegativeStock         get() = hasOption(ALLOW_NEGATIVE_STOCK)
    val allowNegativePcs           get() = hasOption(ALLOW_NEGATIVE_PCS)
    /**
     * The ordered-equals-delivered flag 'E' also enables the stock limit check, so either letter
     * is enough.
     */
    val checkStockLimit            get() = hasOption(CHECK_STOCK_LIMIT) || hasOption(ORDER_PCS_EQUALS_DELIVERED)
    val allowProductBeforeStart    get() = hasOption(ALLOW_PRODUCT_BEFORE_START)
    val allowProductAfterEnd       get() = hasOption(ALLOW_PRODUCT_AFTER_END)
    val productFilterCategory      get() = hasOption(PRODUCT_FILTER_CATEGORY)
    val productFilterProduct       get() = hasOption(PRODUCT_FILTER_PRODUCT)
    /**
     * True when neither 'B' nor 'O' is present; the 'G' letter itself is not consulted.
     */
    val productFilterAll           get() = !productFilterCategory && !productFilterProduct
    val productFilterNoServices    get() = hasOption(PRODUCT_FILTER_NO_SERVICES)
    val isNotVATDocument           get() = hasOption(NO_VAT_DOCUMENT)
    val disablePrintSendVATDocument get() = hasOption(DISABLE_PRINT_SEND_VAT_DOCUMENT)
    val isVATRepairDocument        get() = hasOption(VAT_REPAIR_DOCUMENT)
    val transferToStockIn          get() = hasOption(TRANSFER_TO_STOCKIN)
    val transferToStockMove        get() = hasOption(TRANSFER_TO_STOCKMOVE)
    val transferToProposal         get() = hasOption(TRANSFER_TO_PROPOSAL)
    val excludeFromReports         get() = hasOption(EXCLUDE_FROM_REPORTS)
    val roundTopDown               get() = hasOption(ROUND_TOP_DOWN)
    /**
     * Reads the DocCloseValid string setting rather than Options, and is true when that value
     * contains an upper-case E.
     */
    val shouldHaveValidEmailOnClose get() = hasSetting('E', "DocCloseValid")

    // TYPED PROPS
    // Options[0] holds the cash operation, Options[1] the stock operation

    enum class eCashOperation(val value: Char) {
        // Each cash operation is stored as one letter in Options[0].
        NONE('N'), IN('I'), OUT('O');
        companion object {
            /**
             * Lookup map from letter to constant; forId returns null for a letter not listed.
             */
            private val types = enumValues<eCashOperation>().associate { it.value to it }
            infix fun forId(id: Char) = types[id]
        }
    }
    /**
     * A null or empty Options, or an unknown first letter, yields NONE; e.g. Options "OV" gives
     * OUT.
     */
    val cashOperationType get()     = if ((mOptions?.length ?: 0) >= 1)             (eCashOperation forId mOptions!![0]) ?: eCashOperation.NONE else eCashOperation.NONE
    /**
     * A cancellation reverses the money direction: IN becomes OUT and OUT becomes IN, while NONE
     * stays NONE.
     */
    fun cashOperationFor(fCancel:Boolean) : eCashOperation =
        when (cashOperationType) {
            eCashOperation.IN -> if (fCancel) eCashOperation.OUT else eCashOperation.IN
            eCashOperation.OUT -> if (fCancel) eCashOperation.IN else eCashOperation.OUT
            eCashOperation.NONE -> eCashOperation.NONE
        }

    enum class eStockOperation(val value: Char) {
        /**
         * Letters stored in Options[1] for the stock operation.
         */
        NONE('N'), OUT('O'), IN('I'), COMMISION('M'), COMMISION_BACK('F'), INVENTORY('V');
        companion object {
            private val types = enumValues<eStockOperation>().associate { it.value to it }
            infix fun forId(id: Char) = types[id]
        }
    }
    /**
     * Needs at least two characters; with Options "NI" the result is IN, with "N" alone it is
     * NONE, and an unknown second letter also gives NONE.
     */
    val stockOperationType get()    = if ((mOptions?.length ?: 0) >= 2)             (eStockOperation forId mOptions!![1]) ?: eStockOperation.NONE else eStockOperation.NONE
    /**
     * Cancelling swaps each direction with its opposite, OUT with IN and COMMISION with
     * COMMISION_BACK; NONE and INVENTORY have no opposite and stay unchanged.
     */
    fun stockOperationFor(fCancel:Boolean) : eStockOperation =
        when (stockOperationType) {
            eStockOperation.COMMISION -> if (fCancel) eStockOperation.COMMISION_BACK else eStockOperation.COMMISION
            eStockOperation.COMMISION_BACK -> if (fCancel) eStockOperation.COMMISION else eStockOperation.COMMISION_BACK
            eStockOperation.OUT -> if (fCancel) eStockOperation.IN else eStockOperation.OUT
            eStockOperation.IN -> if (fCancel) eStockOperation.OUT else eStockOperation.IN
            eStockOperation.NONE -> eStockOperation.NONE
            eStockOperation.INVENTORY -> eStockOperation.INVENTORY
        }

    /**
     * Flags start after the two operation codes, so Options must be longer than two characters;
     * with "IO" no flag is set, and with "IOXJ" both PRINT_NO_PRICE and READ_ONLY hold. The
     * operation letters at index 0 and 1 are never read as flags.
     */
    internal fun hasOption(option:Char) : Boolean {
        return (mOptions?.length ?: 0) > 2 && mOptions!!.substring(2).contains(option)
    }

    /**
     * Same test as the single-argument hasOption, OR-ed with the boolean setting, so the setting
     * can enable a flag but never clear one set in Options.
     */
    internal fun hasOption(option:Char, setting: String) : Boolean {
        return ((mOptions?.length ?: 0) > 2 && mOptions!!.substring(2).contains(option)) || Settings.getBoolean(setting)
    }
    /**
     * Searches the option letter in the string setting's value; this row's Options plays no part.
     */
    internal fun hasSetting(option:Char, setting: String) : Boolean {
        return Settings.getStringNotNull(setting).contains(option)
    }
}
