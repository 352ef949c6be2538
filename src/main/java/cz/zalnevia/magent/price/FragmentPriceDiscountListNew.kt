/*
 * Shows the quantity discounts of one price list as a searchable, sortable list and opens a detail
 * form to edit a single discount row. The nested QC class holds the SQL, the search and sort
 * descriptors, and the display flags, which are stored in SharedPreferences. The fragment's menu
 * flips those flags, and getText reads them each time it builds a row's info text. Only discount
 * rows whose product has no tblPriceListDetail entry in the same price list are listed.
 */
package cz.zalnevia.magent.price

import android.content.SharedPreferences
import android.database.Cursor
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.concat
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailLayoutNew
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.fragmentnew.FragmentRecyclerViewBase
import cz.zalnevia.magent.get
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

class FragmentPriceDiscountListNew : FragmentListNew<FragmentPriceDiscountListNew.QC>() {
	override var mCommands            : IntArray?               = FragmentRecyclerViewBase.getStdCommandsSearchLabels()
	override var mPersistentKey       : String?                 = "price_list_product_discount_list"
	override var mDataClass           : Class<QC>?              = QC::class.java
	override var mCtxDetailEditor     : Class<*>?               = FragmentDiscountDetail::class.java


	/**
	 * Each checkable item's setup reads its flag from mData, so the menu shows the stored state.
	 * Its command flips that same flag and calls notifyVisibleItemsChanged so rows already on
	 * screen pick up the change.
	 */
	init {
		commands(
			FragmentBaseNew.CommandSubMenu(1003,"Zobrazit",0,0,0,null,
				FragmentBaseNew.CommandCheckable(
					1004,"ID Produktu",0,
					setup   = { it.isChecked = mData.mfShowIdProduct },
					command = { _, it -> mData::mfShowIdProduct.toddle(); notifyVisibleItemsChanged(); true }
				),
				FragmentBaseNew.CommandCheckable(
					1005,"Šarže",0,
					setup   = { it.isChecked = mData.mfShowIdItem },
					command = { _, it -> mData::mfShowIdItem.toddle(); notifyVisibleItemsChanged(); true }
				),
				FragmentBaseNew.CommandCheckable(
					1007,"Skupina 1",0,
					setup   = { it.isChecked = mData.mfShowGroup1 },
					command = { _, it -> mData::mfShowGroup1.toddle(); notifyVisibleItemsChanged(); true }
				),
				FragmentBaseNew.CommandCheckable(
					1008,"Skupina 2",0,
					setup   = { it.isChecked = mData.mfShowGroup2 },
					command = { _, it -> mData::mfShowGroup2.toddle(); notifyVisibleItemsChanged(); true }
				),
				FragmentBaseNew.CommandCheckable(
					1009,"Skupina 3",0,
					setup   = { it.isChecked = mData.mfShowGroup3 },
					command = { _, it -> mData::mfShowGroup3.toddle(); notifyVisibleItemsChanged(); true }
				),
				FragmentBaseNew.CommandCheckable(
					1010,"Skupina 4",0,
					setup   = { it.isChecked = mData.mfShowGroup4 },
					command = { _, it -> mData::mfShowGroup4.toddle(); notifyVisibleItemsChanged(); true }
				)
			)
		)
	}

	/**
	 * Only text index 1 is built here, from the QC flags at call time. All other indexes use the
	 * columns the parent class reads, such as _text0 and _text3 from the query.
	 */
	override fun getText(cursor: Cursor, index: Int): String {
		return when (index) {
			1    -> mData.getInfo(cursor)
			else -> super.getText(cursor,index)
		}
	}

	class QC : MAQueryController<DaoLiveData>() {
		override       val mDaoClass          : Class<DaoPriceListDiscount> = DaoPriceListDiscount::class.java
		override       var mTable             : String                      = "tblPriceListDiscount"
		/**
		 * Built once per QC instance, so the app currency placed into the SQL text stays fixed for
		 * that instance. Each group path joins up to four levels with '/'. A missing level adds
		 * nothing because NULL||'/' is NULL and COALESCE turns it into ''. If parent is 'Food' and
		 * group is 'Dairy', the result is 'Food/Dairy'. A product with no group row falls back to
		 * its raw group code. Writing ${'$'} makes Kotlin put a literal dollar sign into the SQL
		 * instead of interpolating a value.
		 */
		override final val mQuery             : String                      = """
				SELECT dis.sqlite_rowid AS _id, dis.IDProduct as id, IDItem, Price1, Price2, Price3, Price4,
				dis.IDProduct AS IDProduct, cast(dis.IDProduct as Integer) as IDProductNr, p.Name AS ProductName,
				COALESCE(pppg1.name||'/','') || COALESCE(ppg1.name||'/','') || COALESCE(pg1.name||'/','') || COALESCE(g1.Name,p.Group1) AS Group1Name,
				COALESCE(pppg2.name||'/','') || COALESCE(ppg2.name||'/','') || COALESCE(pg2.name||'/','') || COALESCE(g2.Name,p.Group2) AS Group2Name,
				COALESCE(pppg3.name||'/','') || COALESCE(ppg3.name||'/','') || COALESCE(pg3.name||'/','') || COALESCE(g3.Name,p.Group3) AS Group3Name,
				COALESCE(pppg4.name||'/','') || COALESCE(ppg4.name||'/','') || COALESCE(pg4.name||'/','') || COALESCE(g4.Name,p.Group4) AS Group4Name,
				COALESCE(p.Name,dis.IDProduct) AS _text0,
				CASE WHEN dis.Pcs1 IS NOT NULL THEN '' || dis.Pcs1 || ' '  || COALESCE(p.Packaging,'ks') || ' a více ' || CASE WHEN dis.Price1 IS NOT NULL
				THEN '${'$'}FormatMoneyN(Price1)'||coalesce(' '||l.IDCurrency,'${MAgentApp.getCurrency()}') ELSE '-' || COALESCE(dis.Coefficient1,0) || '%' END ELSE '' END
					|| CASE WHEN dis.Pcs2 IS NOT NULL THEN ', ${'$'}BREAK(500)' || dis.Pcs2 || ' ' || COALESCE(p.Packaging,'ks') || ' a více ' || CASE WHEN dis.Price2 IS NOT NULL
				THEN '${'$'}FormatMoneyN(Price2)'||coalesce(' '||l.IDCurrency,'${MAgentApp.getCurrency()}') ELSE '-' || COALESCE(dis.Coefficient2,0) || '%' END ELSE '' END
					|| CASE WHEN dis.Pcs3 IS NOT NULL THEN ', ${'$'}BREAK(1000)' || dis.Pcs3 || ' ' || COALESCE(p.Packaging,'ks') || ' a více ' || CASE WHEN dis.Price3 IS NOT NULL
				THEN '${'$'}FormatMoneyN(Price3)'||coalesce(' '||l.IDCurrency,'${MAgentApp.getCurrency()}') ELSE '-' || COALESCE(dis.Coefficient3,0) || '%' END ELSE '' END
					|| CASE WHEN dis.Pcs4 IS NOT NULL THEN ', ${'$'}BREAK(500)' || dis.Pcs4 || ' ' || COALESCE(p.Packaging,'ks') || ' a více ' || CASE WHEN dis.Price4 IS NOT NULL
				THEN '${'$'}FormatMoneyN(Price4)'||coalesce(' '||l.IDCurrency,'${MAgentApp.getCurrency()}') ELSE '-' || COALESCE(dis.Coefficient4,0) || '%' END ELSE '' END
					|| CASE WHEN dis.Pcs5 IS NOT NULL THEN '${'$'}BREAK(500) ...' ELSE '' END 	AS _text3
				FROM tblPriceListDiscount dis
				inner join tblPriceList l on l.IDPriceList=${'$'}_ARGS_IDPriceList${'$'}
				LEFT JOIN tblProduct p ON dis.IDProduct = p.IDProduct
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
				WHERE dis.IDPriceList=${'$'}_ARGS_IDPriceList${'$'} ${'$'}AND_EXP${'$'}
					AND NOT EXISTS (SELECT * FROM tblPriceListDetail d WHERE d.IDPriceList=dis.IDPriceList AND d.IDProduct=dis.IDProduct)
			""".trimIndent()
		/**
		 * Each entry is a label and a column separated by ':', and entries are separated by ';'.
		 * Product ID, name, NickName and Comment can be searched.
		 */
		override final val mSearchByDescriptor: String                      = "ID Produktu:dis.IDProduct;Název:p.Name;Zkratka:p.NickName;Poznámka:p.Comment"
		/**
		 * This is a getter, so Cfg is read again on every access. With app_idproduct_numeric on,
		 * IDs sort by their integer cast, so '9' comes before '10'. As text, '10' would sort
		 * before '9'.
		 */
		override       val mOrderByDescriptor : String                      get() = "Název:ProductName:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):asc;" +
																					(if (Cfg.getBoolean("app_idproduct_numeric")) "ID Produktu:IDProductNr,ProductName:IDProductNr:IDProductNr:::noDefaultGroup;" else "ID Produktu:dis.IDProduct,ProductName:dis.IDProduct:dis.IDProduct:::noDefaultGroup;") +
																					"Skupina 1:Group1Name,ProductName:Group1Name:Group1Name::inner;" +
																					"Skupina 2:Group2Name,ProductName:Group2Name:Group2Name::inner;" +
																					"Skupina 3:Group3Name,ProductName:Group3Name:Group3Name::inner;" +
																					"Skupina 4:Group4Name,ProductName:Group4Name:Group4Name::inner;"

		/**
		 * These are the initial values and also the defaults used when a preference key is missing
		 * in loadPersistentData.
		 */
		var mfShowIdProduct : Boolean = true
		var mfShowIdItem    : Boolean = true
		var mfShowExpiration: Boolean = false
		var mfShowGroup1    : Boolean = true
		var mfShowGroup2    : Boolean = false
		var mfShowGroup3    : Boolean = false
		var mfShowGroup4    : Boolean = false

		/**
		 * Builds a newline-separated block for the selected parts. With IDs 'P1' and 'A' and only
		 * group 1 set to 'Food/Dairy', the result is 'ID: P1\nŠarže: A\nS1: Food/Dairy'.
		 */
		fun getInfo(cursor: Cursor): String {
			val list = ArrayList<String>()
			if (mfShowIdProduct)
				list.add("ID: " + get(cursor, "id"))
			if (mfShowIdItem)
				list.add("Šarže: " + get(cursor, "IDItem"))
			// group names are listed only when enabled and not empty
			var group = 1
			// The counter advances for every group, shown or not, so the column name it builds
			// always matches the flag at the same position.
			for (show in arrayOf(mfShowGroup1, mfShowGroup2, mfShowGroup3, mfShowGroup4)) {
				val name = get(cursor, "Group" + group + "Name")
				// An empty group name is skipped even when its flag is on, so no empty 'S2: ' line
				// appears.
				if (show && name.length > 0)
					list.add("S" + group + ": " + name)
				group++
			}
			return concat(list, "\n")
		}


		/**
		 * The parent state loads first. Each getBoolean uses the current field as its default, so
		 * missing keys leave the values unchanged.
		 */
		override fun loadPersistentData(prefs: SharedPreferences) {
			super.loadPersistentData(prefs)
			mfShowIdProduct    = prefs.getBoolean(  SHOW_ID_PRODUCT    , mfShowIdProduct    )
			mfShowIdItem       = prefs.getBoolean(  SHOW_ITEM       , mfShowIdItem )
			mfShowExpiration   = prefs.getBoolean(  SHOW_EXPIRATION   , mfShowExpiration   )
			mfShowGroup1       = prefs.getBoolean(  SHOW_GROUP1       , mfShowGroup1       )
			mfShowGroup2       = prefs.getBoolean(  SHOW_GROUP2       , mfShowGroup2       )
			mfShowGroup3       = prefs.getBoolean(  SHOW_GROUP3       , mfShowGroup3       )
			mfShowGroup4       = prefs.getBoolean(  SHOW_GROUP4       , mfShowGroup4       )
		}

		/**
		 * Uses the same keys as loadPersistentData. Renaming a key in only one of the two methods
		 * would lose the stored value.
		 */
		override fun savePersistentData(editor: SharedPreferences.Editor) {
			super.savePersistentData(editor)
			editor.putBoolean(   SHOW_ID_PRODUCT    , mfShowIdProduct    )
			editor.putBoolean(   SHOW_ITEM       , mfShowIdItem )
			editor.putBoolean(   SHOW_EXPIRATION   , mfShowExpiration   )
			editor.putBoolean(   SHOW_GROUP1       , mfShowGroup1       )
			editor.putBoolean(   SHOW_GROUP2       , mfShowGroup2       )
			editor.putBoolean(   SHOW_GROUP3       , mfShowGroup3       )
			editor.putBoolean(   SHOW_GROUP4       , mfShowGroup4       )
		}

		/**
		 * These are the preference key names shared by loadPersistentData and savePersistentData.
		 */
		companion object {

			const val SHOW_ID_PRODUCT    = "show_id_product"
			const val SHOW_ITEM       = "show_item"
			const val SHOW_EXPIRATION   = "show_expiration"
			const val SHOW_GROUP1       = "show_group1"
			const val SHOW_GROUP2       = "show_group2"
			const val SHOW_GROUP3       = "show_group3"
			const val SHOW_GROUP4       = "show_group4"
		}
	}

	/**
	 * The descriptor lists fields as kind:label:column entries separated by ';'. IDProduct and
	 * product.Name use editro, IDItem uses edit, and nine tiers of Pcs, Price and Coefficient use
	 * editf. The list text spells out four of these tiers and shows only a short marker for the
	 * fifth.
	 */
	class FragmentDiscountDetail : FragmentDetailLayoutNew<FragmentDiscountDetail.DS>("editro:ID:IDProduct;editro:Produkt:product.Name;edit:Šarže:IDItem;editf:Od ks(1):Pcs1;editf:Cena(1):Price1;editf:Sleva(1):Coefficient1;editf:Od ks(2):Pcs2;editf:Cena(2):Price2;editf:Sleva(2):Coefficient2;editf:Od ks(3):Pcs3;editf:Cena(3):Price3;editf:Sleva(3):Coefficient3;editf:Od ks(4):Pcs4;editf:Cena(4):Price4;editf:Sleva(4):Coefficient4;editf:Od ks(5):Pcs5;editf:Cena(5):Price5;editf:Sleva(5):Coefficient5;editf:Od ks(6):Pcs6;editf:Cena(6):Price6;editf:Sleva(6):Coefficient6;editf:Od ks(7):Pcs7;editf:Cena(7):Price7;editf:Sleva(7):Coefficient7;editf:Od ks(8):Pcs8;editf:Cena(8):Price8;editf:Sleva(8):Coefficient8;editf:Od ks(9):Pcs9;editf:Cena(9):Price9;editf:Sleva(9):Coefficient9;") {
		override var mDataClass: Class<DS>? = DS::class.java

		/**
		 * Points at tblPriceListDiscount, the same table the list queries, so an edit here changes
		 * the rows the list shows.
		 */
		class DS : MADataSet<DaoPriceListDetail>() {
			override final var mTable: String                   = "tblPriceListDiscount"
			override       val mDaoClass: Class<DaoPriceListDiscount> = DaoPriceListDiscount::class.java
		}

	}

}
