/*
 * Shared key prefix, combined into the product list's form-options key.
 */
package cz.zalnevia.magent.product

const val productOptions = "ProductOptions"
