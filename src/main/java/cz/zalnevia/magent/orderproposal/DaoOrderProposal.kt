/*
 * Represents one row of tblOrderProposal, a client's proposed quantity and price for a product,
 * and turns a client's proposal into an order. forId finds a row by client and product through
 * DaoRowid.getWhere. createOrder first asks DaoOrder.checkIfCanAppend for an open order. If one
 * exists it just opens it. Otherwise it creates an order, copies the proposal lines into it,
 * optionally deletes the proposal and opens the new order.
 */
package cz.zalnevia.magent.orderproposal

import android.content.ContentValues

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.execWithMAgentException
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.order.DaoOrder
import cz.zalnevia.magent.order.FragmentOrderDetail
import cz.zalnevia.magent.order.Order
import cz.zalnevia.magent.order.OrderProposal
import cz.zalnevia.magent.product.DaoProduct

class DaoOrderProposal(cv: ContentValues? = null): DaoLiveData("tblOrderProposal", cv) {

    var mIDClient by StringNullDelegate()
    var mIDProduct by StringNullDelegate()
    var mIDGroup by StringNullDelegate()
    var mIDDiscount by StringNullDelegate()
    var mPackaging by StringNullDelegate()
    var mIDItem by StringNullDelegate()
    var mOrderPcs by DoubleNullDelegate()
    var mUnitPrice by DoubleNullDelegate()
    var mLine by IntNullDelegate()
    var mInclVAT by BooleanNullDelegate()
    var mComment by StringNullDelegate()

    /**
     * The "product" key matches the product.Name field in the proposal detail layout.
     */
    override val mDaoMap by lazy { mapOf("product" to product) }
    /**
     * Because it is lazy, the product is looked up once, with mIDProduct as it is on first access;
     * later changes to mIDProduct do not refresh it.
     */
    val product by lazy { DaoProduct.forIdProduct(mIDProduct) }

    companion object {
        /**
         * The arguments follow the order of the builder's conditions: idClient fills IDClient and
         * idProduct fills IDProduct.
         */
        fun forId(idClient: String?, idProduct: String) =
            DaoRowid.getWhere(
                DaoOrderProposal::class.java, "tblOrderProposal",
                EntityQuery.builder(DaoOrderProposal.IDClient).and(DaoOrderProposal.IDProduct),
                idClient, idProduct
            )

        /**
         * Starts a new order for the client as the order list does, adds the client's proposal
         * lines to it (OrderProposal.addToOrder), clears the proposal when asked and opens the order.
         */
        fun createOrder(activity: AppCompatActivity, idClient: String?, clearProposal: Boolean = false) {
            // A non-zero sqlid means an order is already open, so that order is shown and the
            // proposal is neither copied nor cleared.
            DaoOrder.checkIfCanAppend(activity) { sqlidOpenOrder ->
                if (0L != sqlidOpenOrder) FragmentOrderDetail.startActivity(activity, sqlidOpenOrder, false)
                else execWithMAgentException(activity) {
                    // The !! throws when idClient is null, so a client is required on this path.
                    val order = DaoOrder.createNew(idClient!!, null, null, null, null, null, null)
                    // Only a positive sqlid counts as a created order; otherwise nothing is
                    // copied, deleted or opened.
                    if (order.mSqlid > 0L) {
                        OrderProposal(idClient).addToOrder(Order(order.mSqlid), null)
                        // This runs only after addToOrder returns and removes every proposal row
                        // of the client, not just the copied ones.
                        if (clearProposal) Db.delete("tblOrderProposal", "IDClient=?", idClient)
                        FragmentOrderDetail.startActivity(activity, order.mSqlid, false)
                    }
                }
            }
        }

        const val IDClient = "IDClient"
        const val IDProduct = "IDProduct"
        const val IDDiscount = "IDDiscount"
        const val Packaging = "Packaging"
        const val IDItem = "IDItem"
        const val OrderPcs = "OrderPcs"
        const val UnitPrice = "UnitPrice"
        const val Line = "Line"
        const val InclVAT = "InclVAT"
        const val Comment = "Comment"
    }

    /**
     * Builds a row with no ContentValues and sets only its two key columns.
     */
    constructor(idClient: String?, idProduct: String) : this() {
        mIDClient = idClient
        mIDProduct = idProduct
    }
}
