/*
 * Shows one tblEet record in two tabs: its fields and the list of responses that share its message
 * UUID. The toolbar and the open-document command both use DS. DS finds the source document
 * through the record's IDOrder, looking first for an order and then for a cash detail.
 */
package cz.zalnevia.magent.eet

import cz.zalnevia.magent.R
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.cash.DaoCashDetail
import cz.zalnevia.magent.cash.FragmentCashDetail
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentRecyclerViewBase
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.order.DaoOrder
import cz.zalnevia.magent.order.FragmentOrderDetail
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

class FragmentEetDetail : FragmentViewPager.TabLayout<FragmentEetDetail.DS>() {

    override var mCommands: IntArray? = FragmentBase.stdCommandsEmpty

    override var mTitle: String? = "Záznam EET"

    override var mDataClass: Class<DS>? = DS::class.java

    /**
     * Adds the one command this screen has on top of the empty standard set. Returning true marks
     * the action as handled.
     */
    init {
        commands(CommandActionItem("Zobrazit doklad",
            R.drawable.ic_baseline_open_in_browser_black_32,
            R.drawable.ic_baseline_open_in_browser_white_32) { _, _ ->
            mData.openDocument(this@FragmentEetDetail)
            true
        })
    }

    class DS : MADataSet<DaoEet>() {
        override val mDaoClass: Class<DaoEet> = DaoEet::class.java
        override var mTable: String = "tblEet"

        /**
         * Both lookups run at most once for each DS and use the IDOrder loaded at that moment. A
         * later change to the record does not refresh them.
         */
        val daoOrder by lazy { DaoOrder.forIdOrder(getDao()?.mIDOrder) }
        val daoCashDetail by lazy { DaoCashDetail.forId(getDao()?.mIDOrder) }

        /**
         * Order takes precedence over cash detail. If neither is found, the user sees a message
         * naming the IDOrder.
         */
        fun openDocument(fragmentOwner: FragmentData<*>) {
            val activity = fragmentOwner.appCompatActivity
            val order = daoOrder
            if (order != null) {
                FragmentOrderDetail.startFor(activity, order)
                return
            }
            val cashDetail = daoCashDetail
            if (cashDetail != null) {
                FragmentCashDetail.startFor(activity, cashDetail)
                return
            }
            activity.messageOk("doklad " + getDao()?.mIDOrder, "nelze dohledat")
        }
    }

    /**
     * Reading daoOrder and daoCashDetail here triggers their lazy lookups. The title follows the
     * same precedence as openDocument. For example, a record with no order but a cash detail is
     * titled "Pokladní Doklad".
     */
    override fun onToolbarUpdate(): DS {
        val data = mData

        val orderType = data.daoOrder?.orderType
        val cashDetail = data.daoCashDetail
        mTitle = if (orderType != null) orderType.name
            else if (cashDetail != null) "Pokladní Doklad"
            else "Nelze dohledat"
        mSubTitle = data.getDao()?.mIDOrder.ifnull("Neznámý doklad")

        return data
    }

    override fun onAddTabs() {
        mAdapter.setTabs(arrayListOf(
            FragmentViewPager.TabInfo("Detail", FragmentDetail::class.java, mArgs),
            FragmentViewPager.TabInfo("Historie", FragmentResponseList::class.java, mArgs)
        ))
    }

    /**
     * Each semicolon-separated entry names a label and a tblEet column, such as IDOrder or Pkp.
     * Renaming a column means changing its entry here.
     */
    class FragmentDetail : FragmentDetailLayout<DS>(
                        "edit:Doklad:IDOrder;"
                        + "edit:Storno:Cancel;"
                        + "edit:UUID:UuidZpravy::lines 2;"
                        + "edit:Dat.Odesl.:DatOdesl;"
                        + "edit:Prv.Zasl.:PrvniZaslani;"
                        + "edit:Porad.Cis.:PoradCis;"
                        + "edit:Dat.Trzby:DatTrzby;"
                        + "edit:Celk.Trzba:CelkTrzba;"
                        + "edit:ZaklDan1:ZaklDan1;"
                        + "edit:Dan1:Dan1;"
                        + "edit:ZaklDan2:ZaklDan2;"
                        + "edit:Dan2:Dan2;"
                        + "edit:ZaklDan3:ZaklDan3;"
                        + "edit:Dan3:Dan3;"
                        + "edit:Rezim:Rezim;"
                        + "edit:Fik:Fik::lines 2;"
                        + "edit:Bkp:Bkp::lines 2;"
                        + "edit:Pkp:Pkp::lines 6;"

        )

    class FragmentResponseList : FragmentListView<FragmentResponseList.QC>() {

        override var mCommands:IntArray? = FragmentRecyclerViewBase.stdCommandsSearch

        override var mDataClass: Class<QC>? = QC::class.java

        class QC : MAQueryController<DaoLiveData>() {
            override var mTable: String = "tblEetResponse"
            /**
             * coalesce shows the fiscal code when the server sent one and otherwise the error
             * text. The escaped $ signs keep a literal $ARGS_UuidZpravy$ token in the query,
             * matching the UUID that getNewFor copies into each response.
             */
            override val mQuery =
                "select sqlite_rowid as _id," +
                    "\nTime as _text0," +
                    "\ncoalesce(Fik,ErrText) as _text1" +
                    "\nfrom tblEetResponse where UuidZpravy=\$ARGS_UuidZpravy\$"
        }
    }
}
