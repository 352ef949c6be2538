/*
 * Lists the price lists of type 'P' and offers a menu toggle that hides those assigned to clients.
 * It also opens a three-tab detail screen for one price list. The companion offers a single-choice
 * dialog for picking a price list or a discount. That dialog reads its rows from tblPriceList,
 * preselects an entry and stores the chosen index in FragmentOrderSettings. It then hands the
 * chosen id to the caller's block.
 */
package cz.zalnevia.magent.price

import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.addFormOptionsKey
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.order.FragmentOrderSettings
import cz.zalnevia.magent.projectionArrayListNullable
import cz.zalnevia.magent.settings.GlobalSettingsPreferenceValue
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController
import kotlin.reflect.KProperty0

class FragmentPriceLists : FragmentListView<FragmentPriceLists.QC>() {

    companion object {
        /**
         * Toggled by menu command 100 and read by QC.mQuery each time the query text is built.
         */
        var hideClientPricelists by GlobalSettingsPreferenceValue("HideClientPriceLists", false)

        /**
         * Discounts are tblPriceList rows of type 'D', so they use the same dialog.
         */
        fun selectDiscount(activity: AppCompatActivity, idDiscountToPreselect: String?, addNone: Boolean = false, block: (String?) -> Unit) {
            selectPriceList(activity, idDiscountToPreselect, "D", addNone, block)
        }

        /**
         * The block runs only after the positive button is pressed with an entry checked, and it
         * gets a null id only when addNone is set.
         */
        fun selectPriceList(activity: AppCompatActivity, idPriceListToPreselect: String?, priceListType: String = "P", addNone: Boolean = false, block: (String?) -> Unit) {
            // The union adds a row with a null id, so that "none" can be chosen.
            val sql = if (addNone) "select IDPriceList,Name from tblPriceList where IDType = ? union select null,'(žádný)'"
                      else         "select IDPriceList,Name from tblPriceList where IDType = ? "
            val priceListData = EntityQuery.selectStringArrays(Db.db, sql, priceListType)
            // Ids and names are projected from the same rows, so index i names the same entry in
            // both lists.
            val priceListIds = priceListData.projectionArrayListNullable(0)
            val priceListNames = priceListData.projectionArrayListNullable(1)
            // A given id that is not listed yields -1 from indexOf, so nothing is checked. Without
            // an id, the remembered choice is used, capped at the last entry.
            val priceListIndex = idPriceListToPreselect?.let { priceListIds.indexOf(it) } ?: (priceListIds.size - 1).coerceAtMost(FragmentOrderSettings.lastPriceListSelected)

            // With three entries, no given id and a remembered index of 5, the cap preselects
            // index 2.
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                    .setTitle(if (priceListType == "P") "Vyberte ceník"  else if (priceListType == "D") "Vyberte slevu" else "Vyberte typ($priceListType)")
                    .setSingleChoiceItems(priceListNames.toTypedArray(), priceListIndex, null)
                    .setCancelable(false)
                    .setNegativeButton("Zrušit", null)
                    .setPositiveButton("Vybrat") { dialog, _ ->
                        val selectedIndex = (dialog as AlertDialog).listView.checkedItemPosition
                        // With nothing checked the dialog closes and the block is not called.
                        if (selectedIndex < 0) return@setPositiveButton
                        // The index is saved before the null check, so a choice that never reaches
                        // the block is still remembered.
                        FragmentOrderSettings.lastPriceListSelected = selectedIndex
                        val newId = priceListIds[selectedIndex]
                        // Continues only when the id is present or a null choice is allowed;
                        // otherwise it returns early.
                        newId != null || addNone || return@setPositiveButton

                        block(newId)
                    }
                    .create().show()
        }
    }

    init {
        // The prepare step mirrors the flag into the check mark. The action flips the flag and
        // reloads the list, so that mQuery is rebuilt with or without the client filter.
        commands(CommandCheckable(100, "Skrýt firemní ceníky", MenuItem.SHOW_AS_ACTION_NEVER,
                                    prepare = { menuItem ->
                                        menuItem.isChecked = hideClientPricelists
                                    },
                                    action = { _, menuItem ->
                                        hideClientPricelists = !hideClientPricelists
                                        reloadContent(null)
                                        true
                                    }))
    }

    override var mTitle: String? = "Ceníky"
    override var mDataClass: Class<QC>? = QC::class.java
    override var mCtxDetailEditor: Class<*>? = FragmentPriceListDetail::class.java
    override var mFormOptionsKey: String? = "PriceListOptions;Forms\\form_price_list\\Options"

    class QC : MAQueryController<DaoLiveData>() {
        override var mTable = "tblPriceList"
        override val mSearchByDescriptor = "ID Ceníku:p.IDPriceList;Název:p.Name;Poznámka:p.Comment"
        /**
         * Built in a getter so the hide flag is read on each build. The `${'$'}` escape leaves a
         * literal $AND_EXP$ token in the text. In SQLite, concatenating a null gives null, so the
         * coefficient suffix appears only when Coefficient is set. For example, base "A" with 5
         * gives "Základ: A - 5%". A row without any base gives a null _text3.
         */
        override val mQuery: String get() = """select p.sqlite_rowid as _id, p.IDPriceList as ARGS_IDPriceList,
coalesce(p.Name,p.IDPriceList)  as _text0,
'ID: '||p.IDPriceList as _text2,
p.Comment as _text1,
'Základ: '|| ifnull(b.Name,p.IDPriceListBase) || ifnull(' - ' || p.Coefficient||'%','') as _text3
from tblPriceList p
left join tblPriceList b on p.IDPriceListBase=b.IDPriceList
where p.IDType='P' ${if (hideClientPricelists) "and p.IDPriceList not in (select IDPriceList from tblClient where IDPriceList is not null)" else ""}  ${'$'}AND_EXP$"""
        override val mOrderByDescriptor = "Název:p.Name:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;ID:p.IDPriceList:p.IDPriceList:p.IDPriceList;"
    }

    /**
     * Opens one price list with tabs for its details, prices and quantity discounts.
     */
    class FragmentPriceListDetail : FragmentViewPager.TabLayout<FragmentPriceListDetail.DS>() {
        override var mDataClass: Class<DS>? = DS::class.java
        override var mCommands: IntArray? = stdCommandsEmpty

        override fun onAddTabs() {
            // With no record loaded, no tabs are added.
            mData.getDao() ?: return
            // The options key is added to mArgs, which all three tabs share.
            mArgs.addFormOptionsKey(priceListOptions)
            mAdapter.setTabs(arrayListOf(FragmentViewPager.TabInfo("Detail", FragmentDetail::class.java, mArgs),
                                         FragmentViewPager.TabInfo("Ceny", FragmentPriceListPrices::class.java, mArgs),
                                         FragmentViewPager.TabInfo("Množstevní\nslevy", FragmentQuantityDiscountList::class.java, mArgs)))
        }

        override fun updateUI(enabled: Boolean) {
            // Title and subtitle are refreshed from the record only when enabled; the base update
            // always runs.
            if (enabled) {
                mData.getDao()?.let {
                    mTitle = it.mName ifnull it.mIDPriceList
                    mSubTitle = it.mComment
                }
            }
            super.updateUI(enabled)
        }

        class DS : MADataSet<DaoPriceList>() {
            override var mTable = "tblPriceList"
            override val mDaoClass = DaoPriceList::class.java
        }

        /**
         * The ID field carries a query that counts the rows of tblPriceListDetail and
         * tblPriceListDiscount for this id, and both placeholders take the id. The base list
         * offers only price lists of type 'P', and two labels use the #getCurrency token.
         */
        class FragmentDetail : FragmentDetailLayout<DS>
                ("edit:ID:IDPriceList::roif select (select count(sqlite_rowid) from tblPriceListDetail where IDPriceList=?) + (select count(sqlite_rowid) from tblPriceListDiscount where IDPriceList=?);" +
                 "edit:Název:Name;" +
                 "list:Základní\nceník:IDPriceListBase:Vyberte základní ceník:select IDPriceList as _id, Name as Name from tblPriceList where IDType='P';" +
                 "edit:Sleva %:Coefficient:Sleva v procentech;" +
                 "edit:Sleva #getCurrency:Offset:Sleva v #getCurrency;" +
                 "edit:Popis:Comment:Místo pro poznámku:lines 3;") {

            override var mCommands: IntArray? = stdCommandsEditDelete
            override var mFormOptionsKey: String? = "PriceListOptions;Forms\\form_price_list\\Options"
            /**
             * Maps the #getCurrency token in the field labels to the getCurrency getter.
             */
            override val mProperties: Array<Pair<String, KProperty0<String>>> = arrayOf("#getCurrency" to ::getCurrency)
            /**
             * Combines the record's currency with the default currency through ifnull; when no
             * record is loaded, the left side is null.
             */
            val getCurrency: String get() = mData.getDao()?.mIDCurrency ifnull DaoCurrency.getDefaultCurrency()
        }
    }
}

/**
 * Key added to the tab arguments in FragmentPriceListDetail.onAddTabs.
 */
const val priceListOptions = "PriceListOptions"
