/*
 * Column name constants for bar code rows, used in SQL.
 */
package cz.zalnevia.magent.product

class DaoBarCode {
    companion object {
        const val IDProduct = "IDProduct"
        const val Code = "Code"
        const val Pcs = "Pcs"
    }
}
