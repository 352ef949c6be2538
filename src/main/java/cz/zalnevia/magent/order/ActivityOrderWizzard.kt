/*
 * Guides the user through making an order. On a fresh start it either offers to reopen the newest
 * open order, when an option allows only one open order, or starts a client picker.
 * onActivityResult then settles the order type, openOrCreateOrder creates or loads the order row
 * and asks for a price list when the row has none, and openOrder stores the order in the shared
 * FragmentOrderDetail.mOrder and shows the edit page. The buttons all act on that shared order.
 * mArgs holds the order rowid and the printed flag so that onResume can rebuild the screen.
 */
package cz.zalnevia.magent.order

import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder
import cz.zalnevia.magent.activity.ActivityFragmentHost.MyAlertDialogOrientationChangeAwareBuilder
import cz.zalnevia.magent.activity.ActivityResultReceiver
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.client.FragmentClientListNewBase
import cz.zalnevia.magent.core.AsyncBlock
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.Options
import cz.zalnevia.magent.sql.AppCompatActivityInterface

class ActivityOrderWizzard : AppCompatActivity(), ActivityResultReceiver, AppCompatActivityInterface
{
    companion object {
        const val ORDER_SQLID = "order_sqlid"
        const val IS_PRINTED = "s_printed"
    }

    override val appActivity: Activity
        get() = this

    override var layoutOrientation: Int
        get() = requestedOrientation
        set(value) { requestedOrientation = value }

    internal var iState = 0
    // Assigned first in onCreate. isPrinted, onResume and openOrder all read or write it, so
    // nothing may touch it before onCreate has run.
    lateinit var mArgs : Bundle

    // Backed by mArgs rather than a field, so the flag is written into saved state together with
    // the order rowid.
    var isPrinted: Boolean
        get() = mArgs.getBoolean(IS_PRINTED, false)
        set(value) { mArgs.putBoolean(IS_PRINTED, value) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the views inflated below.
        setTheme(MAgentApp.THEME_AppCompat)
        super.onCreate(savedInstanceState)

        mArgs = MAgentApp.getArgs(this, savedInstanceState)

        setContentView(R.layout.fragment_order_wizzard)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Clearing the flag keeps onResume from showing the print question again when the user
        // comes back from the document screen.
        findViewById<Button>(R.id.btn_document).setOnClickListener {
            isPrinted = false
            FragmentOrderDetail.startActivity(this, FragmentOrderDetail.mOrder.mSqlid, true)
        }

        findViewById<Button>(R.id.btn_close).setOnClickListener {
            // The block that finishes the activity is passed to close. It runs here only when
            // close returns false.
            AsyncBlock{
                finish()
            }.let {
                if( !FragmentOrderDetail.mOrder.close(this, false, it))
                    it.execute()
            }
        }

        findViewById<Button>(R.id.btn_print).setOnClickListener {
            // After printing, the flag is set and the edit page is rebuilt from the same shared
            // order.
            AsyncBlock{
                with(FragmentOrderDetail.mOrder){
                    print(this@ActivityOrderWizzard, onPrintComplete)
                    isPrinted = true
                    navigateTo(1, this)
                }
            }.let {
                if (!FragmentOrderDetail.mOrder.close(this, false, it))
                    it.execute()
            }
        }

        //to rotate work same way when reading client and open dialog and rotating
        if(savedInstanceState != null){
            // On recreation, the dialog held in ActivityFragmentHost.activeDialog is shown again
            // and its dismiss listener is reattached. onDestroy detached that listener earlier.
            ActivityFragmentHost.activeDialog?.let {
                it.show()
                MyAlertDialogOrientationChangeAwareBuilder.restoreOnDismissListener(it)
            }
        }else{
            val onlyOneOpenOrder = Options.getInt("Forms\\form_order_detail\\OnlyOneOpenOrder")
            // Picks the open (rowstat 'N') order with the newest IssueDate. The result is tested
            // for being greater than 0 below.
            val lastOpenOrder = Db.fetchLongNotNull("select sqlite_rowid from tblOrder where rowstat='N' order by IssueDate desc")

            // Both the option and an existing open order are needed before the reopen question
            // appears; otherwise the client picker starts.
            if (Db.ifnull(onlyOneOpenOrder) > 0 && lastOpenOrder > 0) {
                MyAlertDialogLockedOrientationBuilder(this)
                    .setTitle("Je možné mít pouze jeden otevřený doklad.")
                    .setMessage("Chcete znovu otevřít poslední neuzavřený doklad?")
                    .setNegativeButton(android.R.string.no) { _, _ ->
                        finish()
                    }
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        openOrCreateOrder(lastOpenOrder)
                    }
                    .create()
                    .show()
            } else {
                FragmentClientListNewBase.startPicker(this, null, null, "order_list_client_add", 0, this)
            }
        }
    }

    override fun onDestroy() {
        // The listener is removed before dismiss, so tearing down the activity does not fire the
        // dialog's dismiss handling. The dialog is then shown again in the next onCreate.
        ActivityFragmentHost.activeDialog?.let {
            it.setOnDismissListener(null)
            it.dismiss()
        }
        super.onDestroy()
    }



    override fun onResume() {
        super.onResume()

        // ORDER_SQLID is written by openOrder, so on every resume after an order has been opened,
        // the order is reloaded and the edit page is shown again.
        if (mArgs.containsKey(ORDER_SQLID))
            openOrCreateOrder(mArgs.getLong(ORDER_SQLID))

        // A set printed flag brings back the question about whether the print succeeded.
        if(isPrinted)
            onPrintComplete(null, null, null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves mArgs, including the order rowid and the printed flag, into the state passed back
        // to MAgentApp.getArgs when the activity is recreated.
        outState.putAll(mArgs)

        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        // A null result from the picker ends the wizard.
        if ( data == null) {
            finish()
        } else {
            val idClient = data.getStringExtra("id")
            val args = Bundle()
            var idOrderType : String? = null
            val client = DaoClient.forIdClient(idClient)
            if( client != null)
                idOrderType = client.mDefOrderType

            val orderTypes = Db.fetchStringArrayList("select IDOrderType from tblOrderType")

            // The type is chosen without asking when the client has a default type or exactly one
            // type exists. For example, with no client default and a single row "X", ifnull yields
            // "X".
            if( idOrderType != null || (orderTypes != null && orderTypes.size == 1) ){
                openOrCreateOrder(null, idClient, Db.ifnull(idOrderType, orderTypes?.let{it[0]}))
            } else {
                // Otherwise the user chooses, with the first item preselected. Cancelling ends the
                // wizard.
                MyAlertDialogLockedOrientationBuilder(this)
                    .setTitle("Vyberte typ dokladu")
                    .setSingleChoiceItems(orderTypes.orEmpty().toTypedArray(), 0, null)
                    .setCancelable(false)
                    .setNegativeButton("Zrušit") { dialog, id ->
                        finish()
                    }
                    .setPositiveButton("Vybrat") { dialog, id ->
                        val font = (dialog as AlertDialog)
                        val pos = font.listView.checkedItemPosition
                        // When nothing is checked, the position is -1, so getOrNull returns null
                        // and the wizard finishes instead of opening an order.
                        idOrderType = orderTypes?.getOrNull(pos) ?: run {
                            finish()
                            return@setPositiveButton
                        }
                        openOrCreateOrder(null, idClient, idOrderType)
                    }
                    .create()
                    .show()
            }
        }
    }

    // Asks whether the document was printed correctly; offers to finish or print again
    val onPrintComplete: (String?, String?, String?) -> Unit = { message: String?, message2: String?, ec: String? ->
        if( isPrinted ){
            // Only asked while isPrinted is true. "Zrušit" closes the dialog and leaves the
            // activity open.
            MyAlertDialogLockedOrientationBuilder(this)
                .setTitle("Tisk Dokladu")
                .setMessage("Vytiskl se doklad v pořádku?")
                .setPositiveButton("Ano") { _, _ ->
                    finish()
                }
                .setNegativeButton("Zrušit", null)
                .setNeutralButton("Tisknout znovu", doPrintAgain)
                .create().show()
        }
    }

    // Reprints with the same callback, so the confirmation question comes back after every print.
    val doPrintAgain: (DialogInterface, Int) -> Unit = { _, _ ->
        FragmentOrderDetail.mOrder.print(this, onPrintComplete)
    }

    override fun onResult(requestCode: Int, resultCode: Int, intent: Intent?, block: () -> Unit){
    }

    // Page 1 is the order edit, 2 the detail, 3 the sum and 0 the invoice. Any other value shows
    // nothing. The rowid bundle is used only by pages 0, 2 and 3.
    fun navigateTo(page: Int, order: Order) {
        val args = Bundle()
        var fragment: Fragment? = null
        args.putLong("sqlite_rowid", order.mSqlid)
        when (page) {
            1 -> {
                fragment = FragmentOrderEditJava()
                fragment.arguments = FragmentOrderEditJava.buildArgs(
                    order.mIDClient,
                    order.mPriceList.mIDPriceList,
                    order.mStock.mIDStock,
                    false
                )
            }
            2 -> {
                fragment = FragmentOrderDetail.FragmentDetail()
                fragment.arguments = args
            }
            3 -> {
                fragment = FragmentOrderDetail.FragmentSum()
                fragment.mTableName = "tblOrder"
                fragment.arguments = args
            }
            0 -> {
                fragment = FragmentOrderDetail.FragmentInvoice()
                fragment.mTableName = "tblOrder"
                fragment.arguments = args
            }
        }
        if (fragment != null) {
            navigateToFragment(fragment)
        }
    }

    // The transaction is not added to the back stack, so Back does not step through earlier pages.
    fun navigateToFragment(fragment: Fragment){
        val ft = supportFragmentManager.beginTransaction()

        ft.setCustomAnimations(
            R.animator.slide_in_from_right, R.animator.slide_out_to_left,
            R.animator.slide_in_from_left, R.animator.slide_out_to_right
        )
        ft.replace(R.id.container, fragment, "container")
        ft.commit()
    }

    fun openOrCreateOrder(sqlid: Long?, idClient : String? = null, idOrderType : String? = null){
        // A null sqlid creates a new order for the given client and type.
        val rowid_order : Long = sqlid ?: Order.createNew(idClient, idOrderType, null)

        val s = Db.fetchString("select IDPriceList from tblOrder where sqlite_rowid=?", *Db.sqlidArgs(rowid_order))
        val list = Db.fetchStringArrayList("select IDPriceList from tblPriceList where IDType = 'P' order by Name")
        val olist = Db.fetchStringArrayList("select IDPriceList||'  '||Name from tblPriceList where IDType = 'P' order by Name")
        // The price list question appears only when the order has no price list and at least one
        // 'P' list exists. Both queries sort by Name, so list and olist positions match.
        if( Db.isDBFNull(s) && list != null && list.size > 0 ){
            val listActivity = this
            // A stored index outside the list falls back to 0. For example, a saved 5 with 3 price
            // lists preselects 0.
            val pos = Cfg.getInt("default_pricelist", 0).let { if (it in list.indices) it else 0 }

            MyAlertDialogLockedOrientationBuilder(this)
                .setTitle("Vyberte ceník")
                .setSingleChoiceItems(olist!!.toTypedArray(), pos, null)
                .setCancelable(false)
                .setNegativeButton("Zrušit", null)
                .setPositiveButton("Vybrat") { dialog, id ->
                    val font = (dialog as AlertDialog)
                    val idPriceList = list[font.listView.checkedItemPosition]
                    // The chosen position becomes the default preselection next time.
                    Cfg.putInt("default_pricelist", font.listView.checkedItemPosition)

                    val args = ContentValues()
                    args.put("IDPriceList", idPriceList)
                    Db.update("tblOrder", args, "sqlite_rowid=?", *Db.sqlidArgs(rowid_order))

                    listActivity.openOrder(rowid_order)
                }
                .create()
                .show()
        } else {
            // openOrder is posted to run on a later pass of the main looper, not inside this call.
            Handler().post { openOrder(rowid_order) }
        }
    }

    fun openOrder(rowid_order: Long) {
        val order = Order(rowid_order)
        // Storing the rowid lets onResume and saved state reopen this order. Setting mOrder gives
        // the buttons and the order fragments their target.
        mArgs.putLong(ORDER_SQLID, rowid_order)
        FragmentOrderDetail.mOrder = order

        supportActionBar?.let {
            it.title = "${order.mIDOrderType} ${order.mIDOrder}"
            it.subtitle = order.mClient.title
        }

        // Every opened order lands on the edit page.
        navigateTo(1, order)
    }
}
