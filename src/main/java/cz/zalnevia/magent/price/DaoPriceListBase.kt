/*
 * Maps a row of tblPriceList to nullable, delegate-backed properties and offers a typed lookup by
 * price-list ID and one-character type code. Subclasses such as the discount DAO call
 * forIdPriceListIdType with their own class and enum value to load a row of their kind.
 */
package cz.zalnevia.magent.price

import android.content.ContentValues
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.sql.SQLiteDateTime

open class DaoPriceListBase(cv: ContentValues? = null) : DaoLiveData("tblPriceList", cv)  {

    var mIDType: String? by StringNullDelegate()
    var mIDPriceList: String? by StringNullDelegate()
    var mIDPriceListBase: String? by StringNullDelegate()
    var mCoefficient: Double? by DoubleNullDelegate()
    var mOffset: Double? by DoubleNullDelegate()
    var mIDCurrency: String? by StringNullDelegate()
    var mDateStart: SQLiteDateTime? by SQLiteDateTimeNullDelegate()
    var mDateEnd: SQLiteDateTime? by SQLiteDateTimeNullDelegate()
    var mName: String? by StringNullDelegate()
    var mComment: String? by StringNullDelegate()

    enum class ePriceListType(val value:Char) {
        PRICE_LIST('P'),
        DISCOUNT('D'),
        ACTION('A'),
        CLIENT_ACTION('U');

        companion object {
            private val types = values().associateBy { it.value }
            /**
             * Returns null unless the string is exactly one character, so "D" maps to DISCOUNT
             * while "DI" or an unknown letter gives null.
             */
            fun forId(type: String?): ePriceListType? = if(type == null || type.length != 1) null else types[type[0]]
        }
    }

    companion object {

        const val TypePriceList = "P"
        const val TypeDiscount = "D"
        const val TypeAction = "A"
        const val TypeUserAction = "U"

        const val IDType = "IDType"
        const val IDPriceList = "IDPriceList"
        const val ARGS_IDPriceList = "ARGS_" + IDPriceList
        const val IDPriceListBase = "IDPriceListBase"
        const val Coefficient = "Coefficient"
        const val Offset = "Offset"
        const val IDCurrency = "IDCurrency"
        const val DateStart = "DateStart"
        const val DateEnd = "DateEnd"
        const val Name = "Name"
        const val Comment = "Comment"

        /**
         * Matches IDPriceList and IDType against the two arguments in that order, passing the
         * enum's character as a string. A null ID skips the query and returns null, and the
         * unchecked cast lets the caller choose T.
         */
        internal fun <T: DaoPriceListBase> forIdPriceListIdType(cls: Class<out DaoPriceListBase>, idPriceList: String?, idType: ePriceListType): T? {
            return if(idPriceList != null) DaoRowid.getWhere<T>(
                cls as Class<T>,
                "tblPriceList",
                EntityQuery.builder(IDPriceList).and(IDType),
                idPriceList, idType.value.toString()
            )
            else null
        }
    }
}
