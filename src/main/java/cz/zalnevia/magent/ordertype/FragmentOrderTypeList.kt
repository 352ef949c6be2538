/*
 * Shows the order types from tblOrderType with their stock and price list names, and opens
 * FragmentOrderType to edit a row. QC supplies the SQL, sort and search descriptors for the list.
 * The companion's selectOrderType lets the user pick an order type id and passes it to a callback.
 */
package cz.zalnevia.magent.ordertype

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.order.DaoOrderType
import cz.zalnevia.magent.order.FragmentOrderSettings
import cz.zalnevia.magent.sql.MAQueryController

class FragmentOrderTypeList : FragmentListView<FragmentOrderTypeList.QC>() {
	class QC : MAQueryController<DaoOrderType>() {
		override var mTable = "tblOrderType"
		/**
		 * For example, IDStock A1 with Label Main gives _text1 "A1:Main"; when Label is null, the
		 * second coalesce falls to the raw Comment, so Comment Hall gives "A1Hall". The price list
		 * join matches only IDType 'P', so a 'U' price list shows just its id.
		 */
		override val mQuery = "select ot.sqlite_rowid as _id,\n" +
				"ot.IDOrderType as _text0,\n" +
				"coalesce(ot.IDStock,'')||coalesce(':'||st.Label,st.Comment,'') as _text1,\n" +
				"case ot.StockType \n" +
				"when 'S' then 'Hlavní sklad'\n" +
				"when 'L' then 'Mobilní sklad'\n" +
				"when 'G' then 'Komisní sklad'\n" +
				"when 'R' then 'Reklamační sklad'\n" +
				"when 'P' then 'POS materiály'\n" +
				"when 'E' then 'Externí sklad'\n" +
				"else ot.StockType \n" +
				"end as _text4, \n" +
				"coalesce('Dodání:'||ot.IDDeliveryType,'')||coalesce(' Platba:'||ot.IDPaymentType,'') as _text5,\n" +
				"ot.Comment as _text2,\n" +
				"coalesce(ot.IDPriceList,'')||coalesce(':'||pl.Name,'') as _text3\n" +
				"from tblOrderType ot\n" +
				"left join tblPriceList pl on pl.IDPriceList=ot.IDPriceList and pl.IDType='P'\n" +
				"left join tblStock st on st.IDStock=ot.IDStock"
		override val mOrderByDescriptor = "Typ Dokladu:ot.IDOrderType:ot.IDOrderType:ot.IDOrderType;" +
			"Sklad:ot.IDStock:ot.IDStock:ot.IDStock;" +
			"Typ Skladu:ot.StockType:ot.StockType:ot.StockType;" +
			"Ceník:ot.IDPriceList:ot.IDPriceList:ot.IDPriceList"
		/**
		 * This maps each alias used in the query and descriptors to its real table.
		 */
		override val mAliasMap: Map<String?, String> = mapOf("ot" to "tblOrderType", "pl" to "tblPriceList", "st" to "tblStock")
		override var mSearchByDescriptor = "Typ Dokladu:ot.IDOrderType;Ceník:pl.Name;Sklad:st.Name"
	}

	companion object {
		val orderTypeSettings = ModuleConfig(FragmentOrderTypeList::class.java)
		fun selectOrderType(activity: AppCompatActivity, idOrderTypeToPreselect: String?, daoClient: DaoClient?, block: (String) -> Unit) {
			val list = DaoOrderType.orderTypeListFor(daoClient)
			if (0 < list.size) {
				// An explicit preselection wins; otherwise the stored default order type is used.
				val idOrderTypePreselected = idOrderTypeToPreselect ?: FragmentOrderSettings.getDefaultOrderType()
				// indexOf gives -1 when the id is absent, and the dialog then opens with nothing
				// checked.
				val selectedIndex = list.indexOf(idOrderTypePreselected)
				// The dialog is skipped only if exactly one type exists and it is the preselected
				// id, for example list [FA] with FA preselected calls block("FA") at once. This
				// path does not record the last selection.
				val singleChoice = (1 == list.size && selectedIndex == 0 && !idOrderTypePreselected.isnull())
				if (singleChoice)
					block(idOrderTypePreselected!!)
				else
					ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(activity)
						.setTitle("Vyberte typ dokladu")
						.setSingleChoiceItems(list.toTypedArray(), selectedIndex, null)
						.setCancelable(false)
						.setNegativeButton("Zrušit", null)
						.setPositiveButton("Vybrat") { dialog, _ ->
							val i = (dialog as AlertDialog).listView.checkedItemPosition
							// checkedItemPosition is -1 when nothing is checked, so Vybrat then
							// does nothing. The dialog cannot be cancelled, and Zrušit closes it
							// without calling block.
							if (0 <= i && i < list.size) {
								val s = list[i]
								FragmentOrderSettings.setLastOrderTypeSelected(s)
								block(s)
							}
					}
					.create().show()
			} else
				activity.messageOk("Nelze pokračovat", "Nejsou definovány žádné typy dokladů")
		}
	}

	/**
	 * Rows open in FragmentOrderType, and the list position is saved under mPersistentKey.
	 */
	override var mCtxDetailEditor: Class<*>? = FragmentOrderType::class.java
	override var mPersistentKey: String? = "order_type_list_position"
	override var mTitle: String? = "Typy Dokladů"
	override var mDataClass: Class<QC>? = QC::class.java
	/**
	 * Every instance points at the single ModuleConfig held in the companion.
	 */
	init { settings = orderTypeSettings }
}
