/*
 * Menu command that passes saveDoc with flag false to handlePrint; mData must be a DSOrderDetail
 * or the cast throws.
 */
package cz.zalnevia.magent.ordernew

import android.view.MenuItem
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew

class SaveDocFalseCommand(
    private val fragment: FragmentOrderDetailNew,
): (FragmentBaseNew.CommandBase, MenuItem) -> Boolean {
    override fun invoke(commandBase: FragmentBaseNew.CommandBase, menuItem: MenuItem): Boolean {
        (fragment.mData as FragmentOrderDetailNew.DSOrderDetail).handlePrint(fragment) {
            // Skipped when dao is null; the command still returns true.
            fragment.mData.dao?.saveDoc(fragment.appCompatActivity,false)
        }
        return true
    }
}
