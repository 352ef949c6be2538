/*
 * Shows one client record as a scrollable set of tabs, and builds those tabs from the loaded
 * client DAO. The outer fragment loads a DS row from tblClient. Once its dao is available,
 * updateToolbar fills the title and subtitle, and onAddTabs assembles the tab list. Each tab gets
 * the host's own arguments, a copy extended with extra keys, or arguments with an SQL filter
 * fragment attached through MAQueryController. The nested FragmentAdress and FragmentParent render
 * records from layout strings, and FragmentParent.getBundle decides whether the parent tab exists
 * at all.
 */
package cz.zalnevia.magent.client

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.R
import cz.zalnevia.magent.setArgsKey1
import cz.zalnevia.magent.setArgsRecordId1
import cz.zalnevia.magent.setArgsRecordId2
import cz.zalnevia.magent.setArgsTblNickName
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentCommentNewEditDelete
import cz.zalnevia.magent.fragmentnew.FragmentDetailLayoutNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailUserFieldsNew
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew
import cz.zalnevia.magent.maps.FragmentDetailMapNew
import cz.zalnevia.magent.order.FragmentReceivableNew
import cz.zalnevia.magent.ordernew.FragmentOrderListNew
import cz.zalnevia.magent.orderproposal.FragmentOrderProposalList
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.visit.FragmentVisitHistoryNew

class FragmentClientDetailNew : FragmentViewPagerNew.ScrollableTabLayout<FragmentClientDetailNew.DS>() {
    /**
     * Dataset for the client shown by the host and by the address tab. It reads DaoClient rows
     * from tblClient.
     */
    class DS : MADataSet<DaoClient>() {
        override val mDaoClass = DaoClient::class.java
        override var mTable = "tblClient"
    }

    /**
     * Same DAO class and table as DS, but a distinct type, which FragmentParent names as its
     * mDataClass.
     */
    class DSParent : MADataSet<DaoClient>() {
        override val mDaoClass = DaoClient::class.java
        override var mTable = "tblClient"
    }

    /**
     * Each semicolon-terminated entry of the layout string defines one cell, with colon-separated
     * parts; the TypAdresy entry lists its choices inline as comma-separated code-and-label pairs.
     */
    class FragmentParent : FragmentDetailLayoutNew<DSParent>(
        "edit:ID:IDClient:ro;" +
                "listf:Typ:AddressType:TypAdresy:D Dodací,F Fakturační,P POS;" +
                "edit:Název:Name;" +
                "edit:Ulice:Street;" +
                "edit:Město:City;" +
                "edit:PSČ:ZIP;" +
                "edit:Země:Country;" +
                "edit:IČO:ICO;" +
                "edit:DIČ:DIC;" +
                "edit:K.Osoba:ContactPerson;" +
                "edit:Mobil:MobileTel;" +
                "edit:Telefon:Tel;" +
                "edit:Fax:Fax;" +
                "edit:E-Mail:Email;"
    ) {
        override var mDataClass = DSParent::class.java
        override var mCommands = FragmentBaseNew.StdCommandsEditDelete

        companion object {
            // Copies args with the parent client's row id, or returns null if there is no parent record.
            fun getBundle(idParent: String?, args: Bundle): Bundle? {
                // A DB-null parent id skips the query and the method returns null, so onAddTabs
                // adds no Fakturace tab.
                if (!Db.isDBFNull(idParent)) {
                    // Finds the row whose IDClient equals the parent id and reads its
                    // sqlite_rowid; no matching row gives null and the also block does not run.
                    EntityQuery.from("tblClient").where(
                        EntityQuery.builder("IDClient"),
                        idParent
                    ).selectLong("sqlite_rowid")?.also {
                        // Only a positive row id counts as found; for example, 0 falls through to
                        // return null.
                        if (it > 0) {
                            // Bundle(args) copies the mappings, so the host's mArgs keeps its own
                            // sqlite_rowid while this tab gets the parent's.
                            return Bundle(args).apply { putLong("sqlite_rowid", it) }
                        }
                    }
                }
                return null
            }
        }
    }

    /**
     * The two list entries take their choices from SQL on tblClientType and tblRegion, each
     * aliasing the key column as _id.
     */
    class FragmentAdress : FragmentDetailLayoutNew<DS>(
        StringBuilder().append("edit:ID:IDClient;")
            .append("listf:Typ Adresy:AddressType:TypAdresy:D Dodací,F Fakturační,P POS;")
            .append(
                "list:Typ Zákazníka:Type:Typ Zákazníka:select IDGroup as _id,Name as Name from tblClientType;")
            .append("edit:Název:Name::lines 2;")
            .append("edit:Ulice:Street;")
            .append("edit:Město:City;")
            .append("edit:PSČ:ZIP;")
            .append(
                "list:Okres:IDRegion:Okres:select IDRegion as _id,Name from tblRegion;").append("")
            .append("edit:Země:Country;")
            .append("edit:IČO:ICO;")
            .append("edit:DIČ:DIC;")
            .append("edit:K.Osoba:ContactPerson;")
            .append("edit:Mobil:MobileTel;")
            .append("edit:Telefon:Tel;")
            .append("edit:Fax:Fax;")
            .append("edit:E-Mail:Email;").toString()
    ) {
        override var mCommands = FragmentBaseNew.StdCommandsEditDelete

        init {
            // Adds command 1000 beside the standard edit/delete commands. Its handler ignores both
            // arguments, starts FragmentClientEditNew with this tab's mArgs and returns true.
            commands(
                FragmentBaseNew.Command(
                    1000,
                    "Zákazník",
                    2,
                    R.drawable.ic_person_black_32dp,
                    R.drawable.ic_person_white_32dp
                ) { _, _ ->
                    ActivityFragmentHost.startActivity(
                        appCompatActivity,
                        FragmentClientEditNew::class.java,
                        mArgs
                    )
                    true
                }
            )
        }
    }

    override fun updateToolbar() {
        // With no dao loaded, title and subtitle keep their previous values; otherwise they are
        // assigned before super.updateToolbar() runs.
        mData.dao?.also { dao ->
            mTitle = dao.mName
            mSubTitle = dao.address
        }
        super.updateToolbar()
    }

    override fun onAddTabs() {
        // No tabs are set while the dao is null; the order of the additions below is the tab
        // order.
        mData.dao?.also { dao ->
            mAdapter.setTabs(arrayListOf<TabInfo>().apply {
                this += TabInfo("Adresa", FragmentAdress::class.java, mArgs)
                // The Fakturace tab appears only when getBundle resolves the parent to a positive
                // row id, and it receives that bundle instead of mArgs.
                FragmentParent.getBundle(dao.mIDParent, mArgs)?.also { bundle ->
                    this += TabInfo("Fakturace", FragmentParent::class.java, bundle)
                }
                // Pobočky reuses the client list with dao.filterForBranches as its static filter.
                if (dao.hasBranches) {
                    this += TabInfo(
                        "Pobočky",
                        FragmentClientListNew::class.java,
                        MAQueryController.argsWithStaticFilter(mArgs, dao.filterForBranches)
                    )
                }
                // Each filter string starts with " AND " and names the client id through the alias
                // used by the target list (o, r, v or c), with the id placed between single
                // quotes.
                this += TabInfo(
                    "Doklady",
                    FragmentOrderListNew::class.java,
                    MAQueryController.argsWithStaticFilter(mArgs, " AND o.IDClient='${dao.mIDClient}'")
                )
                // Receivables match any id from dao.getParentsList, formatted by prepareSet for
                // the IN clause, rather than only this client's id.
                this += TabInfo(
                    "Pohledávky",
                    FragmentReceivableNew::class.java,
                    MAQueryController.argsWithStaticFilter(
                        mArgs,
                        " AND r.IDClient in ${MAQueryController.prepareSet(dao.getParentsList)}"
                    )
                )
                this += TabInfo(
                    "Návštěvy",
                    FragmentVisitHistoryNew::class.java,
                    MAQueryController.argsWithStaticFilter(mArgs, " AND v.IDClient='${dao.mIDClient}'")
                )
                this += TabInfo("Návrh objednávky", FragmentOrderProposalList::class.java, mArgs)
                this += TabInfo("Poznámka", FragmentCommentNewEditDelete::class.java, mArgs)
                // The tab is added only when user fields exist for nickname CLI and this client's
                // type; the same CLI key is written into its arguments.
                if (FragmentDetailUserFieldsNew.hasFields("CLI", dao.mType)) {
                    this += TabInfo(
                        "Uživatelské položky",
                        FragmentDetailUserFieldsNew::class.java,
                        Bundle(mArgs).also {
                            it.setArgsRecordId1(dao.mIDClient)
                            dao.mIDParent?.let { idParent -> it.setArgsRecordId2(idParent) }
                            dao.mType?.let { type -> it.setArgsKey1(type) }
                            it.setArgsTblNickName("CLI")
                        }
                    )
                }
                this += TabInfo(
                    "Mapa",
                    FragmentDetailMapNew::class.java,
                    MAQueryController.argsWithStaticFilter(mArgs, " AND c.IDClient='${dao.mIDClient}'")
                )
            })
        }
    }

    companion object {
        /**
         * Starts ActivityFragmentHost with this fragment class and the given sqlid.
         */
        fun open(activity: AppCompatActivity, sqlid: Long) {
            ActivityFragmentHost.startActivity(activity, FragmentClientDetailNew::class.java, sqlid)
        }
    }

    /**
     * The doubled backslashes are Kotlin escapes, so the key holds single backslash separators.
     */
    override var mFormOptionsKey = "Forms\\form_client_detail\\Options"
    /**
     * The tab host itself offers no commands; the edit, delete and client commands live on the
     * tabs.
     */
    override var mCommands = FragmentBaseNew.StdCommandsEmpty
    override var mDataClass = DS::class.java
}
