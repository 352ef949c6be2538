/*
 * Property reference bound to one FragmentHeader; get() casts the stored receiver back and reads
 * getCurrency again on every call.
 */
package cz.zalnevia.magent.ordernew

import kotlin.jvm.internal.PropertyReference0Impl

class FragmentOrderDetailNewFragmentHeaderMProperties1(header: FragmentOrderDetailNew.FragmentHeader) : PropertyReference0Impl(header,
        FragmentOrderDetailNew.FragmentHeader::class.java, "getCurrency", "getGetCurrency()Ljava/lang/String;", 0) {
    override fun get() = (receiver as FragmentOrderDetailNew.FragmentHeader).getCurrency
}
