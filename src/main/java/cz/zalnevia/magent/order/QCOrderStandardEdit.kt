/*
 * A QCOrderEdit subclass that adds nothing and changes no behaviour.
 */
package cz.zalnevia.magent.order

open class QCOrderStandardEdit : QCOrderEdit()
