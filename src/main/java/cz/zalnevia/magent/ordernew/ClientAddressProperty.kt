/*
 * Returns a bound reference to the given customer's clientAddress property.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.ordernew.FragmentOrderDetailNew.FragmentCustomer

internal fun clientAddressProperty(customer: FragmentCustomer) = customer::clientAddress
