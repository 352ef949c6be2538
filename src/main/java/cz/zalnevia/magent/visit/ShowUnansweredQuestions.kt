/*
 * Shows the close-visit confirmation dialog, built from two parallel lists: question positions and
 * their labels. When no question is unanswered, the dialog only asks whether to close. Otherwise
 * it lists the labels, and picking one moves the fragment to that question. Yes commits, closes
 * the visit and finishes the activity. No finishes without closing, and Cancel only dismisses the
 * dialog.
 */
package cz.zalnevia.magent.visit

import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost

internal fun FragmentVisitDetailNew.showUnansweredQuestions(
    visit: DaoVisit,
    unanweredQuestionIndexes: ArrayList<Int>,
    unanweredQuestions: ArrayList<String>,
) {
    if (unanweredQuestionIndexes.isEmpty()) {
        ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(
            appCompatActivity,
        )
            .setTitle("Uzavřít návštěvu?")
            .setMessage("Všechny otázky máte vyplněné")
            .setNegativeButton(R.string.no) {
                    // No leaves the screen without committing or closing the visit.
                    _,
                    _,
                    ->
                appCompatActivity.finish()
            }
            .setNeutralButton(R.string.cancel, null)
            .setPositiveButton(R.string.yes) {
                    _,
                    _,
                    ->
                onCommit(true)
                // Answers are committed first, then the visit is closed, and only then is the
                // activity finished.
                visit.closeVisit()
                appCompatActivity.finish()
            }
            .create()
            .show()
    } else {
        // The tapped row's position in the labels array is used to read unanweredQuestionIndexes,
        // so both lists must line up. For example, tapping the second label moves to
        // unanweredQuestionIndexes[1].
        ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(
            appCompatActivity,
        )
            .setTitle(
                "Uzavřít návštěvu?" +
                    "\nJeště nemáte vyplněné tyto otázky:",
            )
            .setItems(
                unanweredQuestions.toTypedArray(),
            ) { _, index ->
                // Jump to the selected unanswered question
                moveTo(
                    unanweredQuestionIndexes[index],
                    true,
                )
            }
            .setNegativeButton(R.string.no) {
                    _,
                    _,
                    ->
                appCompatActivity.finish()
            }
            .setNeutralButton(R.string.cancel, null)
            .setPositiveButton(R.string.yes) {
                    _,
                    _,
                    ->
                onCommit(true)
                visit.closeVisit()
                appCompatActivity.finish()
            }
            .create()
            .show()
    }
}
