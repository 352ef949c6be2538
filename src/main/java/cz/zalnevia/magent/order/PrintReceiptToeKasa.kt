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
    val voucherPayment = DaoClient.forIdClient(mOrder.mIDClient)
    val paymentUItem = Str.fmtDoubleUSn( if(fCancel) -mOrder.totalWithVat else mOrder.totalWithVat,2)
    val mSqlidStr = "^I" + mOrder.mIDOrder + "^k"
    val cancelStr = if (fCancel) "9ANN" else "0NNN"
    val footer = "" + (if (voucherPayment?.mDIC != null) "Odberateľ: ^c" + (voucherPayment.mDIC ?: "err") + "^k\n" else "\u001be")
    return "\u001bB" +
            "^tÚhrada faktúry\n" +
            mSqlidStr + "\n" +
            "\u001b" + cancelStr + " $paymentUItem EUR\n" +
            "\u001bk $paymentUItem\n" +
            "\u001bP1 $paymentUItem EUR\n" +
            footer
}
}
