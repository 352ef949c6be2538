/*
 * Shows one visit as a tabbed screen and offers to close the visit before the user leaves it. The
 * nested DS data set loads the visit from tblVisit. Its checkForClose asks the user, validates and
 * closes the document in a write transaction. The close command registered in init and the
 * back-press handler both go through askForCloseVisit, which can then offer a sync export.
 * onAddTabs builds the tabs from the visit's client, and two nested layouts describe their fields
 * with spec strings.
 */
package cz.zalnevia.magent.visit

import cz.zalnevia.magent.client.onClientToolbarUpdate
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.extensions.messageYesNoCancel
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.order.FragmentOrderList
import cz.zalnevia.magent.order.FragmentReceivable
import cz.zalnevia.magent.argsIdClient
import cz.zalnevia.magent.argsIdType
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.execOnWriterWithProgressAndTransaction
import cz.zalnevia.magent.sync.SyncImpl
import kotlin.reflect.KProperty0

class FragmentVisitDetail: FragmentViewPager.ScrollableTabLayout<FragmentVisitDetail.DS>() {
    public override var mDataClass: Class<DS>? = DS::class.java

    class DS: MADataSet<DaoVisit>() {
        override val mDaoClass: Class<DaoVisit> = DaoVisit::class.java

        override var mTable: String = "tblVisit"

        /**
         * Reports false at once when there is no visit or it is not editable or closable. The
         * first dialog callback also reports false. The second callback validates under the close
         * command's id, then hands finalizer(true) to the writer helper, whose trailing block runs
         * closeDocument.
         */
        fun checkForClose(fragmentOwner: FragmentData<*>, message: String, finalizer: (Boolean) -> Unit) {
            val activity = fragmentOwner.appCompatActivity
            if (getDao() == null || getDao()?.isEditable != true || getDao()?.canClose != true)
                return finalizer(false)
            activity.messageYesNoCancel(getDao()?.title.ifnull("Uzavřít návštěvu"), message, {
                finalizer(false)
            }) {
                // Validates with the same id as the close command registered in init.
                fragmentOwner.validate(MAgentApp.CMD_CLOSE_DOCUMENT) { _, _ ->
                    fragmentOwner.execOnWriterWithProgressAndTransaction("Uzavírám návštěvu", {
                        finalizer(true)
                    }) {
                        getDao()?.closeDocument(activity, false)
                    }
                }
            }
        }
    }

    init {
        // The toolbar command passes a null finalizer, so nothing extra runs after the close flow.
        commands(
            Command(MAgentApp.CMD_CLOSE_DOCUMENT, "Uzavřít návštěvu") { _, _ ->
                askForCloseVisit("Přejete si ji uzavřít návštěvu nyní?", null)
                true
            }
        )
    }

    override fun onToolbarUpdate() {
        updateClientToolbar()
    }

    fun updateClientToolbar() { 
        onClientToolbarUpdate(mData.getDao()?.client)
    }

    /**
     * super.onBackPressed is deferred until askForCloseVisit finishes. A visit that cannot be
     * closed reports false at once, so back navigation goes ahead without a prompt.
     */
    override fun onBackPressed(finalizer: ((Boolean) -> Unit)?) {
        askForCloseVisit("Návštěva není uzavřena, přejete si ji uzavřít nyní?",
            { super.onBackPressed(finalizer) })
    }

    /**
     * When the close went through, the finalizer is passed to askToSync with the visit title under
     * "SyncExportVisits". Otherwise it runs directly. A null finalizer is skipped.
     */
    fun askForCloseVisit(message: String, finalizer: (() -> Unit)?) {
        mData.checkForClose(this, message) { doClose ->
            if (doClose)
                SyncImpl.askToSync("SyncExportVisits", mData.getDao()?.title, appCompatActivity, finalizer)
            else
                finalizer?.invoke()
        }
    }

    /**
     * The back-press callback is registered here and removed in onPause, so the close prompt only
     * applies while this fragment is resumed.
     */
    override fun onResume() {
        addBackPressedCallback()
        super.onResume()
    }

    override fun onPause() {
        removeBackPressedCallback()
        super.onPause()
    }

    override fun onAddTabs() {
        // Without a client no tabs are set. mArgs is changed in place to carry the client id and
        // is shared by the Detail and rating tabs. The other tabs get static SQL filters with the
        // client id. The receivables and photo tabs match the client's parent list instead.
        mData.getDao()?.client?.let { client ->
            mArgs.argsIdClient = client.mIDClient
            mAdapter.setTabs(arrayListOf(
                FragmentViewPager.TabInfo("Detail", FragmentDetail::class.java, mArgs),
                FragmentViewPager.TabInfo("Doklady", FragmentOrderList::class.java, MAQueryController.argsWithStaticFilter(mArgs, " AND o.IDClient='${client.mIDClient}'")),
                FragmentViewPager.TabInfo("Návštěvy", FragmentVisitHistory::class.java, MAQueryController.argsWithStaticFilter(mArgs, " AND v.IDClient='${client.mIDClient}'")),
                FragmentViewPager.TabInfo("Pohledávky", FragmentReceivable::class.java, MAQueryController.argsWithStaticFilter(mArgs, " AND r.IDClient in " + MAQueryController.prepareSetString(client.getParentsList))),
                FragmentViewPager.TabInfo("Foto", FragmentVisitPhoto::class.java, MAQueryController.argsWithStaticFilter(mArgs, " AND r.IDClient in " + MAQueryController.prepareSetString(client.getParentsList)).also { it.argsIdType = "Visit" }),
                FragmentViewPager.TabInfo("Hodnocení návštěvy", FragmentRating::class.java, mArgs)
            ))
        }
    }
    /**
     * Fields are separated by semicolons and their parts by colons. Entries ending in #visitDates
     * or #clientAddress are resolved through mProperties.
     */
    class FragmentDetail: FragmentDetailLayout<DS>("list_visit_type:Typ:IDVisitType:Typ návštěvy:select IDVisitType as _id, Name from tblVisitType;info_client:Datum:IDClient:#visitDates;info_client:Adresa:IDClient:#clientAddress:lines 5;editro:Typ:client.type.Name;editro:Kategorie:client.category.Name;editro:Skupina 1:client.group1.Name;editro:Skupina 2:client.group2.Name;editro:Kontakt:client.ContactPerson;editro:Telefon:client.Tel;editro:Mobil:client.MobileTel;editro:Fax:client.Fax;") {
        val clientAddress: String
            get() = mData.getDao()?.client?.getFullAddress("\n").ifnull()
        val visitDates: String
            get() = mData.getDao()?.visitDates.ifnull()

        /**
         * Each getter falls back through ifnull() when the visit or client is missing.
         */
        override val mProperties: Array<Pair<String, KProperty0<String>>> = arrayOf(
                "#clientAddress" to ::clientAddress,
                "#visitDates" to ::visitDates
        )
    }

    /**
     * The rating query's parameter is the visit's IDVisitType, so only ratings with no parent or
     * with that type as parent are listed.
     */
    class FragmentRating : FragmentDetailLayout<DS>("list:Hodnocení:IDRating:Hodnocení návštěvy:select IDGroup as _id, Name from tblVisitRating where IDParent is null or IDParent=?:IDVisitType;edit:Poznámka:Comment::lines 10;")
}
