/*
 * Exposes the customer fragment's client address as a string supplier, read on each call.
 */
package cz.zalnevia.magent.ordernew

private class FragmentCustomerClientAddress(private val customer: FragmentOrderDetail.FragmentCustomer) : () -> String {
    override fun invoke(): String {
        return customer.clientAddress
    }
}
