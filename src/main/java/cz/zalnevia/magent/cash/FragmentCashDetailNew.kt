/*
 * Shows one cash document as a pager with three tabs: detail, customer and comment. All three tabs
 * are built from the same arguments, and DS loads DaoCashDetail rows from tblCashDetail. The
 * commands registered in init close, cancel, print, e-mail and save the document. Close and cancel
 * ask for confirmation, run validate, then run the dao call through daoExecOnBackground and finish
 * the activity. Print, e-mail and save go through handlePrint, which requires an editable document
 * to be closed first.
 */
package cz.zalnevia.magent.cash

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope

import cz.zalnevia.magent.R
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.replaceCRLF
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.data.Options
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentCommentNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailLayoutNew
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew
import cz.zalnevia.magent.sql.MADataSet

import kotlinx.coroutines.launch

import kotlin.reflect.KProperty0

class FragmentCashDetailNew : FragmentViewPagerNew.ScrollableTabLayout<FragmentCashDetailNew.DS>() {
    override var mDataClass = DS::class.java

    /**
     * The data set all tabs share; its dao is what every command, observer and toolbar update
     * reads.
     */
    class DS : MADataSet<DaoCashDetail>() {
        override val mDaoClass = DaoCashDetail::class.java
        override var mTable = "tblCashDetail"
    }

    /**
     * Each semicolon-separated entry describes one cell, and its first field is the key that
     * getCell looks up below; the "#getCurrency" token in labels is paired with the getter in
     * mProperties.
     */
    class FragmentDetail : FragmentDetailLayoutNew<DS>(
        "listfn_IO:Typ:IO:Typ:I Příjem,O Výdej;" +
        "editro_id_doc:ID:IDDoc;" +
        "chklookupn:Zákazník:IDClient:Vyberte zákazníka:select Name as Name from tblClient where IDClient=?:ClientList;" +
        "listn_payment:Platba:IDPaymentType:Vyberte typ platby:select IDPaymentType as _id, Name from tblPaymentType WHERE IDCurrency=? and Flags like '%C%':_ARGS_IDCurrency;" +
        "editf_Amount:Částka #getCurrency:Amount:Zadejte částku;" +
        "info_balance:Zůstatek #getCurrency;" +
        "edit:Var. symbol:Reference:Zadejte variabilní symbol;" +
        "datero:Datum:Date:Datum vystavení dokladu;" +
        "edit:Účel platby:Purpose:Zadejte účel platby:lines 3;"
    ) {
        /**
         * Passes the argument currency id and MAgentApp.getCurrency() to Db.ifnull, so the labels
         * follow the document's own currency where the arguments carry one.
         */
        val getCurrency: String
            get() = Db.ifnull(mArgs.argsIdCurrency, MAgentApp.getCurrency())

        override val mProperties: Array<Pair<String, KProperty0<String>>> = arrayOf(
            "#getCurrency" to this::getCurrency
        )

        override fun bindObservers(owner: LifecycleOwner) {
            // The toolbar is refreshed through a posted runnable, so it runs after the current
            // change handling finishes rather than inside it.
            getCell("listfn_IO")?.afterChanged { _, _ ->
                FragmentBaseNew.handler.post { updateToolbar() }
                false
            }

            (getCell("info_balance") as CellInfo?)?.bindObserver(
                owner, "Amount", "IO"
            ) {
                // Bound to both Amount and IO, so the balance is recomputed when either changes;
                // an editable document shows the projected newBalance, a closed one its stored
                // mBalance, and "(žádný)" appears when no dao is loaded.
                mData.dao?.run { Utils.formatMoneyUI2d(if (isEditable) newBalance else mBalance) }
                    ?: "(žádný)"
            }

            // Custom observers are bound before the base ones.
            super.bindObservers(owner)
        }
    }

    class FragmentCustomer : FragmentDetailLayoutNew<DS>(
        "chklookupn:Zákazník:IDClient:Vyberte zákazníka:select Name as Name from tblClient where IDClient=?:ClientList;" +
        "info_client:Adresa:lines 5"
    ) {
        override fun bindObservers(owner: LifecycleOwner) {
            (getCell("info_client") as CellInfo?)?.bindObserver(owner, "IDClient") {
                // Re-evaluated whenever IDClient changes, so the address follows the picked
                // customer; it is empty while no client is set.
                mData.dao?.client?.fullNameOnNewLine ?: ""
            }
            super.bindObservers(owner)
        }
    }

    override fun onAddTabs() {
        // Tabs appear in this order, and each gets the same mArgs as the host.
        mAdapter.setTabs(arrayListOf(
            TabInfo("Detail", FragmentDetail::class.java, mArgs),
            TabInfo("Zákazník", FragmentCustomer::class.java, mArgs),
            TabInfo("Poznámka", FragmentCommentNew::class.java, mArgs)
        ))
    }

    init {
        // Ids 43 and 42 are also checked in validate and isActionEnabled, and handlePrint
        // validates as 43, so renumbering them must be done in all those places.
        commands(Command(id = 43, title = "Uzavřít doklad") { self, _ ->
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                .setTitle("Uzavřít '${arrayOf(mData.dao?.title).ifnull()}'?")
                .setMessage("Chcete uzavřít pokladní doklad?")
                .setNegativeButton(android.R.string.no) { _, _ -> appCompatActivity.finish() }
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    validate(self.id) { _, _ ->
                        mData.daoExecOnBackground(appCompatActivity, { appCompatActivity.finish() }) {
                            // Runs on a background thread, and the activity finishes once it
                            // completes.
                            mData.dao?.closeDoc(appCompatActivity.applicationContext, true)
                        }
                    }
                }
                .create().show()
            // Each command handler returns true.
            true
        }, Command(id = 42, title = "Stornovat doklad") { self, _ ->
            ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                .setTitle("Stornovat '${arrayOf(mData.dao?.title).ifnull()}'?")
                .setMessage("Storno nelze vzít zpátky.\nChcete pokračovat?")
                .setNegativeButton(android.R.string.no) { _, _ -> appCompatActivity.finish() }
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    validate(self.id) { _, _ ->
                        mData.daoExecOnBackground(appCompatActivity, { appCompatActivity.finish() }) {
                            // Runs on a background thread after the cancel validator passes.
                            mData.dao?.cancelDoc(appCompatActivity.applicationContext)
                        }
                    }
                }
                .create().show()
            true
        }, CommandActionItem(
            id = 32,
            title = "Vytisknout doklad",
            iconStd = R.drawable.printer_48,
            iconVec = R.drawable.printer_48
        ) { _, _ ->
            handlePrint { mData.dao?.printDoc(appCompatActivity) }
            true
        }, Command(id = 46, title = "Odeslat e-mailem jako PDF") { _, _ ->
            handlePrint {
                // Same path as printing: an editable document must be closed first.
                mData.dao?.emailDoc(
                    appCompatActivity,
                    pdf = true,
                    priceListCopy = null,
                    pdfArchiveSign = null
                )
            }
            true
        }, Command(id = 47, title = "Odeslat e-mailem jako HTML") { _, _ ->
            handlePrint {
                mData.dao?.emailDoc(
                    appCompatActivity,
                    pdf = false,
                    priceListCopy = null,
                    pdfArchiveSign = null
                )
            }
            true
        }, Command(id = 44, title = "Uložit jako PDF") { _, _ ->
            handlePrint { mData.dao?.saveDoc(appCompatActivity, pdf = true) }
            true
        }, Command(id = 45, title = "Uložit jako HTML") { _, _ ->
            handlePrint { mData.dao?.saveDoc(appCompatActivity, pdf = false) }
            true
        }
        )
    }

    // An editable document has to be closed before the finalizer may run
    fun handlePrint(finalizer: suspend (Any?) -> Unit) {
        // With no dao loaded, nothing happens. An editable document gets a prompt, is validated as
        // command 43, is closed in the background, and only then runs the finalizer. A closed
        // document runs the finalizer at once in the data set's viewModelScope, passing null.
        mData.dao?.also { dao ->
            if (dao.isEditable) ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
                .setTitle("Není povolen tisk neuzavřeného dokladu")
                .setMessage("Nejprve je nutno doklad uzavřít.\nChcete pokračovat?")
                .setNegativeButton(android.R.string.no) { _, _ -> appCompatActivity.finish() }
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    validate(43) { _, _ ->
                        mData.daoExecOnBackground(appCompatActivity, finalizer) {
                            mData.dao?.closeDoc(appCompatActivity.applicationContext, true)
                        }
                    }
                }
                .create().show()
            else mData.viewModelScope.launch { finalizer(null) }
        }
    }

    /**
     * Only 43 and 42 have validators, taken from the dao. For any other id, when no dao is loaded,
     * or when the dao returns no validator, the finalizer is called directly as valid; for
     * example, validate(32) calls finalizer(32, true).
     */
    override fun validate(cmdId: Int, finalizer: (Int, Boolean) -> Unit) {
        (mData.dao?.run {
            when (cmdId) {
                43 -> getValidatorForClose(appCompatActivity)
                42 -> getValidatorForCancel(appCompatActivity)
                else -> null
            }
        })?.exec(cmdId) { id, valid -> finalizer(id, valid) } ?: finalizer(cmdId, true)
    }

    override fun updateToolbar() {
        mData.dao?.run {
            mTitle = title
            // Line breaks in the address are replaced to fit the single-line subtitle, and the
            // fallback text is used when there is no client or address.
            mSubTitle = arrayOf(client?.fullAddress?.replaceCRLF(), "Není vybrán zákazník").ifnull()
        }
        // Title and subtitle are set before the base class draws the toolbar.
        super.updateToolbar()
    }

    /**
     * Every action is disabled while no dao is loaded. Ids 24, 25 and 43 also need the form option
     * and an editable document, 42 needs canCancel, and all other ids defer to the base class.
     */
    override fun isActionEnabled(actionId: Int) = mData.dao?.let { dao ->
        when (actionId) {
            24, 25, 43 ->
                Options.isEnabled(mFormOptions, id) && dao.isEditable
            42 -> dao.canCancel
            else -> super.isActionEnabled(actionId)
        }
    } ?: false
}
