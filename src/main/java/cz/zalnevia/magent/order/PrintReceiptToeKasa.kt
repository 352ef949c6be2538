/*
 * Builds a cash-register command text for paying an order rather than laying out a page. toString
 * joins escape- and caret-marked lines holding a title, the order ID, the amount and, when known,
 * the client's DIC.
 */
package cz.zalnevia.magent.order

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.print.Print2Text

class PrintReceiptToeKasa(
        activity: AppCompatActivity,
        internal var mOrder: DaoOrder,
        internal var mArgs: Bundle,
        var fFiscalize: Boolean,
        var fCancel: Boolean) : Print2Text() {

override fun toString(): String {
    val client = DaoClient.forIdClient(mOrder.mIDClient)
    // A cancellation negates the total before formatting it with two decimals, so 12.5 becomes a
    // negative amount.
    val amountStr = Str.fmtDoubleUSn( if(fCancel) -mOrder.totalWithVat else mOrder.totalWithVat,2)
    val idOrderLine = "^I" + mOrder.mIDOrder + "^k"
    val cancelStr = if (fCancel) "9ANN" else "0NNN"
    // The DIC line is printed only when the client is found and has a DIC. Otherwise a bare escape
    // sequence ends the text.
    val footer = "" + (if (client?.mDIC != null) "Odberateľ: ^c" + (client.mDIC ?: "err") + "^k\n" else "\u001be")
    return "\u001bB" +
            "^tÚhrada faktúry\n" +
            idOrderLine + "\n" +
            "\u001b" + cancelStr + " $amountStr EUR\n" +
            "\u001bk $amountStr\n" +
            "\u001bP1 $amountStr EUR\n" +
            footer
}
}
