/*
 * Lets a FragmentDetailAddProduct act as a dialog button listener, running it for any button it is
 * attached to.
 */
package cz.zalnevia.magent.ordernew

import android.content.DialogInterface

private class FragmentDetailAddProductConfirm(private val addProduct: FragmentDetailAddProduct)
    : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) { addProduct() }
}
