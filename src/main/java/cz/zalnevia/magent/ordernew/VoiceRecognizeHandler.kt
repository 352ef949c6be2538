/*
 * Forwards recognized words to the editor data; the cast throws unless it's QCOrderEdit.
 */
package cz.zalnevia.magent.ordernew

internal class
VoiceRecognizeHandler(
    private val edit: FragmentOrderEdit
) : (ArrayList<String>) -> Unit {
    override fun invoke (words: ArrayList<String>) {
        (edit.mData as QCOrderEdit).onVoiceRecognize(words)
    }
}
