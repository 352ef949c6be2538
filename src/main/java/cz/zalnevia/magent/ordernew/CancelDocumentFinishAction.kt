/*
 * Finishes the activity reached through the step's two-level owner chain when invoked.
 */
package cz.zalnevia.magent.ordernew

class CancelDocumentFinishAction(
    private val step: CancelDocumentStep,
): () -> Unit {
    override fun invoke() {
        step.owner.owner.activity.finish()
    }
}
