/*
 * Same as QCOrderEdit, except mfGroupingEnabled starts false.
 */
package cz.zalnevia.magent.ordernew

open class QCCatalogEdit : QCOrderEdit() {

    override var mfGroupingEnabled: Boolean = false

}
