/*
 * Runs the user-facing commands on the current order (tblOrder rows as DaoOrder): recomputing
 * totals, closing, repairing, cancelling, copying stock, duplicating, changing the client, and
 * emailing or saving. Most commands follow the same path: confirm with the user, validate the
 * command permission through the fragment, then run the DAO work through
 * execOnWriterWithProgressAndTransaction with a progress caption and a finalizer. Each step
 * re-reads the current DAO with getDao() inside its callbacks instead of keeping one captured.
 * swapDao and prepareDataSet publish the current DAO into the global OrderModelGlobal so that
 * order fragments share it.
 */
package cz.zalnevia.magent.order

import cz.zalnevia.magent.R
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.client.FragmentClientListBase
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.messageYesNo
import cz.zalnevia.magent.extensions.messageYesNoCancel
import cz.zalnevia.magent.extensions.singleListOkCancel
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.printnew.PrintTraits
import cz.zalnevia.magent.printnew.handlePrint
import cz.zalnevia.magent.sql.execOnWriterWithProgressAndTransaction
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sync.SyncImpl

class DSOrder: MADataSet<DaoOrder>() {
    override var mTable: String = "tblOrder"
    override val mDaoClass = DaoOrder::class.java
    override var mfUseTransactionOnEdit = true

    /**
     * Only an editable DAO is recomputed, and the call to the writer is made while holding the
     * DAO's monitor. With no DAO, or one that is not editable, the finalizer still runs with null,
     * so callers can rely on it being called in both branches.
     */
    fun recomputeTotals(fragmentOwner: FragmentData<*>, force:Boolean = false, finalizer:((Any?) -> Unit)? = null): Unit? {
        val dao = getDao()
        return if(dao?.isEditable == true) {
            synchronized(dao) {
                fragmentOwner.execOnWriterWithProgressAndTransaction("Přepočítávám doklad", finalizer) { dao.recomputeTotals(force) }
            }
        } else
            finalizer?.invoke(null)
    }

    fun checkForClose(fragmentOwner: FragmentData<*>, finalizer: (Boolean) -> Unit) {
        val dao = getDao()
        // The close prompt appears only for an editable order that has detail lines and can be
        // closed. Every other case reports false at once.
        if(dao?.isEditable == true && dao.hasDetail && dao.canClose) {
            fragmentOwner.appCompatActivity.messageYesNoCancel(dao?.title.ifnull("Uzavřít"),
                "Doklad není uzavřen, přejete si jej uzavřít nyní?",
                { finalizer(false) })
                { fragmentOwner.validate(MAgentApp.CMD_CLOSE_DOCUMENT) { _, fGiven -> if(fGiven)
                    // After validation succeeds, the finalizer passes fGiven (true) back once the
                    // writer task ends. A refused validation reports false.
                    fragmentOwner.execOnWriterWithProgressAndTransaction("Uzavírám doklad", { finalizer(fGiven) }) { this@DSOrder.getDao()?.closeDocument(fragmentOwner.appCompatActivity, false) }
                else
                    finalizer(false)
                }
            }
        } else
            finalizer(false)
    }

    /**
     * Returns the DAO immediately, while the client change happens later in the picker callback.
     * The picker is filtered by the current client's address type and type. setClient and replace
     * run together in one writer transaction.
     */
    fun changeClient(fragmentOwner: FragmentData<*>): DaoOrder? {
        val dao = getDao()
        return dao?.apply {
            FragmentClientListBase.selectClient(fragmentOwner.appCompatActivity, null, false, client?.mAddressType, client?.mType) { idNewClient ->
                fragmentOwner.execOnWriterWithProgressAndTransaction("Změna zákazníka") {
                    setClient(idNewClient)
                    replace()
                }
            }
        }
    }

    fun copyStock(fragmentOwner: FragmentData<*>): Any? {
        val stock = getDao()?.stock
        // Copying needs the order's primary stock to exist.
        return if(stock == null || true != stock.exists) {
            fragmentOwner.appCompatActivity.messageOk("Kopírovat sklad", "Operaci nelze provést.\nNení dostupný primární sklad.")
        } else getDao()?.apply {
            var total: Double
            // Counts the stock's detail rows by the sign of StockPcs in one query.
            val cv = EntityQuery.selectContentValues("select sum(case when StockPcs<0 then 1 else 0 end) as Negative,\n" +
                "sum(case when StockPcs=0 then 1 else 0 end) AS Zero,\n" +
                "sum(case when StockPcs>0 then 1 else 0 end) AS Positive\n" +
                "from tblStockDetail where IDStock=?", mIDStock)
            val fvPositive = ifnull(cv?.getAsDouble("Positive"))
            val fvNull = ifnull(cv?.getAsDouble("Zero"))
            val fvNegative = ifnull(cv?.getAsDouble("Negative"))
            // For example, Positive 5, Zero 3 and Negative 2 give a total of 10.
            total = fvPositive + fvNull + fvNegative
            // A stock with no counted rows ends here with a message, and no list is offered.
            if(isnull(total)) {
                fragmentOwner.appCompatActivity.messageOk("Kopírovat sklad", "Operaci nelze provést.\nSklad '${stock?.title}' nemá žádné položky.")
            } else {
                // fntItems and itemList are filled in step so the index chosen in the dialog
                // selects the matching command. ALL is always offered first at index 0.
                val fntItems = arrayListOf<OrderDetailInterface.eCopyStockCmd>()
                val itemList = arrayListOf<String>()

                fntItems.add(OrderDetailInterface.eCopyStockCmd.ALL)
                itemList.add("Všechny položky (${Str.fmtDoubleUI(total)})")

                // NONZERO is offered only when zero rows exist. In the example it is labelled 7 (5
                // + 2).
                if (fvNull > 0.0) {
                    fntItems.add(OrderDetailInterface.eCopyStockCmd.NONZERO)
                    itemList.add("Nenulové položky (${Str.fmtDoubleUI(fvPositive + fvNegative)})")
                }
                // POSITIVE is offered only when negative rows exist. In the example it is labelled
                // 5.
                if (fvNegative > 0.0) {
                    fntItems.add(OrderDetailInterface.eCopyStockCmd.POSITIVE)
                    itemList.add("Kladné položky (${Str.fmtDoubleUI(fvPositive)})")
                }

                // Inside apply, this refers to the DAO, so the dataset is captured here to re-read
                // the current DAO after the dialog.
                val odr = this@DSOrder

                fragmentOwner.appCompatActivity.singleListOkCancel("Importovat stav skladu '${stock?.title}'", itemList, 0) { i: Int ->
                    val fnt = fntItems[i]
                    odr.getDao()?.run {
                        fragmentOwner.execOnWriterWithProgressAndTransaction("Importuji sklad '${stock?.title}'", { result: Result<Int> ->
                            if(result.isSuccess)
                                // The import count from the successful result is reported, with a
                                // reminder to check prices and zero quantities.
                                fragmentOwner.appCompatActivity.messageOk("Import skladu '${stock?.title}'", "Naimportováno ${result.getOrNull()} položek.\nZkontrolujte ceny a nulová množství.")
                        }, 1, 0L) {
                            // Here this is the DAO from run, passed together with the stock id and
                            // the chosen command.
                            copyStockToDetail(mIDStock, fnt, this)
                        }
                    }
                }
            }
        }
    }

    fun duplicateOrder(fragmentOwner: FragmentData<*>, fRetainPriceAndPcs: Boolean) {
        // When forIdClient yields null, the current order's client is used to check the order
        // type. lIDClient is still passed to duplicate unchanged.
        fun doDuplicate(lIDClient: String?) {
            getDao()?.run {
                checkOrderType(fragmentOwner.appCompatActivity, DaoClient.forIdClient(lIDClient) ?: client) { lIDDocumentType ->
                    fragmentOwner.execOnWriterWithProgressAndTransaction("Vytvářím kopii dokladu",  { result: Result<DaoOrder> ->
                        if (result.isSuccess)
                            // On success the fragment switches to the new copy.
                            fragmentOwner.swapDao(result.getOrNull() as DaoOrder)
                    }) { duplicate(lIDDocumentType, lIDClient, mIDVisit, fRetainPriceAndPcs) }
                }
            }
        }

        DaoOrder.checkIfCanAppend(fragmentOwner.appCompatActivity) { lIDOriginal ->
            if(0L != lIDOriginal)
                FragmentOrderDetail.startActivity(fragmentOwner.appCompatActivity, lIDOriginal, false)
            else
                getDao()?.run {
                    ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(fragmentOwner.appCompatActivity)
                        .setTitle("Vytvořit kopii dokladu\n${title}")
                        .setMessage("Opravdu chcete vytvořit kopii dokladu pod novým číslem?")
                        .setNegativeButton(R.string.no, null)
                        .setNeutralButton("Vybrat zákazníka") { _, _ ->
                            FragmentClientListBase.selectClient(fragmentOwner.appCompatActivity, null, true, orderType?.mIDAddressType, orderType?.mIDClientType) { lIDClient ->
                                doDuplicate(lIDClient)
                            }
                        }
                        .setPositiveButton(R.string.yes) { _, _ -> doDuplicate(null) }
                        .create().show()
                }
        }
    }

    fun closeDocument(fragmentOwner: FragmentData<*>) {
        getDao()?.run {
            // Only a closable order is offered for closing.
            if(canClose) {
                fragmentOwner.appCompatActivity.messageYesNo("Uzavřít '${title.ifnull()}'?", "Opravdu chcete uzavřít doklad?")
                    {
                        fragmentOwner.validate(MAgentApp.CMD_CLOSE_DOCUMENT) { _, fGiven -> if(fGiven) {
                            // Closing passes false, which sets it apart from cancellation. After
                            // the writer task, the user is asked to sync the exported documents.
                            fragmentOwner.execOnWriterWithProgressAndTransaction("Uzavírám doklad", { SyncImpl.askToSync("SyncExportDocuments", getDao()?.title, fragmentOwner.appCompatActivity) }) { getDao()?.closeDocument(fragmentOwner.appCompatActivity, false) }
                    } } }
                }
        }
    }

    fun repairDocument(fragmentOwner: FragmentData<*>) {
        getDao()?.run {
            // Only a closed order can be repaired, and repairing is validated with the
            // close-document command.
            if(isClosed) {
                fragmentOwner.appCompatActivity.messageYesNo("Opravit '${title.ifnull()}'?", "Opravdu chcete opravit uzavřený doklad?")
                    {
                        fragmentOwner.validate(MAgentApp.CMD_CLOSE_DOCUMENT) { _, fGiven -> if(fGiven)
                            // The options menu is invalidated afterwards so it matches the
                            // document's new state.
                            fragmentOwner.execOnWriterWithProgressAndTransaction("Modifikuji doklad", { fragmentOwner.appCompatActivity.invalidateOptionsMenu() }) { getDao()?.repairDocument(fragmentOwner.appCompatActivity) }
                        }}
            }
        }
    }

    fun cancelDocument(fragmentOwner: FragmentData<*>) {
        getDao()?.run {
            if(canCancel) {
                fragmentOwner.appCompatActivity.messageYesNo("Stornovat '${title.ifnull()}'?", "Storno nelze vzít zpátky.\nChcete pokračovat?")
                    {
                        fragmentOwner.validate(MAgentApp.CMD_CANCEL_DOCUMENT) { _, fGiven -> if(fGiven)
                            // Cancellation uses the same closeDocument routine with true, after
                            // validation of CMD_CANCEL_DOCUMENT. It then asks to sync, just as
                            // closing does.
                            fragmentOwner.execOnWriterWithProgressAndTransaction("Stornuji doklad", { SyncImpl.askToSync("SyncExportDocuments", getDao()?.title, fragmentOwner.appCompatActivity) }) { getDao()?.closeDocument(fragmentOwner.appCompatActivity, true) }
                    } }
            }
        }
    }

    fun emailDocument(fragmentOwner: FragmentData<*>, eEmailKind: PrintTraits.eEmailKind) {
        // For clients whose isMRDRCode holds, the recipient comes from the EdifactEmail setting.
        // Otherwise it is the client's own mEmail.
        handlePrint(fragmentOwner) { scope, fNoPrices ->
            getDao()?.emailDocument(fragmentOwner.appCompatActivity, scope, eEmailKind, fNoPrices, getDao()?.client?.run { if(isMRDRCode()) Settings.getString("EdifactEmail") else mEmail }, null)
        }
    }

    fun saveDocument(fragmentOwner: FragmentData<*>, eEmailKind: PrintTraits.eEmailKind) {
        handlePrint(fragmentOwner) { scope, fNoPrices ->
            getDao()?.saveDocument(fragmentOwner.appCompatActivity, scope, eEmailKind, fNoPrices)
        }
    }

    override fun swapDao(dao: DaoLiveData) {
        super.swapDao(dao)

        // propagate to fragments handling current dao
        FragmentBase.globalViewModelProvider.get(OrderModelGlobal::class.java).ifc = dao as OrderInterface
    }
    override fun prepareDataSet() {
        super.prepareDataSet()

        // propagate to initial fragments
        FragmentBase.globalViewModelProvider.get(OrderModelGlobal::class.java).ifc = getDao() as OrderInterface
    }
}
