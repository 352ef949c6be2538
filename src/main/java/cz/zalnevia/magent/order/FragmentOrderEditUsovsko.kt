/*
 * Shows a product list for editing the lines of the current order taken from
 * FragmentOrderDetail.mOrder, where the agent sets quantities and picks packaging, price and batch
 * for each product. QC builds the SQL for the list from filter flags taken from the fragment
 * arguments or from Cfg, and the fragment's menu toggles those flags, stores them in Cfg and
 * reloads. Each row's view holder binds one cursor row and loads that product's order detail,
 * stock batches and price candidates. Quantity edits go through updatePcs, which applies stock
 * limits, creates, saves or deletes the order detail, then refreshes the row and the title total.
 * Batch and packaging changes persist the detail and re-run the query, because the rows depend on
 * the order's details.
 */
package cz.zalnevia.magent.order

import android.database.Cursor
import android.database.DatabaseUtils
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import cz.zalnevia.magent.Config
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.R
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentDataNew
import cz.zalnevia.magent.fragmentnew.FragmentRecyclerView
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.order.FragmentOrderDetail.mOrder
import cz.zalnevia.magent.ordernew.DaoOrderDetailJava
import cz.zalnevia.magent.price.Price
import cz.zalnevia.magent.price.PriceList
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.stock.DaoStock
import cz.zalnevia.magent.stock.DaoStockItem

import kotlin.math.max
import kotlin.math.min

/**
 * Fragment wiring: the theme picks the row layout, the view holder edits order details, and the
 * nested QC supplies the cursor and reacts to the filter menu items.
 */
class FragmentOrderEditUsovsko :
    FragmentRecyclerView<FragmentOrderEditUsovsko.QC>() {

    override var mDataClass =
        QC::class.java

    init {
        // The row layout is chosen once, when the fragment is constructed, from the light/dark
        // theme flag in MAgentApp.
        mRowLayoutRes =
            when {
                MAgentApp.isThemeLight -> R.layout.order_edit_light_usov
                else -> R.layout.order_edit_dark_usov
            }

        mTitle = "Vyberte zboží"
        mfAddDividerItemDecorator = true

        mPersistentKey = "order_edit_position"
        // Ids 33, 34 and 35 are the three filter toggles built in createMenuItem, given check
        // marks in onPrepareOptionsMenu and handled in QC.onOptionsItemSelected; any other id is
        // delegated to mData.
        mCommands =
            intArrayOf(
                2,
                33,
                34,
                35
            )
        useBarcodeScanner()
    }

    override fun  onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Grouping is switched off before the filter and grouping menu is built, matching
        // initFromArgs, which also clears mfGroupingActive.
        mData.mfGroupingEnabled = false
        mData.onCreateFilterAndGroupingMenu(this, menu)
    }

    /**
     * Ids 33 to 35 become checkable items titled "Skladem", "V ceníku" and "Na dokladu"; every
     * other command id is created by mData.
     */
    override fun createMenuItem(menu: Menu, itemId: Int) {
        when(itemId) {
            33 -> {
                val item = menu.add(Menu.NONE, 33, Menu.NONE, "Skladem")
                item.isCheckable = true
            }
            34 -> {
                val item = menu.add(Menu.NONE, 34, Menu.NONE, "V ceníku")
                item.isCheckable = true
            }
            35 -> {
                val item = menu.add(Menu.NONE, 35, Menu.NONE, "Na dokladu")
                item.isCheckable = true
            }
            else -> mData.createMenuItem(this, menu, itemId)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        mData.onPrepareOptionsMenu(menu)
        // Check marks follow the current filter flags each time the menu is prepared, including
        // after they were restored from Cfg.
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            when(item.itemId) {
                33 -> item.isChecked = mData.mfOnStock
                34 -> item.isChecked = mData.mfOnPriceList
                35 -> item.isChecked = mData.mfOnDocument
            }
        }
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Called by the view holder after each quantity change: it recomputes the order totals and
     * shows the total plus the order currency in the title, with "Kč" when the currency id is
     * null.
     */
    fun updateSum() {
        mOrder?.updateTotals(true)
        title = Str.fmtMoneyUI2Z(mOrder.mTotal) + Db.ifnull(mOrder.mIDCurrency, "Kč")
    }

    override fun onPause() {
        super.onPause()
        // Recomputing totals when leaving the screen keeps the order's totals in step with the
        // edits made in the rows.
        mOrder?.updateTotals(true)
    }

    /**
     * Every row uses the same view holder type; the cast to the generic VH is unchecked.
     */
    override fun <VH : androidx.recyclerview.widget.RecyclerView.ViewHolder> createViewHolder(layout: View): VH =
        OrderEditUsovskoViewHolder(layout) as VH

    /**
     * One holder per row acts as the TextWatcher of the quantity field, the click listener of its
     * four buttons and the long-click listener of the whole row, and reads the outer mData, mOrder
     * and appCompatActivity.
     */
    inner class OrderEditUsovskoViewHolder(layout: View) : RecyclerViewHolder(layout),
        TextWatcher,
        View.OnClickListener,
        View.OnLongClickListener {
        internal var mGroupingSeparator: TextView

        internal var mBtnMinus: ImageButton
        internal var mBtnPlus: ImageButton
        internal var mEditPcs: EditText
        internal var mBtnPackaging: Button
        internal var mBtnPrice: Button

        internal var mTextProductName: TextView
        internal var mTextIdProduct: TextView
        internal var mTextPackaging: TextView
        internal var mTextOnStock: TextView
        internal var mTextPrice: TextView
        internal var mTextItem: TextView

        /**
         * Set by updateUI around its own setText so that a text change made by code does not loop
         * back into afterTextChanged and updatePcs.
         */
        internal var mfSkipTextChangeListener = false

        internal lateinit var mIdProduct: String
        internal var mPackaging: String? = null
        /**
         * Null while the product has no order line for this row; updatePcs creates it once the
         * quantity becomes positive and deletes it when the quantity drops to zero.
         */
        internal var mDetail: DaoOrderDetailJava? = null
        /**
         * Quantity shown in the edit field, counted in units of mPackaging.
         */
        internal var mPcs = 0.0
        internal var mIdItem: String? = null
        /**
         * Stock of the current batch mIdItem and stock of the whole product; both are refreshed by
         * updateAvailable and drive the limits in updatePcs and the stock text in updateUI.
         */
        internal var mStockItemPcs = 0.0
        internal var mStockAvailPcs = 0.0

        /**
         * Stock batches of this product with the packaging piece count of each; bindTo uses them
         * only to build mPriceItems.
         */
        internal lateinit var mStockItems: ArrayList<Pair<DaoStockItem, Double>>
        internal lateinit var mPriceItems: ArrayList<Price>

        /**
         * Key under which onLongClick stores, in each batch's mCv, whether that batch was on the
         * order when the popup was built.
         */
        internal val CheckMark = "CheckMark"

        /**
         * Ensures updatePcs opens the batch popup by itself at most once per binding; bindTo
         * resets it.
         */
        internal var mfItemListOffered = false

        init {
            mGroupingSeparator = mLayout.findViewById<TextView>(R.id.separator)

            mBtnMinus = layout.findViewById(R.id.btn_minus)
            mBtnPlus = layout.findViewById(R.id.btn_plus)
            mEditPcs = layout.findViewById(R.id.editPcs)
            mEditPcs.addTextChangedListener(this)
            mBtnPackaging = layout.findViewById(R.id.btnPackaging)
            mBtnPrice = layout.findViewById(R.id.btnPrice)

            mBtnMinus.setOnClickListener(this)
            mBtnPlus.setOnClickListener(this)
            mBtnPackaging.setOnClickListener(this)
            mBtnPrice.setOnClickListener(this)

            mTextProductName = layout.findViewById(R.id.product_name)
            mTextIdProduct = layout.findViewById(R.id.product_id)
            mTextPackaging = layout.findViewById(R.id.packaging)
            mTextOnStock = layout.findViewById(R.id.stock)
            mTextPrice = layout.findViewById(R.id.price)
            mTextItem = layout.findViewById(R.id.item)

            // A long press on the row opens the batch picker in onLongClick.
            layout.isLongClickable = true
            layout.setOnLongClickListener(this)
        }

        /**
         * Returns "" both for a missing column and for an SQL NULL, so mPackaging and mIdItem hold
         * an empty string rather than null after bindTo.
         */
        fun getCursorString(c: Cursor, colName: String): String {
            val col = c.getColumnIndex(colName)
            return when {
                col >= 0 -> c.getString(col) ?: ""
                else -> ""
            }
        }

        /**
         * Rebinds everything from the cursor row: it reads the ids, loads the matching order
         * detail, batches and prices, and then computes stock before drawing the row, because
         * updateUI reads the stock values.
         */
        override fun bindTo(cursor: Cursor) {
            super.bindTo(cursor)

            mIdProduct = getCursorString(cursor, "IDProduct")
            mPackaging = getCursorString(cursor, "Packaging")
            mIdItem = getCursorString(cursor, "IDItem")

            mTextProductName.text = getCursorString(cursor, "_ProductName")
            mTextIdProduct.text = mIdProduct
            mTextPackaging.text = getCursorString(cursor, "_Packaging")

            // The lookup is keyed by order, detail type, product and batch, so one product can
            // appear in several rows, one per batch on the order.
            mDetail = DaoOrderDetailJava.getForOrderProductItem(mOrder, mData.mIdOrderDetailType, mIdProduct, mIdItem)
            mStockItems = DaoStockItem.getItemListForStockProduct(mOrder.mStock.mIDStock, mIdProduct)
            // extra entry without a batch
            mStockItems.add(Pair(DaoStockItem(), 1.0))
            mPcs = mDetail?.mOrderPcs ?: 0.0
            // Price candidates depend on the current quantity, on whether the order type allows
            // action prices and on the client, so they are rebuilt on each bind.
            mPriceItems = mData.mPriceList.getPriceListForProductItemList(mIdProduct, mPackaging, mPcs, mOrder.mOrderType.allowAction(), mStockItems, mData.mIdClient)
            mfItemListOffered = false

            mData.manageGroupingSeparator(mGroupingSeparator, cursor)
            updateAvailable()
            updateUI(true)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        /**
         * While the user types, the text is parsed into mPcs and saved without rewriting the
         * field, so the user's input and cursor are left as typed.
         */
        override fun afterTextChanged(s: Editable) {
            if (mfSkipTextChangeListener) return
            mPcs = Str.getDoubleNotNull(mEditPcs.text.toString())!!
            updatePcs(mEditPcs,false)
        }

        override fun onClick(v: View) {
            when (v.id) {
                R.id.btn_minus -> {
                    // Minus never goes below zero; a fraction under one drops straight to zero,
                    // for example 0.5 becomes 0.0 and 2.5 becomes 1.5.
                    if (mPcs <= 0) return
                    if (mPcs < 1) mPcs = 0.0
                    else --mPcs
                    updatePcs(v, true)
                }

                R.id.btn_plus -> {
                    // Plus always adds one whole unit; stock limits are applied afterwards in
                    // updatePcs.
                    ++mPcs
                    updatePcs(v, true)
                }

                R.id.btnPackaging -> changePackaging(v)

                R.id.btnPrice -> changePrice(v)
            }
        }

        /**
         * Builds a popup with up to two entries per price candidate, an action price and a unit
         * price, and maps each menu entry back to its candidate. On selection, the chosen price,
         * batch id and expiration are written into the current detail.
         */
        protected fun changePrice(v: View) {
            val menu = PopupMenu(appCompatActivity, v)
            val menu1 = menu.menu
            var priceItemIndex = 0
            var menuIndex = 0
            // for each menu entry: its price item and whether it offers the action price
            val priceItemsInMenu = IntArray(mPriceItems.size * 2)
            val priceItemIsAction = BooleanArray(mPriceItems.size * 2)
            // The mapping is stored at the current menuIndex before the increment, and the
            // incremented value becomes the item id, so id 1 maps to slot 0. Action entries get a
            // blue title span.
            fun addPriceMenuItem(text: String, priceItem: Price, fAction: Boolean) {
                priceItemsInMenu[menuIndex] = priceItemIndex
                priceItemIsAction[menuIndex] = fAction
                val newItem = menu1.add(Menu.FIRST, ++menuIndex, Menu.NONE, text)
                if (fAction) {
                    val s = SpannableString(text) //spannable
                    val fcsRed = ForegroundColorSpan(Color.parseColor("blue"))
                    s.setSpan(fcsRed, 0, text.length, 0)
                    newItem.setTitle(s)
                }
            }
            for(i in 0 until mPriceItems.size) {
                val price = mPriceItems[i]
                // Candidates without a stock item get no entry but still advance priceItemIndex,
                // so the indexes stay aligned with mPriceItems.
                if (price.mStockItem == null) {
                    priceItemIndex++
                    continue
                }
                    // The action entry is added before the unit price entry. For example, if
                    // candidate 2 has both prices and the menu already has k entries, ids k+1
                    // (action) and k+2 (unit) both map back to candidate 2.
                    price.mActionPrice?.let { actionPrice ->

                        val s = " Akce: ${Utils.formatMoneyUI(actionPrice.toDouble())} Exp: ${price.mStockItem?.first
                            ?.mExpiration?.dateFormat ?: "(není)"}"
                        addPriceMenuItem(s, price, true)
                    }
                    price.mUnitPrice?.let { unitPrice ->
                        val s = "Cena: ${Utils.formatMoneyUI(unitPrice.toDouble())} Exp: ${price.mStockItem?.first
                            ?.mExpiration?.dateFormat ?: "(není)"}"
                        addPriceMenuItem(s, price, false)
                    }
                priceItemIndex++
            }

            // Both the candidate and the action flag are resolved from the item id. When mDetail
            // is null, nothing changes. The listener returns true, so the click counts as handled.
            menu.setOnMenuItemClickListener {
                val index = it.itemId - 1
                val price = mPriceItems[priceItemsInMenu[index]]
                mDetail?.apply {
                    when {
                        priceItemIsAction[index] -> unitPrice = price.mActionPrice
                        else -> unitPrice = price.mUnitPrice
                    }
                    mIDItem = price.mStockItem?.first?.mIDItem
                    mExpiration = price.mStockItem?.first?.mExpiration
                    update()
                    updatePriceAndPackaging()
                }
                true
            }
            menu.show()
        }

        /**
         * Lists the product's packagings that pass the order's product type and list filters,
         * concatenated into one filter string. Nothing is shown when the product or its packaging
         * list is not found.
         */
        protected fun changePackaging(v: View) {
            val menu = PopupMenu(appCompatActivity, v)
            val menu1 = menu.menu
            val product = DaoProduct.forIdProduct(mIdProduct)
            val availablePackagings = product?.getAvailablePackagings(mOrder.productTypeFilter + mOrder.productListFilter)
            availablePackagings?.let {
                for((menuIndex, values) in availablePackagings.withIndex()) {
                    menu1.add(Menu.FIRST, menuIndex + 1, Menu.NONE, values.getAsString("Packaging"))
                }
                menu.setOnMenuItemClickListener {
                    val index = it.itemId - 1
                    val values = availablePackagings[index]
                    val idProduct = values.getAsString("IDProduct")
                    val packaging = values.getAsString("Packaging")
                    // Only a packaging that belongs to another product id changes the detail;
                    // picking the current product does nothing. After the switch the detail is
                    // saved with replace, and the list reloads so the row shows the new product.
                    if(!Db.equals(idProduct, mIdProduct))
                        mDetail?.apply {
                            setProductPackaging(idProduct, packaging)
                            replace()
                            reloadContentAndPreservePosition()
                        }
                    true
                }
                menu.show()
            }
        }

        /**
         * With a positive quantity, shows every batch of the product in the order's stock with
         * expiration, stock in packaging units and price, checked when that batch is on the order.
         * For example, 24 pieces at 6 pieces per pack show as 4. It returns false, so the long
         * press is not reported as handled.
         */
        override fun onLongClick(v: View): Boolean {
            if (mPcs <= 0) return false
            val menu = PopupMenu(appCompatActivity, v)
            val menu1 = menu.menu
            val stockItems = DaoStockItem.getItemListForStockProduct(mOrder.mStock.mIDStock, mIdProduct)
            var i = 0
            for(pair in stockItems) {
                val stockItem = pair.first
                val packagingPcs = pair.second
                val price = mOrder.getPrice(mIdProduct, mPackaging, mPcs, stockItem.mIDItem)
                val pcs = stockItem.mStockPcs / packagingPcs
                var title = "${ifnull(stockItem.mExpiration?.dateFormat)} ${Str.fmtDoubleUI(pcs)}$mPackaging"
                price?.let {
                    title += " ${price.getPrice()}${MAgentApp.getCurrency()}"
                }
                // The state at build time is kept in the batch's mCv, so the listener can compare
                // it with the toggled state.
                val fInOrder = DaoOrderDetailJava.isInOrder(mOrder, mIdProduct, stockItem.mIDItem)
                stockItem.mCv?.put(CheckMark, fInOrder)
                val newItem = menu1.add(Menu.FIRST, ++i, Menu.NONE, title)
                newItem.isCheckable = true
                newItem.isChecked = fInOrder
            }

            menu.setOnMenuItemClickListener {
                val index = it.itemId - 1
                val item = stockItems[index].first
                val fCheckMark = item.mCv?.getAsBoolean(CheckMark) ?: false
                // The item still shows its old check state when clicked, so the new state is its
                // negation; xor then detects a real change from the stored state.
                val fNewCheckMark = !it.isChecked
                if(fCheckMark xor fNewCheckMark) {
                    if (fNewCheckMark) {
                        mDetail?.let { detail1 ->
                            if (detail1.mIDItem == null) {
                                detail1.mIDItem = item.mIDItem
                                detail1.setOrderPcs(mPcs, false)
                            } else {
                                mDetail = DaoOrderDetailJava.createNewForOrderProductItem(mOrder, mData.mIdOrderDetailType, mIdProduct, mPackaging, item.mIDItem)
                                mDetail?.setOrderPcs(1.0, false)
                            }
                            mDetail?.apply {
                                mExpiration = item.mExpiration
                                replace()
                            }
                        }
                    } else {
                        // Unchecking removes the order line for exactly this product and batch.
                        DaoOrderDetailJava.deleteForOrderProductItem(mOrder, mData.mIdOrderDetailType, mIdProduct, item.mIDItem)
                    }
                    // Reloading is needed because the list's UNION yields one row per order
                    // detail, so adding or removing a batch changes the rows.
                    reloadContentAndPreservePosition()
                }
                false
            }
            menu.show()
            return false
        }

        /**
         * Applies the new mPcs to the order only when an order exists and is valid; the row and
         * the title total are refreshed in every case. The order is: offer another batch, cap by
         * stock, then create, save or delete the detail.
         */
        protected fun updatePcs(v: View, updateEditText: Boolean) {
            if (mOrder != null && mOrder.isValid) {
                // Available stock excludes what this detail already holds; -1 is passed as the
                // sqlid when there is no detail yet.
                var stockPcs = mOrder.getAvailableStockPcs(mIdProduct, mPackaging, mDetail?.mSqlid ?: -1)

                // With batches, a quantity above the smaller of product and batch stock is cut to
                // that limit, and the batch popup opens once. For example, with 5 left in the
                // batch and 8 typed, mPcs becomes 5 and the user is asked to pick another batch.
                val maxStockPcs = min(stockPcs, mStockItemPcs)
                if (mPcs > maxStockPcs && mData.mfUseBatches && !mfItemListOffered && maxStockPcs > 0) {
                    if(DaoStockItem.hasItemsAvailableForStockProduct(mOrder.mStock.mIDStock, mIdProduct)) {
                        mPcs = maxStockPcs
                        onLongClick(v)
                        mfItemListOffered = true
                        Toast.makeText(appCompatActivity, "Vyberte další šarži...", Toast.LENGTH_LONG).show()
                    }
                }

                // Order types that forbid negative stock cap the quantity, using the batch's stock
                // when batches are used. For example, with stock 3 and quantity 4, a toast shows 3
                // and mPcs becomes 3.
                if(!mOrder.mOrderType.allowNegativeStock()) {
                    if(mData.mfUseBatches)
                        stockPcs = mStockItemPcs
                    if(stockPcs < mPcs) {
                        Toast.makeText(
                            appCompatActivity,
                            "Pro tento typ dokladu nelze přidat více položek než je skladem ($stockPcs)",
                            Toast.LENGTH_SHORT
                        ).show()
                        mPcs = stockPcs
                    }
                }
                // A missing detail is created on the first positive quantity. With batches and the
                // config flag, which defaults to true, the oldest-expiration batch is chosen and
                // its id adopted; otherwise the row's mIdItem is used.
                if (mPcs > 0) {
                    if (mDetail == null) {
                        if(mData.mfUseBatches && Config.getBoolean("app_add_oldest_expiration", true)) {
                            mDetail = DaoOrderDetailJava.createNewForOrderProductWithOldestExpiration(mOrder, mData.mIdOrderDetailType, mIdProduct, mPackaging)
                            mIdItem = mDetail?.mIDItem
                        } else {
                            mDetail = DaoOrderDetailJava.createNewForOrderProductItem(mOrder, mData.mIdOrderDetailType, mIdProduct, mPackaging, mIdItem)
                        }
                    }
                    mDetail?.apply {
                        setOrderPcs(mPcs, false)
                        replace()
                    }

                } else if(mDetail != null) {
                    DaoOrderDetailJava.deleteForOrderDetail(mOrder, mDetail)
                    mDetail = null
                    mIdItem = null
                }
            }
            updateAvailable()
            updateUI(updateEditText)
            this@FragmentOrderEditUsovsko.updateSum()
        }

        /**
         * The second argument is null in both calls; only the batch argument differs, giving batch
         * stock first and then the stock of the whole product.
         */
        protected fun updateAvailable() {
            val stock = mData.mStock
            mStockItemPcs = stock.getStockPcs(mIdProduct, null, mIdItem)
            mStockAvailPcs = stock.getStockPcs(mIdProduct, null, null)
        }

        /**
         * Changes the buttons only while a detail exists; updateUI hides them when there is none.
         * The price button shows only when a price list id is set.
         */
        protected fun updatePriceAndPackaging() {
            mDetail?.let {
                mBtnPackaging.text = Db.ifnull(mPackaging)
                mBtnPackaging.visibility = View.VISIBLE
                when {
                    !Db.isDBFNull(mData.mIdPriceList) -> {
                        mBtnPrice.text = Str.fmtMoneyUI2Z(it.getPrice())
                        mBtnPrice.visibility = View.VISIBLE
                    }
                    else -> mBtnPrice.visibility = View.INVISIBLE
                }
            }
        }

        /**
         * Redraws the row from the holder's fields; updateEditText is false while the user is
         * typing.
         */
        protected fun updateUI(updateEditText: Boolean) {
            if (updateEditText) {
                mfSkipTextChangeListener = true
                mEditPcs.setText(if (Db.isDBFNull(mPcs)) "" else Str.fmtDoubleUI(mPcs))
                mfSkipTextChangeListener = false
            }

            updatePriceAndPackaging()
            if (mDetail == null) {
                mBtnPackaging.visibility = View.INVISIBLE
                mBtnPrice.visibility = View.INVISIBLE
            }

            // The stock text reads "Skladem: batch/product packaging" when a batch is set, and
            // "Skladem: product packaging" otherwise.
            mTextOnStock.text = ""
            if (mData.mStock.exists) {
                val stockItemSegment =
                    if (Db.isDBFNull(mIdItem)
                ) ""
                else
                    Str.fmtDoubleUI(mStockItemPcs)
                val stockProductSegment =
                    Str.fmtDoubleUI(mStockAvailPcs)
                var text = "Skladem: ${
                    when{
                        Db.isDBFNull(stockItemSegment) -> ""
                        else -> "$stockItemSegment/"
                    }
                }$stockProductSegment"
                text += when {
                    !Db.isDBFNull(mPackaging) -> " ${Db.ifnull(mPackaging)}"
                    else -> ""
                }
                mTextOnStock.text = text
            }

            // Collects the lowest and highest candidate prices and whether any priced candidate
            // has an action price.
            var fRange = false
            // The extreme starting values make the first price found set both minPrice and
            // maxPrice.
            var minPrice = Double.MAX_VALUE
            var maxPrice = -Double.MAX_VALUE
            var fPriceExists = false
            var fAction = false
            for (price in mPriceItems) {
                price.getPrice()?.let { price1 ->
                    price1.toDouble().let { d1 ->
                        minPrice = min(minPrice, d1)
                        maxPrice = max(maxPrice, d1)
                        fAction = fAction || !Db.isDBFNull(price.mActionPrice)
                        fPriceExists = true
                    }
                }
            }
            // A range is shown only when the prices differ by at least 0.01. For example, prices
            // 10 and 12.5 give "min..max" followed by the price list currency.
            fRange = 0.01 <= maxPrice - minPrice
            var priceSegment = ""
            if (fPriceExists) {
                priceSegment = "Cena: "+
                        "${Utils.formatMoneyUI(minPrice)}"+
                        "${if(fRange) "..${Utils.formatMoneyUI(maxPrice)}" else ""} "+
                        Db.ifnull(mData.mPriceList.mIDCurrency)
            }
            mTextPrice.text = priceSegment

            // Blue marks a product with an action price; otherwise the text color follows the
            // theme.
            when {
                fAction -> mTextProductName.setTextColor(Color.parseColor("blue"))
                else -> mTextProductName.setTextColor((if (MAgentApp.isThemeLight) Color.BLACK else Color.WHITE))
            }

            // With batches, the line shows the detail's batch and expiration, or a long-press hint
            // when the detail has no batch, batches are available and the quantity is positive.
            // With no detail, the line is empty.
            if(mData.mfUseBatches) {
                var itemSegment = ""
                mDetail?.apply {
                    if(!Db.isDBFNull(mIDItem)) {
                        itemSegment = "Šarže: $mIDItem"
                        if(!(mExpiration?.isNull() ?: true)) {
                            itemSegment += "/Exp: ${mExpiration!!.dateFormat}"
                        }
                    } else if(hasItemsAvailable() && Db.ifnull(mPcs) > 0) {
                        itemSegment = "Dlouhým stiskem nastavte šarže"
                    }
                }
                mTextItem.visibility = View.VISIBLE
                mTextItem.setText(itemSegment)
            }
        }
    }

    /**
     * Query controller over tblProduct. It holds the filter flags, the ids taken from the
     * arguments or the order, and the SQL built for the list.
     */
    class QC: MAQueryController<DaoLiveData>() {
        override var mTable = "tblProduct"
        /**
         * Each search field is a label and a column, separated by a colon; the entries are
         * separated by semicolons.
         */
        override val mSearchByDescriptor =
            "IDProduktu:p.IDProduct;" +
                    "EAN kód:p.Code;" +
                    "Název:p.Name;" +
                    "Zkratka:p.NickName;" +
                    "Poznámka:p.Comment"
        /**
         * Two sort choices, one by product name and one by product id, in the controller's
         * descriptor format.
         */
        override val mOrderByDescriptor = ("Název:p.Name,p.IDProduct:substr(p.Name,1,1):substr(p.Name,1,1):asc;ID Produktu:" +
                "p.IDProduct,p.Name:p.IDProduct:p.IDProduct;")

        override var mQuery = ""

        /**
         * Toggled by menu ids 33 to 35 and stored in Cfg under the same keys that initFromArgs
         * reads back.
         */
        var mfOnStock = false
        var mfOnPriceList = false
        var mfOnDocument = false
        /**
         * Set only from the arguments; it stays false when USE_BATCHES is absent.
         */
        var mfUseBatches = false

        var mIdPriceList: String? = null
        var mIdStock: String? = null
        var mIdOrderDetailType: String? = null
        /**
         * Filled in initFromArgs from the arguments or from mOrder; if neither provides them,
         * reading these lateinit fields throws.
         */
        lateinit var mIdClient: String
        lateinit var mPriceList: PriceList
        lateinit var mStock: DaoStock


        /**
         * For each flag, an argument that is present overrides the value stored in Cfg. Price
         * list, client and stock come from the arguments when their key is present, otherwise from
         * mOrder.
         */
        override fun initFromArgs(args: Bundle) {
            super.initFromArgs(args)
            mfOnStock = if (args.containsKey(ON_STOCK)) {
                args.getBoolean(ON_STOCK)
            } else {
                Cfg.getBoolean(ON_STOCK)
            }
            mfOnPriceList = if (args.containsKey(ON_PRICE_LIST)) {
                args.getBoolean(ON_PRICE_LIST)
            } else {
                Cfg.getBoolean(ON_PRICE_LIST)
            }
            mfOnDocument = if (args.containsKey("on_document")) {
                args.getBoolean("on_document")
            } else {
                Cfg.getBoolean("on_document")
            }
            mIdOrderDetailType = args.getString("order_detail_type")
            when {
                args.containsKey(ID_PRICE_LIST) -> {
                    mIdPriceList = args.getString(ID_PRICE_LIST)
                    mPriceList = PriceList(mIdPriceList, null)
                }
                mOrder != null -> mPriceList = mOrder!!.mPriceList
            }
            when{
                args.containsKey(ID_CLIENT) -> {
                    mIdClient = args.getString(ID_CLIENT)!!
                }
                mOrder != null -> {
                    mIdClient = mOrder!!.mIDClient
                }
            }
            when {
                args.containsKey(ID_STOCK) -> {
                    mIdStock = args.getString(ID_STOCK)
                    // The stock lookup must succeed, or the non-null assertion throws.
                    mStock = DaoStock.forIdStockTypeClient(mIdStock, null, null)!!
                }
                mOrder != null -> mStock = mOrder!!.mStock
            }
            if (args.containsKey(USE_BATCHES)) {
                mfUseBatches = args.getBoolean(USE_BATCHES)
            }

            mfGroupingActive = false
        }

        /**
         * The first select lists products with an optional stock join, an optional price list join
         * and a join to this order's details, and drops products whose unit product is already on
         * the order. The UNION adds every detail row of the order, so ordered products appear even
         * when the filters exclude them. The $AND_EXP$ markers stay in the text.
         */
        override suspend fun doInBackground() {

            var query = "select p.sqlite_rowid as _id,p.IDProduct as IDProduct,d.IDItem as IDItem,p.Packaging as Packaging,\n" +
                    "p.Name as _ProductName,\n" +
                    "ifnull('Balení ' || p.PcsPerUnit,'') as _Packaging\n" +
                    "from tblProduct p\n" +
                    when {
                        // Stock is matched on the product itself, or on its unit product when
                        // IDUnit is set; the flag is passed to Db.innerIf to choose the join for
                        // the stock filter.
                        Db.isDBFNull(mIdStock) -> ""
                        else ->
                            "${Db.innerIf(mfOnStock)}join tblStockDetail st ON st.IDStock=${sqlLiteral(mIdStock)}  AND ((st.IDProduct=p.IDProduct AND p.IDUnit is null) OR (st.IDProduct=p.IDUnit AND p.IDUnit is not null))" +
                                    when{mfOnStock -> "AND st.StockPcs>0\n";else-> ""}
                    }
            // The list ids inlined here are the chosen list when its type is U or P, plus its base
            // list when its type is U; they are fetched first with Db.fetchStringSet.
            if(!Db.isDBFNull(mIdPriceList) && mfOnPriceList) {
                query +=
                    "inner join tblPriceListDetail pl ON pl.IDPriceList in (${Db.fetchStringSet("select IDPriceList from tblPriceList where IDPriceList = ? AND IDType in ('U','P')\n" +
                            "union\n" +
                            "select IDPriceListBase from tblPriceList where IDPriceList = ? AND IDType in ('U')", mIdPriceList, mIdPriceList)}) AND pl.IDProduct=p.IDProduct" +
                            "\n"
            }
            // The order detail join is inner only while "Na dokladu" is on; the query requires
            // mOrder to be set.
            query +=
                "${Db.innerIf(mfOnDocument)}join tblOrderDetail d on d.IDOrder=${sqlLiteral(mOrder!!.mIDOrder)} AND d.IDClient=${sqlLiteral(mOrder!!.mIDClient)} and d.IDProduct=p.IDProduct\n" +
                    "where not exists(select sqlite_rowid from tblOrderDetail where IDOrder=${sqlLiteral(mOrder!!.mIDOrder)} AND IDClient=${sqlLiteral(mOrder!!.mIDClient)} and IDProduct=p.IDUnit)\n" +
                    "\$AND_EXP\$\n" +
                    "UNION\n" +
                    "select p.sqlite_rowid as _id,p.IDProduct as IDProduct,d.IDItem as IDItem,p.Packaging as Packaging,\n" +
                    "p.Name as _ProductName,\n" +
                    "ifnull('Balení ' || p.PcsPerUnit,'') as _Packaging\n" +
                    "FROM tblOrderDetail d\n" +
                    "INNER JOIN tblProduct p ON p.IDProduct=d.IDProduct\n" +
                    "WHERE d.IDOrder=${sqlLiteral(mOrder!!.mIDOrder)} AND d.IDClient=${sqlLiteral(mOrder!!.mIDClient)} \$AND_EXP\$"
            mQuery = query
            executeQuery()
        }

        /**
         * sqlEscapeString wraps the text in single quotes and doubles inner quotes; a null value
         * is quoted as the text "null".
         */
        private fun sqlLiteral(value: String?): String =
            DatabaseUtils.sqlEscapeString(value.toString())

        /**
         * Ids 33 to 35 flip their flag, store it in Cfg and reload the list, so
         * onPrepareOptionsMenu shows the new check state; any other id goes to the superclass.
         */
        override fun onOptionsItemSelected(fragment: FragmentDataNew<*>, item: MenuItem): Boolean {
            when (item.itemId) {
                33 -> {
                    mfOnStock = !mfOnStock
                    Cfg.putBoolean(ON_STOCK, mfOnStock)
                }
                34 -> {
                    mfOnPriceList = !mfOnPriceList
                    Cfg.putBoolean(ON_PRICE_LIST, mfOnPriceList)
                }
                35 -> {
                    mfOnDocument = !mfOnDocument
                    Cfg.putBoolean("on_document", mfOnDocument)
                }
                else -> return super.onOptionsItemSelected(fragment, item)
            }
            fragment.reloadContent()
            return true
        }
    }
    /**
     * Argument keys shared by buildArgs and QC.initFromArgs, and for the two flags also the Cfg
     * keys.
     */
    companion object {
        val ON_STOCK = "on_stock"
        val ON_PRICE_LIST = "on_price_list"
        val ID_PRICE_LIST = "id_price_list"
        val ID_STOCK = "id_stock"
        val ID_CLIENT = "id_client"
        val USE_BATCHES = "use_batches"

        /**
         * Null flags and a null client are left out, so initFromArgs falls back to Cfg and mOrder.
         * The price list and stock ids are always put, even when null, so their keys are always
         * present.
         */
        fun buildArgs(fOnStock: Boolean?, fOnPriceList: Boolean?, idClient: String?, idPriceList: String?, idStock: String?, fUseBatches: Boolean) =
            Bundle().apply {
                fOnStock?.let { putBoolean(ON_STOCK, it) }
                fOnPriceList?.let { putBoolean(ON_PRICE_LIST, it) }
                idClient?.let { putString(ID_CLIENT, it) }
                putString(ID_PRICE_LIST, idPriceList)
                putString(ID_STOCK, idStock)
                putBoolean(USE_BATCHES, fUseBatches)
            }
    }
}
