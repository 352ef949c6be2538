/*
 * Shows the product list for picking goods into the current order, which is held in
 * FragmentOrderDetail.mOrder, and writes each quantity change straight into that order's detail
 * rows. QC carries the filter flags, the client, price list and stock, and the selected group
 * prefixes. Its doInBackground turns these into one SQL query that feeds the RecyclerView. Each
 * OrderEditViewHolder binds one cursor row, edits its quantity, packaging and batch, and creates,
 * updates or deletes the matching DaoOrderDetailJava through updatePcs. Barcode scans and the four
 * group buttons also act on the same order and QC, and then reload the list.
 */
package cz.zalnevia.magent.order

import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import cz.zalnevia.magent.Config
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.barcode.BarcodeScanner
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.Vat
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.ordernew.DaoOrderDetailJava
import cz.zalnevia.magent.price.PriceList
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MATaskState
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.stock.DaoStock
import cz.zalnevia.magent.stock.DaoStockItem
import cz.zalnevia.magent.get
import cz.zalnevia.magent.ifnull

import kotlin.reflect.KMutableProperty

/**
 * The fragment hosts the list and the group filter panel. It listens for short and long clicks on
 * the four group buttons, and QC (mData) holds all query and filter state.
 */
class FragmentOrderEditJava : FragmentRecyclerView<FragmentOrderEditJava.QC>(R.layout.fragment_order_edit), View.OnClickListener, View.OnLongClickListener {

    /**
     * The row layout is fixed by the theme when the fragment is constructed, so a later theme
     * change does not affect an existing instance.
     */
    override var mRowLayoutRes: Int = if (MAgentApp.isThemeLight) R.layout.order_edit_light else R.layout.order_edit_dark

    override var mTitle: String? = "Vyberte zboží"
    override var mfAddDividerItemDecorator = true
    override var mPersistentKey: String? = "order_edit_position"
    /**
     * These views are assigned in onCreateView only when super returns a view. Reading them before
     * that throws UninitializedPropertyAccessException.
     */
    lateinit var mFilterPanel: TableLayout
    lateinit var mGroup1: Button
    lateinit var mGroup2: Button
    lateinit var mGroup3: Button
    lateinit var mGroup4: Button
    /**
     * createMenuItem below handles every id in this list. The four MAgentApp ids map to QC flags
     * that onPrepareOptionsMenu ticks.
     */
    override var mCommands: IntArray? = intArrayOf(MAgentApp.CMD_SEARCH, MAgentApp.CMD_SCAN, MAgentApp.CMD_ONSTOCK, MAgentApp.CMD_ONPRICELIST, MAgentApp.CMD_ONDOCUMENT, MAgentApp.CMD_ONORDERPROPOSAL, CMD_SHOW_PICTURES, CMD_SHOW_FILTER_PANEL)
    override var mDataClass = QC::class.java

    init {
        // Opts in to scanner input; the scanned text arrives in onScannerData.
        useBarcodeScanner()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val r = super.onCreateView(inflater, container, savedInstanceState)
        if (null != r) {
            mFilterPanel = r.findViewById(R.id.filter_panel)
            mGroup1 = r.findViewById(R.id.group1)
            mGroup2 = r.findViewById(R.id.group2)
            mGroup3 = r.findViewById(R.id.group3)
            mGroup4 = r.findViewById(R.id.group4)
            // Every button gets both listeners and starts with the "all" caption, because no group
            // is selected at first.
            arrayOf(mGroup1, mGroup2, mGroup3, mGroup4).forEach { b ->
                b.setOnClickListener(this)
                b.setOnLongClickListener(this)
                b.setText(titleAll)
            }
        }
        // This must run after mFilterPanel is assigned, because it sets the panel's visibility
        // from the stored flag.
        mData.setFilterPanelVisibilityIn(this)
        return r
    }

    /**
     * A short click offers only the subgroups of the group already selected on that button. It
     * passes the current IDGroup as a LIKE prefix, so with "01" selected, ids such as "01", "0101"
     * and "0102" are listed.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.group1 -> showPopupMenu(v, fullPropertyName = false, tableName = "tblProductGroup1", property = mData::mSelectedIdGroup1)
            R.id.group2 -> showPopupMenu(v, fullPropertyName = false, tableName = "tblProductGroup2", property = mData::mSelectedIdGroup2)
            R.id.group3 -> showPopupMenu(v, fullPropertyName = false, tableName = "tblProductGroup3", property = mData::mSelectedIdGroup3)
            R.id.group4 -> showPopupMenu(v, fullPropertyName = false, tableName = "tblProductGroup4", property = mData::mSelectedIdGroup4)
        }
    }

    /**
     * A long click offers the whole group table, ignoring the current selection. It returns true
     * so the click is consumed, and false for any other view.
     */
    override fun onLongClick(v: View): Boolean {
        when (v.id) {
            R.id.group1 -> showPopupMenu(v, fullPropertyName = true, tableName = "tblProductGroup1", property = mData::mSelectedIdGroup1)
            R.id.group2 -> showPopupMenu(v, fullPropertyName = true, tableName = "tblProductGroup2", property = mData::mSelectedIdGroup2)
            R.id.group3 -> showPopupMenu(v, fullPropertyName = true, tableName = "tblProductGroup3", property = mData::mSelectedIdGroup3)
            R.id.group4 -> showPopupMenu(v, fullPropertyName = true, tableName = "tblProductGroup4", property = mData::mSelectedIdGroup4)
            else -> return false
        }
        return true
    }

    /**
     * property is a bound reference to one of QC's mSelectedIdGroupN fields. The popup reads it to
     * build the list and writes the chosen IDGroup back into it, so the next doInBackground
     * filters on the new value.
     */
    private fun showPopupMenu(anchor: View, fullPropertyName: Boolean, tableName: String, property: KMutableProperty<String?>) {
        // fills the menu with the groups of the table (below the given group, if any); item ids are sqlite_rowid, 0 stands for all
        fun fillGroupMenu(menu: Menu, idGroup: String?) {
            // Menu item id 0 is the "all" entry. The click listener treats id 0 as clearing the
            // filter, and every other id as a sqlite_rowid of tableName.
            menu.add(Menu.NONE, 0, Menu.NONE, titleAll)
            val cursor = if (null == idGroup)
                Db.getCursorNotNull("select sqlite_rowid, Name from $tableName order by IDGroup")
            else
                Db.getCursorNotNull("select sqlite_rowid, Name from $tableName where IDGroup like ? order by IDGroup", "$idGroup%")
            // use closes the cursor once all rows have been added as menu items.
            cursor?.use { c ->
                while (c.moveToNext()) menu.add(Menu.NONE, c.getInt(0), Menu.NONE, c.getString(1))
            }
        }

        val pm = PopupMenu(appCompatActivity, anchor)
        val m = pm.menu
        fillGroupMenu(m, if (fullPropertyName) null else property.getter.call())
        // Maps the chosen rowid back to its IDGroup and Name. For the "all" item both stay at
        // their defaults, null and titleAll, so the filter for this level is removed.
        pm.setOnMenuItemClickListener {
            val b = anchor as Button
            val lSqlid = it.itemId.toLong()
            var clpId: String? = null
            var clTitle: String? = titleAll
            if (0L != lSqlid) {
                clpId = Db.fetchString("select IDGroup from $tableName where sqlite_rowid=?", *Db.sqlidArgs(lSqlid))
                if (0L != lSqlid) clTitle = Db.fetchString("select Name from $tableName where sqlite_rowid=?", *Db.sqlidArgs(lSqlid))
            }
            // The property is written through reflection. Because it is bound to mData, the new
            // prefix lands in QC.
            property.setter.call(clpId)
            property.getter.call()
            b.text = clTitle
            // reloadContent reruns the query, which now has the new LIKE condition, provided the
            // filter panel flag is on.
            reloadContent()
            true
        }
        pm.show()
    }

    /**
     * The fragment's own commands become checkable items with fixed captions. Any id not listed
     * here is passed to QC.
     */
    override fun createMenuItem(menu: Menu, itemId: Int) {
        when (itemId) {
            MAgentApp.CMD_ONSTOCK -> menu.add(Menu.NONE, MAgentApp.CMD_ONSTOCK, Menu.NONE, "Skladem").apply { isCheckable = true }
            MAgentApp.CMD_ONPRICELIST -> menu.add(Menu.NONE, MAgentApp.CMD_ONPRICELIST, Menu.NONE, "V ceníku").apply { isCheckable = true }
            MAgentApp.CMD_ONDOCUMENT -> menu.add(Menu.NONE, MAgentApp.CMD_ONDOCUMENT, Menu.NONE, "Na dokladu").apply { isCheckable = true }
            MAgentApp.CMD_ONORDERPROPOSAL -> menu.add(Menu.NONE, MAgentApp.CMD_ONORDERPROPOSAL, Menu.NONE, "Na seznamu").apply { isCheckable = true }
            CMD_SHOW_PICTURES -> menu.add(Menu.NONE, itemId, Menu.NONE, "Zobrazit obrázky").apply { isCheckable = true }
            CMD_SHOW_PRICES_WITH_VAT -> menu.add(Menu.NONE, itemId, Menu.NONE, "Zobrazit ceny s daní").apply { isCheckable = true }
            CMD_SHOW_FILTER_PANEL -> menu.add(Menu.NONE, itemId, Menu.NONE, "Filtrovat dle skupin zboží").apply { isCheckable = true }
            else -> mData.createMenuItem(this, menu, itemId)
        }
    }

    /**
     * QC prepares its items first. Then each checkable item's tick is synced to the QC flag that
     * the item toggles, so the menu reflects the state restored from preferences.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        mData.onPrepareOptionsMenu(menu)
        for (idx in 0 until menu.size()) {
            val mnu = menu.getItem(idx)
            when (mnu.itemId) {
                CMD_SHOW_PICTURES -> mnu.isChecked = mData.mfShowPictures
                CMD_SHOW_FILTER_PANEL -> mnu.isChecked = mData.mfShowFilterPanel
                MAgentApp.CMD_ONSTOCK -> mnu.isChecked = mData.mfOnStock
                MAgentApp.CMD_ONPRICELIST -> mnu.isChecked = mData.mfOnPriceList
                MAgentApp.CMD_ONDOCUMENT -> mnu.isChecked = mData.mfOnDocument
                MAgentApp.CMD_ONORDERPROPOSAL -> mnu.isChecked = mData.mfOnOrderProposal
            }
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onPause() {
        super.onPause()
        // Rows write details one at a time, so the order totals are recomputed here, once the user
        // leaves the list.
        FragmentOrderDetail.mOrder?.updateTotals(true)
    }

    override fun <VH : RecyclerView.ViewHolder> createViewHolder(itemView: View): VH {
        // Every row of this list uses OrderEditViewHolder. The unchecked cast relies on that.
        return OrderEditViewHolder(itemView) as VH
    }

    /**
     * Scans are ignored while no order is open. A failed EAN-128 parse yields an empty
     * ParsedEAN128, and the raw data is then used as the code.
     */
    override fun onScannerData(data: String, symbologyId: String?) {
        val ord = FragmentOrderDetail.mOrder ?: return
        val (gtin, batch, serial, bestBefore, expired, expiryDate) = BarcodeScanner.parseEan128(data, symbologyId)
                ?: BarcodeScanner.ParsedEAN128()
        // addExpr is the order's product type and product list filter. It is appended after the
        // WHERE condition, so it must be empty or start with a connective such as AND.
        val addExpr = ord.productTypeFilter + ord.productListFilter
        // The barcode table is tried first because it carries a per-code Pcs. When no barcode
        // matches, the product's own Code is tried, and that query returns no Pcs column.
        val prod = Db.fetchBundle("""SELECT p.IDProduct, b.Pcs, p.AddOrderPcs
FROM tblBarCode b INNER JOIN tblProduct p ON p.IDProduct=b.IDProduct WHERE b.Code=? $addExpr""",
                Db.ifnull(gtin, data)) ?: Db.fetchBundle("SELECT p.IDProduct, p.AddOrderPcs FROM tblProduct p WHERE p.Code=? $addExpr", Db.ifnull(gtin, data))
        if (null == prod) {
            MAgentApp.playSound(MAgentApp.snd_scan_not_found)
            Toast.makeText(activity, "Čárový kód $data nenalezen.", Toast.LENGTH_SHORT).show()
            return
        }
        val idProduct = prod.getString("IDProduct")
        if (idProduct != null && !Db.isDBFNull(idProduct)) {
            val product = DaoProduct.forIdProduct(idProduct)
            // The quantity is taken from the barcode row's Pcs, then from the product's
            // AddOrderPcs, and otherwise defaults to 1.0.
            var pcs = prod.getDouble("Pcs")
            if (Db.isDBFNull(pcs)) pcs = prod.getDouble("AddOrderPcs")
            if (Db.isDBFNull(pcs)) pcs = 1.0

            // When the stock check fails, an order type whose ordered pieces must equal delivered
            // pieces simply refuses. Other types ask the user, and on Yes add the product through
            // addProduct and select the row id it returns.
            if (!ord.checkStock(idProduct, null, null, pcs, 0L)) {
                val stock = ord.getAvailableStockPcs(idProduct, null, 0L)
                if (ord.mOrderType.orderPcsEqualsDelivered()) {
                    MAgentApp.playSound(MAgentApp.snd_restrict)
                    ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity).setTitle("Nelze přidat ${product?.mName} do dokladu!").setMessage("Požadované množství ${Utils.formatNumberUI(pcs)} není skladem ${Utils.formatNumberUI(stock)}!")
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                    return
                }
                MAgentApp.playSound(MAgentApp.snd_attention)
                ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity).setTitle("Nelze přidat ${product?.mName} do dokladu!")
                    .setMessage("Požadované množství ${Utils.formatNumberUI(pcs)} není skladem. Chcete snížit dodané množství dle aktuálního stavu skladu ${Utils.formatNumberUI(stock)}?")
                    .setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes) { _, _ ->
                        setSelectionById(FragmentOrderDetail.mOrder.addProduct(idProduct, pcs, null, false, FragmentOrderDetail.mOrder.mIDDiscount, true))
                    }.show()
                return
            }

            MAgentApp.playSound(MAgentApp.snd_scan_ok)
            var batchDate: SQLiteDateTime? = null
            // The expiry source is the first non-null of expired, expiryDate, bestBefore.
            val expiration = Db.ifnull(expired, expiryDate, bestBefore)
            // With neither a batch nor an expiry, the product is added directly. A result of 0L
            // means nothing was added. Otherwise the selection of the product's row is posted to
            // the app handler with a 420 ms delay, instead of being applied at once.
            if (Db.isDBFNull(batch) && Db.isDBFNull(expiration)) {
                if (ord.addProduct(idProduct, pcs, null, false, null, true) == 0L) {
                    Toast.makeText(activity, "Další položky již nejsou skladem", Toast.LENGTH_SHORT).show()
                } else if (product != null) {
                    MAgentApp.inst.mHandler.postDelayed({ setSelectionById(product.mSqlid) }, 420L)
                }
            } else {
                // A 6-character expiry is read as YYMMDD with the year taken as 2000 plus YY.
                if (!Db.isDBFNull(expiration) && 6 == expiration?.length) {
                    // For example, "250131" gives year 2025, month 1, day 31.
                    batchDate = SQLiteDateTime()
                    batchDate.mYear = expiration.substring(0, 2).toInt() + 2000
                    batchDate.mMonth = expiration.substring(2, 4).toInt()
                    batchDate.mDay = expiration.substring(4, 6).toInt()
                    batchDate.isDateValid = true
                }
                // Batch or expiry data goes through setProductItemPcs with a quantity of 1.0 under
                // that batch and date. The row is selected only when a result comes back and the
                // product is known.
                if (null != DaoOrderDetailJava.setProductItemPcs(ord, mData.mIdOrderDetailType, idProduct, product?.mPackaging, batch, batchDate, 1.0, true) && product != null) {
                    MAgentApp.inst.mHandler.postDelayed({ setSelectionById(product.mSqlid) }, 420L)
                }
            }
        }
    }

    /**
     * The query controller for the list. It holds the filter flags, the client, price list and
     * stock, and the group prefixes, and it rebuilds mQuery on every background load.
     */
    class QC : MAQueryController<DaoLiveData>() {
        override var mTable = "tblProduct"
        /**
         * Entries are "label:column" pairs separated by semicolons. They are offered as fields for
         * the search command.
         */
        override val mSearchByDescriptor = "IDProduktu:p.IDProduct;EAN kód:p.Code;Název:p.Name;Zkratka:p.NickName;Poznámka:p.Comment"
        /**
         * The sort entry that uses op columns relies on the tblOrderProposal join, which
         * doInBackground always adds (inner or outer).
         */
        override val mOrderByDescriptor = "Název:p.Name,p.IDProduct:substr(p.Name,1,1):substr(p.Name,1,1):asc;Pořadí:op.Line:op.IDGroup:op.IDGroup;ID Produktu:p.IDProduct,p.Name:p.IDProduct:p.IDProduct;"
        override var mQuery = ""

        /**
         * Must be assigned by initFromArgs, from the args or from the open order, before
         * doInBackground interpolates it into the proposal join.
         */
        lateinit var mIdClient: String
        var mIdOrderDetailType: String? = null
        /**
         * Set only from the args. doInBackground checks isInitialized, so the price list join is
         * optional.
         */
        lateinit var mIdPriceList: String
        /**
         * Used by the rows to show prices. It comes from the args' id or from the open order.
         */
        var mPriceList: PriceList? = null
        /**
         * When this is null, the query has no stock join and the rows show no stock figures.
         */
        var mStock: DaoStock? = null
        var mfOnPriceList = false
        var mfOnDocument = false
        var mfOnStock = false
        var mfOnOrderProposal = false
        var mfShowPictures = true
        var mfShowFilterPanel = false
        /**
         * Follows the order's isEditable. When false, the rows' buttons and quantity field are
         * disabled.
         */
        var mfEnabled = true
        /**
         * These are IDGroup prefixes. null means no condition for that level.
         */
        var mSelectedIdGroup1: String? = null
        var mSelectedIdGroup2: String? = null
        var mSelectedIdGroup3: String? = null
        var mSelectedIdGroup4: String? = null
        /**
         * Set only when the args contain USE_BATCHES. It switches quantity checks and row texts to
         * work per batch.
         */
        var mfUseBatches = false

        override fun initFromArgs(args: Bundle) {
            super.initFromArgs(args)
            // Each of the three flags takes the args value when the key is present, and otherwise
            // the value stored in Cfg.
            mfOnStock = if (args.containsKey(ON_STOCK)) args.getBoolean(ON_STOCK) else Cfg.getBoolean(ON_STOCK)
            mfOnPriceList = if (args.containsKey(ON_PRICE_LIST)) args.getBoolean(ON_PRICE_LIST) else Cfg.getBoolean(ON_PRICE_LIST)
            mfOnDocument = if (args.containsKey(ON_DOCUMENT)) args.getBoolean(ON_DOCUMENT) else Cfg.getBoolean(ON_DOCUMENT)
            mIdOrderDetailType = args.getString("order_detail_type")
            val order = FragmentOrderDetail.mOrder
            // The price list is chosen by value, not by key. buildArgs always stores the key, so a
            // null id falls through to the order's price list.
            if (null != args.getString(ID_PRICE_LIST)) {
                mIdPriceList = args.getString(ID_PRICE_LIST)!!
                mPriceList = PriceList(mIdPriceList, null)
            } else if (null != order)
                mPriceList = order.mPriceList
            if (args.containsKey(ID_CLIENT)) {
                mIdClient = args.getString(ID_CLIENT)!!
            } else if (null != order)
                mIdClient = order.mIDClient
            // buildArgs always stores ID_STOCK, so args built by it always take this branch, even
            // with a null id, rather than the order's stock.
            if (args.containsKey(ID_STOCK)) {
                mStock = DaoStock.forIdStockTypeClient(args.getString(ID_STOCK), null, null)
            } else if (null != order)
                mStock = order.mStock
            if (args.containsKey(USE_BATCHES)) mfUseBatches = args.getBoolean(USE_BATCHES)
            // Without an open order, mfEnabled keeps its default of true.
            order?.let { mfEnabled = it.isEditable() }
        }

        /**
         * Each flag is read from the fragment's own preferences, and falls back to the Cfg value
         * when it was never saved.
         */
        override fun loadPersistentData(prefs: SharedPreferences) {
            super.loadPersistentData(prefs)

            prefs.apply {
                mfShowPictures = getBoolean(SHOW_PICTURES, Cfg.getBoolean(SHOW_PICTURES))
                mfShowFilterPanel = getBoolean(SHOW_FILTER_PANEL, Cfg.getBoolean(SHOW_FILTER_PANEL))
                mfOnStock = getBoolean(ON_STOCK, Cfg.getBoolean(ON_STOCK))
                mfOnPriceList = getBoolean(ON_PRICE_LIST, Cfg.getBoolean(ON_PRICE_LIST))
                mfOnDocument = getBoolean(ON_DOCUMENT, Cfg.getBoolean(ON_DOCUMENT))
                mfOnOrderProposal = getBoolean(ON_ORDERPROPOSAL, Cfg.getBoolean(ON_ORDERPROPOSAL))
            }
        }

        /**
         * Writes the same six keys that loadPersistentData reads, so toggled flags survive a
         * fragment restart.
         */
        override fun savePersistentData(editor: SharedPreferences.Editor) {
            super.savePersistentData(editor)

            editor.putBoolean(SHOW_PICTURES, mfShowPictures)
            editor.putBoolean(SHOW_FILTER_PANEL, mfShowFilterPanel)
            editor.putBoolean(ON_STOCK, mfOnStock)
            editor.putBoolean(ON_PRICE_LIST, mfOnPriceList)
            editor.putBoolean(ON_DOCUMENT, mfOnDocument)
            editor.putBoolean(ON_ORDERPROPOSAL, mfOnOrderProposal)
        }

        /**
         * Each command flips one flag. The four list filters are also written to Cfg, which makes
         * them the defaults that initFromArgs and loadPersistentData use next time. Handled
         * commands reload the list and return true.
         */
        override fun onOptionsItemSelected(fragment: FragmentData<*>, item: MenuItem): Boolean {
            when (item.itemId) {
                CMD_SHOW_PICTURES -> {
                    mfShowPictures = !mfShowPictures
                    fragment.reloadContent()
                }
                CMD_SHOW_FILTER_PANEL -> {
                    mfShowFilterPanel = !mfShowFilterPanel
                    // The cast holds because this controller is only used by
                    // FragmentOrderEditJava.
                    setFilterPanelVisibilityIn(fragment as FragmentOrderEditJava)
                    fragment.reloadContent()
                }
                MAgentApp.CMD_ONSTOCK -> {
                    mfOnStock = !mfOnStock
                    Cfg.putBoolean(ON_STOCK, mfOnStock)
                }
                MAgentApp.CMD_ONPRICELIST -> {
                    mfOnPriceList = !mfOnPriceList
                    Cfg.putBoolean(ON_PRICE_LIST, mfOnPriceList)
                }
                MAgentApp.CMD_ONDOCUMENT -> {
                    mfOnDocument = !mfOnDocument
                    Cfg.putBoolean(ON_DOCUMENT, mfOnDocument)
                }
                MAgentApp.CMD_ONORDERPROPOSAL -> {
                    mfOnOrderProposal = !mfOnOrderProposal
                    Cfg.putBoolean(ON_ORDERPROPOSAL, mfOnOrderProposal)
                }
                else -> return super.onOptionsItemSelected(fragment, item)
            }
            fragment.reloadContent()
            return true
        }

        override suspend fun doInBackground(): MATaskState {
            // Needs an open order and throws if there is none. The order supplies the product
            // filters, the order id and the client used in the joins.
            val order = FragmentOrderDetail.mOrder!!
            val addExpr = order.productTypeFilter + order.productListFilter
            // In the _color CASE the first matching WHEN wins. For example, a detail row with an
            // IDAction gets 'blue' even when its OrderPcs is 0. Rows without a detail get NULL,
            // because every test reads d columns.
            mQuery = (
                    "select p.ROWID as ROWID,p.sqlite_rowid as _id,p.IDProduct as IDProduct,d.IDItem as IDItem,\n" +
                            "CASE " +
                            "WHEN d.IDAction IS NOT NULL THEN 'blue' " +
                            "WHEN COALESCE(d.ActionPrice,0)<>0 AND COALESCE(d.ActionPrice,0)<>'' THEN '#FF0094FF' " +
                            "WHEN d.OrderPcs = 0 THEN '#FFFF6A00' " +
                            "WHEN d.UnitPrice=0 AND COALESCE(d.ActionPrice,0)=0 THEN 'red' " +
                            "WHEN d.BaseVoVAT = 0 THEN '#FFFFD800' " +
                            "ELSE NULL " +
                            "END AS _color,\n" +
                            "COALESCE(d.Packaging,p.Packaging) as Packaging,p.PcsPerOrder as PcsPerOrder,p.IDVAT as IDVAT, p.Name as Name,\n" +
                            "p.PcsPerUnit, p.Picture as Picture\n" +
                            "from tblProduct p\n" +
                            "left join extProduct e on p.IDProduct=e.RecordID and IDField='DefOrder'\n"
                    ).let {
                // The stock join is added only when a stock is known. Db.innerIf switches the join
                // kind by mfOnStock, and only with that flag do rows also need StockPcs above 0.
                if (Db.isDBFNull(mStock?.mIDStock)) it
                else
                    "$it" +
                            "${EntityQuery.innerIf(mfOnStock)}" + "join tblStockDetail st ON st.IDStock='" + mStock!!.mIDStock + "' AND st.IDProduct=p.IDProduct " +
                            if (mfOnStock) "AND st.StockPcs>0\n" else ""
            }.let {
                // The price list join is added only when an id was passed in the args.
                // mfOnPriceList decides whether products outside the list are dropped.
                if (!::mIdPriceList.isInitialized || Db.isDBFNull(mIdPriceList)) it
                else
                    "$it" +
                            "${EntityQuery.innerIf(mfOnPriceList)}" + "join tblPriceListDetail pl ON pl.IDPriceList='" + mIdPriceList + "' AND pl.IDProduct=p.IDProduct\n"
            }.let {
                "$it" + EntityQuery.innerIf(mfOnDocument) + "join tblOrderDetail d on d.IDOrder='" + order.mIDOrder + "' AND d.IDClient='" + order.mIDClient + "' and d.IDProduct=p.IDProduct\n"
            }.let {
                "$it" + EntityQuery.innerIf(mfOnOrderProposal) + "join tblOrderProposal op ON op.IDProduct=p.IDProduct and (op.IDClient is null or op.IDClient='${mIdClient}')\n"
            } +
                    "WHERE (d.sqlite_rowid is not null or e.Data is null or (e.Data<>0 and not exists (select dd.sqlite_rowid from tblOrderDetail dd\n" +
                    "inner join tblProduct pp on pp.IDProduct=d.IDProduct or pp.IDUnit=d.IDProduct\n" +
                    "where dd.IDOrder='" + order.mIDOrder + "' and dd.IDClient='" + order.mIDClient + "')))\n" +
                    if (mfShowFilterPanel) {
                        (mSelectedIdGroup1?.let { "AND Group1 like '" + it + "%' " } ?: "") +
                                (mSelectedIdGroup2?.let { "AND Group2 like '" + it + "%' " } ?: "") +
                                (mSelectedIdGroup3?.let { "AND Group3 like '" + it + "%' " } ?: "") +
                                (mSelectedIdGroup4?.let { "AND Group4 like '" + it + "%' " } ?: "")
                    } else ""
            // The escaped \$ leaves a literal $AND_EXP$ token in the SQL text after the product
            // filters.
            mQuery = mQuery + addExpr + " \$AND_EXP\$\n"
            return executeQuery()
        }

        fun setFilterPanelVisibilityIn(fragment: FragmentOrderEditJava) {
            // GONE removes the panel from the layout instead of just hiding it.
            fragment.mFilterPanel.visibility =
                    if (mfShowFilterPanel) View.VISIBLE else View.GONE
        }
    }

    /**
     * One list row. It keeps the row's quantity, packaging, batch and detail in memory, and
     * mirrors every change into the order through updatePcs.
     */
    inner class OrderEditViewHolder(itemView: View) : RecyclerViewHolder(itemView), TextWatcher, View.OnClickListener, View.OnLongClickListener {
        internal lateinit var mIdProduct: String
        internal var mIdVat: String? = null
        internal var mIdItem: String? = null
        /**
         * This is the order detail for this product and batch, or null while the product is not on
         * the order.
         */
        internal var mDetail: DaoOrderDetailJava? = null
        internal var mPackaging: String? = null
        /**
         * The quantity being edited. updatePcs writes it to mDetail, and a value of 0 or below
         * removes the detail.
         */
        internal var mPcs = 0.0
        /**
         * Stock of the current batch mIdItem, while mStockAvailPcs is the stock over all batches.
         * Both are refreshed by updateAvailable.
         */
        internal var mStockItemPcs = 0.0
        internal var mStockAvailPcs = 0.0
        internal var mPcsPerUnit = 0.0
        internal var mPcsPerOrder = 0.0
        /**
         * Set while updateUI writes the field, so afterTextChanged does not treat the program's
         * own text as user input.
         */
        internal var mfSkipTextChangeListener = false
        internal var mGroupingSeparator: TextView? = mLayout.findViewById(R.id.separator)
        internal var mBtnMinus: ImageButton = itemView.findViewById<View>(R.id.btnMinus) as ImageButton
        internal var mBtnPlus: ImageButton = itemView.findViewById<View>(R.id.btnPlus) as ImageButton
        internal var mEditPcs: EditText = itemView.findViewById<View>(R.id.editPcs) as EditText
        internal var mBtnPackaging: Button = itemView.findViewById<View>(R.id.btnPackaging) as Button
        internal var mTextProductName: TextView = itemView.findViewById<View>(R.id.productName) as TextView
        internal var mTextIdProduct: TextView = itemView.findViewById<View>(R.id.productIdWide) as TextView
        internal var mTextStockPackaging: TextView = itemView.findViewById<View>(R.id.textEtc) as TextView
        internal var mTextPrice: TextView = itemView.findViewById<View>(R.id.price) as TextView
        internal var mTextItem: TextView = itemView.findViewById<View>(R.id.item) as TextView
        internal var mImage: ImageView = itemView.findViewById(R.id.image)

        init {
            mEditPcs.addTextChangedListener(this)
            mBtnMinus.setOnClickListener(this)
            mBtnPlus.setOnClickListener(this)
            mBtnPackaging.setOnClickListener(this)
            // Taps on the picture, name or id are forwarded to the row view, so they act like a
            // tap on the row.
            mImage.setOnClickListener { itemView.performClick() }
            mTextProductName.setOnClickListener { itemView.performClick() }
            mTextIdProduct.setOnClickListener { itemView.performClick() }
            itemView.isLongClickable = true
            itemView.setOnLongClickListener(this)
        }

        /**
         * Any failure while reading the cursor is logged and rethrown. The quantity comes from the
         * existing detail for this product and batch, or 0 when there is none.
         */
        override fun bindTo(cursor: Cursor) {
            try {
                super.bindTo(cursor)
                mIdProduct = cursor.get("IDProduct")!!
                mIdVat = Db.getCursorString(cursor, "IDVAT")
                mPackaging = Db.getCursorString(cursor, "Packaging")
                // PcsPerOrder is the step for the plus and minus buttons, and PcsPerUnit is the
                // packaging size. Both default to 1.0 when NULL.
                mPcsPerOrder = Db.ifnull(Db.getCursorDouble(cursor, "PcsPerOrder"), 1.0)
                mPcsPerUnit = Db.ifnull(Db.getCursorDouble(cursor, "PcsPerUnit"), 1.0)
                mIdItem = Db.getCursorString(cursor, "IDItem")
                mTextProductName.setText(Db.getCursorString(cursor, "Name"))
                mTextIdProduct.setText(mIdProduct)
                mDetail = DaoOrderDetailJava.getForOrderProductItem(FragmentOrderDetail.mOrder, mData.mIdOrderDetailType, mIdProduct, mIdItem)
                mPcs = mDetail?.mOrderPcs ?: 0.0
            } catch (e: Exception) {
                LOG.e(this, e)
                throw e
            }
            if (mData.mfShowPictures)
                bindHelperAsync(cursor, bind_image_descriptor, mImage)
            else
                mImage.visibility = View.GONE
            updateAvailable()
            updateUI(true)
            mData.manageGroupingSeparator(mGroupingSeparator, cursor)
        }

        /**
         * fUpdateEditText is false so the field being typed into is not rewritten while the user
         * types.
         */
        override fun afterTextChanged(s: Editable) {
            if (!mfSkipTextChangeListener) {
                mPcs = Str.getDoubleNotNull(mEditPcs.text.toString())!!
                updatePcs(mEditPcs, fUpdateEditText = false)
            }
        }

        override fun onClick(v: View) {
            when (v.id) {
                R.id.btnPackaging -> changePackaging(v)
                // A quantity between 0 and 1 drops to 0, and otherwise one step is subtracted.
                // With a step of 6, for example, 6 becomes 0 and updatePcs then deletes the
                // detail.
                R.id.btnMinus -> if (mPcs > 0) {
                    if (mPcs < 1) mPcs = 0.0
                    else
                        mPcs -= mPcsPerOrder
                    updatePcs(v, true)
                }
                R.id.btnPlus -> {
                    mPcs += mPcsPerOrder
                    updatePcs(v, true)
                }
            }
        }

        /**
         * Offers the product's packagings as items numbered from 1. The chosen index maps back to
         * that entry, and the PcsPerUnit stays as before when the entry lacks it. No menu appears
         * when the product or its packagings are not found.
         */
        protected fun changePackaging(v: View) {
            val pm = PopupMenu(appCompatActivity, v)
            val menu = pm.menu
            val addExpr = FragmentOrderDetail.mOrder.productTypeFilter + FragmentOrderDetail.mOrder.productListFilter
            val product = DaoProduct.forIdProduct(mIdProduct)
            product?.getAvailablePackagings(addExpr)?.let { packs ->
                packs.forEachIndexed { idx, p ->
                    menu.add(1, idx + 1, 0, "${p.getAsString("Packaging")} (${p.getAsString("PcsPerUnit")})")
                }
                pm.setOnMenuItemClickListener { item ->
                    val pack = packs.getOrNull(item.itemId - 1)
                    pack?.let {
                        mPackaging = pack.getAsString("Packaging")
                        mPcsPerUnit = pack.getAsDouble("PcsPerUnit") ?: mPcsPerUnit
                        mDetail?.mPackaging = mPackaging
                        updatePcs(v, true)
                    }
                    true
                }
                pm.show()
            }
        }

        /**
         * Lists the stock batches only while the row has a quantity. Each item shows expiry, stock
         * in packaging units (mStockPcs divided by the pair's second value) and price, and it is
         * ticked when that batch is already on the order.
         */
        override fun onLongClick(v: View): Boolean {
            if (mPcs > 0) {
                val pm = PopupMenu(this@FragmentOrderEditJava.appCompatActivity, v)
                val menu = pm.menu
                var idx = 0
                val stockProducts = DaoStockItem.getItemListForStockProduct(FragmentOrderDetail.mOrder.mStock, DaoProduct.forIdProduct(mIdProduct)!!)
                stockProducts.forEach { sp ->
                    val price = FragmentOrderDetail.mOrder.getPrice(mIdProduct, mPackaging, mPcs, sp.first.mIDItem)
                    val pcs = sp.first.mStockPcs / sp.second
                    val clPcs = "${ifnull(sp.first.mExpiration?.dateFormat)} ${Str.fmtDoubleUI(pcs)}$mPackaging" + if (null != price) " ${price.getPrice()}${DaoCurrency.getDefaultCurrencyLocalized()}" else ""
                    val fChecked = DaoOrderDetailJava.isInOrder(FragmentOrderDetail.mOrder, mIdProduct, sp.first.mIDItem)
                    sp.first.mCv?.put(CheckMark, fChecked)
                    menu.add(Menu.FIRST, ++idx, 0, clPcs).apply {
                        isCheckable = true
                        isChecked = fChecked
                    }
                }
                // Choosing a batch switches mIdItem and loads its detail. If that detail is null,
                // updatePcs creates a new one with the current quantity.
                pm.setOnMenuItemClickListener { item ->
                    stockProducts.getOrNull(item.itemId - 1)?.let { sp ->
                        mIdItem = sp.first.mIDItem
                        mDetail = DaoOrderDetailJava.getForOrderProductItem(FragmentOrderDetail.mOrder, mData.mIdOrderDetailType, mIdProduct, mIdItem)
                        updatePcs(v, true)
                    }
                    true
                }
                pm.show()
            }
            // Returns false even when the menu is shown, so the long click is reported as not
            // consumed.
            return false
        }

        protected fun updatePcs(view: View, fUpdateEditText: Boolean) {
            FragmentOrderDetail.mOrder?.let { order ->
                if (order.isValid) {
                    // Available stock is computed without this row's own detail, and -1 is passed
                    // when there is none, so the row's current quantity is not counted against
                    // itself.
                    var stockAvail = order.getAvailableStockPcs(mIdProduct, mPackaging, mDetail?.mSqlid
                            ?: -1L)
                    val min = minOf(stockAvail, mStockItemPcs)
                    // Example: with 10 available, 4 in this batch and 7 requested, min is 4. If
                    // another batch still has stock, the quantity is cut to 4 and the batch menu
                    // opens for the rest.
                    if (mPcs > min && mData.mfUseBatches && min > 0) {
                        // part of the quantity fits the current batch, the rest is chosen from the other batches
                        if (DaoStockItem.getItemListForStockProduct(order.mStock, DaoProduct.forIdProduct(mIdProduct)!!).any { it.first.mIDItem != mIdItem && it.first.mStockPcs > 0.0 }) {
                            mPcs = min
                            onLongClick(view)
                            Toast.makeText(appCompatActivity, "Vyberte další šarži...", Toast.LENGTH_LONG).show()
                        }
                    }
                    DaoProduct.forIdProduct(mIdProduct)?.let { prod ->
                        if (!prod.isService && !order.mOrderType.allowNegativeStock()) {
                            if (mData.mfUseBatches) {
                                stockAvail = mStockItemPcs
                            }
                            if (stockAvail < mPcs) {
                                Toast.makeText(appCompatActivity, "Pro tento typ dokladu nelze přidat více položek než je skladem (${stockAvail})", Toast.LENGTH_SHORT)
                                        .show()
                                mPcs = stockAvail
                            }
                        }
                    }
                    if (mPcs > 0) {
                        if (null == mDetail) {
                            // With batches and the config flag on (default true), a new detail
                            // takes the batch with the oldest expiry, and its IDItem becomes the
                            // row's batch.
                            if (mData.mfUseBatches && Config.getBoolean("app_add_oldest_expiration", true)) {
                                mDetail = DaoOrderDetailJava.createNewForOrderProductWithOldestExpiration(FragmentOrderDetail.mOrder, mData.mIdOrderDetailType, mIdProduct, mPackaging)
                                mIdItem = mDetail?.mIDItem
                            } else {
                                mDetail = DaoOrderDetailJava.createNewForOrderProductItem(FragmentOrderDetail.mOrder, mData.mIdOrderDetailType, mIdProduct, mPackaging, mIdItem)
                            }
                            mDetail?.mPackaging = mPackaging
                        }
                        mDetail?.let {
                            // The quantity is stored on the detail and saved through replace.
                            it.setOrderPcs(mPcs, false)
                            it.replace()
                        }
                    } else if (null != mDetail) {
                        // A quantity of 0 or less removes the detail and forgets the batch, so the
                        // next increase starts with a new detail.
                        DaoOrderDetailJava.deleteForOrderDetail(FragmentOrderDetail.mOrder, mDetail)
                        mDetail = null
                        mIdItem = null
                    }
                }
            }
            // Stock figures are refreshed after the write, because the batch may have changed.
            updateAvailable()
            updateUI(fUpdateEditText)
        }

        protected fun updateAvailable() {
            if (null != mData.mStock) {
                // The first figure counts only the current batch, and the second, with a null
                // item, counts all batches.
                mStockItemPcs = mData.mStock!!.getStockPcs(DaoProduct.forIdProduct(mIdProduct), mPackaging, mIdItem)
                mStockAvailPcs = mData.mStock!!.getStockPcs(DaoProduct.forIdProduct(mIdProduct), mPackaging, null)
            }
        }


        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        protected fun updateUI(fUpdateEditText: Boolean) {
            mBtnPlus.isEnabled = mData.mfEnabled
            mBtnMinus.isEnabled = mData.mfEnabled
            mBtnPackaging.isEnabled = mData.mfEnabled
            // The skip flag is raised only around setText, so only this write bypasses
            // afterTextChanged.
            if (fUpdateEditText) {
                mfSkipTextChangeListener = true
                mEditPcs.setText(if (Db.isDBFNull(mPcs)) "" else Str.fmtDoubleUI(mPcs))
                mfSkipTextChangeListener = false
                mEditPcs.isEnabled = mData.mfEnabled
            }
            if (null != mDetail) {
                mBtnPackaging.text = Db.ifnull(mPackaging)
                mBtnPackaging.visibility = View.VISIBLE
            } else {
                // INVISIBLE keeps the button's space in the row, so the layout does not shift when
                // a detail appears.
                mBtnPackaging.visibility = View.INVISIBLE
            }
            var pack = if (mPcsPerUnit > 0) "Bal: $mPcsPerUnit " else ""
            if (mPcsPerOrder > 0) pack += "Obj: $mPcsPerOrder "
            mData.mStock?.let { stock ->
                if (stock.exists) {
                    // The stock text shows "batch/total" when a batch is set, and only the total
                    // otherwise.
                    val item = if (Db.isDBFNull(mIdItem)) "" else Str.fmtDoubleUI(mStockItemPcs)
                    pack +=
                            "Skladem: ${if (Db.isDBFNull(item)) "" else "$item/"}${Str.fmtDoubleUI(mStockAvailPcs)}" +
                                    if (Db.isDBFNull(mPackaging)) "" else " ${Db.ifnull(mPackaging)}"
                }
            }
            mTextStockPackaging.text = pack
            var price: String? = null
            var isActionPriceFound = false
            mData.mPriceList.let { pl ->
                if (null != pl && pl.isValid) {
                    FragmentOrderDetail.mOrder.mStock.let { stock ->
                        val items = DaoStockItem.getItemListForStockProduct(stock, DaoProduct.forIdProduct(mIdProduct)!!).also { it.add(Pair(DaoStockItem(), 1.0)) }
                        var priceMin = Double.MAX_VALUE
                        var priceMax = -Double.MAX_VALUE
                        var fFoundItem = false
                        val actionPriceList = FragmentOrderDetail.mOrder.mOrderType.allowAction()
                        val vat = Vat.getVat(mIdVat)
                        // Each batch price is passed through the VAT rate with its own inclusion
                        // flag. Its min and max are kept, and any action price marks the name.
                        items.forEach { ti ->
                            val p = pl.getPrice(
                                    mIdProduct, mPackaging, Db.ifnull(mPcs, 1.0), actionPriceList, ti.first.mIDItem, mData.mIdClient
                            )
                            if (null != p) {
                                val priceWithVat = vat.getPrice(p.getPrice(), p.mInclVat, false)
                                priceMin = minOf(priceMin, priceWithVat)
                                priceMax = maxOf(priceMax, priceWithVat)
                                isActionPriceFound = isActionPriceFound or !Db.isDBFNull(p.mActionPrice)
                                fFoundItem = true
                            }
                        }
                        if (fFoundItem) {
                            // The base and with-VAT amounts of both ends are shown. The upper end
                            // is added only when the range is at least 0.01. For example, 100 and
                            // 120 show two parts, while 100 and 100.004 show one.
                            val priceMinVat = vat.getPrice(priceMin, false, true)
                            val priceMaxVat = vat.getPrice(priceMax, false, true)
                            price = "Základ: ${Utils.formatMoneyUI(priceMin)} DPH(${vat.mPercentVat}%):${Utils.formatMoneyUI(priceMinVat - priceMin)} S daní: ${Utils.formatMoneyUI(priceMinVat)}" +
                                    if (0.01 <= (priceMax - priceMin)) "..Základ: ${Utils.formatMoneyUI(priceMax)} DPH(${vat.mPercentVat}%):${Utils.formatMoneyUI(priceMaxVat - priceMax)} S daní: ${Utils.formatMoneyUI(priceMaxVat)}"
                                    else ""
                            price = "$price ${Db.ifnull(mData.mPriceList?.mIDCurrency)}"
                        }
                    }
                }
            }
            if (null == price) mTextPrice.visibility = View.GONE
            else {
                mTextPrice.visibility = View.VISIBLE
                mTextPrice.setText(price)
            }
            val pn = mTextProductName
            if (isActionPriceFound)
                pn.setTextColor(Color.parseColor("blue"))
            else
                pn.setTextColor(if (MAgentApp.isThemeLight) Color.BLACK else Color.WHITE)
            // The batch line appears only in batch mode. It shows the batch and expiry of the
            // detail, or a hint to set batches by long press when batches are available and a
            // quantity exists.
            if (mData.mfUseBatches) {
                var clItem = ""
                mDetail?.let { detail ->
                    if (!Db.isDBFNull(detail.mIDItem)) {
                        clItem = "Šarže: ${detail.mIDItem}"
                        if (null != detail.mExpiration && !detail.mExpiration!!.isNull()) clItem += "/Exp: ${detail.mExpiration?.dateFormat}"
                    } else if (detail.hasItemsAvailable() && Db.ifnull(mPcs) > 0) {
                        clItem = "Dlouhým stiskem nastavte šarže"
                    }
                }
                mTextItem.text = clItem
            }
        }
        /**
         * Exposes the outer fragment to code that holds only the view holder.
         */
        val fragment: FragmentOrderEditJava get() = this@FragmentOrderEditJava
    }

    companion object {
        /**
         * Menu command ids and Bundle or preference keys. The ON_* and SHOW_* keys are used both
         * in args and in the saved preferences.
         */
        const val CMD_SHOW_FILTER_PANEL = 1003
        const val CMD_SHOW_PICTURES = 1001
        const val CMD_SHOW_PRICES_WITH_VAT = 1002
        const val CheckMark = "CheckMark"
        const val ID_CLIENT = "id_client"
        const val ID_PRICE_LIST = "id_price_list"
        const val ID_STOCK = "id_stock"
        const val ON_DOCUMENT = "on_document"
        const val ON_ORDERPROPOSAL = "on_orderproposal"
        const val ON_PRICE_LIST = "on_price_list"
        const val ON_STOCK = "on_stock"
        const val SHOW_FILTER_PANEL = "show_filter_panel"
        const val SHOW_PICTURES = "show_pictures"
        const val USE_BATCHES = "use_batches"
        /**
         * Caption of the "all" entry in the group popups and on the unfiltered group buttons.
         */
        const val titleAll = "****(Vše)****"
        const val titleBack = "****(Zpět)****"
        /**
         * Descriptor that bindHelperAsync uses to load a row's image from the cursor.
         */
        val bind_image_descriptor = Db.prepareDescriptor("thumbnail:Picture:IDProduct;")

        /**
         * The three string keys are always stored, even with a null value. USE_BATCHES is stored
         * only when given, so initFromArgs otherwise keeps mfUseBatches false.
         */
        fun buildArgs(idClient: String?, idPriceList: String?, idStock: String?, fUseBatches: Boolean?): Bundle {
            val args = Bundle()
            args.putString(ID_CLIENT, idClient)
            args.putString(ID_PRICE_LIST, idPriceList)
            args.putString(ID_STOCK, idStock)
            fUseBatches?.run { args.putBoolean(USE_BATCHES, fUseBatches) }
            return args
        }
    }
}
