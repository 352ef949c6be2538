/*
 * Lists client actions, which are price-list rows of type U, and opens a tabbed detail for the
 * chosen one. The list controller QC feeds FragmentListView, and FragmentClientActionDetail is its
 * detail editor. The detail fills three tabs from the same argument bundle: an editable form
 * (FragmentDetail over DS), the clients assigned to the action (FragmentClientList) and a prices
 * tab. Client assignment goes through the shared ClientSelectViewModel: the nested controller
 * registers itself there for its lifetime and turns check and uncheck events into
 * tblClientPriceList inserts and deletes.
 */
package cz.zalnevia.magent.price

import android.os.Bundle
import cz.zalnevia.magent.addFormOptionsKey
import cz.zalnevia.magent.argsIdClient
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.client.FragmentClientSelect
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentRecyclerViewBase
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

/**
 * Shared by the list and the detail as the first part of their form options keys and as the key
 * added to the detail's arguments.
 */
const val clientActionOptions = "ClientActionOptions"

class FragmentClientActionList : FragmentListView<FragmentClientActionList.QC>() {

    override var mTitle: String? = "Slevy na zákazníky"
    override var mDataClass: Class<QC>? = QC::class.java
    override var mCtxDetailEditor: Class<*>? = FragmentClientActionDetail::class.java
    override var mFormOptionsKey: String? = "$clientActionOptions;Forms\\form_action_list\\Options"

    class QC : MAQueryController<DaoLiveData>() {

        override val mDaoClass = DaoClientAction::class.java
        override var mTable = "tblPriceList"
        /**
         * The CASE shortens the date range: if start and end fall in the same month, only the
         * start day is shown, so days 5 and 20 give "05.-20." plus the end's full date. If they
         * fall in the same year, the start keeps day and month. Otherwise both full dates are
         * shown, each missing one becoming an empty string. In _text3, a null Coefficient makes
         * the whole " - n%" suffix null, which ifnull turns into ''. So base "X" with 10 gives "X
         * - 10%", and without a coefficient just "X".
         */
        override val mQuery = """|select p.sqlite_rowid as _id, p.IDPriceList as ARGS_IDPriceList,
                                 |coalesce(p.Name,p.IDPriceList) as _text0,
                                 |'ID: '||p.IDPriceList as _text2,
                                 |CASE
                                 |	WHEN strftime('%m.%Y',p.DateStart)=strftime('%m.%Y',p.DateEnd) THEN strftime('%d.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)
                                 |	WHEN strftime('%Y',p.DateStart)=strftime('%Y',p.DateEnd) THEN strftime('%d.%m.',p.DateStart) || '-' || strftime('%d.%m.%Y',p.DateEnd)
                                 |	ELSE coalesce(strftime('%d.%m.%Y',p.DateStart),'') || '-' || coalesce(strftime('%d.%m.%Y',p.DateEnd),'') END AS _text1,
                                 |ifnull(ifnull(b.Name,p.IDPriceListBase),'') || ifnull(' - ' || p.Coefficient||'%','') as _text3
                                 |from tblPriceList p left join tblPriceList b on p.IDPriceListBase=b.IDPriceList
                                 |where p.IDType='U' ${'$'}AND_EXP$""".trimMargin()

        override val mSearchByDescriptor = "ID Akce:p.IDPriceList;Název:p.Name;Poznámka:p.Comment"

        override val mOrderByDescriptor = "Název:p.Name:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;ID:p.IDPriceList:p.IDPriceList:p.IDPriceList;"
    }

    /**
     * Has no commands of its own (stdCommandsEmpty); editing happens in the Detail tab.
     */
    class FragmentClientActionDetail : FragmentViewPager.ScrollableTabLayout<FragmentClientActionDetail.DS>() {
        override var mCommands: IntArray? = stdCommandsEmpty
        override var mDataClass: Class<DS>? = DS::class.java
        override var mFormOptionsKey: String? = "$clientActionOptions;Forms\\form_action_list\\Options"

        override fun onAddTabs() {
            // The key is added before the tabs are built, so all three tabs receive the same mArgs
            // bundle that already holds it.
            mArgs.addFormOptionsKey(clientActionOptions)
            mAdapter.setTabs(arrayListOf(
                    FragmentViewPager.TabInfo(
                            "Detail",
                            FragmentDetail::class.java, mArgs),
                    FragmentViewPager.TabInfo(
                            "Zákazníci",
                            FragmentClientList::class.java, mArgs),
                    FragmentViewPager.TabInfo(
                            "Ceny",
                            FragmentPriceListPrices::class.java, mArgs)
            ))
        }

        override fun updateUI(enabled: Boolean) {
            if (enabled) {
                // The title falls back to the price-list ID when the action has no name. It is set
                // only while enabled and before the base updateUI runs.
                mData.getDao()?.let { dao ->
                    mTitle = dao.mName.ifnull(dao.mIDPriceList)
                    mSubTitle = dao.mComment
                }
            }
            super.updateUI(enabled)
        }

        class FragmentClientList : FragmentListView<FragmentClientList.QC>() {
            /**
             * Rows are never edited in place; clients are only added through FragmentClientSelect
             * or deleted.
             */
            override var meEditMode = FragmentData.eEditMode.NEVER
            override var mCommands: IntArray? = FragmentRecyclerViewBase.stdCommandsSearchNewDelete
            override var mDataClass: Class<QC>? = FragmentClientList.QC::class.java
            override var mCtxAppendEditor: Class<*>? = FragmentClientSelect::class.java

            class QC : MAQueryController<DaoLiveData>(), FragmentClientSelect.ClientSelectInterface {
                override val mDaoClass = DaoClientPriceList::class.java
                override var mTable = "tblClientPriceList"

                /**
                 * The \$ escapes keep the literal $ARGS_IDPriceList$ token in the string instead
                 * of starting Kotlin interpolation.
                 */
                override var csiForeignTableJoin: String = "join tblClientPriceList ext on ext.IDClient=c.IDClient AND ext.IDPriceList=\$ARGS_IDPriceList\$"

                /**
                 * Starts from tblClientPriceList and left-joins the client, so an assignment whose
                 * client is missing still lists, with null name fields.
                 */
                override val mQuery = "SELECT l.sqlite_rowid AS _id,\n" +
                        "c.Name AS _text0,\n" +
                        "coalesce(c.City,'') || coalesce(', ' || c.Street,'') as _text1,\n" +
                        "l.IDClient as _text2,\n" +
                        "c.ICO as _text3\n" +
                        "FROM tblClientPriceList l\n" +
                        "LEFT JOIN tblClient c ON c.IDClient=l.IDClient\n" +
                        "WHERE l.IDPriceList=\$ARGS_IDPriceList\$ \$AND_EXP\$ "

                override val mSearchByDescriptor = "ID Zákazníka:c.IDClient;Název:c.Name;Ulice:c.Street;Město:c.City;IČO:c.ICO"

                /**
                 * As a getter, this is rebuilt on every access, so a change to fNumericIDClient
                 * applies without recreating the controller. The numeric variant casts IDClient to
                 * Integer, so "10" sorts after "9" rather than before it.
                 */
                override val mOrderByDescriptor:String
                    get() {
                        val sbIdClient = if (ActivitySettings.PreferenceFragmentApp.fNumericIDClient)
                            "ID Klienta:cast(c.IDClient as Integer),c.Name:c.IDClient:c.IDClient:::noDefaultGroup;"
                        else
                            "ID Klienta:c.IDClient,c.Name:c.IDClient:c.IDClient:::noDefaultGroup;"

                        return "Název:c.Name,c.City,Street:upper(substr(c.Name,1,1)):upper(substr(c.Name,1,1)):asc;$sbIdClient" +
                                "Město:c.City,c.Name,c.Street:c.City:c.City;" +
                                "Typ:c.Type,c.Name,c.City:c.Type:c.Type;" +
                                "Kategorie:c.Category,c.Name,c.City:c.Category:c.Category;" +
                                "Skupina1:c.Group1,c.Name,c.City:c.Group1:c.Group1;" +
                                "Skupina2:c.Group2,c.Name,c.City:c.Group2:c.Group2;"
                    }

                init {
                    // Publishes this controller as ifc on the view model from the global provider.
                    // There is one such slot, so the last created controller wins.
                    FragmentBase.globalViewModelProvider.get(FragmentClientSelect.ClientSelectViewModel::class.java).ifc = this
                }

                override fun onCleared() {
                    // Clears the slot so the shared view model does not keep this controller after
                    // it is cleared.
                    FragmentBase.globalViewModelProvider.get(FragmentClientSelect.ClientSelectViewModel::class.java).ifc = null
                    super.onCleared()
                }

                // Checking a client assigns it to the action's price list, unchecking removes the assignment
                override fun setState(sqlid: Long, state: CheckedState, args: Bundle?, more: Boolean) {
                    // A checked state with a missing client ID or price-list ID inserts nothing
                    // and reports nothing. The new row is typed "U", matching the filter in the
                    // action list.
                    if (state.checked) {
                        val idclient = args?.argsIdClient
                        val idpricelist = mArgs.argsIDPriceList
                        if (idclient != null && idpricelist != null) {
                            DaoClientPriceList().also {
                                it.mIDType = "U"
                                it.mIDPriceList = idpricelist
                                it.mIDClient = idclient
                                it.insert()
                            }
                        }
                    } else if (state.sqlid_checked > 0L)
                        deleteRowForSqlid(state.sqlid_checked)
                }
            }
        }

        /**
         * The ID field's roif query adds the row counts from tblPriceListDetail and
         * tblPriceListDiscount for this price list, with one ? placeholder in each subquery. The
         * base-price-list choices are limited to IDType 'P'. The "#getCurrency" tokens in the
         * labels are resolved through mProperties.
         */
        class FragmentDetail : FragmentDetailLayout<DS>(
                "edit:ID Akce:IDPriceList::roif select (select count(sqlite_rowid) from tblPriceListDetail where IDPriceList=?) + (select count(sqlite_rowid) from tblPriceListDiscount where IDPriceList=?);"+
                            "edit:Název:Name:Název akce" +
                            ";list:Základní\nceník:IDPriceListBase:Vyberte základní ceník:" +
                            "select IDPriceList as _id, Name as Name from tblPriceList where IDType='P'" +
                            ";edit:Sleva %:Coefficient:Sleva v procentech" +
                            ";edit:Sleva #getCurrency:Offset:Sleva v #getCurrency" +
                            ";edit:Popis:Comment:Místo pro poznámku:lines 3" +
                            ";"
                ) {

            override var mCommands: IntArray? = stdCommandsEditDelete

            override val mProperties = arrayOf(
                    "#getCurrency" to ::getCurrency
            )

            /**
             * Uses the loaded DAO's currency, falling back through ifnull to the default currency
             * when there is no DAO or it has no currency.
             */
            val getCurrency get() = mData.getDao()?.mIDCurrency.ifnull(DaoCurrency.getDefaultCurrency())

            override var mDataClass: Class<DS>? = DS::class.java
        }

        class DS : MADataSet<DaoClientAction>() {
            override var mTable = "tblPriceList"
            override val mDaoClass = DaoClientAction::class.java
        }
    }
}
