/*
 * Hands recognised voice phrases to the editor's data, which must be a QCOrderEdit or the cast
 * throws.
 */
package cz.zalnevia.magent.order

internal class VoiceRecognizeLambda(
    val edit: FragmentOrderEdit,
) :
    (ArrayList<String>) -> Unit {

    override fun invoke(it: ArrayList<String>) {
        (edit.mData as QCOrderEdit).onVoiceRecognize(it)
    }
}
