/*
 * Reads and writes mSelectedIdGroup2 on the given QC receiver, with no other logic.
 */
package cz.zalnevia.magent.order

class OrderEditClickGroup2Accessor(
    private val receiver: FragmentOrderEditJava.QC
) {
    fun get(): String? = receiver.mSelectedIdGroup2
    fun set(value: String?) {
        receiver.mSelectedIdGroup2 = value
    }
}
