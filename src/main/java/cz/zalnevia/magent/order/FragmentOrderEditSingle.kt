/*
 * Shows the products available for one order as a scrolling list, one row per product, and lets
 * the user open a detail dialog for a row by tapping it or by scanning or typing its barcode.
 * Flags in FragmentOrderEditSettings decide which menu filters are checked, whether the group
 * filter panel and the scan and voice buttons appear, and what the list holds. Each toggle reloads
 * the list. After an item is added or changed, notifyUpdate marks the cached row data for that
 * product invalid and then refreshes one row, all visible rows, or the whole list. It also
 * recomputes the toolbar totals from tblOrderDetail. RecyclerView layout is suppressed for short
 * windows, which are extended while rows keep updating, so a burst of changes is laid out once.
 */
package cz.zalnevia.magent.order

import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import cz.zalnevia.magent.R
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.extensions.StringBuilder64
import cz.zalnevia.magent.extensions.editBoxOkCancel
import cz.zalnevia.magent.extensions.error
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.plus
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.getLongOrThrow
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isAnyOf
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.product.InterfaceProductSelect
import cz.zalnevia.magent.product.handleOnScannerDataForProduct
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.voice.recognizeVoice

/**
 * Rows are built from the order_edit_single layout. mData is the query object shared by the
 * fragment and every view holder; it owns the cursor, the order and the per-row data cache.
 */
open class FragmentOrderEditSingle : FragmentRecyclerView<QCOrderEdit>(R.layout.fragment_product_select), InterfaceProductSelect<QCOrderEdit> {

    /**
     * These values are passed to the callback given to OrderEditSingleData.initialize. In bindTo
     * only DataReady redraws the row; the other values are accepted and ignored.
     */
    enum class eFinalizerAction { ViewHolderStillBounded, BitmapReady, DataReady }

    override var mfItemClick = true
    override var mRowLayoutRes = R.layout.order_edit_single
    override var mDataClass = QCOrderEdit::class.java
    val mfPriceWVAT = Opts.displayPriceFormatIsWVAT
    override var mTitle: String? = "Vyberte zboží"
    override var mfAddDividerItemDecorator = true
    override var mPersistentKey: String? = "order_edit_position"
    override var meEditMode = FragmentData.eEditMode.NEVER
    override var mCommands: IntArray? = intArrayOf(MAgentApp.CMD_SEARCH, MAgentApp.CMD_VOICE_SEARCH, MAgentApp.CMD_ONSTOCK, MAgentApp.CMD_ONPRICELIST, MAgentApp.CMD_ONDOCUMENT, MAgentApp.CMD_ONPRODUCTLISTING, MAgentApp.CMD_ONORDERPROPOSAL, FragmentOrderEditStandard.CMD_SHOW_PICTURES)
    override var mCommandsOrder: Map<Int, Int>? = mapOf(MAgentApp.CMD_SETTINGS to 999)

    /**
     * Registers the barcode scanner and a Settings command that opens FragmentOrderEditSettings in
     * the host activity. Changes made there are picked up again in onResume.
     */
    init {
        useBarcodeScanner()
        commands(Command(MAgentApp.CMD_SETTINGS, "Nastavení...", action = { _, _ ->
            ActivityFragmentHost.startActivity(appCompatActivity, FragmentOrderEditSettings::class.java)
            true
        }))
    }

    lateinit var mFilterPanel: TableLayout
    lateinit var mFilterGroups13: TableRow
    lateinit var mFilterGroups24: TableRow

    override lateinit var mGroup1Button: Button
    override lateinit var mGroup2Button: Button
    override lateinit var mGroup3Button: Button
    override lateinit var mGroup4Button: Button

    lateinit var mScanBtnCard: CardView
    lateinit var mScanButton: ImageButton

    lateinit var mVoiceBtnCard: CardView
    lateinit var mVoiceButton: ImageButton

    /**
     * When both button cards are visible, the scan card gets a bottom margin of zero. Otherwise it
     * copies the voice card's bottom margin, or 0 if that card has no margin params. Call this
     * after any visibility change, as onViewCreated and onResume do.
     */
    fun updateButtonMargins() {
        // jsou-li viditelna obe tlacitka, skenovaci nema spodni okraj
        (mScanBtnCard.layoutParams as ViewGroup.MarginLayoutParams).also { lp ->
            lp.bottomMargin = if (mVoiceBtnCard.visibility == View.VISIBLE && mScanBtnCard.visibility == View.VISIBLE)
                0 else (mVoiceBtnCard.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin
            ?: 0
            // Assigning layoutParams again is what makes the new margin take effect, because
            // View.setLayoutParams requests a new layout.
            mScanBtnCard.layoutParams = lp
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Gives the insetsSpace view the height of the bottom system bar inset so the end of the
        // list is not covered by the navigation bar. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            val insetsBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom

            // Apply bottom insets directly to our empty space view
            view.findViewById<View>(R.id.insetsSpace).layoutParams = view.findViewById<View>(R.id.insetsSpace).layoutParams.apply {
                height = insetsBottom  // Set height to system navigation bar height
            }

            insets // Return insets to continue propagation
        }

        // These lateinit panel views must be assigned before setFilterPanelVisibility runs near
        // the end of this method.
        mFilterPanel = view.findViewById(R.id.filter_panel)
        mFilterGroups13 = view.findViewById(R.id.filter_panel_row1)
        mFilterGroups24 = view.findViewById(R.id.filter_panel_row2)
        onViewCreatedImpl(view)

        // scan button
        mScanBtnCard = view.findViewById(R.id.card_view_scan)
        mScanButton = view.findViewById(R.id.btn_go_scan)
        if (!MAgentApp.isThemeLight) {
            mScanButton.setImageResource(R.drawable.ic_barcode_white)
        }
        // If mScanner is null, the tap does nothing.
        mScanButton.setOnClickListener { mScanner?.onScan() }
        mScanButton.setOnLongClickListener {
            // A long press lets the user type the code by hand. The text goes through the same
            // onScannerData path as a scanned code, with type null.
            appCompatActivity.editBoxOkCancel("Zadejte kód ručně") { ean ->
                onScannerData(ean, null)
            }
            true
        }

        // voice button
        mVoiceBtnCard = view.findViewById(R.id.card_view_voice)
        mVoiceButton = view.findViewById(R.id.btn_go_voice)
        if (!MAgentApp.isThemeLight) {
            mVoiceButton.setImageResource(R.drawable.ic_mic_white_32dp)
        }
        mVoiceButton.setOnClickListener {
            // A tap passes the recognized phrases to mData.onVoiceRecognize unchanged.
            appCompatActivity.recognizeVoice("Řekněte co chcete najít...fulltextově\n(dlouhým stiskem od začátku slova)") { results ->
                mData.onVoiceRecognize(results)
            }
        }
        mVoiceButton.setOnLongClickListener {
            appCompatActivity.recognizeVoice("Řekněte co chcete najít...od začátku slova") { results ->
                if (results.size > 0) {
                    results[0].let {
                        results[0] = " $it"
                    }
                    mData.onVoiceRecognize(results)
                }
            }
            true
        }
        // Margins and panel visibility are set before super.onViewCreated, after all lateinit
        // views have been assigned.
        updateButtonMargins()
        setFilterPanelVisibility()

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Adds up quantity, base and VAT over the tblOrderDetail rows that match the order's IDOrder
     * and IDClient, then writes the order title and a totals subtitle.
     */
    override fun updateToolbar() {
        val order = mData.ifcOrder as DaoOrder
        val array = EntityQuery.from("tblOrderDetail")
                .where(EntityQuery.builder("IDOrder").and("IDClient"), order.mIDOrder, order.mIDClient)
                .selectDoubleArrays("sum(OrderPcs)", "sum(BaseVoVAT)", "sum(TotalVAT)")
        // The title and subtitle change only when the query returns exactly one row of three
        // values. updateToolbarInternal runs in every case.
        if (array.size == 1 && array[0].size == 3) {
            val (sum, sumbase, sumvat) = array[0]
            // When the list is wider than 700 px, the subtitle follows the price format: BASE
            // shows the base, WVAT shows the total, and ALL shows both. For example, a base of 100
            // and VAT of 21 gives a total of 121. A narrow list always shows currency, base and
            // total.
            if (mRecyclerView.width > 700) {
                val priceFormat = Opts.enumDisplayPriceFormat
                mTitle = order.title
                mSubTitle = StringBuilder64().apply {
                    plus("Položek:${Str.fmtDoubleUI(sum)} ")
                    if (priceFormat.isAnyOf(Opts.eDisplayPriceFormat.BASE, Opts.eDisplayPriceFormat.ALL)) {
                        plus("Základ:${Str.fmtDoubleUI(sumbase)} ")
                    }
                    if (priceFormat.isAnyOf(Opts.eDisplayPriceFormat.ALL, Opts.eDisplayPriceFormat.WVAT)) {
                        plus("Celkem:${Str.fmtDoubleUI(sumbase!! + sumvat!!)} ")
                    }
                    plus(order.currencyLocalized)
                }.toString()
            } else {
                mTitle = order.title
                mSubTitle = order.currencyLocalized + ":" + Str.fmtDoubleUI(sumbase) + " s DPH:" + Str.fmtDoubleUI(sumbase!! + sumvat!!)
            }
        }
        updateToolbarInternal()
    }

    /**
     * Runs mData's own UI update first, then the base class update.
     */
    override fun updateUI(enabled: Boolean) {
        updateUIImpl(mData)
        super.updateUI(enabled)
    }

    /**
     * Shows the panel only when showGroupSearchPanel is set. The two row flags are applied only
     * while the panel is shown, so hidden rows keep their previous state.
     */
    fun setFilterPanelVisibility() {
        val visibility = if (FragmentOrderEditSettings.showGroupSearchPanel) true else false
        mFilterPanel.visibility = if (visibility) View.VISIBLE else View.GONE
        if (visibility) {
            mFilterGroups13.visibility = if (FragmentOrderEditSettings.showFilterGroup13 == true) View.VISIBLE else View.GONE
            mFilterGroups24.visibility = if (FragmentOrderEditSettings.showFilterGroup24 == true) View.VISIBLE else View.GONE
        }
    }

    /**
     * Optional filter items are added only when the client or order supports them; for example,
     * the stock item appears only if the order has a stock. Ids not handled here go to
     * mData.createMenuItem. Items are added checkable, and their check marks are set in
     * onPrepareOptionsMenu.
     */
    override fun createMenuItem(menu: Menu, id: Int) {
        when (id) {
            MAgentApp.CMD_ONPRODUCTLISTING -> {
                if (mData.client?.hasProductListing == true) menu.add(0, id, 0, "Sortiment").setCheckable(true)
            }
            FragmentOrderEditStandard.CMD_SHOW_PICTURES -> {
                menu.add(0, id, 0, "Obrázky").setCheckable(true)
            }
            FragmentOrderEditStandard.CMD_SHOW_FILTER_PANEL -> {
                menu.add(0, id, 0, "Filtr dle skupin").setCheckable(true)
            }
            MAgentApp.CMD_ONSTOCK -> // bez skladu nema volba smysl
                if (mData.ifcOrder.stock != null) menu.add(0, id, 0, "Skladem").setCheckable(true)
            MAgentApp.CMD_ONPRICELIST -> // bez ceniku nema volba smysl
                if (mData.ifcOrder.priceList != null) menu.add(0, id, 0, "V ceníku").setCheckable(true)
            MAgentApp.CMD_ONDOCUMENT ->
                menu.add(0, id, 0, if (mData.ifcOrder.isDocument) "Na dokladu" else "V košíku").setCheckable(true)
            MAgentApp.CMD_ONORDERPROPOSAL ->
                if (mData.client?.hasOrderProposal == true) menu.add(0, id, 0, "Návrh dokladu").setCheckable(true)
            else -> mData.createMenuItem(this, menu, id)
        }
    }

    /**
     * The product listing command is disabled when there is no client or when the client forces
     * product listing.
     */
    override fun isActionEnabled(actionId: Int): Boolean = when (actionId) {
        MAgentApp.CMD_ONPRODUCTLISTING -> mData.client?.let { !it.hasForcedProductListing } ?: false
        else -> super.isActionEnabled(actionId)
    }

    /**
     * mData prepares the menu first. Then every filter item's check mark is reset from the
     * settings flags, so the marks stay right each time the menu is shown.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        mData.onPrepareOptionsMenu(menu)
        for (i in 0 until menu.size()) menu.getItem(i).also {
            when (it.itemId) {
                FragmentOrderEditStandard.CMD_SHOW_PICTURES -> it.isChecked = FragmentOrderEditSettings.showPictures
                FragmentOrderEditStandard.CMD_SHOW_FILTER_PANEL -> it.isChecked = FragmentOrderEditSettings.showGroupSearchPanel
                MAgentApp.CMD_ONSTOCK -> it.isChecked = FragmentOrderEditSettings.showOnStock
                MAgentApp.CMD_ONPRICELIST -> it.isChecked = FragmentOrderEditSettings.showOnPriceList
                MAgentApp.CMD_ONDOCUMENT -> it.isChecked = FragmentOrderEditSettings.showOnDocument
                MAgentApp.CMD_ONORDERPROPOSAL -> it.isChecked = FragmentOrderEditSettings.showOnOrderProposal
                MAgentApp.CMD_ONPRODUCTLISTING -> it.isChecked = FragmentOrderEditSettings.showOnProductListing
            }
        }
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Each item handled here flips its settings flag and ends in reloadContent(null) and true.
     * Unhandled items go to super with no reload.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MAgentApp.CMD_ONPRODUCTLISTING -> FragmentOrderEditSettings.showOnProductListing = !FragmentOrderEditSettings.showOnProductListing
            FragmentOrderEditStandard.CMD_SHOW_PICTURES -> FragmentOrderEditSettings.showPictures = !FragmentOrderEditSettings.showPictures
            FragmentOrderEditStandard.CMD_SHOW_FILTER_PANEL -> {
                FragmentOrderEditSettings.showGroupSearchPanel = !FragmentOrderEditSettings.showGroupSearchPanel
                setFilterPanelVisibility()
            }
            // The stock flag can be flipped only when a stock exists, and this check applies even
            // when turning the flag off. Otherwise a message is shown and the list is still
            // reloaded.
            MAgentApp.CMD_ONSTOCK -> mData.stock.let { stock ->
                if (stock != null && true == stock.exists) FragmentOrderEditSettings.showOnStock = !FragmentOrderEditSettings.showOnStock
                else {
                    appCompatActivity.messageOk("Volba 'Skladem'", "Volbu nelze zapnout protože není dostupný primární sklad\nSklad je definován typem dokladu.")
                }
            }
            // The price list flag follows the same rule as stock: it flips only when a price list
            // exists.
            MAgentApp.CMD_ONPRICELIST -> mData.priceList.let { priceList ->
                if (priceList != null && true == priceList.exists) FragmentOrderEditSettings.showOnPriceList = !FragmentOrderEditSettings.showOnPriceList
                else {
                    appCompatActivity.messageOk("Volba 'V ceníku'", "Volbu nelze zapnout protože není dostupný ceník.\nCeník je definován typem dokladu, případně v hlavičce dokladu.")
                }
            }
            MAgentApp.CMD_ONDOCUMENT ->
                FragmentOrderEditSettings.showOnDocument = !FragmentOrderEditSettings.showOnDocument
            MAgentApp.CMD_ONORDERPROPOSAL ->
                FragmentOrderEditSettings.showOnOrderProposal = !FragmentOrderEditSettings.showOnOrderProposal
            else -> return super.onOptionsItemSelected(item)
        }
        reloadContent(null)
        return true
    }

    /**
     * Settings may have changed while the Settings screen was open. Button visibility is therefore
     * re-read before the margins are fixed, and the row data cache is invalidated so rows rebuild
     * with the current flags.
     */
    override fun onResume() {
        super.onResume()
        mScanBtnCard.visibility = if (FragmentOrderEditSettings.showScannerButton == true) View.VISIBLE else View.GONE
        mVoiceBtnCard.visibility = if (FragmentOrderEditSettings.showVoiceSearchButton == true) View.VISIBLE else View.GONE
        updateButtonMargins()
        setFilterPanelVisibility()
        mData.invalidateViewHolderDataCache()
    }

    override fun onPause() {
        super.onPause()
        // Calls replace() on the order each time the fragment pauses.
        mData.ifcOrder.replace()
    }

    /**
     * When the task state changes and the cursor is empty while the on-document filter is on, that
     * filter is turned off and the list is reloaded, with a toast to explain. An empty result
     * under that filter therefore falls back to the wider list.
     */
    override fun onChanged(value: MATaskState) {
        if (mData.mCursorCnt <= 0 && FragmentOrderEditSettings.showOnDocument) {
            FragmentOrderEditSettings.showOnDocument = false
            reloadContent(null)
            Toast.makeText(appCompatActivity, "Vypínám volbu 'Na dokladu'", Toast.LENGTH_LONG).show()
        }
        super.onChanged(value)
    }

    // optimalizace - neprekresluji pokud se meni vice polozek najednou
    var mDeferLayoutUntil = 0L

    /**
     * Moves the deadline to now plus msecs, suppresses layout through the handler if it is not
     * already suppressed, and schedules a re-enable check 0x25 ms after the deadline. For example,
     * notifyUpdate's 0x49 (73 ms) sets the deadline to now+73 and checks at now+110.
     */
    fun supressLayoutFor(msecs: Long) {
        mDeferLayoutUntil = System.currentTimeMillis() + msecs
        if (!mRecyclerView.isLayoutSuppressed) handler.post { mRecyclerView.suppressLayout(true) }
        handler.postDelayed({ reEnableLayout() }, msecs + 0x25)
    }

    /**
     * Does nothing unless layout is suppressed. A positive after resets the deadline to now+after.
     * If the deadline has passed, layout is restored on the handler; otherwise the check is
     * scheduled again for the remaining time plus 0x25 ms. Because every call can push the
     * deadline, suppression lasts while updates keep arriving.
     */
    fun reEnableLayout(after: Long = 0) {
        if (!mRecyclerView.isLayoutSuppressed) return
        val now = System.currentTimeMillis()
        if (after > 0) mDeferLayoutUntil = now + after
        if (now >= mDeferLayoutUntil) {
            handler.post {
                // Suppression is checked again inside the posted runnable, because another call
                // may have restored layout between posting and running.
                if (mRecyclerView.isLayoutSuppressed) {
                    mDeferLayoutUntil = now
                    mRecyclerView.suppressLayout(false)
                }
            }
        } else {
            handler.postDelayed({ reEnableLayout() }, mDeferLayoutUntil - now + 0x25)
        }
    }

    /**
     * Starts a short layout suppression before deciding anything, so an early return for Failed or
     * NotChanged still leaves it to the scheduled re-enable.
     */
    fun notifyUpdate(addMode: OrderInterface.AddMode, result: OrderInterface.EAddResult, detail: OrderDetailInterface?) {
        supressLayoutFor(0x49L)
        var fReload: Boolean
        when (result) {
            OrderInterface.EAddResult.Failed, OrderInterface.EAddResult.NotChanged -> return
            OrderInterface.EAddResult.Reload -> fReload = true
            // When the add mode does not ask for a reload, the cache entries whose key.lo equals
            // the product's sqlid are marked invalid. One match refreshes that adapter position
            // with this fragment as payload. Several matches refresh all visible rows. No match
            // leaves only the cache invalidation.
            OrderInterface.EAddResult.Changed -> {
                fReload = addMode.mfReloadView
                if (!fReload) {
                    var cnt = 0
                    var viewHolderPosition = 0
                    detail?.product?.mSqlid.takeIf { !isnull(it) }?.let { id ->
                        mData.mViewHolderDataCache.forEach { (key, data) ->
                            if (id == key.lo) {
                                data.mfInvalid = true
                                viewHolderPosition = data.mViewHolderPosition
                                cnt++
                            }
                        }
                    }
                    mData.invalidateViewHolderDataCache()
                    when {
                        cnt == 1 -> mAdapter.notifyItemChanged(viewHolderPosition, this)
                        cnt > 0 -> notifyVisibleItemsChanged(this)
                    }
                }
            }
        }
        // A reload clears the whole row cache. After the reload it reselects the changed detail by
        // its id in column "sqlidDetail" and refreshes the visible rows.
        if (fReload) {
            mData.mViewHolderDataCache.clear()
            reloadContent {
                detail?.let {
                    setSelectionById(it.mSqlid, "sqlidDetail")
                    notifyVisibleItemsChanged()
                }
            }
        }
        // Posts whether a full reload happened, so Changed without reload posts false. The toolbar
        // totals are then recomputed.
        mData.mOrderModel.detailLiveData.postValue(fReload)
        updateToolbar()
    }

/*
 *   ViewHolder
 */

    inner class OrderEditSingleViewHolder(view: View) : FragmentRecyclerView<QCOrderEdit>.RecyclerViewHolder(view) {

        var mGroupingSeparator: TextView = mLayout.findViewById(R.id.separator)
        val mTextProductName: TextView = view.findViewById(R.id.productName)
        var mTextPcs: TextView = view.findViewById(R.id.textPcs)
        val mTextEtc: TextView = view.findViewById(R.id.textEtc)
        val mTextBatch: TextView = view.findViewById(R.id.textBatch)
        val mTextPrice: TextView = view.findViewById(R.id.price)
        val mTextOnStock: TextView = view.findViewById(R.id.onStock)
        /**
         * Assigned on every bind; onClick hands it to the detail dialog.
         */
        internal lateinit var mViewHolderData: OrderEditSingleData
        var mSqlidProduct = -1L

        /**
         * getViewHolderSingleData returns the product sqlid, the detail sqlid and the cached data
         * object for this row id. initialize may report back later, so the callback first checks
         * that this holder still shows the same mId and returns false if it has been rebound.
         */
        override fun bindTo(cursor: Cursor) {
            super.bindTo(cursor)
            mData.manageGroupingSeparator(mGroupingSeparator, cursor)
            mData.getViewHolderSingleData(mId, cursor).also { (sqlidProduct, sqlidDetail, data) ->
                mSqlidProduct = sqlidProduct
                mViewHolderData = data
                mViewHolderData.initialize(sqlidProduct, sqlidDetail, cursor, mData) { viewHolderData, action ->
                    when {
                        mId != viewHolderData.mId -> false // ViewHolder jiz nereprezentuje predanou polozku
                        else -> {
                            when (action) {
                                eFinalizerAction.DataReady -> updateViewHolderUi(viewHolderData)
                                else -> {}
                            }
                            true
                        }
                    }
                }
            }
        }

        /**
         * The name color is chosen in order: the data's own mProductColor, then the detail's
         * color, then the product color read from the cursor row at mPosition, then black or white
         * by theme.
         */
        fun updateViewHolderUi(viewHolderData: OrderEditSingleData) {
            val detail = viewHolderData.ifcDetail
            mTextProductName.text = viewHolderData.productName4View
            if (viewHolderData.mProductColor != Color.TRANSPARENT) {
                mTextProductName.setTextColor(viewHolderData.mProductColor)
            } else {
                var fHasColor = detail?.setViewColor(mTextProductName)
                if (fHasColor != true) {
                    val cnt = mAdapter.itemCount
                    // This moves the shared mData.mCursor to mPosition. If moveToPosition returns
                    // false, the cursor step is skipped.
                    mData.mCursor?.takeIf { mPosition in 0..cnt && it.moveToPosition(mPosition) }?.let {
                        fHasColor = DaoProduct.setViewColor(mTextProductName, mLayout, it, false)
                    }
                }
                if (fHasColor != true) {
                    mTextProductName.setTextColor(if (MAgentApp.isThemeLight) Color.BLACK else Color.WHITE)
                }
            }
            // Quantity is followed by the packaging; ifnull is applied to the packaging for a
            // detail that is null or has no packaging.
            mTextPcs.text = viewHolderData.orderPcs.toString() + " " + ifnull(detail?.mPackaging)
            setAndShow(mTextBatch, viewHolderData.mStrBatch)
            setAndShow(mTextEtc, viewHolderData.mStrEtc)
            mTextPrice.text = viewHolderData.mStrPrice
            setAndShow(mTextOnStock, viewHolderData.mStrOnStock)
            // Each redrawn row pushes the layout deadline 0x25 ms ahead, so rows that finish in a
            // burst share one layout pass.
            reEnableLayout(0x25L)
        }

        /**
         * An empty string hides the view with GONE so it takes no space; any other text shows it.
         */
        fun setAndShow(view: TextView, str: String) {
            view.visibility = if (str.length > 0) View.VISIBLE else View.GONE
            view.text = str
        }

        /**
         * Opens the detail dialog for this row and selects it. Any exception is reported through
         * appCompatActivity.error.
         */
        override fun onClick(view: View) {
            try {
                DialogDetail(appCompatActivity, this@FragmentOrderEditSingle, mData, mViewHolderData).create().show()
                setSelectionByPosition(mPosition)
            } catch (e: Exception) {
                appCompatActivity.error(e)
            }
        }
    }

    /**
     * An unchecked cast to VH; every holder this fragment creates is an OrderEditSingleViewHolder.
     */
    override fun <VH : RecyclerView.ViewHolder> createViewHolder(v: View): VH {
        return OrderEditSingleViewHolder(v) as VH
    }

    /**
     * handleOnScannerDataForProduct finds the scanned product using column "sqlid_product" and
     * returns its list position. Only when the order is editable, barcodeIncrementPcs is on and
     * the position is at least 0 is that row's data built from the cursor and the detail dialog
     * opened from the initialize callback. That callback ignores the action value.
     */
    override fun onScannerData(ean: String, type: String?) {
        handleOnScannerDataForProduct(ean, "sqlid_product").let { (_, position) ->
            position.toInt().let {
                if (true == mData.ifcOrder.isEditable && FragmentOrderEditSettings.barcodeIncrementPcs) {
                    mData.mCursor?.let { cursor ->
                        if (it >= 0 && cursor.moveToPosition(it)) {
                            with(cursor) {
                                // The row id is read from "_id", or from "sqlite_rowid" when the
                                // cursor has no "_id" column.
                                mData.getViewHolderSingleData(getLongOrThrow(if (getColumnIndex("_id") < 0) "sqlite_rowid" else "_id"), this).also { (sqlidProduct, sqlidDetail, data) ->
                                    data.initialize(sqlidProduct, sqlidDetail, this, mData) { viewHolderData, _ ->
                                        DialogDetail(appCompatActivity, this@FragmentOrderEditSingle, mData, viewHolderData).create().show()
                                        true
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
