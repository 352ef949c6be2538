/*
 * Shows the quantity-discount rows of one price list as a searchable, sortable list and opens an
 * editor for a chosen row. The nested query controller QC builds the SQL, which joins each
 * discount to its product and to up to four levels of each of four product group trees, and it
 * packs the discount tiers into one display column. The fragment's getText routes column 1 to
 * QC.getInfo. The "Zobrazit" submenu flips QC's show-flags, and QC saves and restores them through
 * SharedPreferences. Products that already have a detail row in the same price list are left out
 * of the list.
 */
package cz.zalnevia.magent.price

import android.content.SharedPreferences
import android.database.Cursor
import android.view.MenuItem

import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.concat
import cz.zalnevia.magent.get
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentRecyclerViewBase
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

class FragmentPriceDiscountList :
    FragmentListView<FragmentPriceDiscountList.QC>() {
    /**
     * The query defines _text0 and _text3 but no _text1, so index 1 is built in code by getInfo
     * from the current show-flags; every other index falls through to the base class.
     */
    override fun getText(cursor: Cursor, index: Int): String=
         if (index==1) mData.getInfo(cursor) else super.getText(cursor, index)

    override var mCommands: IntArray? = FragmentRecyclerViewBase.stdCommandsSearchLabels
    override var mPersistentKey: String? = "price_list_product_discount_list"
    override var mDataClass: Class<QC>? = QC::class.java

    /**
     * Class opened to edit a discount row; its data set points at the same table and DAO class as
     * QC, so saved edits show up in this list.
     */
    override var mCtxDetailEditor: Class<*>? = FragmentDiscountDetail::class.java

    /**
     * Each checkable's prepare copies the current flag into its check mark, and its action flips
     * that flag through the property reference and then calls notifyVisibleItemsChanged. The
     * notify call is what makes visible rows rebind and rerun getInfo; without it the change would
     * appear only after scrolling or reloading.
     */
    init {
        // "Zobrazit" submenu: toggles which details getInfo adds to each row
        commands(
            CommandSubMenu(
                103, "Zobrazit", MenuItem.SHOW_AS_ACTION_NEVER, 0, 0, null,
                CommandCheckable(104, "ID Produktu", MenuItem.SHOW_AS_ACTION_NEVER,
                    prepare = { item -> item.isChecked = mData.mfShowIdProduct },
                    action = { _, _ ->
                        FragmentBase.toddle(mData::mfShowIdProduct)
                        notifyVisibleItemsChanged()
                        true
                    }),
                CommandCheckable(105, "Šarže", MenuItem.SHOW_AS_ACTION_NEVER,
                    prepare = { item -> item.isChecked = mData.mfShowIdItem },
                    action = { _, _ ->
                        FragmentBase.toddle(mData::mfShowIdItem)
                        notifyVisibleItemsChanged()
                        true
                    }),
                CommandCheckable(107, "Skupina 1", MenuItem.SHOW_AS_ACTION_NEVER,
                    prepare = { item -> item.isChecked = mData.mfShowGroup1 },
                    action = { _, _ ->
                        FragmentBase.toddle(mData::mfShowGroup1)
                        notifyVisibleItemsChanged()
                        true
                    }),
                CommandCheckable(108, "Skupina 2", MenuItem.SHOW_AS_ACTION_NEVER,
                    prepare = { item -> item.isChecked = mData.mfShowGroup2 },
                    action = { _, _ ->
                        FragmentBase.toddle(mData::mfShowGroup2)
                        notifyVisibleItemsChanged()
                        true
                    }),
                CommandCheckable(109, "Skupina 3", MenuItem.SHOW_AS_ACTION_NEVER,
                    prepare = { item -> item.isChecked = mData.mfShowGroup3 },
                    action = { _, _ ->
                        FragmentBase.toddle(mData::mfShowGroup3)
                        notifyVisibleItemsChanged()
                        true
                    }),
                CommandCheckable(110, "Skupina 4", MenuItem.SHOW_AS_ACTION_NEVER,
                    prepare = { item -> item.isChecked = mData.mfShowGroup4 },
                    action = { _, _ ->
                        FragmentBase.toddle(mData::mfShowGroup4)
                        notifyVisibleItemsChanged()
                        true
                    })
            )
        )
    }

    /**
     * Holds the SQL and the search and order descriptors, plus the row-display flags that the
     * fragment reads and toggles through mData.
     */
    class QC : MAQueryController<DaoLiveData>() {
        override val mDaoClass: Class<DaoPriceListDiscount> =DaoPriceListDiscount::class.java
        override var mTable = "tblPriceListDiscount"
        /**
         * Semicolon-separated "Label:column" pairs. The columns use the aliases dis and p defined
         * in mQuery, so renaming an alias there breaks searching here.
         */
        override var mSearchByDescriptor =
            "ID Produktu:dis.IDProduct;" +
                    "Název:p.Name;" +
                    "Zkratka:p.NickName;" +
                    "Poznámka:p.Comment"
        /**
         * A getter rather than a stored value, so Cfg "app_idproduct_numeric" is read again each
         * time ordering is built. When it is true, "ID Produktu" sorts by IDProductNr, which is
         * the ID cast to integer: "9" then comes before "10", while as text "10" sorts before "9".
         */
        override val mOrderByDescriptor: String
            get() = "Název:ProductName:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;" +
                    (if (Cfg.getBoolean("app_idproduct_numeric")) "ID Produktu:IDProductNr,ProductName:IDProductNr:IDProductNr:::noDefaultGroup;"
                    else "ID Produktu:dis.IDProduct,ProductName:dis.IDProduct:dis.IDProduct:::noDefaultGroup;") +
                    "Skupina 1:Group1Name,ProductName:Group1Name:Group1Name::inner;" +
                    "Skupina 2:Group2Name,ProductName:Group2Name:Group2Name::inner;" +
                    "Skupina 3:Group3Name,ProductName:Group3Name:Group3Name::inner;" +
                    "Skupina 4:Group4Name,ProductName:Group4Name:Group4Name::inner;"

        /**
         * Defaults show the product ID, batch and group 1. loadPersistentData uses them only when
         * no stored value exists.
         */
        var mfShowIdProduct= true
        var mfShowIdItem = true
        var mfShowExpiration = false
        var mfShowGroup1= true
        var mfShowGroup2 = false
        var mfShowGroup3 = false
        var mfShowGroup4 = false

        /**
         * For each of groups 1–4, GroupNName joins up to three ancestor names, each followed by
         * '/', root first, then the group's own name. When no group row matches, it falls back to
         * the raw p.GroupN value. Example: great-grandparent missing, grandparent "Food", parent
         * "Dairy", group "Milk" gives "Food/Dairy/Milk", because coalesce(NULL||'/','') yields ''.
         * _text3 describes tiers 1–4. A tier is added only when its Pcs is non-null and reads
         * "<Pcs> <packaging or 'ks'> a více ", then either the formatted price plus the list's
         * currency (or the default currency) or "-<coefficient>%". Example: Pcs1=10, no packaging,
         * Price1 NULL, Coefficient1=5 gives "10 ks a více -5%". A non-null Pcs5 adds only a "..."
         * marker. The default currency is baked in once, when QC is constructed. The inner join on
         * tblPriceList yields no rows if that price list row is absent. NOT EXISTS drops products
         * that have a tblPriceListDetail row in the same list.
         */
        override val mQuery: String =
                    ("SELECT dis.sqlite_rowid AS _id, IDItem, Price1, Price2, Price3, Price4,\n" +
                    "dis.IDProduct AS IDProduct, cast(dis.IDProduct as Integer) as IDProductNr, p.Name AS ProductName,\n" +
                    "coalesce(pppg1.name||'/','') || coalesce(ppg1.name||'/','') || coalesce(pg1.name||'/','') || coalesce(g1.Name,p.Group1) AS Group1Name,\n" +
                    "coalesce(pppg2.name||'/','') || coalesce(ppg2.name||'/','') || coalesce(pg2.name||'/','') || coalesce(g2.Name,p.Group2) AS Group2Name,\n" +
                    "coalesce(pppg3.name||'/','') || coalesce(ppg3.name||'/','') || coalesce(pg3.name||'/','') || coalesce(g3.Name,p.Group3) AS Group3Name,\n" +
                    "coalesce(pppg4.name||'/','') || coalesce(ppg4.name||'/','') || coalesce(pg4.name||'/','') || coalesce(g4.Name,p.Group4) AS Group4Name,\n" +
                    "coalesce(p.Name,dis.IDProduct) AS _text0,\n" +

                     ("CASE WHEN dis.Pcs1 IS NOT NULL THEN " +
                     "'' || dis.Pcs1 || ' '  || coalesce(p.Packaging,'ks') || ' a více ' || " +
                     "CASE WHEN dis.Price1 IS NOT NULL\n" +
                          "THEN '\$FormatMoneyN(Price1)'||coalesce(' '||l.IDCurrency,'" + DaoCurrency.getDefaultCurrency() + "') " +
                          "ELSE '-' || coalesce(dis.Coefficient1,0) || '%' END " +
                     "ELSE '' END\n" +
                     "\t|| CASE WHEN dis.Pcs2 IS NOT NULL THEN " +
                          "', \$BREAK(500)' || dis.Pcs2 || ' ' || coalesce(p.Packaging,'ks') || ' a více ' || " +
                          "CASE WHEN dis.Price2 IS NOT NULL\n" +
                          "THEN '\$FormatMoneyN(Price2)'||coalesce(' '||l.IDCurrency,'" + DaoCurrency.getDefaultCurrency() + "') " +
                          "ELSE '-' || coalesce(dis.Coefficient2,0) || '%' END " +
                     "ELSE '' END\n" +
                     "\t|| CASE WHEN dis.Pcs3 IS NOT NULL THEN " +
                          "', \$BREAK(1000)' || dis.Pcs3 || ' ' || coalesce(p.Packaging,'ks') || ' a více ' || " +
                          "CASE WHEN dis.Price3 IS NOT NULL\n" +
                          "THEN '\$FormatMoneyN(Price3)'||coalesce(' '||l.IDCurrency,'" + DaoCurrency.getDefaultCurrency() + "') " +
                          "ELSE '-' || coalesce(dis.Coefficient3,0) || '%' END " +
                     "ELSE '' END\n" +
                     "\t|| CASE WHEN dis.Pcs4 IS NOT NULL THEN " +
                          "', \$BREAK(500)' || dis.Pcs4 || ' ' || coalesce(p.Packaging,'ks') || ' a více ' || " +
                          "CASE WHEN dis.Price4 IS NOT NULL\n" +
                          "THEN '\$FormatMoneyN(Price4)'||coalesce(' '||l.IDCurrency,'" + DaoCurrency.getDefaultCurrency() + "') " +
                          "ELSE '-' || coalesce(dis.Coefficient4,0) || '%' END " +
                     "ELSE '' END\n" +
                     "\t|| CASE WHEN dis.Pcs5 IS NOT NULL THEN " +
                          "'\$BREAK(500) ...' ELSE '' END") + " \tAS _text3\n" +
                    "FROM tblPriceListDiscount dis\n" +
                    "inner join tblPriceList l on l.IDPriceList=\$ARGS_IDPriceList\$\n" +
                    "LEFT JOIN tblProduct p ON dis.IDProduct = p.IDProduct\n" +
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
                    "WHERE dis.IDPriceList=\$ARGS_IDPriceList\$ \$AND_EXP\$\n" +
                    "\tAND NOT EXISTS (SELECT * FROM tblPriceListDetail d WHERE d.IDPriceList=dis.IDPriceList AND d.IDProduct=dis.IDProduct)")

        /**
         * Collects the enabled parts in a fixed order (ID, batch, then groups 1–4), skips group
         * names that are null, and joins them with newlines. Example with default flags: "ID:
         * 123\nŠarže: A1\nS1: Food/Dairy".
         */
        fun getInfo(cursor: Cursor): String {
            val info: MutableList<String> = ArrayList()
            if (mfShowIdProduct) info.add("ID: " + cursor["IDProduct"])
            if (mfShowIdItem) info.add("Šarže: " + cursor["IDItem"])
            // Position i holds the flag for column Group(i+1)Name, so the order here must match
            // the loop's name building.
            val fVisible = arrayOf<Boolean>(mfShowGroup1, mfShowGroup2, mfShowGroup3, mfShowGroup4)
            for (i in 0..3) {
                val groupName = cursor["Group" + (i + 1) + "Name"]
                if (fVisible[i] && groupName != null) info.add("S" + (i + 1) + ": " + groupName)
            }
            return info.concat("\n")
        }

        @Override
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

        @Override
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
         * SharedPreferences keys shared by load and save; renaming one loses the value already
         * stored under the old key.
         */
        companion object {
            const val SHOW_ID_PRODUCT = "show_id_product"
            const val SHOW_ITEM = "show_item"
            const val SHOW_EXPIRATION = "show_expiration"
            const val SHOW_GROUP1 = "show_group1"
            const val SHOW_GROUP2 = "show_group2"
            const val SHOW_GROUP3 = "show_group3"
            const val SHOW_GROUP4 = "show_group4"
        }
    }

    /**
     * Each descriptor entry is "type:label:column". The editor lists nine Pcs/Price/Coefficient
     * tiers, while the list summary spells out only tiers 1–4, plus a marker when Pcs5 is set.
     */
    class FragmentDiscountDetail :
        FragmentDetailLayout<FragmentDiscountDetail.DS>(
            "editro:ID:IDProduct;" +
                    "editro:Produkt:product.Name;" +
                    "edit:Šarže:IDItem;" +
                    "editf:Od ks(1):Pcs1;" +
                    "editf:Cena(1):Price1;" +
                    "editf:Sleva(1):Coefficient1;" +
                    "editf:Od ks(2):Pcs2;" +
                    "editf:Cena(2):Price2;" +
                    "editf:Sleva(2):Coefficient2;" +
                    "editf:Od ks(3):Pcs3;" +
                    "editf:Cena(3):Price3;" +
                    "editf:Sleva(3):Coefficient3;" +
                    "editf:Od ks(4):Pcs4;" +
                    "editf:Cena(4):Price4;" +
                    "editf:Sleva(4):Coefficient4;" +
                    "editf:Od ks(5):Pcs5;" +
                    "editf:Cena(5):Price5;" +
                    "editf:Sleva(5):Coefficient5;" +
                    "editf:Od ks(6):Pcs6;" +
                    "editf:Cena(6):Price6;" +
                    "editf:Sleva(6):Coefficient6;" +
                    "editf:Od ks(7):Pcs7;" +
                    "editf:Cena(7):Price7;" +
                    "editf:Sleva(7):Coefficient7;" +
                    "editf:Od ks(8):Pcs8;" +
                    "editf:Cena(8):Price8;" +
                    "editf:Sleva(8):Coefficient8;" +
                    "editf:Od ks(9):Pcs9;" +
                    "editf:Cena(9):Price9;" +
                    "editf:Sleva(9):Coefficient9;"
        ) {
        // Binds the editor to tblPriceListDiscount through DaoPriceListDiscount, the same table
        // and DAO class that QC lists.
        class DS :
            MADataSet<DaoPriceListDiscount>() {
            override val mDaoClass: Class<DaoPriceListDiscount> =DaoPriceListDiscount::class.java
            override var mTable: String = "tblPriceListDiscount"
        }

        // Tells FragmentDetailLayout which data set class to create for loading and saving the
        // edited row.
        override var mDataClass: Class<DS>? = DS::class.java
    }
}
