/*
 * Tests the product list on seeded data: search, barcode scanning, showing row pictures, editing
 * product sets through FragmentProductRelated.QC, and the generic list picker. idsOf reads product
 * ids straight from the list's cursor. await(list.mData) is called after each query change so the
 * cursor has reloaded before it is read. The set tests write to tblProductSet and then price the
 * set through DaoPriceList.
 */
package cz.zalnevia.magent

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.fragment.FragmentListPicker
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.price.DaoPriceList
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.product.FragmentProductList
import cz.zalnevia.magent.product.FragmentProductRelated
import cz.zalnevia.magent.product.handleOnScannerDataForProduct
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Products (FragmentProductList): search, scan, related items (product sets). */
class ProductTest : SeededTest() {

    private fun idsOf(list: FragmentProductList): List<String> {
        // Leaves the cursor on its last row; the list's own cursor is read, not a copy.
        val cursor = list.mData.mCursor!!
        return (0 until cursor.count).map { cursor.moveToPosition(it); cursor.getString(cursor.getColumnIndexOrThrow("ARGS_IDProduct")) }
    }

    @Test
    fun searchGivesTheMatchingProducts() {
        val list = show(FragmentProductList::class.java)
        await(list.mData)
        // The seeded data lists 7 products when there is no query.
        assertEquals(7, idsOf(list).size)
        list.mData.onQueryTextSubmit("zrnková")
        await(list.mData)
        assertEquals(listOf("1003"), idsOf(list))
        list.mData.onQueryTextSubmit("Z1007")       // the EAN / code column
        await(list.mData)
        assertEquals(listOf("1007"), idsOf(list))
    }

    @Test
    fun scanSelectsTheProductOfTheBarcode() {
        val list = show(FragmentProductList::class.java)
        await(list.mData)
        val ids = idsOf(list)
        // the carton code of the coffee and the piece code of the chocolate
        for ((ean, idProduct) in listOf("8594001003068" to "1003", "8594001004003" to "1004", "Z1005" to "1005")) {
            // The returned position indexes the cursor order that was captured before the scans.
            val (_, position) = list.handleOnScannerDataForProduct(ean)
            assertEquals(ean, idProduct, ids[position])
        }
        // An unknown code selects nothing and reports the code in a toast.
        list.onScannerData("0000000000000", null)
        assertEquals("Čárový kód 0000000000000 nenalezen.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun picturesCommandShowsAndHidesTheRowPictures() {
        val list = show(FragmentProductList::class.java)
        val rows = list.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        fun pictures() = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<View>(R.id.img).visibility }.distinct()
        // Pictures start hidden on every row, and each "Obrázky" flips all rows together.
        assertEquals(listOf(View.GONE), pictures())
        choose(list, "Obrázky")
        assertEquals(listOf(View.VISIBLE), pictures())
        choose(list, "Obrázky")
        assertEquals(listOf(View.GONE), pictures())
    }

    /**
     * QC takes the set's product id from the bundle under ARGS_IDProduct; null means no set.
     */
    private fun related(idSet: String?) = FragmentProductRelated.QC().apply { initFromArgs(Bundle().apply { putString("ARGS_IDProduct", idSet) }) }

    @Test
    fun relatedItemsChangeTheProductSet() {
        val set = related("1006")
        set.psiSetValue("1004", 3.0)          // an item of the set: its count changes
        set.psiSetValue("1001", 2.0)          // a new item
        assertEquals("3", Db.fetchString("select cast(Pcs as int) from tblProductSet where IDSet='1006' and IDProduct='1004'"))
        // After the change one row is new, so the set holds three items.
        assertEquals(3, Db.fetchIntNotNull("select count(*) from tblProductSet where IDSet='1006'"))
        assertEquals(2.0, set.psiGetValue("1001"), 1e-9)
        // the price of the set follows its items
        val price = DaoPriceList.forIdPriceList("ZAKL")!!.getPrice(null, null, DaoProduct.forIdProduct("1006"), null, 1.0, null)!!
        // Worked number: 389 + 3 × 24.5 + 2 × 14.9 = 492.3, so the set's price is the sum of its
        // items at the new counts.
        assertEquals(389.0 + 3 * 24.5 + 2 * 14.9, price.mPriceUnit!!, 1e-9)
    }

    @Test
    fun relatedItemWithoutASetIsRefused() {
        val before = Db.fetchIntNotNull("select count(*) from tblProductSet")
        try {
            // Without a set the write must throw MAgentException and leave tblProductSet
            // unchanged.
            related(null).psiSetValue("1002", 1.0)
            fail("no set")
        } catch (e: MAgentException) {
            assertEquals(before, Db.fetchIntNotNull("select count(*) from tblProductSet"))
        }
    }

    @Test
    fun lookupWithAQueryOpensTheListPickerOnItsRows() {
        val host = open(FragmentProductList::class.java)
        FragmentListPicker.startPicker(host, "Vyberte zboží",
            "select sqlite_rowid as _id, IDProduct as id, Name as _text0 from tblProduct where 1=1 \$AND_EXP\$", "Název:Name") { }
        val picker = open(started(host))
        val list = fragment(picker, FragmentListPicker::class.java)
        await(list.mData)
        // Without a search text the picker shows every product row.
        assertEquals(Db.fetchIntNotNull("select count(*) from tblProduct"), list.mData.mCursor!!.count)
    }
}
