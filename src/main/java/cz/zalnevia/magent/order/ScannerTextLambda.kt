/*
 * Passes scanned text to the editor's scanner handler, with a null second argument.
 */
package cz.zalnevia.magent.order

internal class ScannerTextLambda(val edit: FragmentOrderEdit): (String) -> Unit {

    override fun invoke(text: String) {
        edit.onScannerData(text,null)
    }
}
