/*
 * Builds a price line for a VAT rate, choosing its parts by the display-price option. BASE or ALL
 * add a net part, ALL adds the VAT amount with its rate, and ALL or WVAT add the gross part. A
 * null receiver yields "???". The four-argument overload appends the localized currency code.
 */
@file:JvmName("DaoVatKt")

package cz.zalnevia.magent.vat

import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.Opts.eDisplayPriceFormat.ALL
import cz.zalnevia.magent.Opts.eDisplayPriceFormat.BASE
import cz.zalnevia.magent.Opts.eDisplayPriceFormat.WVAT
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isAnyOf

fun DaoVat?.getPriceText(text: String?, price: Double?, inclVAT: Boolean, idCurrency: String?) =
        if (this == null) "???" else
        this.getPriceText(text, price, inclVAT) + " " + DaoCurrency.getLocalizedCurrencyCode(idCurrency)

fun DaoVat?.getPriceText(text: String?, price: Double?, inclVAT: Boolean): String {
    val daoVat = this ?: return "???"
    val format =  Opts.enumDisplayPriceFormat
    var ret = ""
    // Under BASE or ALL, the caller's text labels the net part, and a shorter default label is
    // used at widths of 720 or less. textA is then emptied; otherwise the text prefixes the gross
    // part.
    val textA = if (format isAnyOf arrayOf(BASE, ALL)) {
        ret += (text ifnull (if (ActivityFragmentHost.width <= 720) "Zákl" else "Základ")) + ":\u00a0" +
                (Utils.formatMoneyUINull(daoVat.convertPrice(price, inclVAT, false)) ifnull "???") + " "
        ""
    } else {
        if (text != null) text + "\u00a0" else ""
    }
    if (format isAnyOf arrayOf(ALL)) {
        ret += "DPH(" + daoVat.asPercent + "):\u00a0" +
                Utils.formatMoneyUINull(daoVat.getVatFromPrice(price, inclVAT)) + " "
    }
    if (format isAnyOf arrayOf(ALL, WVAT)) {
        return  ret + textA + "S\u00a0daní:\u00a0" +
                Utils.formatMoneyUINull(daoVat.convertPrice(price, inclVAT, true))
    }
    // Reached only under BASE, returning the net part with its trailing space.
    return ret
}
