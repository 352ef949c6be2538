/*
 * Reads and writes the same mSelectedIdGroup2 field on QC that OrderEditClickGroup2Accessor uses.
 */
package cz.zalnevia.magent.order

class OrderEditLongClickGroup2Accessor(
    private val receiver: FragmentOrderEditJava.QC
) {
    fun get(): String? = receiver.mSelectedIdGroup2
    fun set(value: String?) {
        receiver.mSelectedIdGroup2 = value
    }
}
