/*
 * Shows one visit record from tblVisit as a tabbed pager whose tabs all read the same DS data set.
 * FragmentDetail and FragmentRating build their fields from colon-separated layout spec strings.
 * The other tabs list the client's documents, visits and receivables, each filtered by the
 * client's id. On back navigation the user may be asked to close the visit, and if it was closed,
 * to sync, before the normal back handling runs.
 */
package cz.zalnevia.magent.visit

import cz.zalnevia.magent.client.onClientToolbarUpdate
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.extensions.messageYesNoCancel
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.order.FragmentReceivable
import cz.zalnevia.magent.ordernew.FragmentOrderList
import cz.zalnevia.magent.argsIdClient
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sync.askToSync

import kotlin.reflect.KProperty0

class FragmentVisitDetailBase :
    FragmentViewPager.ScrollableTabLayout<FragmentVisitDetailBase.DS>()
{
    class DS : MADataSet<DaoVisit>() {
        override var mTable : String = "tblVisit"
        override val mDaoClass = DaoVisit::class.java

        // Offers to close an open, editable visit before leaving; the finalizer receives whether it was closed.
        fun checkForClose(fragmentOwner: FragmentData<*>, finalizer: (Boolean) -> Unit) {
            val activity = fragmentOwner.appCompatActivity
            // The dialog appears only when isEditable and canClose are both true; otherwise
            // finalizer(false) runs at once. Yes first validates with code 43, then closes the
            // document inside a background transaction and calls finalizer(true) when that
            // finishes.
            if (getDao()?.isEditable == true && getDao()?.canClose == true) activity.messageYesNoCancel(
                title = ifnull(getDao()?.title, "Uzavřít"),
                message = "Návštěva není uzavřena, přejete si ji uzavřít nyní?",
                onNo = { finalizer(false) },
                onYes = { fragmentOwner.validate(43) { _, _ ->
                    daoExecOnBackgroundWithTransaction(activity, "Uzavírám návštěvu", { finalizer(true) }) { _, _ ->
                        getDao()?.closeDocument(activity, false) }
                } }
            ) else finalizer(false)
        }
    }

    override var mDataClass : Class<DS>? = DS::class.java

    /**
     * Entries are separated by semicolons and their parts by colons; a value starting with # names
     * a computed property from mProperties instead of a data column.
     */
    class FragmentDetail : FragmentDetailLayout<DS>(
        "list_visit_type:Typ:IDVisitType:Typ návštěvy:select IDVisitType as _id, Name from tblVisitType;" +
        "info_client:Datum:IDClient:#visitDates;" +
        "info_client:Adresa:IDClient:#clientAddress:lines 5;" +
        "editro:Typ:client.type.Name;" +
        "editro:Kategorie:client.category.Name;" +
        "editro:Skupina 1:client.group1.Name;" +
        "editro:Skupina 2:client.group2.Name;" +
        "editro:Kontakt:client.ContactPerson;" +
        "editro:Telefon:client.Tel;" +
        "editro:Mobil:client.MobileTel;" +
        "editro:Fax:client.Fax;"
    ) {
        /**
         * Both getters are recomputed from the current DAO on every read, passing the visit or
         * address result through ifnull.
         */
        val visitDates : String get() = ifnull(mData.getDao()?.getVisitDates())
        val clientAddress : String get() = ifnull(mData.getDao()?.client?.getFullAddress("\n"))

        /**
         * The keys must match the #-names in the spec string exactly, or those fields have no
         * value source.
         */
        override val mProperties = arrayOf<Pair<String, KProperty0<String>>>(
            "#clientAddress" to ::clientAddress,
            "#visitDates" to ::visitDates
        )
    }

    /**
     * The rating query's parameter is bound from IDVisitType, so only ratings without a parent or
     * under the visit's type are listed.
     */
    class FragmentRating : FragmentDetailLayout<DS>(
        "list:Hodnocení:IDRating:Hodnocení návštěvy:select IDGroup as _id, Name from tblVisitRating where IDParent is null or IDParent=?:IDVisitType;" +
        "edit:Poznámka:Comment::lines 10;"
    )

    override fun onToolbarUpdate() = onClientToolbarUpdate(mData.getDao()?.client)

    /**
     * The export sync is offered only after a successful close; both branches end in
     * super.checkOnBackPressed with the original finalizer.
     */
    override fun checkOnBackPressed(finalizer: (Boolean) -> Unit) = mData.checkForClose(this)
    {
        if(it) mData.getDao()?.askToSync("sync_export_visits",
            this.appCompatActivity)
            { super.checkOnBackPressed(finalizer) }
        else super.checkOnBackPressed(finalizer)
    }

    /**
     * No tabs are set when the visit has no client. The client id is concatenated into each static
     * filter's SQL text, and receivables match any id from the client's parents list formatted by
     * prepareSet.
     */
    override fun onAddTabs() {
        mData.getDao()?.client?.let {
            // Written into mArgs before the tabs are built, so every tab's arguments carry the
            // client id.
            mArgs.argsIdClient = it.mIDClient
            mAdapter.setTabs(arrayListOf(
                FragmentViewPager.TabInfo("Detail", FragmentDetail::class.java, mArgs),
                FragmentViewPager.TabInfo("Doklady", FragmentOrderList::class.java,
                    MAQueryController.argsWithStaticFilter(mArgs, " AND o.IDClient='" + it.mIDClient + "'")
                ),
                FragmentViewPager.TabInfo("Návštěvy", FragmentVisitHistory::class.java,
                    MAQueryController.argsWithStaticFilter(mArgs, " AND v.IDClient='" + it.mIDClient + "'")
                ),
                FragmentViewPager.TabInfo("Pohledávky", FragmentReceivable::class.java,
                    MAQueryController.argsWithStaticFilter(mArgs, " AND r.IDClient in " + MAQueryController.prepareSet(it.getParentsList))
                ),
                FragmentViewPager.TabInfo("Hodnocení návštěvy", FragmentRating::class.java, mArgs)
            ))
        }
    }
}
