/*
 * Lists stored orders from tblOrder joined to their clients, showing each row's money totals and a
 * coloured status icon, and starts the creation of new orders. The nested QC query controller
 * supplies the SQL, and bindTo reads its _orderState column to pick one of the arrOrderStates
 * drawables. startNewOrder runs as a chain of steps that calls itself again after each picker
 * returns a value. Each pass fills one missing value: client, order type, price list, payment type
 * or delivery date. When nothing is left to ask, it creates the order and opens the detail editor.
 */
package cz.zalnevia.magent.ordernew

import android.content.DialogInterface
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.R
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.client.FragmentClientListNewBase
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.execWithMAgentException
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.price.FragmentPriceListNew
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.widget.DialogDatePickerFragment
import cz.zalnevia.magent.getArgsIdClient
import cz.zalnevia.magent.getArgsIdVisit

class FragmentOrderListNew : FragmentListNew<FragmentOrderListNew.QC>() {
    override var mDataClass: Class<QC>? = QC::class.java

    override var mfItemContextMenu: Boolean = true

    override var mCtxDetailEditor: Class<*>? = FragmentOrderDetailNew::class.java

    override var mPersistentKey: String? = "order_list_position"

    override var mTitle: String? = "Doklady"

    /**
     * Keys are command ids, including the settings command registered in init. Values are the
     * ranks handed to the base list.
     */
    override var mCommandsOrder: Map<Int, Int>? = mapOf(
        2 to 1,
        3 to 2,
        48 to 3,
        21 to 4,
        7 to 5,
        4 to 6,
        CMD_ORDER_SETTINGS to 7
    )

    /**
     * Lazy, so the client is looked up only once, from the id in the fragment arguments, on first
     * use.
     */
    val daoClient: DaoClient? by lazy { DaoClient.forIdClient(mArgs.getArgsIdClient()) }

    override fun isActionEnabled(actionId: Int): Boolean {
        // Action 21 is turned off when the client is a billing address and Opts.selectOnlyBranches
        // is set. Otherwise the base class decides.
        if (actionId == 21 && daoClient?.isBillingAddress == true && Opts.selectOnlyBranches)
            return false

        return super.isActionEnabled(actionId)
    }

    override fun onItemSelect(position: Int, args: Bundle?): Boolean {
        // A negative position starts a new order for the client and visit taken from the
        // arguments, and bypasses the base handling.
        if (position < 0) {
            startNewOrder(appCompatActivity, mArgs.getArgsIdClient(), null, null, null, mArgs.getArgsIdVisit(), null)
            return true
        }

        return super.onItemSelect(position, args)
    }

    init {
        // Registers the settings command. It opens FragmentOrderListNewSettings in the host
        // activity, and the lambda returns true.
        commands(FragmentBaseNew.Command(CMD_ORDER_SETTINGS, "Nastavení...") { _, _ -> ActivityFragmentHost.startActivity(appCompatActivity, FragmentOrderListNewSettings::class.java); true })
    }

    override fun bindTo(viewHolder: FragmentListNew<QC>.ListViewHolder, cursor: Cursor) {
        super.bindTo(viewHolder, cursor)

        // Looks up the column by its alias, so a query without _orderState simply leaves the icon
        // hidden.
        val index = cursor.getColumnIndex(orderState)
        val img = viewHolder.mLayout.findViewById<ImageView>(R.id.img)
        if (img != null && index >= 0) {
            val orderState = cursor.getInt(index)
            val resources = appCompatActivity.resources
            val arr = arrOrderStates
            val arrLen = arr.size
            var resId: Drawable? = null
            // The state value is the index into arrOrderStates. For example, a replicated order
            // gives 0, which selects green_circle.
            if (orderState >= 0 && arrLen >= orderState) {
                resId = resources.getDrawable(arr[orderState])
            }

            if (resId != null) {
                img.visibility = View.VISIBLE
                img.setImageDrawable(resId)
                img.setBackgroundColor(Color.TRANSPARENT)
                return
            }
        }
        // INVISIBLE rather than GONE, so the icon keeps its space and the rows stay aligned.
        if (img != null) img.visibility = View.INVISIBLE
    }

    /**
     * Holds the SQL and descriptors the list is built from, and maps table aliases to real table
     * names.
     */
    class QC : MAQueryController<DaoLiveData>() {
        override var mTable: String = "tblOrder";

        /**
         * The LEFT JOIN keeps orders with no matching client, and _text1 then falls back to
         * o.IDClient. _orderState is 0 when replicated, 2 when SYNCSTAT is 'S' and ROWSTAT is 'B',
         * and 1 otherwise. Money columns treat NULL as 0. For example, BaseVAT1=100, TotalVAT1=21
         * and TotalRounding=0.4, with the rest NULL, give BaseVAT 100, TotalVAT 21 and Total
         * 121.4. _text3 refers to these computed columns through its $FormatMoneyN(...)$
         * placeholders.
         */
        override val mQuery: String =
            "select o.sqlite_rowid as _id, \n" +
            "case when o.ROWSTAT='B' then 'green' when o.ROWSTAT='S' then 'red' end as _color,\n" +
            "case when o.Replicated then 0 when o.SYNCSTAT='S' and o.ROWSTAT='B' then 2 else 1 end as _orderState,\n" +
            "COALESCE(o.IDOrderType||' ','')||o.IDOrder as _text0,\n" +
            "COALESCE(c.Name,o.IDClient) || '\n' || COALESCE(c.City,'') || COALESCE(', ' || c.Street,'') as _text1,\n" +
            "strftime(\$DATEFMT\$,o.IssueDate) as _text2,\n" +
            " 'Základ:\u00A0\$FormatMoneyN(BaseVAT)\$BREAK(500)' || " +
            "'DPH:\u00A0\$FormatMoneyN(TotalVAT)\$BREAK(500)' || " +
            "'Celkem:\u00A0\$FormatMoneyN(Total)' as _text3,\n" +
            "COALESCE(BaseVAT1,0.0)+COALESCE(BaseVAT2,0.0)+COALESCE(BaseVAT3,0.0) AS BaseVAT,\n" +
            "COALESCE(TotalVAT1,0.0)+COALESCE(TotalVAT2,0.0)+COALESCE(TotalVAT3,0.0) AS TotalVAT,\n" +
            "COALESCE(BaseVAT1,0.0)+COALESCE(BaseVAT2,0.0)+COALESCE(BaseVAT3,0.0)+COALESCE(TotalVAT1,0.0)+COALESCE(TotalVAT2,0.0)+COALESCE(TotalVAT3,0.0)+COALESCE(TotalRounding,0.0) AS Total\n" +
            "from tblOrder o LEFT JOIN tblClient c on o.IDClient=c.IDClient\n" +
            "where (1=1) \$FILTER\$ \$AND_EXP\$";

        /**
         * Pairs the aliases used in mQuery and the descriptors below with their tables.
         */
        override val mAliasMap: Map<String, String> = mapOf(
            "o" to "tblOrder",
            "c" to "tblClient"
        )

        /**
         * Entries are separated by ';', each a caption followed by ':'-separated SQL expressions.
         * The issue-date entry also carries a year-month strftime form and 'desc'.
         */
        override val mOrderByDescriptor: String = "Datum Dokladu:o.IssueDate,o.DC:strftime('%Y.%m',o.IssueDate):strftime(\$MONTHYEARFMT\$,o.IssueDate):desc;Typ Dokladu:o.IDOrderType,o.IssueDate:o.IDOrderType:o.IDOrderType;";
        /**
         * Each ';' entry pairs a caption with the column searched under it.
         */
        override val mSearchByDescriptor: String = "ID dokladu:o.IDOrder;Typ Dokladu:o.IDOrderType;Název Zákazníka:c.Name";
    }

    companion object {

        const val CMD_ORDER_SETTINGS = 1001

        /**
         * Must equal the alias in QC.mQuery, because bindTo finds the column by this name.
         */
        const val orderState = "_orderState"

        /**
         * Every picker callback calls this method again with one more argument filled in, so the
         * checks below run in a fixed order of priority. orderTypeSelected records that the user
         * has already confirmed an order type.
         */
        fun startNewOrder(activity: AppCompatActivity, idClient: String?, idOrderType: String?, idPriceList: String?, idPaymentType: String?, idVisit: String?, deliveryDate: SQLiteDateTime?, orderTypeSelected: Boolean = false, fragmentClass: Class<*> = FragmentOrderDetailNew::class.java) {
            // The capacity check runs on every pass, including the re-entries from picker
            // callbacks.
            if (!DaoOrder.checkIfCanAppend(activity))
                return

            execWithMAgentException(activity) {
                // The client comes first when chooseClient is set. With selectOnlyBranches the
                // picker is narrowed by "D".
                if (idClient == null && FragmentOrderListNewSettings.chooseClient) {
                    FragmentClientListNewBase.selectClient(activity, if (Opts.selectOnlyBranches) "D" else null, null) { startNewOrder(activity, it, idOrderType, idPriceList, idPaymentType, idVisit, deliveryDate, orderTypeSelected, fragmentClass) }
                } else if (idOrderType != null && (orderTypeSelected || !FragmentOrderListNewSettings.chooseOrderType)) {
                    // When the client is still unknown here, the picker is narrowed by the order
                    // type's address type and client type.
                    if (idClient == null) {
                        val orderType = DaoOrderType.forIdOrderType(idOrderType)
                        FragmentClientListNewBase.selectClient(activity, orderType?.mIDAddressType, orderType?.mIDClientType) { startNewOrder(activity, it, idOrderType, idPriceList, idPaymentType, idVisit, deliveryDate, orderTypeSelected, fragmentClass) }
                    } else if (idPriceList == null && FragmentOrderListNewSettings.choosePriceList) {
                        FragmentPriceListNew.selectPriceList(activity) { startNewOrder(activity, idClient, idOrderType, it, idPaymentType, idVisit, deliveryDate, orderTypeSelected, fragmentClass) }
                    } else if (idPaymentType == null && FragmentOrderListNewSettings.choosePaymentType) {
                        val client = DaoClient.forIdClient(idClient)
                        val recursiveClient = client?.recursive
                        val orderType = DaoOrderType.forIdOrderType(idOrderType)
                        // The client's payment type (through recursive) wins over the order
                        // type's. The result is also preselected in the picker.
                        val defPaymentType = (recursiveClient?.mIDPaymentType ?: orderType?.mIDPaymentType)
                        // With disablePaymentChange and a default payment type, that type is passed
                        // on without showing the picker.
                        if (orderType != null && orderType.disablePaymentChange == true && defPaymentType != null)
                            startNewOrder(activity, idClient, idOrderType, idPriceList, defPaymentType, idVisit, deliveryDate, orderTypeSelected, fragmentClass)
                        else
                            FragmentPaymentListNew.selectPaymentType(activity, defPaymentType) { startNewOrder(activity, idClient, idOrderType, idPriceList, it, idVisit, deliveryDate, orderTypeSelected, fragmentClass) }
                    } else if (deliveryDate == null && FragmentOrderListNewSettings.chooseDeliveryDate) {
                        val mDate = SQLiteDateTime.getNowDateTime()
                        val client = DaoClient.forIdClient(idClient)
                        val recursiveClient = client?.recursive
                        var orderDueDays = recursiveClient?.mOrderDueDays
                        val orderType = DaoOrderType.forIdOrderType(idOrderType)
                        val paymentType = DaoPaymentType.forIdPaymentType(idPaymentType ?: orderType?.mIDPaymentType)
                        val paymentTypeDueDays = paymentType?.mDueDays
                        // Due days come from the client (through recursive) first, else from the
                        // chosen payment type (that of the order type without one). For example, 14 days starts the picker
                        // 14 days after now.
                        if (orderDueDays == null)
                            orderDueDays = paymentTypeDueDays
                        if (orderDueDays != null)
                            mDate.addDays(orderDueDays)

                        val dp = DialogDatePickerFragment()
                        dp.init(mDate, DialogInterface.OnClickListener { _, v ->
                            if (DialogInterface.BUTTON_POSITIVE == v) {
                                startNewOrder(activity, idClient, idOrderType, idPriceList, idPaymentType, idVisit, mDate, orderTypeSelected, fragmentClass)
                            }
                        }).setMTitle("Vyberte datum dodání")
                        // The flow stops here and goes on from the date picker callback.
                        dp.show(activity.supportFragmentManager, "OrderDueDate")
                    } else {
                        // Reached once every enabled choice is filled. The detail editor opens
                        // only when the new row got a positive sqlid.
                        val doc = DaoOrder.createNew(idClient, idOrderType, idPriceList, idPaymentType, idVisit, deliveryDate)
                        if (doc.mSqlid > 0)
                            ActivityFragmentHost.startActivity(activity, fragmentClass, doc.mSqlid)
                    }
                } else {
                    // Reached when the order type is unknown, or still has to be confirmed by the
                    // user.
                    val client = DaoClient.forIdClient(idClient)
                    // A client default, or else Opts.defOrderType, takes precedence over the
                    // idOrderType that was passed in.
                    val defOrderType = client?.mDefOrderType ?: Opts.defOrderType
                    val defPriceList = client?.mIDPriceList
                    val orderType = DaoOrderType.forIdOrderType(defOrderType ?: idOrderType)
                    val orderTypePriceList = orderType?.mIDPriceList
                    // orderTypePriceListPrefferred decides whether the order type's price list or
                    // the client's price list is handed on.
                    val preferredPriceList = if (FragmentOrderListNewSettings.orderTypePriceListPrefferred) orderTypePriceList else defPriceList
                    val idOrderType = defOrderType ?: idOrderType
                    // With a resolved type and no confirmation required, the call recurses with
                    // the preferred price list and lands in the order-type branch above. Otherwise
                    // the picker runs, and its callback sets orderTypeSelected to true and passes
                    // the original idPriceList.
                    if (!Db.isDBFNull(idOrderType) && (orderTypeSelected || !FragmentOrderListNewSettings.chooseOrderType))
                        startNewOrder(activity, idClient, idOrderType, preferredPriceList, idPaymentType, idVisit, deliveryDate, orderTypeSelected, fragmentClass)
                    else {
                        FragmentOrderTypeNew.selectOrderType(activity, idOrderType, client) {
                            startNewOrder(activity, idClient, it, idPriceList, idPaymentType, idVisit, deliveryDate, true, fragmentClass)
                        }
                    }
                }
            }
        }

        fun isCompleted(idVisit: String): Boolean {
            // True when at least one order row carries this IDVisit.
            return EntityQuery.from("tblOrder").where(EntityQuery.builder("IDVisit"), idVisit).selectCount() > 0
        }

        /**
         * The order matters: each index equals an _orderState value from the query, 0 green, 1
         * yellow and 2 red.
         */
        val arrOrderStates =  arrayOf(
            R.drawable.green_circle,
            R.drawable.yellow_circle,
            R.drawable.red_circle)
    }
}
