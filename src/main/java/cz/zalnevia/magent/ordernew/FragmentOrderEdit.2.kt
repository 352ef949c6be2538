/*
 * Shows an order's products as a list in which each row shows one product's quantity, price, stock
 * and group names, and lets the user change that quantity. A row tap on minus or plus, typing into
 * the quantity box, choosing a packaging or scanning a barcode all reach the order through
 * `mData.ifcOrder`, and a reload then redraws the rows. Each row holds the product loaded in
 * `bindTo` and, when the product is already on the order, its detail. Filter flags on `mData` are
 * switched from the options menu, saved in `Cfg` and applied by reloading. The visibility of the
 * scanner and voice buttons is kept in the fragment's preferences.
 */
package cz.zalnevia.magent.ordernew

import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.R
import cz.zalnevia.magent.getLong
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.barcode.BarcodeScanner
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.extensions.editBoxOkCancel
import cz.zalnevia.magent.extensions.isAnyOf
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.extensions.prepareDescriptor
import cz.zalnevia.magent.fragment.FragmentComment
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentDetailPicture
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.product.FragmentProductDetail
import cz.zalnevia.magent.product.FragmentProductPrice
import cz.zalnevia.magent.product.InterfaceProductSelect
import cz.zalnevia.magent.product.handleOnScannerDataForProduct
import cz.zalnevia.magent.settings.GlobalPreferenceValue
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.voice.recognizeVoice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * List fragment for editing an order's lines; rows are `OrderEditViewHolder`, data and filter
 * flags come from `mData` (a `QCOrderEdit`), and changes go through `mData.ifcOrder`.
 */
open class FragmentOrderEdit : FragmentRecyclerView<QCOrderEdit>(R.layout.fragment_product_select), InterfaceProductSelect<QCOrderEdit> {
    override var mRowLayoutRes = if (MAgentApp.isThemeLight) R.layout.order_edit_light else R.layout.order_edit_dark
    override var mTitle = "Vyberte zboží"
    override var mfAddDividerItemDecorator = true
    override var mPersistentKey = "order_edit_position"
    override var meEditMode = FragmentData.eEditMode.NEVER
    /**
     * When true, rows show "ID - name" as the title and the order line number in the ID field;
     * when false, the line number moves into the title and the ID field shows "id:" plus the
     * product ID.
     */
    var showIdProductWithName: Boolean by GlobalPreferenceValue("show_id_product_with_name", false)
    override var mCommands = intArrayOf(2, 48, 33, 34, 35, 36, 101, 103 )
    /**
     * Puts command 52, the one declared below that opens `FragmentOrderEditSettings`, at order
     * position 999 in the menu.
     */
    override var mCommandsOrder = mapOf(52 to 999)
    override var mDataClass = QCOrderEdit::class.java

    init {
        // The barcode scanner is enabled before the commands are registered; scanned codes arrive
        // in `onScannerData`.
        useBarcodeScanner()
        commands(
            CommandCheckable(23, "Tlačítko skeneru", 0, update = { item ->
                item.isChecked = (mScanBtnCard.visibility == View.VISIBLE)
            }) { _, _ ->
                mScanBtnCard.visibility = if (mScanBtnCard.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                // The margins depend on whether both floating buttons are visible, so they are
                // recomputed after each toggle.
                updateButtonMargins()
                true
            },
            CommandCheckable(49, "Tlačítko hlas. vyhledávání", 0, update = { item ->
                item.isChecked = (mVoiceBtnCard.visibility == View.VISIBLE)
            }) { _, _ ->
                mVoiceBtnCard.visibility = if (mVoiceBtnCard.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                // Same reason as for the scanner toggle: the scan card's bottom margin depends on
                // the voice card's visibility.
                updateButtonMargins()
                true
            },
            Command(52, "Nastavení") { _, _ ->
                ActivityFragmentHost.startActivity(getAppCompatActivity(this@FragmentOrderEdit), FragmentOrderEditSettings::class.java)
                true
            }
        )
    }

    /**
     * Image descriptor passed to `bindHelperAsync` when pictures are shown; it is open so a
     * subclass can load a different image column.
     */
    open val mViewHolderViewDescriptor: ArrayList<Array<String>> = image_descriptor

    /**
     * One list row: holds the product and its order detail for the bound cursor row, shows them,
     * and turns row clicks, plus or minus and typed quantities into order updates.
     */
    open inner class OrderEditViewHolder(layout: View): RecyclerViewHolder(layout), TextWatcher, View.OnClickListener, View.OnLongClickListener {
        /**
         * Optional header view that `mData.manageGroupingSeparator` shows or hides for each bound
         * row.
         */
        internal var mGroupingSeparator: TextView? = mLayout.findViewById(R.id.separator)
        /**
         * Set in `bindTo` before any UI update; the properties below read it, so they fail if used
         * before the first bind.
         */
        lateinit var daoProduct: DaoProduct
        val productSqlid: Long get() = daoProduct.mSqlid
        val productID: String get() = daoProduct.mIDProduct.ifnull()
        val productName: String get() = daoProduct.mName.ifnull()
        internal val productName4View: String get() = when {
            !showIdProductWithName -> (detailInterface?.let { "#${it.mLine} - $productName" } ?: productName)
            else -> "$productID - $productName"
        }
        /**
         * The line number appears here only when the name already carries the ID; with no detail
         * that case gives an empty string.
         */
        internal val productId4View: String get() = when {
            !showIdProductWithName -> "id:${daoProduct.mIDProduct}"
            else -> detailInterface?.let { "#${it.mLine}" } ?: ""
        }
        /**
         * Null when the bound product is not yet on the order; this choice decides between update
         * and add in the click and text handlers.
         */
        internal open var detailInterface: OrderDetailInterface? = null
        /**
         * Returns (stock for the product and packaging over all items, stock for the detail's item
         * only). With no detail item both values are the same, and with no stock on `mData` both
         * are null.
         */
        val stockItemPcs: Pair<Double?, Double?> get() = mData.stock?.let { stock ->
            val idItem = detailInterface?.mIDItem
            val pcsAll = stock.getStockPcs(daoProduct.mIDProduct, daoProduct.mPackaging, null)
            val pcsItem = when {
                idItem == null -> pcsAll
                else -> stock.getStockPcs(daoProduct.mIDProduct, daoProduct.mPackaging, idItem)
            }
            Pair(pcsAll, pcsItem)
        } ?: Pair(null, null)

        /**
         * Raised while `updateInternal` writes into the quantity box, so the text watcher does not
         * send that programmatic text back to the order as a user edit.
         */
        internal var mfSkipTextChangeListener = false
        internal var mBtnMinus: View = layout.findViewById(R.id.btnMinus)
        internal var mBtnPlus: View = layout.findViewById(R.id.btnPlus)
        internal var mEditPcs: EditText = layout.findViewById(R.id.editPcs)
        internal var mBtnPackaging: Button? = layout.findViewById(R.id.btnPackaging)
        internal var mTextProductComment: TextView? = layout.findViewById(R.id.comment)
        internal var mTextProductName: TextView = layout.findViewById(R.id.productName)
        internal var mTextIdProduct: TextView = layout.findViewById(R.id.productIdWide)
        internal var mTextIdProductNarrow: TextView? = layout.findViewById(R.id.productIdNarrow)
        internal var mTextStockPackaging: TextView? = layout.findViewById(R.id.stockPackaging)
        internal var mTextPrice: TextView = layout.findViewById(R.id.price)
        internal var mTextItem: TextView? = layout.findViewById(R.id.item)
        internal var mImage: ImageView = layout.findViewById(R.id.image)
        internal val mTextGroup1: TextView = layout.findViewById(R.id.group1)
        internal val mTextGroup2: TextView = layout.findViewById(R.id.group2)
        internal val mTextGroup3: TextView = layout.findViewById(R.id.group3)
        internal val mTextGroup4: TextView = layout.findViewById(R.id.group4)
        
        init {
            // For a non-editable order the box is disabled and no watcher is attached, so typing
            // can never reach the order.
            if (!mData.ifcOrder.isEditable) mEditPcs.isEnabled = false
            else mEditPcs.addTextChangedListener(this)
            mBtnMinus.setOnClickListener(this)
            mBtnPlus.setOnClickListener(this)
            mBtnPackaging?.setOnClickListener(this)
            mTextProductComment?.setOnClickListener {
                // The comment, price and image open the product detail with a chosen tab selected,
                // while the name and ID fields open it on its default page.
                ActivityFragmentHost.startActivity(getAppCompatActivity(this@FragmentOrderEdit), FragmentProductDetail::class.java, FragmentViewPager.getArgsAndSelectTab(
                    productSqlid, FragmentComment::class.java))}
            mTextProductName.setOnClickListener { ActivityFragmentHost.startActivity(getAppCompatActivity(this@FragmentOrderEdit), FragmentProductDetail::class.java, productSqlid)}
            mTextIdProduct.setOnClickListener { ActivityFragmentHost.startActivity(getAppCompatActivity(this@FragmentOrderEdit), FragmentProductDetail::class.java, productSqlid)}
            mTextIdProductNarrow?.setOnClickListener { ActivityFragmentHost.startActivity(getAppCompatActivity(this@FragmentOrderEdit), FragmentProductDetail::class.java, productSqlid)}
            mTextPrice.setOnClickListener { ActivityFragmentHost.startActivity(getAppCompatActivity(this@FragmentOrderEdit), FragmentProductDetail::class.java, FragmentViewPager.getArgsAndSelectTab(
                productSqlid, FragmentProductPrice::class.java))}
            mImage.setOnClickListener { ActivityFragmentHost.startActivity(getAppCompatActivity(this@FragmentOrderEdit), FragmentProductDetail::class.java, 
                                                                  FragmentViewPager.getArgsAndSelectTab(productSqlid, FragmentDetailPicture::class.java))}
            // The whole row is also a click target; `onClick` sends taps with id `R.id.layout` to
            // the fragment's `onItemClick`.
            layout.setOnClickListener(this)
            layout.isLongClickable = true
            layout.setOnLongClickListener(this)
        }
        
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        /**
         * Each edit parses the whole box (`getDoubleNotNull` gives a number for any text) and
         * either updates the existing detail, with both flags false, or adds the product with that
         * quantity. A non-null result reloads the list at the same position, and the cursor is
         * moved to the end of the text so further typing appends.
         */
        override fun afterTextChanged(s: Editable) {
            if (!mfSkipTextChangeListener) {
                val txt = mEditPcs.text.toString()
                val mnozstvi = Str.getDoubleNotNull(txt)
                val detail = detailInterface
                when {
                    detail != null   -> detail.updatePcsWithCheck(
                        getAppCompatActivity(this@FragmentOrderEdit),
                        daoProduct,
                        mnozstvi,
                        false,
                        false
                    ) { updated, _ ->
                        if (updated != null) reloadContentAndPreservePosition()
                        // The reload rewrites the text through `updateInternal`, so the cursor is
                        // put back at the end each time.
                        mEditPcs.setSelection(mEditPcs.text.toString().length)
                    }

                    else             -> mData.ifcOrder.addProductWithCheck(
                        getAppCompatActivity(this@FragmentOrderEdit),
                        daoProduct,
                        mnozstvi
                    ) { updated, _ ->
                        if (updated != null) reloadContentAndPreservePosition()
                        mEditPcs.setSelection(mEditPcs.text.toString().length)
                    }
                }
            }
        }
        
        override fun onClick(view: View) {
            val id = view.id
            // On a closed order the quantity and packaging buttons only show a short message; row
            // taps still go through.
            if (!mData.ifcOrder.isEditable && id.isAnyOf(R.id.btnMinus, R.id.btnPlus, R.id.btnPackaging)) {
                Toast.makeText(getAppCompatActivity(this@FragmentOrderEdit), "Doklad je uzavřen", Toast.LENGTH_SHORT).show()
            } else when (id) {
                R.id.layout             -> this@FragmentOrderEdit.onItemClick(this, view)
                R.id.btnMinus, R.id.btnPlus -> {
                    val detail = detailInterface
                    // Buttons change the quantity by one piece: plus gives +1.0 and minus gives
                    // -1.0.
                    val mnozstvi = if (id == R.id.btnPlus) 1.0 else -1.0
                    when {
                        // An existing line is updated relative to its quantity with both flags
                        // true; without a line only plus adds the product, so minus on a product
                        // not on the order does nothing.
                        detail != null   -> detail.updatePcsWithCheck(getAppCompatActivity(this@FragmentOrderEdit), daoProduct, mnozstvi, true, true) { updated, _ ->
                            if (updated != null) reloadContentAndPreservePosition()
                        }
                        (id == R.id.btnPlus)     -> mData.ifcOrder.addProductWithCheck(getAppCompatActivity(this@FragmentOrderEdit), daoProduct, mnozstvi) { updated, _ ->
                            if (updated != null) reloadContentAndPreservePosition()
                        }
                    }
                }
                R.id.btnPackaging -> changePackaging(view)
            }
            // Runs after every click, including the closed-order message, so the tapped row stays
            // selected.
            this@FragmentOrderEdit.setSelection(mPosition)
        }

        /**
         * Builds a popup with one entry per available packaging, titled "Packaging (PcsPerUnit)".
         * Item ids start at 1, so the chosen id minus 1 is the index back into the list: the third
         * entry has id 3 and maps to index 2. The choice is applied only when the product already
         * has a detail, and the detail is saved by `replace` only when `setProductPackaging`
         * returns true; the list is reloaded in both cases.
         */
        protected fun changePackaging(v: View) {
            val popupMenu = PopupMenu(getAppCompatActivity(this@FragmentOrderEdit), v)
            val menu = popupMenu.menu
            val availablePackagings = daoProduct.getAvailablePackagings("")
            var itemId = 1
            availablePackagings.forEach { packaging ->
                menu.add(1, itemId, 0, "${packaging.getAsString("Packaging")} (${packaging.getAsString("PcsPerUnit")})")
                itemId += 1
            }
            popupMenu.setOnMenuItemClickListener { item ->
                val packaging = availablePackagings[item.itemId - 1]
                detailInterface?.let { detail ->
                    if (detail.setProductPackaging(packaging)) detail.replace()
                    reloadContentAndPreservePosition()
                }
                false
            }
            popupMenu.show()
        }

        override fun onLongClick(v: View): Boolean {
            // Returning true consumes the long press, so it has no further effect on the row.
            return true
        }

        /**
         * For each of the four group fields, shows "Sk<n>: " plus the cursor column `Group<n>Name`
         * when the matching setting is on, and hides the field otherwise. For example, index 0
         * reads column `Group1Name`.
         */
        protected fun updateGroups(cursor: Cursor) {
            groupItems.forEachIndexed { index, pair ->
                val textView = pair.first
                val isShow = pair.second()
                when {
                    isShow -> {
                        textView(this).let {
                            it.text = "Sk${index+1}: ${cursor.getString("Group${index+1}Name").ifnull()}"
                            it.visibility = View.VISIBLE
                        }
                    }
                    else -> textView(this).visibility = View.GONE
                }
            }
        }

        /**
         * The product is loaded from `product_sqlid` and the detail from `detail_sqlid`. A failure
         * is logged and rethrown, so a row never shows half-bound data. The image, groups, texts
         * and separator are then refreshed in that order.
         */
        override fun bindTo(cursor: Cursor) {
            try {
                super.bindTo(cursor)
                daoProduct = when {
                    else -> DaoProduct.forSqlid(cursor.getLong("product_sqlid")) ?: throw MAgentException("OrderEdit", "DaoProduct not found")
                }
                val detailSqlid = cursor.getLong("detail_sqlid")
                detailInterface = mData.ifcOrder.detailForSqlid(mId, detailSqlid)
            } catch (e: Exception) {
                LOG.e(this, e)
                throw e
            }
            if (mData.mfShowPictures) {
                // The old drawable is cleared first, so a recycled row does not show the previous
                // product's picture while the new one loads asynchronously.
                mImage.setImageDrawable(null)
                bindHelperAsync(cursor, mViewHolderViewDescriptor, mImage)
            }
            else mImage.visibility = View.GONE
            updateGroups(cursor)
            updateViewHolderUI()
            mData.manageGroupingSeparator(mGroupingSeparator, cursor)
        }

        /**
         * Refreshes the row and then the toolbar totals, since a quantity change alters both.
         */
        protected open fun updateViewHolderUI() {
            updateInternal()
            this@FragmentOrderEdit.updateToolbar()
        }

        /**
         * Runs on the main dispatcher inside the view model's scope. The stock label reads
         * "packaging [all/item]", for example "box [12/5]". Plus and the quantity box follow only
         * the order's editable state, while minus and packaging also need an existing detail.
         */
        fun updateInternal(): Job = mData.viewModelScope.launch (Dispatchers.Main) {
            mfSkipTextChangeListener = true
            val detail = detailInterface
            val stockItemPcs = this@OrderEditViewHolder.stockItemPcs
            mTextProductName.text = productName4View
            mTextIdProduct.text = productId4View
            mTextIdProductNarrow?.text = productId4View
            mTextStockPackaging?.text = "${daoProduct.mPackaging.ifnull()} [${Str.fmtDoubleUI(stockItemPcs.first)}/${Str.fmtDoubleUI(stockItemPcs.second)}]"
            when {
                detail != null -> {
                    mEditPcs.setText(Str.fmtDoubleUI(detail.mPcs))
                    mTextItem?.text = detail.mIDItem.ifnull()
                    mTextPrice.text = "${Str.fmtDoubleUI(detail.mUnitPrice)}${mData.ifcOrder.currencyLocalized}"
                }
                else -> {
                    mEditPcs.setText("")
                    mTextItem?.text = ""
                    mTextPrice.text = ""
                }
            }
            mBtnPlus.isEnabled =  mData.ifcOrder.isEditable
            mBtnMinus.isEnabled = mData.ifcOrder.isEditable && (detail != null)
            mEditPcs.isEnabled =  mData.ifcOrder.isEditable
            mBtnPackaging?.isEnabled = mData.ifcOrder.isEditable && (detail != null)
            // Cleared only after all `setText` calls, so none of them triggers `afterTextChanged`.
            mfSkipTextChangeListener = false
        }
    }

    companion object {
        /**
         * Options-menu ids handled in `createMenuItem`, `onOptionsItemSelected` and
         * `onPrepareOptionsMenu`.
         */
        const val CMD_SHOW_PICTURES  =101
        const val CMD_SHOW_PRICES_WITH_VAT = 102
        const val CMD_SHOW_FILTER_PANEL    = 103

        /**
         * Preference keys: the on-stock, price-list, document and proposal flags are written to
         * `Cfg`, and the two button keys go to the fragment's own preferences.
         */
        const val SHOW_PICTURES      = "show_pictures"
        const val SHOW_FILTER_PANEL  = "show_filter_panel"
        const val ON_STOCK           = "on_stock"
        const val ON_PRICE_LIST      = "on_price_list"
        const val ON_DOCUMENT        = "on_document"
        const val ON_ORDERPROPOSAL   = "on_orderproposal"
        const val SHOW_SCANNER_BUTTON = "show_scanner_button"
        const val SHOW_VOICE_BUTTON   = "show_voice_button"

        val image_descriptor = "thumbnail:Picture:IDProduct".prepareDescriptor()
        /**
         * Pairs each row group view with the setting that turns it on; the array order gives the
         * group number used in `updateGroups`.
         */
        val groupItems = arrayOf(
            OrderEditViewHolder::mTextGroup1 to FragmentOrderEditSettings.Companion::showGroup1,
            OrderEditViewHolder::mTextGroup2 to FragmentOrderEditSettings.Companion::showGroup2,
            OrderEditViewHolder::mTextGroup3 to FragmentOrderEditSettings.Companion::showGroup3,
            OrderEditViewHolder::mTextGroup4 to FragmentOrderEditSettings.Companion::showGroup4
        )
    }

    /**
     * Bound in `onViewCreated`; the toggle commands, margin code and preference loading all assume
     * these views exist by then.
     */
    lateinit var mFilterPanel: TableLayout
    override lateinit var mGroup1Button: Button
    override lateinit var mGroup2Button: Button
    override lateinit var mGroup3Button: Button
    override lateinit var mGroup4Button: Button

    lateinit var mScanButton: ImageButton
    lateinit var mScanBtnCard: CardView

    lateinit var mVoiceButton: ImageButton
    lateinit var mVoiceBtnCard: CardView

    /**
     * Totals arrive asynchronously from `getTotals`, and only in that callback are the title and
     * the subtitle (piece count, base amount, total with tax, with the order's currency) set and
     * pushed to the toolbar.
     */
    override fun updateToolbar() {
        MAgentApp.nop()
        val ifcOrder = mData.ifcOrder
        ifcOrder.getTotals(this@FragmentOrderEdit) {
            mTitle = ifcOrder.title
            mSubTitle = "Položek:${Str.fmtDoubleUI(it.orderPcs)} "+
                        "Základ:${Str.fmtDoubleUI(it.baseVoVat)}${ifcOrder.currencyLocalized} Celkem:${Str.fmtDoubleUI(it.totalWithVat)}${ifcOrder.currencyLocalized}"
            super.updateToolbarInternal()
        }
    }

    override fun updateUI(enabled: Boolean) {
        // The order-specific state is applied from `mData` before the base class updates the rest
        // of the UI.
        updateUIImpl(mData)
        super.updateUI(enabled)
    }

    override fun loadPersistentDataAfterView(prefs: SharedPreferences) {
        // Both buttons start hidden unless a saved true value says otherwise.
        mScanBtnCard.visibility = if (prefs.getBoolean(SHOW_SCANNER_BUTTON, false)) View.VISIBLE else View.GONE
        mVoiceBtnCard.visibility = if (prefs.getBoolean(SHOW_VOICE_BUTTON, false)) View.VISIBLE else View.GONE
        updateButtonMargins()
    }

    override fun savePersistentData(editor: SharedPreferences.Editor) {
        // Visibility is saved as shown at pause time, mirroring `loadPersistentDataAfterView`.
        editor.putBoolean(SHOW_SCANNER_BUTTON, (mScanBtnCard.visibility == View.VISIBLE))
        editor.putBoolean(SHOW_VOICE_BUTTON, (mVoiceBtnCard.visibility == View.VISIBLE))
        super.savePersistentData(editor)
    }

    /**
     * With both cards visible the scan card gets margin 0, otherwise it takes the voice card's
     * bottom margin, or 0 when that card has no margin params. For example, a hidden voice card
     * with a 16 px bottom margin moves the scan card to 16 px.
     */
    fun updateButtonMargins() {
        val scanCardLayoutParams: ViewGroup.MarginLayoutParams = mScanBtnCard.layoutParams as ViewGroup.MarginLayoutParams
        // With both buttons shown the scan card sits without margin, otherwise it takes the voice card's bottom margin
        scanCardLayoutParams.bottomMargin = when {
            ((mVoiceBtnCard.visibility == View.VISIBLE)
                    && (mScanBtnCard.visibility == View.VISIBLE)) -> 0
            else -> (mVoiceBtnCard.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        }
        // The params are assigned back so the layout picks up the changed margin.
        mScanBtnCard.layoutParams = scanCardLayoutParams
    }

    /**
     * The filter panel is found before `onViewCreatedImpl` and the base `onViewCreated` runs last,
     * after every lateinit view here is set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mFilterPanel =                        view.findViewById(R.id.filter_panel)
        onViewCreatedImpl(view)
        mScanBtnCard =                        view.findViewById(R.id.card_view_scan)
        mScanButton =                         view.findViewById<ImageButton>(R.id.btn_go_scan).apply {
            if (!MAgentApp.isThemeLight) setImageResource(R.drawable.ic_barcode_white)
            // A tap starts the scanner; a long press asks for the code by hand and sends it
            // through `onScannerData` with a null type, the same path a scan takes.
            setOnClickListener { mScanner?.onScan() }
            setOnLongClickListener {
                getAppCompatActivity(this@FragmentOrderEdit).editBoxOkCancel("Zadejte kód ručně") { code ->
                    onScannerData(code, null)
                }
                return@setOnLongClickListener true
            }
        }
        mVoiceBtnCard =                       view.findViewById(R.id.card_view_voice)
        mVoiceButton =                        view.findViewById<ImageButton>(R.id.btn_go_voice).apply {
            if (!MAgentApp.isThemeLight) setImageResource(R.drawable.ic_mic_white_32dp)
            // A tap and a long press both start voice recognition and put the result into the
            // search field; only the second `setSearchText` argument differs, true on tap and
            // false on long press.
            setOnClickListener { recognizeVoice(getAppCompatActivity(this@FragmentOrderEdit),  "Řekněte co chcete najít...fulltextově\n(dlouhým stiskem od začátku slova)") { text -> setSearchText(text, true) } }
            setOnLongClickListener {
                recognizeVoice(getAppCompatActivity(this@FragmentOrderEdit),  "Řekněte co chcete najít...od začátku slova") { text -> setSearchText(text, false) }
                return@setOnLongClickListener true
            }
        }
        setFilterPanelVisibility()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Shows or hides the group filter panel from `mData.mfShowFilterPanel`; called at view
     * creation and whenever the flag is toggled.
     */
    fun setFilterPanelVisibility() {
        mFilterPanel.visibility = when {
            mData.mfShowFilterPanel -> View.VISIBLE
            else -> View.GONE
        }
    }

    /**
     * Each handled id flips one flag on `mData`. Stock and price-list filters can only be switched
     * when that source exists; otherwise a message is shown and the flag is left as it was. Four
     * of the flags are also saved to `Cfg`. Every handled id ends in a reload, while other ids go
     * to the base class without one.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            CMD_SHOW_PICTURES -> {
                mData.mfShowPictures = !mData.mfShowPictures
            }
            CMD_SHOW_FILTER_PANEL -> {
                mData.mfShowFilterPanel = !mData.mfShowFilterPanel
                setFilterPanelVisibility()
            }
            33 -> {// Skladem
                val stock = mData.stock
                when {
                    (stock?.exists == true) -> {
                        mData.mfOnStock = !mData.mfOnStock
                        Cfg.putBoolean(ON_STOCK, mData.mfOnStock)
                    }
                    else -> getAppCompatActivity(this@FragmentOrderEdit).messageOk("Volba 'Skladem'", "Volbu nelze zapnout protože není dostupný primární sklad\nSklad je definován typem dokladu.")
                }
            }
            34 -> {
                val priceList = mData.priceList
                when {
                    (priceList?.exists == true) -> {
                        mData.mfOnPriceList = !mData.mfOnPriceList
                        Cfg.putBoolean(ON_PRICE_LIST, mData.mfOnPriceList)
                    }
                    else -> getAppCompatActivity(this@FragmentOrderEdit).messageOk("Volba 'V ceníku'", "Volbu nelze zapnout protože není dostupný ceník.\nCeník je definován typem dokladu, případně v hlavičce dokladu.")
                }
            }
            35 -> {// Na dokladu / V košíku
                mData.mfOnDocument = !mData.mfOnDocument
                Cfg.putBoolean(ON_DOCUMENT, mData.mfOnDocument)
            }
            36 -> {// V produktovém listingu
                mData.mfOnOrderProposal = !mData.mfOnOrderProposal
                Cfg.putBoolean(ON_ORDERPROPOSAL, mData.mfOnOrderProposal)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        reloadContent()
        return true
    }

    /**
     * The order's detail cache is cleared before each reload, so rows bound afterwards look up
     * their details through `detailForSqlid` again.
     */
    override fun reloadContent(finalizer: (() -> Unit)?): Job {
        mData.ifcOrder.clearOrderDetailCache()
        return super.reloadContent(finalizer)
    }

    /**
     * Handles an empty result. If the proposal filter is off, or the proposal list has rows, and
     * the document filter is on, that filter is turned off, the list is reloaded and the user is
     * told. If the proposal filter is on and the proposal list is empty, the user is asked whether
     * to turn it off.
     */
    override fun onChanged(data: QCOrderEdit?) {
        if (mData.mCursorCnt <= 0) {
            when {
                (!mData.mfOnOrderProposal || (mData.mCursorProposalCnt > 0)) -> {
                    when {
                        mData.mfOnDocument -> {
                            mData.mfOnDocument = false
                            reloadContent()
                            Toast.makeText(getAppCompatActivity(this@FragmentOrderEdit), "Vypínám volbu 'Na dokladu'", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                else -> {
                    getAppCompatActivity(this@FragmentOrderEdit).messageYesNo("Produktový listing je prázdný", "Máte zapnutou volbu která zobrazuje pouze produkty v Produktovém listingu.\nPro vybraného zákazníka je tento seznam prázdný.\nChcete danou volbu vypnout?", iYes = {
                        mData.mfOnOrderProposal = false
                        reloadContent()
                    })
                }
            }
        }
        super.onChanged(data)
    }

    fun notifyUpdate(fReload: Boolean) {
        // Posts to the order model's detail live data; `postValue` makes this callable from any
        // thread.
        mData.mOrderModel.detailLiveData.postValue(fReload)
    }

    override fun createMenuItem(menu: Menu, itemId: Int) {
        when (itemId) {
            CMD_SHOW_PICTURES -> {
                menu.add(0, itemId, 0, "Zobrazit obrázky").let { item -> item.isCheckable = true }
            }
            CMD_SHOW_PRICES_WITH_VAT -> {
                menu.add(0, itemId, 0, "Zobrazit ceny s daní").let { item -> item.isCheckable = true }
            }
            CMD_SHOW_FILTER_PANEL -> {
                menu.add(0, itemId, 0, "Filtrovat dle skupin zboží").let { item -> item.isCheckable = true }
            }
            33 -> {// Skladem
                menu.add(0, itemId, 0, "Skladem").let { item -> item.isCheckable = true }
            }
            34 -> {// V ceníku
                menu.add(0, itemId, 0, "V ceníku").let { item -> item.isCheckable = true }
            }
            35 -> {// Na dokladu / V košíku
                // The label depends on whether the order is a document.
                menu.add(0, itemId, 0, if (mData.ifcOrder.isDocument) "Na dokladu" else "V košíku").let { item -> item.isCheckable = true }
            }
            36 -> {// V produktovém listingu
                val item = menu.add(0, itemId, 0, "V produktovém listingu")
                item.isCheckable = true
                // Building this item also resets `mfOnOrderProposal` to whether the client has a
                // product listing, so the filter starts on for such clients each time the menu is
                // created.
                val currentCheckState = mData.client?.hasProductListing ?: false
                mData.mfOnOrderProposal = currentCheckState
                item.isChecked = currentCheckState
            }
            else -> {
                mData.createMenuItem(this, menu, itemId)
            }
        }
    }

    override fun isActionEnabled(actionId: Int) = when(actionId) {
        // The proposal filter is offered only when the current client has a product listing.
        36 -> mData.client?.hasProductListing ?: false// V produktovém listingu
        else -> super.isActionEnabled(actionId)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // `mData` prepares the menu first, and the check marks are then synced from the current
        // flags, so they always match the active filters.
        mData.onPrepareOptionsMenu(menu)
        for (itemIndex in 0 until menu.size()) {
            val item = menu.getItem(itemIndex)
            when (item.itemId) {
                CMD_SHOW_PICTURES -> item.isChecked = mData.mfShowPictures
                CMD_SHOW_FILTER_PANEL -> item.isChecked = mData.mfShowFilterPanel
                33 -> item.isChecked = mData.mfOnStock
                34 -> item.isChecked = mData.mfOnPriceList
                35 -> item.isChecked = mData.mfOnDocument
                36 -> item.isChecked = mData.mfOnOrderProposal
            }
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onPause() {
        super.onPause()
        // The order is written back through `replace` every time the fragment pauses.
        mData.ifcOrder.replace()
    }

    override fun <VH : RecyclerView.ViewHolder> createViewHolder(layout: View): VH {
        // Every row in this list is an `OrderEditViewHolder`; the cast to `VH` is unchecked.
        return OrderEditViewHolder(layout) as VH
    }

    /**
     * A closed order only looks the product up. Otherwise the code is parsed as EAN-128, and an
     * empty parse result is used when parsing fails. The GTIN, or the raw code when no GTIN is
     * found, is searched among barcodes and then among product codes, both limited by the order's
     * product filter. An unknown code plays a sound, shows a short message and, when configured,
     * shows both codes.
     */
    override fun onScannerData(ean: String, type: String?) {
        if (!mData.ifcOrder.isEditable) handleOnScannerDataForProduct(this@FragmentOrderEdit, ean, "sqlid_product")
        else {
            val (gtin, batch, date3, date4, date5, date6) = BarcodeScanner.parseEan128(ean, type)
                ?: BarcodeScanner.ParsedEAN128()
            val additionalWhereClause = mData.ifcOrder.productFilter.ifnull()
            var cv = EntityQuery.fetchContentValues("SELECT p.IDProduct, b.Pcs, p.AddOrderPcs\n" +
                    "FROM tblBarCode b INNER JOIN tblProduct p ON p.IDProduct=b.IDProduct WHERE b.Code=? $additionalWhereClause", gtin.ifnull(ean))
            // The second lookup has no `Pcs` column, so for a product-code match the quantity
            // comes from `AddOrderPcs`.
            if (cv == null) cv = EntityQuery.fetchContentValues("SELECT p.IDProduct, p.AddOrderPcs FROM tblProduct p WHERE p.Code=? $additionalWhereClause", gtin.ifnull(ean))
            val idProduct = cv?.getAsString("IDProduct")
            when {
                idProduct == null -> {
                    MAgentApp.playSound(MAgentApp.snd_scan_not_found)
                    Toast.makeText(activity, "Čárový kód ${ean} nenalezen.", Toast.LENGTH_SHORT).show()
                    when {
                        Cfg.getBoolean("barcode_show_not_found_codes") -> getAppCompatActivity(this@FragmentOrderEdit).messageOk("EAN nenalezen", "gtin(${gtin})\nean(${ean})")
                    }
                }
                else -> {
                    // The quantity is the barcode's `Pcs`, then the product's `AddOrderPcs`, then
                    // 1.0.
                    var pcs = cv?.getAsDouble("Pcs")
                    if (pcs.isnull()) pcs = cv?.getAsDouble("AddOrderPcs")
                    if (pcs == null || pcs.isnull()) pcs = 1.0
                    // The expiry source falls back from date5 through date6 and date4 to date3.
                    val ex = date5.ifnull(date6, date4, date3)
                    val bestBefore = when {
                        (batch.isnull() && ex.isnull()) -> null
                        else -> when {
                            // Only a six-character value is parsed, as two-digit year, month and
                            // day, with 2000 added to the year: a leading "07" becomes 2007. Any
                            // other length gives no best-before date.
                            !ex.isnull() && (ex.length == 6) -> {
                                SQLiteDateTime().apply {
                                    mYear = ex.substring(0, 2).toInt() + 2000
                                    mMonth = ex.substring(2, 4).toInt()
                                    mDay = ex.substring(4, 6).toInt()
                                    dateValid = true
                                }
                            }
                            else -> null
                        }
                    }
                    val product = DaoProduct.forIdProduct(idProduct)
                    when {
                        // With `barcodeIncrementPcs` off a scan only selects the product's row.
                        // With it on, the quantity, batch and date are added to the order, and the
                        // row is selected after the reload. A product that cannot be loaded is
                        // ignored.
                        product != null -> when {
                            !FragmentOrderEditSettings.barcodeIncrementPcs -> setSelectionById(product.mSqlid, "product_sqlid")
                            else   -> mData.ifcOrder.addProductWithCheck(getAppCompatActivity(this@FragmentOrderEdit), product, pcs, batch, bestBefore, true, true) { detail, _ ->
                                detail?.let { reloadContent { setSelectionById(product.mSqlid, "product_sqlid") } }
                            }
                        }
                    }
                }
            }
        }
    }
}
