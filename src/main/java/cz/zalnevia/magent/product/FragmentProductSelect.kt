/*
 * Shows a product list in which the user sets a quantity for each product, while the quantities
 * themselves are read and written through a ProductSelectInterface held in a shared ViewModel. QC
 * builds the SQL for the list, adds each product's group path and optional group prefix filters,
 * and saves and restores the display flags. The fragment wires up the barcode and voice buttons,
 * the filter panel and the menu commands, then reloads or rebinds rows when a flag changes. Each
 * ProductSelectViewHolder binds a cursor row, shows the current quantity, and pushes edits from
 * the plus and minus buttons or the text box back through QC to the interface.
 */
package cz.zalnevia.magent.product

import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.R
import cz.zalnevia.magent.concat
import cz.zalnevia.magent.get
import cz.zalnevia.magent.getDouble
import cz.zalnevia.magent.getString
import cz.zalnevia.magent.getStringOrThrow
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.extensions.editBoxOkCancel
import cz.zalnevia.magent.extensions.prepareDescriptor
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.voice.recognizeVoice

class FragmentProductSelect(): FragmentRecyclerView<FragmentProductSelect.QC>(R.layout.fragment_product_select), InterfaceProductSelect<FragmentProductSelect.QC>{

    /**
     * Callbacks the host supplies: they store and return the quantity per product ID, and they set
     * the row buttons, the title, the input type of the quantity box and the extra join text put
     * into the query. psiGetPcsUnit falls back to the product's mPackaging, or an empty string
     * when DaoProduct finds no product.
     */
    interface ProductSelectInterface{
        fun psiSetValue(idProduct: String, value: Double)
        fun psiGetValue(idProduct: String): Double
        fun psiGetPcsUnit(idProduct: String): String = DaoProduct.forIdProduct(idProduct)?.mPackaging ?: ""
        var psiShowButtons: Boolean
        var psiTitle: String?
        //query
        val psiForeignTableJoin: String
        var psiInputType: Int
    }
    /**
     * Carries the host's ProductSelectInterface to QC. ifc is lateinit, so it must be assigned
     * before any QC member that reads it runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    class ProductSelectViewModel: ViewModel(){
        lateinit var ifc: ProductSelectInterface
    }

    class QC(): MAQueryController<DaoLiveData>(), InterfaceProductSelectQC{

        /**
         * The ViewModel instance that globalViewModelProvider returns for ProductSelectViewModel;
         * every psi call below goes through its ifc.
         */
        val mIfc = FragmentBase.globalViewModelProvider.get(ProductSelectViewModel::class.java)

        companion object {
            const val SHOW_SELECTED = "show_selected"
            const val SHOW_PICTURES = "show_pictures"
            const val SHOW_FILTER_PANEL = "show_filter_panel"
            const val SHOW_ID_PRODUCT = "show_id_product"
        }

        /**
         * Forwards to the host. This is the only place where the quantities a view holder changes
         * are stored.
         */
        fun psiSetValue(idProduct: String, pcs: Double){
            mIfc.ifc.psiSetValue(idProduct, pcs)
        }

        fun psiGetValue(idProduct: String): Double{
            return mIfc.ifc.psiGetValue(idProduct)
        }

        fun psiGetPcsUnit(idProduct: String): String{
            return mIfc.ifc.psiGetPcsUnit(idProduct)
        }

        override var mTable = "tblProduct"
        /**
         * Semicolon-separated search entries, each a label followed by the column expression after
         * the colon.
         */
        override var mSearchByDescriptor = "IDProduktu:p.IDProduct;EAN kód:p.Code;Název:p.Name;Zkratka:p.NickName;Poznámka:p.Comment"

        /**
         * Recomputed on every read, so changing fNumericIDProduct takes effect on the next access.
         * The ID entry then orders by IDProductNr instead of p.IDProduct, and the four group
         * entries sort by the Group1Name to Group4Name paths built in mQuery.
         */
        override val mOrderByDescriptor: String
            get() = "Název:p.Name,p.IDProduct:substr(p.Name,1,1):substr(p.Name,1,1):asc;" +
                (if (ActivitySettings.PreferenceFragmentApp.fNumericIDProduct) "ID Produktu:IDProductNr,ProductName:IDProductNr:IDProductNr:::noDefaultGroup;"
                else "ID Produktu:p.IDProduct,p.Name:p.IDProduct:p.IDProduct:::noDefaultGroup;") +
                        "Skupina 1:Group1Name,ProductName:Group1Name:Group1Name::inner;" +
                        "Skupina 2:Group2Name,ProductName:Group2Name:Group2Name::inner;" +
                        "Skupina 3:Group3Name,ProductName:Group3Name:Group3Name::inner;" +
                        "Skupina 4:Group4Name,ProductName:Group4Name:Group4Name::inner;"

        fun getInfo(cursor: Cursor): String{
            val res = ArrayList<String>()
            // Builds one line per enabled item and joins them with newlines; a group line is
            // skipped when that row's group path is null.
            if (mfShowIdProduct) res += "ID: " + cursor["IDProduct"]
            val showGroups = arrayOf(mfShowGroup1, mfShowGroup2, mfShowGroup3, mfShowGroup4)
            for (i in 0 until 4) {
                val groupName = cursor["Group${i+1}Name"]
                if (showGroups[i] && groupName != null) res.add("S${i+1}: " + groupName)
            }
            return res.concat("\n")
        }

        /**
         * The first three flags change the query or the layout, so toggling them reloads the list;
         * the ID and group flags only change the text that getInfo builds.
         */
        var mfShowOnlySelected = false
        var mfShowPictures = true
        var mfShowFilterPanel = false

        var mfShowIdProduct = true

        var mfShowGroup1 = true
        var mfShowGroup2 = false
        var mfShowGroup3 = false
        var mfShowGroup4 = false

        /**
         * Group IDs chosen in the filter panel; mQuery uses them only while mfShowFilterPanel is
         * true.
         */
        override var mSelectedIdGroup1: String? = null
        override var mSelectedIdGroup2: String? = null
        override var mSelectedIdGroup3: String? = null
        override var mSelectedIdGroup4: String? = null
        var mfEnabled = true

        override val mDaoClass = DaoProduct::class.java


        override val mQuery: String
            get() {
                // prefix filter on the groups selected in the filter panel
                val filters = if (mfShowFilterPanel) arrayOf(mSelectedIdGroup1 to "Group1", mSelectedIdGroup2 to "Group2", mSelectedIdGroup3 to "Group3", mSelectedIdGroup4 to "Group4") else arrayOf()
                var where = "1=1"
                for ((idGroup, column) in filters)
                    if (!idGroup.isnull()) where += " AND " + column + " like '" + idGroup?.replace("'", "''") + "%'"
                // Each GroupNName is a path of up to four ancestor names plus the group's own
                // name. coalesce(x||'/','') drops a missing ancestor because concatenation with
                // NULL yields NULL, so parent "Food" over group "Drinks" gives "Food/Drinks". With
                // no group row the raw p.GroupN code is shown. The join built from
                // innerIf(mfShowOnlySelected) and psiForeignTableJoin comes before the group
                // joins, and the escaped $AND_EXP$ stays in the SQL as a literal token.
                return "select p.sqlite_rowid as _id, p.IDProduct as IDProduct," +
                "\n" +
                "p.PcsPerOrder as PcsPerOrder, p.Name as Name, p.Picture as Picture," +
                "\n" +
                "coalesce(pppg1.name||'/','') || coalesce(ppg1.name||'/','') || coalesce(pg1.name||'/','') || coalesce(g1.Name,p.Group1) as Group1Name, coalesce(pppg2.name||'/','') || coalesce(ppg2.name||'/','') || coalesce(pg2.name||'/','') || coalesce(g2.Name,p.Group2) as Group2Name, coalesce(pppg3.name||'/','') || coalesce(ppg3.name||'/','') || coalesce(pg3.name||'/','') || coalesce(g3.Name,p.Group3) as Group3Name, coalesce(pppg4.name||'/','') || coalesce(ppg4.name||'/','') || coalesce(pg4.name||'/','') || coalesce(g4.Name,p.Group4) as Group4Name from tblProduct p \n" +
                "${EntityQuery.innerIf(mfShowOnlySelected)} ${mIfc.ifc.psiForeignTableJoin}\n" +
                "left join tblProductGroup1 g1 on g1.IDGroup=p.Group1\n" +
                "left join tblProductGroup1 pg1 on pg1.IDGroup=g1.IDParent\n" +
                "left join tblProductGroup1 ppg1 on ppg1.IDGroup=pg1.IDParent\n" +
                "left join tblProductGroup1 pppg1 on pppg1.IDGroup=ppg1.IDParent\n" +
                "left join tblProductGroup2 g2 on g2.IDGroup=p.Group2\n" +
                "left join tblProductGroup2 pg2 on pg2.IDGroup=g2.IDParent\n" +
                "left join tblProductGroup2 ppg2 on ppg2.IDGroup=pg2.IDParent\n" +
                "left join tblProductGroup2 pppg2 on pppg2.IDGroup=ppg2.IDParent\n" +
                "left join tblProductGroup3 g3 on g3.IDGroup=p.Group3\n" +
                "left join tblProductGroup3 pg3 on pg3.IDGroup=g3.IDParent\n" +
                "left join tblProductGroup3 ppg3 on ppg3.IDGroup=pg3.IDParent\n" +
                "left join tblProductGroup3 pppg3 on pppg3.IDGroup=ppg3.IDParent\n" +
                "left join tblProductGroup4 g4 on g4.IDGroup=p.Group4\n" +
                "left join tblProductGroup4 pg4 on pg4.IDGroup=g4.IDParent\n" +
                "left join tblProductGroup4 ppg4 on ppg4.IDGroup=pg4.IDParent\n" +
                "left join tblProductGroup4 pppg4 on pppg4.IDGroup=ppg4.IDParent\n" +
                "where (" + where + ") \$AND_EXP\$ "
            }

        /**
         * Both parent implementations load first, then the local flags. The selected and
         * filter-panel defaults come from Cfg, pictures default to true, and the ID and group
         * flags keep their current field values when no key is stored.
         */
        override fun loadPersistentData(prefs: SharedPreferences){
            super<InterfaceProductSelectQC>.loadPersistentData(prefs)
            super<MAQueryController>.loadPersistentData(prefs)
            mfShowOnlySelected = prefs.getBoolean(SHOW_SELECTED, Cfg.getBoolean(SHOW_SELECTED))
            mfShowPictures = prefs.getBoolean(SHOW_PICTURES, true)
            mfShowFilterPanel = prefs.getBoolean(SHOW_FILTER_PANEL, Cfg.getBoolean(SHOW_FILTER_PANEL))
            mfShowIdProduct = prefs.getBoolean(SHOW_ID_PRODUCT, mfShowIdProduct)
            mfShowGroup1 = prefs.getBoolean("show_group1", mfShowGroup1)
            mfShowGroup2 = prefs.getBoolean("show_group2", mfShowGroup2)
            mfShowGroup3 = prefs.getBoolean("show_group3", mfShowGroup3)
            mfShowGroup4 = prefs.getBoolean("show_group4", mfShowGroup4)
        }

        /**
         * Writes the same keys that loadPersistentData reads; the group keys are literals, so both
         * methods must be renamed together.
         */
        override fun savePersistentData(editor: SharedPreferences.Editor){
            super<InterfaceProductSelectQC>.savePersistentData(editor)
            super<MAQueryController>.savePersistentData(editor)
            editor.putBoolean(SHOW_SELECTED, mfShowOnlySelected)
            editor.putBoolean(SHOW_PICTURES, mfShowPictures)
            editor.putBoolean(SHOW_FILTER_PANEL, mfShowFilterPanel)
            editor.putBoolean(SHOW_ID_PRODUCT, mfShowIdProduct)
            editor.putBoolean("show_group1", mfShowGroup1)
            editor.putBoolean("show_group2", mfShowGroup2)
            editor.putBoolean("show_group3", mfShowGroup3)
            editor.putBoolean("show_group4", mfShowGroup4)
        }

    }

    /**
     * All list settings below are fixed per class. Only the row layout depends on the theme, and
     * it is chosen once when the fragment is constructed.
     */
    override var mPersistentKey: String? = "product_select_position"
    override var mRowLayoutRes = if (MAgentApp.isThemeLight) R.layout.product_select_light else R.layout.product_select_dark
    override var mfItemClick = true
    override var mfAddDividerItemDecorator = true
    override var meEditMode = FragmentData.eEditMode.NEVER
    override var mDataClass: Class<QC>? = QC::class.java
    override var mCommands: IntArray? = intArrayOf(MAgentApp.CMD_SEARCH)

    /**
     * The title always comes from the host interface, and assignments are ignored.
     */
    override var mTitle: String?
        get() = mData.mIfc.ifc.psiTitle
        set(value) {}

    init {
        useBarcodeScanner()
    }

    override lateinit var mGroup1Button: Button
    override lateinit var mGroup2Button: Button
    override lateinit var mGroup3Button: Button
    override lateinit var mGroup4Button: Button

    lateinit var mScanButton: ImageButton
    lateinit var mScanBtnCard: CardView
    lateinit var mVoiceButton: ImageButton
    lateinit var mVoiceBtnCard: CardView
    lateinit var mFilterPanel: TableLayout

    /**
     * mFilterPanel is looked up before onViewCreatedImpl and the other views before
     * super.onViewCreated. setFilterPanelVisibility and the commands need these lateinit views to
     * be set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mFilterPanel = view.findViewById(R.id.filter_panel)
        onViewCreatedImpl(view)
        mScanBtnCard = view.findViewById(R.id.card_view_scan)
        mScanButton = view.findViewById(R.id.btn_go_scan)
        if (!MAgentApp.isThemeLight) mScanButton.setImageResource(R.drawable.ic_barcode_white)
        mScanButton.setOnClickListener {if (mScanner != null) mScanner!!.onScan()}
        // A long press opens a text box for a manual code and sends it down the same path as a
        // scan, with a null type.
        mScanButton.setOnLongClickListener {
            getAppCompatActivity(this).editBoxOkCancel("Zadejte kód ručně") { text ->
                onScannerData(text, null)
            }
            true
        }
        mVoiceBtnCard = view.findViewById(R.id.card_view_voice)
        mVoiceButton = view.findViewById(R.id.btn_go_voice)
        if (!MAgentApp.isThemeLight) mVoiceButton.setImageResource(R.drawable.ic_mic_white_32dp)
        // A short press uses the full-text prompt. A long press uses the word-start prompt and
        // puts a space in front of the first recognized string before calling onVoiceRecognize;
        // that space is the only difference between the two.
        mVoiceButton.setOnClickListener { getAppCompatActivity(this).recognizeVoice("Řekněte co chcete najít...fulltextově\n(dlouhým stiskem od začátku slova)"){mData.onVoiceRecognize(it)} }
        mVoiceButton.setOnLongClickListener {
            getAppCompatActivity(this).recognizeVoice("Řekněte co chcete najít...od začátku slova") {it[0] = " " + it[0]; mData.onVoiceRecognize(it)}
            true
        }
        setFilterPanelVisibility()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Both extra buttons are hidden unless a saved preference says otherwise. The margins are
     * recomputed afterwards because they depend on which cards are visible.
     */
    override fun loadPersistentDataAfterView(prefs: SharedPreferences){
        mScanBtnCard.visibility = if (prefs.getBoolean("show_scanner_button", false)) View.VISIBLE else View.GONE
        mVoiceBtnCard.visibility = if (prefs.getBoolean("show_voice_button", false)) View.VISIBLE else View.GONE
        updateButtonMargins()
    }

    /**
     * Stores button visibility as it is now, so toggles made through the menu commands persist.
     */
    override fun savePersistentData(editor: SharedPreferences.Editor){
        editor.putBoolean("show_scanner_button", mScanBtnCard.visibility == View.VISIBLE)
        editor.putBoolean("show_voice_button", mVoiceBtnCard.visibility == View.VISIBLE)
        super.savePersistentData(editor)
    }

    fun setFilterPanelVisibility(){
        mFilterPanel.visibility = if (mData.mfShowFilterPanel) View.VISIBLE else View.GONE
    }

    /**
     * Every scan, including manual entry from the long press, goes to handleOnScannerData for
     * products, and the type is ignored.
     */
    override fun onScannerData(ean: String, type: String?) { handleOnScannerDataForProduct(ean) }

    init{
         // Each checkable item's prepare copies the current state into the check mark, and its
         // action flips the state with toddle. Flags that change the SQL or the layout call
         // reloadContent. The filter panel toggle also updates the panel's visibility first. The
         // display-only flags in the submenu only call notifyVisibleItemsChanged, since getInfo
         // reads them when a row binds. The two button toggles change card visibility and margins
         // without reloading.
         commands(
                CommandCheckable(100, "Pouze vybrané", MenuItem.SHOW_AS_ACTION_NEVER,
                    prepare = { it.isChecked = mData.mfShowOnlySelected },
                    action = { _, _ -> toddle(mData::mfShowOnlySelected); reloadContent(null); true }),
                CommandCheckable(101, "Zobrazit obrázky", MenuItem.SHOW_AS_ACTION_NEVER,
                    prepare = { it.isChecked = mData.mfShowPictures },
                    action = { _, _ -> toddle(mData::mfShowPictures); reloadContent(null); true }),
                CommandCheckable(102, "Filtrovat dle skupin zboží", MenuItem.SHOW_AS_ACTION_NEVER,
                    prepare = { it.isChecked = mData.mfShowFilterPanel },
                    action = { _, _ -> toddle(mData::mfShowFilterPanel); setFilterPanelVisibility(); reloadContent(null); true }),
                CommandCheckable(   MAgentApp.CMD_SCAN_BUTTON, "Tlačítko skeneru", MenuItem.SHOW_AS_ACTION_NEVER,
                    prepare = { it.isChecked = mScanBtnCard.visibility == View.VISIBLE },
                    action = { _, _ -> mScanBtnCard.visibility = if (mScanBtnCard.visibility == View.VISIBLE) View.GONE else View.VISIBLE; updateButtonMargins(); true }),
                CommandCheckable(   MAgentApp.CMD_VOICE_BUTTON, "Tlačítko hlas. vyhledávání", MenuItem.SHOW_AS_ACTION_NEVER,
                    prepare = { it.isChecked = mVoiceBtnCard.visibility == View.VISIBLE },
                    action = { _, _ -> mVoiceBtnCard.visibility = if (mVoiceBtnCard.visibility == View.VISIBLE) View.GONE else View.VISIBLE; updateButtonMargins(); true }),
                CommandSubMenu(
                    103,
                    "Zobrazit",
                    MenuItem.SHOW_AS_ACTION_NEVER, 0, 0, null,
                    *arrayOf(
                        CommandCheckable(104, "ID Produktu", MenuItem.SHOW_AS_ACTION_NEVER,
                            prepare = { it.isChecked = mData.mfShowIdProduct },
                            action = { _, _ -> toddle(mData::mfShowIdProduct); notifyVisibleItemsChanged(); true }),
                        CommandCheckable(105, "Skupina 1", MenuItem.SHOW_AS_ACTION_NEVER,
                            prepare = { it.isChecked = mData.mfShowGroup1 },
                            action = { _, _ -> toddle(mData::mfShowGroup1); notifyVisibleItemsChanged(); true }),
                        CommandCheckable(106, "Skupina 2", MenuItem.SHOW_AS_ACTION_NEVER,
                            prepare = { it.isChecked = mData.mfShowGroup2 },
                            action = { _, _ -> toddle(mData::mfShowGroup2); notifyVisibleItemsChanged(); true }),
                        CommandCheckable(107, "Skupina 3", MenuItem.SHOW_AS_ACTION_NEVER,
                            prepare = { it.isChecked = mData.mfShowGroup3 },
                            action = { _, _ -> toddle(mData::mfShowGroup3); notifyVisibleItemsChanged(); true }),
                        CommandCheckable(108, "Skupina 4", MenuItem.SHOW_AS_ACTION_NEVER,
                            prepare = { it.isChecked = mData.mfShowGroup4 },
                            action = { _, _ -> toddle(mData::mfShowGroup4); notifyVisibleItemsChanged(); true }))
                ))
    }

    /**
     * Unchecked cast: the generic VH is assumed to accept ProductSelectViewHolder.
     */
    override fun <VH : RecyclerView.ViewHolder> createViewHolder(layout: View) = ProductSelectViewHolder(layout) as VH

    /**
     * When both cards are visible, the scan card's bottom margin is 0; otherwise it copies the
     * voice card's bottom margin, or 0 if that card has no margin params. For example, with a
     * voice margin of 16 the scan card gets 16 while voice is hidden. Reassigning layoutParams
     * makes Android apply the new margin.
     */
    fun updateButtonMargins(){
        mScanBtnCard.layoutParams.apply {
            this as ViewGroup.MarginLayoutParams
            bottomMargin = if (mVoiceBtnCard.visibility == View.VISIBLE && mScanBtnCard.visibility == View.VISIBLE) 0
            else (mVoiceBtnCard.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        }.also{mScanBtnCard.layoutParams = it}
    }

    /**
     * Each row acts as its own text watcher and click and long-click listener. mValue holds the
     * row's quantity between the host, the buttons and the text box.
     */
    inner class ProductSelectViewHolder(layout: View): RecyclerViewHolder(layout), TextWatcher, View.OnClickListener, View.OnLongClickListener{

        internal lateinit var mIdProduct: String
        internal var mPcsPerOrder = 0.0
        internal var mValue = 0.0
        /**
         * Set only while updateUI writes the text box, so afterTextChanged does not treat that
         * write as user input.
         */
        internal var mfSkipTextChangeListener = false

        internal var mGroupingSeparator = mLayout.findViewById<TextView>(R.id.separator)
        internal var mTextProductName = layout.findViewById<TextView>(R.id.productName).apply{
            // Tapping the name opens the product detail for this row's mId; tapping the image
            // passes mId and tab 5 through getArgsAndSelectTab.
            setOnClickListener {ActivityFragmentHost.startActivity(getAppCompatActivity(this@FragmentProductSelect), FragmentProductDetail::class.java, mId)}
        }
        internal var mTextProductInfo = layout.findViewById<TextView>(R.id.product_info)
        internal var mTextProductUnit = layout.findViewById<TextView>(R.id.product_unit)
        internal var mImage = layout.findViewById<ImageView>(R.id.image).apply{
            setOnClickListener {ActivityFragmentHost.startActivity(getAppCompatActivity(this@FragmentProductSelect), FragmentProductDetail::class.java, FragmentViewPager.getArgsAndSelectTab(mId, 5))}
        }

        internal var mBtnMinus = layout.findViewById<ImageButton>(R.id.btnMinus)
        internal var mBtnPlus = layout.findViewById<ImageButton>(R.id.btnPlus)
        internal var mEditValue = layout.findViewById<EditText>(R.id.edit_value)

        init{

            // The plus and minus buttons get listeners only when the host asks for them; otherwise
            // they are hidden and never respond.
            if (mData.mIfc.ifc.psiShowButtons){
                mBtnMinus.setOnClickListener(this)
                mBtnPlus.setOnClickListener(this)
            }else{
                mBtnPlus.visibility = View.GONE
                mBtnMinus.visibility = View.GONE
            }

            mEditValue.inputType = mData.mIfc.ifc.psiInputType
            mEditValue.addTextChangedListener(this)

        }

        /**
         * Reads the quantity from the host rather than the cursor, so a rebind shows what was last
         * stored with psiSetValue. PcsPerOrder defaults to 1.0 when null, so plus and minus always
         * move by a defined step.
         */
        override fun bindTo(cursor: Cursor){
            super.bindTo(cursor)
            mIdProduct = cursor.getStringOrThrow("IDProduct")
            mValue = mData.psiGetValue(mIdProduct)
            mPcsPerOrder = cursor.getDouble("PcsPerOrder").ifnull(1.0)
            mTextProductName.setText(cursor.getString("Name"))

            mTextProductInfo.setText(getInfo(cursor))
            val pcsUnit = mData.psiGetPcsUnit(mIdProduct)
            // The unit label is shown only when the host returns a non-empty unit.
            if((pcsUnit?.length ?: 0) > 0){
                mTextProductUnit.setText(pcsUnit)
                mTextProductUnit.visibility = View.VISIBLE
            }else{
                mTextProductUnit.visibility = View.GONE
            }

            // Pictures load asynchronously through the shared descriptor. When pictures are off
            // the image view is hidden, so clicks on it cannot reach the detail tab.
            if (mData.mfShowPictures)
                bindHelperAsync(cursor, image_bind_descriptor, mImage)
            else
                mImage.visibility = View.GONE
            // Writes mValue into the text box with the listener muted, then lets QC decide whether
            // the grouping separator is shown for this row.
            updateUI(true)

            mData.manageGroupingSeparator(mGroupingSeparator, cursor)
        }

        fun getInfo(cursor: Cursor): String{
            val res = ArrayList<String>()
            // Example: with the ID and group 1 enabled, this gives "ID: 123\nS1: Food/Drinks". A
            // group line is missing only when its column is null, which the coalesce in mQuery
            // limits to products with no group code.
            if (mData.mfShowIdProduct) res += "ID: " + mIdProduct
            val showGroups = arrayOf(mData.mfShowGroup1, mData.mfShowGroup2, mData.mfShowGroup3, mData.mfShowGroup4)
            for (i in 0 until 4) {
                val groupName = cursor["Group${i+1}Name"]
                if (showGroups[i] && groupName != null) res.add("S${i+1}: " + groupName)
            }
            return res.concat("\n")
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int){}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int){}

        /**
         * Typed text is parsed with Str.getDoubleNotNull and stored at once, but the box is not
         * rewritten (false), so the user's typing is not replaced. Writes from updateUI are
         * skipped through the flag.
         */
        override fun afterTextChanged(s: Editable){
            if (!mfSkipTextChangeListener) {
                val str = mEditValue.getText().toString()
                mValue = Str.getDoubleNotNull(str)
                updatePcs(mEditValue, false)
            }
        }

        /**
         * Minus never goes below zero: any value under 1.0 drops straight to 0, 5 with a step of 2
         * gives 3, and 1 with a step of 2 gives max(0, -1) = 0. Plus always adds one step. Other
         * views are passed to the base handler.
         */
        override fun onClick(view: View){
            val id = view.id
            if (id == R.id.btnMinus){
                if (mValue > 0.0) {
                    mValue = if (mValue < 1.0) 0.0 else maxOf(0.0, mValue - mPcsPerOrder)
                    updatePcs(view, true)
                }
            }else if (id == R.id.btnPlus){
                mValue += mPcsPerOrder
                updatePcs(view, true)
            }else{
                super.onClick(view)
            }
        }

        /**
         * Stores the value with the host first, then refreshes this row's controls.
         */
        protected fun updatePcs(view: View, fUpdateEditText: Boolean){
            mData.psiSetValue(mIdProduct, mValue)
            updateUI(fUpdateEditText)
        }

        /**
         * The buttons follow mfEnabled only when they are shown. When the text is rewritten, the
         * skip flag is set on both sides of setText so the watcher ignores the change, and the box
         * gets empty text when mValue.isnull() is true.
         */
        protected fun updateUI(fUpdateEditText: Boolean){
            if (mData.mIfc.ifc.psiShowButtons) {
                mBtnPlus.isEnabled = mData.mfEnabled
                mBtnMinus.isEnabled = mData.mfEnabled
            }
            if (fUpdateEditText) {
                mfSkipTextChangeListener = true
                mEditValue.setText(if (mValue.isnull()) "" else Str.fmtDoubleUI(mValue))
                mfSkipTextChangeListener = false
                mEditValue.isEnabled = mData.mfEnabled
            }
        }
    }

    companion object{
        /**
         * Parsed once and shared by every view holder's picture binding.
         */
        val image_bind_descriptor: ArrayList<Array<String>> = "thumbnail:Picture:id;".prepareDescriptor()
    }

}
