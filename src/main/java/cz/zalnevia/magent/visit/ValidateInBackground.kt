/*
 * Runs validateVisit off the main thread on Dispatchers.Default, suspending until it finishes.
 */
package cz.zalnevia.magent.visit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FragmentVisitDetailNew.validateInBackground(visit: DaoVisit) {
    withContext(Dispatchers.Default) {
        validateVisit(visit)
    }
}
