/*
 * Holds the form options key shared by the price list screens.
 */
@file:JvmName("FragmentPriceListNewKt")

package cz.zalnevia.magent.price

const val priceListOptions = "PriceListOptions"
