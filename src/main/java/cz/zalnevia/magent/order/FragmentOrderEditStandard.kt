/*
 * Runs the standard editable order screen, a list of order rows bound from a database cursor. The
 * user changes ordered pieces by typing, by plus and minus buttons, by picking a packaging or by
 * scanning a barcode. A scan is matched to a product through the barcode and product tables and
 * added to the order. The affected row is then picked out during binding through the shared
 * companion fields sqlidDetail2Select and sqlidProduct2Select: updateViewHolderUi focuses that
 * row's quantity field and resets the field to -1. Each row holder shows placeholders in bindTo,
 * fills itself when its data object reports DataReady or BitmapReady, and passes edit results to
 * notifyUpdate.
 */
package cz.zalnevia.magent.order

import android.database.Cursor
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.R
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.barcode.BarcodeScanner
import cz.zalnevia.magent.barcode.showScannedProduct
import cz.zalnevia.magent.catalog.FragmentCatalog
import cz.zalnevia.magent.catalog.FragmentCatalogSettings
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.extensions.error
import cz.zalnevia.magent.extensions.isAnyOf
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.setFocusWithKeyboard
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentDetailPicture
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.order.FragmentOrderEditSingle.eFinalizerAction as HolderAction
import cz.zalnevia.magent.order.OrderInterface.AddMode
import cz.zalnevia.magent.order.OrderInterface.EAddResult
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.product.FragmentProductDetail
import cz.zalnevia.magent.product.FragmentProductPrices
import cz.zalnevia.magent.product.handleOnScannerDataForProduct
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.SQLiteDateTime

import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty1

open class FragmentOrderEditStandard : FragmentOrderEditSingle() {

    /**
     * The row layout is chosen once, from the theme in effect when the fragment is created.
     */
    override var mRowLayoutRes = if(MAgentApp.isThemeLight) R.layout.order_edit_light else R.layout.order_edit_dark

    /**
     * Unchecked cast: the standard edit data class is exposed under the base QCOrderEdit type that
     * the parent fragment works with.
     */
    override var mDataClass: Class<QCOrderEdit> = QCOrderStandardEdit::class.java as Class<QCOrderEdit>

    /**
     * There are two paths. While the order is editable and barcodeIncrementPcs is on, the scan
     * adds pieces directly to the order. Otherwise the scan only locates a product and marks it
     * for focusing.
     */
    override fun onScannerData(ean: String, type: String?) {
        if (mData.ifcOrder.isEditable && FragmentOrderEditSettings.barcodeIncrementPcs) {
            // A code that parseEan128 cannot parse yields an empty ParsedEAN128, so the lookups
            // below fall back to the raw ean.
            val (gtin, batch, manufactureDate, packagingDate, expiryDate, useBy) = BarcodeScanner.parseEan128(ean, type) ?: BarcodeScanner.ParsedEAN128()
            val codes = arrayOf(gtin, ean)
            val productFilter = mData.ifcOrder.productFilter.ifnull()
            // The first lookup goes through the barcode table, whose Pcs column can carry a
            // per-barcode quantity. The order's product filter is appended, so products outside it
            // are not matched.
            var row = EntityQuery.selectContentValues("SELECT b.IDProduct,b.Code,p.Name, b.Pcs, p.AddOrderPcs\n" +
                    "FROM tblBarCode b INNER JOIN tblProduct p ON p.IDProduct=b.IDProduct WHERE b.Code like ? $productFilter", codes.ifnull())
            if (row == null)
                // The fallback matches the product code itself, using gtin if present and the raw
                // ean otherwise. This query has no Pcs column, so the quantity then comes from
                // AddOrderPcs.
                row = EntityQuery.selectContentValues("SELECT p.IDProduct,p.Code,p.Name, p.AddOrderPcs FROM tblProduct p WHERE p.Code like ? $productFilter", gtin.ifnull(ean))
            showScannedProduct(row, ean)
            val idProduct = row?.getAsString("IDProduct")
            if (idProduct != null) {
                // Quantity rule: barcode Pcs, else product AddOrderPcs, else 1. For example, a
                // barcode row with empty Pcs and AddOrderPcs 6 adds 6 pieces per scan.
                var scannedPcs = row!!.getAsDouble("Pcs")
                if (scannedPcs.isnull()) scannedPcs = row.getAsDouble("AddOrderPcs").ifnull(1.0)
                // ifnull is given the expiry date first, with use-by, packaging and manufacture
                // dates passed as its fallbacks.
                val scannedDate = expiryDate.ifnull(useBy, packagingDate, manufactureDate)
                // No expiry is passed when there is neither batch nor date, when there is no date,
                // or when the date is not exactly six characters long.
                val expiry = if (batch.isnull() && scannedDate.isnull()) null else
                    if (scannedDate.isnull()) null else {
                        if (scannedDate.length != 6) null else {
                            // Date is expected in YYMMDD format
                            SQLiteDateTime().apply {
                                // Two-digit years are placed in the 2000s, so "250731" gives year
                                // 2025, month 7, day 31.
                                mYear = scannedDate.substring(0,2).toInt() + 2000
                                mMonth = scannedDate.substring(2,4).toInt()
                                mDay = scannedDate.substring(4,6).toInt()
                                isDateValid = true
                            }
                        }
                    }
                val daoProduct = DaoProduct.forIdProduct(idProduct)
                if (daoProduct != null) {
                    // Scanned pieces are added relative to the current quantity rather than set as
                    // an absolute value.
                    val addMode = AddMode.RelativeAdd(scannedPcs)
                    mData.ifcOrder.setProductPcsWithCheck(appCompatActivity, daoProduct, addMode, null, batch, expiry, true, false) { addMode2, addResult, odi ->
                        if (odi != null && addResult != EAddResult.Failed) {
                            addMode2.mfReloadView = true
                            // Remembering the detail makes the next bind of its row focus the
                            // quantity field and open the keyboard.
                            sqlidDetail2Select = odi.mSqlid
                            notifyUpdate(addMode2, EAddResult.Reload, odi)
                        }
                    }
                } else {
                    // The product id was found in the barcode or product table, but no DaoProduct
                    // could be built for it.
                    MAgentApp.playSound(MAgentApp.snd_restrict)
                }
            } else {
                MAgentApp.playSound(MAgentApp.snd_scan_not_found)
                Toast.makeText(activity, "Čárový kód $ean nenalezen.", Toast.LENGTH_SHORT).show()
                // With the not-found preference on, the parsed gtin and the raw ean are both shown
                // in a dialog.
                if (ActivitySettings.PreferenceFragmentBarcode.barcodeShowNotFoundCodes)
                    appCompatActivity.messageOk("EAN nenalezen", "gtin($gtin)\nean($ean)")
            }
        } else {
            // In the returned pair, a non-negative second value means the first value holds the
            // product sqlid to focus on the next bind.
            val r = handleOnScannerDataForProduct(ean, "sqlid_product")
            if (r.second >= 0) sqlidProduct2Select = r.first!!.toLong()
        }
    }

    /**
     * Unchecked cast to the caller's holder type; rows of this fragment are created as
     * OrderEditStandardViewHolder.
     */
    override fun <VH : RecyclerView.ViewHolder> createViewHolder(layout:View):VH = OrderEditStandardViewHolder(layout) as VH

    /**
     * There is one holder per visible row, and it is reused for other rows as the list scrolls. It
     * listens to its own quantity field and to clicks and long clicks on its views.
     */
    open inner class OrderEditStandardViewHolder(layout:View):RecyclerViewHolder(layout), TextWatcher, View.OnClickListener, View.OnLongClickListener {

        /**
         * Set in bindTo. The click and text handlers read it, so they rely on bindTo having run
         * first.
         */
        internal lateinit var mViewHolderData: OrderEditStandardData

        var mGroupingSeparator:TextView? = null
        var mEditPcs:EditText
        var mBtnMinus:View
        var mBtnPlus:View
        var mBtnPackaging:Button? = null
        var mBtnPrice:Button? = null
        var mTextProductName:TextView
        var mTextIdProductWide:TextView
        var mTextIdProductNarrow:TextView? = null
        val mTextProductNickname:TextView?
        val mTextProductComment:TextView
        var mTextEtc:TextView? = null
        var mTextPrice:TextView
        var mTextItem:TextView? = null
        lateinit var mImage:ImageView
        internal val mTextGroup1:TextView
        internal val mTextGroup2:TextView
        internal val mTextGroup3:TextView
        internal val mTextGroup4:TextView

        /**
         * Raised while the quantity text is set from code, so afterTextChanged does not treat that
         * text as user input and write it back to the order.
         */
        private var mfSkipTextChangeListener = false

        /**
         * Equal text is left alone so that a rebind does not reset a field the user is editing.
         * The flag is cleared again even when nothing was set.
         */
        fun setEditPcs(text:String) {
            mfSkipTextChangeListener = true
            if (mEditPcs.text.toString() != text)
                mEditPcs.setText(text)
            mfSkipTextChangeListener = false
        }

        init {
            mGroupingSeparator = layout.findViewById(R.id.separator)
            mBtnMinus = layout.findViewById(R.id.btnMinus)
            mBtnPlus = layout.findViewById(R.id.btnPlus)
            mEditPcs = layout.findViewById(R.id.editPcs)
            // On a closed order the field is disabled and gets no text listener, so typed changes
            // never reach the order.
            if (!mData.ifcOrder.isEditable)
                mEditPcs.isEnabled = false
            else {
                mEditPcs.addTextChangedListener(this)
            }
            mBtnPackaging = layout.findViewById(R.id.btnPackaging)
            mBtnPrice = layout.findViewById(R.id.btnPrice)
            mBtnPrice?.setOnClickListener(this)
            mBtnMinus.setOnClickListener(this)
            mBtnMinus.setOnLongClickListener(this)
            mBtnPlus.setOnClickListener(this)
            mBtnPlus.setOnLongClickListener(this)
            mBtnPackaging?.setOnClickListener(this)
            mTextProductName = layout.findViewById(R.id.productName)
            mTextProductName.setOnClickListener(this)
            mTextIdProductWide = layout.findViewById(R.id.productIdWide)
            mTextIdProductWide.setOnClickListener(this)
            mTextIdProductNarrow = layout.findViewById(R.id.productIdNarrow)
            mTextIdProductNarrow?.setOnClickListener(this)
            mTextProductNickname = layout.findViewById(R.id.productNickname)
            mTextProductComment = layout.findViewById(R.id.productComment)
            mTextProductComment.setOnClickListener(this)
            mTextEtc = layout.findViewById(R.id.textEtc)
            mTextPrice = layout.findViewById(R.id.price)
            mTextPrice.setOnClickListener(this)
            mTextPrice.setOnLongClickListener(this)
            mTextItem = layout.findViewById(R.id.item)
            mImage = layout.findViewById(R.id.image)
            mImage.setOnClickListener(this)
            mTextGroup1 = layout.findViewById(R.id.group1)
            mTextGroup2 = layout.findViewById(R.id.group2)
            mTextGroup3 = layout.findViewById(R.id.group3)
            mTextGroup4 = layout.findViewById(R.id.group4)
            // Clicks on the row itself reach onClick with the row's id and are passed on to
            // onItemClick.
            layout.setOnClickListener(this)
            layout.isLongClickable = true
            layout.setOnLongClickListener(this)
        }

        /**
         * Připravení Vieholderu na BIND
         * * vyplnění známých hodnot
         * * inicializce listener
         * @param cursor Cursor data
         */
        override fun bindTo(cursor: Cursor) {
            // The holder may still show a previous row, so it is cleared first. The real values
            // arrive later through the DataReady callback.
            super.bindTo(cursor)

            initViewHolderUI()
            mData.manageGroupingSeparator(mGroupingSeparator, cursor)
            updateGroups(cursor)

            // Catalog holders subclass this one and take their data from the catalog source. The
            // triple gives the order sqlid, the detail sqlid and the row data object.
            val sqlidPair = if (this is FragmentCatalog.CatalogNewViewHolder) mData.getViewHolderCatalogData(mId, cursor) else mData.getViewHolderStandardData(mId, cursor)
            val sqlidOrder = sqlidPair.first
            val sqlidDetail = sqlidPair.second
            mViewHolderData = sqlidPair.third

            // The callback can fire later, once loading finishes. If the holder was rebound to
            // another row id in the meantime, it returns false and does nothing, so stale data
            // never overwrites the current row.
            mViewHolderData.initialize(sqlidOrder, sqlidDetail, cursor, mData) { data, action ->
                if(mId != data.mId)
                    false
                else {
                    when (action) {
                        HolderAction.ViewHolderStillBounded -> {
                        }

                        HolderAction.DataReady -> updateViewHolderUi(data as OrderEditStandardData)

                        HolderAction.BitmapReady -> {
                            // The bitmap is held weakly. When it has been released, the image is
                            // cleared instead of keeping another row's picture; a live entry is
                            // marked as recently used.
                            val bitmapEntry = data.mBitmapEntryWeakRef?.get()
                            if (bitmapEntry == null) {
                                mImage.setImageDrawable(null)
                            } else {
                                mImage.setImageBitmap(bitmapEntry.bitmap)
                                bitmapEntry.incLru()
                            }
                        }
                    }
                    true
                }
            }

        }

        open fun initViewHolderUI() {
            // The placeholder name stays until DataReady. The colour is reset because
            // updateViewHolderUi may have recoloured the name for the previous row.
            mTextProductName.text = "..."
            mTextProductName.setTextColor(if(MAgentApp.isThemeLight) Color.BLACK else Color.WHITE)
            mTextProductNickname?.text = ""
            mTextProductComment.text = ""
            mTextIdProductWide.text = ""
            mTextIdProductNarrow?.text = ""
            mTextEtc?.text = ""
            mTextPrice.text = ""
            mTextItem?.text = ""
            mTextGroup1.text = ""
            mTextGroup2.text = ""
            mTextGroup3.text = ""
            mTextGroup4.text = ""
            mBtnPackaging?.text = ""
            mBtnPrice?.text = ""
        }
        /**
         * Zobrazení známých hodnot (a případný placeholder textu, pokud data nejsou vyplněna)
         */
        open fun updateViewHolderUi(data: OrderEditStandardData) {
            val orderDetail = data.ifcDetail
            mTextIdProductWide.text = data.productId4View
            mTextIdProductNarrow?.text = data.productId4View
            mTextProductName.text = data.productName4View
            // Name colour order: the explicit product colour when non-zero, then the detail's or
            // data's own colouring, then the cursor row at this position, then the theme default.
            var cl = data.mProductColor
            if (cl != 0) mTextProductName.setTextColor(cl) else {
                var colored = if (orderDetail != null) orderDetail.setViewColor(mTextProductName) else data.setViewColor(mTextProductName)
                if (!colored) {
                    // Fall back to the product coloring of the cursor row
                    val cp = mData.mCursor
                    if (cp != null && cp.moveToPosition(mPosition)) {
                        colored = DaoProduct.setViewColor(mTextProductName, mLayout, cp, false)
                    }
                }
                if (!colored)
                    mTextProductName.setTextColor(if(MAgentApp.isThemeLight) Color.BLACK else Color.WHITE)
            }
            // Nickname and comment are hidden entirely when their setting is off or the value is
            // empty.
            val nick = FragmentOrderEditSettings.displayNickname.let { if(it) data.product.mNickname else null }
            mTextProductNickname?.let {
                it.text = nick.ifnull()
                it.visibility = if(nick.isnull()) View.GONE else View.VISIBLE
            }
            val comment = FragmentOrderEditSettings.displayComment.let { if(it) data.product.mComment else null }
            mTextProductComment.text = comment.ifnull()
            mTextProductComment.visibility = if(comment.isnull()) View.GONE else View.VISIBLE

            // This goes through setEditPcs, so the text listener does not turn a display update
            // into an order change.
            setEditPcs(data.orderPcs)
            mTextEtc?.text = data.mStrEtc
            // When the discount option is on and a discount text exists, the price is shown on two
            // lines.
            if (FragmentCatalogSettings.showPricePcsDiscount && !data.strPriceListDiscount.isnull()) {
                mTextPrice.text = data.mStrPrice + "\r\n" + data.strPriceListDiscount
            } else {
                mTextPrice.text = data.mStrPrice
            }
            // Focus after a scan: a matching detail takes precedence over a matching product. Each
            // marker is reset to -1 once used, so later binds do not refocus the row.
            if(orderDetail != null && sqlidDetail2Select == orderDetail.mSqlid) {
                FragmentBase.handler.postDelayed( {
                    appCompatActivity.setFocusWithKeyboard(mEditPcs)
                    sqlidDetail2Select = -1L
                }, 370)
            } else
                if(sqlidProduct2Select == mViewHolderData.mSqlidProduct) {
                    // Product selected by barcode scan in onScannerData
                    FragmentBase.handler.postDelayed({
                        // An empty field gets three spaces before focusing. afterTextChanged
                        // ignores blank text, and setEditPcs suppresses the listener anyway, so
                        // the spaces never change the order.
                        if (mEditPcs.length() <= 0) setEditPcs("   ")
                        appCompatActivity.setFocusWithKeyboard(mEditPcs)
                        // The product marker is kept for a further delay after the field has been
                        // focused.
                        FragmentBase.handler.postDelayed( { sqlidProduct2Select = -1L }, 1370)
                    }, 730)
                }

            // Editing needs both the whole screen enabled and this row allowing quantity changes.
            val fEnabled = mData.mfEnabled && data.mfEnablePcsEdit
            mBtnPlus.isEnabled = fEnabled
            mBtnMinus.isEnabled = fEnabled
            mBtnPackaging?.isEnabled = fEnabled
            mEditPcs.isEnabled = fEnabled
            // The signed flag follows mfAllowNegativePcs, so the keyboard offers a minus sign only
            // for rows that accept negative quantities.
            if(fEnabled) mEditPcs.inputType = mEditPcs.inputType.let { if(data.mfAllowNegativePcs) it or InputType.TYPE_NUMBER_FLAG_SIGNED else it and InputType.TYPE_NUMBER_FLAG_SIGNED.inv() }

            mBtnPrice?.let {
                // The price button appears only for an existing detail with action price enabled.
                // It shows the action price when set, otherwise the unit price.
                if (orderDetail != null && orderDetail.isEnabledActionPrice) {
                    val productPrice = orderDetail.mActionPrice.ifnull(orderDetail.mUnitPrice)
                    val displayPriceFormat = Opts.displayPriceFormatIsWVAT
                    val vat = orderDetail.vat ?: data.product.vat
                    // The price is converted to the display VAT mode using the detail's VAT, else
                    // the product's. With no VAT, or no converted result, the stored price is
                    // shown.
                    val rawPrice = (vat?.convertPrice(productPrice, false, displayPriceFormat)).ifnull(productPrice)
                    it.text = "${Utils.formatMoneyUI(rawPrice)} ${orderDetail.currencyLocalized}"
                    it.visibility = View.VISIBLE
                } else
                    it.visibility = View.GONE
            }
            mBtnPackaging?.let { b ->
                val packaging = (orderDetail?.mPackaging).ifnull(data.product.mPackaging)
                // The packaging choice appears only for an existing detail that has a known
                // packaging and at least two packagings to choose from.
                if (orderDetail != null && !packaging.isnull() && data.mListOfAvailablePackagings.size > 1) {
                    b.text = packaging
                    b.visibility = View.VISIBLE
                } else
                    b.visibility = View.GONE
            }
            reEnableLayout(37)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
        /**
         * User edits become an absolute quantity, so typing "12" sets 12 pieces. Blank or
         * whitespace-only text is ignored.
         */
        override fun afterTextChanged(s: Editable) {
            if(!mfSkipTextChangeListener) {
                val valueString = mEditPcs.text.toString()
                if (valueString.trim().isnull()) return
                val changeValue = Str.getDoubleNotNull(valueString)
                val addMode = AddMode.Absolute(changeValue)
                // A quantity of zero deletes the line unless allowZeroOrderPcs permits keeping
                // zero-quantity lines.
                if(!FragmentOrderEditSettings.allowZeroOrderPcs) addMode.deleteIfZero()
                mData.handleAddOrderPcs(appCompatActivity, mViewHolderData, addMode) { addResult, detail ->
                    notifyUpdate(addMode, addResult, detail)
                }
            }
        }

        /**
         * Navigation clicks return early, before the row is selected. Quantity, packaging and row
         * clicks fall through to setSelectionByPosition. Any exception is reported through error
         * instead of propagating.
         */
        override fun onClick(view:View) { try {
            val id = view.id
            if(id == R.id.btnPrice) {
                val orderDetail = mViewHolderData.ifcDetail
                // After the action-price handler finishes, the price is recomputed with the
                // product's VAT id and the row is redrawn.
                orderDetail?.handleActionPrice(appCompatActivity) {
                    mViewHolderData.let { data ->
                        data.initPrice(data.product.mIDVAT)
                        updateViewHolderUi(data)
                    }
                }
                return
            }
            if (id == R.id.productName) {
                ActivityFragmentHost.startActivity(appCompatActivity, FragmentProductDetail::class.java, mViewHolderData.mSqlidProduct)
                return
            }
            if (id == R.id.productIdWide || id == R.id.productIdNarrow) {
                ActivityFragmentHost.startActivity(appCompatActivity, FragmentProductDetail::class.java, mViewHolderData.mSqlidProduct)
                return
            }
            if (id == R.id.price) {
                // Price and image both open the product detail, but they select the prices tab and
                // the picture tab respectively.
                ActivityFragmentHost.startActivity(appCompatActivity, FragmentProductDetail::class.java, FragmentViewPager.getArgsAndSelectTab(mViewHolderData.mSqlidProduct, FragmentProductPrices::class.java))
                return
            }
            if (id == R.id.image) {
                ActivityFragmentHost.startActivity(appCompatActivity, FragmentProductDetail::class.java, FragmentViewPager.getArgsAndSelectTab(mViewHolderData.mSqlidProduct, FragmentDetailPicture::class.java))
                return
            }
            // On a closed order, the quantity and packaging buttons only show a toast.
            if (!mData.ifcOrder.isEditable && (id.isAnyOf(R.id.btnMinus,R.id.btnPlus,R.id.btnPackaging))) {
                Toast.makeText(appCompatActivity, "Doklad je uzavřen", Toast.LENGTH_SHORT).show()
            } else
            if (id == R.id.btnMinus || id == R.id.btnPlus) {
                val addMode = if (id == R.id.btnPlus) AddMode.AddOrderPcs else AddMode.SubtractOrderPcs
                // The +/- buttons always delete on zero, whatever allowZeroOrderPcs says.
                addMode.deleteIfZero()
                mData.handleAddOrderPcs(appCompatActivity, mViewHolderData, addMode) { addResult, orderDetail ->
                    notifyUpdate(addMode, addResult, orderDetail)
                }
            } else
            if (id == R.id.btnPackaging) {
                changePackaging(view)
            } else
            if(id == R.id.layout) {
                onItemClick(this, view)
            }
            setSelectionByPosition(mPosition)
        } catch (e: Exception) { appCompatActivity.error(e) } }

        protected fun changePackaging(v:View) {
            // Nothing is shown when the product has no packagings.
            val packagings = mViewHolderData.product.getPackagings()
            if (packagings.isNotEmpty()) {
                val popupMenu = PopupMenu(appCompatActivity, v)
                popupMenu.menu.apply {
                    // Item ids start at Menu.FIRST, which is 1, and rise by one per packaging, so
                    // item.itemId-1 is the list index. For example, the third entry has id 3 and
                    // maps to packagings[2].
                    var itemId = Menu.FIRST
                    packagings.forEach {
                        // Each entry shows the packaging name, followed by its pieces per unit in
                        // brackets.
                        add(1, itemId++, Menu.NONE, "${it.packaging} (${Str.fmtDoubleUI(it.pcsPerUnit)})")
                    }
                }
                popupMenu.setOnMenuItemClickListener { item ->
                    val packaging = packagings[item.itemId-1]
                    val ifcDetail = mViewHolderData.ifcDetail
                    if (ifcDetail != null) ifcDetail.setProductPackagingWithCheck(appCompatActivity, packaging) { addMode, addResult, orderDetail ->
                        mViewHolderData.mfInvalid = !addResult.failed
                        notifyUpdate(addMode, addResult, orderDetail)
                    }
                    // Returning false reports the menu click as not consumed by this listener.
                    false
                }
                popupMenu.show()
            }
        }

        /**
         * Always returns true, which consumes the long click so the short click action does not
         * follow. Long clicks on other views, including the row itself, do nothing.
         */
        override fun onLongClick(view:View):Boolean { val id = view.id
            if(id == R.id.price) {
                val orderDetail = mViewHolderData.ifcDetail
                orderDetail?.handleActionPrice(appCompatActivity) {
                    // Unlike the short click, a long click invalidates the row data and refreshes
                    // every visible item.
                    mViewHolderData.invalidate()
                    notifyVisibleItemsChanged()
                }
            } else
            if(id == R.id.btnPlus || id == R.id.btnMinus) {
                // Long pressing plus or minus opens the detail dialog for this row.
                DialogDetail(appCompatActivity, this@FragmentOrderEditStandard, mData, mViewHolderData).create().show()
                setSelectionByPosition(mPosition)
            }
            return true
        }

        protected fun updateGroups(cursor: Cursor) {
            // Each group slot pairs a holder text view with its display setting. Shown slots are
            // labelled Sk1 to Sk4, with the name taken from the cursor's Group1Name to Group4Name
            // columns.
            groupItems.forEachIndexed { idx, it ->
                val view = it.first.get(this)
                if(it.second.get()) {
                    view.text = "Sk${idx+1}: ${cursor.getString("Group${idx+1}Name").ifnull()}"
                    view.visibility = View.VISIBLE
                } else
                    view.visibility = View.GONE
            }
        }

    }

    companion object {

        const val SHOW_PICTURES = "show_pictures"
        const val CMD_SHOW_PICTURES = 101
        const val CMD_SHOW_PRICES_WITH_VAT = 102
        const val SHOW_FILTER_PANEL = "show_filter_panel"
        const val CMD_SHOW_FILTER_PANEL = 103

        const val SHOW_VOICE_BUTTON = "show_voice_button"
        const val SHOW_SCANNER_BUTTON = "show_scanner_button"

        /**
         * Shared across fragment instances, where -1 means no row is waiting for focus. Scanning
         * sets these markers and updateViewHolderUi clears them.
         */
        var sqlidDetail2Select:Long = -1L
        var sqlidProduct2Select:Long = -1L

        /**
         * The order of the pairs defines the group number that updateGroups shows and the cursor
         * column it reads.
         */
        val groupItems:Array<Pair<KProperty1<OrderEditStandardViewHolder, TextView>, KMutableProperty0<Boolean>>> = arrayOf(
            OrderEditStandardViewHolder::mTextGroup1 to FragmentOrderEditSettings::displayGroup1,
            OrderEditStandardViewHolder::mTextGroup2 to FragmentOrderEditSettings::displayGroup2,
            OrderEditStandardViewHolder::mTextGroup3 to FragmentOrderEditSettings::displayGroup3,
            OrderEditStandardViewHolder::mTextGroup4 to FragmentOrderEditSettings::displayGroup4)

    }
}
