/*
 * Shows the detail rows of one price list, chosen by the _ARGS_IDPriceList argument, and lets
 * prices be entered through the product-selection screen. QC builds the SQL for the list, its sort
 * and search options and the info text of each row, and it keeps the row display flags in
 * SharedPreferences. Its init block makes it the ProductSelectViewModel's ifc, so the selection
 * screen reads and writes prices through psiGetValue and psiSetValue. The "Zobrazit" submenu
 * toggles the flags and redraws visible rows. Opening a row shows FragmentPriceDetail, whose DS
 * reads the same table.
 */
package cz.zalnevia.magent.price

import android.content.SharedPreferences
import android.database.Cursor
import android.text.InputType
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.concat
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentDataNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailLayoutNew
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.fragmentnew.FragmentRecyclerViewBase
import cz.zalnevia.magent.get
import cz.zalnevia.magent.product.FragmentProductSelect
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController
import java.util.ArrayList


/**
 * Seznam položek cenového listu.
 * Ceny produktů se zadávají přes výběr produktů (FragmentProductSelect).
 */
class FragmentPriceProductListNew : FragmentListNew<FragmentPriceProductListNew.QC>() {

    override var mCommands: IntArray? = FragmentRecyclerViewBase.stdCommandsSearchLabelsNew
    override var mPersistentKey: String? = "product_price_list"

    @Suppress("ConstantConditionIf")
    class QC : MAQueryController<DaoLiveData>(), FragmentProductSelect.ProductSelectInterface {

        /**
         * Preference keys shared by loadPersistentData and savePersistentData, so both must use
         * the same key for each flag; SHOW_ITEM stores mfShowIdItem.
         */
        companion object {
            const val SHOW_EXPIRATION = "show_expiration"
            const val SHOW_GROUP1 = "show_group1"
            const val SHOW_GROUP2 = "show_group2"
            const val SHOW_GROUP3 = "show_group3"
            const val SHOW_GROUP4 = "show_group4"
            const val SHOW_ID_PRODUCT = "show_id_product"
            const val SHOW_ITEM = "show_item"
        }

        /**
         * Join restricted to the current price list through the same $_ARGS_IDPriceList$
         * placeholder form that mQuery uses.
         */
        override val psiForeignTableJoin = "join tblPriceListDetail ext on ext.IDProduct=p.IDProduct AND ext.IDPriceList=\$_ARGS_IDPriceList\$"

        /**
         * The InputType constants are separate bits, so adding them works like OR and gives a
         * numeric field that accepts a sign and a decimal point.
         */
        override var psiInputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED + InputType.TYPE_NUMBER_FLAG_DECIMAL

        override var psiShowButtons = false

        override var psiTitle: String? = "Nastavte ceny"

        override fun psiGetUnit(idProduct: String): String {
            // Měnu lze určit měnou v parent cenovém listu.
            // Pokud není definovaná, pak je měna dr.Agenta.
            return (parent?.dao as DaoPriceList?)?.mIDCurrency ?: MAgentApp.getCurrency()
        }


        /**
         * These initial values act as defaults, because loadPersistentData passes each current
         * value as the fallback for a missing key.
         */
        var mfShowIdProduct = true
        var mfShowIdItem = true
        var mfShowExpiration = false
        var mfShowGroup1 = true
        var mfShowGroup2 = false
        var mfShowGroup3 = false
        var mfShowGroup4 = false


        /**
         * Runs super first, then the flags; a key absent from prefs leaves the flag at its
         * initializer value.
         */
        override fun loadPersistentData(prefs: SharedPreferences) {
            super.loadPersistentData(prefs)
            mfShowIdProduct = prefs.getBoolean(SHOW_ID_PRODUCT, mfShowIdProduct)
            mfShowIdItem = prefs.getBoolean(SHOW_ITEM, mfShowIdItem)
            mfShowExpiration = prefs.getBoolean(SHOW_EXPIRATION, mfShowExpiration)
            mfShowGroup1 = prefs.getBoolean(SHOW_GROUP1, mfShowGroup1)
            mfShowGroup2 = prefs.getBoolean(SHOW_GROUP2, mfShowGroup2)
            mfShowGroup3 = prefs.getBoolean(SHOW_GROUP3, mfShowGroup3)
            mfShowGroup4 = prefs.getBoolean(SHOW_GROUP4, mfShowGroup4)
         }

        override fun savePersistentData(editor: SharedPreferences.Editor) {
            super.savePersistentData(editor)
            editor.putBoolean(SHOW_ID_PRODUCT, mfShowIdProduct)
            editor.putBoolean(SHOW_ITEM, mfShowIdItem)
            editor.putBoolean(SHOW_EXPIRATION, mfShowExpiration)
            editor.putBoolean(SHOW_GROUP1, mfShowGroup1)
            editor.putBoolean(SHOW_GROUP2, mfShowGroup2)
            editor.putBoolean(SHOW_GROUP3, mfShowGroup3)
            editor.putBoolean(SHOW_GROUP4, mfShowGroup4)
        }

        /**
         * A product with no detail row in this price list reports 0.0, so an unpriced product and
         * a price of zero look the same to the selection screen.
         */
        override fun psiGetValue(idProduct: String): Double {
            val priceList = idPriceList
            val detail = DaoPriceListDetail.forIDPriceListIDProduct(priceList, idProduct)
            if (detail != null) MAgentApp.nop()
            return detail?.mPriceUnit ?: 0.0
        }

        /**
         * Updates the existing detail row or creates one for the pair, then writes it with
         * replace(). Without a price-list argument the value is dropped and nothing is written.
         */
        override fun psiSetValue(idProduct: String, value: Double) {
            val priceList = idPriceList
            if (priceList != null) {
                val detail = DaoPriceListDetail.forIDPriceListIDProduct(priceList, idProduct) ?: DaoPriceListDetail.createNew(priceList, idProduct)
                detail.mPriceUnit = value
                detail.replace()
            }
        }



        override val mDaoClass = DaoPriceListDetail::class.java
        override var mTable = "tblPriceListDetail"
        /**
         * Entries are separated by ';' and their parts by ':'. The first entry groups by the
         * upper-cased first letter of the name. With app_idproduct_numeric set, the ID sort uses
         * IDProductNr, so IDs "9" and "10" come out as 9, 10 instead of the text order "10", "9".
         */
        override val mOrderByDescriptor
            get() = "Název:ProductName:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;" +
                    (if (Cfg.getBoolean("app_idproduct_numeric"))
                        "ID Produktu:IDProductNr,ProductName:IDProductNr:IDProductNr:::noDefaultGroup;"
                    else
                        "ID Produktu:d.IDProduct,ProductName:d.IDProduct:d.IDProduct:::noDefaultGroup;"
                    ) +
                    "Skupina 1:Group1Name,ProductName:Group1Name:Group1Name::inner;" +
                    "Skupina 2:Group2Name,ProductName:Group2Name:Group2Name::inner;" +
                    "Skupina 3:Group3Name,ProductName:Group3Name:Group3Name::inner;" +
                    "Skupina 4:Group4Name,ProductName:Group4Name:Group4Name::inner;"

        /**
         * Each GroupNName is a path of up to four ancestor names. For group C with parent B and
         * grandparent A it yields "A/B/C", because NULL||'/' is NULL and COALESCE turns a missing
         * ancestor into ''. If the group row itself is missing, the raw product group code is
         * shown. The inner join on tblPriceList yields no rows when that price list does not
         * exist. _text0 falls back to the ID when the product row is missing, and _text3 adds the
         * currency only when it is set.
         */
        override val mQuery = """SELECT d.sqlite_rowid AS _id, IDItem, PriceUnit,
d.IDProduct AS id, cast(d.IDProduct as Integer) as IDProductNr, p.Name AS ProductName,
COALESCE(pppg1.name||'/','') || COALESCE(ppg1.name||'/','') || COALESCE(pg1.name||'/','') || COALESCE(g1.Name,p.Group1) AS Group1Name,
COALESCE(pppg2.name||'/','') || COALESCE(ppg2.name||'/','') || COALESCE(pg2.name||'/','') || COALESCE(g2.Name,p.Group2) AS Group2Name,
COALESCE(pppg3.name||'/','') || COALESCE(ppg3.name||'/','') || COALESCE(pg3.name||'/','') || COALESCE(g3.Name,p.Group3) AS Group3Name,
COALESCE(pppg4.name||'/','') || COALESCE(ppg4.name||'/','') || COALESCE(pg4.name||'/','') || COALESCE(g4.Name,p.Group4) AS Group4Name,
COALESCE(p.Name,d.IDProduct) AS _text0,
${"'ID: '"}||d.IDProduct as _text1,
'${"$"}FormatMoneyN(PriceUnit)'||coalesce(' '||l.IDCurrency,'') AS _text3
FROM tblPriceListDetail d
inner join tblPriceList l on l.IDPriceList=${"$"}_ARGS_IDPriceList${"$"}
LEFT JOIN tblProduct p ON d.IDProduct = p.IDProduct
LEFT JOIN tblProductGroup1 g1 ON g1.IDGroup=p.Group1
LEFT JOIN tblProductGroup1 pg1 ON pg1.IDGroup=g1.IDParent
LEFT JOIN tblProductGroup1 ppg1 ON ppg1.IDGroup=pg1.IDParent
LEFT JOIN tblProductGroup1 pppg1 ON pppg1.IDGroup=ppg1.IDParent
LEFT JOIN tblProductGroup2 g2 ON g2.IDGroup=p.Group2
LEFT JOIN tblProductGroup2 pg2 ON pg2.IDGroup=g2.IDParent
LEFT JOIN tblProductGroup2 ppg2 ON ppg2.IDGroup=pg2.IDParent
LEFT JOIN tblProductGroup2 pppg2 ON pppg2.IDGroup=ppg2.IDParent
LEFT JOIN tblProductGroup3 g3 ON g3.IDGroup=p.Group3
LEFT JOIN tblProductGroup3 pg3 ON pg3.IDGroup=g3.IDParent
LEFT JOIN tblProductGroup3 ppg3 ON ppg3.IDGroup=pg3.IDParent
LEFT JOIN tblProductGroup3 pppg3 ON pppg3.IDGroup=ppg3.IDParent
LEFT JOIN tblProductGroup4 g4 ON g4.IDGroup=p.Group4
LEFT JOIN tblProductGroup4 pg4 ON pg4.IDGroup=g4.IDParent
LEFT JOIN tblProductGroup4 ppg4 ON ppg4.IDGroup=pg4.IDParent
LEFT JOIN tblProductGroup4 pppg4 ON pppg4.IDGroup=ppg4.IDParent
WHERE d.IDPriceList=${"$"}_ARGS_IDPriceList${"$"} ${"$"}AND_EXP${"$"} """

        /**
         * Pairs of label and column, separated by ';'.
         */
        override val mSearchByDescriptor = "IDProduktu:d.IDProduct;" +
                "EAN kód:p.Code;" +
                "Název:p.Name;" +
                "Zkratka:p.NickName;" +
                "Poznámka:p.Comment"

        /**
         * Null when the fragment was opened without a price-list argument.
         */
        val idPriceList: String?
            get() = mArgs.getString("_ARGS_IDPriceList")


        /**
         * Builds the multi-line second text of a row from the enabled flags. With ID, batch and
         * group 1 shown, id "42", IDItem "A1" and Group1Name "A/B", it returns "ID: 42\nŠarže:
         * A1\nS1: A/B". Group lines with an empty value are skipped, and index i reads column
         * Group(i+1)Name.
         */
        fun getInfo(cursor: Cursor): String {
            val lsResult = ArrayList<String>()

            if (mfShowIdProduct) lsResult.add("ID: " + get(cursor, "id").toString())

            if (mfShowIdItem) lsResult.add("Šarže: " + get(cursor, DaoPriceListDetail.IDItem).toString())

            val skupinyShow = arrayOf(mfShowGroup1, mfShowGroup2, mfShowGroup3, mfShowGroup4)

            for (i in 0..3) {
                val skupina = get(cursor, "Group" + (i + 1) + "Name").toString()
                if (skupinyShow[i] && skupina.isNotEmpty())
                    lsResult.add("S" + (i + 1) + ": " + skupina)
            }
            return concat(lsResult, "\n")
        }

        // Registrace až po inicializaci všech vlastností.
        init {
            // The provider is global, so each new QC replaces any earlier one as ifc, and the
            // selection screen always talks to the most recently created list.
            FragmentBaseNew.globalViewModelProvider[FragmentProductSelect.ProductSelectViewModel::class.java].ifc = this
        }
    }

    /**
     * The constructor string lists one field per ';'-separated entry, with a type, a label and a
     * column. product.Name is read through the related product, and PriceUnit and InclVAT come
     * from the detail row.
     */
    @Suppress("ConstantConditionIf")
    class FragmentPriceDetail : FragmentDetailLayoutNew<FragmentPriceDetail.DS>(
            ("editro:ID:IDProduct;"
            + "editro:Název:product.Name;"
            + "editf:Cena:PriceUnit;"
            + "check:Včetně DPH:InclVAT;")
    ) {
        class DS : MADataSet<DaoPriceListDetail>() {
            override var mTable = "tblPriceListDetail"
            override val mDaoClass = DaoPriceListDetail::class.java
        }


        override var mDataClass: Class<DS>? = DS::class.java
        override var mTitle: String? = "Nastavte cenu"
        override var closeOnExitEditMode = true
    }


    override var mDataClass: Class<QC>? = FragmentPriceProductListNew.QC::class.java
    /**
     * The list itself is never edited in place. New prices come through FragmentProductSelect, and
     * existing rows open in FragmentPriceDetail.
     */
    override var meEditMode = FragmentDataNew.eEditMode.NEVER
    override var mCtxAppendEditor: Class<*>? = FragmentProductSelect::class.java
    override var mCtxDetailEditor: Class<*>? = FragmentPriceDetail::class.java

    /**
     * Text index 1 comes from QC.getInfo, so the query's _text1 column is bypassed for that index.
     * Other indexes go to the base implementation.
     */
    override fun getText(cursor: Cursor, index: Int) =
        if (index == 1) mData.getInfo(cursor) else super.getText(cursor, index)


    /**
     * In each checkable item, the first lambda sets the check mark from the current flag. The
     * second flips the flag with toddle, then calls notifyVisibleItemsChanged so visible rows run
     * getInfo again, and returns true.
     */
    init {
        commands(
            CommandSubMenu(1003, "Zobrazit", 0, 0, 0, null,
                CommandCheckable(1004, "ID Produktu", 0, 0, 0, { it.isChecked = mData.mfShowIdProduct }, { _, _ -> FragmentBaseNew.toddle(mData::mfShowIdProduct); notifyVisibleItemsChanged(); true }),
                CommandCheckable(1005, "Šarže", 0, 0, 0, { it.isChecked = mData.mfShowIdItem }, { _, _ -> FragmentBaseNew.toddle(mData::mfShowIdItem); notifyVisibleItemsChanged(); true }),
                CommandCheckable(1007, "Skupina 1", 0, 0, 0, { it.isChecked = mData.mfShowGroup1 }, { _, _ -> FragmentBaseNew.toddle(mData::mfShowGroup1); notifyVisibleItemsChanged(); true }),
                CommandCheckable(1008, "Skupina 2", 0, 0, 0, { it.isChecked = mData.mfShowGroup2 }, { _, _ -> FragmentBaseNew.toddle(mData::mfShowGroup2); notifyVisibleItemsChanged(); true }),
                CommandCheckable(1009, "Skupina 3", 0, 0, 0, { it.isChecked = mData.mfShowGroup3 }, { _, _ -> FragmentBaseNew.toddle(mData::mfShowGroup3); notifyVisibleItemsChanged(); true }),
                CommandCheckable(1010, "Skupina 4", 0, 0, 0, { it.isChecked = mData.mfShowGroup4 }, { _, _ -> FragmentBaseNew.toddle(mData::mfShowGroup4); notifyVisibleItemsChanged(); true })
            )
        )
    }


}
