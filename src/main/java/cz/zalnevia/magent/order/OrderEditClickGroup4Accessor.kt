/*
 * Reads and writes mSelectedIdGroup4 on the given QC receiver, with no other logic.
 */
package cz.zalnevia.magent.order

class OrderEditClickGroup4Accessor(
    private val receiver: FragmentOrderEditJava.QC
) {
    fun get(): String? = receiver.mSelectedIdGroup4
    fun set(value: String?) {
        receiver.mSelectedIdGroup4 = value
    }
}
