/*
 * Builds a tabbed wizard for editing one order document (DSOrderDetail) as a title-strip view
 * pager. The host fragment fills the toolbar from the loaded document and registers seven tabs.
 * Every tab gets the same mArgs, so all pages work on the same document. The last tab,
 * FragmentFinish, holds the document-level actions: close, cancel, print, reprice, email and save.
 * Close and cancel each ask for confirmation, then validate, then run closeDocument through
 * daoExecOnBackground together with a callback that finishes the activity.
 */
package cz.zalnevia.magent.ordernew

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.messageOkCancel
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew.Command
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew.CommandActionItem
import cz.zalnevia.magent.fragmentnew.FragmentCommentNewEditDelete
import cz.zalnevia.magent.fragmentnew.FragmentDataNew
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew.TabInfo
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.ordernew.FragmentOrderDetailNew.DSOrderDetail
import cz.zalnevia.magent.ordernew.FragmentOrderDetailNew.FragmentCustomer
import cz.zalnevia.magent.ordernew.FragmentOrderDetailNew.FragmentDetail
import cz.zalnevia.magent.ordernew.FragmentOrderDetailNew.FragmentHeader
import cz.zalnevia.magent.ordernew.FragmentOrderDetailNew.FragmentSum
import cz.zalnevia.magent.replaceCRLF

class FragmentOrderWizzardNew : FragmentViewPagerNew.TitleStrip<DSOrderDetail>() {
    override var mDataClass = DSOrderDetail::class.java

    /**
     * The pager host registers the empty standard command set, because the document actions are
     * declared on FragmentFinish instead.
     */
    override var mCommands = stdCommandsEmpty

    /**
     * The title comes from the document title. The subtitle is the client's full address with line
     * breaks replaced via replaceCRLF, or "Není vybrán zákazník" when there is no client or
     * address. When dao is null, both are left unchanged.
     */
    override fun updateToolbar() {
        mData.dao?.let { dao ->
            mTitle = dao.title
            mSubTitle = ifnull(
                    dao.client?.fullAddress?.let { replaceCRLF(it) },
                    "Není vybrán zákazník")
        }
        // This runs after mTitle and mSubTitle are assigned, so the base implementation sees the
        // updated values.
        super.updateToolbar()
    }

    override fun onAddTabs() {
        // The list order is the page order of the wizard, so "Ukončit doklad" is always the last
        // page.
        mAdapter.setTabs(arrayListOf(
            TabInfo("Doklad", FragmentHeader::class.java, mArgs),
            TabInfo("Zákazník", FragmentCustomer::class.java, mArgs),
            TabInfo("Výběr zboží", FragmentOrderEdit::class.java, mArgs),
            TabInfo("Detail", FragmentDetail::class.java, mArgs),
            TabInfo("Sumace", FragmentSum::class.java, mArgs),
            TabInfo("Poznámka", FragmentCommentNewEditDelete::class.java, mArgs),
            TabInfo("Ukončit doklad", FragmentFinish::class.java, mArgs)
        ))
    }

    /**
     * This is the final wizard page. It uses a simple layout whose btn0–btn2 are relabelled in
     * onViewCreated.
     */
    class FragmentFinish : FragmentDataNew<DSOrderDetail>(R.layout.fragment_main_simple13) {
        init {
            // The numeric ids identify each command. The close and cancel handlers pass their own
            // id (me.id) to validate.
            commands(
                    Command(43,"Uzavřít doklad"){ me, _ ->
                        ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                                .setTitle("Uzavřít '${ifnull(mData.dao?.title)}'?")
                                .setMessage("Opravdu chcete uzavřít doklad?")
                                .setNegativeButton(android.R.string.no, null)
                                .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { _, _ ->
                                    validate(me.id) { _, ok ->
                                        if (!ok) return@validate
                                        // This is reached only when validate reports ok. The false
                                        // argument to closeDocument marks a normal close, while
                                        // command 42 passes true to cancel the document.
                                        mData.daoExecOnBackground(
                                                appCompatActivity,
                                                { appCompatActivity.finish() },
                                                { mData.dao?.closeDocument(appCompatActivity, false) }
                                        )
                                    }
                                })
                                .create()
                                .show()
                        // The lambda returns true as soon as the dialog is shown. The close itself
                        // happens later, inside the positive-button callback.
                        true
                    },
                    Command(42,"Stornovat doklad"){ me, _ ->
                        ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                                .setTitle("Stornovat '${ifnull(mData.dao?.title)}'?")
                                .setMessage("Storno nelze vzít zpátky.\nChcete pokračovat?")
                                .setNegativeButton(android.R.string.no, null)
                                .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { _, _ ->
                                    validate(me.id) { _, ok ->
                                        if (!ok) return@validate
                                        // This is the same path as closing, but closeDocument gets
                                        // true, which is the irreversible cancel the dialog warns
                                        // about.
                                        mData.daoExecOnBackground(
                                                appCompatActivity,
                                                { appCompatActivity.finish() },
                                                { mData.dao?.closeDocument(appCompatActivity, true) }
                                        )
                                    }
                                })
                                .create()
                                .show()
                        true
                    },
                    CommandActionItem(32,"Vytisknout doklad",
                        R.drawable.printer_48, R.drawable.printer_48) { _, _ ->
                        mData.handlePrint(this) { mData.dao?.printDoc(appCompatActivity) }
                        // Every print, email and save command routes its dao call through
                        // mData.handlePrint with this fragment, instead of calling the dao
                        // directly.
                        true
                    },
                    Command(1001,"Přepočítat ceny"){ _, _ ->
                        appCompatActivity.messageOkCancel(
                            "Přepočítat ceny",
                            "Chcete přepočítat ceny podle ceníku?"
                        ) { mData.dao?.recomputePrices() }
                        // recomputePrices runs only if the user confirms the messageOkCancel
                        // prompt, while the command itself returns true straight away.
                        true
                    },
                    Command(46,"Odeslat e-mailem jako PDF"){ _, _ ->
                        mData.handlePrint(this) { mData.dao?.emailDoc(appCompatActivity, true, null, null) }
                        // For emailDoc and saveDoc, true selects PDF and false selects HTML. The
                        // two trailing nulls are passed to emailDoc unchanged.
                        true
                    },
                    Command(47,"Odeslat e-mailem jako HTML"){ _, _ ->
                        mData.handlePrint(this) { mData.dao?.emailDoc(appCompatActivity, false, null, null) }
                        true
                    },
                    Command(44,"Uložit jako PDF"){ _, _ ->
                        mData.handlePrint(this) { mData.dao?.saveDoc(appCompatActivity, true) }
                        true
                    },
                    Command(45,"Uložit jako HTML"){ _, _ ->
                        mData.handlePrint(this) { mData.dao?.saveDoc(appCompatActivity, false) }
                        true
                    }
            )
        }

        /**
         * btn0 calls mData.closeDocument directly, without the confirmation dialog and validate
         * step that command 43 uses. btn1 prints the same way as command 32.
         */
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            view.findViewById<Button>(R.id.btn0).apply {
                text = "Uzavřít doklad"
                setOnClickListener { mData.closeDocument(this@FragmentFinish) }
            }
            view.findViewById<Button>(R.id.btn1).apply {
                text = "Vytisknout doklad"
                setOnClickListener {
                    mData.handlePrint(this@FragmentFinish) { mData.dao?.printDoc(appCompatActivity) }
                }
            }
            view.findViewById<Button>(R.id.btn2).apply {
                text = "Konec"
                setOnClickListener {
                    // The activity finishes only from the callback given to checkForClose, so
                    // whatever that check decides controls whether "Konec" leaves the screen.
                    mData.checkForClose(this@FragmentFinish){ appCompatActivity.finish() }
                }
            }
        }
    }

}
