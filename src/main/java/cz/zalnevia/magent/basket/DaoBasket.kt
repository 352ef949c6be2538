/*
 * Stores basket lines in the SQLite table tblBasket as a kind of order detail, with IDAccount
 * linking each row to its order's id. The companion works as the OrderDetailFactory for this type:
 * it loads rows by sqlid or rowid, builds new unsaved lines tied to an order, and lists all lines
 * of an order. Both createNew and getListForOrder set ifcOrder on each object they return, so
 * callers get details that can reach their order. createTables must run before any query, and the
 * table name literal has to match in the constructor, the query and the schema.
 */
package cz.zalnevia.magent.basket

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.Tbl
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoBase
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.order.DaoOrderDetail
import cz.zalnevia.magent.order.OrderDetailFactory
import cz.zalnevia.magent.order.OrderDetailInterface
import cz.zalnevia.magent.order.OrderInterface
import java.util.concurrent.CopyOnWriteArrayList

class DaoBasket : DaoOrderDetail {
    /**
     * Holds the id of the owning order, because createNew copies ifcOrder.idOrder here and
     * getListForOrder filters on this column.
     */
    var mIDAccount: String by DaoBase.StringDelegate()
    var mIDExtra: String? by DaoBase.StringNullDelegate()

    //---------------------------------------------------------------------------------------------------------------------------------------------------
    //  NEW
    //---------------------------------------------------------------------------------------------------------------------------------------------------
    constructor(cv: ContentValues? = null) : super(cv, "tblBasket")

    /**
     * Multiplies quantity by unit price, then converts from the row's own VAT basis (mInclVAT) to
     * the one requested. For example, 3 pcs at 10.0 gives 30.0 before conversion. When no VAT is
     * set, the let block yields null and ifnull() supplies the result.
     */
    fun getPrice(fInclVat: Boolean): Double {
        return (mOrderPcs * mUnitPrice)
            .let {
                val vat = vat
                vat?.convertPrice(it, mInclVAT, fInclVat)
            }
            .ifnull()
    }
    /**
     * Adds the stored base amount to the stored VAT amount and recalculates neither, so the total
     * is only as current as those two fields.
     */
    fun getTotal(): Double {
        return mBaseVoVAT + mTotalVAT
    }
    //---------------------------------------------------------------------------------------------------------------------------------------------------
    //  COMPANION
    //---------------------------------------------------------------------------------------------------------------------------------------------------
    companion object : OrderDetailFactory {
        override fun forSqlid(sqlid: Long): DaoBasket {
            // The !! turns a missing row into a NullPointerException, so callers must pass an id
            // that exists.
            return DaoRowid.forSqlid(DaoBasket::class.java, sqlid)!!
        }
        override fun forRowid(rowid: String): DaoBasket {
            return DaoRowid.forRowid(DaoBasket::class.java, rowid)!!
        }
        override fun createNew(ifcOrder: OrderInterface, idOrderDetailType: String?, idProduct: String, packaging: String?, idItem: String?): DaoBasket {
            // Builds the line in memory with no ContentValues, and nothing here writes it to the
            // database.
            return DaoBasket()
                .apply {
                    this.ifcOrder = ifcOrder
                    mIDAccount = ifcOrder.idOrder
                    mIDType = idOrderDetailType
                    mIDProduct = idProduct
                    mPackaging = packaging
                    mIDItem = idItem
                }
        }
        override fun getListForOrder(ifcOrder: OrderInterface): CopyOnWriteArrayList<out OrderDetailInterface> {
            // Returns every row whose IDAccount equals the order's id. The list is a
            // CopyOnWriteArrayList, so callers can iterate it while it is being changed.
            return DaoRowid.getCopyOnWriteListWhere(DaoBasket::class.java, "tblBasket", EntityQuery.builder(IDAccount),
                    ifcOrder.idOrder
            )
                .also {
                    for (x in it)
                        // Loaded rows do not carry the order object, so it is attached here to
                        // match what createNew sets.
                        x.ifcOrder = ifcOrder
                }
        }
        /**
         * The column names in the schema below must match these constants exactly.
         */
        const val IDAccount = "IDAccount"
        const val IDExtra = "IDExtra"
//---------------------------------------------------------------------------------------------------------------------------------------------------
//  CREATE TABLE
//---------------------------------------------------------------------------------------------------------------------------------------------------
        @JvmStatic
        fun createTables(dbSqlite: SQLiteDatabase) {
            Tbl.createTableIfNotExists(dbSqlite, "tblBasket",
                    """CREATE TABLE if not exists tblBasket(
sqlite_rowid integer PRIMARY KEY AUTOINCREMENT NOT NULL,
ROWID uniqueidentifier NOT NULL UNIQUE COLLATE NOCASE,
SYNCSTAT char(1) DEFAULT'N',
ROWSTAT char(1) DEFAULT'N',
AID char(6) NOT NULL,
UID char(6) NOT NULL,
DC datetime NOT NULL DEFAULT (datetime('now','localtime')),
DM datetime NOT NULL DEFAULT (datetime('now','localtime')),
IDAccount uniqueidentifier,
IDType char(1),
IDClient char(30),
IDProduct char(30),
IDDiscount char(15),
IDAction char(15),
PLDiscount money,
Packaging char(8),
CargoPcs decimal(10,3),
TransferPcs decimal(10,3),
DeliveredPcs decimal(10,3),
OrderPcs decimal(10,3),
UnitPrice money,
ActionPrice money,
BaseVoVAT money,
IDVAT char(2),
TotalVAT money,
TotalDiscount money,
TotalAction money,
Comment varchar(8000),
InclVAT bit,
IDProductBonus char(30),
BonusPcs decimal(10,3),
Line decimal(4,0),
NoDiscount bit,
PriceListOnly bit,
IDRelated uniqueidentifier,
RelatedPcs decimal(10,3),
IDItem char(32),
Expiration datetime,
IDExtra uniqueidentifier)""")
            // Registers the table under the short code BSKT after making sure it exists.
            Tbl.registerTable(dbSqlite, "BSKT", "tblBasket")
        }
    }
}
