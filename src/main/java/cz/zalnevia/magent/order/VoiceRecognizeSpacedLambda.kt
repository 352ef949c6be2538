/*
 * Prepends a space to the first recognised phrase in place, then passes the list to QCOrderEdit;
 * empty lists are ignored.
 */
package cz.zalnevia.magent.order

internal class VoiceRecognizeSpacedLambda(
    val edit: FragmentOrderEdit,
) :
    (ArrayList<String>) -> Unit {

    override fun invoke(it: ArrayList<String>) { if (it.size > 0) {

        val s = it[0]
        it[0] = " $s"

        (edit.mData as QCOrderEdit).onVoiceRecognize(it)
    }}
}
