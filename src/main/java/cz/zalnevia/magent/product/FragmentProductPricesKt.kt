/*
 * Sets the JVM class name for this file and holds one shared options key.
 */
@file:JvmName("FragmentProductPricesKt")

package cz.zalnevia.magent.product

const val priceListOptions  = "PriceListOptions"
