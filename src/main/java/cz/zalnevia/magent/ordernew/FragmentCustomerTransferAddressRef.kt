/*
 * Wraps a bound reference to a customer's transferAddress property, and each get() call reads the
 * current value from that customer.
 */
package cz.zalnevia.magent.ordernew

import kotlin.jvm.internal.PropertyReference0Impl

private class FragmentCustomerTransferAddressRef(customer: FragmentOrderDetailNew.FragmentCustomer) :
    PropertyReference0Impl(customer, FragmentOrderDetailNew.FragmentCustomer::class.java, "transferAddress", "getTransferAddress()Ljava/lang/String;", 0) {
    override fun get(): Any? = (receiver as FragmentOrderDetailNew.FragmentCustomer).transferAddress
}
