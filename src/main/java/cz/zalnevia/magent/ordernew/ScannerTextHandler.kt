/*
 * Forwards scanned text to onScannerData, passing null as second argument.
 */
package cz.zalnevia.magent.ordernew

internal class
ScannerTextHandler(
    private val edit: FragmentOrderEdit
) : (String) -> Unit {
    override fun invoke (text: String) {
        edit.onScannerData(text, null)
    }
}
