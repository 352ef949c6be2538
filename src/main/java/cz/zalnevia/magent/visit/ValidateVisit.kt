package cz.zalnevia.magent.visit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FragmentVisitDetailNew.validateVisit(visit: DaoVisit) {
    // Parallel lists: name at position i belongs to the question index at i. A wrong mData type
    // throws.
    val (unanweredQuestionIndexes, unanweredQuestions) = (mData as FragmentVisitDetailNew.DS).validate()
    // The dialog has to be shown on the UI thread
    withContext(Dispatchers.Main) {
        showUnansweredQuestions(visit, unanweredQuestionIndexes, unanweredQuestions)
    }
}
