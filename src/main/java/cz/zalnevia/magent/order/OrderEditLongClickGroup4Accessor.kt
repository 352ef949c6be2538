/*
 * Reads and writes the same mSelectedIdGroup4 field on QC that OrderEditClickGroup4Accessor uses.
 */
package cz.zalnevia.magent.order

class OrderEditLongClickGroup4Accessor(
    private val receiver: FragmentOrderEditJava.QC
) {
    fun get(): String? = receiver.mSelectedIdGroup4
    fun set(value: String?) {
        receiver.mSelectedIdGroup4 = value
    }
}
