/*
 * Stores named accounts in tblAccount and lets each one act as an order whose lines are DaoBasket
 * rows in tblBasket linked through IDAccount. Reference lookups (client, discount, price list,
 * stock) are loaded on first use from the account's ID fields. The companion object creates the
 * table, finds accounts by sqlid or ROWID, adds accounts under unique names and deletes them.
 * Deleting an account removes its basket rows before the account row.
 */
package cz.zalnevia.magent.account

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.Tbl
import cz.zalnevia.magent.basket.DaoBasket
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.data.DaoBase
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.extensions.editBoxOkCancel
import cz.zalnevia.magent.extensions.error
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.order.OrderDetailInterface
import cz.zalnevia.magent.order.OrderInterface
import cz.zalnevia.magent.price.DaoDiscount
import cz.zalnevia.magent.price.DaoPriceList
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.stock.DaoStock
import cz.zalnevia.magent.stock.DaoStockBase
import cz.zalnevia.magent.stock.StockState

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Named account in [tblAccount] acting as an [OrderInterface] whose lines are kept in tblBasket.
 */
class DaoAccount(cv: ContentValues? = null) : DaoLiveData("tblAccount", cv), OrderInterface {

    override var mIDClient by DaoBase.StringNullDelegate()
    override var mIDDiscount by DaoBase.StringNullDelegate()
    override var mIDStock by DaoBase.StringNullDelegate()
    override var mIDPriceList by DaoBase.StringNullDelegate()
    override var mIDCurrency by DaoBase.StringNullDelegate()
    var mName: String by DaoBase.StringDelegate()

    /**
     * Same value as idOrder, but typed nullable; it is the key written into tblBasket.IDAccount.
     */
    val mIDAccount: String? get() = mRowid
    override val idOrder: String get() = mRowid
    override val title get() = mName
    override val useBatches get() = ActivitySettings.PreferenceFragmentPricing.appUseBatches

    /**
     * Built through lazyOn with the IDClient column name, resolving the current mIDClient through
     * DaoClient.forIdClient; the next three lookups follow the same pattern with their own column.
     */
    override val client: DaoClient? by lazyOn(arrayOf(IDClient)) {
        DaoClient.forIdClient(mIDClient)
    }
    override val discount: DaoDiscount? by lazyOn(arrayOf(IDDiscount)) {
        DaoDiscount.forIdDiscount(mIDDiscount)
    }
    override val priceList: DaoPriceList? by lazyOn(arrayOf(IDPriceList)) {
        DaoPriceList.forIdPriceList(mIDPriceList)
    }
    override val stock: DaoStock? by lazyOn(arrayOf(IDStock)) {
        DaoStock.forIdStock(mIDStock)
    }
    // first stock of the main stock type, if any
    override val stockMain: DaoStock? by lazy {
        // With no main-type stocks the result is null; with several, only the first one returned
        // by forStockType is used.
        val list = DaoStock.forStockType(DaoStockBase.STOCK_TYPE_MAIN)
        if (list.size > 0) list[0] else null
    }

    override val stockState = StockState()

    override val orderDetailFactory get() = DaoBasket.Companion
    override val tblDetail = "tblBasket"
    @Suppress("UNCHECKED_CAST")
    override val detailDaoList: CopyOnWriteArrayList<DaoBasket> by lazy {
        orderDetailFactory.getListForOrder(this) as CopyOnWriteArrayList<DaoBasket>
    }
    override val idOrderColumn = "IDAccount"
    override val stockDest: DaoStock? get() = null
    override val isDocument get() = false

    override fun createNewDetail (
            ifcOrder: OrderInterface,
            idOrderDetailType: String?, idProduct: String, packaging: String?, idItem: String?): OrderDetailInterface {

            // The ifcOrder and idOrderDetailType arguments are not used; this account and a null
            // detail type are passed instead.
            val dao = orderDetailFactory.createNew(this, null, idProduct, packaging, idItem)
            // Appending keeps the cached line list in step with the new row; touching
            // detailDaoList here loads the existing lines first if they were not loaded yet.
            detailDaoList.add(dao)
            return dao
        }

    override fun delete (immediate: Boolean, more: Boolean) {
        // When immediate is false, nothing is deleted.
        if (immediate) {
            // Basket rows are removed first so no tblBasket line keeps pointing at the deleted
            // account.
            Db.delete("tblBasket", "IDAccount=?", mIDAccount) // baskets
            super<DaoLiveData  >.delete( true, more)
            super<OrderInterface>.delete( true, more)
        }
    }

    companion object {
        /**
         * Points at the ROWID uniqueidentifier column, not the sqlite_rowid integer key, so
         * forIDAccount matches on the GUID-style identifier.
         */
        const val IDAccount = "ROWID"
        const val IDClient = "IDClient"
        const val IDDiscount = "IDDiscount"
        const val IDStock = "IDStock"
        const val IDPriceList = "IDPriceList"
        const val IDCurrency = "IDCurrency"
        const val Name = "Name"

        fun forSqlid(sqlid: Long) = DaoRowid.forSqlid(DaoAccount::class.java, sqlid)
        fun forIDAccount(idAccount: String?) =
            DaoRowid.getWhere(DaoAccount::class.java, "tblAccount", EntityQuery.builder(IDAccount), idAccount)

        fun addAccount(activity: AppCompatActivity, finalizer: (DaoAccount) -> Unit) {
            // The dialog is prefilled with suggestNewName(); finalizer runs only when addAccount
            // succeeds, otherwise the MAgentException is shown through activity.error.
            activity.editBoxOkCancel("Nový účet", suggestNewName(), "Název účtu") {
                try { finalizer(addAccount(it)) }
                catch (ex: MAgentException) { activity.error(ex) }
            }
        }

        @Throws(MAgentException::class)
        fun addAccount(name: String): DaoAccount {
            // Both checks run before insert, so an empty or duplicate name never reaches the
            // table.
            if (name.isnull()) throw MAgentException("Nový účet", "Nelze přidat účet s prázdným názvem")
            if (exists(name))  throw MAgentException("Nelze přidat účet - $name", "Účet s tímto názvem již existuje")
            val dao = DaoAccount()
            dao.mName = name
            dao.insert()
            return dao
        }

        fun suggestNewName() =
            (1..142).map { "Účet $it" }.firstOrNull { !exists(it) } ?: Db.createGuid()

        fun exists(name: String) =
            EntityQuery.from("tblAccount").where(EntityQuery.builder(Name), name).selectCount()>0

        fun deleteAccount(sqlid: Long) {
            // Unknown sqlids raise MAgentException instead of being ignored.
            val dao = forSqlid(sqlid) ?: throw MAgentException("Internal error",
                "DaoAccount(sqlid:$sqlid) does not exist")
            dao.delete()
        }

        @JvmStatic fun createTables(dbSqlite: SQLiteDatabase) {
            // sqlite_rowid is the integer primary key used by forSqlid, while ROWID holds the
            // account identifier; Name is the only account field declared not null.
            Tbl.createTableIfNotExists(dbSqlite, "tblAccount",
                "CREATE TABLE if not exists tblAccount(\n" +
                "sqlite_rowid integer primary key not null,\n" +
                "ROWID uniqueidentifier not null,\n" +
                "SYNCSTAT char(1) default 'N' not null,\n" +
                "ROWSTAT char(1) default 'N' not null,\n" +
                "AID char(6) not null,\n" +
                "UID char(6) not null,\n" +
                "DC datetime default(datetime('now')) not null,\n" +
                "DM datetime default(datetime('now')) not null,\n" +
                "IDClient char(15),\n" +
                "IDDiscount char(15),\n" +
                "IDStock char(15),\n" +
                "IDPriceList char(15),\n" +
                "IDCurrency char(3),\n" +
                "Name char(64) not null)")
            Tbl.registerTable(dbSqlite, "ACNT", "tblAccount")
        }
    }
}
