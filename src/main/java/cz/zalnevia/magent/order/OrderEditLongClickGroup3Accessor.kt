/*
 * Reads and writes the same mSelectedIdGroup3 field on QC that OrderEditClickGroup3Accessor uses.
 */
package cz.zalnevia.magent.order

class OrderEditLongClickGroup3Accessor(
    private val receiver: FragmentOrderEditJava.QC
) {
    fun get(): String? = receiver.mSelectedIdGroup3
    fun set(value: String?) {
        receiver.mSelectedIdGroup3 = value
    }
}
