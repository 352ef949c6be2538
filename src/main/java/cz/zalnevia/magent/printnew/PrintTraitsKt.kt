/*
 * Controls printing of a data set's document. After the owner validates the print command, a
 * closed document prints straight away, and so does any document when draft printing is enabled.
 * Otherwise a dialog lets the user cancel, print the open document as a proposal, or close it
 * first and then print. Every print path goes through the local helper, which runs the caller's
 * action on the main dispatcher.
 */
package cz.zalnevia.magent.printnew

import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.execOnWriterWithProgressAndTransaction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun MADataSet<*>.handlePrint(fragmentOwner: FragmentData<*>, action: suspend (scope: CoroutineScope, fProposal: Boolean) -> Unit) {
    // Uses GlobalScope, so the job is not tied to the fragment's lifecycle. The action receives
    // the launched coroutine's scope and the proposal flag.
    fun printDocuemnt(fProposal: Boolean): Job {
        return GlobalScope.launch(Dispatchers.Main) {
            action(this, fProposal)
        }
    }

    val activity = getAppCompatActivity(fragmentOwner)
    // Without a DAO the call returns silently and no dialog or print follows.
    val dao = getDao() ?: return
    fragmentOwner.validate(MAgentApp.CMD_PRINT) { _, _ ->
        if (!dao.isEditable || Opts.printDraft)
            printDocuemnt(false)
        else {
            val dialog = ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                    .setTitle("Není povolen tisk neuzavřeného dokladu")
                    .setMessage("Nejprve je nutno doklad uzavřít.\nAnebo vytisknout jako návrh.\n\nChcete pokračovat?")
                    .setNegativeButton(android.R.string.no, null)
                    .setNeutralButton("Návrh") { _, _ ->
                        printDocuemnt(true)
                    }
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        fragmentOwner.validate(MAgentApp.CMD_CLOSE_DOCUMENT) { _, _ ->
                            fragmentOwner.execOnWriterWithProgressAndTransaction("Uzavírám doklad", {
                                printDocuemnt(false)
                            }) {
                                // Closes the document inside the writer transaction, so the print
                                // started with fProposal false concerns a closed document.
                                dao.closeDocument(activity, false)
                            }
                        }
                    }
                    .create()
            dialog.show()
        }
    }
}
