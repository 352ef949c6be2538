/*
 * Menu command that asks for confirmation through messageOkCancel and hands it recomputePrices as
 * the callback; unlike the print and save commands, it neither casts mData nor goes through
 * handlePrint.
 */
package cz.zalnevia.magent.ordernew

import android.view.MenuItem
import cz.zalnevia.magent.activity.messageOkCancel
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew

class RecomputePricesCommand(
    private val fragment: FragmentOrderDetailNew
): (FragmentBaseNew.CommandBase, MenuItem) -> Boolean {
    override fun invoke(commandBase: FragmentBaseNew.CommandBase, menuItem: MenuItem): Boolean {
        fragment.appCompatActivity.messageOkCancel("Přepočítat ceny", "Chcete přepočítat ceny podle ceníku?") {
            // A null dao means nothing is recomputed.
            fragment.mData.dao?.recomputePrices()
        }
        return true
    }
}
