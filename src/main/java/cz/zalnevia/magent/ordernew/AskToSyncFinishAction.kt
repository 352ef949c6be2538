/*
 * Closes the given activity when invoked, for use wherever a no-argument callback is expected.
 */
package cz.zalnevia.magent.ordernew

import androidx.appcompat.app.AppCompatActivity

class AskToSyncFinishAction(
    private val activity: AppCompatActivity
): () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
