package cz.zalnevia.magent

import android.os.Bundle
import cz.zalnevia.magent.client.FragmentClientDetail
import cz.zalnevia.magent.client.FragmentClientEdit
import cz.zalnevia.magent.client.FragmentClientList
import cz.zalnevia.magent.client.FragmentClientListBase
import cz.zalnevia.magent.core.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Clients (FragmentClientList): list, search, filters, a new client by hand, the detail tabs. */
class ClientTest : SeededTest() {

    private fun names(list: FragmentClientListBase): List<String> {
        val cursor = list.mData.mCursor!!
        return (0 until cursor.count).map { cursor.moveToPosition(it); cursor.getString(cursor.getColumnIndexOrThrow("_text0")) }
    }

    @Test
    fun searchAndTypeFilterGiveTheRightRows() {
        val list = show(FragmentClientList::class.java)
        await(list.mData)
        assertTrue(names(list).containsAll(listOf("Potraviny U Nováků s.r.o.", "Prodejna Nováků Vinohrady", "Drogerie Květa", "Kavárna Na Rohu", "Lékárna U Zlatého hada")))
        list.mData.onQueryTextSubmit("Květa")
        await(list.mData)
        assertEquals(listOf("Drogerie Květa"), names(list))
        list.mData.onQueryTextSubmit("")
        list.mData.mClientType = "HO"
        list.reloadContent()
        await(list.mData)
        assertEquals(listOf("Kavárna Na Rohu"), names(list))
        list.mData.mClientType = null
        list.mData.mAddressType = "D"
        list.reloadContent()
        await(list.mData)
        assertEquals(setOf("Prodejna Nováků Vinohrady", "Kavárna Na Rohu"), names(list).toSet())
    }

    private fun newClientEditor() = show(FragmentClientEdit::class.java,
        Bundle().apply { putLong("sqlite_rowid", 0L); putBoolean("edit_mode", true); putBoolean("editable", true) })

    @Test
    fun clientAddedByHandGetsItsIdFromTheTemplate() {
        Db.execSQL("delete from tblClient where IDClient like 'CL%'")
        val editor = newClientEditor()
        val client = editor.mData.getDao()!!
        // template CL#R2#J3: "CL", the agenda id AG0001 less its first 2 characters, the next free number of 3 digits
        assertEquals("CL0001001", client.mIDClient)
        client.mName = "Nová prodejna"
        editor.doSaveCancel(12, null)
        settle()
        assertEquals("CL0001001", Db.fetchString("select IDClient from tblClient where Name='Nová prodejna'"))
        assertEquals("ZAKL", Db.fetchString("select IDPriceList from tblClient where IDClient='CL0001001'"))
        assertEquals("CL0001002", newClientEditor().mData.getDao()!!.mIDClient)
    }

    @Test
    fun clientWithoutIdIsNotWritten() {
        val editor = newClientEditor()
        val client = editor.mData.getDao()!!
        client.mIDClient = null
        client.mName = "Bez ID"
        editor.doSaveCancel(12, null)
        settle()
        assertEquals(0, Db.fetchIntNotNull("select count(*) from tblClient where Name='Bez ID'"))
    }

    private fun tabs(idClient: String): List<String> {
        val sqlid = Db.fetchString("select sqlite_rowid from tblClient where IDClient=?", idClient)!!.toLong()
        val detail = show(FragmentClientDetail::class.java, Bundle().apply { putLong("sqlite_rowid", sqlid) })
        val layout = detail.mTabLayout!!
        return (0 until layout.tabCount).map { layout.getTabAt(it)!!.text.toString() }
    }

    @Test
    fun clientDetailOpensWithItsTabs() {
        val tabs = tabs("1001")
        for (tab in listOf("Adresa", "Pobočky", "Klasifikace", "Doklady", "Sortiment", "Návrh\ndokladu", "Poznámka", "Uživatelské položky", "Mapa"))
            assertTrue("$tab in $tabs", tabs.contains(tab))
        assertFalse(tabs.contains("Fakturace"))
    }

    @Test
    fun branchShowsItsBillingAddressAndADeliveryAddressNoBranches() {
        assertTrue(tabs("1002").contains("Fakturace"))
        val delivery = tabs("1004")
        assertFalse(delivery.contains("Fakturace"))
        assertFalse(delivery.contains("Pobočky"))
    }
}
