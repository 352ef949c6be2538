/*
 * Builds a tabbed wizard for editing one order document of type DSOrderDetail. The seven tabs lead
 * from the header, customer and goods selection to the detail, sums, note and finishing pages, and
 * each tab gets the same mArgs. The toolbar shows the document title and the customer's address.
 * The last tab, FragmentFinish, has commands to close, cancel, print, reprice, email or save the
 * document. Close and cancel first call validate, which looks up a validator on the document by
 * command id, and only then run the change through daoExecOnBackgroundWithTransaction.
 */
package cz.zalnevia.magent.ordernew

import android.os.Bundle
import android.view.View
import android.widget.Button

import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.extensions.messageOkCancel
import cz.zalnevia.magent.extensions.replaceCRLF
import cz.zalnevia.magent.fragment.FragmentComment
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.printnew.handlePrint

class FragmentOrderWizzard : FragmentViewPager.TitleStrip<DSOrderDetail>() {

    init {
        // The settings command has id -1, unlike the positive ids used by the document commands
        // below, and it opens FragmentOrderListSettings in a host activity.
        commands (
            Command(-1, "Nastavení...") { _, _ ->
                ActivityFragmentHost.startActivity(getAppCompatActivity(), FragmentOrderListSettings::class.java)
                true
            }
        )
    }

    override var mDataClass = DSOrderDetail::class.java

    /**
     * Nothing is set when dao is null. When there is no client or no address, the subtitle falls
     * back to the "no customer selected" text; otherwise the line breaks in the address are
     * replaced so that it fits on one line.
     */
    override fun onToolbarUpdate() = mData.dao?.also { dao ->
        mTitle=dao.title
        mSubTitle= ifnull(dao.client?.fullAddress?.replaceCRLF(), "Není vybrán zákazník")
    }

    override fun onAddTabs() {
        // Every page is built from the same mArgs, so all the tabs work on the same order
        // document. The list order is the order in which the tabs are shown.
        mAdapter.setTabs(arrayListOf(
            TabInfo("Doklad", FragmentOrderDetail.FragmentHeader::class.java, mArgs),
            TabInfo("Zákazník", FragmentOrderDetail.FragmentCustomer::class.java, mArgs),
            TabInfo("Výběr zboží", FragmentOrderEdit::class.java, mArgs),
            TabInfo("Detail", FragmentOrderDetail.FragmentDetail::class.java, mArgs),
            TabInfo("Sumace", FragmentOrderDetail.FragmentSum::class.java, mArgs),
            TabInfo("Poznámka", FragmentComment::class.java, mArgs),
            TabInfo("Ukončit doklad", FragmentFinish::class.java, mArgs)
        ))
    }

    /**
     * Final wizard page. It has a menu of document commands and three buttons, laid out with
     * fragment_main_simple13.
     */
    class FragmentFinish : FragmentData<DSOrderDetail>(R.layout.fragment_main_simple13) {

        init {
            commands (
                Command(43, "Uzavřít doklad") { self, _ ->
                    ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity())
                        .setTitle("Uzavřít '${ifnull(mData.dao?.title)}'?")
                        .setMessage("Opravdu chcete uzavřít doklad?")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes) { _, _ ->
                            validate(self.id) { _, ok ->
                                if (!ok) return@validate
                                // This runs only after the user confirms and the close validator
                                // reports ok. finishFragment is passed as the callback next to the
                                // block, and closeDocument gets false here.
                                mData.daoExecOnBackgroundWithTransaction(getAppCompatActivity(), null, { finishFragment() }) {
                                    mData.dao?.closeDocument(getAppCompatActivity(), false)
                                }
                            }
                        }.create().show()
                    true
                },
                Command(42, "Stornovat doklad") { self, _ ->
                    ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(getAppCompatActivity())
                        .setTitle("Stornovat '${ifnull(mData.dao?.title)}'?")
                        .setMessage("Storno nelze vzít zpátky.\nChcete pokračovat?")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes) { _, _ ->
                            validate(self.id) { _, ok ->
                                if (!ok) return@validate
                                mData.daoExecOnBackgroundWithTransaction(getAppCompatActivity(), null, { finishFragment() }) {
                                    // Same path as closing, but closeDocument gets true, which is
                                    // the only difference between cancelling and closing in this
                                    // code.
                                    mData.dao?.closeDocument(getAppCompatActivity(), true)
                                }
                            }
                        }.create().show()
                    true
                },
                CommandActionItem(32, "Vytisknout doklad", R.drawable.printer_48, R.drawable.printer_48) { _,_ ->
                    handlePrint(mData, this@FragmentFinish) {
                        mData.dao?.printDocument(getAppCompatActivity(), it)
                    }
                    true
                },
                Command(101, "Přepočítat ceny") { _, _ ->
                    getAppCompatActivity().messageOkCancel("Přepočítat ceny", "Chcete přepočítat ceny podle ceníku?") {
                        // The text passed in is shown as the progress message while
                        // recomputePrices runs in the background transaction.
                        mData.daoExecOnBackgroundWithTransaction(getAppCompatActivity(), "Přepočítávám ceny") {
                            mData.dao?.recomputePrices()
                        }
                    }
                    true
                },
                Command(46, "Odeslat e-mailem jako PDF") { _, _ ->
                    handlePrint(mData, this@FragmentFinish) {
                        // The third argument is true for the PDF command and false for the HTML
                        // command below. saveDocument uses the same flag.
                        mData.dao?.emailDocument(getAppCompatActivity(), it, true, null, null)
                    }
                    true
                },
                Command(47, "Odeslat e-mailem jako HTML") { _, _ ->
                    handlePrint(mData, this@FragmentFinish) {
                        mData.dao?.emailDocument(getAppCompatActivity(), it, false, null, null)
                    }
                    true
                },
                Command(44, "Uložit jako PDF") { _, _ ->
                    handlePrint(mData, this@FragmentFinish) {
                        mData.dao?.saveDocument(getAppCompatActivity(), it, true)
                    }
                    true
                },
                Command(45, "Uložit jako HTML") { _, _ ->
                    handlePrint(mData, this@FragmentFinish) {
                        mData.dao?.saveDocument(getAppCompatActivity(), it, false)
                    }
                    true
                }
            )
        }

        // Commands without a validator are accepted straight away
        override fun validate(cmdId: Int, finalizer: Finalizer) {
            // The command id picks the validator: 43 uses validatorForClose, 42 uses
            // validatorForCancel and 32 uses validatorForPrint. For any other id, such as 101, or
            // when dao or the validator is null, finalizer(cmdId, true) runs at once.
            when(cmdId) {
                43 -> mData.dao?.validatorForClose
                42 -> mData.dao?.validatorForCancel
                32 -> mData.dao?.validatorForPrint
                else -> null
            }?.exec(getAppCompatActivity(), cmdId) { id, ok -> finalizer(id, ok) } ?: finalizer(cmdId, true)
        }

        /**
         * The buttons repeat some of the menu actions, but btn0 calls mData.closeDocument directly
         * and does not go through validate.
         */
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            view.findViewById<Button>(R.id.btn0).apply {
                text="Uzavřít doklad"
                setOnClickListener {
                    mData.closeDocument(this@FragmentFinish)
                }
            }
            view.findViewById<Button>(R.id.btn1).apply {
                text="Vytisknout doklad"
                setOnClickListener {
                    handlePrint(mData, this@FragmentFinish) {
                        mData.dao?.printDocument(getAppCompatActivity(), it)
                    }
                }
            }
            view.findViewById<Button>(R.id.btn2).apply {
                text="Konec"
                setOnClickListener {
                    // finishFragment runs in the callback whatever dsChanged reports.
                    mData.checkForClose (this@FragmentFinish) { dsChanged ->
                        finishFragment()
                    }
                }
            }
        }
    }
}
