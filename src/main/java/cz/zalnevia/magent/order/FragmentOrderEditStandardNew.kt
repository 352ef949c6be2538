/*
 * Shows an order's lines as a list of product rows. In each row the user can set the quantity by
 * typing, with plus and minus buttons or by scanning a barcode, and can pick a packaging or an
 * action price. A scan looks the code up first in tblBarCode and then in tblProduct, works out a
 * quantity and an optional expiry date, and then either selects the product's row or adds to its
 * quantity and reloads the list. Each row holder binds to a cursor row and gets its per-row data
 * through mData. Edits and clicks go to setProductPcsWithCheck on the row's existing detail or on
 * the order, and the result is kept under the holder's mId before notifyUpdate runs.
 */
package cz.zalnevia.magent.order

import android.content.ContentValues
import android.database.Cursor
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.R
import cz.zalnevia.magent.getLong
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.barcode.BarcodeScanner
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.extensions.error
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.isAnyOf
import cz.zalnevia.magent.fragment.FragmentDetailPicture
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.product.FragmentProductDetail
import cz.zalnevia.magent.product.FragmentProductPrices
import cz.zalnevia.magent.product.handleOnScannerDataForProduct
import cz.zalnevia.magent.sql.SQLiteDateTime

/**
 * Order edit screen for standard orders, built on the single-order base. It supplies its own row
 * layout, its own data class and its own row holder, and it handles scanned codes.
 */
open class FragmentOrderEditStandardNew : FragmentOrderEditSingleNew() {
    /**
     * The row layout is chosen by the app theme, light or dark. This choice is made when the
     * fragment instance is created.
     */
    protected override var mRowLayoutRes = if (MAgentApp.isThemeLight) R.layout.order_edit_light else R.layout.order_edit_dark
    /**
     * The concrete query class is handed to the base class, typed as its QCOrderEdit parent.
     */
    override var mDataClass = QCOrderStandardEdit::class.java as Class<QCOrderEdit>

    /**
     * When the order is not editable, the scan is handed to the generic product handler, which
     * selects by sqlid_product. Otherwise the code is resolved here to a product, a quantity, a
     * batch and an expiry date.
     */
    override fun onScannerData(ean: String, type: String?) {
        // Comparing with true also sends a null isEditable to the generic handler below.
        if (true == mData.ifcOrder.isEditable) {
            // Rozložit podle ean128
            val
                    ( gtin
                    , batch
                    , ean128
                    , marker3
                    , marker13
                    , marker11
                    ) = (BarcodeScanner.parseEan128(ean, type) ?: BarcodeScanner.ParsedEAN128())
            // Hledat nejdřív v tblBarCode, potom podle kódu produktu
            val productFilter = mData.ifcOrder.productFilter.ifnull()
            // The barcode table is tried first because only it supplies a per-code Pcs. The
            // fallback query matches tblProduct.Code and has no Pcs column. Both queries search
            // for the parsed gtin first and then for the raw scanned text.
            val cv = EntityQuery.fetchContentValues(
              "SELECT p.IDProduct, b.Pcs, p.AddOrderPcs\n" +
              "FROM tblBarCode b INNER JOIN tblProduct p ON p.IDProduct=b.IDProduct WHERE b.Code=? $productFilter"
            , ifnull(gtin, ean)
            ) ?: EntityQuery.fetchContentValues(
              "SELECT p.IDProduct, p.AddOrderPcs FROM tblProduct p WHERE p.Code=? $productFilter"
            , ifnull(gtin, ean)
            )
            // No row from either query leaves cv null, so idProduct is null too. That case ends
            // with a sound, a toast and, if the config allows it, a dialog showing both codes.
            val idProduct = cv?.getAsString("IDProduct")
            if (idProduct == null) {
                MAgentApp.playSound(MAgentApp.snd_scan_not_found)
                Toast.makeText(activity, "Čárový kód $ean nenalezen.", Toast.LENGTH_SHORT).show()
                if (Cfg.getBoolean("barcode_show_not_found_codes")) {
                    appCompatActivity.messageOk(
                             "EAN nenalezen",
                             "gtin($gtin)\nean($ean)")
                }
                return
            }
            // Pokud není přiřazen počet položek,
            var pcsInt = cv.getAsDouble("Pcs")
            // ContentValues returns null for the Pcs key when the fallback query was used. In that
            // case the product's AddOrderPcs is used instead.
            if (pcsInt.isnull()) {
                // tak se zkusí AddOrderPcs z tblProduct
                pcsInt = cv.getAsDouble("AddOrderPcs")
            }
            // Pokud ani tam není tak 1
            if (pcsInt == null || pcsInt.isnull()) {
                // Example: a code stored with Pcs 12 adds 12. With no Pcs but an AddOrderPcs of 6,
                // it adds 6. With neither value it adds 1.
                pcsInt = 1.0
            }
            // Přednost má marker13!!!
            val expDateValue = ifnull(marker13, marker11, marker3, ean128)
            // An expiry date is built only from a value exactly six characters long, read as
            // YYMMDD. For example, 250731 gives the year 25 + 2000 = 2025, month 7 and day 31. Any
            // other length gives exp = null.
            val exp = if ((batch.isnull() && expDateValue.isnull())
                              || expDateValue.isnull()
                              || 6 != expDateValue.length)
                null
            else SQLiteDateTime().apply {
                // toInt throws NumberFormatException if any of the six characters is not a digit.
                this.mYear = expDateValue.substring(0, 2).toInt() + 2000
                this.mMonth = expDateValue.substring(2, 4).toInt()
                this.mDay = expDateValue.substring(4, 6).toInt()
                this.dateValid = true
            }
            // Vyhledat v databázi
            val dao = DaoProduct.forIdProduct(idProduct)
            // If DaoProduct finds no product for the ID, the scan has no effect, and the method
            // still returns here.
            if (null != dao) {
                // This setting chooses the scan's effect. When it is off, the scan only moves the
                // selection to the product's row. When it is on, the scan adds pcsInt to the order
                // with the batch and the expiry date.
                if (!FragmentOrderEditSettings.barcodeIncrementPcs) {
                    setSelectionById(dao.mSqlid, "sqlid_product")
                }
                else {
                    // The call passes the same two true flags that the plus and minus buttons
                    // pass, and those buttons send a signed step rather than a total.
                    mData.ifcOrder.setProductPcsWithCheck(appCompatActivity, dao, pcsInt, batch, exp, true, true
                    ) { odi, alteredPcs ->
                        if ( null != odi ) {
                            // Po změně hodnot se znovu načte celý obsah a vybere se produkt
                            reloadContent {
                                // The selection is made inside the reloadContent callback so that
                                // it applies to the reloaded rows. A null detail from the check
                                // skips both the reload and the selection.
                                setSelectionById(dao.mSqlid, "sqlid_product")
                            }
                        }
                    }
                }
            }
            return
        }
        // Reached only when the order is not editable.
        handleOnScannerDataForProduct(this, ean, "sqlid_product")
    }

    /**
     * The generic parameter is satisfied by an unchecked cast, because every row of this fragment
     * uses the same holder type.
     */
    override fun <VH : RecyclerView.ViewHolder> createViewHolder(layout: View): VH {
        @Suppress("UNCHECKED_CAST")
        return OrderEditStandardNewViewHolder(layout) as VH
    }

    /**
     * One holder object acts as the text watcher and as the click and long-click listener for all
     * views in its row. onClick tells the views apart by their view id.
     */
    inner class OrderEditStandardNewViewHolder(layout: View) : FragmentRecyclerView<QCOrderEdit>.RecyclerViewHolder(layout), TextWatcher, View.OnClickListener, View.OnLongClickListener {
        /**
         * Set in bindTo. Clicks and text edits read it, so they assume the row has been bound.
         */
        internal lateinit var mViewHolderData: OrderEditSingleData
        /**
         * Set to true while the code fills mEditPcs, so that afterTextChanged ignores its own
         * write.
         */
        var mfSkipTextChangeListener = false
        /**
         * Product of the row currently bound, or -1 before the first bind. It lets late data
         * callbacks detect that the holder now shows a different product.
         */
        var mSqlidProduct: Long = -1L
        var mGroupingSeparator = mLayout.findViewById<TextView>(R.id.separator)
        var mBtnMinus: View = layout.findViewById(R.id.btnMinus)
        var mBtnPlus: View = layout.findViewById(R.id.btnPlus)
        var mEditPcs: EditText = layout.findViewById(R.id.editPcs)
        /**
         * The nullable views are found with findViewById in init. A layout without that id leaves
         * the field null, and the related code is skipped through ?. calls.
         */
        var mBtnPackaging: Button? = null
        var mBtnPrice: Button? = null
        var mTextProductName: TextView = layout.findViewById(R.id.productName)
        var mTextIdProductWide: TextView = layout.findViewById(R.id.productIdWide)
        var mTextIdProductNarrow: TextView? = null
        var mTextEtc: TextView? = null
        var mTextPrice: TextView = layout.findViewById(R.id.price)
        var mTextItem: TextView? = layout.findViewById(R.id.item)
        var mImage: ImageView = layout.findViewById(R.id.image)
        internal val mTextGroup1: TextView= layout.findViewById(R.id.group1)
        internal val mTextGroup2: TextView= layout.findViewById(R.id.group2)
        internal val mTextGroup3: TextView= layout.findViewById(R.id.group3)
        internal val mTextGroup4: TextView= layout.findViewById(R.id.group4)

        /**
         * The text listener is attached only when the order is editable. For a closed order the
         * quantity field is disabled and typing never reaches afterTextChanged.
         */
        init {
            layout.apply {
                if (!mData.ifcOrder.isEditable) {
                    mEditPcs.isEnabled = false
                }
                else {
                    mEditPcs.addTextChangedListener(this@OrderEditStandardNewViewHolder)
                }
                mBtnPackaging = findViewById(R.id.btnPackaging)
                mBtnPrice = findViewById<Button>(R.id.btnPrice)?.apply {
                    setOnClickListener(this@OrderEditStandardNewViewHolder)
                }
                mBtnMinus.setOnClickListener(this@OrderEditStandardNewViewHolder)
                mBtnPlus.setOnClickListener(this@OrderEditStandardNewViewHolder)
                mBtnPackaging?.setOnClickListener(this@OrderEditStandardNewViewHolder)
                mTextProductName.setOnClickListener(this@OrderEditStandardNewViewHolder)
                mTextIdProductWide.setOnClickListener(this@OrderEditStandardNewViewHolder)
                mTextIdProductNarrow = findViewById<TextView>(R.id.productIdNarrow)?.apply {
                    setOnClickListener(this@OrderEditStandardNewViewHolder)
                }
                mTextEtc = findViewById(R.id.textEtc)
                mTextPrice.setOnClickListener(this@OrderEditStandardNewViewHolder)
                mTextPrice.setOnLongClickListener(this@OrderEditStandardNewViewHolder)
                mImage.setOnClickListener(this@OrderEditStandardNewViewHolder)
                // The row layout itself also listens for clicks. onClick sends its id,
                // R.id.layout, on to onItemClick.
                setOnClickListener(this@OrderEditStandardNewViewHolder)
                isLongClickable = true
                setOnLongClickListener(this@OrderEditStandardNewViewHolder)
            }
        }

        /**
         * A row without sqlid_product throws MAgentException, because every later lookup is keyed
         * by that product.
         */
        override fun bindTo(cursor: Cursor) {
            super.bindTo(cursor)
            mSqlidProduct = cursor.getLong("sqlid_product") ?: throw MAgentException("FragmentOrderEditStandardNew.bindTo", "DaoProduct.SqlidProduct must not be null")
            mData.manageGroupingSeparator(mGroupingSeparator, cursor)
            // The callback's fromCallback flag decides what to update. When true, only the product
            // image is set from the weakly held bitmap entry, which is cleared if that entry is
            // gone. When false, all other row views are filled.
            mViewHolderData = mData.getViewHolderData(mId, mSqlidProduct, cursor) { vhd, fromCallback ->
                // Jen pokud holder stále zobrazuje stejnou položku
                if (mSqlidProduct == vhd.mSqlidProduct) {
                    if (fromCallback) {
                        // Pokud se získala entry, nastavit do Ui a provést inkrementaci lru
                        vhd.mBitmapEntryWeakRef?.get()
                                ?.also { be ->
                            mImage.setImageBitmap(be.bitmap)
                            // incLru runs only when the bitmap was actually shown, so the entry's
                            // use counter tracks real displays.
                            be.incLru()
                        }
                                ?: run {
                            mImage.setImageDrawable(null)
                        }
                    }
                    else {
                        updateViewHolderUi(vhd as OrderEditStandardData)
                    }
                }
            }
            updateGroups(cursor)
        }
        
        /**
         * Fills the row views from its data. It runs on bind and again after the action price is
         * changed.
         */
        fun updateViewHolderUi(orderEditStandardData: OrderEditStandardData) {

            val inMemDetail = orderEditStandardData.ifcDetail
            mTextIdProductWide.text = orderEditStandardData.productId4View
            mTextIdProductNarrow?.text = orderEditStandardData.productId4View
            mTextProductName.text = orderEditStandardData.productName4View

            // The product name colour is chosen in this order: the fixed blue of an action price,
            // then the detail's own colour, then the product's colour read from the cursor at this
            // row, and last plain black or white to match the theme.
            if (orderEditStandardData.mfActionPrice) {
                mTextProductName.setTextColor(Color.parseColor("#FF0094FF"))
            }
            else {
                var fColorSet = inMemDetail?.setViewColor(mTextProductName) ?: false
                if (!fColorSet) {
                    // moveToPosition repositions the fragment's shared cursor. It stays at this
                    // holder's row afterwards.
                    this@FragmentOrderEditStandardNew.mData.mCursor?.let { cursor ->
                        if (cursor.moveToPosition(mPosition)) {
                            fColorSet = DaoProduct.setViewColor(mTextProductName, mLayout, cursor, false)
                        }
                    }
                }
                if (!fColorSet) {
                    mTextProductName.setTextColor(if (MAgentApp.isThemeLight) Color.BLACK else Color.WHITE)
                }
            }

            // Without this flag, the setText below would fire afterTextChanged and send the
            // displayed value back as a new quantity.
            mfSkipTextChangeListener = true
            mEditPcs.setText(orderEditStandardData.orderPcs)
            mfSkipTextChangeListener = false
            mTextEtc?.text = orderEditStandardData.mStrEtc
            mTextPrice.text = orderEditStandardData.mStrPrice
            // Editing is possible only when the whole fragment is enabled and this row allows
            // quantity edits. The same value enables both buttons, the packaging button and the
            // field.
            val _isEditable = mData.mfEnabled && orderEditStandardData.mfEnablePcsEdit
            mBtnPlus.isEnabled = _isEditable
            mBtnMinus.isEnabled = _isEditable
            mBtnPackaging?.isEnabled = _isEditable
            mEditPcs.isEnabled = _isEditable

            if (_isEditable) {
                // Only the signed flag bit changes. OR adds it so a minus sign can be typed, and
                // AND with its inverse removes it while keeping the other input-type bits.
                mEditPcs.inputType = mEditPcs.inputType.let {
                    if (orderEditStandardData.mfAllowNegativePcs) {
                        it or InputType.TYPE_NUMBER_FLAG_SIGNED
                    }
                    else {
                        it and InputType.TYPE_NUMBER_FLAG_SIGNED.inv()
                    }
                }
            }

            // The price button appears only for a detail with an action price enabled. It shows
            // the action price, or the unit price if there is no action price, converted to the
            // gross or net form picked in the display options, followed by the currency.
            mBtnPrice?.apply {
                if (inMemDetail != null && inMemDetail.isEnabledActionPrice()) {
                    val filteredPrice = inMemDetail.mActionPrice.ifnull(inMemDetail.mUnitPrice)
                    val isPriceWVat = Opts.displayPriceFormatIsWVAT
                    // The detail's own VAT is used first, then the product's. If neither exists,
                    // or the conversion gives nothing, the unconverted price is shown.
                    val vat = inMemDetail.vat ?: orderEditStandardData.product.vat
                    text = Utils.formatMoneyUI(
                        vat?.convertPrice(filteredPrice, false, isPriceWVat).ifnull(filteredPrice)
                    ) + " ${inMemDetail.currencyLocalized}"
                    visibility = View.VISIBLE
                }
                else {
                    visibility = View.GONE
                }
            }

            mBtnPackaging?.apply {
                val buttonPackagingText = inMemDetail?.mPackaging.ifnull(orderEditStandardData.product.mPackaging)
                // The packaging button needs three things: an existing detail, a packaging name
                // from the detail or the product, and more than one packaging to choose from.
                if (inMemDetail != null && !buttonPackagingText.isnull() && orderEditStandardData.mListOfAvailablePackagings.size > 1) {
                    text = buttonPackagingText
                    visibility = View.VISIBLE
                }
                else {
                    visibility = View.GONE
                }
            }
        }

        /**
         * A typed quantity is treated as the new total for the product. It goes to the existing
         * detail, or it creates a detail on the order.
         */
        override fun afterTextChanged(s: Editable) {

            if (false == mfSkipTextChangeListener) {
                val strValue = mEditPcs.text.toString()
                // Str.getDoubleNotNull turns any text, including an empty field, into a non-null
                // Double.
                val fValue: Double = Str.getDoubleNotNull(strValue)

                val ifcDetailViewHolder = mViewHolderData.ifcDetail

                if (null != ifcDetailViewHolder) {
                    ifcDetailViewHolder.setProductPcsWithCheck(
                        appCompatActivity,
                        mViewHolderData.product,
                        fValue,
                        false,
                        false
                    ) { odi, alteredPcs ->
                        mViewHolderData.ifcDetail = odi
                        // A null detail from the check means the line no longer exists, so its
                        // entry under this holder's mId is removed.
                        if (null == odi) {
                            mData.ifcOrder.removeDetailForTag(mId)
                        }
                        this@FragmentOrderEditStandardNew.notifyUpdate(alteredPcs)
                    }
                } else {
                    mData.ifcOrder.setProductPcsWithCheck(
                        appCompatActivity,
                        mViewHolderData.product,
                        fValue
                    ) { odi, alteredPcs ->
                        mViewHolderData.ifcDetail = odi
                        // On the order path, the returned detail is registered under mId without a
                        // null check, unlike the button path below.
                        mData.ifcOrder.registerDetailForTag(mId, odi)
                        this@FragmentOrderEditStandardNew.notifyUpdate(alteredPcs)
                    }
                }
            }
        }

        override fun onClick(view: View) {

            // Any exception from the chosen action is shown through the activity's error handler
            // instead of escaping the click.
            try {
                val buttonSqlidView = view.id
                if (buttonSqlidView == R.id.btnPrice) {
                    val ifcDetailViewHolder = mViewHolderData.ifcDetail
                    if (null != ifcDetailViewHolder) {
                        // Once an action price has been handled, the row's prices are loaded again
                        // from the product and VAT IDs, and the row is redrawn.
                        ifcDetailViewHolder.handleActionPrice(appCompatActivity) {
                            mViewHolderData.let { ovhd ->
                                ovhd.initPrice(ovhd.product.mIDProduct, ovhd.product.mIDVAT)
                                updateViewHolderUi(ovhd as OrderEditStandardData)
                            }
                        }
                    }
                } else if (buttonSqlidView == R.id.productName) {
                    // Tapping the product name or its ID opens the product detail on its default
                    // tab.
                    ActivityFragmentHost.startActivity(
                        appCompatActivity,
                        FragmentProductDetail::class.java,
                        mSqlidProduct
                    )
                } else if (buttonSqlidView == R.id.productIdWide || buttonSqlidView == R.id.productIdNarrow) {
                    ActivityFragmentHost.startActivity(
                        appCompatActivity,
                        FragmentProductDetail::class.java,
                        mSqlidProduct
                    )
                } else if (buttonSqlidView == R.id.price) {
                    // Tapping the price text opens the product detail on the prices tab, and
                    // tapping the image opens it on the picture tab.
                    ActivityFragmentHost.startActivity(
                        appCompatActivity,
                        FragmentProductDetail::class.java,
                        FragmentViewPager.getArgsAndSelectTab(
                            mSqlidProduct,
                            FragmentProductPrices::class.java
                        )
                    )
                } else if (buttonSqlidView == R.id.image) {
                    ActivityFragmentHost.startActivity(
                        appCompatActivity,
                        FragmentProductDetail::class.java,
                        FragmentViewPager.getArgsAndSelectTab(
                            mSqlidProduct,
                            FragmentDetailPicture::class.java
                        )
                    )
                } else {
                    // On a closed order, plus, minus and packaging only show a toast. Other ids in
                    // this branch still go on to the checks below.
                    if (!mData.ifcOrder.isEditable && buttonSqlidView.isAnyOf(
                            R.id.btnMinus,
                            R.id.btnPlus,
                            R.id.btnPackaging
                        )
                    ) {
                        Toast.makeText(appCompatActivity, "Doklad je uzavřen", Toast.LENGTH_SHORT).show()
                    } else if (buttonSqlidView == R.id.btnMinus || buttonSqlidView == R.id.btnPlus) {

                        val ifnullOrderDetailItem = mViewHolderData.ifcDetail
                        // The step is the product's AddOrderPcs, or 1.0 if it has none. Minus
                        // negates it. For example, an AddOrderPcs of 6 sends +6 for plus and -6
                        // for minus.
                        var incShift = mViewHolderData.product.mAddOrderPcs.ifnull(1.0)
                        if (buttonSqlidView == R.id.btnMinus) incShift = -incShift

                        if (null != ifnullOrderDetailItem) {
                            ifnullOrderDetailItem.setProductPcsWithCheck(
                                appCompatActivity,
                                mViewHolderData.product,
                                incShift,
                                true,
                                true
                            ) { odi, alteredPcs ->
                                mViewHolderData.ifcDetail = odi
                                if (null == odi) {
                                    // When the detail is removed, the tag registry drops this row.
                                    mData.ifcOrder.removeDetailForTag(mId)
                                }
                                this@FragmentOrderEditStandardNew.notifyUpdate(alteredPcs)
                            }
                        } else {
                            mData.ifcOrder.setProductPcsWithCheck(
                                appCompatActivity,
                                mViewHolderData.product,
                                incShift
                            ) { odi, alteredPcs ->
                                if (null != odi) {
                                    // A new detail is stored and registered only when the order
                                    // returned one. If no detail came back, notifyUpdate is not
                                    // called either.
                                    mViewHolderData.ifcDetail = odi
                                    mData.ifcOrder.registerDetailForTag(mId, odi)
                                    this@FragmentOrderEditStandardNew.notifyUpdate(alteredPcs)
                                }
                            }
                        }
                    } else if (buttonSqlidView == R.id.btnPackaging) {
                        changePackaging(view)
                    } else if (buttonSqlidView == R.id.layout) {
                        onItemClick(this, view)
                    }

                    // Every action in this branch, including the closed-order toast, ends by
                    // selecting this holder's row.
                    setSelection(mPosition)
                }
            }
            catch (e: Exception) {
                appCompatActivity.error(e)
            }
        }

        /**
         * Offers the product's packagings in a popup menu. The choice applies only to a row that
         * already has a detail.
         */
        protected fun changePackaging(v: View) {

            val availablePackagings = mViewHolderData.product.getAvailablePackagings()
            if (availablePackagings.size > 0) {
                PopupMenu(appCompatActivity, v).also { pm ->
                    pm.menu.also { m ->
                        var m_uid = 1
                        for (o in availablePackagings) {
                            val cv = o as ContentValues
                            // Each item title is the packaging name followed by its pieces per
                            // unit, for example "Box (12)".
                            m.add(
                                Menu.FIRST,
                                m_uid++,
                                Menu.NONE,
                                cv.getAsString("Packaging") + " (" + Str.fmtDoubleUI(cv.getAsDouble("PcsPerUnit")) + ")"
                            )
                        }
                    }
                    pm.setOnMenuItemClickListener { item: MenuItem ->
                        val features = availablePackagings[item.itemId - 1]
                        (features as ContentValues).let { cv ->
                            mViewHolderData.ifcDetail?.let {
                                // The detail is written back with replace() only when
                                // setProductPackaging reports true.
                                if (it.setProductPackaging(cv)) {
                                    it.replace()
                                }
                            }
                        }
                        false
                    }
                    pm.show()
                }
            }
        }

        /**
         * Only a long press on the price text does anything, and it opens the action price
         * handling with no follow-up. Returning true consumes every long press, including one on
         * the row layout.
         */
        override fun onLongClick(view: View): Boolean {
            if (view.id == R.id.price) {
                mViewHolderData.ifcDetail?.handleActionPrice(appCompatActivity) { }
            }
            return true
        }

        /**
         * Shows or hides the four group labels according to the display settings. A visible label
         * reads "Sk" plus its number and the group name.
         */
        protected fun updateGroups(cursor: Cursor) {
            groupItems.forEachIndexed { ix, (kprop_tv, vprop_opt) ->
                val tv = kprop_tv.get(this@OrderEditStandardNewViewHolder)
                if (vprop_opt.get()) {
                    // ix counts from 0, so the array's first pair reads the column Group1Name and
                    // is labelled Sk1.
                    val i = ix + 1
                    val name = cursor.getString("Group${i}Name")
                    tv.text = "Sk${i}: ${ifnull(name)}"
                    tv.visibility = View.VISIBLE
                }
                else {
                    tv.visibility = View.GONE
                }
            }
        }

        /**
         * These two methods are required by TextWatcher. Only afterTextChanged acts.
         */
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    companion object {
        /**
         * Each pair links a group label on the holder with its display setting. The array order
         * sets the group number used for the column name and the label.
         */
        val groupItems = arrayOf (
            OrderEditStandardNewViewHolder::mTextGroup1 to FragmentOrderEditSettings.Companion::displayGroup1
          , OrderEditStandardNewViewHolder::mTextGroup2 to FragmentOrderEditSettings.Companion::displayGroup2
          , OrderEditStandardNewViewHolder::mTextGroup3 to FragmentOrderEditSettings.Companion::displayGroup3
          , OrderEditStandardNewViewHolder::mTextGroup4 to FragmentOrderEditSettings.Companion::displayGroup4
        )
    }

}
