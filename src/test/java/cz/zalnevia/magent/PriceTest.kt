package cz.zalnevia.magent

import android.content.ContentValues
import android.os.Bundle
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.order.DaoOrderType
import cz.zalnevia.magent.price.DaoPrice
import cz.zalnevia.magent.price.DaoPriceList
import cz.zalnevia.magent.price.DaoPriceListDiscount
import cz.zalnevia.magent.price.FragmentClientActionList
import cz.zalnevia.magent.price.FragmentPriceListPrices
import cz.zalnevia.magent.price.PriceList
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.SQLiteDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Price lists (FragmentPrices) and the pricing engine (DaoPriceList.getPrice) on data synced from the stand-in. */
class PriceTest : SeededTest() {
    private fun price(list: String, product: String, pcs: Double = 1.0, client: String? = null, orderType: String? = null): DaoPrice =
        DaoPriceList.forIdPriceList(list)!!.getPrice(DaoClient.forIdClient(client), orderType?.let { DaoOrderType.forIdOrderType(Db.aid, it) },
            DaoProduct.forIdProduct(product), null, pcs, null)!!

    private fun insert(table: String, vararg values: Pair<String, Any>) =
        Db.insert(table, null, ContentValues().apply { values.forEach { (k, v) -> if (v is Double) put(k, v) else put(k, v.toString()) } })

    private fun detailPrice(list: String, product: String) =
        Db.fetchString("select PriceUnit from tblPriceListDetail where IDPriceList=? and IDProduct=?", list, product)?.toDouble()

    @Test
    fun addingAProductToAPriceListWritesTheComputedPrice() {
        val qc = FragmentPriceListPrices.QC().apply { initFromArgs(Bundle().apply { putString("ARGS_IDPriceList", "VO") }) }
        val product = Bundle().apply { putString("ARGS_IDProduct", "1001") }
        qc.onCheckedItemChanged(1L, MAQueryController.CheckedState(1L, 0, 0L, true, false), product, false)
        assertEquals(14.9 * 0.9 - 0.5, detailPrice("VO", "1001")!!, 1e-9)
        qc.onCheckedItemChanged(1L, MAQueryController.CheckedState(1L, 0, 0L, false, true), product, false)
        assertNull(detailPrice("VO", "1001"))
    }

    @Test
    fun assigningAClientToAClientActionWritesTheClientPriceList() {
        val qc = FragmentClientActionList.FragmentClientActionDetail.FragmentClientList.QC()
            .apply { initFromArgs(Bundle().apply { putString("ARGS_IDPriceList", "UA1004") }) }
        qc.setState(3L, MAQueryController.CheckedState(3L, 0, 0L, true, false), Bundle().apply { putString("ARGS_IDClient", "1003") }, false)
        assertEquals("U", Db.fetchString("select IDType from tblClientPriceList where IDClient='1003' and IDPriceList='UA1004'"))
        // the client now gets the action price of the client action
        assertEquals(359.0, price("ZAKL", "1003", client = "1003", orderType = "FAK").mActionPrice!!, 1e-9)
        // unchecking removes the assignment
        val row = Db.fetchString("select sqlite_rowid from tblClientPriceList where IDClient='1003' and IDPriceList='UA1004'")!!.toLong()
        qc.setState(3L, MAQueryController.CheckedState(3L, 0, row, false, true), null, false)
        assertEquals(0, Db.fetchIntNotNull("select count(*) from tblClientPriceList where IDClient='1003'"))
    }

    @Test
    fun baseListRecursionWithCoefficientAndOffset() {
        assertEquals(14.9 * 0.9 - 0.5, price("VO", "1001").mPriceUnit!!, 1e-9)     // VO = ZAKL - 10 % - 0.50
        assertEquals(44.0, price("KL1003", "1005").mPriceUnit!!, 1e-9)              // own row wins over the base list
        assertEquals(14.9, price("KL1003", "1001").mPriceUnit!!, 1e-9)              // base list without coefficient or offset
    }

    @Test
    fun quantityDiscountTakesTheHighestTierReached() {
        insert("tblPriceListDiscount", "IDPriceList" to "ZAKL", "IDProduct" to "1002", "Pcs1" to 10.0, "Coefficient1" to 5.0, "Pcs2" to 50.0, "Price2" to 25.0)
        assertEquals(32.0, price("ZAKL", "1002", 5.0).mPriceUnit!!, 1e-9)
        assertEquals(32.0 * 0.95, price("ZAKL", "1002", 10.0).mPriceUnit!!, 1e-9)
        assertEquals(25.0, price("ZAKL", "1002", 50.0).mPriceUnit!!, 1e-9)
        // the discount list of the client: 12 pcs 3 %, 60 pcs 6 %, 120 pcs 10 %
        val slq = DaoPriceListDiscount.forId("SLQ", "1001")!!
        assertEquals(14.9, slq.getPrice(14.9, 11.0, 1.0), 1e-9)
        assertEquals(14.9 * 0.94, slq.getPrice(14.9, 60.0, 1.0), 1e-9)
        assertEquals(14.9 * 0.97, slq.getPrice(14.9, 2.0, 6.0), 1e-9)                // 2 cartons of 6
    }

    @Test
    fun actionPriceOnlyWhereTheDocumentTypeAllowsActions() {
        val action = price("ZAKL", "1004", client = "1005", orderType = "FAK")
        assertEquals(24.5, action.mPriceUnit!!, 1e-9)
        assertEquals(19.9, action.mActionPrice!!, 1e-9)
        assertEquals("AKCE12", action.mIDAction)
        assertNull(price("ZAKL", "1004", client = "1005").mActionPrice)              // no document type: no action
        // the client action applies to its own client only
        assertEquals("UA1004", price("ZAKL", "1003", client = "1004", orderType = "FAK").mIDAction)
        assertNull(price("ZAKL", "1003", client = "1005", orderType = "FAK").mActionPrice)
        // the engine of the document detail (Order.java) too: the client has two action lists, AKCE12 and UA1004
        val detailPrice = PriceList("ZAKL", SQLiteDateTime().apply { setNow() }).getPrice("1003", null, 1.0, true, null, "1004")!!
        assertEquals("UA1004", detailPrice.mIDAction)
        assertEquals(359.0, detailPrice.mActionPrice!!, 1e-9)
    }

    @Test
    fun clientListingDiscountUnlessThereIsAnActionPrice() {
        insert("tblProductList", "IDClient" to "1005", "IDProduct" to "1007", "Number" to "0", "Coefficient" to 10.0)
        insert("tblProductList", "IDClient" to "1005", "IDProduct" to "1004", "Number" to "0", "Coefficient" to 10.0)
        val listed = price("ZAKL", "1007", client = "1005", orderType = "FAK")
        assertEquals(79.0 * 0.9, listed.mPriceUnit!!, 1e-9)
        assertEquals(10.0, listed.mProductListDiscount!!, 1e-9)
        assertEquals(79.0, price("ZAKL", "1007", client = "1004", orderType = "FAK").mPriceUnit!!, 1e-9)
        assertEquals(24.5, price("ZAKL", "1004", client = "1005", orderType = "FAK").mPriceUnit!!, 1e-9)
    }
}
