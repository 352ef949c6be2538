/*
 * Opens the product detail screen in a hosted activity for the row's mId when the row is clicked;
 * the clicked view itself is not used.
 */
package cz.zalnevia.magent.order

import android.view.View
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.product.FragmentProductDetail

class OrderEditProductClickListener(
    private val holder: FragmentOrderEditJava.OrderEditViewHolder
) : View.OnClickListener {
    override fun onClick(v: View?) {
        ActivityFragmentHost.startActivity(holder.fragment.appCompatActivity, FragmentProductDetail::class.java, holder.mId)
    }
}
