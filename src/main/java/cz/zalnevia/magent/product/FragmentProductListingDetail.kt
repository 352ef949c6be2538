/*
 * Shows a client's sales listing as five swipeable tabs: one for products and one for each of four
 * product group tables. Each tab joins its source table to tblProductList for the client and the
 * tab's listing number, and gives every row a check flag that tells whether a listing row exists.
 * In checkable state, checking or unchecking a row inserts or deletes the matching tblProductList
 * row through DaoProductList. A detail editor edits the ID and discount coefficient of a listing
 * row. The group tabs share one query controller that reads its table and number from the tab
 * arguments, while the products tab subclasses it with a fixed table and its own query.
 */
package cz.zalnevia.magent.product

import android.os.Bundle

import cz.zalnevia.magent.copyWith
import cz.zalnevia.magent.get
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData.ToolbarUpdateInterface
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentRecyclerViewBase
import cz.zalnevia.magent.fragment.FragmentViewPager.ScrollableTabLayout
import cz.zalnevia.magent.fragment.FragmentViewPager.TabInfo
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MADataSetLiveData
import cz.zalnevia.magent.sql.MAQueryController.CheckedState
import cz.zalnevia.magent.sql.MAQueryController3StateActionMode
import cz.zalnevia.magent.product.DaoProduct.Companion.ARGS_IDProduct

class FragmentProductListingDetail : ScrollableTabLayout<MADataSetLiveData>() {
    override var mCommands: IntArray? = FragmentBase.stdCommandsEmpty
    /**
     * Every instance uses the one config object held in the companion.
     */
    init {
        settings  = productListingSettings
    }
    companion object {
        /**
         * Argument keys that onAddTabs writes and QC.initFromArgs reads.
         */
        const val ARGS_Table            = "ARGS_Table"
        const val ARGI_Number           = "ARGI_Number"
        val productListingSettings      = ModuleConfig(FragmentProductListingDetail::class.java)
    }
    /**
     * The products tab gets mArgs unchanged, so its controller keeps mNumber 0. Group tab N gets
     * mArgs with table tblProductGroupN and number N added through copyWith, so Skupina3 queries
     * tblProductGroup3 with listing number 3.
     */
    override fun onAddTabs() {
        mAdapter.setTabs(arrayListOf(
            TabInfo("Produkty",  FragmentProductListing::class.java, mArgs),
            TabInfo("Skupina1",   FragmentListingBase::class.java,  mArgs.copyWith(ARGS_Table to "tblProductGroup1", ARGI_Number to 1)),
            TabInfo("Skupina2",   FragmentListingBase::class.java,  mArgs.copyWith(ARGS_Table to "tblProductGroup2", ARGI_Number to 2)),
            TabInfo("Skupina3",   FragmentListingBase::class.java,  mArgs.copyWith(ARGS_Table to "tblProductGroup3", ARGI_Number to 3)),
            TabInfo("Skupina4",   FragmentListingBase::class.java,  mArgs.copyWith(ARGS_Table to "tblProductGroup4", ARGI_Number to 4))
        ))
    }

    open class FragmentListingBase<DATA: FragmentListingBase.QC>: FragmentListView<DATA>(), ToolbarUpdateInterface {
        override var mCommands: IntArray?                      = FragmentRecyclerViewBase.stdCommandsSearchLabelsNewCheckMultiple
        /**
         * Unchecked cast of the base QC class; FragmentProductListing overrides it with its own
         * QC.
         */
        override var mDataClass: Class<DATA>?                     = (QC::class.java) as Class<DATA>
        override val subtitle                       = "pro zákazníka"
        override var mCtxDetailEditor: Class<*>?    = FragmentDetail::class.java
        /**
         * Appends the number with no space, so listing number 2 gives "Prodejní listing skupiny2".
         */
        override val title: String
            get()                                   = "Prodejní listing skupiny" + mData.mNumber

        open class QC: MAQueryController3StateActionMode<DaoProductList>() {
            /**
             * Must hold a value before mQuery is read. Group tabs get it from ARGS_Table, and the
             * products subclass overrides it with a fixed table.
             */
            override lateinit var mTable: String
            override val mDaoClass: Class<DaoProductList>
                                                    = DaoProductList::class.java
            var mNumber                             = 0
            val idClient
                get() = mArgs.getString("ARGS_IDClient")

            override val mSearchByDescriptor        = "ID Produktu:pl.IDProduct;Název:g.Name;Skupina1:g.Name;"
            override val mOrderByDescriptor         = "Název:g.Name:upper(substr(g.Name,1,1)):upper(substr(g.Name,1,1)):asc;ID:pl.IDProduct:pl.IDProduct:pl.IDProduct;"
            override fun initFromArgs(args: Bundle) {
                // A missing key leaves the current value, so mNumber stays 0 and mTable keeps any
                // value a subclass gave it.
                if (args.containsKey(ARGS_Table)) mTable    = args.getString(ARGS_Table) !!
                if (args.containsKey(ARGI_Number)) mNumber  = args.getInt(ARGI_Number)
                super.initFromArgs(args)
            }
            /**
             * When no listing row joins, the group rowid is negated, so group rowid 7 yields _id
             * -7 while a listed row uses the listing rowid. The join kind switches with checkable
             * state, and the ${'$'} escapes leave a literal $ARGS_IDClient$ marker in the SQL
             * text. _text1 builds a path from up to three tblProductGroup1 levels: parents A and B
             * over group C give "A/B/C", and a missing parent drops out because NULL||'/' is NULL.
             * Coefficient 5 gives "Sleva: 5%", and no listing row gives an empty string.
             */
            override val mQuery: String             get() = """select coalesce(pl.sqlite_rowid,-g.sqlite_rowid) as _id, g.IDGroup as $ARGS_IDProduct, pl.Number as _AGRI_Number,
case when pl.sqlite_rowid is null then 0 else 1 end as _check,
coalesce(g.Name,pl.IDProduct)  as _text0,
'ID: '||g.IDGroup as _text2,
coalesce(ppg1.Name||'/','') || coalesce(pg1.Name||'/','') || coalesce(g1.Name,g.IDGroup,'') as _text1,
coalesce('Sleva: '||pl.Coefficient||'%','') _text3
from $mTable g
${EntityQuery.innerIf(!isInCheckableState())} join tblProductList pl on g.IDGroup=pl.IDProduct and pl.Number=$mNumber and pl.IDClient=${'$'}ARGS_IDClient${'$'}
left join tblProductGroup1 g1 on g1.IDGroup=pl.IDProduct
left join tblProductGroup1 pg1 on pg1.IDGroup=g1.IDParent
left join tblProductGroup1 ppg1 on ppg1.IDGroup=pg1.IDParent
"""
            // Checking a row adds the item to the client's listing, unchecking removes it
            override fun onCheckedItemChanged(sqlid: Long, state: CheckedState, args: Bundle?, more: Boolean) {
                // Without a cursor the event is dropped. Locking the cursor keeps other code that
                // synchronizes on it from moving it between the position change and the column
                // read.
                val cursor = mCursor ?: return
                synchronized(cursor) {
                    if (cursor.moveToPosition(state.position)) {
                        // A row whose product ID column is null changes nothing.
                        cursor.get(ARGS_IDProduct)?.let {
                            val dao = DaoProductList.forIdClientIdProduct(idClient, it, mNumber)
                            // The lookup is by client, product and this tab's listing number. A
                            // row is inserted only if none exists and deleted only if one does, so
                            // repeated check events never duplicate or fail.
                            if (state.checked && dao == null) {
                                DaoProductList().apply {
                                    mIDClient       = idClient
                                    mIDProduct      = it
                                    // Inside apply, the bare name would refer to the DAO's own
                                    // mNumber, so the label is needed to reach the controller's
                                    // listing number.
                                    mNumber         = this@QC.mNumber
                                    insert()
                                }
                            }
                            else if (!state.checked && dao != null) {
                                dao.delete()
                            }
                        }
                    }
                }
            }
        }

        /**
         * The layout string declares two editors, one for the IDProduct column and one for the
         * Coefficient column.
         */
        class FragmentDetail : FragmentDetailLayout<FragmentDetail.DS>("editro:ID:IDProduct;editf:Sleva(%):Coefficient;") {
            override var mDataClass: Class<DS>? = DS::class.java
            class DS: MADataSet<DaoProductList>(){
                override val mDaoClass: Class<DaoProductList> = DaoProductList::class.java
                /**
                 * Same table that the check handler inserts into and deletes from.
                 */
                override var mTable = "tblProductList"    }
        }
    }
    /**
     * In the products tab, checking a row inserts it with mNumber 0, which the query's match on
     * Number null or 0 then finds.
     */
    class FragmentProductListing(): FragmentListingBase<FragmentProductListing.QC>(), ToolbarUpdateInterface {
        class QC: FragmentListingBase.QC() {
            override var mTable : String                    = "tblProduct"
            override val mSearchByDescriptor                = "ID Produktu:pl.IDProduct;Název:p.Name;Skupina1:g1.Name;"
            override val mOrderByDescriptor                 = "Název:p.Name:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;ID:pl.IDProduct:pl.IDProduct:pl.IDProduct;"
            /**
             * Like the group query but rooted at tblProduct. The path has up to four group levels
             * and falls back to the raw Group1 value when g1 has no name. The ${'\n'} escape puts
             * a real newline before the pack size line.
             */
            override val mQuery: String                     get()= """select coalesce(pl.sqlite_rowid,-p.sqlite_rowid) as _id, p.IDProduct as $ARGS_IDProduct, pl.Number as _AGRI_Number,
case when pl.sqlite_rowid is null then 0 else 1 end as _check,
coalesce(p.Name,pl.IDProduct)  as _text0,
'ID: '||p.IDProduct as _text2,
coalesce(pppg1.name||'/','') || coalesce(ppg1.name||'/','') || coalesce(pg1.name||'/','') || coalesce(g1.Name,p.Group1) ||
coalesce('${'\n'}Velikost balení: ' || p.PcsPerUnit,'') as _text1,
coalesce('Sleva: '||pl.Coefficient||'%','') _text3
from tblProduct p
${EntityQuery.innerIf(!isInCheckableState())} join tblProductList pl on p.IDProduct=pl.IDProduct and (pl.Number is null or pl.Number=0) and pl.IDClient=${'$'}ARGS_IDClient${'$'}
left join tblProductGroup1 g1 on g1.IDGroup=p.Group1
left join tblProductGroup1 pg1 on pg1.IDGroup=g1.IDParent
left join tblProductGroup1 ppg1 on ppg1.IDGroup=pg1.IDParent
left join tblProductGroup1 pppg1 on pppg1.IDGroup=ppg1.IDParent
"""
        }
        override var mDataClass: Class<QC>?                     = QC::class.java
        override val title                          = "Prodejní listing produktů"
        override val subtitle                       = "pro zákazníka"
    }
}
