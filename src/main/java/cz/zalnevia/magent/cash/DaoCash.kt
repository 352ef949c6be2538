/*
 * Represents one cash box row in tblCash and keeps its running credit. createNewCashDocFor turns
 * an order into a cash detail document, with a type and I/O flag that follow the order type's cash
 * operation. validateBalance checks in advance whether the credit would stay non-negative. add
 * then applies the detail's amount to mCredit and writes the resulting balance onto that detail.
 * The companion creates new cash rows with generated IDs, looks rows up by rowid, ID or currency,
 * and zeroes balances in bulk.
 */
package cz.zalnevia.magent.cash

import android.content.ContentValues
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.App
import cz.zalnevia.magent.cash.DaoCashDetail.Companion.eCashType
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.data.DaoBase
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.data.IDGenerator
import cz.zalnevia.magent.extensions.round8
import cz.zalnevia.magent.order.DaoOrder
import cz.zalnevia.magent.order.DaoOrderType

class DaoCash(cv: ContentValues? = null) : DaoLiveData("tblCash", cv) {
    var mIDCash by DaoBase.StringDelegate()
    var mCredit by DaoBase.DoubleDelegate()
    var mIDCurrency by DaoBase.StringNullDelegate()
    var mName by DaoBase.StringNullDelegate()

    /**
     * Zeroes the credit and writes the row back through replace, so the change is persisted at
     * once.
     */
    fun clearCash() {
        mCredit = 0.0
        replace()
    }

    @Throws(MAgentException::class)
    fun createNewCashDocFor(daoOrder: DaoOrder, fCancel: Boolean): DaoCashDetail {
        val operation = daoOrder.getOrderTypeOrThrow().cashOperationFor(fCancel)
        val type = when (operation) {
            DaoOrderType.eCashOperation.IN -> eCashType.BI
            DaoOrderType.eCashOperation.OUT -> eCashType.RF
            DaoOrderType.eCashOperation.NONE -> throw MAgentException(
                "DaoCash",
                "createNewDetail for DaoOrderType.CashOperation.NONE"
            )
        }
        return DaoCashDetail.createNewFor(mIDCash).apply {
            mReference = daoOrder.mIDOrder
            mIDClient = daoOrder.mIDClient
            mIDPaymentType = daoOrder.mIDPaymentType
            mIO = if (operation == DaoOrderType.eCashOperation.IN) "I" else "O"
            mAmount = daoOrder.totalWithVat
            mType = type.text
        }
    }

    /**
     * The amount is added when exactly one of forCancel and fIncome is true, and subtracted
     * otherwise. For example, a credit of 100 and an expense of 150 gives -50, so the result is
     * false.
     */
    fun validateBalance(forCancel: Boolean, fIncome: Boolean, amount: Double): Boolean {
        var balance = mCredit
        balance += if (forCancel xor fIncome) amount else -amount
        return balance >= 0.0
    }

    /**
     * Returns the new credit and also stores it as the detail's balance. For example, a credit of
     * 10 and a non-cancelled expense of 3 gives 7.
     */
    fun add(detail: DaoCashDetail): Double {
        var amount = detail.mAmount
        // income raises the credit, expense lowers it; a cancelled detail reverses the sign
        if (!(detail.isIncome xor detail.isCancelled))
            amount = -amount
        return (mCredit + amount).round8.also {
            detail.mBalance = it
            mCredit = it
        }
    }

    companion object {
        const val DEFAULT_CASH_TEMPLATE = "CA#R2#J3"
        const val IDCash = "IDCash"
        const val IDCurrency = "IDCurrency"
        const val Name = "Name"
        const val Comment = "Comment"
        const val Credit = "Credit"
        const val ARGS_IDCurrency = "ARGS_IDCurrency"
        const val ARGS_IDCash = "ARGS_IDCash"

        /**
         * The name falls back to the current user's name, and the new row is persisted by replace
         * before it is returned.
         */
        fun createFor(
            idCurrency: String,
            name: String? = null,
            idTemplate: String = DEFAULT_CASH_TEMPLATE
        ): DaoCash {
            val idCash = IDGenerator.getNewID("tblCash", "IDCash", idTemplate, null)
            return DaoCash().also { obj: DaoCash ->
                obj.mIDCash = idCash
                obj.mCredit = 0.0
                obj.mIDCurrency = idCurrency
                obj.mName = name ?: App.daoUser?.mName
            }.also {
                it.replace()
            }
        }

        fun forSqlid(sqlid: Long): DaoCash? {
            return DaoRowid.forSqlid(DaoCash::class.java, sqlid)
        }

        fun forIdCash(idCash: String?): DaoCash? {
            return EntityQuery.from("tblCash")
                .where(EntityQuery.builder(IDCash), idCash)
                .selectDao(DaoCash::class.java)
        }

        fun forIdCurrency(idCurrency: String?): DaoCash? {
            return EntityQuery.from("tblCash")
                .where(EntityQuery.builder(IDCurrency), idCurrency)
                .selectDao(DaoCash::class.java)
        }

        fun clearAllCashBalance() {
            val cv = ContentValues()
            cv.put(DaoCash.Credit, 0.0)
            // Only rows whose AID matches the current Db.uid are reset.
            Db.update("tblCash", cv, "AID=?", *EntityQuery.getStringArray(Db.uid))
        }

        fun checkIfCanAppend(activity: AppCompatActivity): Boolean {
            return true
        }
    }
}
