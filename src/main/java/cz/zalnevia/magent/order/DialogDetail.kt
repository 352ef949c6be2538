/*
 * Builds and runs an edit dialog for one order line: pieces, price, packaging, price level,
 * discount and batch. Init inflates the layout and fills it from the existing line or, for a new
 * line, from the price list. Button clicks open popup menus whose picks are kept in the class
 * fields. OK and New both call addProduct, which runs the minimum-price check and then the order's
 * add handler. Its callback writes the kept picks into the line through updateDetail. Any edit of
 * the price field drops a picked price level, so a typed price replaces it.
 */
package cz.zalnevia.magent.order

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.extensions.setFocusWithKeyboard
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.price.DaoPrice
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.stock.DaoStockItem

/**
 * Acts as its own dialog builder, click listener for the buttons and text watcher for the price
 * field. Callers create it and show it like any AlertDialog.Builder.
 */
class DialogDetail(
    val appCompatActivity: AppCompatActivity,
    val fragmentOrderEdit: FragmentOrderEditSingle,
    val mData: QCOrderEdit,
    val mViewHolderData: OrderEditSingleData
) : AlertDialog.Builder(appCompatActivity),
    View.OnClickListener,
    TextWatcher {
    /*region Class local vars*/

    var mProductPackaging: DaoProduct.ProductPackaging? = null
    /**
     * Price level picked in the menu. It is null until one is picked, and afterTextChanged sets it
     * back to null on every price edit.
     */
    var mDaoPrice: DaoPrice? = null
    /**
     * Batch picked in the batch dialog. Only the stock item itself is passed on; the Double is not
     * read here.
     */
    var mStockItem: Pair<DaoStockItem, Double>? = null
    /**
     * The first value is the discount ID. The second is true only after a pick in the discount
     * menu, so the line's existing discount feeds the minimum-price check but is not written back
     * unless the user changes it.
     */
    var mIdDiscount: Pair<String?, Boolean> = Pair(null, false)

    /*endregion*/

    /*region Initialization*/

    val mContainer: ViewGroup
    val mEditPcs: EditText
    val mEditPrice: EditText
    val mBtnPackaging: Button
    val mBtnPriceLevels: Button
    val mBtnDiscount: Button
    val mBtnBatch: Button
    val mTextBatch: TextView

    init {
        val ac = appCompatActivity
        val ifcDetail = mViewHolderData.ifcDetail

        mContainer = ac.layoutInflater.inflate(R.layout.detail_simple, null) as ViewGroup
        mEditPcs = mContainer.findViewById(R.id.editPcs)
        mEditPrice = mContainer.findViewById(R.id.editPrice)
        mEditPrice.addTextChangedListener(this)
        mBtnPackaging = mContainer.findViewById(R.id.btnPackaging)
        mBtnPackaging.setOnClickListener(this)
        mBtnPriceLevels = mContainer.findViewById(R.id.btnPriceLevels)
        mBtnPriceLevels.setOnClickListener(this)
        mBtnDiscount = mContainer.findViewById(R.id.btnDiscount)
        mBtnDiscount.setOnClickListener(this)
        mBtnBatch = mContainer.findViewById(R.id.btnBatch)
        mTextBatch = mContainer.findViewById(R.id.textViewBatch)
        // Pieces and packaging can be edited only when the order is enabled and the line is either
        // new or allows editing its pieces.
        val en = mData.mfEnabled && (ifcDetail == null || ifcDetail.isEnabledPcsEdit)

        // Batch handling
        if (mViewHolderData.ifcOrder.useBatches) {
            mBtnBatch.setOnClickListener(this)
        } else {
            mTextBatch.visibility = View.GONE
            mBtnBatch.visibility = View.GONE
        }
        mBtnPackaging.isEnabled = en
        mEditPcs.isEnabled = en
        if (en) {
            // Keeps the layout's input flags and only adds or removes the signed flag, depending
            // on whether the order type allows negative pieces.
            val inputType = mEditPcs.inputType
            val ot = mData.ifcOrder.orderType
            mEditPcs.inputType =
                if (ot?.allowNegativePcs == true) inputType or InputType.TYPE_NUMBER_FLAG_SIGNED
                else inputType and InputType.TYPE_NUMBER_FLAG_SIGNED.inv()
        }
        setView(mContainer)
        setTitle(mViewHolderData.productName4View)

        // Init
        val product = mViewHolderData.product
        // Packaging and pieces used for the price lookup come from the existing line, or else from
        // the product default and 1.0.
        val packaging = ifnull(ifcDetail?.mPackaging, product.mPackaging)
        val pcs = ifcDetail?.mOrderPcs ?: 1.0
        if (ifcDetail == null) {
            // For a new line, focus and the keyboard are requested 420 ms later through the shared
            // handler, after init has returned.
            mEditPcs.setText("   ")
            FragmentBase.handler.postDelayed({ ac.setFocusWithKeyboard(mEditPcs) }, 420)
            // The suggested price is shown only as a hint, so the field stays empty. If there is
            // no price list, the hint is formatUI of null.
            val price = mData.priceList?.getPrice(
                mData.ifcOrder.client,
                mData.ifcOrder.orderType,
                product,
                packaging,
                pcs,
                null
            )?.getPrice(mViewHolderData.mfPriceWVAT)
            mEditPrice.hint = Utils.formatMoneyUI(price)
        } else {
            mEditPcs.setText(Str.fmtDoubleUI(ifcDetail.mOrderPcs))
            // Stored prices are converted with convertPrice(x, false, mfPriceWVAT) into the mode
            // the view shows; updateDetail converts the other way. A manual price (no action ID)
            // is put in as text, so pressing OK unchanged stores it again. A price from an action
            // is only shown as a hint.
            if (ifcDetail.mActionPrice.isnull().not()) {
                val formattedPrice = Utils.formatMoneyUI(
                    ifcDetail.vat?.convertPrice(ifcDetail.mActionPrice, false, mViewHolderData.mfPriceWVAT)
                )
                if (ifcDetail.mIDAction == null) mEditPrice.setText(formattedPrice)
                else mEditPrice.hint = formattedPrice
            } else {
                mEditPrice.hint = Utils.formatMoneyUI(
                    ifcDetail.vat?.convertPrice(
                        ifcDetail.mUnitPrice,
                        false,
                        mViewHolderData.mfPriceWVAT
                    )
                )
            }
        }
        // The packaging button is hidden only when the line has no packaging and the product
        // offers no other packagings.
        if (packaging.isnull() && product.listOfPackagings.size <= 0) {
            mBtnPackaging.visibility = View.GONE
        } else {
            mBtnPackaging.text = packaging
            mBtnPackaging.visibility = View.VISIBLE
        }
        if (mViewHolderData.ifcOrder.useBatches) {
            mBtnBatch.text = ifnull(ifcDetail?.mIDItem, "(žádná)")
        }
        // Marked as not picked, so updateDetail leaves the line's discount alone unless the menu
        // is used.
        mIdDiscount = Pair(ifcDetail?.mIDDiscount, false)
        // The label shows the line's action list name, and falls back to the order's price list
        // name.
        mBtnPriceLevels.text = ifnull(
            ifcDetail?.actionList?.mName,
            mData.ifcOrder.priceList?.mName
        )
        mBtnDiscount.text = ifnull(
            ifcDetail?.discount?.mName,
            mData.ifcOrder.discount?.mName,
            "(žádná)"
        )
        // Cancel does nothing. Nový calls addAsNew(true) and OK calls addAsNew(false) on the same
        // add path.
        setNeutralButton("Zrušit") { _, _ -> }
        setNegativeButton("Nový") { _, _ -> addProduct(true) }
        setPositiveButton("OK") { _, _ -> addProduct(false) }
    }
    /*endregion*/

    /*region Local functions*/

    fun addProduct(fAsNew: Boolean) {
        // Pieces always parse to a number. The typed price is null when the field is empty or
        // cannot be parsed.
        val pcs = Str.getDoubleNotNull(mEditPcs.text.toString())
        val typedPrice = Utils.parseDouble(mEditPrice.text.toString())
        // The typed price is preferred. If the field is empty or unparsable, the chosen level's
        // price is used. With neither, priceToCheck is null. It only feeds the minimum-price check;
        // updateDetail gets the raw typed value.
        val priceToCheck = typedPrice ?: mDaoPrice?.getPrice(mViewHolderData.mfPriceWVAT)
        // Everything after the price check runs inside its callback, together with the add mode it
        // supplies.
        mViewHolderData.checkMinPrice(
            appCompatActivity,
            pcs,
            priceToCheck,
            mIdDiscount.first
        ) { addMode ->
            addMode.addAsNew(fAsNew)
            // The handler gets the picked packaging and stock item. When it returns no line, the
            // view is still invalidated and the fragment notified.
            mData.handleAddOrderPcsDialogDetail(
                appCompatActivity,
                mViewHolderData,
                addMode,
                mProductPackaging,
                mStockItem?.first
            ) { addResult, odi ->
                if (odi != null) updateDetail(odi, typedPrice)
                mViewHolderData.invalidate()
                fragmentOrderEdit.notifyUpdate(addMode, addResult, odi)
            }
        }
    }

    /**
     * A typed price wins: it is converted back to the stored form and set without a price list ID.
     * Otherwise a picked level from the order's own price list clears the action price. A level
     * from another list, e.g. list B on an order using list A, stores B's unit price without VAT
     * together with ID B. With neither, the price is left as it was.
     */
    fun updateDetail(dao: OrderDetailInterface, newActionPrice: Double?) {
        mProductPackaging?.let { dao.setProductPackaging(it) }
        if (newActionPrice != null) {
            val p = mViewHolderData.vat?.convertPrice(
                newActionPrice,
                mViewHolderData.mfPriceWVAT,
                false
            )
            dao.setActionPrice(p, null)
        } else {
            mDaoPrice?.let { priceDao ->
                if (priceDao.mIDPriceList == mViewHolderData.ifcOrder.mIDPriceList) {
                    dao.setActionPrice(null, null)  // Reset also price list ID
                } else {
                    dao.setActionPrice(priceDao.priceUnitWoVat, priceDao.mIDPriceList)
                }
            }
        }
        if (mIdDiscount.second) dao.setDiscount(mIdDiscount.first)
        // The sum is recalculated before update() so the saved record carries the new values.
        dao.updateSum()
        dao.update()
    }
    /*endregion*/

    /*region Class implementation (TextWatcher)*/

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    /**
     * This also fires on setText calls made in code, not only on typing.
     */
    override fun afterTextChanged(s: Editable) {
        mDaoPrice = null
    }
    /*endregion*/

    /*region Class implementation (OnClickListener)*/

    override fun onClick(v: View?) {
        // Menu item IDs start at 1 and match list order, so each listener finds its entry with
        // itemId - 1.
        val popupMenu = PopupMenu(appCompatActivity, v)
        val menu = popupMenu.menu
        when (v?.id) {
            R.id.btnPackaging -> {
                val list = mViewHolderData.product.listOfPackagings
                var i = 1
                for (currentPackaging in list) {
                    menu.add(
                        1,
                        i,
                        0,
                        "${currentPackaging.packaging} (${Str.fmtDoubleUI(currentPackaging.pcsPerUnit)})"
                    )
                    i += 1
                }
                popupMenu.setOnMenuItemClickListener { item ->
                    mProductPackaging = list[item.itemId - 1]
                    mBtnPackaging.text = item.title
                    false
                }
                popupMenu.show()
            }
            R.id.btnPriceLevels -> {
                // Levels are listed for the pieces currently typed (null if they cannot be parsed)
                // and for the packaging picked here, not for the line's stored packaging.
                val list = mViewHolderData.getListOfPricesFor(
                    Utils.parseDouble(mEditPcs.text.toString()),
                    mProductPackaging?.packaging,
                    true)
                var i = 1
                for (currentPrice in list) {
                    menu.add(
                        1,
                        i,
                        0,
                        "${currentPrice.mName}: ${Utils.formatMoneyUI(
                            currentPrice.getPrice(mViewHolderData.mfPriceWVAT),
                            currentPrice.mIDCurrency
                        )}"
                    )
                    i += 1
                }
                popupMenu.setOnMenuItemClickListener { item ->
                    mEditPrice.setText(null)
                    val currentPrice = list[item.itemId - 1]
                    mEditPrice.hint = Utils.formatMoneyUI(currentPrice.getPrice(mViewHolderData.mfPriceWVAT))
                    mBtnPriceLevels.text = item.title
                    mDaoPrice = currentPrice
                    false
                }
                popupMenu.show()
            }
            R.id.btnDiscount -> {
                val list = mViewHolderData.listOfDiscounts
                var i = 1
                for (currentDiscount in list) {
                    menu.add(1, i, 0, currentDiscount.getAsString("Name"))
                    i += 1
                }
                popupMenu.setOnMenuItemClickListener { item ->
                    val currentDiscount = list[item.itemId - 1]
                    // The discount is identified by its IDPriceList column and marked as picked,
                    // so updateDetail will write it.
                    mIdDiscount = Pair(currentDiscount.getAsString("IDPriceList"), true)
                    mBtnDiscount.text = item.title
                    false
                }
                popupMenu.show()
            }
            R.id.btnBatch -> {
                val viewHolderData = mViewHolderData
                val packaging = mProductPackaging?.packaging
                // Batch packaging is taken in this order: the packaging picked here, then the
                // line's packaging, then the product default.
                val batchPackaging = ifnull(packaging, viewHolderData.ifcDetail?.mPackaging, viewHolderData.product.mPackaging)
                val stockItemList = DaoStockItem.getItemListForOrderProduct(viewHolderData.ifcOrder, viewHolderData.product, batchPackaging)
                // With no stock items the click does nothing.
                if (stockItemList.isEmpty()) return

                val stockItemListText = stockItemList.map { pair ->
                    "${pair.first.mIDItem}, ${Str.fmtDoubleUI(pair.first.mStockPcs)} $batchPackaging, ${pair.first.mExpiration?.dateFormat ?: ""}"
                }
                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                    .setTitle("Vyberte šarži")
                    .setSingleChoiceItems(stockItemListText.toTypedArray(), -1, null)
                    .setCancelable(false)
                    .setNegativeButton("Zrušit", null)
                    .setPositiveButton("Vybrat") { di, _ ->
                        val checked = (di as AlertDialog).listView.checkedItemPosition
                        // If no row was checked, the position falls outside the list and the
                        // earlier batch pick stays unchanged.
                        if (checked in stockItemListText.indices) {
                            val sel = stockItemList[checked]
                            mBtnBatch.text = sel.first.mIDItem
                            mStockItem = sel
                        }
                    }.create().show()
            }
        }
    }
    /*endregion*/
}
