/*
 * Declares the form options key shared by FragmentPriceList and its detail tabs.
 */
package cz.zalnevia.magent.price

const val priceListOptions = "PriceListOptions"
