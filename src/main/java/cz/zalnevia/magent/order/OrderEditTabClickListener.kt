package cz.zalnevia.magent.order

import android.view.View
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.product.FragmentProductDetail

class OrderEditTabClickListener(
    private val holder: FragmentOrderEditJava.OrderEditViewHolder
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Opens the product detail for this row's mId with its packaging tab (index 5 of the new version) already
        // selected.
        ActivityFragmentHost.startActivity(holder.fragment.appCompatActivity, FragmentProductDetail::class.java, FragmentViewPager.getArgsAndSelectTab(holder.mId, FragmentProductDetail.FragmentPackaging::class.java))
    }
}
