/*
 * Exercises the client screens on seeded data with helpers such as show, await, choose and
 * waitFor. The tests cover the list fragment's query and filter fields, the hand-made client
 * editor and its id template, deletion through the context menu, and the detail's tab set. Each
 * test shows a fragment and drives it through its public members. It waits for the asynchronous
 * cursor load before reading rows, then checks both the shown cursor and the tables through Db.
 */
package cz.zalnevia.magent

import android.os.Bundle
import android.text.InputType
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import cz.zalnevia.magent.client.FragmentClientDetail
import cz.zalnevia.magent.client.FragmentClientEdit
import cz.zalnevia.magent.client.FragmentClientList
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.product.FragmentProductListingDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.fakes.RoboMenuItem

/** Clients (FragmentClientList): list, search, filters, a new client by hand, the detail tabs. */
class ClientTest : SeededTest() {

    /**
     * Returns the display column _text0 of every row of the list's current cursor; the cursor must
     * already be loaded, or the !! throws.
     */
    private fun names(list: FragmentListView<*>): List<String> {
        val cursor = list.mData.mCursor!!
        // moveToPosition moves the list's own cursor, so after this call it rests on the last row;
        // an empty cursor gives an empty list.
        return (0 until cursor.count).map { cursor.moveToPosition(it); cursor.getString(cursor.getColumnIndexOrThrow("_text0")) }
    }

    @Test
    fun searchAndTypeFilterGiveTheRightRows() {
        val list = show(FragmentClientList::class.java)
        // Every query or filter change reloads the cursor off the main thread, which is why each
        // is followed by await before names is read.
        await(list.mData)
        assertTrue(names(list).containsAll(listOf("Potraviny U Nováků s.r.o.", "Prodejna Nováků Vinohrady", "Drogerie Květa", "Kavárna Na Rohu", "Lékárna U Zlatého hada")))
        list.mData.onQueryTextSubmit("Květa")
        await(list.mData)
        assertEquals(listOf("Drogerie Květa"), names(list))
        // Submitting an empty query clears the search text, so the filters below are tested
        // without it.
        list.mData.onQueryTextSubmit("")
        // The type and address filters are plain fields read on reload, so reloadContent must
        // follow each change.
        list.mData.mClientType = "HO"
        list.reloadContent()
        await(list.mData)
        assertEquals(listOf("Kavárna Na Rohu"), names(list))
        // Setting the type back to null drops that filter before the address filter is tried, so
        // the two do not combine.
        list.mData.mClientType = null
        list.mData.mAddressType = "D"
        list.reloadContent()
        await(list.mData)
        // Compared as a set because the order of the two rows with that address type is not
        // asserted.
        assertEquals(setOf("Prodejna Nováků Vinohrady", "Kavárna Na Rohu"), names(list).toSet())
    }

    @Test
    fun searchBoxTakesTextAgainWhenNumericSearchIsOff() {
        val list = show(FragmentClientList::class.java)
        // Toggling twice checks that turning numeric search off restores text input, not merely
        // the state before the first toggle.
        choose(list, "Numericky")   // on
        choose(list, "Numericky")   // off again
        val menu = list.mToolbar!!.menu
        // The search item is found by title and action view type, so its position in the toolbar
        // menu does not matter.
        val search = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == "Hledat" && it.actionView is SearchView }
        // Masking with TYPE_MASK_CLASS drops the variation and flag bits, leaving only the input
        // class to compare.
        assertEquals(InputType.TYPE_CLASS_TEXT, (search.actionView as SearchView).inputType and InputType.TYPE_MASK_CLASS)
    }

    @Test
    fun distanceOrderWithoutALocationCountsFromTheFallbackPoint() {
        val list = show(FragmentClientList::class.java)
        choose(list, "Vzdálenost")
        // The distance order is computed when the list reloads, so the rows are read only after
        // await.
        await(list.mData)
        // no location known: from lat 49.866 / lon 14.241 (from 0/0 it would be 1001, 1002, 1005); clients without GPS come first
        assertEquals(listOf("Lékárna U Zlatého hada", "Potraviny U Nováků s.r.o.", "Prodejna Nováků Vinohrady"), names(list).takeLast(3))
    }

    /**
     * A rowid of 0 with edit_mode and editable set opens the editor on a new record, whose DAO
     * already carries a generated id.
     */
    private fun newClientEditor() = show(FragmentClientEdit::class.java,
        Bundle().apply { putLong("sqlite_rowid", 0L); putBoolean("edit_mode", true); putBoolean("editable", true) })

    @Test
    fun clientAddedByHandGetsItsIdFromTheTemplate() {
        // Removing every CL-prefixed client makes the template's next free number start at 001,
        // whatever other tests inserted.
        Db.execSQL("delete from tblClient where IDClient like 'CL%'")
        val editor = newClientEditor()
        // The id is read before any field is set, so it is the one the editor proposes on opening.
        val client = editor.mData.getDao()!!
        // template CL#R2#J3: "CL", the agenda id AG0001 less its first 2 characters, the next free number of 3 digits
        assertEquals("CL0001001", client.mIDClient)
        client.mName = "Nová prodejna"
        editor.doSaveCancel(12, null)
        // settle waits for the save to reach the database before it is read.
        settle()
        assertEquals("CL0001001", Db.fetchString("select IDClient from tblClient where Name='Nová prodejna'"))
        // The test never sets a price list, so the ZAKL value is filled in by the save.
        assertEquals("ZAKL", Db.fetchString("select IDPriceList from tblClient where IDClient='CL0001001'"))
        // A second new editor sees CL0001001 taken and proposes the next number, 002.
        assertEquals("CL0001002", newClientEditor().mData.getDao()!!.mIDClient)
    }

    @Test
    fun clientDeletedThroughTheContextMenuIsGone() {
        val editor = newClientEditor()
        editor.mData.getDao()!!.mName = "Ke smazání"
        // The client is created through the editor, so the row gets a generated id exactly like a
        // real one.
        editor.doSaveCancel(12, null)
        settle()
        val list = show(FragmentClientList::class.java)
        // Only laid-out rows are children of the RecyclerView, so the new client must be among the
        // visible ones for first to find it.
        val rows = list.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { "Ke smazání" in texts(it) }.performLongClick()
        // The long click shows a framework AlertDialog with a list; the item is found by its
        // label, so its position in the menu does not matter.
        val menu = (shownDialog() as android.app.AlertDialog).listView
        val item = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == "Smazat" }
        menu.performItemClick(null, item, menu.adapter.getItemId(item))
        // idle lets the confirmation dialog appear before answer accepts it.
        idle()
        answer()  // "Ano"
        await(list.mData)
        assertFalse(names(list).contains("Ke smazání"))
        // Both the reloaded list and the table are checked, so a row that is only hidden from the
        // list would fail.
        assertEquals(0, Db.fetchIntNotNull("select count(*) from tblClient where Name='Ke smazání'"))
    }

    @Test
    fun clientWithoutIdIsNotWritten() {
        val editor = newClientEditor()
        val client = editor.mData.getDao()!!
        // With the generated id cleared, the save must write nothing; the count by name checks
        // that no row appeared.
        client.mIDClient = null
        client.mName = "Bez ID"
        editor.doSaveCancel(12, null)
        settle()
        assertEquals(0, Db.fetchIntNotNull("select count(*) from tblClient where Name='Bez ID'"))
    }

    private fun detail(idClient: String): FragmentClientDetail {
        // The detail is opened by internal rowid, so the business id is first turned into it; the
        // !! fails if the client is not seeded.
        val sqlid = Db.fetchString("select sqlite_rowid from tblClient where IDClient=?", idClient)!!.toLong()
        return show(FragmentClientDetail::class.java, Bundle().apply { putLong("sqlite_rowid", sqlid) })
    }

    private fun tabs(detail: FragmentClientDetail): List<String> {
        // mTabLayout is set once the detail is shown; reading the tabs earlier fails on the !!.
        val layout = detail.mTabLayout!!
        return (0 until layout.tabCount).map { layout.getTabAt(it)!!.text.toString() }
    }

    private fun tabs(idClient: String) = tabs(detail(idClient))

    @Test
    fun clientDetailOpensWithItsTabs() {
        val detail = detail("1001")
        val tabs = tabs(detail)
        for (tab in listOf("Adresa", "Pobočky", "Klasifikace", "Doklady", "Sortiment", "Návrh\ndokladu", "Poznámka", "Uživatelské položky", "Mapa"))
            assertTrue("$tab in $tabs", tabs.contains(tab))
        // Client 1001 has no billing tab, unlike the branch in the last test.
        assertFalse(tabs.contains("Fakturace"))
        detail.mViewPager.currentItem = tabs.indexOf("Sortiment")
        // The pager creates the listing fragment lazily and it loads its cursor off the main
        // thread, so the search goes two fragment managers deep and is retried until the rows
        // match.
        waitFor("the client's listing") {
            detail.childFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<FragmentProductListingDetail.FragmentProductListing>()
                .any { it.mData.mCursor != null && names(it) == listOf("Káva zrnková 1 kg", "Minerální voda 1,5 l", "Pomerančový džus 1 l") }
        }
    }

    @Test
    fun groupCheckedInTheListingIsAddedBesideAProductOfTheSameId() {
        // a brand group whose code is also the id of a product the client lists (1001, listing number 0)
        Db.execSQL("insert into tblProductGroup2 (ROWID, IDGroup, Name) values ('7c2f5b1e-9a4d-4c3b-8e61-0d2a9f4b7c15', '1001', 'Prameny')")
        // The group row is inserted before the detail opens, so the group tab's first load already
        // contains it.
        val detail = detail("1001")
        detail.mViewPager.currentItem = tabs(detail).indexOf("Sortiment")
        // Returns the listing fragment numbered 2 only once its cursor has loaded, and null before
        // that; the waits below rely on the null.
        fun group2() = detail.childFragmentManager.fragments.filterIsInstance<FragmentProductListingDetail>()
            .flatMap { it.childFragmentManager.fragments }.filterIsInstance<FragmentProductListingDetail.FragmentListingBase<*>>()
            .firstOrNull { it.mData.mNumber == 2 && it.mData.mCursor != null }
        waitFor("the listing") { detail.childFragmentManager.fragments.any { it is FragmentProductListingDetail } }
        // Moving the inner pager to page 2 makes it create the fragment that group2 looks for.
        detail.childFragmentManager.fragments.filterIsInstance<FragmentProductListingDetail>().first().mViewPager.currentItem = 2
        waitFor("the Skupina2 tab") { group2() != null }
        val group = group2()!!
        // This item starts the multi-select action mode; mActionMode is read below and must be set
        // by then.
        group.onOptionsItemSelected(RoboMenuItem(MAgentApp.CMD_CHECK))   // "Vybrat více"
        await(group.mData)
        val rows = group.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { "ID: 1001" in texts(it) }.performClick()
        val mode = group.mActionMode!!
        group.onActionItemClicked(mode, mode.menu.findItem(MAgentApp.CMD_ACTION))
        answer()  // "Ano"
        // The wait checks that the group got its own row with Number 2.
        waitFor("the group listed") { Db.fetchIntNotNull("select count(*) from tblProductList where IDClient='1001' and IDProduct='1001' and Number=2") == 1 }
        // The product's row with Number 0 and the same IDProduct must still be there, so the
        // shared id did not overwrite it.
        assertEquals(1, Db.fetchIntNotNull("select count(*) from tblProductList where IDClient='1001' and IDProduct='1001' and Number=0"))
    }

    @Test
    fun userFieldStoredWithAnEmptyKeyShowsInTheDetail() {
        // The definition row is added before the detail opens, so the user field tab is built with
        // it.
        Db.execSQL("insert into tblUserFieldDef (ROWID, TblNickname, IDKey, IDField, Number, Name, Flags) values ('5b0e7c1a-3f2d-4e8b-9a61-2c4d8e0f1a37', 'CLI', '', 'RAMPA', 3, 'Vykládací rampa', 'I')")
        val detail = detail("1001")
        detail.mViewPager.currentItem = tabs(detail).indexOf("Uživatelské položky")
        // A seeded field's label is the sign that the tab has loaded; only then is the new label
        // looked for.
        waitFor("the user fields") { texts(detail.requireView()).any { "Kontakt na sklad" in it } }
        assertTrue(texts(detail.requireView()).any { "Vykládací rampa" in it })
    }

    @Test
    fun branchShowsItsBillingAddressAndADeliveryAddressNoBranches() {
        // Client 1002 is a branch and shows the billing tab; delivery address 1004 shows neither
        // the billing nor the branch tab.
        assertTrue(tabs("1002").contains("Fakturace"))
        val delivery = tabs("1004")
        assertFalse(delivery.contains("Fakturace"))
        assertFalse(delivery.contains("Pobočky"))
    }
}
