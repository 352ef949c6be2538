/*
 * Reads and writes the same mSelectedIdGroup1 field on QC that OrderEditClickGroup1Accessor uses.
 */
package cz.zalnevia.magent.order

class OrderEditLongClickGroup1Accessor(
    private val receiver: FragmentOrderEditJava.QC
) {
    fun get(): String? = receiver.mSelectedIdGroup1
    fun set(value: String?) {
        receiver.mSelectedIdGroup1 = value
    }
}
