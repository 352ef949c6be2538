/*
 * Menu command that hands printDoc for the fragment's activity to handlePrint as a callback; the
 * cast requires mData to be a DSOrderDetail.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import android.view.MenuItem

class PrintCommand(
    private val fragment: FragmentOrderDetailNew,
): (FragmentBaseNew.CommandBase, MenuItem) -> Boolean {
    override fun invoke(commandBase: FragmentBaseNew.CommandBase, menuItem: MenuItem): Boolean {
        (fragment.mData as FragmentOrderDetailNew.DSOrderDetail).handlePrint(fragment) {
            // Skipped when dao is null.
            fragment.mData.dao?.printDoc(fragment.appCompatActivity)
        }
        return true
    }
}
