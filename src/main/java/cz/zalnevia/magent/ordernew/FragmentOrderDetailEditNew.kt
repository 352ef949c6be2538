/*
 * Edits one order line (a tblOrderDetail row) in a two-tab pager: a generated field form and a
 * comment tab. The outer fragment and the inner FragmentDetail each lazily take the current order
 * from the global view model and attach it to the loaded row, so stock and order-type rules can
 * reach it. Cell listeners in the form push edited values into the row, which then recalculates
 * its sums. Computed labels in the form come from the getters named in mProperties. Command 12
 * runs the row's validator and then refreshes the order.
 */
package cz.zalnevia.magent.ordernew

import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentCommentNew
import cz.zalnevia.magent.fragmentnew.FragmentDataNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailLayoutNew
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.projection
import cz.zalnevia.magent.sql.MADataSet
import kotlin.reflect.KProperty0

class FragmentOrderDetailEditNew : FragmentViewPagerNew.TabLayout<FragmentOrderDetailEditNew.DS>() {

    /**
     * Binds the data set to tblOrderDetail rows mapped to DaoOrderDetail objects.
     */
    class DS : MADataSet<DaoOrderDetail>() {
        override var mTable: String = "tblOrderDetail"
        override val mDaoClass: Class<DaoOrderDetail> = DaoOrderDetail::class.java
    }

    override var mDataClass: Class<DS> = DS::class.java
    override var closeOnExitEditMode: Boolean = true
    override var meEditMode = FragmentDataNew.eEditMode.WHEN_EDITABLE

    /**
     * Throws NullPointerException when no current order is set. The result is cached, so a later
     * change of the view model's order is not seen.
     */
    val order: DaoOrder by lazy {
        FragmentBaseNew.globalViewModelProvider.get(CurrentOrder::class.java).order ?: throw NullPointerException()
    }
    /**
     * The first access links the row to the order, and the result is cached even when it is null.
     * Reading it before mData holds a row therefore leaves it null for the fragment's lifetime.
     */
    val detail: DaoOrderDetail? by lazy {
        mData.dao?.order = order
        mData.dao
    }

    override fun onAddTabs() {
        // Both tabs receive the same mArgs, so they open the same record.
        mAdapter.setTabs(arrayListOf(
                FragmentViewPagerNew.TabInfo("Detail", FragmentDetail::class.java, mArgs),
                FragmentViewPagerNew.TabInfo("Poznámka", FragmentCommentNew::class.java, mArgs),
        ))
    }

    override fun updateToolbar() {
        mData.dao?.run {
            // The title shows product id, formatted ordered quantity, packaging and unit price
            // after discount, with two spaces before the price.
            mTitle = "${mIDProduct}: ${Str.fmtDoubleUI(mOrderPcs)} ${mPackaging.ifnull()}  ${pricePerUnitAfterDiscount}"
            mSubTitle = product?.mName
        }
        super.updateToolbar()
    }

    /**
     * Every action is enabled or disabled together by the order's editability, whatever actionId
     * is asked about.
     */
    override fun isActionEnabled(actionId: Int): Boolean = order.isEditable

    override fun validate(cmdId: Int, finalizer: (Int, Boolean) -> Unit) {
        // Only command 12 is validated, and any other id is reported as successful at once. After
        // validation the finalizer runs first and order.update() follows, whether or not
        // validation succeeded.
        if (cmdId == 12) {
            detail?.getValidator(appCompatActivity)?.exec(cmdId) { id, success ->
                finalizer(id, success)
                order.update()
            }
        } else {
            finalizer(cmdId, true)
        }
    }

    /**
     * The field spec is a semicolon-separated string built once at construction. The batch and
     * expiration entries are included only when app_use_batches is set; otherwise
     * getCell("auton_Batch") returns null and its listener is never bound. The discount query
     * unions a null-id "(žádný)" row and sorts by Coefficient.
     */
    class FragmentDetail : FragmentDetailLayoutNew<DS>(
            "editro:ID zboží:IDProduct;" +
                    "editro:Název:product.Name;" +
                    "info_StockPcs:Skladem:IDItem,Packaging,OrderPcs:#stockPcs #packaging;" +
                    "listf_Packaging:MJ:Packaging:Vyberte balení;" +
                    "$edit_OrderPcs:Objednáno:OrderPcs::default 0;" +
                    "editf_ActionPrice:Akční cena:ActionPrice;" +
                    "list_IDDiscount:Sleva:IDDiscount:Vyberte slevu:select IDPriceList as _id, Name, Coefficient from tblPriceList where IDType='D' union select null as _id, '(žádný)' as Name, 0 ORDER BY Coefficient;" +
                    (if (Cfg.getBoolean("app_use_batches")) "auton_Batch:Šarže:IDItem:Vyberte šarži:select i.IDItem as _id, i.Expiration as _id2, i.IDItem||' Exp '||strftime(\$DATEFMT$,i.Expiration)||' Ks '||StockPcs as Name  from tblStockItem i\n" +
                            "inner join tblProduct p on (p.IDProduct=i.IDProduct and (p.IDUnit is null or p.IDUnit not in (select IDProduct from tblProduct))) or (p.IDUnit=i.IDProduct and p.IDUnit is not null)\n" +
                            "where IDStock=? AND p.IDProduct=?:_ARGS_IDStock:IDProduct;date_Expiration:Expirace:Expiration;" else "") +
                    "editfro:#textDelivered:DeliveredPcs;" +
                    "editfro:Ceníková Cena:UnitPrice;" +
                    "info_UnitPriceWithDiscount:Cena/MJ:OrderPcs,ActionPrice:#unitPriceWithDiscount;" +
                    "editfro:Základ:BaseVoVAT;" +
                    "editfro:DPH:TotalVAT;" +
                    "info_Total:Celkem:BaseVoVAT:#total"
    ) {
        companion object {
            /**
             * Used both inside the spec string and by bindObservers, so the quantity cell is found
             * under the same key in both places.
             */
            val edit_OrderPcs = "editfn_OrderPcs_focus"
        }

        // This fragment keeps its own lazy copies of order and detail, separate from the outer
        // fragment's.
        val order: DaoOrder by lazy {
            FragmentBaseNew.globalViewModelProvider.get(CurrentOrder::class.java).order ?: throw NullPointerException()
        }
        val detail: DaoOrderDetail? by lazy {
            mData.dao?.order = order
            mData.dao
        }

        // The keys must match the #placeholders used in the spec string exactly, or those labels
        // cannot be filled.
        override val mProperties: Array<Pair<String, KProperty0<String>>> = arrayOf(
                "#textDelivered" to ::textDelivered,
                "#unitPriceWithDiscount" to ::unitPriceWithDiscount,
                "#packaging" to ::packaging,
                "#stockPcs" to ::stockPcs,
                "#total" to ::total,
        )

        val stockPcs: String
            get() {
                // Asks the order's stock for this product, packaging and item. A missing detail
                // yields 0.0.
                val stockPcs = detail?.let { detail ->
                    ifnull(detail.order.stock?.getStockPcs(detail.mIDProduct, detail.mPackaging, detail.mIDItem))
                } ?: 0.0
                return Str.fmtDoubleUI(stockPcs)
            }

        val packaging: String
            get() = ifnull(detail?.mPackaging)

        val unitPriceWithDiscount: String
            get() = detail?.let {
                var s = ""
                // Walks packaging levels 0 to 3 and appends "price/packaging " for each level that
                // has both a price and a name. With levels 0 and 2 defined, the result holds two
                // chunks and ends with a trailing space.
                for (p in 0..3) {
                    val price = it.pricePerUnitAfterDiscount(p)
                    val packaging = it.product?.packaging(p)
                    if (price != null && packaging != null) {
                        s += "${Utils.formatMoneyUI(price)}/$packaging "
                    }
                }
                return s
            } ?: ""

        override fun updateUI(enabled: Boolean) {
            super.updateUI(enabled)
            // Read-only locks are applied only when the form is enabled. Because of the == false
            // and == true tests, a null order type leaves both cells editable unless the row's own
            // mPriceListOnly or mNoDiscount flag is set.
            if (enabled) {
                detail?.let { detail ->
                    getCell("editf_ActionPrice")?.setCellReadOnly(detail.order.orderType?.allowPriceChange == false || detail.mPriceListOnly)
                    getCell("list_IDDiscount")?.setCellReadOnly(detail.order.orderType?.disableDiscountChange == true || detail.mNoDiscount)
                }
            }
        }

        override fun bindObservers(owner: LifecycleOwner) {
            super.bindObservers(owner)
            (getCell(edit_OrderPcs) as CellEdit?)?.let { cell ->
                // Select the quantity text shortly after the edit is shown
                handler.postDelayed({ cell.selectText() }, 420.toLong())
                cell.afterChanged { _, s ->
                    val orderPcs = Str.getDoubleNotNull(s)
                    detail?.let { detail ->
                        if (!detail.setOrderPcs(orderPcs, false)) {
                            Toast.makeText(appCompatActivity, "Pro tento typ dokladu nelze přidat více položek než je skladem!", Toast.LENGTH_LONG).show()
                            handler.post {
                                cell.setValue(Utils.formatMoneyUI(detail.mDeliveredPcs))
                            }
                        }
                    }
                    true
                }
            }
            getCell("editf_ActionPrice")?.afterChanged { _, s ->
                val actionPrice = Str.getDouble(s)
                detail?.let { detail ->
                    detail.setActionPrice(actionPrice)
                    detail.updateSum()
                }
                true
            }
            getCell("listf_Packaging")?.apply {
                // Packaging options are fetched once, when observers are bound, and are not
                // refreshed if the product changes later.
                val packagingItems = detail?.product?.getAvailablePackagings("")
                afterChanged { _, s ->
                    detail?.let { detail ->
                        if (s != null) {
                            // The selected packaging name is matched to its option row, which
                            // supplies the product id to switch to. Sums are recalculated only
                            // when the setter reports a change.
                            packagingItems?.find { it.getAsString("Packaging") == s }?.apply {
                                val idProduct = getAsString("IDProduct")
                                if (detail.setProductPackaging(idProduct, s)) {
                                    detail.updateSum()
                                }
                            }
                        }
                    }
                    false
                }
                if (packagingItems != null) {
                    // Values are the packaging names, labels add the pieces per unit
                    (this as CellListFixed).setItems(packagingItems.projection { it.getAsString("Packaging") } as ArrayList<String?>,
                            packagingItems.projection { "${it.getAsString("Packaging")} (${it.getAsDouble("PcsPerUnit")})" }
                    )
                }
            }
            getCell("auton_Batch")?.afterChanged { cell, s ->
                (cell as CellAuto).run {
                    detail?.let { detail ->
                        val idItem = id
                        val expiration = getID(1)
                        // The cell's id is taken as IDItem and its second id as the expiration. A
                        // batch is accepted only when the text equals that id and an expiration
                        // exists.
                        if (idItem != null && s == idItem && expiration != null) {
                            detail.setIdItem(idItem, expiration)
                            true
                        } else {
                            false
                        }
                    } ?: false
                }
            }
            getCell("list_IDDiscount")?.afterChanged { cell, _ ->
                (cell as CellList).run {
                    detail?.let { detail ->
                        cursor?.getString(0)?.let { idPriceList ->
                            val maxLevelSale = detail.checkMinPrice(idPriceList)
                            // A non-null result from checkMinPrice means the discount exceeds the
                            // allowed level, so a dialog shows that level and the discount is not
                            // set. Both branches return false.
                            if (!Db.isDBFNull(maxLevelSale)) {
                                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                                        .setTitle("Maximální sleva")
                                        .setMessage("Zboží nemůže mít slevu vyšší než $maxLevelSale")
                                        .setNeutralButton(android.R.string.ok, null)
                                        .create().show()
                                false
                            } else {
                                detail.setDiscount(idPriceList)
                                false
                            }
                        }
                    } ?: false
                }
            }
        }

        val total: String
            get() = detail?.let { Utils.formatMoneyUI(it.mBaseVoVAT + it.mTotalVAT) } ?: ""

        val textDelivered: String
            get() = if (order.orderType?.stockOperationType == DaoOrderType.StockOperation.INVENTORY) "Rozdíl" else "Dodáno"
    }

}
