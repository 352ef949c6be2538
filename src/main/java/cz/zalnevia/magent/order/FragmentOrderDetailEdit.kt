/*
 * Provides the edit screen for one order line: a tab host with a field-layout tab and a comment
 * tab, both opened on the same dataset row. Both the host and the detail tab lazily take the
 * current order from the global view model and attach it to the row's DAO. In the detail tab, cell
 * change listeners pass edits to quantity, action price, packaging, batch and discount to the
 * DAO's update methods. updateUI then sets each cell's read-only state from flags on the DAO and
 * on the order type.
 */
package cz.zalnevia.magent.order

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentComment
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.iif
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.projectionNN
import kotlin.reflect.KProperty0

class FragmentOrderDetailEdit : FragmentViewPager.TabLayout<FragmentOrderDetailEdit.DS>() {
    /**
     * Binds the dataset to tblOrderDetail rows mapped to DaoOrderDetail, with edits run inside a
     * transaction.
     */
    class DS : MADataSet<DaoOrderDetail>() {
        override var mTable: String = "tblOrderDetail"
        override val mDaoClass: Class<DaoOrderDetail> = DaoOrderDetail::class.java
        override var mfUseTransactionOnEdit: Boolean = true
    }

    override var mDataClass: Class<DS>? = DS::class.java

    override var closeOnExitEditMode: Boolean = true
    override var meEditMode: FragmentData.eEditMode = FragmentData.eEditMode.WHEN_EDITABLE

    /**
     * Resolved on first access only, so the global view model must already hold the order by then.
     */
    val order by lazy { globalViewModelProvider.get(OrderModelGlobal::class.java).ifc }
    /**
     * lazy caches its first result, including null: if no DAO is loaded on first access, detail
     * stays null for this fragment's lifetime.
     */
    val detail by lazy { mData.getDao()?.apply {ifcOrder=order} }

    override fun onAddTabs() {
        // Both tabs receive the same mArgs, so they open the same row.
        mAdapter.setTabs(arrayListOf(
            FragmentViewPager.TabInfo("Detail", FragmentDetail::class.java, mArgs),
            FragmentViewPager.TabInfo("Poznámka", FragmentComment::class.java, mArgs)))
    }

    /**
     * The title joins product id, ordered pieces, packaging and discounted unit price, and the
     * subtitle shows the product name. The method returns null and leaves the toolbar unchanged
     * when no DAO is loaded.
     */
    override fun onToolbarUpdate(): DaoOrderDetail? {
        return mData.getDao()?.also {
            mTitle = "${it.mIDProduct}: ${Str.fmtDoubleUI(it.mOrderPcs)} " +
                    "${it.packaging} á  ${Str.fmtDoubleUI(it.pricePerUnitAfterDiscount)}"
            mSubTitle = it.product?.mName
        }
    }

    companion object {
        /**
         * Opens the host with the line's mSqlid as its key and runs finalizer whenever a result
         * comes back, ignoring the result code and data.
         */
        fun startFor(appCompatActivity: AppCompatActivity, detail: OrderDetailInterface, finalizer: ()->Unit) {
            ActivityFragmentHost.startActivityForResult(appCompatActivity, FragmentOrderDetailEdit::class.java,
                detail.mSqlid
            ) { _, _ -> finalizer() }
        }
    }

    /**
     * Any value other than true, null included, disables every action.
     */
    override fun isActionEnabled(actionId: Int): Boolean = true == order.isEditable
    override fun validate(cmdId: Int, finalizer: (Int, Boolean) -> Unit) {
        // jen příkaz 12 prochází validátorem položky
        if (cmdId == MAgentApp.CMD_SAVE) detail?.validator?.exec(this, cmdId, finalizer) else finalizer(cmdId, true)
    }

    /**
     * Cells are separated by semicolons, and tokens beginning with # are resolved through
     * mProperties. The batch and expiration cells are added only when the order uses batches.
     * Their query takes IDStock from the arguments and IDProduct from the row.
     */
    class FragmentDetail : FragmentDetailLayout<DS>("editro:ID zboží:IDProduct;" +
            "editro:Název:product.Name;" +
            "info_StockPcs:Skladem:IDItem,Packaging,OrderPcs:#stockPcs #packaging;" +
            "listf_Packaging:MJ:Packaging:Vyberte balení;" +
            "${edit_OrderPcs}:Objednáno:OrderPcs::default 0;" +
            "editf_ActionPrice:Akční cena:ActionPrice;" +
            "list_IDDiscount:Sleva:IDDiscount:Vyberte slevu:select IDPriceList as _id, Name, Coefficient from tblPriceList where IDType='D' union select null as _id, '(žádný)' as Name, 0 ORDER BY Coefficient;" +
            (if (FragmentBase.globalViewModelProvider.get(OrderModelGlobal::class.java).ifc.useBatches)
                "auton_Batch:Šarže:IDItem:Vyberte šarži:select i.IDItem as _id,  i.IDItem||' Exp '||strftime(\$DATEFMT\$,i.Expiration)||' Ks '||StockPcs as Name  from tblStockItem i\n" +
                    "inner join tblProduct p on (p.IDProduct=i.IDProduct and (p.IDUnit is null or p.IDUnit not in (select IDProduct from tblProduct))) or (p.IDUnit=i.IDProduct and p.IDUnit is not null)\n" +
                    "where IDStock=? AND p.IDProduct=?:ARGS_IDStock:IDProduct;" +
                    "date_Expiration:Expirace:Expiration;"
            else "") +
            "editfro:#textDelivered:DeliveredPcs;" +
            "editfro:Ceníková Cena:UnitPrice;" +
            "info_UnitPriceWithDiscount:Cena/MJ:OrderPcs,ActionPrice:#unitPriceWithDiscount;" +
            "info_hideIfNull:PL Sleva:PLDiscount:#plDiscount;" +
            "editfro:Základ:BaseVoVAT;editfro:DPH:TotalVAT;" +
            "info_Total:Celkem:BaseVoVAT:#total") {
        companion object {
            /**
             * Shared by the layout string, bindObservers and updateUI, so the cell name cannot
             * drift between them.
             */
            val edit_OrderPcs = "editfn_OrderPcs_focus"
        }

        val order by lazy { globalViewModelProvider.get(OrderModelGlobal::class.java).ifc }
        val detail by lazy { mData.getDao()?.apply {ifcOrder=order} }

        // Each getter is re-evaluated on every read, so the info cells show values computed from
        // the row's current state.
        override val mProperties: Array<Pair<String, KProperty0<String>>> = arrayOf(
            "#textDelivered" to ::textDelivered, "#unitPriceWithDiscount" to ::unitPriceWithDiscount,
            "#packaging" to ::packaging, "#stockPcs" to ::stockPcs, "#total" to ::total,
            "#plDiscount" to ::plDiscount
        )
        // Inventory documents relabel the delivered column as a difference, and a missing order
        // type falls back to the default label.
        val textDelivered: String
            get() { return order.orderType?.let { when (it.stockOperationType) {
            DaoOrderType.eStockOperation.INVENTORY -> "Rozdíl"
            else -> "Dodáno"
        } } ?: "Dodáno" }
        val unitPriceWithDiscount: String
            get() {
            return detail?.run {
                var priceList = ""
                // Tries packaging levels 1 to 4 and lists a level only when both its price and its
                // packaging exist. For example, levels 1 and 3 give "p1/pack1 p3/pack3 " with a
                // trailing space.
                for (jj in 1..4 step 1) {
                    pricePerUnitAfterDiscount(jj)?.let {price ->
                        product?.packaging(jj)?.let { packaging ->
                            priceList += "${Utils.formatMoneyUI(price)}/$packaging "
                        }
                    }
                }
                priceList
            } ?: ""
        }
        val packaging: String get() { return detail?.mPackaging?.let { iif(!isnull(it),"($it)") } ?: "" }
        // Shows 0 when there is no DAO or product, and an empty string if the stock lookup throws.
        val stockPcs: String get() { return try {Str.fmtDoubleUI(detail?.let {
                detail->detail.product?.let { product->
                    ifnull(order.getAvailableStockPcs(product,detail.mPackaging,detail.mIDItem,detail.mSqlid))
                } ?: 0.0
            } ?: 0.0)} catch(e: Exception) { "" } }
        // The total is the base without VAT plus the VAT amount.
        val total: String get() { return detail?.run { Utils.formatMoneyUI(mBaseVoVAT + mTotalVAT)  } ?: "" }
        val plDiscount: String get() {return detail?.let{detail -> iif(!isnull(detail.mPLDiscount), "${Str.fmtDoubleUI(detail.mPLDiscount)}%") } ?: ""}

        override fun bindObservers(owner: LifecycleOwner) {
            super.bindObservers(owner)
            // změna množství
            (getCell(edit_OrderPcs) as CellEdit?)?.also { edit->
                handler.postDelayed({ edit.selectText() }, 420L)
                edit.afterChanged { cell, value ->
                    val pcsNew = Str.getDoubleNotNull(value)
                    detail?.also { detail->
                        val (_,addResult) = detail.updatePcs(pcsNew,deleteIfZero=false,fIgnoreStock=false)
                        if (OrderInterface.EAddResult.Failed == addResult) {
                            Toast.makeText(getAppCompatActivity(this@FragmentDetail), "Pro tento typ dokladu nelze přidat více položek než je skladem!", Toast.LENGTH_LONG).show()
                            cell.setValue(Utils.formatNumberUI(detail.mDeliveredPcs))
                            handler.postDelayed({ edit.selectText() }, 420L)
                        }
                    }
                    true
                }
            }
            getCell("editf_ActionPrice")?.run {
                afterChanged { _, value ->
                    val price = Str.getDouble(value)
                    detail?.apply {
                        // The sum is recomputed after every price change.
                        setActionPrice(price,null)
                        updateSum()
                    }
                    true
                }
            }
            getCell("listf_Packaging")?.run {
                // Fetched once at binding, and used both to fill the list and to resolve the
                // selected code back to a packaging object.
                val packagings = detail?.product?.getPackagings(true)
                afterChanged { _, select ->
                    detail?.apply {
                        (select?.let { newPackaging->packagings?.find { it.packaging == newPackaging } })?.also { packagingNew ->
                            setProductPackagingWithCheck(getAppCompatActivity(this@FragmentDetail),packagingNew) { _, _, _ -> updateSum() }
                        }
                    }
                    false
                }
                // Item values are packaging codes and item labels add pieces per unit, e.g. a
                // packaging with 12 pieces shows as "code (12)". The list is filled only when at
                // least one packaging exists.
                if (null != packagings && packagings.size>0) (this as CellListFixed).setItems(packagings.projectionNN { it.packaging } as ArrayList<String?>, packagings.projectionNN { "${ifnull(it.packaging)} (${it.pcsPerUnit})" })
            }
            getCell("auton_Batch")?.run {
                afterChanged { cell, select ->
                    (cell as CellAuto).let {
                        detail?.also { detail ->
                            val oldid = it.getId();val newname = it.getID(1)
                            // The batch is applied only when the selection equals the cell's
                            // current id and the name column is present.
                            if (null != oldid && select == oldid && null != newname) {
                                detail.setIdItem(oldid, newname); return@afterChanged true
                            }
                        }
                    }
                    false
                }
            }
            getCell("list_IDDiscount")?.run {
                afterChanged { cell, _ ->
                    (cell as CellList).let {list->
                        detail?.also { detail->
                            list.cursor?.getString(0)?.let { idnew->
                                detail.getMinimumDiscount(idnew).let { min->
                                    if (!isnull(min)) {
                                        // When getMinimumDiscount returns a value, a dialog shows
                                        // the limit and setDiscount is skipped.
                                        ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity(this@FragmentDetail)).setTitle("Maximální sleva").setMessage("Zboží nemůže mít slevu vyšší než $min").setNeutralButton(android.R.string.ok, null).create().show()
                                        return@afterChanged false
                                    }
                                }
                                detail.setDiscount(idnew)
                            }
                        }
                    }
                    false
                }
            }
        }

        override fun updateUI(enabled: Boolean) {
            super.updateUI(enabled)
            // Read-only flags are recomputed only in the enabled state, and the base class handles
            // everything else first.
            if (enabled) {
                detail?.also { detail ->
                    getCell("editf_ActionPrice")?.also {
                        val freadonly = !detail.isEnabledActionPrice
                        it.mfCellReadOnly = freadonly
                    }
                    getCell("list_IDDiscount")?.also {
                        // Discount is locked when the order type forbids discount changes or the
                        // row is marked as no-discount.
                        val freadonly = (true == order.orderType?.disableDiscountChange) || detail.mNoDiscount
                        it.mfCellReadOnly = freadonly
                    }
                    // Quantity and packaging share one flag, so they are locked or unlocked
                    // together.
                    val freadonly = !detail.isEnabledPcsEdit;
                    getCell(edit_OrderPcs)?.mfCellReadOnly = freadonly
                    getCell("listf_Packaging")?.mfCellReadOnly = freadonly
                }
            }
        }
    }

}
