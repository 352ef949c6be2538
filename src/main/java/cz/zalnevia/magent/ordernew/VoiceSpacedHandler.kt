package cz.zalnevia.magent.ordernew

// Prefixes the first recognized word with a space
internal class
VoiceSpacedHandler(
    private val edit: FragmentOrderEdit
) : (ArrayList<String>) -> Unit {
    override fun invoke (words: ArrayList<String>) {
        // An empty result is dropped; otherwise the caller's list is changed in place.
        if (words.size > 0) {
            words[0] = " " + words[0]
            (edit.mData as QCOrderEdit).onVoiceRecognize(words)
        }
    }
}
