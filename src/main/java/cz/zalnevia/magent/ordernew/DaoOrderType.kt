package cz.zalnevia.magent.ordernew

import android.content.ContentValues
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.fragment.FragmentData

/**
 * An order type row of tblOrderType. Its Options string sets the cash and stock direction of
 * documents and holds the per-type behaviour flags read by the Boolean getters below.
 */
class DaoOrderType(cv: ContentValues? = null) : DaoLiveData(ENTITY, cv), FragmentData.ToolbarUpdateInterface {

    /**
     * The ordinals 0, 1 and 2 line up with SIGNATURE_NONE, SIGNATURE_OPTIONAL and
     * SIGNATURE_REQUIRED.
     */
    enum class eSignature {NONE, OPTIONAL, REQUIRED }

    var mIDOrderType        by StringNullDelegate()
    var mOptions            by StringNullDelegate()
    var mIDStock            by StringNullDelegate()
    var mIDPriceList        by StringNullDelegate()
    var mComment            by StringNullDelegate()
    /**
     * A plain field, unlike the delegated properties around it.
     */
    var mIDSupplier: String? = null
    var mIDDeliveryType     by StringNullDelegate()
    var mIDPaymentType      by StringNullDelegate()
    var mStockType          by StringNullDelegate()
    var mIDAddressType      by StringNullDelegate()
    var mIDClientType       by StringNullDelegate()
    var mIDClientCategory   by StringNullDelegate()
    var mRoundParams        by StringNullDelegate()
    var mRoundItemUnit      by DoubleNullDelegate()
    var mRoundItemBase      by DoubleNullDelegate()
    var mRoundItemVAT       by DoubleNullDelegate()
    var mRoundSumBase       by DoubleNullDelegate()
    var mRoundSumVAT        by DoubleNullDelegate()
    var mRoundSumTotal      by DoubleNullDelegate()

    /**
     * Shown in the toolbar as the order type id, with the comment as subtitle.
     */
    override val title: String? get() = mIDOrderType
    override val subtitle: String? get() = mComment

    val isReadOnly: Boolean
        get() = hasOption(READ_ONLY)

    val allowBlockedCustomers: Boolean
        get() = hasOption(ALLOW_BLOCKED_CUSTOMERS)

    val allowBlockedCustomersOnly: Boolean
        get() = hasOption(ALLOW_BLOCKED_CUSTOMERS_ONLY)

    val disablePaymentChange: Boolean
        get() = hasOption(DISABLE_PAYMENT_CHANGE)

    val priceFromDelivered: Boolean
        get() = hasOption(PRICE_FROM_DELIVERED)

    val orderPcsEqualsDelivered: Boolean
        get() = hasOption(ORDER_PCS_EQUALS_DELIVERED)

    val printNoPrice: Boolean
        get() = hasOption(PRINT_NO_PRICE)

    val printNoVAT: Boolean
        get() = hasOption(PRINT_NO_VAT)

    val allowAction: Boolean
        get() = hasOption(ALLOW_ACTIONS)

    val noCashDocument: Boolean
        get() = hasOption(NO_CASH_DOCUMENT)

    val dueDateFromDelivery: Boolean
        get() = hasOption(DUE_DATE_FROM_DELIVERY)

    val allowPriceChange: Boolean
        get() = hasOption(ALLOW_PRICE_CHANGE)

    val isCompensation: Boolean
        get() = hasOption(COMPENSATION)

    /**
     * Also on when the global form setting is on, even if the letter is absent.
     */
    val disablePriceListChange: Boolean
        get() = hasOption(DISABLE_PRICE_LIST_CHANGE, "Forms\\form_order_detail\\DisablePriceChange")

    val disableDiscountChange: Boolean
        get() = hasOption(DISABLE_DISCOUNT_CHANGE, "Forms\\form_order_detail\\DisableDiscountChange")

    val disableZeroPrice: Boolean
        get() = hasOption(DISABLE_ZERO_PRICE, "Forms\\form_order_detail\\DisableZeroPrice")

    val disableDistributionChange: Boolean
        get() = hasOption(DISABLE_DISTRIBUTION_CHANGE)

    val noDistributionFee: Boolean
        get() = hasOption(NO_DISTIBUTION_FEE)

    val disableGlobalDiscount: Boolean
        get() = hasOption(DISABLE_GLOBAL_DISCOUNT)

    val disableDeliveryChange: Boolean
        get() = hasOption(DISABLE_DELIVERY_CHANGE)

    val removeEmptyStock: Boolean
        get() = hasOption(REMOVE_EMPTY_STOCK_DETAIL)

    val allowNegativeStock: Boolean
        get() = hasOption(ALLOW_NEGATIVE_STOCK)

    val checkStockLimit: Boolean
        get() = hasOption(CHECK_STOCK_LIMIT)

    val allowProductBeforeStart: Boolean
        get() = hasOption(ALLOW_PRODUCT_BEFORE_START)

    val allowProductAfterEnd: Boolean
        get() = hasOption(ALLOW_PRODUCT_AFTER_END)

    val productFilterCategory: Boolean
        get() = hasOption(PRODUCT_FILTER_CATEGORY)

    val productFilterProduct: Boolean
        get() = hasOption(PRODUCT_FILTER_PRODUCT)

    /**
     * True only when neither 'B' nor 'O' is set; the letter PRODUCT_FILTER_ALL is never checked.
     */
    val productFilterAll: Boolean
        get() = !hasOption(PRODUCT_FILTER_CATEGORY) && !hasOption(PRODUCT_FILTER_PRODUCT)

    val productFilterNoServices: Boolean
        get() = hasOption(PRODUCT_FILTER_NO_SERVICES)

    val isNotVATDocument: Boolean
        get() = hasOption(NO_VAT_DOCUMENT)

    val disablePrintSendVATDocument: Boolean
        get() = hasOption(DISABLE_PRINT_SEND_VAT_DOCUMENT)

    val isVATRepairDocument: Boolean
        get() = hasOption(VAT_REPAIR_DOCUMENT)

    val transferToStockIn: Boolean
        get() = hasOption(TRANSFER_TO_STOCKIN)

    val transferToStockMove: Boolean
        get() = hasOption(TRANSFER_TO_STOCKMOVE)

    val transferToProposal: Boolean
        get() = hasOption(TRANSFER_TO_PROPOSAL)

    val excludeFromReports: Boolean
        get() = hasOption(EXCLUDE_FROM_REPORTS)

    val printEmptyDetail: Boolean
        get() = hasOption(PRINT_EMPTY_DETAIL)

    val roundTopDown: Boolean
        get() = hasOption(ROUND_TOP_DOWN)

    val cashOperationType: eCashOperation
        get() {
            // A missing first character or an unknown letter falls back to NONE.
            return if (mOptions?.length ?: 0 >= 1) {
                eCashOperation.forId(mOptions!![0])
                    ?: eCashOperation.NONE
            } else eCashOperation.NONE
        }

    /**
     * Cancelling reverses the cash direction (IN becomes OUT and OUT becomes IN); NONE stays NONE.
     */
    fun cashOperationFor(fCancel: Boolean): eCashOperation = when (cashOperationType) {
        eCashOperation.IN -> if (fCancel) eCashOperation.OUT else eCashOperation.IN
        eCashOperation.OUT -> if (fCancel) eCashOperation.IN else eCashOperation.OUT
        eCashOperation.NONE -> eCashOperation.NONE
    }

    val stockOperationType: eStockOperation
        get() {
            // Needs at least two characters; a missing or unknown second character falls back to
            // NONE.
            return if (mOptions?.length ?: 0 >= 2) {
                eStockOperation.forId(mOptions!![1])
                    ?: eStockOperation.NONE
            } else eStockOperation.NONE
        }

    /**
     * Cancelling swaps each direction with its counterpart (OUT/IN, COMMISION/COMMISION_BACK).
     * NONE and INVENTORY are returned unchanged.
     */
    fun stockOperationFor(fCancel: Boolean): eStockOperation = when (stockOperationType) {
        eStockOperation.OUT -> if (fCancel) eStockOperation.IN else eStockOperation.OUT
        eStockOperation.IN -> if (fCancel) eStockOperation.OUT else eStockOperation.IN
        eStockOperation.COMMISION -> if (fCancel) eStockOperation.COMMISION_BACK else eStockOperation.COMMISION
        eStockOperation.COMMISION_BACK -> if (fCancel) eStockOperation.COMMISION else eStockOperation.COMMISION_BACK
        eStockOperation.NONE -> eStockOperation.NONE
        eStockOperation.INVENTORY -> eStockOperation.INVENTORY
    }

    /**
     * Options is read by position: character 0 is the cash operation, character 1 the stock
     * operation, and every character from index 2 on is a single-letter flag. Flags are searched
     * only from index 2, so a letter in the first two positions never counts as a flag. A string
     * of length 2 or less, or null, has no flags. For example, "IOJD" gives cash IN, stock OUT and
     * flags 'J' and 'D'.
     */
    internal fun hasOption(option: Char): Boolean =
        (mOptions?.length ?: 0) > 2 && mOptions!!.substring(2).contains(option)

    /**
     * Global setting fallback: the flag is on if either the order type has the letter or the named
     * setting is true. A true setting cannot be turned off for one order type.
     */
    internal fun hasOption(option: Char, setting: String): Boolean =
        hasOption(option) || cz.zalnevia.magent.data.Options.getBoolean(setting)

    enum class eCashOperation(val value: Char) {
        NONE('N'), IN('I'), OUT('O');

        companion object {
            /**
             * Maps each option character to its constant; forId returns null for any other
             * character.
             */
            private val types = values().associateBy { it.value }
            fun forId(id: Char) = types[id]
        }
    }

    enum class eStockOperation(val value: Char) {
        NONE('N'), OUT('O'), IN('I'), COMMISION('M'), COMMISION_BACK('F'), INVENTORY('V');

        companion object {
            private val types = values().associateBy { it.value }
            fun forId(id: Char) = types[id]
        }
    }

    companion object {
        @JvmField val ENTITY: String = "tblOrderType"

        @JvmField val IDOrderType: String = "IDOrderType"
        @JvmField val IDStock: String = "IDStock"
        @JvmField val IDPriceList: String = "IDPriceList"
        @JvmField val IDDeliveryType: String = "IDDeliveryType"
        @JvmField val IDPaymentType: String = "IDPaymentType"
        @JvmField val StockType: String = "StockType"
        @JvmField val IDAddressType: String = "IDAddressType"
        @JvmField val IDClientType: String = "IDClientType"
        @JvmField val IDClientCategory: String = "IDClientCategory"
        @JvmField val Options: String = "Options"
        @JvmField val Comment: String = "Comment"
        @JvmField val RoundParams: String = "RoundParams"
        @JvmField val RoundItemUnit: String = "RoundItemUnit"
        @JvmField val RoundItemBase: String = "RoundItemBase"
        @JvmField val RoundItemVAT: String = "RoundItemVAT"
        @JvmField val RoundSumBase: String = "RoundSumBase"
        @JvmField val RoundSumVAT: String = "RoundSumVAT"
        @JvmField val RoundSumTotal: String = "RoundSumTotal"

        // Options
        @JvmField val SIGNATURE_NONE: Int = 0
        @JvmField val SIGNATURE_OPTIONAL: Int = 1
        @JvmField val SIGNATURE_REQUIRED: Int = 2

        /**
         * Flag letters are case-sensitive: 'D' and 'd', 's' and 'S' are different flags.
         */
        @JvmField val READ_ONLY: Char = 'J' // Documents cannot be edited
        @JvmField val ALLOW_ACTIONS: Char = 'A' // Allows entering of a new product in to the order
        @JvmField val DISABLE_GLOBAL_DISCOUNT: Char = 'D' // Disables setting a global discount
        @JvmField val DISABLE_DISCOUNT_CHANGE: Char = 's' // Disables manual changing of the discount (affects the price as well)
        @JvmField val DISABLE_ZERO_PRICE: Char = 'z' // Show warning if order is created with zero price
        @JvmField val DISABLE_PAYMENT_CHANGE: Char = 'p' // Disables manual changing of the payment type
        @JvmField val DISABLE_PRICE_LIST_CHANGE: Char = 'l' // Do not allow changing PriceList
        @JvmField val ALLOW_BLOCKED_CUSTOMERS: Char = 'F' // Allows using blocked customers or prospects
        @JvmField val ALLOW_BLOCKED_CUSTOMERS_ONLY: Char = 'f' // Allows only blocked customers or prospects
        /**
         * Same letter as DISABLE_GLOBAL_DISCOUNT, so priceFromDelivered and disableGlobalDiscount
         * always return the same value.
         */
        @JvmField val PRICE_FROM_DELIVERED: Char = 'D' // Creates an order using the product prices from delivery
        @JvmField val ORDER_PCS_EQUALS_DELIVERED: Char = 'E' // !In delivery mode! Creates the same amount of ordered products as in delivered products
        @JvmField val PRINT_NO_PRICE: Char = 'X' // Prints out no prices on the form
        @JvmField val PRINT_NO_VAT: Char = 'V' // Prints out no VAT on the form
        @JvmField val TRANSFER_TO_STOCKIN: Char = 'S' // Transfer to stock in
        /**
         * Same letter as TRANSFER_TO_STOCKIN, so isCompensation and transferToStockIn always
         * agree.
         */
        @JvmField val COMPENSATION: Char = 'S' // Compensation order
        @JvmField val TRANSFER_TO_PROPOSAL: Char = 'P' // Transfer to proposal
        @JvmField val CHECK_STOCK_LIMIT: Char = 'M' // Check if the stock limit was not exceeded
        @JvmField val ALLOW_NEGATIVE_STOCK: Char = 'R' // Allows creating a new document, even though the stock might go negative
        @JvmField val NO_CASH_DOCUMENT: Char = 'H' // Does not print receipt for cash operation
        @JvmField val DUE_DATE_FROM_DELIVERY: Char = 'T' // Sets due date corrosponding to delivery date
        @JvmField val ALLOW_PRICE_CHANGE: Char = 'Q' // Allows changing of manually entered prices (Option 'Action' must be enabled)
        @JvmField val REMOVE_EMPTY_STOCK_DETAIL: Char = 'Z' // Skip empty detail lines when saving document
        @JvmField val DISABLE_DELIVERY_CHANGE: Char = 'd' // Disable manual changing of the delivery type
        @JvmField val TRANSFER_TO_STOCKMOVE: Char = 'K' // Transfer to stockmove
        @JvmField val ALLOW_PRODUCT_BEFORE_START: Char = 'v' // Allows entering product which not started
        @JvmField val ALLOW_PRODUCT_AFTER_END: Char = 'u' // Allows entering product which stopped
        @JvmField val PRODUCT_FILTER_CATEGORY: Char = 'B' // Force filtering product by category
        @JvmField val PRODUCT_FILTER_PRODUCT: Char = 'O' // Force showing only definites products
        /**
         * Listed for completeness only; no getter reads it.
         */
        @JvmField val PRODUCT_FILTER_ALL: Char = 'G' // Default state (not needed)
        @JvmField val PRODUCT_FILTER_NO_SERVICES: Char = 'C' // Do not show products with ExclSale=2 (e.g. services)
        /**
         * Same letter as DISABLE_DISCOUNT_CHANGE; the 'Forms' setting used by
         * disableDiscountChange does not affect this flag.
         */
        @JvmField val DISABLE_DISTRIBUTION_CHANGE: Char = 's' // Disables manual changing of the product distribution
        @JvmField val NO_DISTIBUTION_FEE: Char = 't' // Unchecks distribution fee
        @JvmField val NO_VAT_DOCUMENT: Char = 'N' // Document will not be printed/emailed as tax document
        @JvmField val DISABLE_PRINT_SEND_VAT_DOCUMENT: Char = 'W' // Do not allow Print/Send Tax document when saving
        @JvmField val VAT_REPAIR_DOCUMENT: Char = 'L' // Document may be edited only if DanRepair is set for customer
        @JvmField val EXCLUDE_FROM_REPORTS: Char = 'Y' // Document will be skipped when building data for reports
        @JvmField val PRINT_EMPTY_DETAIL: Char = 'I' // Empty details will be printed
        @JvmField val ROUND_TOP_DOWN: Char = 'r' // Use top down rounding for document

        /**
         * Looks up the order type whose IDOrderType column equals the given id.
         */
        fun forIdOrderType(idOrderType: String?) = DaoRowid.getWhere(
            DaoOrderType::class.java, ENTITY,
            EntityQuery.builder(IDOrderType), idOrderType
        )
    }
}
