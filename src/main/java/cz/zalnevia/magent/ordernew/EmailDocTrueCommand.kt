/*
 * Menu command that passes an e-mail export with flag true to handlePrint; mData must be a
 * DSOrderDetail or the cast throws.
 */
package cz.zalnevia.magent.ordernew

import android.view.MenuItem
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew

class EmailDocTrueCommand(
    private val fragment: FragmentOrderDetailNew,
): (FragmentBaseNew.CommandBase, MenuItem) -> Boolean {
    override fun invoke(commandBase: FragmentBaseNew.CommandBase, menuItem: MenuItem): Boolean {
        (fragment.mData as FragmentOrderDetailNew.DSOrderDetail).handlePrint(fragment) {
            fragment.mData.dao?.emailDoc(fragment.appCompatActivity, true, null, null)
        }
        // Returned regardless of whether the export ran.
        return true
    }
}
