/*
 * Looks up records by a scanned or hand-typed code and lists the stock levels, price-list prices
 * or product cargo positions that match it. Two checkable buttons each carry one of three query
 * modes, and the checked one sets both the SQL that QC runs and the detail editor opened for a
 * row. A scan strips the configured filter characters, stores the code in QC's arguments, reloads
 * the list and plays a sound that tells whether anything matched. QC saves each button's mode and
 * the fragment saves which button is checked; restoring the checked button needs the views bound
 * in onViewCreated first.
 */
package cz.zalnevia.magent.stock

import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.R
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.barcode.BarcodeScanner
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.extensions.editBoxOkCancel
import cz.zalnevia.magent.extensions.singleListOkCancel
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.price.DaoPriceListDetail
import cz.zalnevia.magent.price.FragmentPriceListPrices
import cz.zalnevia.magent.product.FragmentProductDetail
import cz.zalnevia.magent.product.argsEan
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.MAQueryController

import kotlinx.coroutines.Job

class FragmentStockAmountEanLookup : FragmentListView<FragmentStockAmountEanLookup.QC>(R.layout.fragment_stock_amount_ean_lookup_view), View.OnClickListener {
    companion object {
        val eanLookupSettings= ModuleConfig(FragmentStockAmountEanLookup::class.java, "EanLookupPriority")
    }

    lateinit var controlsContainer: ViewGroup
    lateinit var btnScan: ImageButton
    lateinit var btnLeft: CheckedTextView
    lateinit var btnRight: CheckedTextView
    var ean: String?= null


    override var mDataClass: Class<QC>? = QC::class.java
    override var mTitle: String? ="Dohledat dle EAN"

    /**
     * Allows only the search command, names the key under which state is persisted, and turns on
     * barcode scanning so that scans arrive in onScannerData.
     */
    init {
        mCommands = intArrayOf(MAgentApp.CMD_SEARCH)
        mPersistentKey = "stock_amount_ean_lookup"
        useBarcodeScanner()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        controlsContainer= view.findViewById(R.id.controls_container)

        // Both themes use the same view; a dark theme only swaps in the white icon.
        if (MAgentApp.isThemeLight)
            btnScan= view.findViewById(R.id.btn_go_scan)
        else {
            btnScan= view.findViewById(R.id.btn_go_scan)
            btnScan.setImageResource(R.drawable.ic_barcode_white)
        }
        btnScan.setOnClickListener {
            mScanner?.onScan()
        }
        // A long press opens a text box for typing a code by hand, and that code takes the same
        // filtering, reload and sound path as a scan.
        btnScan.setOnLongClickListener {
            this@FragmentStockAmountEanLookup.appCompatActivity.editBoxOkCancel("Zadejte kód ručně") { text ->
                onScannerData(text, null)
            }
            true
        }

        btnLeft= view.findViewById(R.id.btn_left)
        // Labels come from the modes QC restored; a long press lets the user reassign this
        // button's mode, and the flag passed to chooseButtonFunction is true only for the left
        // button.
        btnLeft.text= mData.meLeftMode.text
        btnLeft.setOnClickListener(this)
        btnLeft.setOnLongClickListener {
            this.mData.chooseButtonFunction(this.appCompatActivity, it as CheckedTextView, true)
            true
        }

        btnRight= view.findViewById(R.id.btn_right)
        btnRight.text= mData.meRightMode.text
        btnRight.setOnClickListener(this)
        btnRight.setOnLongClickListener {
            this.mData.chooseButtonFunction(this.appCompatActivity, it as CheckedTextView, false)
            true
        }
        mData.mfGroupingActive = false
    }

    /**
     * With no saved key the left button is checked. A value that matches neither constant leaves
     * both buttons unchecked and keeps QC's default stocks query.
     */
    override fun loadPersistentDataAfterView(prefs: SharedPreferences) {
        val checkedKey = prefs.getString(QC.Checked, QC.LeftMode)
        if (checkedKey== QC.LeftMode) {
            btnLeft.isChecked= true
            selectFunctionFor(mData.meLeftMode)
        } else if (checkedKey== QC.RightMode) {
            btnRight.isChecked= true
            selectFunctionFor(mData.meRightMode)
        }
    }

    /**
     * Keeps the row detail editor and the query in step, so Prices, for example, opens
     * FragmentPriceDetail and runs queryPrices with its order descriptor.
     */
    fun selectFunctionFor(queryMode: QC.eQueryMode) {
        when (queryMode) {
            QC.eQueryMode.Stocks -> mCtxDetailEditor = FragmentStockProductDetail::class.java
            QC.eQueryMode.Prices -> mCtxDetailEditor = FragmentPriceListPrices.FragmentPriceDetail::class.java
            QC.eQueryMode.Cargo  -> mCtxDetailEditor = FragmentProductDetail::class.java
        }
        mData.selectQueryFor(queryMode)
    }


    override fun savePersistentData(editor: SharedPreferences.Editor) {
        // Only two states are stored: anything but a checked left button is saved as RightMode, so
        // two unchecked buttons also come back as right.
        val checkedKey = if (btnLeft.isChecked) QC.LeftMode else QC.RightMode
        editor.putString(QC.Checked, checkedKey)
        super.savePersistentData(editor)
    }

    override fun onClick(v: View?) {
        // Only the two mode buttons are registered with this listener. Checking the clicked one
        // and clearing the other keeps a single mode active; the menu is then rebuilt and the list
        // reloaded, which does nothing until a code has been set.
        val btn = v as CheckedTextView
        btn.isChecked= true
        if (btn==btnLeft) {
            btnRight.isChecked= false
            selectFunctionFor(mData.meLeftMode)
        } else if (btn==btnRight) {
            btnLeft.isChecked= false
            selectFunctionFor(mData.meRightMode)
        }
        appCompatActivity.invalidateOptionsMenu()
        reloadContent(null)
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The buttons are hidden while the search view is open and come back 420 ms after it
        // closes instead of at once.
        mData.setSearchViewListenersFor(object : MAQueryController.ActionItemListener {
            override fun onSearchOpened() { controlsContainer.visibility= View.GONE }
            override fun onSearchClosed() {
                MAgentApp.nop()
                FragmentBase.handler.postDelayed({controlsContainer.visibility= View.VISIBLE}, 420)
            }
        })
    }


    /**
     * Nothing is queried until an EAN has been set; in that case an already completed job is
     * returned and the finalizer is never called.
     */
    override fun reloadContent(finalizer: (() -> Unit)?): Job {
        if (!mData.mArgs.argsEan.isnull()) {
            return super.reloadContent(finalizer)
        }
        return Job().apply { complete() }
    }

    override fun onScannerData(ean: String, type: String?) {
        // Cargo positions use the cargo filter and the other two modes use the EAN filter. Every
        // character of the filter is removed from the code, so a filter of "*" turns "*123*" into
        // "123"; a null filter leaves the code unchanged.
        val ewCodeFilter= if (mData.mQuery== mData.queryCargo) ActivitySettings.PreferenceFragmentBarcode.barcodeCargoFilter else ActivitySettings.PreferenceFragmentBarcode.barcodeEanFilter
        //  odstaneni prebytecnych znaku ze scanneru da se resit jiz zde, nemusime je vubec zobrazit hned po nacteni
        var keyWord= ean
        if (ewCodeFilter != null) {
            for (c in ewCodeFilter)
                keyWord= keyWord.replace(c.toString(),"")
        }
        // The stored code feeds the ARGS_Ean token in the queries. After the reload, zero rows
        // play the not-found sound and any other count plays the OK sound.
        mData.mArgs.argsEan = keyWord
        reloadContent {
            if (mData.mCursorCnt== 0) BarcodeScanner.playSndNotFound() else BarcodeScanner.playSndOk()
        }
    }



    /**
     * Holds the three SQL variants with their order descriptors and remembers which mode each
     * button carries.
     */
    class QC : MAQueryController<DaoLiveData>() {
        companion object {
            /**
             * Checked stores which button is active, and its value is LeftMode or RightMode; those
             * two keys in turn store each button's mode name.
             */
            const val Checked= "Checked"
            const val LeftMode= "LeftMode"
            const val RightMode= "RightMode"
        }

        enum class eQueryMode {
            Stocks,
            Prices,
            Cargo;

            /**
             * This label is what the buttons and the chooser show, while persistence stores the
             * enum name instead.
             */
            val text: String
                get() = when (this) {
                    Stocks -> "Zásoby"
                    Prices -> "Ceny"
                    Cargo -> "Pozice"
                }
        }

        /**
         * Each query lambda is called once when QC is built. ${'$'} writes a literal dollar sign,
         * so the SQL holds the token $ARGS_Ean$. A product matches if any of its five cargo
         * columns equals the code, and an empty column drops out of the text because concatenating
         * with null gives null, which coalesce turns into ''.
         */
        val queryCargo={"""
select p.sqlite_rowid as _id, 'ID produktu: ' || p.IDProduct as _text2,
coalesce(p.Name,'') as _text0,
coalesce('V1: '||p.Cargo1,'') || coalesce(' V2: '||p.Cargo2,'')||coalesce(' V3:'||p.Cargo3,'') as _text1,
coalesce('V4: '||p.Cargo4,'') || coalesce(' V5: '||p.Cargo5,'')  as _text3
from tblProduct p
where p.Cargo1=${'$'}ARGS_Ean$ or p.Cargo2=${'$'}ARGS_Ean$ 
 or p.Cargo3=${'$'}ARGS_Ean$ or p.Cargo4=${'$'}ARGS_Ean$ or p.Cargo5=${'$'}ARGS_Ean$
        """.trimIndent()}()
        /**
         * Descriptors are semicolon-separated entries, each starting with its display label, and
         * selectQueryFor switches this one together with its query.
         */
        val orderByDescriptorCargo={"Název produktu:p.Name,p.IDProduct:substr(p.Name,1,1):substr(p.Name,1,1):asc;ID produktu:p.Name,p.IDProduct:p.IDProduct:p.IDProduct:asc;Volná 1:p.Cargo1:p.Cargo1:p.Cargo1;Volná 2:p.Cargo2:p.Cargo2:p.Cargo2;Volná 3:p.Cargo3:p.Cargo3:p.Cargo3;Volná 4:p.Cargo4:p.Cargo4:p.Cargo4;Volná 5:p.Cargo5:p.Cargo5:p.Cargo5;"}()

        /**
         * Gives one row per stock-detail row whose product Code equals the code; the stock's name
         * prefers Comment over Label.
         */
        val queryStocks={"""
select sd.sqlite_rowid as _id, 'ID skladu: ' || sd.IDStock as _text2,
coalesce(st.${DaoStockBase.CompStockBase.Comment},st.${DaoStockBase.CompStockBase.Label},'') as _text0,
coalesce(p.Name,sd.IDProduct) as _text1,
sd.StockPcs||coalesce(' '||p.Packaging,'') as _text3
from tblStockDetail sd
inner join tblProduct p on p.IDProduct=sd.IDProduct
left join tblStock st on st.${DaoStockBase.CompStockBase.IDStock}=sd.IDStock
where p.Code=${'$'}ARGS_Ean$
        """.trimIndent()}()
        val orderByDescriptorStocks={"Název produktu:p.Name,p.IDProduct:substr(p.Name,1,1):substr(p.Name,1,1):asc;ID produktu:p.Name,p.IDProduct:p.IDProduct:p.IDProduct:asc;Počet kusů:sd.StockPcs:sd.StockPcs:sd.StockPcs:asc;Název skladu:st.Label:st.Label:st.Label;Označení skladu:st.Comment:st.Comment:st.Comment;Typ skladu:st.Type:st.Type:st.Type;"}()

        /**
         * The fallback currency text is fixed when QC is built, because the string is evaluated
         * only once.
         */
        val queryPrices={"""
select pd.sqlite_rowid as _id, 'ID ceníku: ' || pl.IDPriceList as _text0,
pl.Name as _text1,
p.Name as _text2,
pd.${DaoPriceListDetail.PriceUnit}||coalesce(' '||IDCurrency,'${DaoCurrency.getDefaultCurrency()}') as _text3
from tblPriceListDetail pd
inner join tblProduct p on p.IDProduct=pd.${DaoPriceListDetail.IDProduct}
left join tblPriceList pl on pl.IDPriceList=pd.${DaoPriceListDetail.IDPriceList}
where p.Code=${'$'}ARGS_Ean$
        """.trimIndent()}()
        val orderByDescriptorPrices={"Název produktu:p.Name,p.IDProduct:substr(p.Name,1,1):substr(p.Name,1,1):asc;ID produktu:p.Name,p.IDProduct:p.IDProduct:p.IDProduct:asc;Cena:pd.PriceUnit:pd.PriceUnit:pd.PriceUnit:asc;Ceník:pl.Name:pl.Name:pl.Name;Typ ceníku:pl.IDType:pl.IDType:pl.IDType;"}()

        /**
         * The aliases match those used in all three queries. mTable stays tblStockDetail in every
         * mode, since selectQueryFor swaps only the query and the order descriptor.
         */
        final override val mAliasMap: Map<String?, String> = mapOf("p" to "tblProduct", "pl" to "tblPriceList", "st" to "tblStock", "sd" to "tblStockDetail")
        final override var mTable= "tblStockDetail"
        final override var mQuery= queryStocks
        final override var mOrderByDescriptor: String? = orderByDescriptorStocks
        /**
         * One search descriptor serves all modes, and it uses only product columns because every
         * query aliases tblProduct as p.
         */
        final override var mSearchByDescriptor= "IDProduktu:p.IDProduct;EAN kód:p.Code;Název:p.Name;Zkratka:p.NickName;Poznámka:p.Comment"
        var meLeftMode= eQueryMode.Stocks

        /**
         * A missing key yields the default. A stored value is read as an enum name, which is the
         * form savePersistentData writes; a name that valueOf cannot match throws, is logged, and
         * the default is returned.
         */
        fun fromPrefs(prefs: SharedPreferences, key: String, default: eQueryMode): eQueryMode {
            try {
                if (prefs.contains(key))
                    return eQueryMode.valueOf(ifnull(prefs.getString(key, default.text), default.text))
                return default
            } catch (e: Exception) {
                LOG.e(this, e)
                return default
            }
        }

        /**
         * Without saved modes the left button runs stocks and the right one prices.
         */
        override fun loadPersistentData(prefs: SharedPreferences) {
            meLeftMode= fromPrefs(prefs, LeftMode, eQueryMode.Stocks)
            meRightMode= fromPrefs(prefs, RightMode, eQueryMode.Prices)
            super.loadPersistentData(prefs)
        }

        override fun savePersistentData(editor: SharedPreferences.Editor) {
            editor.putString(LeftMode, meLeftMode.name)
            editor.putString(RightMode, meRightMode.name)
            super.savePersistentData(editor)
        }


        var meRightMode= eQueryMode.Prices
        fun selectQueryFor(queryMode: eQueryMode) {
            when (queryMode) {
                eQueryMode.Stocks -> { mQuery= queryStocks; mOrderByDescriptor= orderByDescriptorStocks }
                eQueryMode.Prices -> { mQuery= queryPrices; mOrderByDescriptor= orderByDescriptorPrices }
                eQueryMode.Cargo -> { mQuery= queryCargo; mOrderByDescriptor= orderByDescriptorCargo }
            }
        }


        /**
         * The labels follow enum order, so the chosen index maps straight back to a mode, and the
         * list opens on this button's current mode. Both buttons may end up with the same mode.
         */
        fun chooseButtonFunction(activity: AppCompatActivity, button: CheckedTextView, fLeft: Boolean) {
            val queryModes= eQueryMode.values()
            val listItems= Array(queryModes.size){""}
            queryModes.forEachIndexed { index, it -> listItems[index] = it.text }
            val currIndex= (if (fLeft) meLeftMode else meRightMode).ordinal
            activity.singleListOkCancel("Vyberte funkci", listItems, currIndex) { chosen ->
                button.text= listItems[chosen]
                if (fLeft)
                    meLeftMode= queryModes[chosen]
                else
                    meRightMode= queryModes[chosen]
                // Only when this button is the active one does the mode switch now, through the
                // button's own click (query, detail editor, menu and list); otherwise the new mode
                // is just remembered for the next click.
                if (button.isChecked)
                    button.performClick()
            }
        }

    }

}
