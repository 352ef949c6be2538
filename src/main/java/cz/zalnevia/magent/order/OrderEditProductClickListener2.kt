/*
 * Does the same as OrderEditProductClickListener: any click opens FragmentProductDetail for the
 * holder's mId and ignores the view passed in.
 */
package cz.zalnevia.magent.order

import android.view.View
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.product.FragmentProductDetail

class OrderEditProductClickListener2(
    private val holder: FragmentOrderEditJava.OrderEditViewHolder
) : View.OnClickListener {
    override fun onClick(v: View?) {
        ActivityFragmentHost.startActivity(holder.fragment.appCompatActivity, FragmentProductDetail::class.java, holder.mId)
    }
}
