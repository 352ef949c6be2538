/*
 * Edits one order line (a DaoOrderDetail row from tblOrderDetail) in a pager with two tabs: a
 * field layout and a comment tab. The outer fragment loads the row through DS, links it to the
 * order interface taken from a global view model, builds the toolbar title from it and enables
 * actions only while the order is editable. FragmentDetail declares its cells in a single spec
 * string and supplies computed "#" values through mProperties. bindObservers wires each editable
 * cell to a DaoOrderDetail mutator and opens a transaction on mData before every change. updateUI
 * then sets each cell's read-only flag from the order type and the line's own flags.
 */
package cz.zalnevia.magent.ordernew

import android.widget.Toast

import androidx.lifecycle.LifecycleOwner

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.fragment.FragmentComment
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.iif
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.projectionContentValues
import cz.zalnevia.magent.sql.MADataSet

import kotlin.reflect.KProperty0

class FragmentOrderDetailEdit : FragmentViewPager.TabLayout<FragmentOrderDetailEdit.DS>() {

    override var closeOnExitEditMode = true

    override var meEditMode = FragmentData.eEditMode.WHEN_EDITABLE

    /**
     * Dataset for a single tblOrderDetail row mapped to DaoOrderDetail with mfUseTransaction set;
     * the change handlers in FragmentDetail call beginTransaction on it before each edit.
     */
    class DS : MADataSet<DaoOrderDetail>() {
        override var mTable = "tblOrderDetail"
        override val mDaoClass = DaoOrderDetail::class.java
        override val mfUseTransaction = true
    }

    override var mDataClass = DS::class.java

    /**
     * The order is resolved once. The first read of detail sets ifcOrder on the loaded dao, and
     * every later use sees that link. If mData.dao is still null at that first read, the lazy
     * value stays null for the fragment's lifetime.
     */
    val order: OrderInterface by lazy { globalViewModelProvider.get(OrderModelGlobal::class.java).ifc }
    val detail: DaoOrderDetail? by lazy {
        mData.dao?.apply { ifcOrder = order }
        mData.dao
    }

    override fun onAddTabs() {
        mAdapter.tabs = arrayListOf(
            FragmentViewPager.TabInfo("Detail", FragmentOrderDetailEdit.FragmentDetail::class.java, mArgs),
            FragmentViewPager.TabInfo("Poznámka", FragmentComment::class.java, mArgs)
        )
    }

    /**
     * Returns null and leaves the title untouched while no row is loaded. A null packaging prints
     * as "ks" between the quantity and the discounted unit price.
     */
    override fun onToolbarUpdate(): DaoOrderDetail? {
        return mData.dao?.apply {
            mTitle = "${mIDProduct}: ${Str.fmtDoubleUI(mOrderPcs)} ${mPackaging.ifnull("ks")} á  ${Str.fmtDoubleUI(pricePerUnitAfterDiscount)}"
            mSubTitle = product?.mName
        }
    }

    /**
     * Ignores actionId, so every action follows order.isEditable(); a null result counts as
     * disabled.
     */
    override fun isActionEnabled(actionId: Int): Boolean {
        return order.isEditable() == true
    }

    /**
     * Only command 12 runs the dao's validator, which reports back through finalizer. Every other
     * command passes at once with success true. For command 12 with no detail or no validator,
     * finalizer is never called.
     */
    override fun validate(cmdId: Int, finalizer: (Int, Boolean) -> Unit) {
        if (cmdId == 12)
            detail?.validator?.exec(this.getAppCompatActivity(), cmdId) { resultID, success -> finalizer(resultID, success) }
        else
            finalizer(cmdId, true)
    }

    /**
     * The layout is one string of ';'-separated cell entries. Entries refer to dao columns or to
     * "#" names resolved through mProperties. The batch and expiration entries are spliced in only
     * when the app_use_batches setting is true.
     */
    class FragmentDetail :
        FragmentDetailLayout<DS>(
            "" +
            "editro:ID zboží:IDProduct;" +
            "editro:Název:product.Name;" +
            "info_StockPcs:Skladem:IDItem,Packaging,OrderPcs:#stockPcs #packaging;" +
            "listf_Packaging:MJ:Packaging:Vyberte balení;" +
            "$edit_OrderPcs:Objednáno:OrderPcs::default 0;" +
            "editf_ActionPrice:Akční cena:ActionPrice;" +
            "list_IDDiscount:Sleva:IDDiscount:Vyberte slevu:select IDPriceList as _id, Name, Coefficient from tblPriceList where IDType='D' union select null as _id, '(žádný)' as Name, 0 ORDER BY Coefficient;" +
            (if (Cfg.getBoolean("app_use_batches")) {
                "" +
                "auton_Batch:Šarže:IDItem:Vyberte šarži:select i.IDItem as _id, i.Expiration as _id2, i.IDItem||' Exp '||strftime(\$DATEFMT$,i.Expiration)||' Ks '||StockPcs as Name  " +
                "from tblStockItem i\n" +
                "inner join tblProduct p on (p.IDProduct=i.IDProduct and (p.IDUnit is null or p.IDUnit not in (select IDProduct from tblProduct))) or (p.IDUnit=i.IDProduct and p.IDUnit is not null)\n" +
                "where IDStock=? AND p.IDProduct=?:ARGS_IDStock:IDProduct;" +
                "date_Expiration:Expirace:Expiration;"
            } else {
                ""
            }) +
            "editfro:#textDelivered:DeliveredPcs;" +
            "editfro:Ceníková Cena:UnitPrice;" +
            "info_UnitPriceWithDiscount:Cena/MJ:OrderPcs,ActionPrice:#unitPriceWithDiscount;" +
            "info_hideIfNull:PL Sleva:mPLDiscount:#plDiscount;" +
            "editfro:Základ:BaseVoVAT;" +
            "editfro:DPH:TotalVAT;" +
            "info_Total:Celkem:BaseVoVAT:#total"
        ) {
        companion object {
            /**
             * Used both inside the spec string and in the getCell lookups below, so the two always
             * name the same cell.
             */
            val edit_OrderPcs = "editfn_OrderPcs_focus"
        }

        val order: OrderInterface by lazy { globalViewModelProvider.get(OrderModelGlobal::class.java).ifc }
        // This is a separate lazy from the outer fragment's and links ifcOrder again on its own
        // first read.
        val detail: DaoOrderDetail? by lazy {
            mData.dao?.apply { ifcOrder = order }
            mData.dao
        }

        // Bound property references, so the layout reads each getter's current value every time it
        // resolves a placeholder.
        override val mProperties: Array<Pair<String, KProperty0<String>>> = arrayOf(
            "#textDelivered" to ::textDelivered,
            "#unitPriceWithDiscount" to ::unitPriceWithDiscount,
            "#packaging" to ::packaging,
            "#stockPcs" to ::stockPcs,
            "#total" to ::total,
            "#plDiscount" to ::plDiscount
        )

        // Inventory documents label the delivered column as a difference; every other stock
        // operation, including a null order type, gets the delivered label.
        @Suppress("unused")
        val textDelivered: String
            get() = if (order.orderType?.stockOperationType == DaoOrderType.eStockOperation.INVENTORY) "Rozdíl" else "Dodáno"

        @Suppress("unused")
        val unitPriceWithDiscount: String
            get() {
                // Walks packaging indices 0 to 3 and appends "price/packaging " only where both
                // the discounted price and the product's packaging name exist. For example, with
                // indices 0 and 1 filled it yields two entries with a trailing space. With no
                // detail it yields an empty string.
                var s = ""
                detail?.apply {
                    for (i in 0..3) {
                        pricePerUnitAfterDiscount(i)?.let { price ->
                            product?.packaging(i)?.let { packaging ->
                                s += "${Utils.formatMoneyUI(price)}/$packaging "
                            }
                        }
                    }
                }
                return s
            }

        // Wraps the packaging in parentheses, or gives an empty string when it is null by isnull.
        @Suppress("unused")
        val packaging: String
            get() = detail?.mPackaging.let { packaging -> if (packaging.isnull()) "" else "($packaging)" }

        // Asks the order's stock for pieces by product, packaging and item, and shows 0 when
        // detail or stock is null. Any exception, including the one from mIDProduct!! on a null
        // product id, turns into an empty string.
        @Suppress("unused")
        val stockPcs: String
            get() = try {
                Str.fmtDoubleUI(detail?.apply {
                    mIDProduct
                }?.let { detail ->
                    ifnull(order.stock?.getStockPcs(detail.mIDProduct!!, detail.mPackaging, detail.mIDItem))
                } ?: 0.0)
            } catch (e: Exception) {
                ""
            }

        // Base plus VAT, for example 100 + 21 formatted as 121; empty when no row is loaded.
        @Suppress("unused")
        val total: String
            get() = detail?.let { Utils.formatMoneyUI(it.mBaseVoVAT + it.mTotalVAT) } ?: ""

        // Shows mPLDiscount followed by "%" when it is set. The elvis gives an empty string when
        // detail is null or the iif result is null.
        @Suppress("unused")
        val plDiscount: String
            get() = detail?.let { iif(!it.mPLDiscount.isnull(), "${Str.fmtDoubleUI(it.mPLDiscount)}%") } ?: ""


        override fun bindObservers(owner: LifecycleOwner) {
            super.bindObservers(owner)
            (getCell(edit_OrderPcs) as CellEdit?)?.let { edit ->
                handler.postDelayed({ edit.selectText() }, 420)
                edit.afterChanged { cell, value ->
                    val success = true
                    // A blank or unparsable entry becomes a number through getDoubleNotNull. If
                    // updatePcs reports that nothing could be added, a toast explains it and the
                    // cell is rewritten with mDeliveredPcs rather than the typed value.
                    val orderPcs = Str.getDoubleNotNull(value)
                    detail?.let { detail ->
                        mData.beginTransaction()
                        val (odi, anyAdded) = detail.updatePcs(orderPcs, false, false)
                        if (!anyAdded) {
                            Toast.makeText(
                                this.getAppCompatActivity(),
                                "Pro tento typ dokladu nelze přidat více položek než je skladem!",
                                Toast.LENGTH_LONG
                            ).show()
                            // Posted to the handler so the rewrite runs after this change callback
                            // has returned.
                            handler.post {
                                cell.value = Utils.formatMoneyUI(detail.mDeliveredPcs)
                            }
                        }
                    }
                    success
                }
            }
            getCell("editf_ActionPrice")?.afterChanged { _, value ->
                val actionPrice = Str.getDouble(value)
                detail?.let { detail ->
                    mData.beginTransaction()
                    // The price is set before updateSum so the recomputed totals include it.
                    detail.actionPrice = actionPrice
                    detail.updateSum()
                }
                true
            }
            (getCell("listf_Packaging"))?.also { cell ->
                val packagings = detail?.product?.getAvailablePackagings("")
                cell.afterChanged { _, value ->
                    detail?.let { detail ->
                        if (value != null) {
                            // The selected text is matched back to its row by the Packaging
                            // column. With no match, the transaction is still begun but nothing is
                            // changed.
                            val packaging = packagings?.firstOrNull { it.getAsString("Packaging") == value }
                            mData.beginTransaction()
                            packaging?.let { packaging ->
                                if (detail.setProductPackaging(packaging.getAsString("IDProduct"), value)) {
                                    detail.updateSum()
                                }
                            }
                        }
                    }
                    false
                }
                // Values are the plain packaging names. Labels add the pieces per unit, for
                // example Packaging "Box" with PcsPerUnit 12 gives the value "Box" and the label
                // "Box (12.0)".
                packagings?.also {
                    (cell as CellListFixed).setItems(
                        it.projectionContentValues { it.getAsString("Packaging") },
                        it.projectionContentValues { "${it.getAsString("Packaging")} (${it.getAsDouble("PcsPerUnit")})" }
                    )
                }
            }
            (getCell("auton_Batch"))?.also { cell ->
                cell.afterChanged { _, value ->
                    var success = false
                    (cell as CellAuto).apply {
                        // The change applies only when the new value equals the cell's primary id.
                        // That id and the one from getID(1) are passed to setIdItem. In every
                        // other case success stays false.
                        detail?.also { detail ->
                            id?.also { idItems ->
                                getID(1)?.also { idItem ->
                                    if (value == idItems) {
                                        success = true
                                        mData.beginTransaction()
                                        detail.setIdItem(idItems, idItem)
                                    }
                                }
                            }
                        }
                    }
                    success
                }
            }
            (getCell("list_IDDiscount"))?.also { cell ->
                cell.afterChanged { cell, _ ->
                    val list = cell as CellList
                    detail?.also { detail ->
                        list.cursor?.let { cursor ->
                            val newIDDiscount = cursor.getString(0)
                            // Column 0 is the _id of the selected row, and it is null for the
                            // "(žádný)" row of the union. That row skips the check and calls
                            // setDiscount(null). A non-null result from getMinimumDiscount blocks
                            // the change: a dialog shows the value, and the handler returns before
                            // any transaction or setDiscount.
                            val maxDiscount = newIDDiscount?.let { detail.getMinimumDiscount(it) }
                            if (!maxDiscount.isnull()) {
                                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(this.getAppCompatActivity())
                                    .setTitle("Maximální sleva")
                                    .setMessage("Zboží nemůže mít slevu vyšší než $maxDiscount")
                                    .setNeutralButton(android.R.string.ok, null)
                                    .create().show()
                                return@afterChanged false
                            }
                            mData.beginTransaction()
                            detail.setDiscount(newIDDiscount)
                        }
                    }
                    false
                }
            }
        }

        override fun updateUI(enable: Boolean) {
            super.updateUI(enable)
            // Read-only flags are set here only when the layout is enabled.
            if (enable) {
                detail?.also { detail ->
                    getCell("editf_ActionPrice")?.apply {
                        // A null allowPriceChange leaves the price editable; only an explicit
                        // false, or a price-list-only line, locks it.
                        cellReadOnly = order.orderType?.allowPriceChange == false || detail.mPriceListOnly
                    }
                    getCell("list_IDDiscount")?.apply {
                        // Only an explicit true for disableDiscountChange, or a no-discount line,
                        // locks the discount.
                        cellReadOnly = order.orderType?.disableDiscountChange == true || detail.mNoDiscount
                    }
                    // Quantity and packaging are locked together, since both use the same
                    // isEnabledPcsEdit check.
                    val cantEditPcs = !detail.isEnabledPcsEdit()
                    getCell(edit_OrderPcs)?.apply {
                        cellReadOnly = cantEditPcs
                    }
                    getCell("listf_Packaging")?.apply {
                        cellReadOnly = cantEditPcs
                    }

                }
            }
        }
    }
}
