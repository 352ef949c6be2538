/*
 * Exposes the customer fragment's transfer address as a string supplier, read on each call.
 */
package cz.zalnevia.magent.ordernew

private class FragmentCustomerTransferAddress(private val customer: FragmentOrderDetail.FragmentCustomer) : () -> String {
    override fun invoke(): String {
        return customer.transferAddress
    }
}
