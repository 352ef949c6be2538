/*
 * Refreshes one order-edit row from its holder's product and optional order detail. It sets which
 * controls are enabled, writes the formatted quantity, builds the stock/packaging and price texts,
 * shows the product comment, sets the name color, and fills in batch info. The stock and price
 * texts are built on edit.mData.backgroundDispatcher, and the views are assigned only after each
 * withContext returns. fillPriceList reports back through two Ref flags: whether any price was
 * found, and whether the name needs its special color.
 */
package cz.zalnevia.magent.ordernew

import android.graphics.Color
import android.text.Html
import android.text.Spanned
import android.view.View
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.extensions.StringBuilder256
import cz.zalnevia.magent.extensions.plusAssign
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.product.DaoProduct
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

///////////////////////////////////////////////////////////////////////////////////////////////////////
internal class
OrderEditViewHolderUpdateInternal(
    private val edit: FragmentOrderEdit,
    private val holder: FragmentOrderEdit.OrderEditViewHolder
) {
    suspend fun update()
    {
        // Enable edit field
        val mfEnabledOrderEdit = if (edit.mData.mfEnabled) holder.detailInterface?.isEnabledPcsEdit() ?: true else false
        holder.mBtnPlus.isEnabled = mfEnabledOrderEdit
        holder.mBtnMinus.isEnabled = mfEnabledOrderEdit
        holder.mBtnPackaging?.isEnabled = mfEnabledOrderEdit
        holder.mEditPcs.isEnabled = mfEnabledOrderEdit

        // Pcs value
        var orderPcs = 0.0
        var midItem: String? = null
        var tmpOrderEdit: String = ""
        // With no detail, orderPcs stays 0.0, midItem stays null and the edit field is cleared to
        // an empty string.
        holder.detailInterface?.let{
            odi ->
            orderPcs = odi.mOrderPcs
            midItem = odi.mIDItem

            tmpOrderEdit = Str.fmtDoubleUI(orderPcs)
        }
        // Skip listener
        holder.mfSkipTextChangeListener = true
        holder.mEditPcs.setText(tmpOrderEdit)
        holder.mfSkipTextChangeListener = false

        val daoProduct = holder.daoProduct
        val mIDProduct = daoProduct.mIDProduct

        val mVATRate = daoProduct.mIDVAT
        val mPackaging = daoProduct.mPackaging
        val mComment = daoProduct.mComment
        val priceProduct = daoProduct.mEUPrice
        // A missing per-unit or per-order count falls back to 1.0 before it reaches
        // fillStockPackaging.
        val pcsPerUnit = daoProduct.mPcsPerUnit.ifnull(1.0)
        val pcsPerOrder = daoProduct.mPcsPerOrder.ifnull(1.0)

        if (holder.mBtnPackaging != null)
            holder.mBtnPackaging?.let {
                btn ->
                if (holder.detailInterface != null) {
                    btn.text = mPackaging.ifnull()
                    btn.visibility = View.VISIBLE
                } else
                    btn.visibility = View.INVISIBLE
            }

        if (holder.mTextStockPackaging != null)
            holder.mTextStockPackaging?.let {
                tv ->
                val sb = StringBuilder256()
                // Stock info is built in the background, the text is set afterwards
                withContext(edit.mData.backgroundDispatcher) {
                    // fillStockPackaging appends into sb, and sb is read only after the background
                    // block has finished.
                    edit.fillStockPackaging(pcsPerUnit, sb, pcsPerOrder, edit, holder, midItem, mPackaging)
                }
                tv.text = sb
            }

        val textPrice = holder.mTextPrice
        val mfAnyPrice = Ref.BooleanRef()
        val sbTextPrice = StringBuilder256()
        val mfPriceDefaultColor = Ref.BooleanRef()

        edit.mData.priceList?.let {
            presr ->
            withContext(edit.mData.backgroundDispatcher) {
                // fillPriceList fills sbTextPrice and sets the two Ref flags that the rest of this
                // method reads.
                edit.fillPriceList(presr, edit, mIDProduct, mVATRate, mPackaging, orderPcs, mfAnyPrice, sbTextPrice, mfPriceDefaultColor)
            }
        }
        // No price from the price list, fall back to the product's end price
        if (mfAnyPrice.element == false) {
            // For example, if no price-list entry was found but the product has an end price, the
            // text becomes the label, the formatted money and the order currency.
            if (!isnull(priceProduct)) {
                sbTextPrice.plusAssign("Koncová cena:\u00A0" + Utils.formatMoneyUI(priceProduct) + " " + edit.mData.ifcOrder.currencyLocalized)
            }
        }
        // An empty price text hides the view with GONE, so the row collapses.
        textPrice.visibility = if (sbTextPrice.isNotEmpty()) View.VISIBLE else View.GONE
        textPrice.text = sbTextPrice

        // Obecné infotexty
        val textProductComment = holder.mTextProductComment
        if (textProductComment != null) {
            var tmpCs : Spanned? = null
            if (mComment != null) {
                tmpCs = Html.fromHtml(mComment)
            }

            // Detekce Html zde
            var gt: Array<out Any?> = emptyArray<Any?>()
            tmpCs?.let { gt = it.getSpans(0, it.length , Any::class.java) }
            // If parsing produced no spans, the raw comment is shown as it is stored; a null
            // comment sets the text to null.
            if (gt.isEmpty())
                textProductComment.text = mComment
            else
                textProductComment.text = tmpCs
        }
        holder.mTextIdProduct.text = holder.productId4View
        holder.mTextIdProductNarrow?.text = holder.productId4View
        holder.mTextProductName.text = holder.productName4View

        // The name color is chosen in this order: blue when the price list asked for it, then the
        // detail's color, then the color of the cursor row, then a theme default.
        when (mfPriceDefaultColor.element) {
            true -> // Jiná barva nastavena z Input priceList
                holder.mTextProductName.setTextColor(Color.parseColor("blue"))

            false -> {
                var mfColor: Boolean = false
                holder.detailInterface?.let { odi -> mfColor = odi.setViewColor(holder.mTextProductName) }
                if (!mfColor) {
                    val product = edit.mData.mCursor
                    if (product != null) {
                        // The cursor row is used only if it can be moved to this holder's
                        // position.
                        if (product.moveToPosition(holder.mPosition))
                            mfColor = DaoProduct.setViewColor(holder.mTextProductName, holder.mLayout, product, false)
                    }
                }
                if (!mfColor)
                    // The fallback contrasts with the theme: black on light, white on dark.
                    holder.mTextProductName.setTextColor(if (MAgentApp.isThemeLight) Color.BLACK else Color.WHITE)
            }
        }

        if (edit.mData.mfUseBatches)
        {
            // textItem
            holder.mTextItem?.let {
                var tmpItem: String = ""
                holder.detailInterface?.let {
                    odi ->
                    if (!isnull(odi.mIDItem)) {
                        tmpItem = "Šarže: " + odi.mIDItem
                        if (odi.mExpiration?.isNull() == false)
                            tmpItem += "/Exp: " + odi.mExpiration!!.getDateFormat()
                    } else {
                        // Insert Item if some Item is available
                        if (odi.hasItemsAvailable)
                            // The hint appears only for a positive ordered quantity; otherwise the
                            // empty string clears stale text from a reused view.
                            tmpItem = if(orderPcs.ifnull() > 0.0) "Dlouhým stiskem nastavte šarži" else ""
                    }
                }
                it.text = tmpItem
            }
        }
    }
}
