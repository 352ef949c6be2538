/*
 * Starts a sync for the activity, then runs the supplied block once onSync returns.
 */
package cz.zalnevia.magent.ordernew

import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.sync.SyncNew

class AskToSyncSyncAction(
    private val activity: AppCompatActivity,
    private val block: () -> Unit,
): () -> Unit {
    override fun invoke() {
        SyncNew.onSync(activity)
        block()
    }
}
