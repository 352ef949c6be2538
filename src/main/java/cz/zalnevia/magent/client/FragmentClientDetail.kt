package cz.zalnevia.magent.client

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.R
import cz.zalnevia.magent.copyArgs
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.argsIdClient
import cz.zalnevia.magent.argsKey1
import cz.zalnevia.magent.argsRecordId1
import cz.zalnevia.magent.argsRecordId2
import cz.zalnevia.magent.argsTblNickName
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentComment
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentDetailUserFields
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.FragmentViewPager.TabInfo
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.maps.FragmentDetailMap
import cz.zalnevia.magent.order.FragmentOrderList
import cz.zalnevia.magent.order.FragmentReceivable
import cz.zalnevia.magent.orderproposal.FragmentOrderProposalList
import cz.zalnevia.magent.product.FragmentProductListingDetail
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.visit.FragmentVisitHistory

/**
 * A null client clears both the title and the subtitle.
 */
fun <DAO: DaoLiveData, DATA: MADataSet<DAO>> FragmentData<DATA>.onClientToolbarUpdate(client: DaoClient?) {
    mTitle    = client?.mName
    mSubTitle = client?.address
}
class FragmentClientDetail : FragmentViewPager.ScrollableTabLayout<FragmentClientDetail.DS>() {

    override var mDataClass: Class<DS>? = FragmentClientDetail.DS::class.java
    override var mFormOptionsKey: String? = "ClientOptions;Forms\\form_client_list\\Options"

    override fun onToolbarUpdate() {
        onClientToolbarUpdate(mData.getDao())
    }

    override fun onCommit(fCommit: Boolean) {
        // Read before super.onCommit runs, so the check reflects the record as it stood before the
        // base commit. Tabs are rebuilt only on a real commit that touched one of these three
        // fields.
        val reload = fCommit && mData.getDao()?.hasChangedAnyOf("ProductList","GlobalList","AddressType") == true
        super.onCommit(fCommit)
        if (reload) reloadTabs()
    }

    override fun onAddTabs() {
        // No tabs are added until the client record has loaded.
        val client = mData.getDao() ?: return
        // An IDClient passed in by the caller is kept. Otherwise the loaded client's id is added,
        // and every tab below that reuses mArgs sees it.
        if (!mArgs.containsKey("ARGS_IDClient"))
            mArgs.argsIdClient = client.mIDClient

        val tabs = ArrayList<TabInfo>()

        tabs.add(TabInfo("Adresa", FragmentAdress::class.java, mArgs))
        FragmentParent.getSqlidFor(client.mIDParent, mArgs)?.let { parentArgs ->
            tabs.add(TabInfo("Fakturace", FragmentParent::class.java, parentArgs))
        }
        if (client.hasBranches || client.isBillingAddress) {
            val branchArgs = MAQueryController.argsWithStaticFilter(mArgs, client.getFilterForBranches())
            tabs.add(TabInfo("Pobočky", FragmentClientList::class.java, branchArgs))
        }
        tabs.add(TabInfo("Klasifikace", FragmentClientEdit.FragmentClassification::class.java, mArgs))

        val newArgs = MAQueryController.argsWithStaticFilter(mArgs,
                " AND o.IDClient='${client.mIDClient}'")
        tabs.add(TabInfo("Doklady", FragmentOrderList::class.java, newArgs))
        if (client.hasReceivables) {
            // Receivables are filtered by an IN set over getParentsList, not by this client's id
            // alone.
            val list = MAQueryController.prepareSetString(client.getParentsList)

            var newArgs = MAQueryController.argsWithStaticFilter(mArgs, " AND r.IDClient in $list")
            tabs.add(TabInfo("Pohledávky", FragmentReceivable::class.java, newArgs))
        }
        if (client.hasVisits) {
            val newArgs = MAQueryController.argsWithStaticFilter(mArgs, " AND v.IDClient='${client.mIDClient}'")
            tabs.add(TabInfo("Návštěvy", FragmentVisitHistory::class.java, newArgs))
        }
        if (client.hasProductListing) {
            tabs.add(TabInfo("Sortiment", FragmentProductListingDetail::class.java, mArgs))
        }
        if (client.hasOrderProposal) {
            tabs.add(TabInfo("Návrh\ndokladu", FragmentOrderProposalList::class.java, mArgs))
        }
        tabs.add(TabInfo("Poznámka", FragmentComment::class.java, mArgs))
        if (FragmentDetailUserFields.hasFields("CLI", client.mType)) {
            // Built on a copy, because every other tab shares mArgs and would otherwise pick up
            // these user-field keys.
            val newArgs = Bundle(mArgs)
                newArgs.argsRecordId1 = client.mIDClient
                // The parent id and type keys are set only when they are non-null.
                client.mIDParent?.let { newArgs.argsRecordId2 = it }
                client.mType?.let { newArgs.argsKey1 = it }
                newArgs.argsTblNickName = "CLI"
            tabs.add(TabInfo("Uživatelské položky", FragmentDetailUserFields::class.java, newArgs))
        }
        val mapArgs = MAQueryController.argsWithStaticFilter(mArgs, " AND c.IDClient='${client.mIDClient}'")
        tabs.add(TabInfo("Mapa", FragmentDetailMap::class.java, mapArgs))

        // The tabs appear in the order they were added to this list.
        mAdapter.setTabs(tabs)
    }

    /**
     * A separate dataset class with the same table, so the billing tab loads the parent row
     * independently of this client's DS.
     */
    class DSParent: MADataSet<DaoClient>() { override var mTable = "tblClient"; override val mDaoClass = DaoClient::class.java }
    class FragmentParent: FragmentDetailLayout<FragmentClientDetail.DSParent>("edit:ID:IDClient:ro;"+
            "listf:Typ:AddressType:TypAdresy:D Dodací,F Fakturační,P POS;"+
            "edit:Název:Name;"+
            "edit:Ulice:Street;"+
            "edit:Město:City;"+
            "edit:PSČ:ZIP;"+
            "edit:Země:Country;"+
            "edit:IČO:ICO;"+
            "edit:DIČ:DIC;"+
            "edit:Kontaktní\nOsoba:ContactPerson;"+
            "edit:Mobil:MobileTel;"+
            "edit:Telefon:Tel;"+
            "edit:Fax:Fax;"+
            "edit:E-Mail:Email;") {

        override var mDataClass: Class<DSParent>? = FragmentClientDetail.DSParent::class.java

        companion object {
            /**
             * Returns args plus the parent's sqlite_rowid. Returns null when idParent is null, no
             * tblClient row matches it, or the rowid is not positive; the caller then drops the
             * billing tab.
             */
            fun getSqlidFor(idParent: String?, args: Bundle) : Bundle? {
                if (!idParent.isnull()) {
                    val entity = EntityQuery.from("tblClient").where(EntityQuery.builder("IDClient"), idParent!!)
                    val sqlid  = entity.selectLong("sqlite_rowid")
                    if (sqlid != null && sqlid > 0) {
                        // Built on a copy of args, so the parent row id never overwrites this
                        // detail's own sqlite_rowid in mArgs.
                        return Bundle(args).apply { putLong("sqlite_rowid", sqlid) }
                    }
                }
                return null
            }
        }
    }

    class FragmentAdress : FragmentDetailLayout<DS>("edit:ID:IDClient;"+
            "listf:Typ Adresy:AddressType:TypAdresy:D Dodací,F Fakturační,P POS;"+
            "list:Typ Zákazníka:Type:Typ Zákazníka:select IDGroup as _id,Name as Name from tblClientType;"+
            "edit:E-Mail:Email;"+
            "edit:IČO:ICO;"+
            "edit:DIČ:DIC;"+
            "edit:Název:Name::lines 2;"+
            "edit:Ulice:Street;"+
            "edit:Město:City;"+
            "edit:PSČ:ZIP;"+
            "list:Okres:IDRegion:Okres:select IDRegion as _id,Name from tblRegion;"+
            "edit:Země:Country;"+
            "edit:Kontaktní\nOsoba:ContactPerson;"+
            "edit:Mobil:MobileTel;"+
            "edit:Telefon:Tel;"+
            "edit:Fax:Fax;") {

        init {
            // Command 100 always shows in the action bar. It opens the client editor with a copy
            // of mArgs.
            commands(this.Command(100, "Zákazník", MenuItem.SHOW_AS_ACTION_ALWAYS,
                    R.drawable.ic_person_black_32dp, R.drawable.ic_person_white_32dp) { _, _ ->
                ActivityFragmentHost.startActivity(getAppCompatActivity(this), FragmentClientEdit::class.java, mArgs.copyArgs())
                // Returning true marks the menu action as handled.
                true
            })
        }
    }
    class DS : MADataSet<DaoClient>() { override var mTable = "tblClient"; override val mDaoClass = DaoClient::class.java }

    companion object {
        /**
         * Opens the detail for the tblClient row with this sqlite_rowid.
         */
        fun open(activity: AppCompatActivity, sqlid: Long) {
            ActivityFragmentHost.startActivity(activity, FragmentClientDetail::class.java, sqlid)
        }
    }
}
