/*
 * Shows and edits one cash document as a tabbed screen with detail, customer and comment tabs, all
 * backed by one DS data set over tblCashDetail. The companion opens the screen. For a new document
 * it finds a cash box for the currency, or creates one after the user agrees, then saves a new row
 * and starts the host activity with that row id. Close and cancel commands ask for confirmation,
 * run validate, then change the document inside a writer transaction. Print, e-mail and save go
 * through handlePrint, and going back may first offer to close an open document and then to sync
 * it.
 */
package cz.zalnevia.magent.cash

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.data.Validator
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.extensions.messageYesNoCancel
import cz.zalnevia.magent.extensions.replaceCRLF
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentComment
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.printnew.PrintTraits
import cz.zalnevia.magent.printnew.handlePrint
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.execOnWriterWithProgressAndTransaction
import cz.zalnevia.magent.sql.execOnWriterWithTransaction
import cz.zalnevia.magent.sync.SyncImpl

class FragmentCashDetail: FragmentViewPager.ScrollableTabLayout<FragmentCashDetail.DS>() {
    /**
     * Data set bound to the tblCashDetail table, loading rows as DaoCashDetailPL objects; the
     * fragment and its tabs all read the current document through getDao().
     */
    class DS: MADataSet<DaoCashDetail>() {
        override var mTable = "tblCashDetail"
        override val mDaoClass = DaoCashDetailPL::class.java

        /**
         * The finalizer gets false when nothing was closed: no dao, a document that is not
         * editable or cannot be closed, or a "no" answer. It gets true only after the close ran.
         */
        fun checkForClose(fragmentOwner: FragmentData<*>, finalizer: (fModified: Boolean) -> Unit) {
            val activity = fragmentOwner.appCompatActivity

            // Comparing with != true makes a missing dao take the same early exit as a document
            // that cannot be closed.
            if (getDao()?.let {
                    it.isEditable && it.canClose
                } != true) {
                // nelze upravovat
                finalizer( false)
                return
            }

            // The dialog title falls back to "Uzavřít" when there is no dao or it has no title.
            activity.messageYesNoCancel(
                    getDao()?.title.ifnull("Uzavřít"),
                    "Pokladní doklad není uzavřen, přejete si jej uzavřít nyní?", {
                // no
                finalizer( false)
            }) {
                // yes
                fragmentOwner.validate(MAgentApp.CMD_CLOSE_DOCUMENT) { cmdCode, success ->
                    // a refusing validator (success false) ends here
                    if (success) fragmentOwner.execOnWriterWithProgressAndTransaction(
                            "Uzavírám doklad", { _ ->
                        finalizer( true)
                    }) {
                        // Runs inside the progress-and-transaction call; finalizer(true) is passed
                        // to the same call as its callback, so the caller learns the document
                        // changed.
                        getDao()?.closeDocument(activity, false)
                    }
                }
            }
        }
    }

    override var mDataClass = DS::class.java

    companion object {
        /**
         * idCash_ is a var because it may be filled twice: by the lookup below, or later by the
         * cash box created in the dialog callback.
         */
        fun startNewCashDocument(activity: AppCompatActivity, fIncome: Boolean, idCash: String?, idClient: String?, amount: Double?, reference: String?, idCurrency: String?) {
            var idCash_ = idCash
            // An explicit idCurrency wins; otherwise the default currency decides which cash box
            // may be created.
            val defaultCurrency = idCurrency ?: DaoCurrency.getDefaultCurrency()
            if (idCash_.isnull()) {
                // Without a given cash id, takes IDCash from tblCash. The currency filter applies
                // only when idCurrency was passed, so with none any cash box may be chosen; a null
                // result leads to the branch below.
                idCash_ = EntityQuery.from("tblCash").let { q ->
                    if (!idCurrency.isnull()) q.where("IDCurrency=?", idCurrency)
                    q
                }.selectString("IDCash")
            }

            if (idCash_ == null) {
                // equalsToAny returns the index of the match, so any value >= 0 means the currency
                // is one of the three for which a cash box may be created.
                if (Str.equalsToAny(defaultCurrency, "CZK", "EUR", "USD") >= 0) {
                    val title = "Založit pokladnu v '${defaultCurrency}' ?"
                    val message = "Nebyla nalezena pokladna pro měnu '${defaultCurrency}'.\nChcete ji nyní založit?"

                    // The cash box and the document are created only in the "yes" callback; "no"
                    // creates nothing.
                    activity.messageYesNo(title, message) {
                        // yes
                        idCash_ = DaoCash.createFor(defaultCurrency).mIDCash
                        insertCashDocument(idCash_, idClient, fIncome, amount, reference, activity)
                    }
                } else {
                    activity.messageOk("Nelze založit pokladnu v '${defaultCurrency}'",
                            "Pokladnu lze založit pouze v CZK, EUR nebo USD.")
                }
                // Returning here keeps insertCashDocument from being called with the still-null
                // id; the dialog callback does the insert itself.
                return
            }

            insertCashDocument(idCash_, idClient, fIncome, amount, reference, activity)
        }

        /**
         * Does nothing when idCash is null. Otherwise it builds a PL document with the given
         * client, direction, amount and reference and payment type "H", and stores it before
         * opening the screen.
         */
        private fun insertCashDocument(idCash: String?, idClient: String?, fIncome: Boolean, amount: Double?, reference: String?, activity: AppCompatActivity) {
            idCash?.also {
                val bundle = Bundle()
                DaoCashDetail.createNewFor(idCash).also { dao ->
                    dao.mIDClient = idClient
                    dao.mType = DaoCashDetail.Companion.eCashType.PL.text
                    dao.mIO = if (fIncome) "I" else "O"
                    dao.mAmount = amount.ifnull()
                    dao.mIDPaymentType = "H"
                    dao.mReference = reference
                    // replace() runs before the bundle is filled so that mSqlid, read next,
                    // belongs to the stored row.
                    dao.replace()

                    bundle.putLong("sqlite_rowid", dao.mSqlid)
                    bundle.putString("ARGS_IDCash", idCash)
                    // A new document opens editable and already in edit mode, unlike startFor,
                    // which passes only the row id.
                    bundle.putBoolean("editable", true)
                    bundle.putBoolean("edit_mode", true)

                    ActivityFragmentHost.startActivity(activity, FragmentCashDetail::class.java, bundle)
                }
            }
        }

        fun startFor(activity: AppCompatActivity, daoCashDetail: DaoCashDetail?) {
            // A null dao or one never stored (mSqlid 0 or less) opens nothing.
            if (daoCashDetail != null && daoCashDetail.mSqlid > 0L) {
                ActivityFragmentHost.startActivity(activity, FragmentCashDetail::class.java, daoCashDetail.mSqlid)
            }
        }
    }

    override var isEditable: Boolean
        get() = super.isEditable
        set(value) {
            super.isEditable = value
        }

    /**
     * The debug switch bypasses every check. Otherwise a missing dao disables all actions. Edit,
     * delete and close need both the form option and an editable document; cancel depends only on
     * dao.canCancel.
     */
    override fun isActionEnabled(actionId: Int): Boolean {
        val dao = mData.getDao()

        if (Config.DEBUG && Config.fEnableAllActions) {
            return true
        }

        if (dao == null) return false
        return when (actionId) {
            MAgentApp.CMD_EDIT, MAgentApp.CMD_DELETE -> Settings.isEnabled(mFormOptions, actionId) && dao.isEditable
            MAgentApp.CMD_CANCEL_DOCUMENT -> dao.canCancel
            MAgentApp.CMD_CLOSE_DOCUMENT -> Settings.isEnabled(mFormOptions, actionId) && dao.isEditable
            else -> super.isActionEnabled(actionId)
        }
    }

    override fun onAddTabs() {
        // All three tabs receive the same mArgs, so they share the row id and currency arguments.
        mAdapter.setTabs(arrayListOf(
            FragmentViewPager.TabInfo("Detail", FragmentDetail::class.java, mArgs),
            FragmentViewPager.TabInfo("Zákazník", FragmentCustomer::class.java, mArgs),
            FragmentViewPager.TabInfo("Poznámka", FragmentComment::class.java, mArgs)
        ))
    }

    /**
     * With no dao the title is left unchanged and null is returned. Otherwise the subtitle is the
     * client's address on one line, or a placeholder when no client is set.
     */
    override fun onToolbarUpdate(): DaoCashDetail? {
        return mData.getDao()?.also {
            mTitle = it.title
            mSubTitle = it.client?.fullAddress?.replaceCRLF().ifnull("Není vybrán zákazník")
        }
    }

    /**
     * When the document was just closed, leaving waits for the sync prompt's callback; otherwise
     * super is called at once.
     */
    override fun onBackPressed(finalizer: ((fModified: Boolean) -> Unit)?) {
        mData.checkForClose(this) { fModified ->
            if (fModified) {
                SyncImpl.askToSync("SyncExportDocuments", mData.getDao()?.title, appCompatActivity) {
                    super.onBackPressed(finalizer)
                }
            } else super.onBackPressed(finalizer)
        }
    }

    // runs the document validator for cancel (42) or close (43) before passing on
    override fun validate(cmdId: Int, finalizer: (Int, Boolean) -> Unit) {
        // Only cancel and close have validators. Any other command, or no dao, reports success at
        // once with the same cmdId.
        val dao = mData.getDao()
        val validator: Validator? = dao?.let {
            when (cmdId) {
                MAgentApp.CMD_CANCEL_DOCUMENT -> it.validatorForCancel
                MAgentApp.CMD_CLOSE_DOCUMENT -> it.validatorForClose
                else -> null
            }
        }
        if (validator != null) {
            // The validator's command code and result are handed to the finalizer unchanged.
            validator.exec(this, cmdId) { i, z ->
                finalizer(i, z)
            }
            return
        }
        finalizer(cmdId, true)
    }

    init {
        // Each command returns true right away; the real work happens later in the dialog
        // callbacks.
        commands(
            Command(MAgentApp.CMD_CLOSE_DOCUMENT, "Uzavřít doklad") { self, _ ->
                appCompatActivity.also { activity ->
                    activity.messageYesNo("Uzavřít '${mData.getDao()?.title.ifnull()}'?",
                            "Chcete uzavřít pokladní doklad?") {
                        // yes
                        validate(self.id) { cmdCode, success ->
                            if (success) execOnWriterWithTransaction {
                                // Runs only after the user confirmed and the close validator
                                // reported success.
                                mData.getDao()?.closeDoc(appCompatActivity, true)
                            }
                        }
                    }
                }
                true
            },
            Command(MAgentApp.CMD_CANCEL_DOCUMENT, "Stornovat doklad") { self, _ ->
                appCompatActivity.also { activity ->
                    activity.messageYesNo("Stornovat '${mData.getDao()?.title.ifnull()}'?",
                            "Storno nelze vzít zpátky.\nChcete pokračovat?") {
                        // yes
                        validate(self.id) { cmdCode, success ->
                            if (success) execOnWriterWithTransaction {
                                mData.getDao()?.also {
                                    // The dao returned by the cancel replaces the current one when
                                    // it is not null. The toolbar is refreshed in both cases.
                                    // The finalizer runs on the writer thread; the swap and the
                                    // toolbar (LiveData, views) go to the main thread.
                                    it.cancelDoc(appCompatActivity) { detail ->
                                        FragmentBase.handler.post {
                                            detail?.also { daoLiveData ->
                                                mData.swapDao(daoLiveData)
                                            }
                                            updateToolbar()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                true
            },
            CommandActionItem(MAgentApp.CMD_PRINT, "Vytisknout doklad", R.drawable.printer_48, R.drawable.printer_48) { _, _ ->
                mData.handlePrint(this) { scope, detailed ->
                    mData.getDao()?.let {
                        it.printDocument(appCompatActivity, scope, detailed)
                    }
                }
                true
            },
            Command(MAgentApp.CMD_EMAIL_AS_PDF, "Odeslat e-mailem jako PDF") { _, _ ->
                mData.handlePrint(this) { scope, detailed ->
                    mData.getDao()?.let {
                        // Same flow as printing, but sends the document by e-mail in PDF form.
                        it.emailDocument(appCompatActivity, scope, PrintTraits.eEmailKind.PDF, detailed, null, null)
                    }
                }
                true
            },
            Command(MAgentApp.CMD_EMAIL_AS_HTML, "Odeslat e-mailem jako HTML") { _, _ ->
                mData.handlePrint(this) { scope, detailed ->
                    mData.getDao()?.let {
                        it.emailDocument(appCompatActivity, scope, PrintTraits.eEmailKind.Html, detailed, null, null)
                    }
                }
                true
            },
            Command(MAgentApp.CMD_SAVE_TO_PDF, "Uložit jako PDF") { _, _ ->
                mData.handlePrint(this) { scope, detailed ->
                    mData.getDao()?.let {
                        // saveDocument takes the same scope and detailed values as printing, with
                        // the output kind chosen per command.
                        it.saveDocument(appCompatActivity, scope, PrintTraits.eEmailKind.PDF, detailed)
                    }
                }
                true
            },
            Command(MAgentApp.CMD_SAVE_TO_HTML, "Uložit jako HTML") { _, _ ->
                mData.handlePrint(this) { scope, detailed ->
                    mData.getDao()?.let {
                        it.saveDocument(appCompatActivity, scope, PrintTraits.eEmailKind.Html, detailed)
                    }
                }
                true
            },
        )
    }

    /**
     * The layout has a customer lookup on IDClient and a five-line info cell that shows the chosen
     * client.
     */
    class FragmentCustomer: FragmentDetailLayout<DS>(
            "chklookupn:Zákazník:IDClient:Vyberte zákazníka:select Name as Name from tblClient where IDClient=?:ClientListDeliveryChoice;" +
            "info_client:Adresa:lines 5") {
        /**
         * The info cell is recomputed whenever IDClient changes and shows an empty string when no
         * client is found.
         */
        override fun bindObservers(owner: LifecycleOwner) {
            (getCell("info_client") as CellInfo?)?.bindObserver(owner, arrayOf("IDClient")) {
                val client = mData.getDao()?.client
                if (client != null) client.fullNameOnNewLine else ""
            }

            super.bindObservers(owner)
        }
    }

    /**
     * The "#getCurrency" markers in the labels are filled from mProperties, so amount and balance
     * show the document's currency.
     */
    class FragmentDetail: FragmentDetailLayout<DS>(
            "listfn_IO:Typ:IO:Typ:I Příjem,O Výdej;" +
            "editro_id_doc:ID:IDDoc;" +

            "chklookupn:Zákazník:IDClient:Vyberte zákazníka:select Name as Name from tblClient where IDClient=?:ClientListAll;" +
            "listn_payment:Platba:IDPaymentType:Vyberte typ platby:select IDPaymentType as _id, Name from tblPaymentType WHERE IDCurrency=? and Flags like '%C%':ARGS_IDCurrency;" +
            "editf_Amount:Částka #getCurrency:Amount:Zadejte částku;" +
            "info_balance:Zůstatek #getCurrency;" +
            "edit:Var. symbol:Reference:Zadejte variabilní symbol;" +

            "datero:Datum:Date:Datum vystavení dokladu;" +

            "edit:Účel platby:Purpose:Zadejte účel platby:lines 3;") {
        /**
         * Uses the currency from the arguments and falls back to the default currency when none
         * was passed.
         */
        val getCurrency: String
            get() = mArgs.argsIdCurrency.ifnull(DaoCurrency.getDefaultCurrency())

        override val mProperties = arrayOf("#getCurrency" to ::getCurrency)

        override var isEditable: Boolean
            get() = super.isEditable
            set(value) {
                super.isEditable = value
            }

        override fun bindObservers(owner: LifecycleOwner) {
            // Changing the income/expense choice posts a toolbar refresh to the shared handler, so
            // the title is rebuilt after the change is applied.
            getCell("listfn_IO")?.afterChanged { cell, _ ->
                FragmentBase.handler.post { updateToolbar() }
                false
            }

            (getCell("info_balance") as CellInfo?)?.bindObserver(owner, arrayOf("Amount", "IO")) {
                mData.getDao()?.let {
                    // An editable document shows newBalance, which follows edits to Amount and IO;
                    // a closed one shows the stored mBalance. "(žádný)" appears when no dao is
                    // loaded.
                    Utils.formatMoneyUI2d(if (it.isEditable) it.newBalance else it.mBalance)
                } ?: "(žádný)"
            }

            super.bindObservers(owner)
        }
    }
}
