/*
 * Builds the text sent for a cash document as four ESC-prefixed command lines. The direction
 * letter comes from mIO and the sign of the amount from fCancel.
 */
package cz.zalnevia.magent.cash

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.print.Print2Text

class PrintCashToeKasa(activity: AppCompatActivity, var cashDoc: CashDoc, args: Bundle, fFiscalize: Boolean, var fCancel: Boolean) : Print2Text() {

    override fun toString(): String {
        val fOutgoing = Db.equalsObjects(cashDoc.mIO, "O")
        DaoClient.forIdClient(cashDoc.mIDClient)
        // A cancellation negates the amount before it is formatted to two decimals, so 12.5 with
        // fCancel is passed as -12.5.
        val s = Str.fmtDoubleUSn(if (fCancel) -cashDoc.mAmount else cashDoc.mAmount, 2)
        // Lowercase v when mIO equals "O", uppercase V otherwise.
        return "${27.toChar()}${if (fOutgoing) "v" else "V"}^t\n" +
                "${27.toChar()}P1 ${s} EUR\n" +
                "${27.toChar()}k ${s}\n" +
                "${27.toChar()}e"
    }
}
