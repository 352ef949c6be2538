/*
 * Shows the products of one order as a list in which each row shows ordered pieces, price and
 * stock; tapping a row, scanning a barcode or a voice search opens a detail dialog for that
 * product. The fragment reads all flags and order data from mData. Options-menu toggles flip its
 * filter flags, store most of them with Cfg and reload the list, while toolbar totals come from
 * mData.ifcOrder.getTotals. Rows bind through OrderEditSimpleViewHolder, which asks mData for
 * per-product data that can arrive later through a callback. DialogDetail collects pieces,
 * packaging, price level and discount, checks the minimum price and passes the result to
 * handlerOk, which writes the order detail and refreshes the visible rows.
 */
package cz.zalnevia.magent.order

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.R
import cz.zalnevia.magent.getLong
import cz.zalnevia.magent.getLongOrThrow
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isAnyOf
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.extensions.StringBuilder64
import cz.zalnevia.magent.extensions.editBoxOkCancel
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.plus
import cz.zalnevia.magent.extensions.setFocusWithKeyboard
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.price.DaoDiscount
import cz.zalnevia.magent.price.DaoPrice
import cz.zalnevia.magent.price.DaoPriceListDetail
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.product.InterfaceProductSelect
import cz.zalnevia.magent.product.handleOnScannerDataForProduct
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.voice.recognizeVoice

class FragmentOrderEditSingleNew : FragmentRecyclerView<QCOrderEdit>(R.layout.fragment_product_select), InterfaceProductSelect<QCOrderEdit>
{
    /**
     * Table holding the group filter rows; setFilterPanelVisibility hides it as a whole when the
     * settings turn the group search panel off.
     */
    lateinit
    var mFilterPanel: TableLayout
    lateinit
    /**
     * Row of group buttons 1 and 3, shown only while FragmentOrderEditSettings.showFilterGroup13
     * is set.
     */
    var mFilterGroups13: TableRow
    lateinit
    /**
     * Row of group buttons 2 and 4, shown only while FragmentOrderEditSettings.showFilterGroup24
     * is set.
     */
    var mFilterGroups24: TableRow


    /**
     * Group filter buttons required by InterfaceProductSelect; as lateinit fields they throw
     * UninitializedPropertyAccessException if read before they are assigned.
     */
    lateinit
    override var mGroup1Button: Button
    lateinit
    override var mGroup2Button: Button
    lateinit
    override var mGroup3Button: Button
    lateinit
    override var mGroup4Button: Button



    /**
     * Card around the scan button; updateButtonMargins changes its bottom margin to match the
     * voice card.
     */
    lateinit
    var mScanBtnCard: CardView
    lateinit
    var mScanButton: ImageButton

    lateinit
    var mVoiceBtnCard: CardView
    lateinit
    var mVoiceButton: ImageButton

    /**
     * Turns on barcode scanner handling and registers command 52, which opens the settings screen
     * and reports the command as handled.
     */
    init
    {
        useBarcodeScanner()
        commands(Command(52, "Nastavení...") { _, _ -> ActivityFragmentHost.startActivity(appCompatActivity, FragmentOrderEditSettings::class.java); true })
    }

    override
    var mfItemClick = true

    override
    var mRowLayoutRes = R.layout.order_edit_single

    /**
     * Read once when the fragment is constructed, so a later change of the option does not reach
     * this instance.
     */
    val mfPriceWVAT = Opts.displayPriceFormatIsWVAT

    override
    var mTitle = "Vyberte zboží"
    override
    var mfAddDividerItemDecorator = true
    override
    var mPersistentKey = "order_edit_position"
    override
    var meEditMode = FragmentData.eEditMode.NEVER
    override
    /**
     * Commands 33, 34, 35, 36, 54 and 101 get their own labels in createMenuItem; 2 and 48 go to
     * mData.createMenuItem through its else branch.
     */
    var mCommands = intArrayOf(2, 48, 33, 34, 35, 36, 54, 101)
    override
    var mCommandsOrder = mapOf(52 to 999)
    override
    var mDataClass = QCOrderEdit::class.java

    /**
     * When both cards are visible the scan card gets a zero bottom margin and sits directly above
     * the voice card. Otherwise it takes the voice card's bottom margin, or 0 if those params
     * carry no margins, so it fills the voice card's place. Example: voice card hidden with a
     * bottom margin of 16 gives the scan card a bottom margin of 16.
     */
    fun updateButtonMargins() {
        val scanMarginBottom =     when {
            mScanBtnCard.visibility == View.VISIBLE && (mVoiceBtnCard.visibility == View.VISIBLE) -> 0
            else -> (mVoiceBtnCard.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        }
        (mScanBtnCard.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = scanMarginBottom
        // Changing the params object alone does not lay the view out again; assigning it back
        // through setLayoutParams requests a new layout.
        mScanBtnCard.layoutParams = mScanBtnCard.layoutParams
    }

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The filter views are looked up here; setFilterPanelVisibility at the end of this method
        // depends on these lateinit fields.
        mFilterPanel = view.findViewById<TableLayout>(R.id.filter_panel)
        mFilterGroups13 = view.findViewById(R.id.filter_panel_row1)
        mFilterGroups24 = view.findViewById(R.id.filter_panel_row2)
        super.onViewCreatedImpl(view)

        mScanBtnCard = view.findViewById<CardView>(R.id.card_view_scan)
        mScanButton = view.findViewById<ImageButton>(R.id.btn_go_scan)
        // Dark themes swap in a white icon so the button stays visible.
        if (!MAgentApp.isThemeLight) {
            mScanButton.setImageResource(R.drawable.ic_barcode_white)
        }
        mScanButton.setOnClickListener {
            // mScanner may be null, and then a tap does nothing.
            mScanner?.onScan()
        }
        mScanButton.setOnLongClickListener {
            // A long press lets the user type a code, which takes the same onScannerData path as a
            // scan, with a null type.
            appCompatActivity.editBoxOkCancel("Zadejte kód ručně") { onScannerData(it, null) }
            true
        }

        mVoiceBtnCard = view.findViewById<CardView>(R.id.card_view_voice)
        mVoiceButton = view.findViewById<ImageButton>(R.id.btn_go_voice)
        if (!MAgentApp.isThemeLight) {
            mVoiceButton.setImageResource(R.drawable.ic_mic_white_32dp)
        }
        mVoiceButton.setOnClickListener {
            // A short press passes every recognized phrase to mData for a full-text search.
            recognizeVoice(appCompatActivity, "Řekněte co chcete najít...fulltextově\n(dlouhým stiskem od začátku slova)") {
                mData.onVoiceRecognize(it)
            }
        }
        mVoiceButton.setOnLongClickListener {
            recognizeVoice(appCompatActivity, "Řekněte co chcete najít...od začátku slova") {
                // An empty result is ignored, and only the first phrase gets the prefix.
                if (it.size > 0) {
                    // leading space makes the search match from the start of a word
                    it[0] = " " + it[0]
                    mData.onVoiceRecognize(it)
                }
            }
            true
        }
        // Margins and the filter panel are applied here and again in onResume, so a change made in
        // the settings screen appears on return.
        updateButtonMargins()
        setFilterPanelVisibility()
        super.onViewCreated(view, savedInstanceState)
    }

    override
    fun updateToolbar() {
        // The totals arrive in a callback; the title and subtitle are set there, and only then
        // does updateToolbarInternal show them.
        val ifcOrder = mData.ifcOrder
        ifcOrder.getTotals(this) { t ->
            if (mRecyclerView.width > 700) {
                mTitle = ifcOrder.getTitle()
                val eDisplayPriceFormat = Opts.enumDisplayPriceFormat
                // On views wider than 700 pixels the subtitle lists pieces, the weight with 3
                // decimals when it is above zero, the base for BASE or ALL, the total with VAT for
                // ALL or WVAT, and then the currency. Example: format BASE gives pieces, weight
                // and base but no total.
                mSubTitle = StringBuilder64().plus("Položek:" + Str.fmtDoubleUI(t.orderPcs) + (if (t.totalWeight > 0.0) "/" + Str.fmtDoubleUIn(t.totalWeight, 3) + "kg" else "") + ' ').
                    plus(eDisplayPriceFormat isAnyOf arrayOf(Opts.eDisplayPriceFormat.BASE, Opts.eDisplayPriceFormat.ALL), { "Základ:" + Str.fmtDoubleUI(t.baseVoVat) + ' ' }).
                    plus(eDisplayPriceFormat isAnyOf arrayOf(Opts.eDisplayPriceFormat.ALL, Opts.eDisplayPriceFormat.WVAT), { "Celkem:" + Str.fmtDoubleUI(t.totalWithVat) + ' ' }).
                    plus(ifcOrder.getCurrencyLocalized()).
                    toString()
            } else {
                mTitle = ifcOrder.getTitle()
                // Narrow views show only the currency with the base and the total with VAT.
                mSubTitle = ifcOrder.getCurrencyLocalized() + ':' + Str.fmtDoubleUI(t.baseVoVat) + " s DPH:" + Str.fmtDoubleUI(t.totalWithVat)
            }
            super.updateToolbarInternal()
        }
    }

    override
    fun updateUI(fReloadData: Boolean) {
        // The fragment-specific UI update runs before the base class update.
        updateUIImpl(mData)
        super.updateUI(fReloadData)
    }

    /**
     * The two group rows are updated only while the panel is shown; when it is gone they keep
     * their old visibility, which cannot be seen inside a hidden parent.
     */
    fun setFilterPanelVisibility() {
        val showGroupSearchPanel = FragmentOrderEditSettings.showGroupSearchPanel
        val visibility = if (showGroupSearchPanel) View.VISIBLE else View.GONE
        mFilterPanel.visibility = visibility
        if (showGroupSearchPanel) {
            mFilterGroups13.visibility = if (FragmentOrderEditSettings.showFilterGroup13) View.VISIBLE else View.GONE
            mFilterGroups24.visibility = if (FragmentOrderEditSettings.showFilterGroup24) View.VISIBLE else View.GONE
        }
    }

    override
    /**
     * Options 54 and 36 are added only when the client exists and has a product listing or an
     * order proposal; option 35 is labelled by whether the order is a document.
     */
    fun createMenuItem(menu: Menu, cmd: Int) {
        when (cmd) {
            33 -> {
                menu.add(0, 33, 0, "Skladem").setCheckable(true)
            }
            34 -> {
                menu.add(0, 34, 0, "V ceníku").setCheckable(true)
            }
            35 -> {
                menu.add(0, 35, 0, if (mData.ifcOrder.isDocument) "Na dokladu" else "V košíku").setCheckable(true)
            }
            54 -> {
                if (mData.client?.hasProductListing == true) {
                    menu.add(0, cmd, 0, "V sortimentu").setCheckable(true)
                }
            }
            36 -> {
                if (mData.client?.hasOrderProposal == true) {
                    menu.add(0, cmd, 0, "V návrhu dokladu").setCheckable(true)
                }
            }
            103 -> {
                menu.add(0, cmd, 0, "Filtr dle skupin").setCheckable(true)
            }
            101 -> {
                menu.add(0, cmd, 0, "Obrázky").setCheckable(true)
            }
            else -> {
                mData.createMenuItem(this, menu, cmd)
            }
        }
    }

    override
    fun isActionEnabled(@IdRes  id: Int): Boolean =
        when (id) {
            // Option 54 is disabled while mData forces the product-listing filter, so the user
            // cannot switch that filter off.
            54 -> !mData.mfForceOnProductListing
            else -> super.isActionEnabled(id)
        }

    override
    fun onPrepareOptionsMenu(menu: Menu) {
        // mData prepares its own items first; the loop then sets each checkable item's checked
        // state from the matching flag.
        mData.onPrepareOptionsMenu(menu)
        for (i in 0..menu.size()-1) {
            val item = menu.getItem(i)
            when (item.itemId) {
                33 -> {
                    item.setChecked(mData.mfOnStock)
                }
                34 -> {
                    item.setChecked(mData.mfOnPriceList)
                }
                35 -> {
                    item.setChecked(mData.mfOnDocument)
                }
                36 -> {
                    item.setChecked(mData.mfOnOrderProposal)
                }
                54 -> {
                    item.setChecked(mData.mfOnProductListing)
                }
                101 -> {
                    item.setChecked(mData.mfShowPictures)
                }
                else -> {
                }
            }
        }
        super.onPrepareOptionsMenu(menu)
    }

    override
    fun onOptionsItemSelected(itemId: MenuItem): Boolean
    {
        // A local copy, so every branch works on the same QCOrderEdit instance.
        var mData = mData
        when (itemId.itemId) {
            33 -> {
                // The stock filter flips only when a stock object exists; otherwise a message
                // explains why and the flag stays as it was, although the list still reloads
                // below.
                if ((mData.stock != null) && (mData.stock?.exists == true)) {
                    mData.mfOnStock = !mData.mfOnStock
                    Cfg.putBoolean("on_stock", mData.mfOnStock)
                } else {
                    appCompatActivity.messageOk("Volba 'Skladem'", "Volbu nelze zapnout protože není dostupný primární sklad\nSklad je definován typem dokladu.")
                }
            }
            34 -> {
                // Same rule for the price-list filter: without an existing price list the flag is
                // left unchanged.
                if ((mData.priceList != null) && (mData.priceList?.exists == true)) {
                    mData.mfOnPriceList = !mData.mfOnPriceList
                    Cfg.putBoolean("on_price_list", mData.mfOnPriceList)
                } else {
                    appCompatActivity.messageOk("Volba 'V ceníku'", "Volbu nelze zapnout protože není dostupný ceník.\nCeník je definován typem dokladu, případně v hlavičce dokladu.")
                }
            }
            35 -> {
                mData.mfOnDocument = !mData.mfOnDocument
                Cfg.putBoolean("on_document", mData.mfOnDocument)
            }
            54 -> {
                mData.mfOnProductListing = !mData.mfOnProductListing
                Cfg.putBoolean("on_orderproposal", mData.mfOnOrderProposal)
            }
            36 -> {
                mData.mfOnOrderProposal = !mData.mfOnOrderProposal
                Cfg.putBoolean("on_orderproposal", mData.mfOnOrderProposal)
            }
            101 -> {
                // The pictures flag is not stored with Cfg, unlike the other toggles.
                mData.mfShowPictures = !mData.mfShowPictures
            }
            else -> return super.onOptionsItemSelected(itemId)
        }
        // Every handled item reloads the list and consumes the event; unknown items go to the base
        // class.
        reloadContent()
        return true
    }

    override
    fun onResume() {
        super.onResume()
        // Visibility is read from the settings on every resume, before the margins are computed,
        // because updateButtonMargins depends on it.
        mScanBtnCard.visibility = if (FragmentOrderEditSettings.showScannerButton) View.VISIBLE else View.GONE
        mVoiceBtnCard.visibility = if (FragmentOrderEditSettings.showVoiceSearchButton) View.VISIBLE else View.GONE
        updateButtonMargins()
        setFilterPanelVisibility()
    }

    override
    fun onPause() {
        super.onPause()
        // After each pause the order's replace() is called.
        mData.ifcOrder.replace()
    }

    override
    fun onChanged(value: MATaskState) {
        // When the cursor has no rows while the "on document" filter is on, the filter is switched
        // off and the list is queried again; a toast tells the user.
        if (mData.mCursorCnt <= 0) {
            if (mData.mfOnDocument) {
                mData.mfOnDocument = false
                reloadContent()
                Toast.makeText(appCompatActivity, "Vypínám volbu 'Na dokladu'", Toast.LENGTH_LONG).show()
            }
        }
        super.onChanged(value)
    }

    fun notifyUpdate(fReload: Boolean) {
        // postValue also works off the main thread; the toolbar is refreshed afterwards so the
        // totals follow the change.
        mData.mOrderModel.getDetailLiveData().postValue(fReload)
        updateToolbar()
    }

    override
    fun <VH : RecyclerView.ViewHolder> createViewHolder(layout: View): VH {
        // The cast is unchecked; every view holder this fragment creates is an
        // OrderEditSimpleViewHolder.
        return OrderEditSimpleViewHolder(layout) as VH
    }
                                                                                                                                               
    /**
     * Builds the dialog for one product row and also handles clicks on its packaging, price-level
     * and discount buttons. The popup choices stored in cvPackaging, daoPrice and idDiscount are
     * read when OK is pressed.
     */
    class DialogDetail(val appCompatActivity: AppCompatActivity, val fragmentOrderEdit: FragmentOrderEditSingleNew, val mData: QCOrderEdit, val mViewHolderData: OrderEditSingleData) : AlertDialog.Builder(appCompatActivity), View.OnClickListener {
        val mContainer: ViewGroup
        val detailIfc: OrderDetailInterface? = mViewHolderData.ifcDetail
        val product: DaoProduct = mViewHolderData.product
        val mEditPcs: EditText
        val mEditPrice: EditText
        val mBtnPackaging: Button
        /**
         * Stays null until a packaging is picked; handlerOk then leaves the detail's packaging
         * unchanged.
         */
        var cvPackaging: ContentValues? = null
        val mBtnPriceLevels: Button
        val mBtnDiscount: Button
        var daoPrice: DaoPrice? = null
        /**
         * Null until a discount is picked; OK then passes null to setDiscount and to the
         * minimum-price check.
         */
        var idDiscount: String? = null

        init {
            mContainer = appCompatActivity.layoutInflater.inflate(R.layout.detail_simple, null) as ViewGroup    
            mEditPcs = mContainer.findViewById<EditText>(R.id.editPcs)
            mEditPrice = mContainer.findViewById<EditText>(R.id.editPrice)
            mBtnPackaging = mContainer.findViewById<Button>(R.id.btnPackaging)
            mBtnPackaging.setOnClickListener(this)
            mBtnPriceLevels = mContainer.findViewById<Button>(R.id.btnPriceLevels)
            mBtnPriceLevels.setOnClickListener(this)
            mBtnDiscount = mContainer.findViewById<Button>(R.id.btnDiscount)
            mBtnDiscount.setOnClickListener(this)

            // Pieces can be edited only while the order is enabled and, for an existing detail,
            // while that detail allows it; a product not yet in the order needs only the first
            // condition.
            val fEnabled = mData.mfEnabled && (detailIfc == null || detailIfc.isEnabledPcsEdit)

            mBtnPackaging?.setEnabled(fEnabled)
            mEditPcs.setEnabled(fEnabled)
            if (fEnabled) {
                val type = mEditPcs.inputType
                // The signed flag is added when the order type allows negative pieces and removed
                // otherwise, including when orderType is null.
                mEditPcs.setInputType(if (mData.ifcOrder.orderType?.allowNegativePcs == true) type or InputType.TYPE_NUMBER_FLAG_SIGNED else type and InputType.TYPE_NUMBER_FLAG_SIGNED.inv())
            }
            setView(mContainer)
            setTitle(mViewHolderData.productName4View)
            if (detailIfc != null) {
                val valuePcs = detailIfc.mOrderPcs
                mEditPcs.setText(Str.fmtDoubleUI(valuePcs))
                if (!isnull(detailIfc.mActionPrice)) {
                    // When the row shows prices with VAT, the stored action price is converted to
                    // its with-VAT form for display; if the product has no VAT the field shows the
                    // result of formatting null.
                    val wvatPrice = if (mViewHolderData.mfPriceWVAT) mViewHolderData.product.vat?.convertPrice(detailIfc.mActionPrice, false, true) else detailIfc.mActionPrice
                    mEditPrice.setText(Str.fmtDoubleUI(wvatPrice))
                }
            }
            if (detailIfc == null) {
                mEditPcs.setText("   ")
            }
            // Focus and keyboard are requested 420 ms later through the shared handler, after the
            // dialog has time to appear.
            FragmentBase.handler.postDelayed({ appCompatActivity.setFocusWithKeyboard(mEditPcs) }, 420)
            // The detail's packaging wins over the product's default; the button is hidden only
            // when neither exists and the product lists no packagings.
            val packaging = detailIfc?.mPackaging ifnull product.mPackaging
            if (isnull(packaging) && (product.listOfPackaging.size <= 0)) {
                mBtnPackaging.visibility = View.GONE
            } else {
                mBtnPackaging.setText(packaging)
                mBtnPackaging.visibility = View.VISIBLE
            }
            // The list price is looked up for the detail's pieces, or for 1 piece when the product
            // is new in the order.
            val orderPcs = detailIfc?.mOrderPcs ifnull  1.0
            daoPrice = mData.priceList?.getPrice(product, packaging, orderPcs, false, null, null)
            // The unit price is converted to the row's VAT display form and shown as a hint while
            // the price field is empty.
            val price = ifnull(product.vat?.convertPrice(ifnull(daoPrice?.mPriceUnit), false, mViewHolderData.mfPriceWVAT))
            mEditPrice.hint = Utils.formatMoneyUI(Utils.formatMoneyUI(price))
            mBtnPriceLevels.setText(ifnull(mData.ifcOrder.priceList?.mName))
            // The discount label shows the detail's discount, otherwise the order's, otherwise
            // "(žádná)".
            mBtnDiscount.setText(ifnull(detailIfc?.discount?.mName, mData.ifcOrder.discount?.mName, "(žádná)"))
            setNeutralButton("Zrušit") { _, _ ->
            }
            // An empty price field gives a null price, so the minimum check falls back to the list
            // price while handlerOk receives null; a typed price is converted from the displayed
            // VAT form. Pieces come from Str.getDoubleNotNull.
            setPositiveButton("OK") { _, _ ->
                val sPrice = mEditPrice.text.toString()
                val price = if (!isnull(sPrice)) mViewHolderData.product.vat?.convertPrice(Utils.parseDouble(sPrice), mViewHolderData.mfPriceWVAT, false) else null
                checkMinPrice(price ifnull  daoPrice?.price, idDiscount) {
                    fragmentOrderEdit.handlerOk(this, Str.getDoubleNotNull(mEditPcs.text.toString()), cvPackaging, price, idDiscount)
                }
            }
        }

        /**
         * Without a minimum price the finalizer runs at once. Otherwise the chosen discount, if
         * its id resolves, is applied before comparing. Example: a discounted price of 90 against
         * a minimum of 95 shows a message and the finalizer does not run, so OK changes nothing.
         */
        fun checkMinPrice(price: Double, idDiscount: String?, finalizer : ()->Unit) : Boolean {
            val minPrice = mViewHolderData.vat?.convertPrice(mViewHolderData.product.mMinPrice, false, mViewHolderData.mfPriceWVAT)
            if (minPrice == null) {
                finalizer()
                return true
            }
            val discount = DaoDiscount.forIdDiscount(idDiscount)
            return (discount?.getPriceWithDiscount(price) ?: price).let {
                if (it < minPrice) {
                    appCompatActivity.messageOk("Kontrola minimální ceny", "Zadaná cena" + (if (discount != null) " po slevě ${discount.strPercent}" else "") + ": ${Utils.formatMoneyUI(it)}\nje nižší než\nMinimální cena: ${Utils.formatMoneyUI(minPrice)}")
                    false
                } else {
                    finalizer()
                    false
                }
            }
        }

        @SuppressLint("RestrictedApi")
        override
        /**
         * Menu item ids start at 1 and rise in list order, so item.itemId - 1 gives the list index
         * back. Example: the third packaging gets id 3 and maps to index 2.
         */
        fun onClick(v: View?) {
            val menu = PopupMenu(appCompatActivity, v)
            menu.menu.let {
                when (v?.id) {
                    R.id.btnPackaging -> {
                        val listOfPackaging = mViewHolderData.product.listOfPackaging
                        var id = 1
                        listOfPackaging.forEach { cv ->
                            val pcsPerUnit = cv.getAsDouble("PcsPerUnit")
                            it.add(1, id++, 0, "${cv.getAsString("Packaging")} (${Str.fmtDoubleUI(pcsPerUnit)})")
                        }
                        menu.setOnMenuItemClickListener { item ->
                            cvPackaging = listOfPackaging[item.itemId - 1]
                            mBtnPackaging.setText(item.title)
                            false
                        }
                        menu.show()
                    }
                    R.id.btnPriceLevels -> {
                        // Price levels are computed for the pieces typed so far and the picked
                        // packaging, so the list depends on the current input.
                        val listOfPrices = mViewHolderData.getListOfPricesFor(Utils.parseDouble(mEditPcs.text.toString()), cvPackaging?.getAsString("Packaging"), true)
                        var id = 1
                        listOfPrices.forEach { daoPrice ->
                            it.add(1, id++, 0, "${daoPrice.getAsString("Name")}: ${Utils.formatMoneyUI(daoPrice.getAsDouble(DaoPriceListDetail.priceUnit), daoPrice.getAsString("IDCurrency"))}")
                        }
                        menu.setOnMenuItemClickListener { item ->
                            daoPrice = listOfPrices[item.itemId - 1]
                            mEditPrice.setText(ifnull(daoPrice?.strPrice))
                            mBtnPriceLevels.setText(item.title)
                            false
                        }
                        menu.show()
                    }
                    R.id.btnDiscount -> {
                        var id = 1
                        val listOfDiscounts = mViewHolderData.listOfDiscounts
                        listOfDiscounts.forEach {
                            menu.menu.add(1, id++, 0, it.getAsString("Name"))
                        }
                        menu.setOnMenuItemClickListener {
                            val discount : DaoDiscount = listOfDiscounts[it.itemId - 1]
                            // The discount is identified by its IDPriceList column.
                            idDiscount = discount.getAsString("IDPriceList")
                            mBtnDiscount.setText(it.title)
                            false
                        }
                        menu.show()
                    }
                }
            }
        }
    }
                                                                               
    /**
     * An existing detail gets its pieces set through its own check, and a null detail in the
     * callback means the line was removed, so its tag and cached row data are dropped. A new
     * product goes through the order-level check, and the detail it returns is registered under
     * the row's hash before it is updated.
     */
    fun handlerOk(self: DialogDetail, pcs: Double, cvPackaging: ContentValues?, actionPrice: Double?, idDiscount: String?) {
        // Applies packaging (only if picked), action price and discount, then updateSum before
        // update, so the stored sum matches the new values. A row without a detail gets this one
        // attached, its price data is recomputed, and the visible rows are redrawn.
        fun handlerOkUpdateDetail(detail: OrderDetailInterface, fCreated: Boolean) {
            cvPackaging?.let(detail::setProductPackaging)
            detail.setActionPrice(actionPrice)
            detail.setDiscount(idDiscount)
            detail.updateSum()
            detail.update()

            self.mViewHolderData.apply {
                if (ifcDetail == null) {
                    ifcDetail = detail
                } else {
                    if (ifcDetail != detail) {
                        MAgentApp.nop()
                    }
                }
                initPrice(product.mIDProduct, product.mIDVAT)
            }
            self.fragmentOrderEdit.notifyVisibleItemsChanged()
        }

        if (self.detailIfc != null) {
            self.detailIfc.setProductPcsWithCheck(appCompatActivity, self.mViewHolderData.product, pcs, false, true) { detail, fCreated ->
                if (detail == null) {
                    mData.ifcOrder.removeDetailForTag(self.mViewHolderData.mSqlidHash)
                    self.mData.viewHolderDataCache.remove(self.mViewHolderData.mSqlidProduct)
                    self.fragmentOrderEdit.notifyVisibleItemsChanged()
                } else {
                    handlerOkUpdateDetail(detail, fCreated)
                }
            }
        } else {
            mData.ifcOrder.setProductPcsWithCheck(appCompatActivity, self.mViewHolderData.product, pcs) { detail, fCreated ->
                if (detail != null) {
                    mData.ifcOrder.registerDetailForTag(self.mViewHolderData.mSqlidHash, detail)
                    handlerOkUpdateDetail(detail, fCreated)
                }
            }
        }
    }

    inner
    class OrderEditSimpleViewHolder(layout: View) : RecyclerViewHolder(layout) {
        /**
         * Separator view whose display mData.manageGroupingSeparator decides on each bind.
         */
        var mGroupingSeparator = mLayout.findViewById<TextView>(R.id.separator)
        internal lateinit
        var mViewHolderData: OrderEditSingleData          
        /**
         * Set to -1 until the holder is first bound to a cursor row.
         */
        var mSqlidProduct = -1L             
        val mTextProductName = layout.findViewById<TextView>(R.id.productName)
        var mTextPcs = layout.findViewById<TextView>(R.id.textPcs)
        val mTextEtc = layout.findViewById<TextView>(R.id.textEtc)
        val mTextPrice = layout.findViewById<TextView>(R.id.price)
        val mTextOnStock = layout.findViewById<TextView>(R.id.onStock)

        override
        fun bindTo(cursor: Cursor) {
            super.bindTo(cursor)
            // The !! throws if the column holds null.
            mSqlidProduct = cursor.getLong("sqlid_product")!!
            mData.manageGroupingSeparator(mGroupingSeparator, cursor)
            // Data can arrive later through the callback; by then the holder may have been
            // recycled for another product, so only a result with a matching product id redraws
            // it.
            mViewHolderData = mData.getViewHolderData(mId, mSqlidProduct, cursor) { viewHolderData, _ ->
                if (mSqlidProduct == viewHolderData.mSqlidProduct) {
                    updateViewHolderUi(viewHolderData)
                }
            }
        }

        fun updateViewHolderUi(data: OrderEditSingleData) {
            val detail = data.ifcDetail
            mTextProductName.setText(data.productName4View)
            // Rows with an action price are drawn in a fixed blue; otherwise the detail's color is
            // tried first, then the product color read from the cursor row at this holder's
            // position, then black or white by theme.
            if (data.mfActionPrice) {
                mTextProductName.setTextColor(Color.parseColor("#FF0094FF"))                      
            } else {
                var fColored = detail?.setViewColor(mTextProductName) ?: false
                if (!fColored) {
                    val cursor = mData.mCursor
                    if ((cursor != null) && cursor.moveToPosition(mPosition)) {
                        fColored = DaoProduct.setViewColor(mTextProductName, mLayout, cursor, false)
                    }
                }
                if (!fColored) {
                    mTextProductName.setTextColor(if (MAgentApp.isThemeLight) Color.BLACK else Color.WHITE)
                }
            }
            mTextPcs.setText(data.orderPcs)
            mTextEtc.setText(data.mStrEtc)
            mTextPrice.setText(data.mStrPrice)
            mTextOnStock.setText(data.mStrOnStock)
        }

        override
        fun onClick(view: View) {
            // Opens the detail dialog with the data last bound to this holder.
            DialogDetail(appCompatActivity, this@FragmentOrderEditSingleNew, mData, mViewHolderData).create().show()
        }

    }                                         

    override
    fun onScannerData(ean : String, type : String?) {
        // A negative position means the code matched no row. The row id is read from "_id", or
        // from "sqlite_rowid" when the cursor has no "_id" column, and the dialog opens once the
        // row data arrives in the callback.
        val pos = handleOnScannerDataForProduct(this, ean, "sqlid_product")
        val cursor = mData.mCursor
        if ((pos >= 0) && (cursor != null) && cursor.moveToPosition(pos)) {
            val id = cursor.getLongOrThrow(if (cursor.getColumnIndex("_id") < 0) "sqlite_rowid" else "_id")
            mData.getViewHolderData(id, cursor.getLong("sqlid_product")!!, cursor, true) { data, _ ->
                DialogDetail(appCompatActivity, this, mData, data).create().show()
            }
        }
    }
}
