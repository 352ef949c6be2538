/*
 * Shows the basket lines of the current order account as a checkable recycler list, with a running
 * price total. The QC controller gets the account id from the shared OrderModelGlobal, queries
 * tblBasket joined to tblProduct and sums line prices over the resulting cursor. The fragment
 * takes that model in initFragmentData and observes its detailLiveData to either requery or just
 * rebind rows. It posts to masterLiveData so the master side can react. Each BasketViewHolder
 * binds one row's DaoBasket and DaoProduct and sends quantity changes through
 * setProductPcsWithCheck, and every outcome goes through notifyUpdate.
 */
package cz.zalnevia.magent.basket

import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cz.zalnevia.magent.R
import cz.zalnevia.magent.account.DaoAccount
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.extensions.StringBuilder256
import cz.zalnevia.magent.extensions.editBoxOkCancel
import cz.zalnevia.magent.extensions.refreshDetailFragment
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.get
import cz.zalnevia.magent.getLong
import cz.zalnevia.magent.getLongNotNull
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.order.OrderInterface
import cz.zalnevia.magent.order.OrderModelGlobal
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.argsIdAccount
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.sql.execOnWriterWithTransaction
import kotlinx.coroutines.Job

class FragmentBasket : FragmentRecyclerView<FragmentBasket.QC>(R.layout.fragment_basket)
    , View.OnClickListener
{
    override var mCommands: IntArray? = stdCommandsEmpty
    override var mRowLayoutRes          = R.layout.fragment_basket_card
    override var mPersistentKey: String? = "fragment_basket"

    override var mDataClass = QC::class.java

    //region Commands

    init {
        // "Účty" is always shown in the action bar and switches the detail pane back to the
        // accounts list; "Nastavení" opens FragmentBasketSettings in a host activity.
        commands(
            Command("Účty", MenuItem.SHOW_AS_ACTION_ALWAYS) { _, _ -> showAccountsFragment(); true }

            ,Command("Nastavení") { _, _ ->
                ActivityFragmentHost.startActivity(appCompatActivity, FragmentBasketSettings::class.java)
                true
            }
        )
    }

    //endregion

    class QC : MAQueryController<DaoBasket>() {
        /**
         * Both getters read mOrderModel on every access, so they throw
         * UninitializedPropertyAccessException if used before initFragmentData assigns it.
         */
        val  ifcOrder: OrderInterface
            get() = mOrderModel.ifc
        /**
         * The order id doubles as the account filter for the basket query.
         */
        val idAccount: String
            get() = ifcOrder.idOrder

        lateinit var mOrderModel : OrderModelGlobal

        //region MAQueryController

        override var mTable             = "tblBasket"
        override val  mDaoClass         = DaoBasket::class.java
        /**
         * ${'$'} writes a literal dollar sign, so the query keeps the $ARGS_IdAccount$ and
         * $AND_EXP$ placeholders. The left join keeps basket rows whose product is missing,
         * leaving sqlid_product null.
         */
        override val  mQuery            = """
                    select b.sqlite_rowid as _id, b.*, p.sqlite_rowid as sqlid_product
                    from tblBasket b
                    left join tblProduct p on b.IDProduct=p.IDProduct
                    where b.IdAccount=${'$'}ARGS_IdAccount${'$'} ${'$'}AND_EXP${'$'}
                """.trimIndent()

        override var meCheckableState  = eCheckableState.CHECKBOX2STATE

        /**
         * Stores the account id in mArgs before super runs the query, so the placeholder is filled
         * with the current account. It then walks the cursor and adds getPrice(true) for each row.
         * For example, rows priced 10.0 and 2.5 give mTotal 12.5.
         */
        override suspend fun doInBackground(): MATaskState {
            mArgs.argsIdAccount = idAccount
            val state = super.doInBackground()

            // Reset before summing so repeated reloads don't accumulate; an empty or null cursor
            // leaves 0.0.
            mTotal = 0.0
            mCursor?.run {
                if(moveToFirst()) {
                    do {
                        val daoBasket = DaoBasket(EntityQuery.cursorRowToCV(this))
                        mTotal += daoBasket.getPrice(true)
                    } while (moveToNext())
                }
            }

            return state
        }

        /**
         * Read on the UI side by the finalizer that reloadContent passes to super.
         */
        var mTotal: Double = 0.0
        //endregion
    }

    //region data
    val ifcOrder: OrderInterface
        get() = mData.mOrderModel.ifc

    // postValue can be called from a background thread; several posts before dispatch collapse
    // into the last value.
    fun notifyMaster(fReload: Boolean) {
        mData.mOrderModel.masterLiveData.postValue(fReload)
    }

    // Assigned in the init block below and kept as a field so onDestroy can remove the same
    // instance.
    val detailObserver: Observer<Boolean>
    override fun initFragmentData() {
        super.initFragmentData()

        mData.mOrderModel = globalViewModelProvider.get(OrderModelGlobal::class.java)
        // Observed with the fragment as lifecycle owner, so changes arrive only while it is
        // active.
        mData.mOrderModel.detailLiveData.observe(this, detailObserver)
    }

    override fun onDestroy() {
        mData.mOrderModel.detailLiveData.removeObserver(detailObserver)
        super.onDestroy()
    }

    init {
        detailObserver = object : Observer<Boolean> {
            // true requeries the whole list, while false only rebinds the visible rows with the
            // current data.
            override fun onChanged(fReload: Boolean) {
                if (fReload) {
                    reloadContent(null)
                }
                else {
                    notifyVisibleItemsChanged()
                }
            }
        }
    }
    //endregion

    //region Master-Detail

    fun showAccountsFragment() {
        // Clearing the flag before refreshDetailFragment lets the host pick the accounts view
        // instead of the basket.
        mData.mOrderModel.basketVisible = false

        notifyMaster(false)
        appCompatActivity.refreshDetailFragment()
    }

    //endregion

    lateinit var mFabNew         : FloatingActionButton
    lateinit var mFabDelete      : FloatingActionButton
    lateinit var mTextButton     : TextView
    lateinit var mTextTotal      : TextView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mFabNew = view.findViewById<FloatingActionButton>(R.id.fab_new).apply {
            setOnClickListener { reloadContent(null) }
        }


        mFabDelete = view.findViewById<FloatingActionButton>(R.id.fab_delete).apply {
            setOnClickListener {
                // Passes a content reload as the callback for onAction.
                onAction { reloadContent(null) }
            }
        }

        mTextButton = view.findViewById<TextView>(R.id.btn).apply {
            setOnClickListener(this@FragmentBasket)
        }
        mTextTotal  = view.findViewById(R.id.total)
    }

    //region ListView
    fun notifyUpdate(addResult: OrderInterface.EAddResult) {
        // Failed changes nothing. Reload puts renumberLines in a writer transaction, and the list
        // reload plus notifyMaster(true) go in the other lambda. Any other result only notifies
        // the master without reloading.
        when(addResult) {
            OrderInterface.EAddResult.Failed  -> {}  //-- nothing
            else -> {
                val fReload = addResult == OrderInterface.EAddResult.Reload
                if (fReload) {
                    execOnWriterWithTransaction(null, {
                        reloadContent(null)
                        notifyMaster(fReload)
                    }) {
                        ifcOrder.renumberLines()
                    }
                } else notifyMaster(fReload)
            }
        }
    }

    // The caller's finalizer isn't forwarded; the one passed to super writes the formatted
    // mData.mTotal into mTextTotal.
    override fun reloadContent(finalizer: (() -> Unit)?): Job {
        // the total is refreshed once the content has been reloaded
        return super.reloadContent {
            mTextTotal.text = Str.fmtDoubleUI(mData.mTotal)
        }
    }

    override fun onToolbarUpdate(): Any {
        mTitle = mData.mOrderModel.ifc.title
        return this
    }

    /**
     * [OnClickListener] for `mTextButton`
     */
    override fun onClick(v: View) {
        // getCntCheckedUnchecked returns (checked, unchecked). Only with at least one checked row
        // does it open an edit box prefilled with DaoAccount.suggestNewName().
        val cntCU = mData.getCntCheckedUnchecked()
        val cntChecked = cntCU.first
        val cntUnchecked = cntCU.second
        if (cntChecked > 0) {
            val idAccount = DaoAccount.suggestNewName()
            appCompatActivity.editBoxOkCancel(
                "Přenést vybrané položky na nový účet",
                idAccount,
                "Název nového účtu",
                "Přidat"
            ) { }
        }
    }

    // Inner class so rows can reach ifcOrder, notifyUpdate and appCompatActivity. Acts as its own
    // listener for the checkbox, the quantity text and all buttons.
    inner class BasketViewHolder(layout: View)
        : RecyclerViewHolder(layout)
        , TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener
    {
        internal var mCheck     : CheckBox
        internal var mBtnDelete : ImageButton
        internal var mBtnMinus  : ImageButton
        internal var mEditPcs   : EditText
        internal var mBtnPlus   : ImageButton
        internal var mTextName  : TextView
        internal var mTextPrice : TextView
        internal var mBtnAction : ImageButton

        lateinit var daoBasket: DaoBasket
        var daoProduct: DaoProduct? = null

        init {
            mCheck      = layout.findViewById<CheckBox>     (R.id.check).apply { setOnCheckedChangeListener(this@BasketViewHolder) }
            mBtnDelete  = layout.findViewById<ImageButton>  (R.id.btnDelete).apply { setOnClickListener(this@BasketViewHolder) }
            mBtnMinus   = layout.findViewById<ImageButton>  (R.id.btnMinus).apply { setOnClickListener(this@BasketViewHolder) }
            mEditPcs    = layout.findViewById<EditText>     (R.id.editPcs).apply { addTextChangedListener(this@BasketViewHolder) }
            mBtnPlus    = layout.findViewById<ImageButton>  (R.id.btnPlus).apply { setOnClickListener(this@BasketViewHolder) }
            mTextName   = layout.findViewById(R.id.name)
            mTextPrice  = layout.findViewById(R.id.price)
            mBtnAction  = layout.findViewById<ImageButton>  (R.id.btnAction).apply {
                setBackgroundColor(Color.rgb(255, 255, 255))

                setOnClickListener(this@BasketViewHolder)
            }
        }

        // Toggles a row between quantity-edit mode (delete, minus, pieces, plus) and list mode
        // (checkbox, name). mBtnMinus visibility serves as the current state. If minus is GONE,
        // the edit controls become VISIBLE and the checkbox and name take GONE.
        protected fun toddleUI() {
            with(mBtnMinus) {
                val ev = visibility
                val eVisib = if (ev == View.GONE) View.VISIBLE else View.GONE

                mBtnDelete.visibility = eVisib
                mBtnMinus.visibility = eVisib
                mEditPcs.visibility = eVisib
                mBtnPlus.visibility = eVisib

                mCheck.visibility = ev
                mTextName.visibility = ev
            }
        }

        override fun bindTo(cursor: Cursor) {
            super.bindTo(cursor)
            // A basket row that can't be reloaded by its _id is a hard error. The product may be
            // null because of the left join.
            daoBasket = DaoBasket.forSqlid(cursor.getLongNotNull("_id")) ?:
                throw MAgentException("FragmentBasket", "DaoBasket(${cursor.get("_id")} not found")
            daoProduct = DaoProduct.forSqlid(cursor.getLong("sqlid_product"))

            updateViewHolderUI()
        }

        override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
            updateUI(true)
            updateViewHolderUI()
        }

        fun updateViewHolderUI() {
            // Starts with quantity and packaging, with "x" when packaging is null, then adds each
            // enabled setting. nextLine's flag skips the newline only before the first added item,
            // so that item sits on the quantity line and later items each start a new line.
            val sb = StringBuilder256(Str.fmtDoubleUI(daoBasket.mOrderPcs) + " " + (daoBasket.mPackaging.ifnull("x")) + "   ")

            var first = false
            fun nextLine() {
                if (first) sb.append("\n")
                first = true
            }

            if (FragmentBasketSettings.showIDProduct) {
                nextLine()
                sb.append(daoBasket.mIDProduct)
            }

            if (FragmentBasketSettings.showProductName) {
                nextLine()
                // Falls back to the product id when the product row is missing.
                sb.append(daoProduct?.run { mName }.ifnull(daoBasket.mIDProduct))
            }

            if (FragmentBasketSettings.showBatchesSerialNr) {
                nextLine()
                sb.append("batches and serials")
            }

            mTextName.text = sb

            // Currency code comes from the order, not the line; the price shown is getTotal().
            val idCurrencyLoc = DaoCurrency.getLocalizedCurrencyCode(ifcOrder.mIDCurrency)
            mTextPrice.text  = Str.fmtDoubleUI(daoBasket.getTotal()) + " " + idCurrencyLoc
        }

        //region TextWatcher for editText
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

        override fun afterTextChanged(s: Editable?) {
            // Edits are ignored when there is no product or the text doesn't parse as a number,
            // for example while the field is being cleared.
            val pr = daoProduct?: return

            val pcs = Str.getDouble(mEditPcs.text.toString()) ?: return

            daoBasket.setProductPcsWithCheck(appCompatActivity, OrderInterface.AddMode.Absolute(pcs))
                { _, addResult, odi ->
                    notifyUpdate(addResult)
                }
        }
        //endregion

        /**
         * [OnClickListener] for `(mBtnDelete, mBtnMinus, mBtnPlus, mBtnAction)`
         */
        override fun onClick(view: View) {
            // With no product, every button on the row does nothing, including the mode toggle.
            val pr = daoProduct ?: return
            when(view.id) {
                R.id.btnDelete -> {
                    // Deletion is reported as Reload so the remaining lines are renumbered and the
                    // list requeried.
                    daoBasket.delete()

                    notifyUpdate(OrderInterface.EAddResult.Reload)
                }

                R.id.btnMinus -> {
                    // Minus and plus use relative add modes, unlike the absolute value typed into
                    // mEditPcs.
                    daoBasket.setProductPcsWithCheck(appCompatActivity, OrderInterface.AddMode.SubtractOrderPcs)
                        { _, addResult, odi ->
                            notifyUpdate(addResult)
                        }
                }

                R.id.btnPlus -> {
                    daoBasket.setProductPcsWithCheck(appCompatActivity, OrderInterface.AddMode.AddOrderPcs)
                        { _, addResult, odi ->
                            notifyUpdate(addResult)
                        }
                }

                R.id.btnAction -> {
                    toddleUI()
                }
            }
        }
    }

    // Unchecked cast: the base class gets a BasketViewHolder whatever VH is requested.
    override fun <VH : RecyclerView.ViewHolder> createViewHolder(layout: View) =
        BasketViewHolder(layout) as VH

    // With any checked row, the bottom button offers moving them to a separate account and the
    // delete FAB replaces the new FAB. Otherwise it offers adding extras and shows the new FAB.
    override fun updateUI(enabled: Boolean) {
        super.updateUI(enabled)

        val cntCU = mData.getCntCheckedUnchecked()
        val cntChecked = cntCU.first
        if (cntChecked > 0) {
            mTextButton.text = "VYTVOŘIT SAMOSTATNÝ ÚČET"
            mFabNew.visibility = View.GONE
            mFabDelete.visibility = View.VISIBLE
        }
        else {
            mTextButton.text = "PŘIDAT EXTRA"
            mFabNew.visibility = View.VISIBLE
            mFabDelete.visibility = View.GONE
        }
    }
    //endregion

    companion object {
        /**
         * Same text as the placeholder name in mQuery.
         */
        const val ARGS_IdAccount = "ARGS_IdAccount"
    }
}
