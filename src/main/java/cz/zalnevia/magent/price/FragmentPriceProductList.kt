/*
 * Lists the products priced in one price list, one row per tblPriceListDetail row, showing the
 * product name, an info block and the price with the list's currency. QC builds the SQL from the
 * ARGS_IDPriceList argument and decides which extra fields go into the info text. Its constructor
 * also registers it with the shared product-select view model, so the product picker reads and
 * writes prices through psiGetValue and psiSetValue. The "Zobrazit" submenu toggles QC's display
 * flags and redraws the visible rows. The flags are saved to and restored from SharedPreferences,
 * and FragmentPriceDetail edits a single row.
 */
package cz.zalnevia.magent.price

import android.content.SharedPreferences
import android.database.Cursor
import android.text.InputType
import android.view.MenuItem

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.concat
import cz.zalnevia.magent.get
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentRecyclerViewBase
import cz.zalnevia.magent.product.FragmentProductSelect
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

/**
 * Rows are never edited inline; new rows are added through FragmentProductSelect and existing rows
 * are opened in FragmentPriceDetail.
 */
class FragmentPriceProductList
    : FragmentListView<FragmentPriceProductList.QC>()
{
    // The layout string lists four fields: product ID, product name, unit price and the
    // VAT-included flag.
    class FragmentPriceDetail : FragmentDetailLayout<FragmentPriceDetail.DS>(
        "editro:ID:IDProduct;"+
        "editro:Název:product.Name;" +
        "editf:Cena:PriceUnit;"+
        "check:Včetně DPH:InclVAT;"
        )
    {
        override var mTitle: String? = "Nastavte cenu"
        override var mDataClass: Class<DS>? = DS::class.java
        override var closeOnExitEditMode = true

        /**
         * Binds the detail form to rows of tblPriceListDetail, loaded as DaoPriceListDetail.
         */
        class DS : MADataSet<DaoPriceListDetail>()
        {
            override var mTable = "tblPriceListDetail"
            override val mDaoClass = DaoPriceListDetail::class.java
        }
    }


    // Serves both as the list's query controller and as the price source for the product picker.
    class QC : MAQueryController<DaoLiveData>, FragmentProductSelect.ProductSelectInterface
    {
        constructor() : super()
        {
            // Assigning ifc replaces any earlier registration, so the most recently constructed QC
            // is the one the picker talks to.
            FragmentBase.globalViewModelProvider[FragmentProductSelect.ProductSelectViewModel::class.java]
                    .ifc = this
        }

        // Same price-list placeholder as in mQuery, so the picker only joins detail rows of the
        // current list.
        override val psiForeignTableJoin = "join tblPriceListDetail ext on ext.IDProduct=p.IDProduct AND ext.IDPriceList=\$ARGS_IDPriceList\$"
        override var psiTitle: String? = "Nastavte ceny"
        // Signed decimal input, so fractional and negative prices can be typed.
        override var psiInputType = InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_FLAG_SIGNED or
                InputType.TYPE_NUMBER_FLAG_DECIMAL
        override var psiShowButtons = false
        override val mDaoClass = DaoPriceListDetail::class.java
        override var mTable = "tblPriceListDetail"
        // Each group column walks up to three parent levels: with g1 "Milk", parent "Dairy" and
        // grandparent "Food" it gives "Food/Dairy/Milk". A missing level disappears because
        // NULL||'/' is NULL and coalesce turns it into ''. With no group row at all, the raw
        // p.Group1 value is shown instead. IDProductNr is a numeric copy of the ID used for
        // sorting. If tblPriceList has no row for the ID, the inner join returns no rows.
        override val mQuery =
            "SELECT d.sqlite_rowid AS _id, IDItem, PriceUnit,\n" +
                    "d.IDProduct AS IDProduct, cast(d.IDProduct as Integer) as IDProductNr, " +
                    "p.Name AS ProductName,\n" +
                    "coalesce(pppg1.name||'/','') || coalesce(ppg1.name||'/','') || coalesce(pg1.name||'/','') || coalesce(g1.Name,p.Group1) AS Group1Name,\n" +
                    "coalesce(pppg2.name||'/','') || coalesce(ppg2.name||'/','') || coalesce(pg2.name||'/','') || coalesce(g2.Name,p.Group2) AS Group2Name,\n" +
                    "coalesce(pppg3.name||'/','') || coalesce(ppg3.name||'/','') || coalesce(pg3.name||'/','') || coalesce(g3.Name,p.Group3) AS Group3Name,\n" +
                    "coalesce(pppg4.name||'/','') || coalesce(ppg4.name||'/','') || coalesce(pg4.name||'/','') || coalesce(g4.Name,p.Group4) AS Group4Name,\n" +
                    "coalesce(p.Name,d.IDProduct) AS _text0,\n" +
                    "'ID: '||d.IDProduct as _text1,\n" +
                    "'\$FormatMoneyN(PriceUnit)'||coalesce(' '||l.IDCurrency,'') AS _text3\n" +
                    "FROM tblPriceListDetail d\n" +
                    "inner join tblPriceList l on l.IDPriceList=\$ARGS_IDPriceList\$\n" +
                    "LEFT JOIN tblProduct p ON d.IDProduct = p.IDProduct\n" +
                    "LEFT JOIN tblProductGroup1 g1 ON g1.IDGroup=p.Group1\n" +
                    "LEFT JOIN tblProductGroup1 pg1 ON pg1.IDGroup=g1.IDParent\n" +
                    "LEFT JOIN tblProductGroup1 ppg1 ON ppg1.IDGroup=pg1.IDParent\n" +
                    "LEFT JOIN tblProductGroup1 pppg1 ON pppg1.IDGroup=ppg1.IDParent\n" +
                    "LEFT JOIN tblProductGroup2 g2 ON g2.IDGroup=p.Group2\n" +
                    "LEFT JOIN tblProductGroup2 pg2 ON pg2.IDGroup=g2.IDParent\n" +
                    "LEFT JOIN tblProductGroup2 ppg2 ON ppg2.IDGroup=pg2.IDParent\n" +
                    "LEFT JOIN tblProductGroup2 pppg2 ON pppg2.IDGroup=ppg2.IDParent\n" +
                    "LEFT JOIN tblProductGroup3 g3 ON g3.IDGroup=p.Group3\n" +
                    "LEFT JOIN tblProductGroup3 pg3 ON pg3.IDGroup=g3.IDParent\n" +
                    "LEFT JOIN tblProductGroup3 ppg3 ON ppg3.IDGroup=pg3.IDParent\n" +
                    "LEFT JOIN tblProductGroup3 pppg3 ON pppg3.IDGroup=ppg3.IDParent\n" +
                    "LEFT JOIN tblProductGroup4 g4 ON g4.IDGroup=p.Group4\n" +
                    "LEFT JOIN tblProductGroup4 pg4 ON pg4.IDGroup=g4.IDParent\n" +
                    "LEFT JOIN tblProductGroup4 ppg4 ON ppg4.IDGroup=pg4.IDParent\n" +
                    "LEFT JOIN tblProductGroup4 pppg4 ON pppg4.IDGroup=ppg4.IDParent\n" +
                    "WHERE d.IDPriceList=\$ARGS_IDPriceList\$ \$AND_EXP\$ "

        // Each ;-separated pair maps a label shown to the user to the column searched.
        override var mSearchByDescriptor = "IDProduktu:d.IDProduct;EAN kód:p.Code;Název:p.Name;" +
                "Zkratka:p.NickName;Poznámka:p.Comment"

        // A getter rather than a stored value, so a change of app_idproduct_numeric takes effect
        // on the next read. In numeric mode IDs sort as numbers: "10" comes after "9" instead of
        // between "1" and "2".
        override val mOrderByDescriptor: String
            get() = "Název:ProductName:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;" +
                    (if (Cfg.getBoolean("app_idproduct_numeric"))
                        "ID Produktu:IDProductNr,ProductName:IDProductNr:IDProductNr:::noDefaultGroup;"
                    else
                        "ID Produktu:d.IDProduct,ProductName:d.IDProduct:d.IDProduct:::noDefaultGroup;") +
                    "Skupina 1:Group1Name,ProductName:Group1Name:Group1Name::inner;" +
                    "Skupina 2:Group2Name,ProductName:Group2Name:Group2Name::inner;" +
                    "Skupina 3:Group3Name,ProductName:Group3Name:Group3Name::inner;" +
                    "Skupina 4:Group4Name,ProductName:Group4Name:Group4Name::inner;"

        // Preference keys for the display flags, shared by loadPersistentData and
        // savePersistentData.
        companion object
        {
            const val SHOW_ID_PRODUCT = "show_id_product"
            const val SHOW_ITEM = "show_item"
            const val SHOW_GROUP1 = "show_group1"
            const val SHOW_EXPIRATION = "show_expiration"
            const val SHOW_GROUP2 = "show_group2"
            const val SHOW_GROUP3 = "show_group3"
            const val SHOW_GROUP4 = "show_group4"
        }

        // These are the defaults when no saved preference exists.
        var mfShowIdProduct = true
        var mfShowIdItem = true
        var mfShowGroup1 = true
        var mfShowExpiration = false
        var mfShowGroup2 = false
        var mfShowGroup3 = false
        var mfShowGroup4 = false

        // Null when the fragment was opened without a price-list argument.
        val idPriceList: String?
            get() = mArgs.getString("ARGS_IDPriceList")

        // Updates the price of an existing row or creates one, then writes it with replace(). If
        // no price-list ID is present, the call does nothing.
        override fun psiSetValue(idProduct: String, value: Double)
        {
            val idPriceList = idPriceList
            if (idPriceList != null) {
                val detail = DaoPriceListDetail.forIDPriceListIDProduct(idPriceList, idProduct)
                        ?: DaoPriceListDetail.createNew(idPriceList, idProduct)
                detail.mPriceUnit = value
                detail.replace()
            }
        }

        // Returns 0.0 for products that have no row in this price list.
        override fun psiGetValue(idProduct: String): Double
        {
            val detail = DaoPriceListDetail.forIDPriceListIDProduct(idPriceList, idProduct)
            if (detail != null)
                MAgentApp.nop()
            return detail?.mPriceUnit ?: 0.0
        }

        // Uses the currency of the parent price-list record, falling back to the default currency
        // when there is no parent or it has no currency.
        override fun psiGetPcsUnit(idProduct: String) =
            (parent?.getDao() as DaoPriceListBase?)?.mIDCurrency ?: DaoCurrency.getDefaultCurrency()

        // Builds the multi-line info text for one row. For example, with only the ID and group 2
        // flags set, it gives "ID: 42\nS2: Food/Dairy".
        fun getInfo(cursor: Cursor): String
        {
            val list = ArrayList<String>()
            if (mfShowIdProduct)
                list.add("ID: " + cursor.get("IDProduct"))
            if (mfShowIdItem) {
                val s = cursor.get(DaoPriceListDetail.IDItem)
                // Rows without a batch value get no "Šarže" line, even when the flag is set.
                if (!isnull(s))
                    list.add("Šarže: $s")
            }
            // group columns Group1Name..Group4Name, each shown only when its flag is set
            val groups = arrayOf(mfShowGroup1, mfShowGroup2, mfShowGroup3, mfShowGroup4)
            // groupNr advances for every flag, shown or not, so each label stays paired with its
            // own GroupNName column.
            var groupNr = 1
            for (show in groups) {
                val s = cursor.get("Group${groupNr}Name")
                // A group is listed only when its flag is set and the column value is not null.
                if (show && s != null)
                    list.add("S$groupNr: $s")
                groupNr++
            }
            return list.concat("\n")
        }

        override fun loadPersistentData(prefs: SharedPreferences)
        {
            // Stored values override the current fields; a missing key keeps the field's current
            // value.
            super.loadPersistentData(prefs)
            mfShowIdProduct = prefs.getBoolean(SHOW_ID_PRODUCT, mfShowIdProduct)
            mfShowIdItem = prefs.getBoolean(SHOW_ITEM, mfShowIdItem)
            mfShowExpiration = prefs.getBoolean(SHOW_EXPIRATION, mfShowExpiration)
            mfShowGroup1 = prefs.getBoolean(SHOW_GROUP1, mfShowGroup1)
            mfShowGroup2 = prefs.getBoolean(SHOW_GROUP2, mfShowGroup2)
            mfShowGroup3 = prefs.getBoolean(SHOW_GROUP3, mfShowGroup3)
            mfShowGroup4 = prefs.getBoolean(SHOW_GROUP4, mfShowGroup4)
        }

        override fun savePersistentData(editor: SharedPreferences.Editor)
        {
            // Uses the same keys as loadPersistentData, so the flags survive across sessions.
            super.savePersistentData(editor)
            editor.putBoolean(SHOW_ID_PRODUCT, mfShowIdProduct)
            editor.putBoolean(SHOW_ITEM, mfShowIdItem)
            editor.putBoolean(SHOW_EXPIRATION, mfShowExpiration)
            editor.putBoolean(SHOW_GROUP1, mfShowGroup1)
            editor.putBoolean(SHOW_GROUP2, mfShowGroup2)
            editor.putBoolean(SHOW_GROUP3, mfShowGroup3)
            editor.putBoolean(SHOW_GROUP4, mfShowGroup4)
        }
    }

    // Standard search, labels, new and delete commands.
    override var mCommands: IntArray? = FragmentRecyclerViewBase.stdCommandsSearchLabelsNewDelete
    // Key under which QC's persistent data is stored.
    override var mPersistentKey: String? = "product_price_list"
    override var mDataClass: Class<QC>? = QC::class.java
    override var meEditMode = FragmentData.eEditMode.NEVER
    override var mCtxAppendEditor: Class<*>? = FragmentProductSelect::class.java
    override var mCtxDetailEditor: Class<*>? = FragmentPriceDetail::class.java

    // Each checkable item reads its flag to set the check mark. On click it flips that flag and
    // calls notifyVisibleItemsChanged, so getText rebuilds the info text for the visible rows.
    init {
        commands(CommandSubMenu(103,"Zobrazit", MenuItem.SHOW_AS_ACTION_NEVER,0,0,null,
            *arrayOf<CommandBase>(
                CommandCheckable(104, "ID Produktu", MenuItem.SHOW_AS_ACTION_NEVER,0,0,
                    {cmd -> cmd.isChecked = mData.mfShowIdProduct },
                    {cmd, it ->
                        FragmentBase.toddle(mData::mfShowIdProduct)
                        notifyVisibleItemsChanged()
                        true
                    }),
                CommandCheckable(105, "Šarže", MenuItem.SHOW_AS_ACTION_NEVER,0,0,
                    {cmd -> cmd.isChecked = mData.mfShowIdItem },
                    {cmd, it ->
                        FragmentBase.toddle(mData::mfShowIdItem)
                        notifyVisibleItemsChanged()
                        true
                    }),
                CommandCheckable(107, "Skupina 1", MenuItem.SHOW_AS_ACTION_NEVER,0,0,
                    {cmd -> cmd.isChecked = mData.mfShowGroup1 },
                    {cmd, it ->
                        FragmentBase.toddle(mData::mfShowGroup1)
                        notifyVisibleItemsChanged()
                        true
                    }),
                CommandCheckable(108, "Skupina 2", MenuItem.SHOW_AS_ACTION_NEVER,0,0,
                    {cmd -> cmd.isChecked = mData.mfShowGroup2 },
                    {cmd, it ->
                        FragmentBase.toddle(mData::mfShowGroup2)
                        notifyVisibleItemsChanged()
                        true
                    }),
                CommandCheckable(109, "Skupina 3", MenuItem.SHOW_AS_ACTION_NEVER,0,0,
                    {cmd -> cmd.isChecked = mData.mfShowGroup3 },
                    {cmd, it ->
                        FragmentBase.toddle(mData::mfShowGroup3)
                        notifyVisibleItemsChanged()
                        true
                    }),
                CommandCheckable(110, "Skupina 4", MenuItem.SHOW_AS_ACTION_NEVER,0,0,
                    {cmd -> cmd.isChecked = mData.mfShowGroup4 },
                    {cmd, it ->
                        FragmentBase.toddle(mData::mfShowGroup4)
                        notifyVisibleItemsChanged()
                        true
                    })
            )
        ))
    }

    // Text slot 1 holds the info block built from the display flags; every other slot comes from
    // the base class.
    override fun getText(cursor: Cursor, index: Int): String
    {
        if (index == 1) return mData.getInfo(cursor)
        return super.getText(cursor, index)
    }
}
