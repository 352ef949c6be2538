package cz.zalnevia.magent.order

import android.view.View
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew
import cz.zalnevia.magent.product.FragmentProductDetailNew

class OrderEditTabClickListener(
    private val holder: FragmentOrderEditJava.OrderEditViewHolder
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Opens the product detail for this row's mId with the pager tab at index 5 already
        // selected.
        ActivityFragmentHost.startActivity(holder.fragment.appCompatActivity, FragmentProductDetailNew::class.java, FragmentViewPagerNew.getArgsAndSelectTab(holder.mId, 5))
    }
}
