/*
 * Drives editing of one order as a swipeable sequence of tabs that all share a DSOrder data
 * object: header, customer, product selection, line detail, totals, note and a finish page. The
 * host fills the toolbar from the order's DAO, recomputes totals when the totals tab comes into
 * view, and sets whether the note tab is editable. FragmentFinish holds the document-level
 * commands. Closing and cancelling first pass through validate and then run inside a writer
 * transaction. Printing, emailing and saving are routed through mData.handlePrint, which supplies
 * the scope and proc arguments passed on to the DAO.
 */
package cz.zalnevia.magent.order

import android.os.Bundle
import android.view.View
import android.widget.Button

import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.catalog.FragmentCatalog
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.Validator
import cz.zalnevia.magent.extensions.messageOkCancel
import cz.zalnevia.magent.extensions.replaceCRLF
import cz.zalnevia.magent.fragment.FragmentComment
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.printnew.PrintTraits
import cz.zalnevia.magent.printnew.handlePrint
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.execOnWriterWithProgressAndTransaction

class FragmentOrderWizzard : FragmentViewPager.TitleStrip<DSOrder>() {

    /**
     * Last tab of the wizard: it offers the commands that end or export the document, as menu
     * commands and as three on-screen buttons.
     */
    class FragmentFinish : FragmentData<DSOrder>(R.layout.fragment_main_simple13)
    {
        init {
            // Each handler returns true as soon as it has shown its dialog or started the print
            // flow; the actual work runs later from the dialog or print callbacks.
            commands(
                Command(MAgentApp.CMD_CLOSE_DOCUMENT, "Uzavřít doklad") { cmd, view ->
                    ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity(this@FragmentFinish))
                        .setTitle("Uzavřít '" + ifnull(mData.getDao()?.title) + "'?")
                        .setMessage("Opravdu chcete uzavřít doklad?")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes) { dialog, which ->
                            validate(cmd.id) { _, valid ->
                                if (!valid) return@validate
                                // Reached only after the user confirms and the validator reports
                                // valid. The DAO closes the document inside the transaction, and
                                // the finalizer then calls finishFragment(false).
                                execOnWriterWithProgressAndTransaction(
                                    finalizer = {
                                        finishFragment(false)
                                    },
                                    block = {
                                        mData.getDao()?.closeDocument(
                                            getAppCompatActivity(this@FragmentFinish),
                                            false
                                        )
                                    })
                            }
                        }.create().show()
                    true
                },
                Command(MAgentApp.CMD_CANCEL_DOCUMENT, "Stornovat doklad") { cmd, view ->
                    ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity(this@FragmentFinish))
                        .setTitle("Stornovat '" + ifnull(mData.getDao()?.title) + "'?")
                        .setMessage("Storno nelze vzít zpátky.\nChcete pokračovat?")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes) { dialog, which ->
                            validate(cmd.id) { _, valid ->
                                if (!valid) return@validate
                                // Same path as closing, except that closeDocument receives true.
                                // That flag is the only difference between cancelling and closing
                                // here.
                                execOnWriterWithProgressAndTransaction(
                                    finalizer = { finishFragment(false) },
                                    block = {
                                        mData.getDao()?.closeDocument(
                                            getAppCompatActivity(this@FragmentFinish),
                                            true
                                        )
                                    })
                            }
                        }.create().show()
                    true
                },
                CommandActionItem(MAgentApp.CMD_PRINT, "Vytisknout doklad", R.drawable.printer_48, R.drawable.printer_48) { cmd, view ->
                    mData.handlePrint(this) { scope, proc -> mData.getDao()?.run {
                        // Because of getDao()?.run, nothing is printed when the data object has no
                        // DAO; the callback simply does nothing.
                        printDocument(getAppCompatActivity(this@FragmentFinish), scope, proc)
                    }}
                    true
                },
                Command(101, "Přepočítat ceny") { cmd, view ->
                    getAppCompatActivity(this@FragmentFinish).messageOkCancel(
                            "Přepočítat ceny",
                            "Chcete přepočítat ceny podle ceníku '" + ifnull(mData.getDao()?.priceList?.title) + "'?") {
                        // The price recomputation has no validator and no finalizer, so the wizard
                        // stays open afterwards. It runs only when OK is chosen in
                        // messageOkCancel.
                        execOnWriterWithProgressAndTransaction(
                                progressMsg = "Přepočítávám ceny",
                                block = {
                                    mData.getDao()?.recomputeDetailPrices()
                                })
                    }
                    true
                },
                Command(MAgentApp.CMD_EMAIL_AS_PDF, "Odeslat e-mailem jako PDF") { cmd, view ->
                    mData.handlePrint(this) {scope, proc ->mData.getDao()?.emailDocument(
                            getAppCompatActivity(this@FragmentFinish),
                            scope,
                            PrintTraits.eEmailKind.PDF,
                            proc,
                            null,
                            null)}
                    true
                },
                Command(MAgentApp.CMD_EMAIL_AS_HTML, "Odeslat e-mailem jako HTML") { cmd, view ->
                    mData.handlePrint(this) { scope, proc -> mData.getDao()?.emailDocument(
                            getAppCompatActivity(this@FragmentFinish),
                            scope,
                            PrintTraits.eEmailKind.Html,
                            proc,
                            null,
                            null)}

                    true
                },
                Command(MAgentApp.CMD_SAVE_TO_PDF, "Uložit jako PDF") { cmd, view ->
                    mData.handlePrint(this) {scope,proc -> mData.getDao()?.saveDocument(
                            activity = getAppCompatActivity(this@FragmentFinish),
                            officeOrder = proc,
                            scope = scope,
                            kind = PrintTraits.eEmailKind.PDF) }
                    true
                },
                Command(MAgentApp.CMD_SAVE_TO_HTML, "Uložit jako HTML") { cmd, view ->
                    mData.handlePrint(this) { scope, proc -> mData.getDao()?.saveDocument(
                            activity = getAppCompatActivity(this@FragmentFinish),
                            officeOrder = proc,
                            scope = scope,
                            kind = PrintTraits.eEmailKind.Html) }
                    true
                }
            )
        }

        /**
         * Picks a validator by command id. Only print, close and cancel have validators; any other
         * id, or a missing DAO, goes straight to finalizer(commandId, true). Example:
         * CMD_CANCEL_DOCUMENT with a DAO uses getValidatorForCancel(); without a DAO, validator is
         * null and the command proceeds as valid.
         */
        override fun validate(commandId: Int, finalizer: (commandId: Int, valid: Boolean) -> Unit) {
            val validator: Validator? = when (commandId) {
                MAgentApp.CMD_PRINT -> mData.getDao()?.getValidatorForPrint()
                MAgentApp.CMD_CLOSE_DOCUMENT -> mData.getDao()?.getValidatorForClose()
                MAgentApp.CMD_CANCEL_DOCUMENT -> mData.getDao()?.getValidatorForCancel()
                else -> null
            }

            if (validator != null) {
                // The validator reports its result through the callback, and that result is passed
                // on to the caller's finalizer unchanged.
                validator.exec(this, commandId) { id, valid -> finalizer(id, valid) }
            } else {
                finalizer(commandId, true)
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            // The layout must contain btn0 to btn2 as Buttons, or these casts throw when the view
            // is created.
            val buttons = arrayOf<Button>(
                view.findViewById<View>(R.id.btn0) as Button,
                view.findViewById<View>(R.id.btn1) as Button,
                view.findViewById<View>(R.id.btn2) as Button
            )

            buttons[0].setText("Uzavřít doklad")
            buttons[0].setOnClickListener {
                // This button uses mData.closeDocument rather than the CMD_CLOSE_DOCUMENT command,
                // so it does not go through the confirmation dialog or the transaction shown
                // above.
                mData.closeDocument(this@FragmentFinish)
            }

            buttons[1].setText("Vytisknout doklad")
            buttons[1].setOnClickListener {
                mData.handlePrint(this) { scope, proc -> mData.getDao()?.printDocument(getAppCompatActivity(this@FragmentFinish), scope, proc) }
            }

            buttons[2].setText("Konec")
            buttons[2].setOnClickListener {
                // The wizard ends only if checkForClose runs its callback. Here finishFragment
                // receives true, whereas after closing or cancelling it receives false.
                mData.checkForClose(this@FragmentFinish) {
                    finishFragment(true)
                }
            }
        }
    }

    /**
     * Tells the base view pager which data-source class to provide as mData.
     */
    override var mDataClass: Class<DSOrder>? = DSOrder::class.java

    init {
        // The settings command uses id -1 and opens FragmentOrderSettings through
        // ActivityFragmentHost.startActivity.
        commands(
                Command(-1, "Nastavení...") { cmd, view ->
                    ActivityFragmentHost.startActivity(getAppCompatActivity(this@FragmentOrderWizzard), FragmentOrderSettings::class.java)
                    true
                }
        )
    }

    /**
     * Returns null without changing the title when no DAO is loaded. Otherwise the subtitle is the
     * client's full address passed through replaceCRLF, or the fallback text when the client or
     * the address is null.
     */
    override fun onToolbarUpdate(): DaoOrder? {
        val dao = mData.getDao() ?: return null

        mTitle = dao.title
        mSubTitle = ifnull(
            dao.client?.fullAddress?.replaceCRLF(),
                "Není vybrán zákazník"
        )
        return dao
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        // The lines' changes leave the order's totals to be recomputed; the sum tab shows them.
        if (mAdapter.currentTabHolder?.mTabClass == FragmentOrderDetail.FragmentSum::class.java)
            // The current fragment is reloaded only in the callback, that is, after
            // recomputeTotals has finished, so the sum tab shows the new figures.
            mData.recomputeTotals(this) { mAdapter.currentFragment?.reloadContent() }
        // No wizard tab is editable, but the note of an open order is written on its tab.
        (mAdapter.currentFragment as? FragmentComment<*>)?.isEditable = mData.getDao()?.isEditable == true
    }

    override fun onAddTabs() {
        // This when is exhaustive over eOrderEditStyle, so a new style value will not compile
        // until it is given a tab class here.
        val productTab = when (Opts.enumOrderEditStyle) {
            Opts.eOrderEditStyle.STANDARD -> FragmentOrderEditStandard::class.java
            Opts.eOrderEditStyle.SINGLE -> FragmentOrderEditSingle::class.java
            Opts.eOrderEditStyle.CATALOG -> FragmentCatalog::class.java
        }

        // Tab order is the wizard order, and FragmentFinish is last. Every tab receives the same
        // mArgs except Detail. Detail gets a static filter whose escaped dollar signs stop Kotlin
        // string templating, so the literal $sqlite_rowid$ token reaches argsWithStaticFilter.
        mAdapter.setTabs(arrayListOf(
                FragmentViewPager.TabInfo(
                        "Doklad",
                        FragmentOrderDetail.FragmentInvoice::class.java,
                        mArgs),
                FragmentViewPager.TabInfo(
                        "Zákazník",
                        FragmentOrderDetail.FragmentCustomer::class.java,
                        mArgs),
                FragmentViewPager.TabInfo(
                        "Výběr zboží",
                        productTab,
                        mArgs),
                FragmentViewPager.TabInfo(
                        "Detail",
                        FragmentOrderDetail::class.java,
                        MAQueryController.argsWithStaticFilter(mArgs, "o.sqlite_rowid=\$sqlite_rowid\$")
                    ),
                FragmentViewPager.TabInfo(
                        "Sumace",
                        FragmentOrderDetail.FragmentSum::class.java,
                        mArgs),
                FragmentViewPager.TabInfo(
                        "Poznámka",
                        FragmentComment::class.java,
                        mArgs),
                FragmentViewPager.TabInfo(
                        "Ukončit doklad",
                        FragmentOrderWizzard.FragmentFinish::class.java,
                        mArgs)
        ))
    }
}
