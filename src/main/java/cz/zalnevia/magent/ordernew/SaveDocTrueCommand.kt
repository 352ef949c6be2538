/*
 * Menu command that passes saveDoc with flag true to handlePrint; the cast requires mData to be a
 * DSOrderDetail.
 */
package cz.zalnevia.magent.ordernew

import android.view.MenuItem
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew

class SaveDocTrueCommand(
    private val fragment: FragmentOrderDetailNew,
): (FragmentBaseNew.CommandBase, MenuItem) -> Boolean {
    override fun invoke(commandBase: FragmentBaseNew.CommandBase, menuItem: MenuItem): Boolean {
        (fragment.mData as FragmentOrderDetailNew.DSOrderDetail).handlePrint(fragment) {
            fragment.mData.dao?.saveDoc(fragment.appCompatActivity,true)
        }
        // Always true, whether or not the save callback runs.
        return true
    }
}
