/*
 * Edits one line of the current order on a tabbed screen with a detail tab and a comment tab. The
 * outer fragment and the nested detail fragment each fetch their own row object lazily and attach
 * the shared FragmentOrderDetail.mOrder to it, so that order must be set before either is used.
 * The detail tab's cell layout is a spec string built each time that tab is constructed. Cell
 * change handlers write edits into the row, and validation runs the row's validator and then
 * recomputes the order totals.
 */
package cz.zalnevia.magent.order

import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentComment
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.ordernew.DaoOrderDetailJava
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.projectionNN
import cz.zalnevia.magent.sql.MADataSet

class FragmentOrderDetailEditNewJava : FragmentViewPager.TabLayout<FragmentOrderDetailEditNewJava.DS>() {

    override var mDataClass = DS::class.java
    override var mfEditable = true
    override var closeOnExitEditMode = true
    override var mTitle: String? = "Detail produktu"

    /**
     * Read once when the fragment is created, while detail and validate read
     * FragmentOrderDetail.mOrder again when they run.
     */
    val order = FragmentOrderDetail.mOrder

    /**
     * Computed on first use and then kept, null included; the row gets the current order attached
     * so its price and stock calculations can use it.
     */
    val detail by lazy {
        mData.getDao()?.also {
            it.mOrder = FragmentOrderDetail.mOrder
        }
    }

    /**
     * Both tabs get the same mArgs, so they open on the same order line.
     */
    override fun onAddTabs() {
        mAdapter.setTabs(
            arrayListOf(
                FragmentViewPager.TabInfo("Detail", FragmentDetail::class.java, mArgs),
                FragmentViewPager.TabInfo("Poznámka", FragmentComment::class.java, mArgs)
            )
        )
    }

    override fun updateUI(enabled: Boolean) {
        if (enabled)
            // The subtitle is only refreshed when enabled and is set before super runs.
            mSubTitle = mData.getDao()?.product?.mName
        super.updateUI(enabled)
    }

    override fun validate(cmdId: Int, finalizer: (Int, Boolean) -> Unit) {
        // If getDao() or getValidator returns null, exec is not called and the finalizer is never
        // invoked, so nothing is saved.
        mData.getDao()?.getValidator(appCompatActivity, order, detail)?.exec(this, cmdId, { id, save ->
            // The finalizer saves the line; the order's totals are summed from the saved lines after it.
            finalizer(id, save)
            FragmentOrderDetail.mOrder?.updateTotals(true)
        })
    }

    /**
     * Binds the data set to the tblOrderDetail table and to DaoOrderDetailJava as its row class.
     */
    class DS : MADataSet<DaoOrderDetailJava>() {
        override var mTable = "tblOrderDetail"
        override val mDaoClass = DaoOrderDetailJava::class.java
    }

    /**
     * Each ';'-separated entry describes one cell; getCell below looks cells up by the entry's
     * first field, such as info_StockPcs or listf_Packaging.
     */
    class FragmentDetail : FragmentDetailLayout<DS>(run {

        /**
         * The order type picks the delivered-quantity label: 'V' gives Rozdíl, any other value
         * gives Dodáno. The batch and expiration cells are added only when appUseBatches is on.
         */
        val mOrderType = FragmentOrderDetail.mOrder.mOrderType

        "editro:ID zboží:IDProduct;" +
        "info_Name:Název;" +
        "info_StockPcs:Skladem;" +
        "listf_Packaging:MJ:Packaging:Vyberte balení;" +
        "editf_OrderPcs:Objednáno:OrderPcs::notnull,default 0;" +
        "editf_ActionPrice:Akční cena:ActionPrice;" +
        "list_IDDiscount:Sleva:IDDiscount:Vyberte slevu:" +
                "select IDPriceList as _id, Name, Coefficient from tblPriceList where IDType='D' union " +
                "select null as _id, '(žádný)' as Name, 0 ORDER BY Coefficient;" + (
                    if (ActivitySettings.PreferenceFragmentPricing.appUseBatches)
                        "auton_Batch:Šarže:IDItem:Vyberte šarži:" +
                        "select i.IDItem as _id, i.Expiration as _id2, i.IDItem||' Exp '||strftime(\$DATEFMT\$,i.Expiration)||' Ks '||StockPcs as Name  from tblStockItem i\n" +
                        "inner join tblProduct p on (p.IDProduct=i.IDProduct and (p.IDUnit is null or p.IDUnit not in (select IDProduct from tblProduct))) or (p.IDUnit=i.IDProduct and p.IDUnit is not null)\n" +
                        "where IDStock=? AND p.IDProduct=?" +
                        ":_ARGS_IDStock:IDProduct;date_Expiration:Expirace:Expiration;"
                    else ""
                ) + (
                    if (mOrderType.getStockOperationType() == 'V') "editfro:Rozdíl:DeliveredPcs;"
                    else "editfro:Dodáno:DeliveredPcs;"
                ) +
        "editfro:Ceníková\nCena:UnitPrice;" +
        "info_UnitPriceWithDiscount:Cena/MJ;" +
        "editfro:Základ:BaseVoVAT;" +
        "editfro:DPH:TotalVAT;" +
        "info_Total:Celkem"
    }) {
        // This tab keeps its own order and its own lazily bound row, separate from the outer
        // fragment's.
        val order = FragmentOrderDetail.mOrder
        val detail by lazy {
            mData.getDao()?.also { it.mOrder = FragmentOrderDetail.mOrder }
        }

        // This tab offers no standard commands of its own.
        override var mCommands: IntArray? = FragmentBase.stdCommandsEmpty

        override fun bindObservers(owner: LifecycleOwner) {

            (getCell("info_StockPcs") as CellInfo?)?.bindObserver(owner, arrayOf("OrderPcs", "IDProduct")) {

                // The stock is looked up for the product, packaging and batch item, and shows 0.0
                // when there is no row.
                Str.fmtDoubleUI(detail?.run { order.mStock.getStockPcs(product, mPackaging, mIDItem) } ?: 0.0)
            }

            (getCell("info_Name") as CellInfo?)?.bindObserver(owner, arrayOf("IDProduct")) {

                detail?.product?.mName.orEmpty()
            }

            (getCell("info_UnitPriceWithDiscount") as CellInfo?)?.bindObserver(owner, arrayOf("BaseVoVAT", "TotalVAT")) {

                // If only levels 1 and 3 qualify, the text is the level-1 price, "/", its
                // packaging and a space, followed by the same for level 3, so it ends with a
                // space.
                var resultText = ""
                detail?.apply {
                    // Up to four packaging levels, 1 to 4, are checked. A level is skipped if it
                    // has no price or no packaging, so the text can be empty.
                    for (i in 1..4) {
                        val cenaZaMj = pricePerUnitAfterDiscount(i)
                        val mj = product?.packaging(i)
                        if (cenaZaMj != null && mj != null) resultText += Utils.formatMoneyUI(cenaZaMj) + "/" + mj + " "
                    }
                }
                resultText
            }

            (getCell("info_Total") as CellInfo?)?.bindObserver(owner, arrayOf("BaseVoVAT", "TotalVAT")) {

                // The total is the base plus VAT. For example, 100 + 21 is shown as 121 in money
                // format, and the text is empty when there is no row.
                detail?.run { Utils.formatMoneyUI(mBaseVoVAT + mTotalVAT) }.orEmpty()
            }

            super.bindObservers(owner)

            getCell("editf_OrderPcs")?.afterChanged { sender, value ->
                val dValue = Str.getDoubleNotNull(value)
                detail?.run {
                    // When setOrderPcs refuses the quantity, a toast is shown. A posted task then
                    // runs after this handler returns, puts the delivered quantity back into the
                    // cell and focuses it. The handler returns true in every case.
                    if (!setOrderPcs(dValue, false)) {
                        Toast.makeText(MAgentApp.inst.applicationContext, "Pro tento typ dokladu nelze přidat více položek než je skladem!", Toast.LENGTH_LONG).show()
                        MAgentApp.inst.mHandler.post {
                            sender.setValue(Utils.formatMoneyUI(mDeliveredPcs))
                            (sender as CellEdit).setFocus()
                        }
                    }
                }
                true
            }

            getCell("editf_ActionPrice")?.afterChanged { _, value ->
                detail?.run {
                    // The action price is stored and the line sums are recalculated from it.
                    mActionPrice = Str.getDoubleNotNull(value)
                    updateSum()
                }
                true
            }

            getCell("listf_Packaging")?.run {

                // Ziskame filtr pro produkty pro packaging
                val productFilter = order.productTypeFilter +
                order.productListFilter

                // Nacteme platna balni pro jiz potencialne vybrany nebo vyhledani produkt a nastavime zdroj do komponenty
                val items = detail?.product?.getAvailablePackagings(productFilter)
                afterChanged { _, item ->
                    detail?.run {

                        if (item != null)
                            // The chosen text is matched against the Packaging column. If nothing
                            // matches, the row is left unchanged, and the sums are updated only
                            // when setProductPackaging reports true.
                            items?.find { it.getAsString("Packaging") == item }?.also { cv ->

                                if (setProductPackaging(cv.getAsString("IDProduct"), item)) updateSum()
                            }
                    }
                    false
                }
                // The stored values are the packaging names, while the shown labels add the pieces
                // per unit. For example, PcsPerUnit 12 is shown as "(12.0)".
                if (items != null) (this as CellListFixed).setItems(ArrayList<String?>(items.projectionNN { it.getAsString("Packaging") }), items.projectionNN { it.getAsString("Packaging") + " (" + it.getAsDouble("PcsPerUnit") + ")" })
            }

            getCell("auton_Batch")?.afterChanged { sender, value ->
                val auto = sender as CellAuto
                val orderDetail = detail
                val idItem = auto.getID(0)
                val expiration = auto.getID(1)
                // A batch is accepted only when the row exists, both ids from the selected entry
                // are present and the typed value equals the item id; only then does the handler
                // return true.
                orderDetail != null && idItem != null && value == idItem && expiration != null && run {
                    orderDetail.setIdItem(idItem, expiration)
                    true
                }
            }

            getCell("list_IDDiscount")?.afterChanged { view, value ->
                val vc = view as CellList
                detail?.run {
                    vc.cursor?.run {
                        // Column 0 is the discount id. The "(žádný)" entry has a null _id, so
                        // choosing it skips this block and leaves mIDDiscount unchanged.
                        getString(0)?.run {
                            checkMinPrice(this).also { minDiscount ->
                                if (!isnull(minDiscount)) {
                                    ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                                        .setTitle("Maximální sleva")
                                        .setMessage("Zboží nemůže mít slevu vyšší než $minDiscount")
                                        .setNeutralButton(android.R.string.ok, null)
                                        .create().show()
                                }
                                else mIDDiscount = this
                            }
                        }
                    }
                }
                false
            }
        }

        override fun updateUI(enabled: Boolean) {
            super.updateUI(enabled)
            // Read-only flags are applied only when enabled and after super. Action price is
            // locked if the order type forbids price changes or the row is price-list-only, and
            // discount is locked if the order type disables it or the row has mNoDiscount.
            if (enabled) detail?.also { detail ->

                getCell("editf_ActionPrice")?.mfCellReadOnly = !order.mOrderType.allowPriceChange() || detail.mPriceListOnly == true

                getCell("list_IDDiscount")?.mfCellReadOnly = order.mOrderType.disableDiscountChange() || detail.mNoDiscount
            }
        }
    }
}
