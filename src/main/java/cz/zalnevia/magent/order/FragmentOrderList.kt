/*
 * Lists orders from tblOrder joined to their clients, and drives the step-by-step creation of a
 * new order. The nested QC supplies the SQL, aliases, sort/group descriptors and search fields
 * that the list base class runs. getText and bindTo turn each cursor row into client text, price
 * text and a coloured state icon. startNewOrder is re-entered once per missing choice: client,
 * order type, price list, discount, payment type and delivery date. Each pass either opens a
 * picker or fills a value, until the final branch creates the order and opens it.
 */
package cz.zalnevia.magent.order

import android.content.DialogInterface
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.client.FragmentClientListBase
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.core.execWithMAgentException
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.get
import cz.zalnevia.magent.argsIdClient
import cz.zalnevia.magent.argsIdVisit
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isAllNull
import cz.zalnevia.magent.isAnyNull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.ordertype.FragmentOrderTypeList
import cz.zalnevia.magent.price.FragmentPriceLists
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.visit.DaoVisit
import cz.zalnevia.magent.widget.DialogDatePickerFragment

class FragmentOrderList : FragmentListView<FragmentOrderList.QC>() {

    override var mDataClass:          Class<QC>                   = QC::class.java

    override var mfItemContextMenu:   Boolean                     = true

    override var mCtxDetailEditor:    Class<*>?                   = FragmentOrderDetail::class.java

    override var mPersistentKey:      String?                     = "order_list_position"
    override var mTitle:              String?                     = "Doklady"

    /**
     * Maps each command id to its rank in the command list; CMD_SETTINGS, registered in init,
     * comes last at 7.
     */
    override var mCommandsOrder:      Map<Int, Int>?              = mapOf(MAgentApp.CMD_SEARCH to 1, MAgentApp.CMD_LABELS to 2, MAgentApp.CMD_VOICE_SEARCH to 3, MAgentApp.CMD_NEW to 4, MAgentApp.CMD_ORDER_BY to 5, MAgentApp.CMD_GROUPING to 6, MAgentApp.CMD_SETTINGS to 7)

    @Suppress("unused")
    class QC : MAQueryController<DaoLiveData>() {
        override var mTable:            String                    = "tblOrder"

        // Raw string, so each ${'$'} emits a literal dollar and leaves $DATEFMT$, $FILTER$ and
        // $AND_EXP$ as placeholders for later substitution. The _orderState column is 0 when
        // Replicated is set, 2 when SYNCSTAT='S' and ROWSTAT='B', otherwise 1; these values index
        // arrOrderStates. _text0 joins type and id, e.g. type 'OBJ' and id '123' give "OBJ 123",
        // and a null type gives just "123". Total adds the three base bands, the three VAT bands
        // and TotalRounding, each null counted as 0.0. The LEFT JOIN keeps orders without a client
        // row, leaving Name, City and Street null.
        override val mQuery                                       = """select o.sqlite_rowid as _id, 
case when o.ROWSTAT='B' then 'green' when o.ROWSTAT='S' then 'red' end as _color,
case when o.Replicated then 0 when o.SYNCSTAT='S' and o.ROWSTAT='B' then 2 else 1 end as $orderState,
${Db.emitAid("o")}coalesce(o.IDOrderType||' ','')||o.IDOrder as _text0,
o.IDClient,
c.Name,c.City,c.Street,
strftime(${'$'}DATEFMT${'$'},o.IssueDate) as _text2,
 null as _text3,
null as _text4,
coalesce(BaseVAT1,0.0)+coalesce(BaseVAT2,0.0)+coalesce(BaseVAT3,0.0) AS BaseVAT,
coalesce(TotalVAT1,0.0)+coalesce(TotalVAT2,0.0)+coalesce(TotalVAT3,0.0) AS TotalVAT,
coalesce(BaseVAT1,0.0)+coalesce(BaseVAT2,0.0)+coalesce(BaseVAT3,0.0)+coalesce(TotalVAT1,0.0)+coalesce(TotalVAT2,0.0)+coalesce(TotalVAT3,0.0)+coalesce(TotalRounding,0.0) AS Total,
IDCurrency
from tblOrder o LEFT JOIN tblClient c on o.IDClient=c.IDClient
where ${Db.emitAidList("c")} ${'$'}FILTER${'$'} ${'$'}AND_EXP${'$'}"""

        // Resolves the aliases used in mQuery and in the descriptors below to their table names.
        override val mAliasMap:         Map<String?,String>       = mapOf(
            Pair("o",     "tblOrder"),
            Pair("c",     "tblClient")
        )

        // Entries are separated by ';' and fields by ':'. The fields are the label, the ORDER BY
        // expression, the group key and the group caption, plus an optional 'desc'. For example,
        // "Datum Dokladu" groups by strftime('%Y.%m') year-month, newest first. "Stav Dokladu"
        // sorts N before S before the rest, and captions B, S and other states separately.
        override val mOrderByDescriptor                           = """Datum Dokladu:o.IssueDate,o.DC:strftime('%Y.%m',o.IssueDate):strftime(${'$'}MONTHYEARFMT${'$'},o.IssueDate):desc;Typ Dokladu:o.IDOrderType,o.IssueDate:o.IDOrderType:o.IDOrderType;Stav Dokladu:case o.ROWSTAT when 'N' then 0 when 'S' then 1 else 2 end,o.IssueDate desc:o.ROWSTAT:case o.ROWSTAT when 'B' then 'Uzavřený' when 'S' then 'Storno' else 'Nový' end;"""
        // Label:column pairs separated by ';', one per searchable field.
        override val mSearchByDescriptor: String                    = "ID dokladu:o.IDOrder;Typ Dokladu:o.IDOrderType;Název Zákazníka:c.Name"
    }

    /**
     * Lazily resolved from the fragment arguments on first access; isActionEnabled reads it and
     * the one below to gate CMD_NEW.
     */
    val daoClient: DaoClient? by lazy { DaoClient.forIdClient(mArgs.argsIdClient) }
    val daoVisit: DaoVisit? by lazy  { DaoVisit.forId (mArgs.argsIdVisit) }

    init {
        // The action returns true after opening FragmentOrderSettings in the host activity.
        commands(
                Command(MAgentApp.CMD_SETTINGS, "Nastavení...", action = { _, _ ->
                    ActivityFragmentHost.startActivity(getAppCompatActivity(this), FragmentOrderSettings::class.java)
                    true
                })
        )
    }

    override fun getText(cursor: Cursor, index: Int): String {
        return when (index) {
            // Column 1 shows the client: the name, or "IDClient: <id>" when the name is null, then
            // a line break and "city, street". For example, name "Shop", city "Brno" and street
            // "Main 1" give "Shop\nBrno,  Main 1", with two spaces because ", " and " " are both
            // appended. When city and street are both null, the line break is omitted; when either
            // is null, the comma is omitted.
            1 -> {
                val name     = cursor["Name"]
                val idPrefix   = if (name.isnull()) "IDClient: " else ""
                val idClient = idPrefix + cursor["IDClient"]
                val city     = cursor["City"]
                val street   = cursor["Street"]
                ifnull(name, idClient) + (if (isAllNull(name, idClient) || isAllNull(city, street)) "" else "\n") + city.ifnull() + (if (isAnyNull(city, street)) "" else ", ") + " " + street.ifnull()
            }
            // mQuery selects null as _text4, so the price text for this column is built entirely
            // in code.
            4 -> getPriceFormat(cursor)
            else -> super.getText(cursor, index)
        }
    }

    override fun isActionEnabled(actionId: Int): Boolean {
        // In debug builds with fEnableAllActions, every action is enabled and the client/visit
        // checks are bypassed.
        if (Config.DEBUG && Config.fEnableAllActions) return true
        var res = true
        when (actionId) {
            // A new order is refused when the list is scoped to a billing-address client while
            // only branches may be selected, or to a closed visit. Otherwise the base class
            // decides.
            MAgentApp.CMD_NEW -> {
                val daoClient = daoClient
                if (res && daoClient != null)
                    if (daoClient.isBillingAddress && Opts.selectOnlyBranches) {
                        res = false
                    }
                val daoVisit = daoVisit
                if (res && daoVisit != null)
                    if (daoVisit.isClosed) {
                        res = false
                    }
            }
        }
        return if (res) super.isActionEnabled(actionId) else false
    }

    override fun onItemSelect(position: Int, args: Bundle?, editor: Class<*>?): Boolean {
        // A negative position is treated as a request for a new order. Only visit and client come
        // from the arguments, so startNewOrder walks through every enabled choice step.
        return if (position < 0) {
            startNewOrder(this, mArgs.argsIdVisit, mArgs.argsIdClient, null, null, null, null, null)
            true
        } else {
            super.onItemSelect(position, args, editor)
        }
    }

    override fun bindTo(viewHolder: ListViewHolder, cursor: Cursor) {
        super.bindTo(viewHolder, cursor)

        // Looked up by the alias shared with mQuery; -1 when the cursor lacks the column, in which
        // case the icon is hidden.
        val idxOrderState = cursor.getColumnIndex(orderState)
        val imgIcon      = viewHolder.mLayout.findViewById<ImageView>(R.id.img)

        imgIcon?.let {
            if (idxOrderState >= 0) {
                val orderstate       = cursor.getInt(idxOrderState)
                if (orderstate in 0..arrOrderStates.size) {
                    // State 0, 1 and 2 pick the green, yellow and red circle respectively.
                    // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
                    val drawable = getAppCompatActivity(this).resources.getDrawable(arrOrderStates[orderstate])
                    it.visibility = View.VISIBLE
                    it.setImageDrawable(drawable)
                    it.setBackgroundColor(Color.TRANSPARENT)
                } else it.visibility = View.INVISIBLE
            } else it.visibility = View.INVISIBLE
        }
    }

    @Suppress("UNUSED_PARAMETER", "PropertyName")
    companion object {
        val   orderListConfig = ModuleConfig(
            FragmentOrderList::class.java,
            "Forms\\main_frame\\FormAccess9"
        )
        /**
         * Indexed directly by the _orderState value computed in mQuery, so the order here must
         * match the CASE there.
         */
        val arrOrderStates = arrayOf(R.drawable.green_circle, R.drawable.yellow_circle, R.drawable.red_circle)

        /**
         * Used both as the column alias in mQuery and as the lookup key in bindTo; changing one
         * requires changing the other.
         */
        const val orderState = "_orderState"

        fun getPriceFormat(cursor: Cursor): String {
            val actionPrice  = cursor["ActionPrice"]
            val idDiscount = cursor["IDDiscount"]
            // The label is "AKCE" when ActionPrice is present, otherwise "Po slevě" when
            // IDDiscount is present, otherwise "Základ".
            val typePrice = if (!actionPrice.isnull()) "AKCE" else if (!idDiscount.isnull()) "Po slevě" else "Základ"
            val priceformat = arrayOf(
                    "$typePrice:\u00A0\$FormatMoneyN(BaseVAT)\$BREAK(500)",
                    "DPH:\u00A0\$FormatMoneyN(TotalVAT)\$BREAK(500)",
                    "Celkem:\u00A0\$FormatMoneyN(Total)"
            )
            val idcurrency = cursor["IDCurrency"]
            val currency  = DaoCurrency.getLocalizedCurrencyCode(idcurrency)
            // BASE shows the base amount only, WVAT only the grand total, and ALL concatenates all
            // three templates; the localized currency code is appended after a space.
            return Utils.processBreak(when(Opts.enumDisplayPriceFormat) {
                Opts.eDisplayPriceFormat.BASE -> Utils.processFormatMoney(priceformat[0], cursor)
                Opts.eDisplayPriceFormat.WVAT -> Utils.processFormatMoney(priceformat[2], cursor)
                Opts.eDisplayPriceFormat.ALL  -> Utils.processFormatMoney(priceformat[0] + priceformat[1] + priceformat[2], cursor)
            } + " $currency")
        }


        /**
         * A Pair's second value marks the choice as confirmed, so a step whose Pair has second ==
         * true is not asked again. Branches are tested in order, so each call resolves only the
         * first missing value and then re-enters with it filled in.
         */
        fun startNewOrder(
            fragment: FragmentBase<*>, idVisit: String?, idClient: String?, idOrderType: Pair<String?, Boolean>?, idPriceList: String?,
            idDiscount: Pair<String?, Boolean>?, idPaymentType: Pair<String?, Boolean>?, deliveryDate: SQLiteDateTime?,
            fragmentClass: Class<*> = FragmentOrderDetail::class.java
        ) {
            // When the callback reports a non-zero row id, that existing order is opened instead
            // of starting a new one.
            DaoOrder.checkIfCanAppend (getAppCompatActivity(fragment)) { sqlidOpenOrder ->
                if (0L != sqlidOpenOrder) {
                    FragmentOrderDetail.startActivity (getAppCompatActivity(fragment), sqlidOpenOrder, false)
                } else {
                    execWithMAgentException (getAppCompatActivity(fragment)) {
                        when {
                            // When chooseClient is set, the client is asked for first, before the
                            // order type is known; the picker receives "D" only when
                            // selectOnlyBranches is set.
                            idClient == null && FragmentOrderSettings.chooseClient                               -> { // Select Client
                                FragmentClientListBase.selectClient(
                                        getAppCompatActivity(fragment), null, false, if (Opts.selectOnlyBranches) "D" else null, null
                                ) {
                                    startNewOrder(fragment, idVisit, it, idOrderType, idPriceList, idDiscount, idPaymentType, deliveryDate, fragmentClass)
                                }
                            }
                            (idOrderType == null || !idOrderType.second) && FragmentOrderSettings.chooseOrderType -> { // Select OrderType
                                val daoClient    = DaoClient.forIdClient(idClient)
                                // The preselected type is resolved in this order: the client's
                                // default, then Opts.defMAgentOrderType, then the settings
                                // default, then any previously passed but unconfirmed value.
                                val idOrdType    = daoClient?.mDefOrderType   ?: Opts.defMAgentOrderType    ?: FragmentOrderSettings.getDefaultOrderType() ?: idOrderType?.first
                                if (!idOrdType.isnull() && ((idOrderType != null && idOrderType.second) || !FragmentOrderSettings.chooseOrderType)) {
                                    startNewOrder(fragment, idVisit, idClient, Pair(idOrdType, true), idPriceList, idDiscount, idPaymentType, deliveryDate, fragmentClass)
                                } else {
                                    FragmentOrderTypeList.selectOrderType(
                                        getAppCompatActivity(fragment), idOrdType, daoClient
                                    ) {
                                        startNewOrder(fragment, idVisit, idClient, Pair(it, true), idPriceList, idDiscount, idPaymentType, deliveryDate, fragmentClass)
                                    }
                                }
                            }
                            // Reached when chooseClient is off but no client is given. A client is
                            // still required, so the picker is filtered by the chosen order type's
                            // address and client types.
                            idClient == null                                    -> { // Select Client
                                val daoOrderType = DaoOrderType.     forIdOrderType(Db.aid, idOrderType?.first)
                                FragmentClientListBase.selectClient(
                                    getAppCompatActivity(fragment), null, false, daoOrderType?.mIDAddressType, daoOrderType?.mIDClientType
                                ) {
                                    startNewOrder(fragment, idVisit, it, idOrderType, idPriceList, idDiscount, idPaymentType, deliveryDate, fragmentClass)
                                }
                            }
                            idPriceList == null && FragmentOrderSettings.choosePriceList                           -> { // Select PriceList
                                val daoClient = DaoClient.forIdClient(idClient)
                                val clientPriceList = daoClient?.mIDPriceList
                                // Falls back through the same chain as the order-type step when no
                                // order type was chosen.
                                val daoOrderType = DaoOrderType.forIdOrderType(Db.aid, idOrderType?.first ?: daoClient?.mDefOrderType ?: Opts.defMAgentOrderType ?: FragmentOrderSettings.getDefaultOrderType())
                                val orderPriceList = daoOrderType?.mIDPriceList
                                // The clientPriceListOverOrderType preference picks which source
                                // preselects the list, with no fallback to the other source.
                                val priceList: String? = if (ActivitySettings.PreferenceFragmentPricing.clientPriceListOverOrderType) clientPriceList else orderPriceList
                                FragmentPriceLists.selectPriceList(
                                    getAppCompatActivity(fragment), priceList
                                ) {
                                    startNewOrder(fragment, idVisit, idClient, idOrderType, it, idDiscount, idPaymentType, deliveryDate, fragmentClass)
                                }
                            }
                            (idDiscount == null || !idDiscount.second) && FragmentOrderSettings.chooseDiscount -> { // Select Discount
                                val daoClient      = DaoClient.forIdClient(idClient)
                                val clientDiscount = daoClient?.mIDDiscount
                                val daoOrderType   = DaoOrderType.forIdOrderType(Db.aid, idOrderType?.first ?: daoClient?.mDefOrderType ?: Opts.defMAgentOrderType ?: FragmentOrderSettings.getDefaultOrderType())
                                val orderDiscount  = daoOrderType?.getAsString("IDDiscount")
                                // Decided by the same clientPriceListOverOrderType preference as
                                // the price list.
                                val discountPrice: String? = if (ActivitySettings.PreferenceFragmentPricing.clientPriceListOverOrderType) clientDiscount else orderDiscount
                                FragmentPriceLists.selectDiscount(
                                    getAppCompatActivity(fragment), discountPrice, true
                                ) {
                                    startNewOrder(fragment, idVisit, idClient, idOrderType, idPriceList, Pair(it, true), idPaymentType, deliveryDate, fragmentClass)
                                }
                            }
                            (idPaymentType == null || !idPaymentType.second) && FragmentOrderSettings.choosePayment -> { // Select PaymentType.
                                val daoClient     = DaoClient.forIdClient(idClient)
                                val clientPayment = daoClient?.recursive?.mIDPaymentType
                                val daoOrderType  = DaoOrderType.forIdOrderType(Db.aid, idOrderType?.first)
                                val orderPayment  = daoOrderType?.mIDPaymentType
                                // Unlike the price list, the preferred source falls back to the
                                // other. For example, with client "C" and order type "O", the flag
                                // gives "C" when true and "O" when false; if the preferred one is
                                // null, the other is used.
                                val paymentType: String? = if (ActivitySettings.PreferenceFragmentPricing.clientPaymentTypeOverOrderType) clientPayment ?: orderPayment else orderPayment ?: clientPayment
                                // This branch already requires choosePayment, so the picker is
                                // skipped only when the order type forbids payment changes; the
                                // derived value is then confirmed directly.
                                if ((null != daoOrderType && true == daoOrderType.disablePaymentChange) || !FragmentOrderSettings.choosePayment) {
                                    startNewOrder(fragment, idVisit, idClient, idOrderType, idPriceList, idDiscount, Pair(paymentType, true), deliveryDate, fragmentClass)
                                } else {
                                    FragmentPaymentTypeList.selectPaymentType(
                                            getAppCompatActivity(fragment), paymentType
                                    ) {
                                        startNewOrder(fragment, idVisit, idClient, idOrderType, idPriceList, idDiscount, Pair(it, true), deliveryDate, fragmentClass)
                                    }
                                }
                            }
                            deliveryDate == null && FragmentOrderSettings.chooseDeliveryDate -> { // Select Delivery Date
                                // The due date starts at now and is shifted by the client's
                                // mOrderDueDays, or by the payment type's mDueDays when the client
                                // gives none. The payment type is the confirmed one or, failing
                                // that, the order type's default.
                                var dueDate = SQLiteDateTime.nowDateTime
                                val daoClient     = DaoClient.forIdClient(idClient)
                                var clientDueDays   = daoClient?.recursive?.mOrderDueDays
                                val daoOrderType  = DaoOrderType.forIdOrderType(Db.aid, idOrderType?.first)
                                val daoPaymentType = DaoPaymentType.forIdPaymentType (idPaymentType?.first ?: daoOrderType?.mIDPaymentType)
                                val paymentDueDays = daoPaymentType?.mDueDays
                                clientDueDays = clientDueDays ?: paymentDueDays
                                clientDueDays?.let {
                                    dueDate .addDays(it)
                                }

                                if (!FragmentOrderSettings.chooseDeliveryDate) {
                                    // Skip Calendar Date Picker.
                                    startNewOrder(fragment, idVisit, idClient, idOrderType, idPriceList, idDiscount, idPaymentType,
                                            dueDate, fragmentClass)
                                } else {
                                    val dialog = DialogDatePickerFragment()
                                    // Only the positive button continues creation; any other
                                    // button ends the chain without creating an order.
                                    dialog.init(dueDate) { _, option ->
                                        if (DialogInterface.BUTTON_POSITIVE == option) {
                                            startNewOrder(fragment, idVisit, idClient, idOrderType, idPriceList, idDiscount, idPaymentType, dueDate,
                                                fragmentClass)
                                        }
                                    }.mTitle = "Vyberte datum dodání"
                                    dialog.show(getAppCompatActivity(fragment).supportFragmentManager, "OrderDueDate")
                                }
                            }
                            else                                 -> {
                                // All steps are resolved here, so the Pairs are unwrapped and the
                                // order is created. A row id of 0 or less means no order was made,
                                // and nothing is opened.
                                DaoOrder.createNew(idClient, idOrderType?.first, idPriceList, idDiscount?.first, idPaymentType?.first, idVisit, deliveryDate).apply {
                                    if (this.mSqlid > 0L) {
                                        // With chooseProducts set, the detail tab is selected and
                                        // the new-order flag directs the editor to order editing.
                                        val args = FragmentViewPager.getArgsAndSelectTab(mSqlid,
                                                if (FragmentOrderSettings.chooseProducts) FragmentOrderDetail.FragmentDetail::class.java else null)
                                        args.argbOnNewOrderGoToOrderEdit = FragmentOrderSettings.chooseProducts
                                        ActivityFragmentHost.startActivity (
                                                getAppCompatActivity(fragment), fragmentClass, args
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns true when at least one tblOrder row carries the given visit id.
         */
        fun isCompleted (idVisit: String): Boolean {
            return EntityQuery.from("tblOrder").where(EntityQuery.builder("IDVisit"), idVisit).selectCount() > 0
        }
    }
}
