/*
 * Fills one order-edit list row from its order detail, product, price list and stock data. The
 * quantity controls are enabled or locked first, and the quantity text is written while the
 * holder's text listener is suppressed. The price label comes from the detail's own price when
 * there is a detail. Without one, a price-list cursor is read on the background dispatcher,
 * falling back to the default product row, then to any positive price column, and finally to the
 * end-user price. The price button, extra info line, comment, id, name colour and batch text are
 * set afterwards, and since the function suspends it must run inside a coroutine.
 */
package cz.zalnevia.magent.order

import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.text.Html
import android.text.InputType
import android.text.Spanned
import android.view.View
import androidx.core.database.getDoubleOrNull
import cz.zalnevia.magent.BuildConfig
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.R
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.extensions.StringBuilder256
import cz.zalnevia.magent.extensions.plus
import cz.zalnevia.magent.extensions.plusAssign
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.price.DaoPriceListItem
import cz.zalnevia.magent.price.DaoVATPriceListItem
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.vat.DaoVat
import cz.zalnevia.magent.vat.getPriceText
import kotlinx.coroutines.withContext

internal suspend fun updateViewHolderUI(holder: FragmentOrderEdit.OrderEditViewHolder, edit: FragmentOrderEdit) {
    val odi = holder.detailInterface
    val priceList = edit.mData.priceList

    // Editing is allowed only when the order data is enabled and either there is no detail yet or
    // the detail permits editing pieces; otherwise every quantity control below is disabled.
    val isEditable = if (edit.mData.mfEnabled && ((odi == null) || odi.isEnabledPcsEdit)) true else false

    holder.mBtnPlus.isEnabled = isEditable
    holder.mBtnMinus.isEnabled = isEditable
    holder.mBtnPackaging?.isEnabled = isEditable

    holder.mEditPcs.isEnabled = isEditable
    // The signed flag is added to or cleared from the existing input type so that other flags are
    // kept; negative counts can be typed only when the order type allows them, and a missing order
    // type counts as not allowed.
    if (isEditable) {
        val it = holder.mEditPcs
        it.inputType = it.inputType.let { i ->
            val allow = edit.mData.ifcOrder.orderType?.allowNegativePcs?:false
            if (allow) i or InputType.TYPE_NUMBER_FLAG_SIGNED else i and InputType.TYPE_NUMBER_FLAG_SIGNED.inv()
        }
    }

    val orderPcs: Double
    val packaging: String?
    val idItem: String?

    var sOrderPcs = ""
    // With no detail, the quantity field is left empty while orderPcs defaults to 1.0 and
    // packaging and item id stay null; these defaults feed pcsPerUnit, the price lookup and the
    // batch hint below.
    if (odi != null) {
        orderPcs = odi.mOrderPcs
        packaging = odi.mPackaging
        idItem = odi.mIDItem

        sOrderPcs = Str.fmtDoubleUI(orderPcs)
    }
    else {
        orderPcs = 1.0
        packaging = null
        idItem = null
    }

    // The skip flag is raised around setText so the holder's text-change listener ignores this
    // programmatic fill; it must be lowered again or real typing would be skipped too.
    holder.mfSkipTextChangeListener = true
    holder.mEditPcs.setText(sOrderPcs)
    holder.mfSkipTextChangeListener = false

    val currency = edit.mData.ifcOrder.currencyLocalized

    val product = holder.getProduct()
    val idProduct = product.mIDProduct
    val productVat = product.vat
    val packagingName = product.mPackaging
    val availablePackagings = product.getAvailablePackagings()
    val comment = product.mComment
    val euPrice = product.mEUPrice

    // The detail's packaging takes precedence over the product's, and a missing per-unit count
    // falls back to 1.0.
    val pcsPerUnit = ifnull(product.getPcsPerUnitForPackaging(ifnull(packaging,packagingName)),1.0)
    val addOrderPcs = ifnull(product.mAddOrderPcs,1.0)

    holder.mBtnPackaging?.let { packagingButton ->
        val text = ifnull(packaging,packagingName)
        // The packaging button is shown only for rows that already have a detail and that have
        // either a packaging name or at least one available packaging.
        if ((odi != null) && (!isnull(text) || availablePackagings.size > 0)) {
            packagingButton.text = text
            packagingButton.visibility = View.VISIBLE
        } else {
            packagingButton.visibility = View.GONE
        }
    }

    var fPriceShown = false
    var fActionPrice = false

    val sb = StringBuilder256()
    if (odi != null) {

        // A set action price replaces the unit price and marks the line; for example, an action
        // price of 8.5 with 4 pieces passes a total of 34.0 to getPriceText.
        fActionPrice = !isnull(odi.mActionPrice)
        val unitPrice = ifnull(odi.mActionPrice,odi.mUnitPrice) * odi.mOrderPcs

        sb += getPriceText( odi.vat,
                            if (fActionPrice) "AKCE" else null,
                            unitPrice,
                            fVerbose = false,
                            currency = currency)
        fPriceShown = true
    }

    // The price-list path runs only when no detail price was shown, which here means rows without
    // a detail.
    if (!fPriceShown && priceList != null) {

        // price list lookup runs on the background dispatcher
        withContext(edit.mData.backgroundDispatcher) {

            if (sb.length == 0) {

                // When VAT is known, both the base price and the converted price are printed, and
                // Opts.displayPriceFormatIsWVAT decides which one comes first; without VAT only
                // the raw price and unit appear.
                fun formatPrice(c: Context, price: Double, priceListUnit: String, vat: DaoVat?): String {
                    if (vat != null) {

                        val priceWVAT = vat.convertPrice( price,
                                fRounded = false,
                                fWithVAT = Opts.displayPriceFormatIsWVAT)

                        return if (Opts.displayPriceFormatIsWVAT) c.getString( R.string.fmt_price_wvat,
                                                                                Utils.formatMoneyUI(priceWVAT),
                                                                                priceListUnit,
                                                                                Utils.formatMoneyUI(price),
                                                                                currency)
                                else c.getString(R.string.fmt_price_wovat,
                                                Utils.formatMoneyUI(price),
                                                priceListUnit,
                                                Utils.formatMoneyUI(priceWVAT),
                                                currency)
                    }
                    else return c.getString(R.string.fmt_price_without_vat,
                                            Utils.formatMoneyUI(price),
                                            priceListUnit,
                                            currency)
                }

                // A failure to open the cursor is written into the label after a "!" and ends the
                // background block, and the rest of the function then runs with that text.
                val cPrice: Cursor?
                try {
                    cPrice = priceList.getCursorPrices()
                } catch (e: Throwable) {

                    sb += "!" + e.toString()
                    return@withContext
                }

                val c = edit.requireContext()
                // A null cursor adds text only in debug builds, so in release builds the label may
                // stay empty at this point.
                if (cPrice == null) {
                    if (BuildConfig.DEBUG) sb += "Ceník neobsahuje žádné zboží."
                } else {
                    if (cPrice.moveToPosition(DaoPriceListItem.findPosition(cPrice, idProduct))) {

                        // Price and unit are read for the batch item id, and the unit falls back
                        // to the product's packaging name when there is no item id.
                        val price = DaoPriceListItem.getPrice(cPrice, idItem)

                        val priceListUnit = DaoPriceListItem.getUnit(cPrice, ifnull(idItem, packagingName))

                        if (sb.length > 0) sb += "\n"

                        // A positive price is shown directly; a zero or negative price means the
                        // list has no usable price, so the fallbacks below run.
                        if (price > 0) {

                            sb += formatPrice(c, price, priceListUnit?:"", productVat)
                            fPriceShown = true

                        } else {

                            // fUseVAT records that the default-product row was found, and it
                            // selects which column prefix the column scan matches.
                            var fUseVAT = false
                            val cProduct = cPrice.getDaoProducts()
                            // specProduct is used only for its name in the missing-item message;
                            // when it is absent, a generic name is shown instead.
                            val specProduct = if (cProduct?.moveToPosition(cProduct.findPosition(idProduct)) == true) { cProduct } else null
                            if (specProduct == null) {

                                sb += "\n" + c.getString(R.string.price_list_item_is_missing, "Obecné", priceList.name)

                            } else {
                                sb += "\n" + c.getString(R.string.price_list_item_is_missing, specProduct.name, priceList.name)
                            }

                            // First fallback: the default product row, priced by the product's VAT
                            // type, or 0 when the product has no VAT.
                            if (cProduct?.moveToPosition(cProduct.findPosition(DaoProduct.defaultID)) == true) {

                                val price = DaoVATPriceListItem.getPrice(cProduct, idItem, productVat?.vatType ?: 0)

                                val priceListUnit = DaoVATPriceListItem.getUnit(cProduct, ifnull(idItem, packagingName))

                                fUseVAT = true

                                if (price > 0.0) {

                                    // The notice is placed before the price, so the label reads as
                                    // the missing-item message, then the default-prices notice,
                                    // then the formatted price.
                                    sb += "\n" + c.getString(R.string.use_default_products_prices, priceList.name)

                                    sb += formatPrice(c, price, priceListUnit?:"", productVat)
                                    fPriceShown = true
                                }
                            } else {

                                // Second fallback: every column whose name starts with the price
                                // prefix and holds a positive value is appended, each labelled
                                // with the part of its name after the prefix; for example, a
                                // column named with the prefix followed by B and holding 12.0 adds
                                // a line naming B with 12.0.
                                DaoPriceListItem.BaseColumns.PRICE_COLUMN_PREFIX.let { prefix ->

                                    cPrice.columnNames.forEachIndexed { index, name ->

                                        if ((fUseVAT && name.startsWith(DaoVATPriceListItem.vatPriceColumnPrefix)) ||
                                                (!fUseVAT && name.startsWith(prefix))) {

                                            // NULL cells read as 0.0, so the positive-price check
                                            // skips them.
                                            val price = cPrice.getDoubleOrNull(index)?:0.0
                                            if (price > 0.0) {

                                                val priceListUnit = DaoPriceListItem.getUnit(cPrice, ifnull(idItem, packagingName, false))
                                                val postfix = name.substring(if (fUseVAT) DaoVATPriceListItem.vatPriceColumnPrefix.length else prefix.length)

                                                sb += "\n" + c.getString(R.string.use_item_prices, priceList.name, postfix)

                                                sb += formatPrice(c, price, priceListUnit?:"", productVat)
                                                fPriceShown = true
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } else {

                        // When the product is not in the list, only a message naming the price
                        // list is added.
                        val text = "\n" + c.getString(R.string.price_list_is_missing_moveto, priceList.name)
                        sb += text
                    }
                }
            }
        }
    }

    // The end-user price is the last resort, appended only when neither the detail nor the price
    // list produced a price.
    if (!fPriceShown) {

        if (!isnull(euPrice)) sb += "Koncová cena:\u00A0" + Utils.formatMoneyUI(euPrice) + " $currency"
    }

    holder.mTextPrice.let { tv ->
        tv.visibility = if (sb.length > 0) View.VISIBLE else View.GONE
        tv.text = sb
    }

    // The button appears only for details that allow action-price editing. It shows the per-unit
    // price, preferring the action price, converted with the detail's VAT or else the product's,
    // with or without VAT as the option says; with no VAT the raw price is kept.
    holder.mBtnPrice?.let { btn ->

        if ((odi != null) && odi.isEnabledActionPrice) {

            val unitPrice0 = ifnull(odi.mActionPrice,odi.mUnitPrice)

            val ds = Opts.displayPriceFormatIsWVAT
            val vat = odi.vat?: holder.getProduct().vat
            val unitPrice = ifnull(vat?.convertPrice(unitPrice0,false,ds),unitPrice0)

            btn.text = Utils.formatMoneyUI(unitPrice)+" ${odi.currencyLocalized}"
            btn.visibility = View.VISIBLE
        }
        else btn.visibility = View.GONE
    }

    // The extra info line is built only when the layout has that view, and each part depends on
    // its own settings switch.
    holder.mTextEtc?.let { tv ->

        val et = StringBuilder256()

        if (!isnull(pcsPerUnit) && FragmentOrderEditSettings.displayPackaging) et += "Balení:\u00A0${pcsPerUnit} "
        if (!isnull(addOrderPcs) && FragmentOrderEditSettings.displayAddOrderPcs) et += "Přidávat\u00A0po: ${addOrderPcs}\u00A0${ifnull(packagingName)} "

        // Errors while reading stock are logged and leave the rest of the line intact.
        try {
            val stockPcs = edit.mData.stock?.let { if(it.exists && FragmentOrderEditSettings.displayOnStock) holder.stockPcs else null }
            stockPcs?.let { st ->

                val storage = Str.fmtDoubleUI(st.second)
                val stock = Str.fmtDoubleUI(st.first)

                // The pair's second value is shown as storage and its first as stock; the
                // storage/stock form is used only for rows with a batch item id.
                et += "Skladem: ${ if (!isnull(idItem)) "$storage/$stock" else stock}"
                if (!isnull(packagingName)) { et + "\u00A0$packagingName" }
            }
        }
        catch (e: Exception) {
            LOG.e(tv,e)
        }

        // The minimum price is shown only when it is positive, converted like the price button but
        // labelled with the default currency rather than the order currency.
        if (FragmentOrderEditSettings.displayMinPrice) {

            val minPrice = ifnull(holder.getProduct().mMinPrice)
            if (0.0 < minPrice) {

                val ds = Opts.displayPriceFormatIsWVAT
                val priceShown = ifnull(productVat?.convertPrice(minPrice,false,ds),minPrice)
                et += "Min cena:\u00A0${Utils.formatMoneyUI(priceShown)}\u00A0${DaoCurrency.getDefaultCurrencyLocalized()} "
            }
        }

        tv.text = et
    }

    val spannedComment = if (comment != null) Html.fromHtml(comment) else null
    // The HTML-parsed comment is used only when it contains at least one span; otherwise the raw
    // string is shown unchanged.
    val spanCount = spannedComment?.let { spans -> spans.getSpans(0, spans.length, Any::class.java)?.size?:0 }?:0

    if (spanCount > 0) holder.mTextProductComment?.text = spannedComment
    else holder.mTextProductComment?.text = comment

    holder.mTextIdProduct.text = holder.getProductId4View()
    holder.mTextIdProductNarrow?.text = holder.getProductId4View()

    holder.mTextProductName.text = holder.getProductName4View()

    // Name colour priority: blue for an action price, then the detail's own colour, then the
    // colour from the product cursor row at the holder position, else black or white depending on
    // the theme.
    var fColored = false

    if (fActionPrice) {
        holder.mTextProductName.setTextColor(Color.parseColor("blue"))
        fColored = true
    }
    else {

        if (odi != null) fColored = odi.setViewColor(holder.mTextProductName)

        if (!fColored) edit.mData.mCursor?.let { c -> if (c.moveToPosition(holder.mPosition)) {

            fColored = DaoProduct.setViewColor( tv = holder.mTextProductName,
                                                layout = holder.mLayout,
                                                c = c,
                                                fShowOrderDate = false)}}
    }

    if (!fColored) holder.mTextProductName.setTextColor( if (MAgentApp.isThemeLight) Color.BLACK else Color.WHITE)

    // Batch text appears only when batches are in use. It shows the item id plus the expiry date
    // when one is set, or a long-press hint for a positive quantity whose detail has items
    // available; in all other cases it is cleared.
    if (edit.mData.mfUseBatches) {

        var text = ""

        if (odi != null) {
            if (!isnull(odi.mIDItem)) {
                text = "Šarže: ${odi.mIDItem}"
                if (odi.mExpiration?.isNull() == false) text += "/Exp: ${odi.mExpiration!!.getDateFormat()}"
            }
            else  if (odi.hasItemsAvailable) text = if (ifnull(orderPcs) > 0) "Dlouhým stiskem nastavte šarži" else ""
        }

        holder.mTextItem?.text = text
    }
}
