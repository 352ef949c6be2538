package cz.zalnevia.magent.order

import android.database.Cursor
import android.graphics.Color
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.viewModelScope
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.price.DaoDiscount
import cz.zalnevia.magent.price.DaoPrice
import cz.zalnevia.magent.price.DaoPriceList
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.product.FragmentProductListBase
import cz.zalnevia.magent.vat.DaoVat
import cz.zalnevia.magent.vat.getPriceText
import cz.zalnevia.magent.xml.XMLTemplateProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

/**
 * Row data of the product grid of the order editor (single, standard and catalog style), cached by
 * QCOrderEdit under the product and line sqlids. initialize loads it once; invalidate makes the
 * next bind load it again.
 */
open class OrderEditSingleData {
    var mId = -1L
    var mSqlidProduct = 0L
    var mSqlidDetail = 0L
    var mViewHolderPosition = -1
    var mfInvalid = true

    lateinit var mQcOrderEdit: QCOrderEdit
    val ifcOrder: OrderInterface get() = mQcOrderEdit.ifcOrder
    var ifcDetail: OrderDetailInterface? = null
    lateinit var product: DaoProduct

    var mStrPrice = ""
    var mStrEtc = ""
    var mStrBatch = ""
    var mStrOnStock = ""
    var strPriceListDiscount = ""
    /** 0 (Color.TRANSPARENT) when the row has no colour of its own. */
    var mProductColor = Color.TRANSPARENT
    var mDaoPrice: DaoPrice? = null
    var mBitmapEntryWeakRef: WeakReference<BitmapEntry>? = null

    val mfPriceWVAT: Boolean get() = Opts.displayPriceFormatIsWVAT
    val vat: DaoVat? get() = ifcDetail?.vat ?: product.vat

    /** The line's pieces; empty without a line. */
    val orderPcs: String get() = ifcDetail?.let { Str.fmtDoubleUI(it.mOrderPcs) } ?: ""

    val mfEnablePcsEdit: Boolean get() = ifcDetail?.isEnabledPcsEdit ?: true
    val mfAllowNegativePcs: Boolean get() = ifcOrder.orderType?.allowNegativePcs == true

    /**
     * With showIdProductWithName the name reads "ID - name" and productId4View shows the line
     * number; otherwise the line number prefixes the name. Without a line there is no number.
     */
    val productName4View: String get() {
        val name = product.mName.ifnull()
        return if (FragmentOrderEditSettings.showIdProductWithName)
            product.mIDProduct.ifnull() + " - " + name
        else
            ifcDetail?.let { "#${it.mLine} - $name" } ?: name
    }

    val productId4View: String get() =
        if (FragmentOrderEditSettings.showIdProductWithName) ifcDetail?.let { "#" + it.mLine } ?: ""
        else "id:" + product.mIDProduct

    val listOfDiscounts: ArrayList<DaoDiscount> get() = DaoDiscount.getListOfDiscounts()

    fun invalidate() {
        mfInvalid = true
    }

    /**
     * Loads the row (product, line, texts) when it is invalid or belongs to another product or
     * line, then reports DataReady; the picture (when pictures are shown) follows in the
     * background with BitmapReady. The finalizer returns false when its view holder no longer
     * shows this row.
     */
    fun initialize(sqlidProduct: Long, sqlidDetail: Long, cursor: Cursor, qcOrderEdit: QCOrderEdit,
                   finalizer: (OrderEditSingleData, FragmentOrderEditSingle.eFinalizerAction) -> Boolean) {
        mQcOrderEdit = qcOrderEdit
        mViewHolderPosition = cursor.position
        if (mfInvalid || mSqlidProduct != sqlidProduct || mSqlidDetail != sqlidDetail) {
            mSqlidDetail = sqlidDetail
            ifcDetail = if (sqlidDetail != 0L) ifcOrder.getDetailFor(sqlidDetail) else null
            initProduct(sqlidProduct)
            initPrice(product.mIDVAT)
            initEtc()
            mfInvalid = false
        }
        if (!finalizer(this, FragmentOrderEditSingle.eFinalizerAction.ViewHolderStillBounded)) return
        finalizer(this, FragmentOrderEditSingle.eFinalizerAction.DataReady)
        if (FragmentOrderEditSettings.showPictures)
            initBitmap(product.mIDProduct, product.mPicture, product.mCode,
                FragmentRecyclerView.PICTURE_WIDTH, FragmentRecyclerView.PICTURE_HEIGHT, finalizer)
        else {
            mBitmapEntryWeakRef = null
            finalizer(this, FragmentOrderEditSingle.eFinalizerAction.BitmapReady)
        }
    }

    @Throws(MAgentException::class)
    open fun initProduct(sqlid_product: Long) {
        mSqlidProduct = sqlid_product
        product = DaoProduct.forSqlid(sqlid_product) ?: throw MAgentException("OrderEditSingleData", "DaoProduct not found")
    }

    /**
     * Batch and stock texts of the row; mStrEtc stays empty here.
     */
    open fun initEtc() {
        mStrEtc = ""
        val detail = ifcDetail
        mStrBatch = if (ifcOrder.useBatches && detail != null && !detail.mIDItem.isnull())
            "Šarže:\u00a0${detail.mIDItem}" + (detail.mExpiration?.let { " Exp:\u00a0${it.dateFormat}" } ?: "")
        else ""
        mStrOnStock = ""
        if (FragmentOrderEditSettings.displayOnStock) {
            val (pcsTotal, pcsAvail, unit) = getStockPcs()
            if (pcsTotal != null || pcsAvail != null)
                mStrOnStock = "Skladem: " + (if (detail?.mIDItem.isnull()) Str.fmtDoubleUI(pcsTotal)
                    else "${Str.fmtDoubleUI(pcsAvail)}/${Str.fmtDoubleUI(pcsTotal)}") + (if (unit.isnull()) "" else "\u00a0$unit")
        }
    }

    /**
     * The line's own price text and colour; without a line the price list price of one piece of
     * the product's packaging.
     */
    open fun initPrice(idVat: String?) {
        ifcDetail?.run {
            val (strPrice, color) = priceTextAndProductColor
            mStrPrice = strPrice
            mProductColor = color.toInt()
            return
        }
        mProductColor = Color.TRANSPARENT
        val price = ifcOrder.priceList?.getPrice(ifcOrder.client, ifcOrder.orderType, product, product.mPackaging, 1.0, null)
        mDaoPrice = price
        mStrPrice = if (price != null)
            price.vat.getPriceText(if (price.mActionPrice.isnull()) null else "Akce", price.getPrice(mfPriceWVAT), false) + " " + ifcOrder.currencyLocalized
        else if (!product.mEUPrice.isnull())
            "Koncová cena:\u00a0${Utils.formatMoneyUI(product.mEUPrice)} ${ifcOrder.currencyLocalized}"
        else ""
    }

    /**
     * Loads the product picture (by its file name, else by EAN or id as set in the product list
     * settings) in the background, scaled to width x height (-1: full size), and reports
     * BitmapReady; pictures are cached by product sqlid.
     */
    open fun initBitmap(idProduct: String, strPicture: String?, strCode: String?, width: Int, height: Int,
                        finalizer: (OrderEditSingleData, FragmentOrderEditSingle.eFinalizerAction) -> Boolean) {
        val sqlidProduct = mSqlidProduct
        bitmapCache[sqlidProduct]?.let {
            mBitmapEntryWeakRef = WeakReference(it)
            finalizer(this, FragmentOrderEditSingle.eFinalizerAction.BitmapReady)
            return
        }
        mBitmapEntryWeakRef = null
        mQcOrderEdit.viewModelScope.launch(Dispatchers.Default) {
            var entry: BitmapEntry? = null
            try {
                val name = strPicture.takeIf { !it.isnull() }
                    ?: XMLTemplateProcessor.existsPicture(if (FragmentProductListBase.useEanAsPictureName) strCode else idProduct)
                        ?.path?.substring(TS.EXTERNAL_SYNC_PATH.path.length + 1)
                if (name != null) {
                    val file = TS.getExternalSyncFile(name)
                    if (file.exists())
                        file.getBitmap(width, height)?.let { entry = bitmapCache.putBitmap(sqlidProduct, it) }
                }
            } catch (e: Exception) {
                LOG.e(idProduct, e)
            }
            withContext(Dispatchers.Main) {
                if (sqlidProduct == mSqlidProduct) {
                    mBitmapEntryWeakRef = entry?.let { WeakReference(it) }
                    finalizer(this@OrderEditSingleData, FragmentOrderEditSingle.eFinalizerAction.BitmapReady)
                }
            }
        }
    }

    /**
     * Stock of the product in the line's packaging, then of the line's batch (the same without a
     * batch), and the packaging shown as the unit.
     */
    fun getStockPcs(): Triple<Double?, Double?, String?> {
        val detail = ifcDetail
        val packaging = ifnull(detail?.mPackaging, product.mPackaging)
        val sqlidDetail = detail?.mSqlid ?: 0L
        val pcsTotal = ifcOrder.getAvailableStockPcs(product, detail?.mPackaging, null, sqlidDetail)
        val pcsAvail = detail?.mIDItem?.let { ifcOrder.getAvailableStockPcs(product, detail.mPackaging, it, sqlidDetail) } ?: pcsTotal
        return Triple(pcsTotal, pcsAvail, packaging)
    }

    /**
     * Colours a row without a line: action prices like the lines with an action price.
     */
    fun setViewColor(textView: TextView?): Boolean {
        if (mDaoPrice?.mActionPrice.isnull()) return false
        textView?.setTextColor(DaoOrderDetail.colorActionPrice.toInt())
        return true
    }

    /**
     * Price levels of the product for the pieces and packaging (the line's or product's when
     * null).
     */
    fun getListOfPricesFor(pcs: Double?, packaging: String?, fAddEuPrice: Boolean): ArrayList<DaoPrice> =
        DaoPriceList.getPricesFor(ifcOrder.client, ifcOrder.orderType, product,
            packaging ?: ifcDetail?.mPackaging ?: product.mPackaging, pcs, fAddEuPrice)

    /**
     * Checks the entered price (shown format) after the discount against the product's minimum
     * price and asks before going on below it; the finalizer gets the pieces as an absolute add.
     */
    fun checkMinPrice(activity: AppCompatActivity, pcs: Double, price: Double?, idDiscount: String?,
                      finalizer: (OrderInterface.AddMode) -> Unit) {
        val addMode = OrderInterface.AddMode.Absolute(pcs)
        val priceBase = price?.let { vat?.convertPrice(it, mfPriceWVAT, false) ?: it }
        val minPrice = priceBase?.let { DaoOrderDetail.getMinimumDiscount(product, it, idDiscount) }
        if (minPrice == null) {
            finalizer(addMode)
        } else {
            val currency = ifcOrder.currencyLocalized
            activity.messageYesNo("Cena " + Utils.formatMoneyUI(price) + " $currency",
                "Je nižší než povolená minimální\ncena: " + Utils.formatMoneyUI(vat?.convertPrice(minPrice, false, mfPriceWVAT) ?: minPrice) +
                    " $currency.\n\nChcete přesto pokračovat?") {
                finalizer(addMode)
            }
        }
    }

    companion object {
        val bitmapCache = BitmapCache()

        // the trim level (up to TRIM_MEMORY_COMPLETE = 80) is the share of cached pictures dropped
        fun onTrimMemory(level: Int) = bitmapCache.clearCache(level)
    }
}
