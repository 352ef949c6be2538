/*
 * Shows the quantity-discount rows of one price list, one row per product, as a searchable and
 * sortable list, and opens a detail form for editing a row. The nested QC controller supplies the
 * SQL, the search and sort descriptors, and a set of display flags. getText asks QC.getInfo for
 * the second text column, which is built from those flags. The "Zobrazit" submenu created in init
 * flips the flags and refreshes the visible rows. savePersistentData and loadPersistentData keep
 * the flags between sessions.
 */
package cz.zalnevia.magent.price

import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.view.MenuItem

import cz.zalnevia.magent.concat
import cz.zalnevia.magent.get
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentRecyclerViewBase
import cz.zalnevia.magent.product.FragmentProductSelect
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.MAQueryController3StateActionMode

class FragmentQuantityDiscountList : FragmentListView<FragmentQuantityDiscountList.QC>() {

    override var mCommands: IntArray? = FragmentRecyclerViewBase.stdCommandsSearchNew

    override var mPersistentKey: String? = "price_list_product_discount_list"

    override var mDataClass: Class<QC>? = QC::class.java
    /**
     * Index 1 is built per row by QC.getInfo from the current cursor position, so it follows the
     * display flags. Every other index falls through to the base implementation.
     */
    override fun getText(cursor: Cursor, index: Int): String = when (index) {
        1 -> mData.getInfo(cursor)
        else -> super.getText(cursor, index)
    }

    override var mCtxAppendEditor: Class<*>? = FragmentProductSelect::class.java
    override var mCtxDetailEditor: Class<*>? = FragmentDiscountDetail::class.java

    /**
     * A negative position is handled here and never reaches the base class: it calls
     * startEditMode(true) and reports the event as consumed. For example, position -1 gives
     * startEditMode(true) and a return of true. Positions of 0 and above go to the base with their
     * args and editor unchanged.
     */
    override fun onItemSelect(position: Int, args: Bundle?, editor: Class<*>?): Boolean = when {
        position < 0 -> {
            startEditMode(true)
            true
        }
        else -> super.onItemSelect(position, args, editor)
    }

    /**
     * Query controller for the list. It builds the SQL text, the search and sort descriptors, and
     * the per-row info text. It also owns the display flags that the fragment's menu toggles.
     */
    class QC : MAQueryController3StateActionMode<DaoLiveData>() {
        companion object {
            // Persistent keys
            const val SHOW_ID_PRODUCT = "show_id_product"
            const val SHOW_ITEM = "show_item"
            const val SHOW_EXPIRATION = "show_expiration"
            const val SHOW_GROUP1 = "show_group1"
            const val SHOW_GROUP2 = "show_group2"
            const val SHOW_GROUP3 = "show_group3"
            const val SHOW_GROUP4 = "show_group4"
        }

        /**
         * These initial values act as defaults. loadPersistentData passes each field's current
         * value as the fallback, so a key that was never saved leaves the value below in place.
         */
        var mfShowIdProduct : Boolean = true
        var mfShowIdItem : Boolean = true
        var mfShowExpiration : Boolean = false
        var mfShowGroup1 : Boolean = true
        var mfShowGroup2 : Boolean = false
        var mfShowGroup3 : Boolean = false
        var mfShowGroup4 : Boolean = false

        override val mDaoClass = DaoPriceListDiscount::class.java
        override var mTable: String = "tblPriceListDiscount"

        /**
         * Semicolon-separated "label:column" entries. The columns use the aliases dis and p from
         * mQuery, so renaming an alias there requires the same change here.
         */
        override var mSearchByDescriptor =
                "ID Produktu:dis.IDProduct;" +
                "Název:p.Name;" +
                "Zkratka:p.NickName;" +
                "Poznámka:p.Comment"

        /**
         * This is a getter, so it is rebuilt on every access and always reflects the current
         * fNumericIDProduct setting. In numeric mode the ID entry sorts by IDProductNr, the
         * integer cast made in mQuery, so "9" comes before "10". In text mode it sorts by
         * dis.IDProduct, where "10" sorts before "9".
         */
        override val mOrderByDescriptor : String get() =
            "Název:ProductName:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;" +
            (if( ActivitySettings.PreferenceFragmentApp.fNumericIDProduct )
                "ID Produktu:IDProductNr,ProductName:IDProductNr:IDProductNr:::noDefaultGroup;"
            else
                "ID Produktu:dis.IDProduct,ProductName:dis.IDProduct:dis.IDProduct:::noDefaultGroup;") +
            "Skupina 1:Group1Name,ProductName:Group1Name:Group1Name::inner;" +
            "Skupina 2:Group2Name,ProductName:Group2Name:Group2Name::inner;" +
            "Skupina 3:Group3Name,ProductName:Group3Name:Group3Name::inner;" +
            "Skupina 4:Group4Name,ProductName:Group4Name:Group4Name::inner;"

        /**
         * The escaped dollar signs keep $ARGS_IDPriceList$, $AND_EXP$, $FormatMoneyN(...) and
         * $BREAK(...) as literal tokens rather than Kotlin templates. Only the default currency is
         * interpolated, and it is re-read on each access. Each GroupNName joins up to three
         * ancestor names with '/' in front of the group's own name. It falls back to the raw
         * p.GroupN code when no group row matches; a group "Nářadí" whose only parent is "Dílna"
         * gives "Dílna/Nářadí". In _text3, each of tiers 1–4 renders as "≥Pcs packaging price
         * currency", or as "-coefficient%" when the price is null. So Pcs1=10 with no packaging,
         * no Price1 and Coefficient1=5 gives "≥10 ks -5%". A non-null Pcs5 only appends a " ..."
         * marker. The join keyword in front of tblPriceListDiscount is chosen by innerIf from
         * whether meCheckableState is INACTIVE.
         */
        override val mQuery: String get() =
            "select p.sqlite_rowid AS _id, dis.sqlite_rowid as _id_detail, IDItem, Price1, Price2, Price3, Price4,\n" +
            "dis.IDProduct AS IDProduct, cast(dis.IDProduct as Integer) as IDProductNr, p.Name AS ProductName,\n" +
            "case when dis.IDPriceList is null then 0 else 1 end as _check,\n" +
            "coalesce(pppg1.name||'/','') || coalesce(ppg1.name||'/','') || coalesce(pg1.name||'/','') || coalesce(g1.Name,p.Group1) AS Group1Name,\n" +
            "coalesce(pppg2.name||'/','') || coalesce(ppg2.name||'/','') || coalesce(pg2.name||'/','') || coalesce(g2.Name,p.Group2) AS Group2Name,\n" +
            "coalesce(pppg3.name||'/','') || coalesce(ppg3.name||'/','') || coalesce(pg3.name||'/','') || coalesce(g3.Name,p.Group3) AS Group3Name,\n" +
            "coalesce(pppg4.name||'/','') || coalesce(ppg4.name||'/','') || coalesce(pg4.name||'/','') || coalesce(g4.Name,p.Group4) AS Group4Name,\n" +
            "coalesce(p.Name,dis.IDProduct) AS _text0,\n" +
            "case when dis.Pcs1 is not null then '\u2265' || dis.Pcs1 || ' '  || coalesce(p.Packaging,'ks') || ' ' || case when dis.Price1 is not null\n" +
            "then '\$FormatMoneyN(Price1)'||coalesce(' '||l.IDCurrency,'${DaoCurrency.getDefaultCurrencyLocalized()}') else '-' || coalesce(dis.Coefficient1,0) || '%' end else '' end\n" +
            "\t|| case when dis.Pcs2 is not null then ', \$BREAK(500)\u2265' || dis.Pcs2 || ' ' || coalesce(p.Packaging,'ks') || ' ' || case when dis.Price2 is not null\n" +
            "then '\$FormatMoneyN(Price2)'||coalesce(' '||l.IDCurrency,'${DaoCurrency.getDefaultCurrencyLocalized()}') else '-' || coalesce(dis.Coefficient2,0) || '%' end else '' end\n" +
            "\t|| case when dis.Pcs3 is not null then ', \$BREAK(1000)\u2265' || dis.Pcs3 || ' ' || coalesce(p.Packaging,'ks') || ' ' || case when dis.Price3 is not null\n" +
            "then '\$FormatMoneyN(Price3)'||coalesce(' '||l.IDCurrency,'${DaoCurrency.getDefaultCurrencyLocalized()}') else '-' || coalesce(dis.Coefficient3,0) || '%' end else '' end\n" +
            "\t|| case when dis.Pcs4 is not null then ', \$BREAK(500)\u2265' || dis.Pcs4 || ' ' || coalesce(p.Packaging,'ks') || ' ' || case when dis.Price4 is not null\n" +
            "then '\$FormatMoneyN(Price4)'||coalesce(' '||l.IDCurrency,'${DaoCurrency.getDefaultCurrencyLocalized()}') else '-' || coalesce(dis.Coefficient4,0) || '%' end else '' end\n" +
            "\t|| case when dis.Pcs5 is not null then '\$BREAK(500) ...' else '' end \tAS _text3\n" +
            "FROM tblProduct p \n" +
            EntityQuery.innerIf( meCheckableState == MAQueryController.eCheckableState.INACTIVE ) + " join tblPriceListDiscount dis on dis.IDProduct=p.IDProduct and dis.IDPriceList=\$ARGS_IDPriceList\$\n" +
            "inner join tblPriceList l ON l.IDPriceList = dis.IDPriceList\n" +
            "left join tblProductGroup1 g1 ON g1.IDGroup=p.Group1\n" +
            "left join tblProductGroup1 pg1 ON pg1.IDGroup=g1.IDParent\n" +
            "left join tblProductGroup1 ppg1 ON ppg1.IDGroup=pg1.IDParent\n" +
            "left join tblProductGroup1 pppg1 ON pppg1.IDGroup=ppg1.IDParent\n" +
            "left join tblProductGroup2 g2 ON g2.IDGroup=p.Group2\n" +
            "left join tblProductGroup2 pg2 ON pg2.IDGroup=g2.IDParent\n" +
            "left join tblProductGroup2 ppg2 ON ppg2.IDGroup=pg2.IDParent\n" +
            "left join tblProductGroup2 pppg2 ON pppg2.IDGroup=ppg2.IDParent\n" +
            "left join tblProductGroup3 g3 ON g3.IDGroup=p.Group3\n" +
            "left join tblProductGroup3 pg3 ON pg3.IDGroup=g3.IDParent\n" +
            "left join tblProductGroup3 ppg3 ON ppg3.IDGroup=pg3.IDParent\n" +
            "left join tblProductGroup3 pppg3 ON pppg3.IDGroup=ppg3.IDParent\n" +
            "left join tblProductGroup4 g4 ON g4.IDGroup=p.Group4\n" +
            "left join tblProductGroup4 pg4 ON pg4.IDGroup=g4.IDParent\n" +
            "left join tblProductGroup4 ppg4 ON ppg4.IDGroup=pg4.IDParent\n" +
            "left join tblProductGroup4 pppg4 ON pppg4.IDGroup=ppg4.IDParent\n" +
            "where dis.IDPriceList=\$ARGS_IDPriceList\$ \$AND_EXP\$\n"

        /**
         * Collects one entry per enabled flag, in a fixed order: ID, batch, then groups 1–4. The
         * entries are then passed to concat with a newline separator. With the default flags and
         * IDProduct "A1", IDItem "L5" and Group1Name "Dílna/Nářadí", the list is ["ID: A1",
         * "Šarže: L5", "S1: Dílna/Nářadí"].
         */
        fun getInfo(cursor: Cursor) : String {
            var aProp = arrayListOf<String>()
            if (mfShowIdProduct) aProp.add("ID: ${cursor.get("IDProduct")}")
            if (mfShowIdItem) aProp.add("Šarže: ${cursor.get("IDItem")}")

            // The column name is composed from the group number, e.g. 3 gives "Group3Name", which
            // must match an alias in mQuery. A null group value adds no entry even when its flag
            // is on. The ID and batch entries have no null check, so they are added whenever their
            // flags are on.
            fun check( fShow: Boolean, iName: Int ) : Unit {
                val groupName = cursor.get("Group${iName}Name")
                if (fShow && groupName != null) aProp.add("S$iName: $groupName")
            }

            check( mfShowGroup1, 1 )
            check( mfShowGroup2, 2 )
            check( mfShowGroup3, 3 )
            check( mfShowGroup4, 4 )

            return aProp.concat("\n")
        }

        /**
         * Reads the same argument key whose placeholder is used in mQuery's join and WHERE clause.
         */
        val idPriceList get() = mArgs.getString("ARGS_IDPriceList")


        /**
         * Writes the base class's data first, then one boolean per flag. The keys are the
         * companion constants, which loadPersistentData reads back.
         */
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
         * Each read falls back to the field's current value, so a missing key keeps the in-code
         * default instead of forcing false.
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
    }

    /**
     * Each checkable item pairs two lambdas. The first sets the menu check mark from the matching
     * QC flag. The second passes that flag's property reference to FragmentBase.toddle and then
     * calls notifyVisibleItemsChanged, so getInfo reruns for the rows on screen. It returns true
     * to mark the click as handled.
     */
    init {
        commands(
            CommandSubMenu(103, "Zobrazit", MenuItem.SHOW_AS_ACTION_NEVER, 0, 0, null, *arrayOf(
                CommandCheckable(
                    104,
                    "ID Produktu", MenuItem.SHOW_AS_ACTION_NEVER, 0, 0,
                    { it.isChecked = mData.mfShowIdProduct },
                    { _, _ -> FragmentBase.toddle(mData::mfShowIdProduct) ; notifyVisibleItemsChanged() ; true }
                ),
                CommandCheckable(
                    105,
                    "Šarže", MenuItem.SHOW_AS_ACTION_NEVER, 0, 0,
                    { it.isChecked = mData.mfShowIdItem },
                    { _, _ -> FragmentBase.toddle(mData::mfShowIdItem) ; notifyVisibleItemsChanged() ; true }
                ),
                CommandCheckable(
                    107,
                    "Skupina 1", MenuItem.SHOW_AS_ACTION_NEVER, 0, 0,
                    { it.isChecked = mData.mfShowGroup1 },
                    { _, _ -> FragmentBase.toddle(mData::mfShowGroup1) ; notifyVisibleItemsChanged() ; true }
                ),
                CommandCheckable(
                    108,
                    "Skupina 2", MenuItem.SHOW_AS_ACTION_NEVER, 0, 0,
                    { it.isChecked = mData.mfShowGroup2 },
                    { _, _ -> FragmentBase.toddle(mData::mfShowGroup2) ; notifyVisibleItemsChanged() ; true }
                ),
                CommandCheckable(
                    109,
                    "Skupina 3", MenuItem.SHOW_AS_ACTION_NEVER, 0, 0,
                    { it.isChecked = mData.mfShowGroup3 },
                    { _, _ -> FragmentBase.toddle(mData::mfShowGroup3) ; notifyVisibleItemsChanged() ; true }
                ),
                CommandCheckable(
                    110,
                    "Skupina 4", MenuItem.SHOW_AS_ACTION_NEVER, 0, 0,
                    { it.isChecked = mData.mfShowGroup4 },
                    { _, _ -> FragmentBase.toddle(mData::mfShowGroup4) ; notifyVisibleItemsChanged() ; true }
                )
            ))
        )
    }

    // Detail -----------------------------------------------------------------------------------
    class FragmentDiscountDetail: FragmentDetailLayout<FragmentDiscountDetail.DS>(
        "editro:ID:IDProduct;editro:Produkt:product.Name;edit:Šarže:IDItem;" +
        "editf:Od ks(1):Pcs1;editf:Cena(1):Price1;editf:Sleva(1):Coefficient1;" +
        "editf:Od ks(2):Pcs2;editf:Cena(2):Price2;editf:Sleva(2):Coefficient2;" +
        "editf:Od ks(3):Pcs3;editf:Cena(3):Price3;editf:Sleva(3):Coefficient3;" +
        "editf:Od ks(4):Pcs4;editf:Cena(4):Price4;editf:Sleva(4):Coefficient4;" +
        "editf:Od ks(5):Pcs5;editf:Cena(5):Price5;editf:Sleva(5):Coefficient5;" +
        "editf:Od ks(6):Pcs6;editf:Cena(6):Price6;editf:Sleva(6):Coefficient6;" +
        "editf:Od ks(7):Pcs7;editf:Cena(7):Price7;editf:Sleva(7):Coefficient7;" +
        "editf:Od ks(8):Pcs8;editf:Cena(8):Price8;editf:Sleva(8):Coefficient8;" +
        "editf:Od ks(9):Pcs9;editf:Cena(9):Price9;editf:Sleva(9):Coefficient9;"
    ) {
        /**
         * The form descriptor in the constructor lists the product fields, IDItem, and nine
         * Pcs/Price/Coefficient tiers. The list summary shows only tiers 1–4 plus a marker for
         * tier 5.
         */
        override var mDataClass: Class<DS>? = DS::class.java

        /**
         * Dataset behind the detail form. It uses the same table and DAO class as QC, so edits
         * apply to the rows the list displays.
         */
        class DS: MADataSet<DaoPriceListDetail>() {
            override var mTable: String = "tblPriceListDiscount"
            override val mDaoClass = DaoPriceListDiscount::class.java
        }
    }
}
