/*
 * A QCOrderEdit variant whose grouping flag starts off false.
 */
package cz.zalnevia.magent.order

open class QCCatalogEdit : QCOrderEdit() {
    override var mfGroupingEnabled: Boolean = false
}
