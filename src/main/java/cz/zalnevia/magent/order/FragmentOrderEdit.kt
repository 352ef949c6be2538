/*
 * Shows a product list for editing one order, with a quantity box, plus and minus buttons and a
 * packaging picker on each row. OrderEditViewHolder resolves each cursor row into a DaoProduct
 * and, when the product is already in the order, its OrderDetailInterface. Every quantity change
 * goes either to that detail or to mData.ifcOrder, and success ends in notifyUpdate, which posts
 * to detailLiveData and recomputes the toolbar totals. Menu toggles change filter flags on mData
 * and then reload the list; the scanner and voice buttons feed the same order and filter. The
 * scanner and voice cards and the filter panel are lateinit, so they are usable only once
 * onViewCreated has assigned them.
 */
package cz.zalnevia.magent.order

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.R
import cz.zalnevia.magent.getLong
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isAnyOf
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.barcode.BarcodeScanner
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.extensions.StringBuilder64
import cz.zalnevia.magent.extensions.editBoxOkCancel
import cz.zalnevia.magent.extensions.error
import cz.zalnevia.magent.extensions.isAnyOf
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.extensions.plus
import cz.zalnevia.magent.extensions.prepareDescriptor
import cz.zalnevia.magent.fragment.FragmentComment
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentDetailPicture
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.product.FragmentProductDetail
import cz.zalnevia.magent.product.FragmentProductPrices
import cz.zalnevia.magent.product.InterfaceProductSelect
import cz.zalnevia.magent.product.handleOnScannerDataForProduct
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.voice.recognizeVoice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * mData, a QCOrderEdit, holds the filter flags, cursor counts and ifcOrder, and every row, menu
 * handler and scanner path in this class reads or changes that shared state.
 */
open class FragmentOrderEdit : FragmentRecyclerView<QCOrderEdit>(R.layout.fragment_product_select),
    InterfaceProductSelect<QCOrderEdit> {

    /**
     * One list row; it is its own listener for text, clicks, long clicks and focus, and all these
     * handlers work on the product and detailInterface that the latest bindTo set.
     */
    open inner class OrderEditViewHolder(layout: View)
        : FragmentRecyclerView<QCOrderEdit>.RecyclerViewHolder(layout), TextWatcher, View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener {
        /**
         * Assigned only in bindTo, so any handler that runs before the first bind would throw on
         * access.
         */
        lateinit var product: DaoProduct
        /**
         * The views held as nullable are reached only through safe calls, so row layouts that lack
         * them still bind.
         */
        internal var mGroupingSeparator: TextView? = mLayout.findViewById(R.id.separator)
        internal var mEditPcs: EditText = layout.findViewById(R.id.editPcs)
        internal var mBtnPackaging: Button? = layout.findViewById(R.id.btnPackaging)
        internal var mBtnPrice: Button? = layout.findViewById(R.id.btnPrice)
        internal var mBtnPlus: View = layout.findViewById(R.id.btnPlus)
        internal var mBtnMinus: View = layout.findViewById(R.id.btnMinus)
        internal var mTextProductComment: TextView? = layout.findViewById(R.id.comment)
        internal var mTextProductName: TextView = layout.findViewById(R.id.productName)
        internal var mTextIdProduct: TextView = layout.findViewById(R.id.productIdWide)
        internal var mTextIdProductNarrow: TextView? = layout.findViewById(R.id.productIdNarrow)
        internal var mTextEtc: TextView? = layout.findViewById(R.id.textEtc)
        internal var mTextPrice: TextView = layout.findViewById(R.id.price)
        internal var mTextItem: TextView? = layout.findViewById(R.id.item)
        internal var mImage: ImageView = layout.findViewById(R.id.image)
        internal val mTextGroup1: TextView = layout.findViewById(R.id.group1)
        internal val mTextGroup2: TextView = layout.findViewById(R.id.group2)
        internal val mTextGroup3: TextView = layout.findViewById(R.id.group3)
        internal val mTextGroup4: TextView = layout.findViewById(R.id.group4)
        val productSqlid: Long get() = product.mSqlid
        val productID: String get() = product.mIDProduct.ifnull()
        val productName: String get() = product.mName.ifnull()
        internal val productName4View: String get() {
            return if (FragmentOrderEditSettings.showIdProductWithName)
                productID + " - " + productName
            else
                detailInterface?.let { "#${it.mLine} - $productName" } ?: productName
        }

        /**
         * Complements productName4View, so the line number shows in exactly one of the two texts:
         * setting on gives "#3", or "" without a detail; setting off gives "id:A12".
         */
        internal val productId4View: String get() {
            return if (FragmentOrderEditSettings.showIdProductWithName) {
                detailInterface?.let { "#" + it.mLine } ?: ""
            } else "id:" + product.mIDProduct
        }

        /**
         * Returns two values: available stock for the product and packaging across all items, then
         * stock for this row's item. Without an item ID both values are the same. Both queries
         * pass the row's detail sqlid, or ifnull's default when the row has no detail.
         */
        @Throws(MAgentException::class)
        fun getStockPcs(): Pair<Double?, Double?> {
            val ifcOrder = mData.ifcOrder
            val idProduct = product.mIDProduct
            val idItem: String? = detailInterface?.mIDItem
            val packaging: String? = detailInterface?.mPackaging
            val detailSqlid: Long = ifnull(detailInterface?.mSqlid)
            val stock = ifcOrder.getAvailableStockPcs(idProduct, packaging, null, detailSqlid)
            val stockItem: Double? = if (idItem == null) {
                stock
            } else {
                ifcOrder.getAvailableStockPcs(idProduct, packaging, idItem, detailSqlid)
            }
            return Pair(stock, stockItem)
        }

        /**
         * Same pair as getStockPcs, but read from ifcOrder.stockMain and without a detail sqlid;
         * it returns (null, null) when the order has no main stock.
         */
        fun getStockMainPcs(): Pair<Double?, Double?> {
            val ifcOrder = mData.ifcOrder
            val stockMain = ifcOrder.stockMain
            if (stockMain != null) {
                val idProduct = product.mIDProduct
                val idItem: String? = detailInterface?.mIDItem
                val packaging: String? = detailInterface?.mPackaging
                val mainStock = stockMain.getStockPcs(idProduct, packaging, null)
                val mainStockItem = if (idItem == null) mainStock else stockMain.getStockPcs(
                    idProduct, packaging, idItem)
                return Pair(mainStock, mainStockItem)
            }
            return Pair(null, null)
        }

        /**
         * The product lookup must succeed, and a failure is logged and rethrown, not swallowed.
         * The detail may stay null when the product is not in the order. Pictures, group labels,
         * the quantity UI and the grouping separator are then refreshed from the same cursor row.
         */
        override fun bindTo(cursor: Cursor) {
            try {
                super.bindTo(cursor)
                product = DaoProduct.forSqlid(cursor.getLong("sqlid_product"))
                    ?: throw MAgentException("OrderEdit", "DaoProduct not found")
                val detail_sqlid = cursor.getLong("detail_sqlid")
                detailInterface = mData.ifcOrder.detailForSqlid(mId, detail_sqlid)
            } catch (e: Exception) {
                LOG.e(this, e)
                throw e
            }
            if (mData.mfShowPictures) {
                // Clearing the image first keeps a recycled row from showing the previous
                // product's thumbnail until bindHelperAsync delivers the new one.
                mImage.setImageDrawable(null)
                bindHelperAsync(cursor, mViewHolderViewDescriptor, mImage)
                mImage.visibility = View.VISIBLE
            } else {
                mImage.visibility = View.GONE
            }
            updateGroups(cursor)
            updateViewHolderUI()
            mData.manageGroupingSeparator(mGroupingSeparator, cursor)
        }

        /**
         * Raised by updateViewHolderUI around its programmatic setText, so afterTextChanged does
         * not write the displayed quantity back into the order as if the user had typed it.
         */
        internal var mfSkipTextChangeListener = false

        /**
         * Typed text is parsed into a number and sent to the existing detail with false, false,
         * or, without a detail, to the order. The order path refreshes only when it returns a
         * detail.
         */
        override fun afterTextChanged(s: Editable) {
            if (!mfSkipTextChangeListener) {
                val pcs = Str.getDoubleNotNull(mEditPcs.text.toString())
                detailInterface?.setProductPcsWithCheck(appCompatActivity, product, pcs, false, false) { _, _ ->
                    notifyUpdate(true)
                } ?: run {
                    mData.ifcOrder.setProductPcsWithCheck(appCompatActivity, product, pcs) { odi, _ ->
                        if (odi != null) notifyUpdate(true)
                    }
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        /**
         * Null while the row's product has no detail in the order; the plus button or a typed
         * quantity can create one through ifcOrder.
         */
        internal open var detailInterface: OrderDetailInterface? = null

        /**
         * On a closed order the quantity box is disabled and gets no listeners, so typing never
         * reaches the order, while the buttons keep their listeners so onClick can show the
         * closed-document toast.
         */
        init {
            mBtnMinus.setOnClickListener(this)
            mBtnPlus.setOnClickListener(this)
            mEditPcs.apply {
                if (!mData.ifcOrder.isEditable) {
                    isEnabled = false
                } else {
                    addTextChangedListener(this@OrderEditViewHolder)
                    onFocusChangeListener = this@OrderEditViewHolder
                }
            }
            mBtnPackaging?.setOnClickListener(this)
            mBtnPrice?.setOnClickListener(this)
            mTextProductComment?.setOnClickListener(this)
            mTextProductName.setOnClickListener(this)
            mTextIdProduct.setOnClickListener(this)
            mTextIdProductNarrow?.setOnClickListener(this)
            mTextPrice.setOnClickListener(this)
            mTextPrice.setOnLongClickListener(this)
            mImage.setOnClickListener(this)
            layout.setOnClickListener(this)
            layout.apply {
                isLongClickable = true
                setOnLongClickListener(this@OrderEditViewHolder)
            }
        }

        /**
         * Detail views open FragmentProductDetail, either on a chosen tab or on its default page.
         * Every other click falls into the else branch, which ends by reselecting this row's
         * position. Any exception is shown to the user through error().
         */
        override fun onClick(view: View) {
            try {
                val id = view.id
                when (id) {
                    R.id.btnPrice ->
                        detailInterface?.handleActionPrice(appCompatActivity) { notifyUpdate(true) }
                    R.id.comment ->
                        ActivityFragmentHost.startActivity(appCompatActivity, FragmentProductDetail::class.java,
                            FragmentViewPager.getArgsAndSelectTab(productSqlid, FragmentComment::class.java))
                    R.id.image ->
                        ActivityFragmentHost.startActivity(appCompatActivity, FragmentProductDetail::class.java,
                            FragmentViewPager.getArgsAndSelectTab(productSqlid, FragmentDetailPicture::class.java))
                    R.id.price ->
                        ActivityFragmentHost.startActivity(appCompatActivity, FragmentProductDetail::class.java,
                            FragmentViewPager.getArgsAndSelectTab(productSqlid, FragmentProductPrices::class.java))
                    R.id.productIdNarrow, R.id.productIdWide ->
                        ActivityFragmentHost.startActivity(appCompatActivity, FragmentProductDetail::class.java, productSqlid)
                    R.id.productName ->
                        ActivityFragmentHost.startActivity(appCompatActivity, FragmentProductDetail::class.java, productSqlid)
                    else -> {
                        // btnPrice is matched above, so this closed-order check covers only minus,
                        // plus and packaging.
                        if (!mData.ifcOrder.isEditable && id.isAnyOf(R.id.btnMinus, R.id.btnPlus, R.id.btnPackaging)) {
                            Toast.makeText(appCompatActivity, "Doklad je uzavřen", Toast.LENGTH_SHORT).show()
                        } else if (id != R.id.layout) {
                            when (id) {
                                R.id.btnMinus, R.id.btnPlus -> {
                                    val odi = detailInterface
                                    // Step size: AddOrderPcs 6 gives +6 or -6, and a null
                                    // AddOrderPcs gives ±1. Here the detail gets true, true, where
                                    // typed text passes false, false.
                                    var pcs = product.mAddOrderPcs.ifnull(1.0)
                                    if (id == R.id.btnMinus)
                                        pcs = -pcs
                                    if (odi != null) {
                                        odi.setProductPcsWithCheck(appCompatActivity, product, pcs, true, true) { _, _ ->
                                            notifyUpdate(true)
                                        }
                                    } else {
                                        mData.ifcOrder.setProductPcsWithCheck(appCompatActivity, product, pcs) { newDetail, _ ->
                                            if (newDetail != null) notifyUpdate(true)
                                        }
                                    }
                                }
                                R.id.btnPackaging -> changePackaging(view)
                            }
                        } else {
                            onItemClick(this, view)
                        }
                        setSelection(mPosition)
                    }
                }
            } catch (e: Exception) {
                appCompatActivity.error(e)
            }
        }

        /**
         * Menu item IDs start at 1, so it.getItemId() - 1 indexes availablePackagings; the third
         * entry has ID 3 and index 2. Each label reads "Packaging (PcsPerUnit)". An empty list
         * shows no menu. A choice changes only an existing detail, and replace() runs only when
         * setProductPackaging reports true.
         */
        protected fun changePackaging(v: View) {
            val availablePackagings = product.availablePackagings
            if (availablePackagings.size > 0) {
                val pm = PopupMenu(appCompatActivity, v)
                with (pm) {
                    val menu = getMenu()
                    var i = 1
                    for (item in availablePackagings) {
                        menu.add(1, i, 0, item.getAsString("Packaging") + " (" + Str.fmtDoubleUI(item.getAsDouble("PcsPerUnit")) + ")")
                        ++i
                    }
                    pm.setOnMenuItemClickListener {
                        val item: ContentValues = availablePackagings[it.getItemId() - 1]
                        val odi = detailInterface
                        if (odi != null && odi.setProductPackaging(item))
                            odi.replace()
                        false
                    }
                    show()
                }
            }
        }

        /**
         * Only the price view acts, but the method returns true for every registered view, the row
         * layout included, so each long press is consumed.
         */
        override fun onLongClick(view: View): Boolean {
            if (view.id == R.id.price) {
                ifnull(detailInterface?.handleActionPrice(appCompatActivity) { notifyUpdate(true) })
            }
            return true
        }

        /**
         * The index in groupItems picks the label "Sk{i+1}: " and the cursor column
         * Group{i+1}Name; for i = 0 that is "Sk1: " plus Group1Name. A group hidden in the
         * settings is set to GONE.
         */
        protected fun updateGroups(cursor: Cursor) {
            for ((i, pair) in FragmentOrderEdit.groupItems.withIndex()) {
                val itemView = pair.first.get(this)
                if (pair.second.get()) {
                    itemView.text = "Sk${i + 1}: " + ifnull(cursor.getString("Group${i + 1}Name"))
                    itemView.visibility = View.VISIBLE
                } else {
                    itemView.visibility = View.GONE
                }
            }
        }

        /**
         * Runs on the main dispatcher in the view model's scope and returns the Job. The quantity
         * box is blank without a detail, and the packaging text changes only when a detail exists.
         */
        fun updateViewHolderUI(): Job = mData.viewModelScope.launch(Dispatchers.Main) {
            mfSkipTextChangeListener = true
            detailInterface?.run {
                mEditPcs.setText(Str.fmtDoubleUI(mPcs))
                mBtnPackaging?.text = mPackaging.ifnull()
            } ?: run {
                mEditPcs.setText("")
            }
            mfSkipTextChangeListener = false

            mTextProductName.text = productName4View
            mTextIdProduct.text = productId4View
            mTextIdProductNarrow?.text = productId4View
        }

        /**
         * Leaving the quantity box hides the soft keyboard for that box's window.
         */
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (v != null && v.id == R.id.editPcs && !hasFocus) {
                MAgentApp.nop()
                val imm = appCompatActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }

    override var mDataClass: Class<QCOrderEdit>? = QCOrderEdit::class.java

    /**
     * The row layout is chosen once, when the fragment is built, from the current theme.
     */
    override var mRowLayoutRes: Int = if (MAgentApp.isThemeLight) R.layout.order_edit_light else R.layout.order_edit_dark
    override var mTitle: String? = "Vyberte zboží"
    override var mfAddDividerItemDecorator: Boolean = true
    override var mPersistentKey: String? = "order_edit_position"
    override var meEditMode: FragmentData.eEditMode = FragmentData.eEditMode.NEVER
    override var mCommands: IntArray? = intArrayOf(
        2,
        48,
        33,
        34,
        35,
        36,
        CMD_SHOW_PICTURES,
        CMD_SHOW_FILTER_PANEL
    )
    /**
     * Gives the settings command 52, registered in init, the order value 999.
     */
    override var mCommandsOrder: Map<Int, Int>?
        = mapOf(
            52 to 999,
    )

    /**
     * Assigned in onViewCreated; the command lambdas in init read them, so those commands work
     * only once the view exists.
     */
    lateinit var mScanBtnCard: CardView
    lateinit var mScanButton: ImageButton
    lateinit var mVoiceBtnCard: CardView
    lateinit var mVoiceButton: ImageButton
    lateinit var mFilterPanel: TableLayout
    lateinit var mFilterGroups13: TableRow
    lateinit var mFilterGroups24: TableRow
    override lateinit var mGroup1Button: Button
    override lateinit var mGroup2Button: Button
    override lateinit var mGroup3Button: Button
    override lateinit var mGroup4Button: Button

    /**
     * Commands 23 and 49 flip the scanner or voice card between VISIBLE and GONE, and their check
     * marks mirror that visibility; both then rebalance the margins. Command 52 opens
     * FragmentOrderEditSettings.
     */
    init {
        useBarcodeScanner()
        commands(
            CommandCheckable(23, "Tlačítko skeneru", 0,
                selected = { item ->
                    item.isChecked = mScanBtnCard.visibility == View.VISIBLE
                }) { _, item ->
                mScanBtnCard.visibility = if (mScanBtnCard.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                updateButtonMargins()
                true
            },
            CommandCheckable(49, "Tlačítko hlas. vyhledávání", 0,
                selected = { item ->
                    item.isChecked = mVoiceBtnCard.visibility == View.VISIBLE
                }) { _, item ->
                mVoiceBtnCard.visibility = if (mVoiceBtnCard.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                updateButtonMargins()
                true
            },
            Command(52, "Nastavení...") { _, _ ->
                ActivityFragmentHost.startActivity(appCompatActivity, FragmentOrderEditSettings::class.java)
                true
            }
        )
    }

    /**
     * When both cards show, the scan card's bottom margin is 0; otherwise it copies the voice
     * card's bottom margin, or 0 if that card has no margin params. Example: voice margin 16 with
     * both visible gives 0, and with only one visible gives 16.
     */
    fun updateButtonMargins() {
        (mScanBtnCard.layoutParams as ViewGroup.MarginLayoutParams).apply {
            bottomMargin = if (mVoiceBtnCard.visibility != View.VISIBLE || mScanBtnCard.visibility != View.VISIBLE) {
                (mVoiceBtnCard.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
            } else {
                0
            }
            // Assigning the params back makes the layout apply the changed margin.
            mScanBtnCard.layoutParams = this
        }
    }

    /**
     * Every lateinit view is assigned before super.onViewCreated runs. setFilterPanelVisibility
     * needs the three filter views that are looked up first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mFilterPanel = view.findViewById(R.id.filter_panel)
        mFilterGroups13 = view.findViewById(R.id.filter_panel_row1)
        mFilterGroups24 = view.findViewById(R.id.filter_panel_row2)
        onViewCreatedImpl(view)
        mScanBtnCard = view.findViewById(R.id.card_view_scan)
        mScanButton = view.findViewById(R.id.btn_go_scan)
        if (!MAgentApp.isThemeLight)
            mScanButton.setImageResource(R.drawable.ic_barcode_white)
        // A tap starts the scanner; a long press asks for a code and feeds it into the same
        // onScannerData path with a null type.
        mScanButton.setOnClickListener { mScanner?.onScan() }
        mScanButton.setOnLongClickListener {
            appCompatActivity.editBoxOkCancel("Zadejte kód ručně") {
                onScannerData(it.toString(), null)
            }
            true
        }
        mVoiceBtnCard = view.findViewById(R.id.card_view_voice)
        mVoiceButton = view.findViewById(R.id.btn_go_voice)
        if (!MAgentApp.isThemeLight)
            mVoiceButton.setImageResource(R.drawable.ic_mic_white_32dp)
        // A tap passes the recognized text to doSearch with a setter that stores it unchanged as
        // productFilter. A long press builds a HAVING clause instead: "abc" matches codes ending
        // in abc or names starting with abc.
        mVoiceButton.setOnClickListener {
            appCompatActivity.recognizeVoice("Řekněte co chcete najít...fulltextově\n(dlouhým stiskem od začátku slova)") { result ->
                doSearch(result) { mData.ifcOrder.productFilter = it }
            }
        }
        mVoiceButton.setOnLongClickListener {
            appCompatActivity.recognizeVoice("Řekněte co chcete najít...od začátku slova") { result ->
                doSearch(result) {
                    // quotes are doubled so the recognized text stays a SQL string literal
                    val text = it.replace("'", "''")
                    mData.ifcOrder.productFilter = "HAVING p.Code LIKE '%$text' OR UPPER(p.Name) LIKE '$text%'"
                }
            }
            true
        }
        setFilterPanelVisibility()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Totals arrive in a callback. On rows wider than 700 px the title is the order title and the
     * subtitle lists items, weight, then base and/or total according to the price format: ALL
     * shows both, BASE only the base, WVAT only the total. Narrower screens get a compact title
     * and subtitle. Weight appears only when it is above zero.
     */
    override fun updateToolbar() {
        val ifcOrder = mData.ifcOrder
        ifcOrder.getTotals(this) { totals ->
            val width = mRecyclerView.width
            val weight = if (totals.totalWeight > 0.0) "/" + Str.fmtDoubleUIn(totals.totalWeight, 3) + "kg" else ""
            // wide screen: full totals in the subtitle, narrow: compact title and subtitle
            if (width > 700) {
                mTitle = ifcOrder.title
                val enumDisplayPriceFormat = Opts.enumDisplayPriceFormat
                val builder = StringBuilder64()
                builder.plus("Položek:${Str.fmtDoubleUI(totals.orderPcs)}$weight ")
                if (enumDisplayPriceFormat.isAnyOf(Opts.eDisplayPriceFormat.BASE, Opts.eDisplayPriceFormat.ALL))
                    builder.plus("Základ:" + Str.fmtDoubleUI(totals.baseVoVat) + " ")
                if (enumDisplayPriceFormat.isAnyOf(Opts.eDisplayPriceFormat.ALL, Opts.eDisplayPriceFormat.WVAT))
                    builder.plus("Celkem:" + Str.fmtDoubleUI(totals.totalWithVat) + " ")
                builder.plus(ifcOrder.currencyLocalized)
                mSubTitle = builder.toString()
            } else {
                mTitle = "#${Str.fmtDoubleUI(totals.orderPcs)}$weight "
                mSubTitle = ifcOrder.currencyLocalized + ":" + Str.fmtDoubleUI(totals.baseVoVat) +
                        " s DPH:" + Str.fmtDoubleUI(totals.totalWithVat)
            }
            super.updateToolbarInternal()
        }
    }

    /**
     * The fragment's own UI update runs before the base class's.
     */
    override fun updateUI(enabled: Boolean) {
        updateUIImpl(mData)
        super.updateUI(enabled)
    }

    /**
     * Both buttons default to hidden when no preference exists; the margins are recomputed for
     * whatever combination was restored.
     */
    override fun loadPersistentDataAfterView(prefs: SharedPreferences) {
        mScanBtnCard.visibility = if (prefs.getBoolean(SHOW_SCANNER_BUTTON, false)) View.VISIBLE else View.GONE
        mVoiceBtnCard.visibility = if (prefs.getBoolean(SHOW_VOICE_BUTTON, false)) View.VISIBLE else View.GONE
        updateButtonMargins()
    }

    /**
     * Uses the same keys that loadPersistentDataAfterView reads, so button visibility survives
     * between sessions.
     */
    override fun savePersistentData(editor: SharedPreferences.Editor) {
        editor.putBoolean(SHOW_SCANNER_BUTTON, (mScanBtnCard.visibility == View.VISIBLE))
        editor.putBoolean(SHOW_VOICE_BUTTON, (mVoiceBtnCard.visibility == View.VISIBLE))
        super.savePersistentData(editor)
    }

    /**
     * The group rows change only while the panel is shown, so a hidden panel keeps the rows' last
     * state.
     */
    fun setFilterPanelVisibility() {
        mFilterPanel.visibility = if (mData.mfShowFilterPanel) View.VISIBLE else View.GONE
        if (mData.mfShowFilterPanel) {
            mFilterGroups13.visibility =
                if (FragmentOrderEditSettings.showFilterGroup13) View.VISIBLE else View.GONE
            mFilterGroups24.visibility =
                if (FragmentOrderEditSettings.showFilterGroup24) View.VISIBLE else View.GONE
        }
    }

    /**
     * Toggles 33 and 34 refuse when their stock or price list is missing: they show a message,
     * reload and return without flipping the flag. Toggles 33–36 are saved to Cfg; the picture and
     * filter-panel flags are not saved here. Every handled item ends with a reload.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val mData = mData
        when (item.itemId) {
            33 -> {
                if (mData.stock?.exists != true) {
                    appCompatActivity.messageOk(
                        "Volba 'Skladem'",
                        "Volbu nelze zapnout protože není dostupný primární sklad\nSklad je definován typem dokladu."
                    )
                    reloadContent()
                    return true
                }
                mData.mfOnStock = !mData.mfOnStock
                Cfg.putBoolean(ON_STOCK, mData.mfOnStock)
            }
            34 -> {
                if (mData.priceList?.exists != true) {
                    appCompatActivity.messageOk(
                        "Volba 'V ceníku'",
                        "Volbu nelze zapnout protože není dostupný ceník.\nCeník je definován typem dokladu, případně v hlavičce dokladu."
                    )
                    reloadContent()
                    return true
                }
                mData.mfOnPriceList = !mData.mfOnPriceList
                Cfg.putBoolean(ON_PRICE_LIST, mData.mfOnPriceList)
            }
            35 -> {
                mData.mfOnDocument = !mData.mfOnDocument
                Cfg.putBoolean(ON_DOCUMENT, mData.mfOnDocument)
            }
            36 -> {
                mData.mfOnOrderProposal = !mData.mfOnOrderProposal
                Cfg.putBoolean(ON_ORDERPROPOSAL, mData.mfOnOrderProposal)
            }
            CMD_SHOW_PICTURES -> {
                mData.mfShowPictures = !mData.mfShowPictures
            }
            CMD_SHOW_FILTER_PANEL -> {
                mData.mfShowFilterPanel = !mData.mfShowFilterPanel
                setFilterPanelVisibility()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        reloadContent()
        return true
    }

    /**
     * Drops the order's cached details before the base reload, so rows bound afterwards look their
     * details up again.
     */
    override fun reloadContent(finalizer: (()->Unit)?): Job {
        mData.ifcOrder.clearOrderDetailCache()
        return super.reloadContent(finalizer)
    }

    /**
     * Handles an empty result. If the listing filter is on and the listing itself is empty, the
     * user is asked whether to turn the filter off; otherwise an active on-document filter is
     * switched off automatically, with a reload and a toast. The base handler always runs
     * afterwards.
     */
    override fun onChanged(value: MATaskState?) {
        if (mData.mCursorCnt <= 0) {
            if (mData.mfOnOrderProposal && mData.mCursorProposalCnt <= 0) {
                appCompatActivity.messageYesNo(
                    "Produktový listing je prázdný",
                    "Máte zapnutou volbu která zobrazuje pouze produkty v Produktovém listingu.\nPro vybraného zákazníka je tento seznam prázdný.\nChcete danou volbu vypnout?"
                ) {
                    mData.mfOnOrderProposal = false
                    reloadContent()
                }
            } else {
                if (mData.mfOnDocument) {
                    mData.mfOnDocument = false
                    reloadContent()
                    Toast.makeText(appCompatActivity, "Vypínám volbu 'Na dokladu'", Toast.LENGTH_LONG).show()
                }
            }
        }
        super.onChanged(value)
    }

    /**
     * Posts the reload flag through LiveData.postValue, which can be called from any thread, and
     * then recomputes the toolbar totals.
     */
    fun notifyUpdate(fReload: Boolean) {
        mData.mOrderModel.detailLiveData.postValue(fReload)
        updateToolbar()
    }

    /**
     * Open so subclasses can supply another thumbnail descriptor; bindTo passes it to
     * bindHelperAsync.
     */
    open val mViewHolderViewDescriptor = image_descriptor

    /**
     * Item 35's label depends on whether the order is a document. Creating item 36 also resets
     * mfOnOrderProposal to whether the client has a product listing, so that filter starts on only
     * for such clients. Unknown IDs go to mData.
     */
    override fun createMenuItem(menu: Menu, itemId: Int) {
        val mData = mData
        when (itemId) {
            33 ->
                menu.add(Menu.NONE, 33, Menu.NONE, "Skladem").isCheckable = true
            34 ->
                menu.add(Menu.NONE, 34, Menu.NONE, "V ceníku").isCheckable = true
            35 ->
                menu.add(Menu.NONE, 35, Menu.NONE, if (mData.ifcOrder.isDocument) "Na dokladu" else "V košíku").isCheckable = true
            36 ->
                menu.add(Menu.NONE, 36, Menu.NONE, "V listingu").also {
                    it.isCheckable = true
                    val hasProductListing = mData.client?.hasProductListing == true
                    mData.mfOnOrderProposal = hasProductListing
                    it.isChecked = hasProductListing
                }
            CMD_SHOW_PICTURES ->
                menu.add(Menu.NONE, itemId, Menu.NONE, "Obrázky").isCheckable = true
            CMD_SHOW_FILTER_PANEL ->
                menu.add(Menu.NONE, itemId, Menu.NONE, "Filtr dle skupin").isCheckable = true
            else -> mData.createMenuItem(this, menu, itemId)
        }
    }

    /**
     * The listing toggle is enabled only when the client has a product listing.
     */
    override fun isActionEnabled(actionId: Int): Boolean {
        when (actionId) {
            36 -> return mData.client?.hasProductListing == true
            else -> return super.isActionEnabled(actionId)
        }
    }

    /**
     * Check marks are copied from mData's flags each time the menu is prepared, so they follow
     * changes made in onChanged or createMenuItem.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        mData.onPrepareOptionsMenu(menu)
        for (i in 0 until menu.size()) {
            val mi = menu.getItem(i)
            when (mi.itemId) {
                33 -> mi.isChecked = mData.mfOnStock
                34 -> mi.isChecked = mData.mfOnPriceList
                35 -> mi.isChecked = mData.mfOnDocument
                36 -> mi.isChecked = mData.mfOnOrderProposal
                CMD_SHOW_PICTURES -> mi.isChecked = mData.mfShowPictures
                CMD_SHOW_FILTER_PANEL -> mi.isChecked = mData.mfShowFilterPanel
            }
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        setFilterPanelVisibility()
    }

    /**
     * Every pause ends with ifcOrder.replace(), the same call the packaging menu makes on a detail
     * after changing it.
     */
    override fun onPause() {
        super.onPause()
        mData.ifcOrder.replace()
    }

    /**
     * Every row is an OrderEditViewHolder, whatever VH the caller requests.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <VH : RecyclerView.ViewHolder> createViewHolder(layout: View): VH = OrderEditViewHolder(layout) as VH

    /**
     * On a closed order the scan only locates the product. Otherwise the code, or the GTIN parsed
     * from an EAN-128, is looked up first in tblBarCode and then as a product code; both queries
     * append the current productFilter, so products outside the active filter are reported as not
     * found.
     */
    override fun onScannerData(ean: String, type: String?) {
        if (!mData.ifcOrder.isEditable) {
            handleOnScannerDataForProduct(ean, "sqlid_product")
            return
        }

        val parsedEAN128 = BarcodeScanner.parseEan128(ean, type) ?: BarcodeScanner.ParsedEAN128()
        val (gtin, batch, date1, date2, date3, date4) = parsedEAN128

        val productFilter = mData.ifcOrder.productFilter.ifnull()
        val sql = "SELECT p.IDProduct, b.Pcs, p.AddOrderPcs\nFROM tblBarCode b INNER JOIN tblProduct p ON p.IDProduct=b.IDProduct WHERE b.Code=? $productFilter"
        var cv = EntityQuery.fetchContentValues(sql, ifnull(gtin, ean))
        if (cv == null) {
            val sql = "SELECT p.IDProduct, p.AddOrderPcs FROM tblProduct p WHERE p.Code=? $productFilter"
            cv = EntityQuery.fetchContentValues(sql, gtin.ifnull(ean))
        }
        val id_product = cv?.getAsString("IDProduct")
        if (id_product == null) {
            MAgentApp.playSound(MAgentApp.snd_scan_not_found)
            Toast.makeText(activity, "Čárový kód " + ean + " nenalezen.", Toast.LENGTH_SHORT).show()
            if (Cfg.getBoolean("barcode_show_not_found_codes")) {
                appCompatActivity.messageOk("EAN nenalezen", "gtin($gtin)\nean($ean)")
            }
            return
        }

        // Quantity order: the barcode row's Pcs, then AddOrderPcs, then 1. A barcode packing 12
        // adds 12. The product-code query selects no Pcs, so that path starts from AddOrderPcs.
        var Pcs = cv?.getAsDouble("Pcs")
        if (Pcs.isnull())
            Pcs = cv?.getAsDouble("AddOrderPcs")
        if (Pcs == null || Pcs.isnull())
            Pcs = 1.0

        // expected as YYMMDD
        val expDateStr = date3.ifnull(date4, date2, date1)
        var shelfDate: SQLiteDateTime? = null
        // A shelf date is built only from exactly six characters: the first two plus 2000 give the
        // year (07 → 2007), the next two the month, the last two the day.
        if ((batch.isnull() && expDateStr.isnull()) || expDateStr.isnull() || expDateStr.length != 6) {
            shelfDate = null
        } else {
            shelfDate = SQLiteDateTime()
            shelfDate.mYear = expDateStr.substring(0, 2).toInt() + 2000
            shelfDate.mMonth = expDateStr.substring(2, 4).toInt()
            shelfDate.mDay = expDateStr.substring(4, 6).toInt()
            shelfDate.dateValid = true
        }

        // With increments off, the scan just selects the product's row. With increments on, the
        // quantity, batch and shelf date go to the order, and only a returned detail triggers a
        // reload that reselects the row.
        val product: DaoProduct? = DaoProduct.forIdProduct(id_product)
        product?.also {
            if (!FragmentOrderEditSettings.barcodeIncrementPcs) {
                setSelectionById(product.mSqlid.toLong(), "sqlid_product")
            } else {
                mData.ifcOrder.setProductPcsWithCheck(appCompatActivity, product, Pcs, batch, shelfDate, true, true) { odi, _ ->
                    if (odi != null) {
                        reloadContent {
                            setSelectionById(product.mSqlid.toLong(), "sqlid_product")
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Cfg keys for the four filter toggles that onOptionsItemSelected saves.
         */
        const val ON_STOCK = "on_stock"
        const val ON_PRICE_LIST = "on_price_list"
        const val ON_DOCUMENT = "on_document"
        const val ON_ORDERPROPOSAL = "on_orderproposal"

        /**
         * SharedPreferences keys for the button visibility that savePersistentData and
         * loadPersistentDataAfterView use.
         */
        const val SHOW_SCANNER_BUTTON = "show_scanner_button"
        const val SHOW_VOICE_BUTTON = "show_voice_button"
        const val SHOW_PICTURES = "show_pictures"
        const val SHOW_FILTER_PANEL = "show_filter_panel"

        const val CMD_SHOW_PRICES_WITH_VAT = 102
        /**
         * Menu IDs kept apart from the numeric IDs 33–36 used for the filter toggles.
         */
        const val CMD_SHOW_PICTURES = 101
        const val CMD_SHOW_FILTER_PANEL = 103

        val image_descriptor
            = prepareDescriptor("thumbnail:Picture:IDProduct")

        /**
         * Array order fixes the numbering: entry i uses group view i+1, its display setting, the
         * label "Sk{i+1}" and the column Group{i+1}Name in updateGroups.
         */
        val groupItems = arrayOf(
            OrderEditViewHolder::mTextGroup1 to FragmentOrderEditSettings.Companion::displayGroup1,
            OrderEditViewHolder::mTextGroup2 to FragmentOrderEditSettings.Companion::displayGroup2,
            OrderEditViewHolder::mTextGroup3 to FragmentOrderEditSettings.Companion::displayGroup3,
            OrderEditViewHolder::mTextGroup4 to FragmentOrderEditSettings.Companion::displayGroup4
        )
    }
}
