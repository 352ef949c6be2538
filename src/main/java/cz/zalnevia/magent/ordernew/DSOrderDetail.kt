/*
 * Wraps the "tblOrder" table as a data set of DaoOrder and supplies the order-level actions a
 * detail screen triggers: recomputing totals, closing or cancelling, changing the client,
 * importing stock rows and duplicating. Each action casts its FragmentData owner to Fragment to
 * reach the activity, asks the user through dialogs, and then runs the change on the current dao
 * inside daoExecOnBackgroundWithTransaction, whose finalizer receives the body's result. swapDao
 * and prepareDataSet publish the current dao to the shared OrderModelGlobal, so views reading that
 * model follow the same order.
 */
package cz.zalnevia.magent.ordernew

import android.content.ContentValues
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.client.FragmentClientListBase
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.extensions.messageYesNoCancel
import cz.zalnevia.magent.extensions.singleListOkCancel
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sync.askToSync

class DSOrderDetail: MADataSet<DaoOrder>() {
    override var mTable: String = "tblOrder"
    override val mDaoClass = DaoOrder::class.java
    /**
     * Runs recompute(false) on the current order inside a transaction with a progress message; the
     * finalizer gets the body's result, which is null when no dao is loaded.
     */
    fun recomputeTotals(activity: AppCompatActivity, finalizer: (a: Any?) -> Unit) {
        daoExecOnBackgroundWithTransaction (activity, "Přepočítávám doklad", finalizer) { dao?.recompute(false) }
    }

    /**
     * Calls finalizer(true) only after the user accepts, validate(43) passes and closeDocument has
     * run; an order that is not editable, has no detail or cannot close gets finalizer(false) at
     * once, and so does one answer of the dialog.
     */
    fun checkForClose(fragmentOwner: FragmentData<*>, finalizer: ((ok: Boolean) -> Unit)) {
        val fragment = fragmentOwner as Fragment
        val activity = fragment.appCompatActivity
        // The comparison with true is needed because let on a nullable dao yields Boolean?, so a
        // missing dao counts as not closable.
        if (dao?.let { it.isEditable && it.hasDetail && it.canClose } == true) {
            activity.messageYesNoCancel(arrayOf(dao?.title, "Uzavřít").ifnull(), "Doklad není uzavřen, přejete si jej uzavřít nyní?",
                { finalizer(false) },
                { fragmentOwner.validate(43) { _,_, -> daoExecOnBackgroundWithTransaction (activity, "Uzavírám doklad", { finalizer(true) }) { dao?.closeDocument(activity, false) } } }
            )
        } else {
            finalizer(false)
        }
    }

    /**
     * Opens the client picker filtered by the current client's address type and type, then stores
     * the picked id with setClient in a transaction; with no dao nothing happens.
     */
    fun changeClient(fragmentOwner: FragmentData<*>) {
        val fragment = fragmentOwner as Fragment
        val activity = fragment.appCompatActivity
        dao?.let { order ->
            FragmentClientListBase.selectClient(activity, null, false, order.client?.mAddressType, order.client?.mType) { idClientSelected ->
                daoExecOnBackgroundWithTransaction(activity) { order.setClient(idClientSelected) }
            }
        }
    }

    /**
     * Counts the rows of the order's stock by the sign of StockPcs and offers only the import
     * modes whose item set can differ from the previous option.
     */
    fun copyStock(fragmentOwner: FragmentData<*>) {
        val fragment = fragmentOwner as Fragment
        val activity = fragment.appCompatActivity
        dao?.let { daoOrder->
            daoOrder.stock.let { stock ->
                if(stock?.exists != true)
                    // Reached when the stock is null or its exists flag is not true.
                    activity.messageOk("Kopírovat sklad", "Operaci nelze provést.\nNení dostupný primární sklad.")
                else EntityQuery.fetchContentValues("select sum(case when StockPcs<0 then 1 else 0 end) as Negative,\n"+
                        "sum(case when StockPcs=0 then 1 else 0 end) AS Zero,\n"+
                        "sum(case when StockPcs>0 then 1 else 0 end) AS Positive\n"+
                        "from tblStockDetail where IDStock=?", daoOrder.mIDStock).let { val_:ContentValues? ->
                    val pNegative = val_?.getAsDouble("Negative").ifnull()
                    val pZero = val_?.getAsDouble("Zero").ifnull()
                    val pPositive = val_?.getAsDouble("Positive").ifnull()
                    // The three sums together give the number of tblStockDetail rows for this
                    // stock, shown in the label of ALL.
                    val pAll = pNegative+pZero+pPositive
                    if (pAll.isnull())
                        activity.messageOk("Kopírovat sklad", "Operaci nelze provést.\nSklad '${daoOrder.stock?.title}' nemá žádné položky.")
                    else {
                        val items=ArrayList<OrderDetailInterface.eCopyStockCmd>()
                        val labels=ArrayList<String>()
                        items.add     (OrderDetailInterface.eCopyStockCmd.ALL)
                        labels.add    ("Všechny položky (${Str.fmtDoubleUI(pAll)})")
                        // NONZERO is offered only when zero rows exist; for example 3 negative, 2
                        // zero and 5 positive rows give ALL (10), NONZERO (8) and POSITIVE (5).
                        if(pZero>.0)
                        {
                            items.add(OrderDetailInterface.eCopyStockCmd.NONZERO)
                            labels.add("Nenulové položky (${Str.fmtDoubleUI(pNegative + pPositive)})")
                        }
                        if(pPositive>.0)
                        {
                            items.add(OrderDetailInterface.eCopyStockCmd.POSITIVE)
                            labels.add("Kladné položky (${Str.fmtDoubleUI(pPositive)})")
                        }
                        // When only ALL was added, such as when every row is negative, the import
                        // starts directly without a choice dialog.
                        if (items.size == 1)
                            onCopyStock(activity, OrderDetailInterface.eCopyStockCmd.ALL)
                        else activity.singleListOkCancel("Importovat stav skladu '${daoOrder.stock?.title}'", labels, 0) { onCopyStock(activity, items[it]) }
                    }
                }
            }
        }
    }

    /**
     * Imports rows of mIDStock into the order with the chosen filter, passing the progress dialog
     * to copyStockToDetail; the finalizer reports the count it returned.
     */
    private fun onCopyStock(activity: AppCompatActivity, cmd: OrderDetailInterface.eCopyStockCmd) {
        dao?.let { order ->
            daoExecOnBackgroundWithTransaction(activity, "Importuji sklad '${order.stock?.title}'", { count: Int -> activity.messageOk("Import skladu '${order.stock?.title}'", "Naimportováno $count položek.\nZkontrolujte ceny a nulová množství.") }, 1) { progressDialog -> order.copyStockToDetail(order.mIDStock, cmd, progressDialog) }
        }
    }

    /**
     * Proceeds only if checkIfCanAppend allows a new order; Yes copies for the same client
     * (toClient null), while the neutral button first picks a client filtered by the order type's
     * address and client types.
     */
    fun duplicateOrder(fragmentOwner: FragmentData<*>) {
        val fragment = fragmentOwner as Fragment
        val activity = fragment.appCompatActivity
        if (DaoOrder.checkIfCanAppend(activity))
            dao?.let { order:DaoOrder ->
                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                    .setTitle("Vytvořit kopii dokladu\n${order.title}")
                    .setMessage("Opravdu chcete vytvořit kopii dokladu pod novým číslem?")
                    .setNegativeButton(R.string.no, null)
                    .setNeutralButton("Vybrat zákazníka"){_,_ -> FragmentClientListBase.selectClient(activity, null, true, order.orderType?.mIDAddressType, order.orderType?.mIDClientType) { doDuplicate(activity, fragmentOwner, it) } }
                    .setPositiveButton(R.string.yes ){_,_ -> doDuplicate(activity, fragmentOwner, null) }
                    .create().show()
            }
    }

    /**
     * On success the returned order replaces the fragment's dao through swapDao, so the screen
     * switches to the copy.
     */
    private fun doDuplicate(activity: AppCompatActivity, data: FragmentData<*>, toClient:String?) {
        dao?.let { order:DaoOrder ->
            daoExecOnBackgroundWithTransaction(activity, "Vytvářím kopii dokladu", { data.swapDao(it) }) { order.duplicate(toClient, null) }
        }
    }

    /**
     * After confirmation and validate(43), closes with the cancel flag false, then offers to sync
     * exported documents; nothing happens unless canClose is true.
     */
    fun closeDocument(fragmentOwner: FragmentData<*>) {
        dao?.let { order:DaoOrder ->
            if (order.canClose) {
                val fragment = fragmentOwner as Fragment
                val activity = fragment.appCompatActivity
                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                    .setTitle("Uzavřít '${arrayOf(dao?.title).ifnull()}'?")
                    .setMessage("Opravdu chcete uzavřít doklad?")
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes) { _, _ -> fragmentOwner.validate(43) { _,_,-> daoExecOnBackgroundWithTransaction(activity, "Uzavírám doklad", { dao?.let { askToSync(it, "sync_export_documents", activity) {} } }) { dao?.closeDocument(activity, false) } } }
                    .create().show()
            }
        }
    }

    /**
     * Same flow as closing but with validate(42) and closeDocument(activity, true); the activity
     * is finished from the sync prompt's callback.
     */
    fun cancelDocument(fragmentOwner: FragmentData<*>) {
        dao?.let { order:DaoOrder ->
            if (order.canCancel) {
                val fragment = fragmentOwner as Fragment
                val activity = fragment.appCompatActivity
                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
                    .setTitle("Stornovat '${arrayOf(dao?.title).ifnull()}'?")
                    .setMessage("Storno nelze vzít zpátky.\nChcete pokračovat?")
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes) { _, _ -> fragmentOwner.validate(42) { _,_,-> daoExecOnBackgroundWithTransaction(activity, "Stornuji doklad", { dao?.let { askToSync(it, "sync_export_documents", activity) { activity.finish() } } }) { dao?.closeDocument(activity, true) } } }
                    .create().show()
            }
        }
    }

    /**
     * The cast requires every dao swapped in to implement OrderInterface, otherwise it throws
     * ClassCastException.
     */
    override fun swapDao(dao: DaoLiveData) {
        super.swapDao(dao)
        FragmentBase.globalViewModelProvider.get(OrderModelGlobal::class.java).setIfc(dao as OrderInterface)
    }

    /**
     * Publishes the dao once the base preparation has run, so the global model holds the order
     * from the first load, not only after a swap.
     */
    override fun prepareDataSet() {
        super.prepareDataSet()
        FragmentBase.globalViewModelProvider[OrderModelGlobal::class.java].setIfc(dao as OrderInterface)
    }
}
