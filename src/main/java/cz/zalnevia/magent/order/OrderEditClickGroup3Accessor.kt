/*
 * Reads and writes mSelectedIdGroup3 on the given QC receiver, with no other logic.
 */
package cz.zalnevia.magent.order

class OrderEditClickGroup3Accessor(
    private val receiver: FragmentOrderEditJava.QC
) {
    fun get(): String? = receiver.mSelectedIdGroup3
    fun set(value: String?) {
        receiver.mSelectedIdGroup3 = value
    }
}
