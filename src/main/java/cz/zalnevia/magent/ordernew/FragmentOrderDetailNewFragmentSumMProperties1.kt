/*
 * Property reference bound to one FragmentSum; get() casts the receiver back and reads dph1 fresh
 * on every call.
 */
package cz.zalnevia.magent.ordernew

import kotlin.jvm.internal.PropertyReference0Impl

class FragmentOrderDetailNewFragmentSumMProperties1(sum: FragmentOrderDetailNew.FragmentSum) : PropertyReference0Impl(sum,
        FragmentOrderDetailNew.FragmentSum::class.java, "dph1", "getDph1()Ljava/lang/String;", 0) {
    override fun get() = (receiver as FragmentOrderDetailNew.FragmentSum).dph1
}
