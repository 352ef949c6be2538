/*
 * Supplies the product list shown while an order is being edited. doInBackground assembles one SQL
 * select over products and runs it through executeQuery. The select joins the current order's
 * detail rows, stock, order proposals, product sets and group hierarchies, and filters by
 * FragmentOrderEditSettings flags, the selected group ids and the client's product listings. Order
 * context such as the detail table, client, stock and price list is read live from the shared
 * OrderModelGlobal on every access. Rows are bound through per-row data objects cached by product
 * and detail sqlid, and the handleAddOrderPcs methods write quantity changes back into those
 * cached objects.
 */
package cz.zalnevia.magent.order

import android.content.SharedPreferences
import android.database.Cursor

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.LongLong
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.extensions.StringBuilder2048
import cz.zalnevia.magent.extensions.plus
import cz.zalnevia.magent.extensions.plusAssign
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.getLong
import cz.zalnevia.magent.getLongNotNull
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.iif
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.order.OrderInterface.AddMode
import cz.zalnevia.magent.order.OrderInterface.EAddResult
import cz.zalnevia.magent.price.DaoPriceList
import cz.zalnevia.magent.product.DaoProduct.ProductPackaging
import cz.zalnevia.magent.product.DaoProductSet
import cz.zalnevia.magent.product.InterfaceProductSelectQC
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.stock.DaoStock
import cz.zalnevia.magent.stock.DaoStockItem

/**
 * Inherits savePersistentData and loadPersistentData from both MAQueryController and
 * InterfaceProductSelectQC, so Kotlin requires the explicit overrides below that name each
 * supertype.
 */
open class QCOrderEdit : MAQueryController<DaoLiveData>(), InterfaceProductSelectQC {

    /**
     * Obtained from the global view model provider, so every instance of this controller shares
     * one order model and sees the same current order.
     */
    val mOrderModel = FragmentBase.globalViewModelProvider.get(OrderModelGlobal::class.java)

    override var mTable = "tblProduct"
    /**
     * Each semicolon-separated entry pairs a label shown to the user with the product column it
     * searches, written with the p alias.
     */
    override val mSearchByDescriptor = "IDProduktu:p.IDProduct;EAN kód:p.Code;Název:p.Name;Zkratka:p.NickName;Poznámka:p.Comment"
    override val mOrderByDescriptor = "Název:p.Name,p.IDProduct:substr(p.Name,1,1):substr(p.Name,1,1):asc;Řádek1:d.Line:(d.Line-1)/10:CAST(((d.Line-1)/10)*10+1 AS text)||'-'||CAST(((d.Line-1)/10+1)*10 AS text):asc::noDefaultGroup;Řádek2:d.Line:(d.Line-1)/10:CAST(((d.Line-1)/10)*10+1 AS text)||'-'||CAST(((d.Line-1)/10+1)*10 AS text):asc;ID Produktu:p.IDProduct,p.Name:p.IDProduct:p.IDProduct;"

    /**
     * Lazy, so tblDetail is read once at first access; a later change of the order model's detail
     * table is not reflected in this map.
     */
    override val mAliasMap by lazy {
        mapOf<String?, String>(     // alias query tables
                Pair("d", tblDetail),
                Pair("p", "tblProduct")
        )
    }

    /**
     * Rebuilt in full by doInBackground on each run before executeQuery is called.
     */
    override var mQuery = ""

    /**
     * Selected group ids that doInBackground applies as prefix filters, only while
     * showGroupSearchPanel is on; null means no filter on that group.
     */
    override var mSelectedIdGroup1: String? = null
    override var mSelectedIdGroup2: String? = null
    override var mSelectedIdGroup3: String? = null
    override var mSelectedIdGroup4: String? = null
    /**
     * Calls both supertype implementations, interface first, so the state of each is saved;
     * loadPersistentData keeps the same order.
     */
    override fun savePersistentData(editor: SharedPreferences.Editor) {
        super<InterfaceProductSelectQC>.savePersistentData(editor)
        super<MAQueryController>.savePersistentData(editor)
    }

    override fun loadPersistentData(prefs: SharedPreferences) {
        super<InterfaceProductSelectQC>.loadPersistentData(prefs)
        super<MAQueryController>.loadPersistentData(prefs)
    }

    /**
     * These getters re-read mOrderModel.ifc on every access rather than holding a copy, so they
     * follow whichever order the shared model currently holds.
     */
    val idOrder: String get() = ifcOrder.idOrder
    val tblOrderColumn: String get() = ifcOrder.idOrderColumn
    val tblDetail: String get() = ifcOrder.tblDetail

    val ifcOrder get() = mOrderModel.ifc
    val idClient get() = ifcOrder.mIDClient
    val client get() = ifcOrder.client
    val idStock get() = ifcOrder.mIDStock
    val stock: DaoStock? get() = ifcOrder.stock
    val idPriceList get() = ifcOrder.mIDPriceList
    val priceList: DaoPriceList? get() = ifcOrder.priceList

    /**
     * Keyed by the pair of product sqlid and detail sqlid, with 0 as the detail sqlid of a product
     * not yet on the order, so each listed row keeps one data object across rebinds.
     */
    val mViewHolderDataCache = HashMap<LongLong, OrderEditSingleData>(37)

    var mfEnabled = true

    /**
     * Marks entries invalid without removing them, so rows bound afterwards reuse the same objects
     * and can reload their state.
     */
    fun invalidateViewHolderDataCache() {
        mViewHolderDataCache.forEach { it.value.mfInvalid = true }
    }

    /**
     * Builds the select as one string. Every optional filter is appended with a trailing 'and',
     * and the closing (1=1) ends that chain whatever filters were added. The literal $AND_EXP$
     * token is left in the text as is for executeQuery.
     */
    override suspend fun doInBackground(): MATaskState {
        // manual construction of query.
        mQuery = StringBuilder2048("select random() as _id" +
                    ",p.sqlite_rowid as sqlid_product" +
                    ",p.IDProduct as IDProduct" +
                    ",p.Code as Code" +
                    ",p.IDVAT as IDVAT" +
                    ", p.Flags as Flags" +
                    "\n,g1.Value as Color1" +
                    ", g2.Value as Color2" +
                    ", p.Picture as Picture").apply {
            // With an order id, the row carries its detail sqlid and item id, and the detail's
            // packaging overrides the product's; without one, only the product packaging is
            // selected.
            plusAssign(if (!idOrder.isnull()) ",coalesce(d.Packaging,p.Packaging) as Packaging,d.sqlite_rowid as sqlidDetail,d.IDItem as IDItem" else ",p.Packaging as Packaging")
            if (FragmentOrderEditSettings.displayGroup1)
                // Puts up to three ancestor group names, joined with '/', before the group's own
                // name, e.g. ancestors Food and Dairy give 'Food/Dairy/Milk'. A missing ancestor
                // adds '' because null||'/' stays null, and a group absent from tblProductGroup1
                // falls back to the raw p.Group1 value.
                plusAssign(",coalesce(pppg1.name||'/','') || coalesce(ppg1.name||'/','') || coalesce(pg1.name||'/','') || coalesce(g1.Name,p.Group1) as Group1Name")
            if (FragmentOrderEditSettings.displayGroup2)
                plusAssign(",coalesce(pppg2.name||'/','') || coalesce(ppg2.name||'/','') || coalesce(pg2.name||'/','') || coalesce(g2.Name,p.Group2) as Group2Name")
            if (FragmentOrderEditSettings.displayGroup3)
                plusAssign(",coalesce(pppg3.name||'/','') || coalesce(ppg3.name||'/','') || coalesce(pg3.name||'/','') || coalesce(g3.Name,p.Group3) as Group3Name")
            if (FragmentOrderEditSettings.displayGroup4)
                plusAssign(",coalesce(pppg4.name||'/','') || coalesce(ppg4.name||'/','') || coalesce(pg4.name||'/','') || coalesce(g4.Name,p.Group4) as Group4Name")
            // Stock detail is joined only when a stock is set; the showOnStock filter below checks
            // idStock too, so it never refers to st without this join.
            plusAssign("from tblProduct p")
            if (!idStock.isnull()) {
                plusAssign("left join tblStockDetail st ON st.IDStock='$idStock' AND st.IDProduct=p.IDProduct")
            }
            // Detail rows are restricted to this order, and to the client when one is set. The
            // join type follows showOnDocument through innerIf.
            plusAssign("${EntityQuery.innerIf(FragmentOrderEditSettings.showOnDocument)}join $tblDetail d on d.IDProduct=p.IDProduct and d.${tblOrderColumn}='$idOrder'${
                iif (!idClient.isnull(), " AND d.IDClient='$idClient'")
            }")
            // An inner join, so for a client with order proposals only products proposed for that
            // client or for all clients (null IDClient) remain. The where clause cannot restore
            // the others, even rows already on the order.
            if (client?.hasOrderProposal == true && FragmentOrderEditSettings.showOnOrderProposal && !idClient.isnull()) {
                plusAssign("inner join tblOrderProposal op ON op.IDProduct=p.IDProduct and (op.IDClient is null or op.IDClient='$idClient')")
            }
            if (!FragmentOrderEditSettings.showHiddenProducts) {
                // dr is the detail row that d points to through IDRelated, and ps is the set entry
                // listing d's product as a member of dr's product. Rows with no related detail get
                // a null ps and pass the hidden filter.
                plusAssign("left join $tblDetail dr on dr.rowid=d.IDRelated left join tblProductSet ps on ps.IDSet=dr.IDProduct and ps.IDProduct=d.IDProduct")
            }
            // g1 and g2 are always joined because Color1 and Color2 in the select read their
            // Value; groups 3 and 4 are joined only when their name columns are selected.
            plusAssign("left join tblProductGroup1 g1 on g1.IDGroup=p.Group1")
            if (FragmentOrderEditSettings.displayGroup1)
                // Joins the parent chain three levels up, matching the ancestor names built for
                // Group1Name.
                plusAssign("left join tblProductGroup1 pg1 on pg1.IDGroup=g1.IDParent\nleft join tblProductGroup1 ppg1 on ppg1.IDGroup=pg1.IDParent\nleft join tblProductGroup1 pppg1 on pppg1.IDGroup=ppg1.IDParent")
            plusAssign("left join tblProductGroup2 g2 on g2.IDGroup=p.Group2")
            if (FragmentOrderEditSettings.displayGroup2)
                plusAssign("left join tblProductGroup2 pg2 on pg2.IDGroup=g2.IDParent\nleft join tblProductGroup2 ppg2 on ppg2.IDGroup=pg2.IDParent\nleft join tblProductGroup2 pppg2 on pppg2.IDGroup=ppg2.IDParent")
            if (FragmentOrderEditSettings.displayGroup3)
                plusAssign("left join tblProductGroup3 g3 on g3.IDGroup=p.Group3\nleft join tblProductGroup3 pg3 on pg3.IDGroup=g3.IDParent\nleft join tblProductGroup3 ppg3 on ppg3.IDGroup=pg3.IDParent\nleft join tblProductGroup3 pppg3 on pppg3.IDGroup=ppg3.IDParent")
            if (FragmentOrderEditSettings.displayGroup4)
                plusAssign("left join tblProductGroup4 g4 on g4.IDGroup=p.Group4\nleft join tblProductGroup4 pg4 on pg4.IDGroup=g4.IDParent\nleft join tblProductGroup4 ppg4 on ppg4.IDGroup=pg4.IDParent\nleft join tblProductGroup4 pppg4 on pppg4.IDGroup=ppg4.IDParent")
            plusAssign("where ")
            // With showOnDocument, rows already on this order pass regardless of every filter
            // that follows, because they sit on the left of the "or".
            plus(if (FragmentOrderEditSettings.showOnDocument) "(d.sqlite_rowid is not null)or(" else "(")
            // Drops products whose set entry flags contain DaoProductSet.HIDDEN; a null ps.Flags
            // keeps the row.
            if (!FragmentOrderEditSettings.showHiddenProducts) {
                plusAssign("(ps.Flags is null or ps.Flags not like '%" + DaoProductSet.HIDDEN + "%') and")
            }
            // Keeps only products that appear in the detail of some price list in
            // priceList.setOfParents.
            if (FragmentOrderEditSettings.showOnPriceList && priceList != null) {
                plusAssign("(p.IDProduct in (select distinct IDProduct from tblPriceListDetail where IDPriceList in ${priceList!!.setOfParents})) and")
            }
            if (!ifcOrder.productFilter.isnull()) {
                plus(ifcOrder.productFilter.ifnull())
            }

            // Read as a || (b && c): the listing applies to the client when its own list flag is
            // set, or when showOnProductListing is on and the client has a listing. fGlobal works
            // the same way with the global list flag.
            val fClient = client?.mProductList.ifnull() || FragmentOrderEditSettings.showOnProductListing && client?.hasProductListing.ifnull()
            val fGlobal = client?.mGlobalList.ifnull() || FragmentOrderEditSettings.showOnProductListing && client?.hasProductListing.ifnull()

            // Each tblProductList row matches by Number: null or 0 compares the product id, and 1
            // to 4 compare the product's Group1 to Group4, so Number=2 with IDProduct 'X' admits
            // every product whose Group2 is 'X'. With both flags set, the client's rows and the
            // global rows (null IDClient) are combined with or.
            if (fClient || fGlobal) {
                plusAssign("""p.IDProduct in (select distinct p2.IDProduct from tblProduct p2
inner join tblProductList plist on (${iif(fClient, """plist.IDClient='$idClient'${iif(fGlobal, "or ")}""")}${iif(fGlobal, "plist.IDClient is null")})
and ((p2.IDProduct=plist.IDProduct and (plist.Number is null or plist.Number=0))or(p2.Group1=plist.IDProduct and plist.Number=1)
or(p2.Group2=plist.IDProduct and plist.Number=2)or(p2.Group3=plist.IDProduct and plist.Number=3)
or(p2.Group4=plist.IDProduct and plist.Number=4))) and""")
            }

            // Free stock is StockPcs minus Blocked, with a missing Blocked taken as 0: 5 in stock
            // and 5 blocked gives 0, which drops the product unless its Flags contain V.
            if (FragmentOrderEditSettings.showOnStock && !idStock.isnull()) {
                plusAssign("((st.StockPcs-coalesce(st.Blocked,0.0))>0 or (p.Flags is not null and 0<instr(p.Flags,'V'))) and")
            }

            // Each selected id matches as a prefix, so the selected group and any group whose id
            // starts with it pass.
            if (FragmentOrderEditSettings.showGroupSearchPanel) {
                mSelectedIdGroup1?.let {
                    plusAssign("Group1 like '$it%' and")
                }

                mSelectedIdGroup2?.let {
                    plusAssign("Group2 like '$it%' and")
                }

                mSelectedIdGroup3?.let {
                    plusAssign("Group3 like '$it%' and")
                }

                mSelectedIdGroup4?.let {
                    plusAssign("Group4 like '$it%' and")
                }
            }

            // Closes the parenthesis opened right after where.
            plusAssign("(1=1) \$AND_EXP\$ )\n")
        }.toString()

        return executeQuery()
    }

    /**
     * With an existing detail and no add-as-new request, the chosen packaging and stock item are
     * applied to that detail before its quantity is set. Otherwise the order creates the line,
     * passing the packaging, item id and expiration. The callback stores the resulting detail on
     * the row data; unlike handleAddOrderPcs, it does not call invalidate.
     */
    fun handleAddOrderPcsDialogDetail(appCompatActivity: AppCompatActivity,
                                      viewHolderData: OrderEditSingleData,
                                      addMode: AddMode,
                                      productPackaging: ProductPackaging?, stockItem: DaoStockItem?,
                                      finalizer: (addResult: EAddResult, newIfcDetail: OrderDetailInterface?) -> Unit) {
        if (viewHolderData.ifcDetail != null && !addMode.mfAddAsNew) {
            val detail = viewHolderData.ifcDetail!!
            productPackaging?.let {
                detail.setProductPackaging(it)
            }
            stockItem?.let {
                detail.setStockItem(stockItem)
            }
            detail.setProductPcsWithCheck(appCompatActivity, addMode) { _: AddMode, addResult: EAddResult, newIfcDetail: OrderDetailInterface? ->
                viewHolderData.ifcDetail = newIfcDetail
                // A null detail after the change means the line is gone, so the row falls back to
                // detail sqlid 0.
                if (newIfcDetail == null) {
                    viewHolderData.mSqlidDetail = 0L
                }
                finalizer.invoke(addResult, newIfcDetail)
            }
        } else {
            ifcOrder.setProductPcsWithCheck(appCompatActivity, viewHolderData.product, addMode,
                    productPackaging?.packaging, stockItem?.mIDItem, stockItem?.mExpiration) { _: AddMode, addResult: EAddResult, newIfcDetail: OrderDetailInterface? ->
                viewHolderData.ifcDetail = newIfcDetail
                // Records the new line's sqlid so later binds of this row can report it before the
                // list is requeried.
                viewHolderData.mSqlidDetail = newIfcDetail?.mSqlid.ifnull()
                finalizer.invoke(addResult, newIfcDetail)
            }
        }
    }

    /**
     * Follows the same split as the dialog variant but without packaging or stock item: an
     * existing detail is changed in place, otherwise the order adds the product. Both callbacks
     * invalidate the row data before calling finalizer.
     */
    fun handleAddOrderPcs(appCompatActivity: AppCompatActivity,
                          viewHolderData: OrderEditSingleData,
                          addMode: AddMode,
                          finalizer: (addResult: EAddResult, newIfcDetail: OrderDetailInterface?) -> Unit) {
        if (viewHolderData.ifcDetail != null) {
            val detail = viewHolderData.ifcDetail!!
            detail.setProductPcsWithCheck(appCompatActivity, addMode) { _: AddMode, addResult: EAddResult, newIfcDetail: OrderDetailInterface? ->
                viewHolderData.ifcDetail = newIfcDetail
                if (newIfcDetail == null) {
                    viewHolderData.mSqlidDetail = 0L
                }
                viewHolderData.invalidate()
                finalizer.invoke(addResult, newIfcDetail)
            }
        } else {
            ifcOrder.setProductPcsWithCheck(appCompatActivity, viewHolderData.product, addMode) { _: AddMode, addResult: EAddResult, newIfcDetail: OrderDetailInterface? ->
                viewHolderData.ifcDetail = newIfcDetail
                viewHolderData.mSqlidDetail = newIfcDetail?.mSqlid.ifnull()
                viewHolderData.invalidate()
                finalizer.invoke(addResult, newIfcDetail)
            }
        }
    }

    /**
     * Looks up or creates the data object for the cursor's current row and returns product sqlid,
     * detail sqlid and that object. Throws MAgentException when sqlid_product is null.
     */
    fun getViewHolderSingleData(id: Long, cursor: Cursor): Triple<Long, Long, OrderEditSingleData> {
        val sqlidProduct = cursor.getLong("sqlid_product") ?: throw MAgentException("FragmentOrderEditStandardNew.bindTo", "DaoProduct.SqlidProduct must not be null")
        var sqlidDetail = cursor.getLongNotNull("sqlidDetail")
        LongLong(sqlidProduct, sqlidDetail).let {
            return (mViewHolderDataCache[it]?.also {
                // For a product added after the query ran, the key still has detail sqlid 0, so
                // the cached object is found and its mSqlidDetail replaces the cursor's 0 in the
                // returned triple.
                if (sqlidDetail == 0L && it.ifcDetail != null) {
                    // the cursor has no detail yet, take the cached one
                    sqlidDetail = it.mSqlidDetail
                }

                // _id is random() in the query, so each requery gives the row a new id, which is
                // copied onto the cached object.
                if (id != it.mId) {
                    it.mId = id
                }
            } ?: OrderEditSingleData().apply {
                mId = id
                mViewHolderDataCache[it] = this
            }).let { Triple(sqlidProduct, sqlidDetail, it) }
        }
    }

    /**
     * Casts the cached entry with as, so the cache must hold only OrderEditStandardData objects;
     * an entry of another type under the same key raises ClassCastException.
     */
    fun getViewHolderStandardData(id: Long, cursor: Cursor): Triple<Long, Long, OrderEditStandardData> {
        val sqlidProduct = cursor.getLong("sqlid_product") ?: throw MAgentException("FragmentOrderEditStandardNew.bindTo", "DaoProduct.SqlidProduct must not be null")
        var sqlidDetail = cursor.getLongNotNull("sqlidDetail")
        LongLong(sqlidProduct, sqlidDetail).let {
            return ((mViewHolderDataCache[it] as OrderEditStandardData?)?.also {
                if (sqlidDetail == 0L && it.ifcDetail != null) {
                    // the cursor has no detail yet, take the cached one
                    sqlidDetail = it.mSqlidDetail
                }

                if (id != it.mId) {
                    it.mId = id
                }
            } ?: OrderEditStandardData().apply {
                mId = id
                mViewHolderDataCache[it] = this
            }).let { Triple(sqlidProduct, sqlidDetail, it) }
        }
    }

    /**
     * Caches CatalogEditData and returns it typed as OrderEditStandardData. The same cast rule
     * applies, with CatalogEditData as the required entry type.
     */
    fun getViewHolderCatalogData(id: Long, cursor: Cursor): Triple<Long, Long, OrderEditStandardData> {
        val sqlidProduct = cursor.getLong("sqlid_product") ?: throw MAgentException("FragmentOrderEditStandardNew.bindTo", "DaoProduct.SqlidProduct must not be null")
        var sqlidDetail = cursor.getLongNotNull("sqlidDetail")
        LongLong(sqlidProduct, sqlidDetail).let {
            return ((mViewHolderDataCache[it] as CatalogEditData?)?.also {
                if (sqlidDetail == 0L && it.ifcDetail != null) {
                    // the cursor has no detail yet, take the cached one
                    sqlidDetail = it.mSqlidDetail
                }

                if (id != it.mId) {
                    it.mId = id
                }
            } ?: CatalogEditData().apply {
                mId = id
                mViewHolderDataCache[it] = this
            }).let { Triple<Long, Long, OrderEditStandardData>(sqlidProduct, sqlidDetail, it) }
        }
    }

}
