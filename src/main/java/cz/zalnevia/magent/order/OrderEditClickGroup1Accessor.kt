/*
 * Reads and writes mSelectedIdGroup1 on the given QC receiver, with no other logic.
 */
package cz.zalnevia.magent.order

class OrderEditClickGroup1Accessor(
    private val receiver: FragmentOrderEditJava.QC
) {
    fun get(): String? = receiver.mSelectedIdGroup1
    fun set(value: String?) {
        receiver.mSelectedIdGroup1 = value
    }
}
