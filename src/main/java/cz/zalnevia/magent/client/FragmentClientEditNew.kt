/*
 * Client detail screen shown as a tabbed pager over one tblClient row, loaded through the nested
 * DS dataset. onAddTabs builds eight tabs that all share mArgs, except the map tab, which gets a
 * filter on the client's ID. updateUI takes the title and subtitle from the loaded record. The
 * companion opens the screen either by SQLite row id or by client ID. Each nested fragment is a
 * detail layout described by a semicolon-separated spec string whose entries start with a widget
 * kind and a label.
 */
package cz.zalnevia.magent.client

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.data.Options
import cz.zalnevia.magent.fragmentnew.FragmentCommentNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailLayoutNew
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew
import cz.zalnevia.magent.maps.FragmentDetailMapNew
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

class FragmentClientEditNew : FragmentViewPagerNew.ScrollableTabLayout<FragmentClientEditNew.DS>() {

    override var mFormOptionsKey = "Forms\\form_client_detail\\Options"
    override var mDataClass = DS::class.java

    /**
     * Binds the dataset to the tblClient table and maps its rows to DaoClient.
     */
    class DS : MADataSet<DaoClient>() {
        override val mDaoClass = DaoClient::class.java
        override var mTable = "tblClient"
    }

    override fun onAddTabs() {
        // Without a loaded record no tabs are set, because the map filter needs the client's ID.
        val dao = mData.dao ?: return

        // Single quotes in the ID are doubled so it stays one SQL literal: O'Neil becomes
        // 'O''Neil'.
        mAdapter.setTabs(arrayListOf(
            TabInfo("Adresa",          FragmentAdress::class.java, mArgs),
            TabInfo("Klasifikace",     FragmentClassification::class.java, mArgs),
            TabInfo("Kontakt",         FragmentContact::class.java, mArgs),
            TabInfo("Organizace",      FragmentOrganization::class.java, mArgs),
            TabInfo("Fakturace",       FragmentInvoice::class.java, mArgs),
            TabInfo("Provozní doba",   FragmentWorkingHours::class.java, mArgs),
            TabInfo("Poznámka",        FragmentCommentNew::class.java, mArgs),
            TabInfo("Mapa",            FragmentDetailMapNew::class.java, MAQueryController.argsWithStaticFilter(mArgs, " AND c.IDClient='${dao.mIDClient?.replace("'", "''")}'"))
        ))
    }



    override fun updateUI(enabled: Boolean) {
        mTitle = mData.dao?.mName
        // Only an existing record shows its street, city and ZIP; a new one shows the entry prompt
        // instead.
        mSubTitle = if (mData.dao?.exists == true) {
            Str.concat(" ", mData.dao?.mStreet,mData.dao?.mCity,mData.dao?.mZIP)
        } else "Zadejte nového zákazníka"

        // Title and subtitle are assigned before delegating to the base update.
        super.updateUI(enabled)
    }


    companion object {

        fun open(activity: AppCompatActivity, sqlid: Long, newRecord: Boolean) {
            val args = Bundle().apply {
                putLong("sqlite_rowid", sqlid)
                // A new record opens with both edit flags set, so the form is editable at once;
                // existing records open without these flags.
                if (newRecord) {
                    putBoolean("_ARGS_edit_mode", true)
                    putBoolean("_ARGS_editable", true)
                }
            }
            ActivityFragmentHost.startActivity(activity, FragmentClientEditNew::class.java, args)
        }

        fun startActivity(activity: AppCompatActivity, idClient: String) {
            // If no client matches the ID, nothing is opened.
            DaoClient.forIdClient(idClient)?.apply {
                ActivityFragmentHost.startActivity(activity, FragmentClientEditNew::class.java, mSqlid)
            }
        }

        // Turns "Name;Code;Name;Code;..." into "Code Name,Code Name,..."
        val clientStates: String
            get() {
                var statesPair = Options.getString("Forms\\form_client_detail\\State")
                // Used when the option is DB-null; it parses to "A Aktivní,B Blokovaný,N Nový,X
                // Nevyhodnocovat".
                if (Db.isDBFNull(statesPair)) statesPair = "Aktivní;A;Blokovaný;B;Nový;N;Nevyhodnocovat;X;"
                var list = ""
                // Trailing empty parts from the final semicolon are dropped, so the loop sees only
                // name/code pairs.
                val parts = statesPair!!.split(";".toRegex()).dropLastWhile {it.isEmpty()}.toTypedArray()
                var i = 0
                while (i <= parts.size - 1) {
                    list += (if (list.length > 0) "," else "") + parts[i + 1] + " " + parts[i]
                    i += 2
                }
                return list
            }
    }



    /**
     * Entries end with semicolons and their parts are separated by colons; the listf entry carries
     * its fixed choices as "code name" pairs.
     */
    class FragmentAdress : FragmentDetailLayoutNew<FragmentClientDetailNew.DS>(
        "edit:ID:IDClient;" +
        "listf:Typ:AddressType:TypAdresy:D Dodací,F Fakturační;" +
        "edit:Název:Name::lines 2;" +
        "edit:Dodatek:Name2::lines 2;" +
        "edit:Ulice:Street;" +
        "edit:Město:City;" +
        "edit:PSČ:ZIP;" +
        "list:Okres:IDRegion:Okres:select IDRegion as _id,Name from tblRegion;" +
        "" +
        "edit:Země:Country;" +
        "edit:IČO:ICO;" +
        "edit:DIČ:DIC;" +
        "edit:IČ DPH:ICDPH;") {}

    class FragmentClassification : FragmentDetailLayoutNew<FragmentClientDetailNew.DS>(
        "list:Skupina1:Group1:Skupina 1:select IDGroup as _id,Name from tblClientGroup1;" +
        "list:Skupina2:Group2:Skupina 2:select IDGroup as _id,Name from tblClientGroup2;" +
        "list:Kategorie:Category:Kategorie:select IDGroup as _id,Name from tblClientCategory;" +
        "list:Typ:Type:Typ:select IDGroup as _id,Name from tblClientType;" +
        "listf:Stav:State:Stav zákazníka:${clientStates};" +
        "check:Neplatič:NotPaying;" +
        "check:Blokován:Blocked;" +
        "check:Rezervace:StockBlocked;") {}

    class FragmentContact : FragmentDetailLayoutNew<FragmentClientDetailNew.DS>(
        "edit:K.Osoba:ContactPerson;" +
        "edit:Mobil:MobileTel;" +
        "edit:Telefon:Tel;" +
        "edit:Fax:Fax;" +
        "edit:E-Mail:Email;" +
        "edit:WWW:WWW;") {}

    class FragmentInvoice : FragmentDetailLayoutNew<FragmentClientDetailNew.DS>(
        "list:Ceník:IDPriceList:Vyberte ceník:select IDPriceList as _id, Name from tblPriceList where IDType in ('P','U');" +
        "list_IDDiscount:Sleva:IDDiscount:Vyberte slevu:select IDPriceList as _id, Name, Coefficient from tblPriceList where IDType='D'" + " union select null as _id, '(žádný)' as Name, 0 ORDER BY Coefficient;" +
        "list:Platba:IDPaymentType:Vyberte slevu:select IDPaymentType as _id, Name from tblPaymentType;" +
        "edit:Splatnost:OrderDueDays;" +
        "list:Doprava:IDDeliveryType:Doprava:select IDDeliveryType as _id, Name from tblDeliveryType;" +
        "edit:Dodací lhůta:DeliveryDays;" +
        "list:Distribuce:IDDistrType:Distribuce:select IDDistrType as _id, Name from tblDistrType;" +
        "edit:Účet:Account;" +
        "edit:Kód Banky:BankID;" +
        "lookupchk:Transfer:IDClientTransfer:SELECT Name AS Name FROM tblClient WHERE IDClient=?:ClientListAll;" +
        "") {}

    class FragmentOrganization : FragmentDetailLayoutNew<FragmentClientDetailNew.DS>(
            "chklookupn:ID:IDParent:Vyberte zákazníka:select Name as Name from tblClient where IDClient=?:ClientListAll;" +
                    "edit:Organizace:ParentName;" +
                    "edit:Dodatek:Name3;" +
                    "edit:Ulice:ParentStreet;" +
                    "edit:Město:ParentCity;" +
                    "edit:PSČ:ParentZIP;"
    ) {}

    class FragmentWorkingHours : FragmentDetailLayoutNew<FragmentClientDetailNew.DS>(
            "edit:Pondělí:OpenHours@0;" +
                    "edit:Úterý:OpenHours@1;" +
                    "edit:Středa:OpenHours@2;" +
                    "edit:Čtvrtek:OpenHours@3;" +
                    "edit:Pátek:OpenHours@4;" +
                    "edit:Závoz:OpenHours@5;"
    ) {}
}
