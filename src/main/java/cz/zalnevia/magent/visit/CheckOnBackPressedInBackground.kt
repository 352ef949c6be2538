/*
 * Suspends while checkOnBackPressedWork runs for the visit and this fragment on
 * Dispatchers.Default.
 */
package cz.zalnevia.magent.visit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FragmentVisitDetailNew.checkOnBackPressedInBackground(visit: DaoVisit) {
    withContext(Dispatchers.Default) {
        checkOnBackPressedWork(visit, this@checkOnBackPressedInBackground)
    }
}
