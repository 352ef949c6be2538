/*
 * Lists orders from tblOrder joined with their clients and drives the step-by-step creation of a
 * new order. startNewOrder works as a recursive wizard: each call fills the first missing value
 * among client, order type, price list, payment type and delivery date by opening a picker whose
 * callback calls startNewOrder again with that value. When nothing is left to ask, it creates the
 * order and opens it in a detail fragment. The list side hands QC to the base list and adds a
 * coloured state circle in bindTo. The client and visit from the fragment arguments feed both the
 * new-order call and the enabling of actions.
 */
package cz.zalnevia.magent.ordernew

import android.content.DialogInterface
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.R
import cz.zalnevia.magent.getArgsIdClient
import cz.zalnevia.magent.getArgsIdVisit
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.client.FragmentClientListBase
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.execWithMAgentException
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.ordertype.FragmentOrderTypeList
import cz.zalnevia.magent.price.FragmentPriceList
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.visit.DaoVisit
import cz.zalnevia.magent.widget.DialogDatePickerFragment

class FragmentOrderList : FragmentListView<FragmentOrderList.QC>() {

    companion object {
        val orderListConfig = ModuleConfig(FragmentOrderList::class.java, "Forms\\main_frame\\FormAccess9")


        /**
         * Null parameters are the values still to ask for, and the order of the checks fixes the
         * sequence. The client comes first when chooseClient is set, then the order type, then the
         * client filtered by that type if still missing, then the price list, the payment type and
         * the delivery date. A value is asked for only when its choose setting is on. Otherwise it
         * stays null and reaches DaoOrder.createNew as null.
         */
        fun startNewOrder(
            activity: AppCompatActivity,
            idClient: String?,
            idOrderType: String?,
            idPriceList: String?,
            idPaymentType: String?,
            idVisit: String?,
            deliveryDate: SQLiteDateTime?,
            fOrderTypeSelected: Boolean = false,
            fragmentClass: Class<*> = FragmentOrderDetail::class.java
        ) {
            // Every wizard step re-enters this method, so this gate and the exception wrapper run
            // again on each step, and a false result stops the wizard silently.
            if (DaoOrder.checkIfCanAppend(activity)) {
                execWithMAgentException(activity) {
                    // Asking for the client before the order type lets the client's default order
                    // type be looked up below. With Opts.selectOnlyBranches the picker gets the
                    // "D" filter; otherwise it gets none.
                    if (idClient == null && FragmentOrderListSettings.chooseClient) {
                        FragmentClientListBase.selectClient(
                            activity,
                            null,
                            false,
                            if (Opts.selectOnlyBranches) "D" else null,
                            null
                        ) {
                            startNewOrder(
                                activity,
                                it,
                                idOrderType,
                                idPriceList,
                                idPaymentType,
                                idVisit,
                                deliveryDate,
                                fOrderTypeSelected,
                                fragmentClass
                            )
                        }
                    }
                    else {
                        if (idOrderType == null || (!fOrderTypeSelected && FragmentOrderListSettings.chooseOrderType)) {
                            val daoClient = DaoClient.forIdClient(idClient)
                            // The first non-null wins: the client's own default order type, then
                            // Opts.defMAgentOrderType, then the settings default.
                            var idDefOchergreOrderType = daoClient?.mDefOrderType
                            if (idDefOchergreOrderType == null) {
                                idDefOchergreOrderType = Opts.defMAgentOrderType
                                if (idDefOchergreOrderType == null)
                                    idDefOchergreOrderType = FragmentOrderListSettings.defaultOrderType
                            }
                            // A found default wins over the passed idOrderType, so the caller's
                            // order type only serves as the preselection when no default exists
                            // anywhere.
                            val idOrderTypePreselected = if (idDefOchergreOrderType != null) idDefOchergreOrderType else idOrderType
                            // Auto-continuing happens only when idOrderType was null, because the
                            // outer branch is entered for that reason whenever fOrderTypeSelected
                            // is true or chooseOrderType is off. The recursive call then carries a
                            // non-null type and skips this branch, so it cannot loop.
                            if (!isnull(idOrderTypePreselected) && (fOrderTypeSelected || !FragmentOrderListSettings.chooseOrderType)) {
                                startNewOrder(
                                    activity,
                                    idClient,
                                    idOrderTypePreselected,
                                    idPriceList,
                                    idPaymentType,
                                    idVisit,
                                    deliveryDate,
                                    fOrderTypeSelected,
                                    fragmentClass
                                )
                            }
                            else {
                                // The callback passes fOrderTypeSelected = true, which keeps the
                                // order-type branch from reopening the picker after the user has
                                // chosen.
                                FragmentOrderTypeList.selectOrderType(
                                    activity,
                                    idOrderTypePreselected,
                                    daoClient
                                ) {
                                    startNewOrder(
                                        activity,
                                        idClient,
                                        it,
                                        idPriceList,
                                        idPaymentType,
                                        idVisit,
                                        deliveryDate,
                                        fOrderTypeSelected = true,
                                        fragmentClass = fragmentClass
                                    )
                                }
                            }
                        }
                        else {
                            // This is reached when chooseClient is off. The client is then picked
                            // after the order type and filtered by its address and client type,
                            // and both filters are null when the order type is not found.
                            if (idClient == null)
                                DaoOrderType.forIdOrderType(idOrderType).let { orderType ->
                                    FragmentClientListBase.selectClient(
                                        activity,
                                        null,
                                        false,
                                        orderType?.mIDAddressType,
                                        orderType?.mIDClientType
                                    ) {
                                        startNewOrder(
                                            activity,
                                            it,
                                            idOrderType,
                                            idPriceList,
                                            idPaymentType,
                                            idVisit,
                                            deliveryDate,
                                            fOrderTypeSelected,
                                            fragmentClass
                                        )
                                    }
                                }
                            else if (idPriceList == null && FragmentOrderListSettings.choosePriceList) {
                                val daoClient = DaoClient.forIdClient(idClient)
                                val idClientPriceList = daoClient?.mIDPriceList
                                // The price-list preference is looked up on the selected order
                                // type.
                                val daoOrderType =
                                    DaoOrderType.forIdOrderType(idOrderType)
                                val idOrderTypePriceList = daoOrderType?.mIDPriceList
                                // Unlike the payment type below, there is no fallback to the other
                                // source. If the preferred source has no price list, the picker
                                // opens with no preselection.
                                val idPreferredPriceList =
                                    if (FragmentOrderListSettings.orderTypePriceListPrefferred)
                                        idOrderTypePriceList
                                    else
                                        idClientPriceList
                                FragmentPriceList.selectPriceList(
                                    activity,
                                    idPreferredPriceList
                                ) {
                                    startNewOrder(
                                        activity,
                                        idClient,
                                        idOrderType,
                                        it,
                                        idPaymentType,
                                        idVisit,
                                        deliveryDate,
                                        fOrderTypeSelected,
                                        fragmentClass
                                    )
                                }
                            }
                            else if (idPaymentType == null && FragmentOrderListSettings.choosePaymentType) {
                                val daoClient = DaoClient.forIdClient(idClient)
                                val idClientPaymentType = daoClient?.recursive?.mIDPaymentType
                                val daoOrderType = DaoOrderType.forIdOrderType(idOrderType)
                                val idOrderTypePaymentType = daoOrderType?.mIDPaymentType
                                // For example, with orderTypePaymentTypePrefferred set and an
                                // order type without a payment type, the client's payment type is
                                // proposed. With the flag off and no client payment type, the
                                // order type's payment type is proposed.
                                val idPreferredPaymentType =
                                    if (FragmentOrderListSettings.orderTypePaymentTypePrefferred)
                                        idOrderTypePaymentType ?: idClientPaymentType
                                    else
                                        idClientPaymentType ?: idOrderTypePaymentType
                                // When the order type forbids changing payment and a preferred
                                // value exists, it is passed on without showing the picker.
                                if ((daoOrderType?.disablePaymentChange != true || idPreferredPaymentType == null) && FragmentOrderListSettings.choosePaymentType)
                                    FragmentPaymentTypeList.selectPaymentType(
                                        activity,
                                        idPreferredPaymentType
                                    ) {
                                        startNewOrder(
                                            activity,
                                            idClient,
                                            idOrderType,
                                            idPriceList,
                                            it,
                                            idVisit,
                                            deliveryDate,
                                            fOrderTypeSelected,
                                            fragmentClass
                                        )
                                    }
                                else
                                    startNewOrder(
                                        activity,
                                        idClient,
                                        idOrderType,
                                        idPriceList,
                                        idPreferredPaymentType,
                                        idVisit,
                                        deliveryDate,
                                        fOrderTypeSelected,
                                        fragmentClass
                                    )
                            }
                            else if (deliveryDate == null && FragmentOrderListSettings.chooseDeliveryDate) {
                                // Proposed date is now plus the client's due days, or else the due
                                // days of the chosen payment type (the order type's when none was
                                // chosen). Example: client due days 14 gives today + 14.
                                val deliveryDate2 = SQLiteDateTime.getNowDateTime()
                                val daoClient = DaoClient.forIdClient(idClient)
                                val dueDays = daoClient?.recursive?.mOrderDueDays
                                val daoOrderType = DaoOrderType.forIdOrderType(idOrderType)
                                val daoPaymentType = DaoPaymentType.forIdPaymentType(idPaymentType ?: daoOrderType?.mIDPaymentType)
                                val dueDays2 = daoPaymentType?.mDueDays
                                val dueDays3 = dueDays ?: dueDays2
                                if (dueDays3 != null)
                                    deliveryDate2.addDays(dueDays3)
                                if (!FragmentOrderListSettings.chooseDeliveryDate)
                                    startNewOrder(
                                        activity,
                                        idClient,
                                        idOrderType,
                                        idPriceList,
                                        idPaymentType,
                                        idVisit,
                                        deliveryDate2,
                                        fOrderTypeSelected,
                                        fragmentClass
                                    )
                                else {
                                    val datePickerDlg = DialogDatePickerFragment()
                                    // The wizard continues only when the dialog closes with the
                                    // positive button; any other outcome ends it with no order
                                    // created.
                                    datePickerDlg.init(deliveryDate2) { _, which ->
                                        if (which == DialogInterface.BUTTON_POSITIVE)
                                            startNewOrder(
                                                activity,
                                                idClient,
                                                idOrderType,
                                                idPriceList,
                                                idPaymentType,
                                                idVisit,
                                                deliveryDate2,
                                                fOrderTypeSelected,
                                                fragmentClass
                                            )
                                    }.mTitle = "Vyberte datum dodání"
                                    // The dialog is shown under the fragment tag "OrderDueDate" in
                                    // the activity's support fragment manager.
                                    datePickerDlg.show(activity.supportFragmentManager, "OrderDueDate")
                                }
                            }
                            else DaoOrder.createNew(
                                idClient,
                                idOrderType,
                                idPriceList,
                                null,
                                idPaymentType,
                                idVisit,
                                deliveryDate
                            ).let {
                                // Only an order with a positive mSqlid is opened, and its row id
                                // goes to the host activity together with fragmentClass. Otherwise
                                // the wizard ends without opening anything.
                                if (it.mSqlid > 0)
                                    ActivityFragmentHost.startActivity(activity, fragmentClass, it.mSqlid)
                            }
                        }
                    }
                }
            }
        }

        /**
         * The result is true when at least one row in tblOrder has the given IDVisit.
         */
        fun isCompleted(idVisit: String) =
            EntityQuery.from("tblOrder").where(EntityQuery.builder("IDVisit"), idVisit).selectCount() > 0


        /**
         * The QC query uses this column alias for the state value, and bindTo reads the column
         * back by the same name.
         */
        const val orderState = "_orderState"

        /**
         * The state value indexes this array: 0 gives green, 1 yellow and 2 red. The query yields
         * 0 for replicated rows, 2 for SYNCSTAT 'S' with ROWSTAT 'B', and 1 for all other rows.
         */
        val arrOrderStates = arrayOf(R.drawable.green_circle, R.drawable.yellow_circle, R.drawable.red_circle)
    }


    init {
        // This registers command 52, which opens FragmentOrderListSettings in the host activity.
        commands(
            Command(52, "Nastavení...") { _, _ ->
                ActivityFragmentHost.startActivity(getAppCompatActivity(this), FragmentOrderListSettings::class.java)
                return@Command true
            },
        )
    }


    /**
     * This points the base list at QC as its query controller.
     */
    override var mDataClass: Class<QC>? = QC::class.java

    /**
     * This pairs command ids with ordering numbers, and 52 is the settings command registered in
     * init.
     */
    override var mCommandsOrder: Map<Int, Int>? = mapOf(
        2 to 1, 3 to 2, 48 to 3, 21 to 4, 7 to 5, 4 to 6,
        52 to 7
    )

    /**
     * This turns on the context menu for list items.
     */
    protected override var mfItemContextMenu = true

    /**
     * The context-menu detail editor is FragmentOrderDetail, the same class that startNewOrder
     * opens by default.
     */
    override var mCtxDetailEditor: Class<*>? = FragmentOrderDetail::class.java

    override var mPersistentKey: String? = "order_list_position"

    /**
     * Action 21 is turned off in two cases: when branch-only selection is on and the list's client
     * is a billing address, or when the list's visit is closed. Config.DEBUG together with
     * FEnableAllActions turns every action on.
     */
    override fun isActionEnabled(actionId: Int): Boolean {
        if (Config.DEBUG && Config.FEnableAllActions)
            return true
        else if (actionId == 21 && daoClient?.isBillingAddress() == true && Opts.selectOnlyBranches)
            return false
        else if (actionId == 21 && daoVisit?.isClosed() == true)
            return false
        return super.isActionEnabled(actionId)
    }



    /**
     * The lazy value is resolved once from the fragment arguments on first use, and
     * isActionEnabled reads it.
     */
    val daoClient by lazy {
        DaoClient.forIdClient(getArgsIdClient(mArgs))
    }
    val daoVisit by lazy {
        DaoVisit.forId(getArgsIdVisit(mArgs))
    }
    /**
     * A negative position starts a new order for the list's client and visit, with every other
     * value left for the wizard to ask, and then returns true. Other positions go to the base
     * class.
     */
    override fun onItemSelect(position: Int, args: Bundle?): Boolean {
        if (position < 0)
            startNewOrder(getAppCompatActivity(this), getArgsIdClient(mArgs), null, null, null, getArgsIdVisit(mArgs), null)
        else
            return super.onItemSelect(position, args)
        return true
    }

    override fun bindTo(viewHolder: ListViewHolder, cursor: Cursor) {
        super.bindTo(viewHolder, cursor)
        // getColumnIndex returns -1 when the cursor lacks the state column, and the icon is then
        // hidden.
        val colOrderState = cursor.getColumnIndex(orderState)
        viewHolder.mLayout.findViewById<ImageView>(R.id.img)?.let {
            if (colOrderState < 0) {
                it.visibility = View.INVISIBLE
            }
            else {
                // The value comes from the state column computed by the QC query, which produces
                // only 0, 1 or 2.
                val orderState = cursor.getInt(colOrderState)
                if (orderState < 0 || orderState > arrOrderStates.size)
                    it.visibility = View.INVISIBLE
                else {
                    val image = getAppCompatActivity(this).resources.getDrawable(arrOrderStates[orderState])
                    it.visibility = View.VISIBLE
                    it.setImageDrawable(image)
                    it.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }
    }

    override var mTitle: String? = "Doklady"

    /**
     * This query controller feeds the list. The base class presumably expands the $...$
     * placeholders in its strings.
     */
    @Suppress("unused")
    class QC : MAQueryController<DaoLiveData>() {
        override var mTable: String = "tblOrder"

        /**
         * These are the aliases o and c used in the query, the sort descriptor and the search
         * descriptor.
         */
        override val mAliasMap: Map<String, String> = mapOf(
            "o" to "tblOrder",
            "c" to "tblClient"
         )


        /**
         * Each row has _id from the row id and _color green for ROWSTAT 'B', red for 'S' and null
         * otherwise. _text0 is the order type, a space and the id, or just the id when the type is
         * null. _text1 is the client name (or IDClient), a newline, the city and ", street" only
         * when a street exists. Total sums three base and three VAT columns plus rounding, with
         * null counted as 0. For example, bases 100 and 50, VAT 21 and 10.5, and rounding 0.3 give
         * 181.8. (1=1) gives the where clause an always-true start so the filter expansions can
         * follow.
         */
        override val mQuery: String =
            "select o.sqlite_rowid as _id, \n" +
            "case when o.ROWSTAT='B' then 'green' when o.ROWSTAT='S' then 'red' end as _color,\n" +
            "case when o.Replicated then 0 when o.SYNCSTAT='S' and o.ROWSTAT='B' then 2 else 1 end as $orderState,\n" +
            "coalesce(o.IDOrderType||' ','')||o.IDOrder as _text0,\n" +
            "coalesce(c.Name,o.IDClient) || '\n' || coalesce(c.City,'') || coalesce(', ' || c.Street,'') as _text1,\n" +
            "strftime(\$DATEFMT\$,o.IssueDate) as _text2,\n " +
            "'Základ:\u00a0\$FormatMoneyN(BaseVAT)\$BREAK(500)' || 'DPH:\u00a0\$FormatMoneyN(TotalVAT)\$BREAK(500)' || 'Celkem:\u00a0\$FormatMoneyN(Total)' as _text3,\n" +
            "coalesce(BaseVAT1,0.0)+coalesce(BaseVAT2,0.0)+coalesce(BaseVAT3,0.0) AS BaseVAT,\n" +
            "coalesce(TotalVAT1,0.0)+coalesce(TotalVAT2,0.0)+coalesce(TotalVAT3,0.0) AS TotalVAT,\n" +
            "coalesce(BaseVAT1,0.0)+coalesce(BaseVAT2,0.0)+coalesce(BaseVAT3,0.0)+coalesce(TotalVAT1,0.0)+coalesce(TotalVAT2,0.0)+coalesce(TotalVAT3,0.0)+coalesce(TotalRounding,0.0) AS Total\n" +
            "from tblOrder o LEFT JOIN tblClient c on o.IDClient=c.IDClient\n" +
            "where (1=1) \$FILTER\$ \$AND_EXP\$"

        /**
         * Two sort choices are separated by ';': one by issue date, with a year.month strftime
         * expression and desc, and one by order type.
         */
        override val mOrderByDescriptor: String =
            "Datum Dokladu:o.IssueDate,o.DC:strftime('%Y.%m',o.IssueDate):strftime(\$MONTHYEARFMT\$,o.IssueDate):desc;Typ Dokladu:o.IDOrderType,o.IssueDate:o.IDOrderType:o.IDOrderType;"

        /**
         * There are three search fields: the order id, the order type, and the client name, which
         * comes through the joined alias c.
         */
        override val mSearchByDescriptor: String = "ID dokladu:o.IDOrder;Typ Dokladu:o.IDOrderType;Název Zákazníka:c.Name"
    }
}
