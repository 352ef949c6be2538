/*
 * Property reference bound to one FragmentSum; get() casts the receiver back and reads dph3 fresh
 * on every call.
 */
package cz.zalnevia.magent.ordernew

import kotlin.jvm.internal.PropertyReference0Impl

class FragmentOrderDetailNewFragmentSumMProperties3(sum: FragmentOrderDetailNew.FragmentSum) : PropertyReference0Impl(sum,
    FragmentOrderDetailNew.FragmentSum::class.java, "dph3", "getDph3()Ljava/lang/String;", 0) {
    override fun get() = (receiver as FragmentOrderDetailNew.FragmentSum).dph3
}
