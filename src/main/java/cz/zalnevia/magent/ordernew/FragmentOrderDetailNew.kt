/*
 * Presents one order as a five-tab screen: header fields, line items, totals, customer addresses
 * and a comment tab. The outer fragment owns a DSOrderDetail data set, which loads the order row,
 * offers the close, cancel, print, duplicate and client-change flows, and publishes its DaoOrder
 * into the global CurrentOrder view model. The line-item tab reads that shared order through its
 * query controller, so prepareDataSet must run before that controller's order getter is used, and
 * onCleared resets it to null. Header edits, scans and long-click actions change the order, call
 * order.update and reload the tab.
 */
package cz.zalnevia.magent.ordernew

import android.content.ContentValues
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.R
import cz.zalnevia.magent.copyArgs
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.replaceCRLF
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.errorMessage
import cz.zalnevia.magent.activity.messageYesNo
import cz.zalnevia.magent.activity.messageYesNoCancel
import cz.zalnevia.magent.barcode.BarcodeScanner
import cz.zalnevia.magent.client.FragmentClientDetailNew
import cz.zalnevia.magent.client.FragmentClientListNewBase
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentCommentNew
import cz.zalnevia.magent.fragmentnew.FragmentDataNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailLayoutNew
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.fragmentnew.FragmentRecyclerView
import cz.zalnevia.magent.fragmentnew.FragmentRecyclerViewBase
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.sync.SyncNew
import kotlinx.coroutines.launch
import kotlin.reflect.KProperty0

class FragmentOrderDetailNew : FragmentViewPagerNew.ScrollableTabLayout<FragmentOrderDetailNew.DSOrderDetail>() {
	/**
	 * Each list_/listn_/date_ key is the first field of a cell in FragmentHeader's descriptor and
	 * is also passed to getCell, so a renamed key must change in both places or getCell returns
	 * null and the cell's observer is skipped.
	 */
	companion object {
		val listn_IDOrderType = "listn_IDOrderType"
		val list_IDPriceList = "list_IDPriceList"
		val list_IDDiscount = "list_IDDiscount"
		val listn_IDPaymentType = "listn_IDPaymentType"
		val list_IDDeliveryType = "list_IDDeliveryType"
		val date_DueDate = "date_DueDate"
		val date_DeliveryDate = "date_DeliveryDate"

		/**
		 * Ids for the custom commands registered in the outer init block, and checked again in
		 * isActionEnabled.
		 */
		const val CMD_ORDER_RECOMPUTE_PRICES = 1001
		const val CMD_ORDER_DUPLICATE = 1002
		const val CMD_ORDER_CHANGE_CLIENT = 1003
	}
	/**
	 * Semicolon-separated cell descriptors with colon-separated fields: key, label, column, then
	 * for lists a picker title and SQL. In the payment query the trailing IDCurrency supplies the
	 * value for "?", and the "(žádný)" row has priority -1 so it sorts first. The discount union
	 * row has coefficient 0 and is sorted in by coefficient.
	 */
	class FragmentHeader: FragmentDetailLayoutNew<DSOrderDetail>(
		listn_IDOrderType + ":Typ:IDOrderType:Typ dokladu:SELECT IDOrderType AS _id,IDOrderType AS Name FROM tblOrderType;" +
			"editro_id_order:Číslo:IDOrder;" +
			"edit:Reference:IDReference;" +
			"datero_IssueDate:Vystaveno:IssueDate;" +
			"date_VATDate:DUZP:VATDate;" +
			list_IDPriceList + ":Ceník:IDPriceList:Vyberte ceník:select IDPriceList AS _id, Name FROM tblPriceList WHERE IDType in ('P','U');" +
			list_IDDiscount + ":Sleva:IDDiscount:Vyberte slevu:select IDPriceList AS _id, Name, Coefficient FROM tblPriceList WHERE IDType='D' " +
			"UNION SELECT null AS _id, '(žádný)' AS Name, 0 order by Coefficient;" +
			listn_IDPaymentType + ":Platba #getCurrency:IDPaymentType:Vyberte typ platby:" +
			"select IDPaymentType AS _id, Name, COALESCE(Priority,0) AS Priority FROM tblPaymentType where IDCurrency is null or IDCurrency = ? " +
			"union select null AS _id, '(žádný)' AS Name, -1 as Priority order by Priority" +
			":IDCurrency;" +
			date_DueDate + ":Splatnost:DueDate;" +
			list_IDDeliveryType + ":Doprava:IDDeliveryType:Způsob dopravy:select IDDeliveryType AS _id, Name FROM tblDeliveryType;" +
			date_DeliveryDate + ":Datum:DeliveryDate;",
		 true
	) {
		/**
		 * Replaces the inherited command set with the standard edit/delete commands.
		 */
		override var mCommands: IntArray? = FragmentBaseNew.getStdCommandsEditDelete()

		val getCurrency
			get() = arrayOf((mData as DSOrderDetail).dao?.mIDCurrency).ifnull() // ensure nonnull

		/**
		 * Maps the "#getCurrency" token in the payment label to the getter above, so the label
		 * shows the order's currency.
		 */
		override val mProperties = arrayOf("#getCurrency" to ::getCurrency)

		/**
		 * Unwraps the data set's order with !!, so it throws if called before the data set has
		 * loaded a row.
		 */
		val order: DaoOrder get() {
			if((mData as DSOrderDetail).dao == null)
				MAgentApp.nop()
			return (mData as DSOrderDetail).dao!!
		}

		/**
		 * When the cells are enabled, the order type's disable flags make the price list,
		 * discount, payment and delivery cells read-only. This is done before super.updateUI. When
		 * enabled is false, these flags are not applied.
		 */
		override fun updateUI(enabled: Boolean) {

			if(enabled) {
				order.orderType?.let {
					getCell(list_IDPriceList)?.setCellReadOnly(it.disablePriceListChange)
					getCell(list_IDDiscount)?.setCellReadOnly(it.disableDiscountChange)
					getCell(listn_IDPaymentType)?.setCellReadOnly(it.disablePaymentChange)
					getCell(list_IDDeliveryType)?.setCellReadOnly(it.disableDeliveryChange)
				}
			}
			super.updateUI(enabled)
		}

		/**
		 * Hooks run after the base observers are bound, so they attach to cells that already
		 * exist.
		 */
		override fun bindObservers(owner: LifecycleOwner) = super.bindObservers(owner).also {
			// A new order type copies its defaults into the order. The six dependent cells are
			// then refreshed from the order before it is saved with update and the tabs reload. If
			// the order has no type object, nothing happens.
			getCell(listn_IDOrderType)?.afterChanged { _, _ ->
				order.orderType?.let {
					order.setFromOrderType(it)
					refreshCells(listOf(
						list_IDPriceList,
						list_IDDiscount,
						listn_IDPaymentType,
						date_DueDate,
						list_IDDeliveryType,
						date_DeliveryDate
					))
					order.update()
					reloadContent()
				}
			}
			// The order is recomputed only when both the old and the new value are non-null.
			// Setting a value for the first time, or picking a "(žádný)" row that yields null,
			// skips order.update but still reloads. The five handlers below follow the same rule.
			getCell(list_IDPriceList)?.afterChanged { oldVal, newVal ->
				if(oldVal != null && newVal != null)
					order.update()
				reloadContent()
			}
			getCell(list_IDDiscount)?.afterChanged { oldVal, newVal ->
				if(oldVal != null && newVal != null)
					order.update()
				reloadContent()
			}
			getCell(listn_IDPaymentType)?.afterChanged { oldVal, newVal ->
				if(oldVal != null && newVal != null)
					order.update()
				reloadContent()
			}
			getCell(date_DueDate)?.afterChanged { oldVal, newVal ->
				if(oldVal != null && newVal != null)
					order.update()
				reloadContent()
			}
			getCell(list_IDDeliveryType)?.afterChanged { oldVal, newVal ->
				if(oldVal != null && newVal != null)
					order.update()
				reloadContent()
			}
			getCell(date_DeliveryDate)?.afterChanged { oldVal, newVal ->
				if(oldVal != null && newVal != null)
					order.update()
				reloadContent()
			}
		}
	}

	class FragmentDetail : FragmentListNew<FragmentDetail.QC>(R.layout.fragment_recycler_view_scan) {
		/**
		 * Query controller for the line-item list. Columns prefixed with _ drive the list row:
		 * _text0 to _text3 are display lines and _color is the row tint. Tokens such as
		 * $sqlite_rowid$ and $AND_EXP$ are placeholders inside the SQL text, not SQL syntax.
		 */
		class QC : MAQueryController<DaoOrderDetail>() {
			override var mTable = "tblOrderDetail"
			override val mDaoClass = DaoOrderDetail::class.java
			/**
			 * The _color CASE takes its first matching branch. For example, a row with IDAction
			 * set is blue even when OrderPcs is 0. A zero-quantity row with no action gets the
			 * orange tint before the zero-price red check is reached. Batch and expiry lines are
			 * added to _text1 only when app_use_batches is on.
			 */
			override val mQuery = "SELECT d.sqlite_rowid AS _id," +
				"CASE WHEN d.IDItem is null THEN 2 ELSE -1 END AS _orderState," +
				"CASE WHEN d.IDAction IS NOT NULL THEN 'blue' " +
				"WHEN COALESCE(d.ActionPrice,0)<>0 AND COALESCE(d.ActionPrice,0)<>'' THEN '#FF0094FF' " +
				"WHEN d.OrderPcs = 0 THEN '#FFFF6A00' " +
				"WHEN d.UnitPrice=0 AND COALESCE(d.ActionPrice,0)=0 THEN 'red' " +
				"WHEN d.BaseVoVAT = 0 THEN '#FFFFD800' ELSE NULL END AS _color," +
				"COALESCE('#' || d.Line || ' - ','') || p.Name AS _text0," +
				"d.IDProduct AS _text2," +
				"d.OrderPcs || COALESCE(' '||d.Packaging,'') || ' x ${'$'}FormatMoneyN(UPrice)' || " +
				(if(Cfg.getBoolean("app_use_batches"))
					"ifnull('\n" + "Šarže" + ": '||d.IDItem,'')||" +
						"ifnull('\n" + "Exp" + ": '||strftime(${'$'}DATEFMT${'$'},d.Expiration),'')||"
				else "") +
				"COALESCE('\n" + "sleva" + ":' || COALESCE(di.Name,d.IDDiscount),'') || " +
				"COALESCE('\n' || d.Comment,'') " +
				"AS _text1," +
				"'Základ:\u00A0${'$'}FormatMoneyN(BaseVAT)${'$'}BREAK(500)' || " +
				"'DPH:\u00A0${'$'}FormatMoneyN(TotalVAT)${'$'}BREAK(500)' || " +
				"'Celkem:\u00A0${'$'}FormatMoneyN(Total)' AS _text3," +

				"COALESCE(d.ActionPrice,d.UnitPrice) AS UPrice, " +
				"COALESCE(d.BaseVoVAT,0.0) AS BaseVAT," +
				"COALESCE(d.TotalVAT,0.0) AS TotalVAT," +
				"COALESCE(d.BaseVoVAT,0.0)+COALESCE(d.TotalVAT,0.0) AS Total " +

				"FROM tblOrderDetail d\n" +
				"inner join tblOrder o on o.IDClient=d.IDClient and o.IDOrder=d.IDOrder\n" +
				"LEFT JOIN tblProduct p ON d.IDProduct=p.IDProduct " +
				"LEFT JOIN tblProductGroup1 g1 ON g1.IDGroup=p.Group1 " +
				"LEFT JOIN tblProductGroup2 g2 ON g2.IDGroup=p.Group2 " +
				"LEFT JOIN tblProductGroup3 g3 ON g3.IDGroup=p.Group3 " +
				"LEFT JOIN tblProductGroup4 g4 ON g4.IDGroup=p.Group4 " +
				"LEFT JOIN tblPriceList di ON di.IDPriceList=d.IDDiscount AND di.IDType='D'\n" +
				"WHERE o.sqlite_rowid=${'$'}sqlite_rowid${'$'} \$AND_EXP\$"
			/**
			 * Search options, each as a label and the column searched.
			 */
			override val mSearchByDescriptor = "IDProduktu:d.IDProduct;Název:p.Name"
			override val mOrderByDescriptor = "Řádek:d.Line:(d.Line-1)/10:CAST(((d.Line-1)/10)*10+1 AS text)||'-'||CAST(((d.Line-1)/10+1)*10 AS text):asc::noDefaultGroup;" +
				"Název:p.Name,d.IDProduct:upper(substr(p.Name,1,1)):upper(substr(p.Name,1,1)):::noDefaultGroup;" +
				(if(Cfg.getBoolean("app_idproduct_numeric"))
					"ID Produktu:cast(d.IDProduct as Integer),p.Name:d.IDProduct:d.IDProduct:::noDefaultGroup;"
				else
					"ID Produktu:d.IDProduct,p.Name:d.IDProduct:d.IDProduct:::noDefaultGroup;") +
				"Skupina1:g1.Name,p.Name,d.IDProduct:g1.Name:g1.Name:::noDefaultGroup;" +
				"Skupina2:g2.Name,p.Name,d.IDProduct:g2.Name:g2.Name:::noDefaultGroup;" +
				"Skupina3:g3.Name,p.Name,d.IDProduct:g3.Name:g3.Name:::noDefaultGroup;" +
				"Skupina4:g4.Name,p.Name,d.IDProduct:g4.Name:g4.Name:::noDefaultGroup;"

			// the order currently opened in the order detail
			val order: DaoOrder
				get() = FragmentBaseNew.globalViewModelProvider[CurrentOrder::class.java].order!!
		}

		/**
		 * The list is never edited in place. Row edits open FragmentOrderDetailEditNew, and
		 * appends open FragmentOrderEdit.
		 */
		override var mDataClass: Class<QC>? = QC::class.java
		override var meEditMode = FragmentDataNew.eEditMode.NEVER
		override var mfItemLongClick = true

		/**
		 * Standard search, labels and scan commands. The init block below adds the add and
		 * scanner-toggle commands.
		 */
		override var mCommands: IntArray? = FragmentRecyclerViewBase.getStdCommandsSearchLabelsScan()
		override var mTitle: String? = "Položky"
		lateinit var mScanBtnCard:CardView
		lateinit var mScanButton:ImageButton

		init {
			// Command 22 opens the editor for a new row at position -1 with a copy of the
			// arguments. Command 1000 shows or hides the scan button card, and its checked state
			// mirrors that card's visibility.
			commands(
				FragmentBaseNew.CommandActionItem(22, "Přidat", R.drawable.add_more_light, R.drawable.add_more_dark) { _, _ ->
					onItemSelect(-1, mArgs.copyArgs())
					true
				},
				FragmentBaseNew.CommandCheckable(
					1000,
					"Tlačítko skeneru",
					0,
					onCanBeChecked = { item -> item.isChecked = mScanBtnCard.visibility == View.VISIBLE }
				) { _, _ ->
					mScanBtnCard.visibility =
						if(mScanBtnCard.visibility == View.VISIBLE)
							View.GONE
						else
							View.VISIBLE
					true
				}
			)
			// Registers this fragment for scanner input, which arrives in onScannerData.
			useBarcodeScanner()
		}

		/**
		 * Actions 21, 22 and 30 are available only while the shared current order is editable.
		 */
		override fun isActionEnabled(actionId: Int): Boolean {
			return when(actionId) {
				21,
				22,
				30 -> (mData as QC).order.isEditable()
				else -> super.isActionEnabled(actionId)
			}
		}

		/**
		 * Stores the scan card's visibility under "scanner_btn", the key onCreateView reads. Like
		 * command 1000, this needs onCreateView to have assigned mScanBtnCard first.
		 */
		override fun savePersistentData(editor: SharedPreferences.Editor) {
			editor.putBoolean("scanner_btn", mScanBtnCard.visibility == View.VISIBLE)
			super.savePersistentData(editor)
		}

		override var mPersistentKey: String? = "order_detail_position"

		override var mCtxAppendEditor: Class<*>? = FragmentOrderEdit::class.java
		override var mCtxDetailEditor: Class<*>? = FragmentOrderDetailEditNew::class.java

		override fun onCreate(savedInstanceState: Bundle?) {
			mPersistentKey
			super.onCreate(savedInstanceState)
		}

		/**
		 * Assigns the lateinit scan views from the inflated layout. The scan button triggers the
		 * registered scanner, if there is one.
		 */
		override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
			view
			super.onCreateView(inflater, container, savedInstanceState)?.let {
				mScanBtnCard = it.findViewById(R.id.card_view_scan)
				mScanButton = it.findViewById(R.id.btn_go_scan)
				mScanButton.setOnClickListener {
					(mScanner)?.onScan()
				}
				// The card starts hidden unless the saved preference is true, which also covers a
				// missing preferences object.
				mScanBtnCard.visibility = if(sharedPrefs
						?.getBoolean("scanner_btn", false) == true
				) View.VISIBLE else View.GONE
				return it
			} ?: run {
				return null
			}
		}

		/**
		 * On commit, the shared order row is written back before the base commit runs.
		 */
		override fun onCommit(fCommit: Boolean) {
			if(fCommit)
				(mData as QC).order.replace()
			super.onCommit(fCommit)
		}

		/**
		 * Long-click menu for one line: "Duplikovat" copies the row, and "Smazat" hands off to the
		 * base long-click handling. For a non-editable order, the click is consumed and no menu
		 * appears.
		 */
		override fun onItemLongClick(viewHolder: FragmentRecyclerView<QC>.RecyclerViewHolder, view: View): Boolean {
			if(!(mData as QC).order.isEditable())
				return true
			PopupMenu(appCompatActivity, view).apply {
				menu.apply {
					add(0, 1, 0, "Duplikovat")
					add(0, 2, 0, "Smazat")
				}
				setOnMenuItemClickListener { item->
					when(item.itemId) {
						// Duplicates the row at this position, then calls order.update so the
						// order is recomputed and saved, then reloads. If the position has no row,
						// nothing happens.
						1 -> {
							(mData as QC).daoForPosition(viewHolder.mPosition)?.let {
								it.duplicate()
								(mData as QC).order.update()
								reloadContent()
							}
						}
						2 -> {
							super@FragmentDetail.onItemLongClick(viewHolder, view)
						}
					}
					true
				}
				show()
			}
			return true
		}

		/**
		 * Turns a scanned code into a new order line. The code is parsed as GS1-128, the product
		 * is found, a quantity and expiry are chosen, stock is checked, and then the line is
		 * added.
		 */
		override fun onScannerData(ean: String, type: String?) {
			// If parsing fails, an empty ParsedEAN128 is used, so every field is null and the raw
			// scanned text is used for the lookup.
			val (gtin, issueDate, expirationDate, batchId, serialId, extra) =
				BarcodeScanner.parseEan128(ean, type) ?: BarcodeScanner.ParsedEAN128()

			// Looks up the barcode table first, using the GTIN if one was parsed and the raw code
			// otherwise. The order's productFilter is appended in both queries.
			val fetch = "SELECT p.IDProduct, b.Pcs, p.AddOrderPcs\n" +
				"FROM tblBarCode b INNER JOIN tblProduct p ON p.IDProduct=b.IDProduct WHERE b.Code=? ${(mData as QC).order.productFilter}"
			val fetchContentValues = ContentValues().apply {
				Db.fetchContentValues(fetch, Db.ifnull(gtin, ean))?.let {
					putAll(it)
				} ?: run {
					// Fallback lookup by product code. It selects no Pcs column, so in this case
					// the quantity comes from AddOrderPcs or the default.
					val fetchx = "SELECT p.IDProduct, p.AddOrderPcs FROM tblProduct p WHERE p.Code=? " + (mData as QC).order.productFilter
					Db.fetchContentValues(fetchx, Db.ifnull(gtin, ean))?.let {
						putAll(it)
					}
				}
			}
			// A missing IDProduct means neither query matched. The scan then ends with a sound, a
			// toast and, if configured, a detail dialog.
			val idProduct : String? = fetchContentValues.getAsString("IDProduct")

			if(idProduct == null) {
				MAgentApp.playSound(MAgentApp.snd_scan_not_found)
				Toast.makeText(activity, "Čárový kód $ean nenalezen.", Toast.LENGTH_SHORT).show()
				if(Cfg.getBoolean("barcode_show_not_found_codes")) {
					appCompatActivity.errorMessage("EAN nenalezen","gtin($gtin)\nean($ean)")
				}
				return
			}

			val daoProduct = DaoProduct.forIdProduct(idProduct)
			var orderPcs: Double? = null
			// Quantity order: barcode Pcs, then the product's AddOrderPcs, then 1.0. For example,
			// a barcode row with null Pcs and an AddOrderPcs of 6 gives 6.
			orderPcs = fetchContentValues.getAsDouble("Pcs")
			if(Db.isDBFNull(orderPcs)) {
				orderPcs = fetchContentValues.getAsDouble("AddOrderPcs")
			}
			if (orderPcs == null || Db.isDBFNull(orderPcs))
				orderPcs = 1.0
			MAgentApp.playSound(MAgentApp.snd_scan_ok)
			var seExpiration: SQLiteDateTime? = null

			// date in YYMMDD form
			val ex = Db.ifnull(serialId, extra, batchId, expirationDate)
			// Only a six-character value is read as a date. For example, "240315" gives year 2024,
			// month 3 and day 15.
			if((!Db.isDBFNull(issueDate) || !Db.isDBFNull(ex)) && !Db.isDBFNull(ex) && ex.length == 6) {
				seExpiration = SQLiteDateTime().also {
					it.mYear = ex.substring(0, 2).toInt() + 2000
					it.mMonth = ex.substring(2, 4).toInt()
					it.mDay = ex.substring(4, 6).toInt()
					it.mfDateValid = true
				}
			}
			// The add step is deferred so it can run right away or from the dialog's yes button.
			// The list reloads only when addOrderDetail reports success.
			val item = {
				if((mData as QC).order.addOrderDetail(
						idProduct, orderPcs, null, issueDate, seExpiration
					)
				) {
					reloadContent()
				}
			}
			// Checks stock for the chosen quantity. The second result is the available stock shown
			// in the dialogs.
			val (enAdd, stockPcs) = (mData as QC).order.checkStock(idProduct, null, null, orderPcs, true)
			if (!enAdd) {
				// If the order type requires the ordered quantity to equal the delivered quantity,
				// a stock shortfall blocks the add outright.
				if(true == (mData as QC).order.orderType?.orderPcsEqualsDelivered) {
					MAgentApp.playSound(MAgentApp.snd_restrict)
					ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
						.setTitle("Nelze přidat ${daoProduct?.mName} do dokladu!")
						.setMessage("Požadované množství ${Utils.formatNumberUI(orderPcs)} není skladem ${Utils.formatNumberUI(stockPcs)}!")
						.setPositiveButton(android.R.string.ok, null)
						.show()

					return
				}
				// Otherwise the user is warned. Choosing yes runs the same add step with the same
				// orderPcs.
				MAgentApp.playSound(MAgentApp.snd_attention)

				ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
					.setTitle("Nelze přidat ${daoProduct?.mName} do dokladu!")
					.setMessage(
						"Požadované množství ${Utils.formatNumberUI(orderPcs)} " +
							"není skladem. Chcete snížit dodané množství dle aktuálního stavu skladu ${Utils.formatNumberUI(stockPcs)}?")
					.setNegativeButton(R.string.no, null)
					.setPositiveButton(R.string.yes) { _, _ ->
						item()
					}.show()
				return
			}
			item()
		}
	}

	/**
	 * Read-only totals tab. $Column$ tokens show columns of the order row, and inline SELECTs
	 * compute the combined rows. The first "Celkem" sums the three VAT bases and VAT amounts. The
	 * second adds TotalDetail, TotalVATDetail and TotalRounding.
	 */
	class FragmentSum : FragmentDetailLayoutNew<DSOrderDetail>(
		"text:Sumace:Základ:DPH;" +
			"text:Položky:\$TotalDetail\$:\$TotalVATDetail\$;" +
			"text:Doprava:\$DeliveryBase\$:\$DeliveryVAT\$;" +
			"text:Distribuce:\$DistrBase\$:\$DistrVAT\$;" +
			"text:Sleva za platbu:\$PaymentDiscount\$%:;" +
			"text_VAT1:DPH sazba #DPH1:\$BaseVAT1\$:\$TotalVAT1\$;" +
			"text_VAT2:DPH sazba #DPH2:\$BaseVAT2\$:\$TotalVAT2\$;" +
			"text_VAT3:DPH sazba #DPH3:\$BaseVAT3\$:\$TotalVAT3\$;" +
			"text:Celkem:SELECT BaseVAT1+BaseVAT2+BaseVAT3 AS money2 FROM tblOrder WHERE sqlite_rowid=\$sqlite_rowid\$:" +
				"SELECT TotalVAT1+TotalVAT2+TotalVAT3 AS money2 FROM tblOrder WHERE sqlite_rowid=\$sqlite_rowid\$;" +
			"text:Zaokrouhlení:\$TotalRounding\$:;" +
			"text:Celkem:SELECT TotalDetail+TotalVATDetail+TotalRounding AS money2 FROM tblOrder WHERE sqlite_rowid=\$sqlite_rowid\$:;" +
			"text:Sleva/akce:\$TotalDiscount\$:select round(TotalAction,2) from tblOrder where sqlite_rowid = \$sqlite_rowid\$;" +
			"text:Položek/Množství:" +
				"SELECT count(*) FROM tblOrderDetail WHERE IDOrder=\$IDOrder\$:" +
				"SELECT sum(COALESCE(OrderPcs,0)) FROM tblOrderDetail WHERE IDOrder=\$IDOrder\$;",
		true
	) {
		/**
		 * Rate labels that replace the #DPH1 to #DPH3 tokens in the VAT row titles through
		 * mProperties.
		 */
		val dph1 = "0%"
		val dph2 = "15%"
		val dph3 = "21%"
		override val mProperties = arrayOf<Pair<String, KProperty0<String>>>(
			"#DPH1" to ::dph1, "#DPH2" to ::dph2, "#DPH3" to ::dph3)

		/**
		 * Removes this tab's observers before super.onResume and binds them again after it, so
		 * each resume starts from a fresh binding.
		 */
		override fun onResume() {
			val lco = this as LifecycleOwner
			removeObservers(lco)
			super.onResume()
			bindObservers(lco)
		}
	}

	/**
	 * Shows the client's and the transfer client's addresses. The transfer client can be picked
	 * from ClientListAll, and the picker query shows its name.
	 */
	class FragmentCustomer : FragmentDetailLayoutNew<DSOrderDetail>(
		"info_client:Adresa:IDClient:#clientAddress:lines 5;" +
			"chklookupn:Transfer na:IDClientTransfer:Vyberte zákazníka:" +
			"select Name as Name from tblClient where IDClient=?:ClientListAll;" +
			"info_transfer:Adresa:IDTransfer:#transferAddress:lines 5"
		) {
		/**
		 * The data class is null here, and data is read through mData as DSOrderDetail.
		 */
		override var mDataClass: Class<DSOrderDetail>? = null
		init {
			// Command 1000 opens the order's client in the client detail screen. If the order or
			// its client is missing, it does nothing.
			commands(
				FragmentBaseNew.Command(1000, "Zákazník", 2, R.drawable.ic_person_black_32dp, R.drawable.ic_person_white_32dp) { _, _ ->
					(mData as DSOrderDetail).dao?.client?.let {
						FragmentClientDetailNew.open(appCompatActivity, it.mSqlid)
					}
					true
				}
			)
		}

		/**
		 * Each address is joined with line breaks, and ifnull gives a non-null string when there
		 * is no client.
		 */
		val clientAddress get() = arrayOf((mData as DSOrderDetail).dao?.client?.getFullAddress("\n")).ifnull()
		val transferAddress get() = arrayOf((mData as DSOrderDetail).dao?.transfer?.getFullAddress("\n")).ifnull()

		override val mProperties = arrayOf("#clientAddress" to ::clientAddress, "#transferAddress" to ::transferAddress)
	}

	/**
	 * Loads one tblOrder row as a DaoOrder and holds the order-level dialogs used by the outer
	 * fragment's commands and back handling.
	 */
	class DSOrderDetail: MADataSet<DaoOrder>() {
		override val mDaoClass = DaoOrder::class.java
		override var mTable = "tblOrder"

		/**
		 * Asks to close an editable order that has lines and can be closed. The first answer calls
		 * finalizer(false). The second closes and saves the order, runs the sync prompt, then
		 * calls finalizer(true). In every other case, including no order, finalizer(false) runs at
		 * once.
		 */
		fun checkForClose(fragmentOwner: FragmentDataNew<*>, finalizer: (Boolean) -> Unit) {
			val appCompatActivity = fragmentOwner.appCompatActivity
			dao?.let { order ->
				if(order.isEditable() && order.hasDetail && order.canClose) {
					appCompatActivity.messageYesNoCancel(arrayOf(dao?.title).ifnull(),
						"Doklad není uzavřen, přejete si jej uzavřít nyní?",
						{
							finalizer(false)
						},
						{
							order.close()
							order.replace()
							askToSync(appCompatActivity) {
								finalizer(true)
							}
						})
					return
				}
			}
			finalizer(false)
		}

		/**
		 * Picks a new client of the same address type and client type, then stores it on the order
		 * and saves the row.
		 */
		fun selectClient(fragmentOwner: FragmentDataNew<*>) {
			val appCompatActivity = fragmentOwner.appCompatActivity
			dao?.let { order ->
				FragmentClientListNewBase.selectClient(appCompatActivity, order.client?.mAddressType, order.client?.mType) { client ->
					order.setClient(client)
					order.replace()
				}
			}
		}

		/**
		 * Runs only if DaoOrder.checkIfCanAppend allows a new document. "Vybrat zákazníka"
		 * duplicates the order for a newly picked client, and yes duplicates it for the current
		 * client. Both paths reload the owner.
		 */
		fun duplicateOrder(fragmentOwner: FragmentDataNew<*>) {
			val appCompatActivity = fragmentOwner.appCompatActivity
			if(DaoOrder.checkIfCanAppend(appCompatActivity)) {
				dao?.let { order ->
					ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
						.setTitle("Vytvořit kopii dokladu\n" + order.title)
						.setMessage("Opravdu chcete vytvořit kopii dokladu pod novým číslem?")
						.setNegativeButton(R.string.no, null)
						.setNeutralButton("Vybrat zákazníka") { _, _ ->
							FragmentClientListNewBase.selectClient(appCompatActivity, order.client?.mAddressType, order.client?.mType) { client ->
								order.duplicate(client)
								fragmentOwner.reloadContent()
							}
						}
						.setPositiveButton(R.string.yes) { _, _ ->
							order.duplicate(order.client)
							fragmentOwner.reloadContent()
						}.create().show()
				}
			}
		}

		/**
		 * Once confirmed, the order is closed and saved before the sync prompt, and the owner
		 * reloads in the sync callback. If canClose is false, no dialog is shown.
		 */
		fun closeDocument(fragmentOwner: FragmentDataNew<*>) {
			dao?.let { order ->
				if(order.canClose) {
					val appCompatActivity = fragmentOwner.appCompatActivity
					ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
						.setTitle("Uzavřít '" + arrayOf(dao?.title).ifnull() + "'?")
						.setMessage("Opravdu chcete uzavřít doklad?")
						.setNegativeButton(android.R.string.no, null)
						.setPositiveButton(android.R.string.yes) { _, _ ->
							dao?.let {
								it.close()
								it.replace()
							}
							askToSync(appCompatActivity) {
								fragmentOwner.reloadContent()
							}
						}.create().show()
				}
			}
		}

		/**
		 * Reads the sync_export_documents setting. "sync_export_yes" syncs and then runs block,
		 * and "sync_export_no" only runs block. Any other value, or none, runs neither the sync
		 * nor block.
		 */
		fun askToSync(activity: AppCompatActivity, block: () -> Unit) {
			when(Cfg.getString("sync_export_documents")) {
				"sync_export_yes" -> {
					SyncNew.onSync(activity)
					block()
				}
				"sync_export_ask" -> {
					// In "ask" mode, block runs after either answer. Only the second answer syncs.
					activity.messageYesNo(arrayOf(dao?.title, "Doklad").ifnull(),
						"Odeslat doklad na server?",
						{
							block()
						},
						{
							SyncNew.onSync(activity)
							block()
						})
				}
				"sync_export_no" -> block()
			}
		}

		/**
		 * Same flow as closeDocument but gated by canCancel, and the confirmation warns that a
		 * cancel cannot be undone.
		 */
		fun cancelDocument(fragmentOwner: FragmentDataNew<*>) {
			dao?.let { order ->
				if(order.canCancel) {
					val appCompatActivity = fragmentOwner.appCompatActivity
					ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
						.setTitle("Stornovat '" + arrayOf(dao?.title).ifnull() + "'?")
						.setMessage("Storno nelze vzít zpátky.\nChcete pokračovat?")
						.setNegativeButton(android.R.string.no, null)
						.setPositiveButton(android.R.string.yes) { _, _ ->
							dao?.let {
								it.cancel()
								it.replace()
							}
							askToSync(appCompatActivity) {
								fragmentOwner.reloadContent()
							}
						}.create().show()
				}
			}
		}

		/**
		 * Printing an editable order requires closing it first unless Opts.printDraft allows
		 * drafts. Either way, printOrder runs in viewModelScope with the caller's action.
		 */
		fun handlePrint(fragmentOwner: FragmentDataNew<*>, action: suspend (Any?) -> Unit) {
			val appCompatActivity = fragmentOwner.appCompatActivity
			dao?.let { order ->
				if(order.isEditable() && !Opts.printDraft) {
					ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(appCompatActivity)
						.setTitle("Není povolen tisk neuzavřeného dokladu")
						.setMessage("Nejprve je nutno doklad uzavřít.\nChcete pokračovat?")
						.setNegativeButton(android.R.string.no, null)
						.setPositiveButton(android.R.string.yes) { _, _ ->
							order.close()
							order.replace()
							viewModelScope.launch {
								printOrder(appCompatActivity, order, action)
							}
						}.create().show()
				} else {
					viewModelScope.launch {
						printOrder(appCompatActivity, order, action)
					}
				}
			}
		}

		/**
		 * Publishes the loaded order to CurrentOrder after the base load, so the line-item
		 * controller can read it.
		 */
		override fun prepareDataSet() {
			super.prepareDataSet()
			FragmentBaseNew.globalViewModelProvider[CurrentOrder::class.java].order = dao
		}

		/**
		 * Clears the shared order before the base cleanup, so other fragments no longer read this
		 * order.
		 */
		override fun onCleared() {
			FragmentBaseNew.globalViewModelProvider[CurrentOrder::class.java].order = null
			super.onCleared()
		}
	}

	/**
	 * Outer fragment state: the empty standard command set plus the order commands registered in
	 * init.
	 */
	override var mDataClass: Class<DSOrderDetail>? = DSOrderDetail::class.java
	override var mCommands: IntArray? = FragmentBaseNew.getStdCommandsEmpty()

	/**
	 * Commands 43 and 42 call the close and cancel flows. Printing, mailing and saving all go
	 * through handlePrint, with an action that receives the saved value, and plain printing passes
	 * an empty action.
	 */
	init {
		commands(
			FragmentBaseNew.Command(43, "Uzavřít doklad") { _, _ ->
				(mData as DSOrderDetail).closeDocument(this)
				true
			},
			FragmentBaseNew.Command(42, "Stornovat doklad") { _, _ ->
				(mData as DSOrderDetail).cancelDocument(this)
				true
			},
			FragmentBaseNew.CommandActionItem(32, "Vytisknout doklad",
				R.drawable.printer_48, R.drawable.printer_48) { _, _ ->
				(mData as DSOrderDetail).handlePrint(this) { }
				true
			},
			FragmentBaseNew.Command(CMD_ORDER_RECOMPUTE_PRICES, "Přepočítat ceny") { _, _ ->
				(mData as DSOrderDetail).dao?.let { order ->
					appCompatActivity.doAsyncProgress("Přepočítat ceny dokladu") {
						order.computePricesAndPutToDB()
						appCompatActivity.asyncUITask {
							reloadContent()
						}
					}
				}
				true
			},
			FragmentBaseNew.Command(46, "Odeslat e-mailem jako PDF") { _, _ ->
				(mData as DSOrderDetail).handlePrint(this) { savedValue ->
					mailPdf(savedValue)
				}
				true
			},

			FragmentBaseNew.Command(47, "Odeslat e-mailem jako HTML") { _, _ ->
				(mData as DSOrderDetail).handlePrint(this) { savedValue ->
					mailHtml(savedValue)
				}
				true
			},
			FragmentBaseNew.Command(44, "Uložit jako PDF") { _, _ ->
				(mData as DSOrderDetail).handlePrint(this) { savedValue ->
					savePdf(savedValue)
				}
				true
			},

			FragmentBaseNew.Command(45, "Uložit jako HTML") { _, _ ->
				(mData as DSOrderDetail).handlePrint(this) { savedValue ->
					saveHtml(savedValue)
				}
				true
			},
			FragmentBaseNew.Command(CMD_ORDER_DUPLICATE, "Vytvořit kopii dokladu") { _, _ ->
				(mData as DSOrderDetail).duplicateOrder(this)
				true
			},
			FragmentBaseNew.Command(CMD_ORDER_CHANGE_CLIENT, "Změnit zákazníka") { _, _ ->
				(mData as DSOrderDetail).selectClient(this)
				true
			}
		)
	}

	/**
	 * Always reports the back press as handled. The base back handling runs later, from the
	 * finalizer, after the close prompt (if any) is resolved, whatever the result.
	 */
	override fun checkOnBackPressed(): Boolean {
		(mData as DSOrderDetail).checkForClose(this) {
			super.checkOnBackPressed()
		}
		return true
	}

	/**
	 * Writes an editable order back when the screen pauses. Non-editable orders are not written.
	 */
	override fun onPause() {
		(mData as DSOrderDetail).dao?.let {
			if(it.isEditable())
				it.replace()
		}
		super.onPause()
	}

	/**
	 * All five tabs get the same arguments, so each loads the same order.
	 */
	override fun onAddTabs() {
		mAdapter.setTabs(arrayListOf(
			FragmentViewPagerNew.TabInfo("Doklad", FragmentHeader::class.java, mArgs),
			FragmentViewPagerNew.TabInfo("Detail", FragmentDetail::class.java, mArgs),
			FragmentViewPagerNew.TabInfo("Sumace", FragmentSum::class.java, mArgs),
			FragmentViewPagerNew.TabInfo("Zákazník", FragmentCustomer::class.java, mArgs),
			FragmentViewPagerNew.TabInfo("Poznámka", FragmentCommentNew::class.java, mArgs)
		))
	}

	/**
	 * With no loaded order, every action is disabled. For example, 43 maps to canClose, and
	 * duplicating is allowed unless the order type is read-only, or when there is no type.
	 */
	override fun isActionEnabled(actionId: Int): Boolean {
		return (
			(mData as DSOrderDetail).dao?.let { order->
				when(actionId) {
					25 -> order.canDelete
					42 -> order.canCancel
					43 -> order.canClose
					CMD_ORDER_DUPLICATE -> order.orderType?.let {
						!it.isReadOnly
					} ?: true
					24, CMD_ORDER_RECOMPUTE_PRICES, CMD_ORDER_CHANGE_CLIENT -> order.isEditable()
					else -> super.isActionEnabled(actionId)
				}
			} ?:false
		)
	}

	/**
	 * Shows the order title, with the client's address flattened to one line as the subtitle, or a
	 * fallback text when there is no client.
	 */
	override fun updateToolbar() {
		(mData as DSOrderDetail).dao?.let {
			mTitle = it.title
			mSubTitle = arrayOf(it.client?.fullAddress?.replaceCRLF(), "Není vybrán zákazník").ifnull()
		}
		super.updateToolbar()
	}

	/**
	 * Close (43) and cancel (42) run the order's validator, which reports through finalizer. Other
	 * commands, or a missing order, call finalizer(cmdId, true) at once.
	 */
	override fun validate(cmdId: Int, finalizer: (Int, Boolean) -> Unit) {
		( when(cmdId) {
			42 -> (mData as DSOrderDetail).dao?.getValidatorForCancel(appCompatActivity)
			43 -> (mData as DSOrderDetail).dao?.getValidatorForClose(appCompatActivity)
			else -> null
		} )?.exec(cmdId) { id, result ->
			finalizer(id, result)
		} ?: run {
			finalizer(cmdId, true)
		}
	}
}
