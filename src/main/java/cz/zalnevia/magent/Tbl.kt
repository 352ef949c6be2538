/*
 * Tbl gives each SQLite table the app uses a name constant, and offers helpers to create tables
 * and to record them in tblTables. listOfTables holds the tables the app works with, and
 * listOfMAgentTables filters it down to the names Metadata has a definition for.
 * createTableIfNotExists and registerTable both check Metadata before doing anything, and they run
 * their database writes through runBlockingOnWriter. registerTable writes a row into tblTables,
 * and the tables property reads the Name column of that same table back.
 */
package cz.zalnevia.magent

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.sql.runBlockingOnWriter

object Tbl {

	/**
	 * Each constant's value is the same as its own name, so the constant can be passed directly as
	 * the SQL table name.
	 */
	const val tblAccount = "tblAccount"
	const val tblBasket = "tblBasket"
	const val tblExtra = "tblExtra"
	const val tblFilter = "tblFilter"
	const val tblFilterDetail = "tblFilterDetail"
	const val tblRelation = "tblRelation"
	const val tblIDGenerator = "tblIDGenerator"
	const val tblProductGroup1 = "tblProductGroup1"
	const val tblProductGroup2 = "tblProductGroup2"
	const val tblProductGroup3 = "tblProductGroup3"
	const val tblProductGroup4 = "tblProductGroup4"
	const val tblProduct = "tblProduct"
	const val tblBarCode = "tblBarCode"
	const val tblEet = "tblEet"
	const val tblEetResponse = "tblEetResponse"
	const val tblVat = "tblVat"
	const val tblProductSet = "tblProductSet"
	const val tblClientCategory = "tblClientCategory"
	const val tblClientType = "tblClientType"
	const val tblClient = "tblClient"
	const val tblClientPriceList = "tblClientPriceList"
	const val tblContactPerson = "tblContactPerson"
	const val tblClientGroup1 = "tblClientGroup1"
	const val tblClientGroup2 = "tblClientGroup2"
	const val tblProductList = "tblProductList"
	const val tblActivity = "tblActivity"
	const val tblActivityType = "tblActivityType"
	const val tblRegion = "tblRegion"
	const val tblStockIO = "tblStockIO"
	const val tblStockIODetail = "tblStockIODetail"
	const val tblStock = "tblStock"
	const val tblStockDetail = "tblStockDetail"
	const val tblStockItem = "tblStockItem"
	const val tblStockIOItem = "tblStockIOItem"
	const val tblStockBlocked = "tblStockBlocked"
	const val tblDeliveryType = "tblDeliveryType"
	const val tblDistrType = "tblDistrType"
	const val tblOrderType = "tblOrderType"
	const val tblOrder = "tblOrder"
	const val tblOrderDetail = "tblOrderDetail"
	const val tblOrderProposal = "tblOrderProposal"
	const val tblOrderDetailItem = "tblOrderDetailItem"
	const val tblPaymentType = "tblPaymentType"
	const val tblReclaim = "tblReclaim"
	const val tblReceivable = "tblReceivable" // Pohledavka
	const val tblCash = "tblCash" // Pohyb na prijmove a vydajove pokladne
	const val tblCashDetail = "tblCashDetail"
	const val tblPriceList = "tblPriceList"
	const val tblPriceListPackage = "tblPriceListPackage"
	const val tblPriceListDetail = "tblPriceListDetail"
	const val tblPriceListDiscount = "tblPriceListDiscount"
	const val tblUser = "tblUser"
	const val tblCostCenter = "tblCostCenter"
	const val tblVisitRating = "tblVisitRating"
	const val tblVisit = "tblVisit"
	const val tblVisitType = "tblVisitType"
	const val tblVisitPerson = "tblVisitPerson"
	const val tblVisitPlan = "tblVisitPlan"
	const val tblVisitPlanDetail = "tblVisitPlanDetail"
	const val tblVisitState = "tblVisitState"
	const val tblManufacturer = "tblManufacturer"
	const val tblMarketingResearch = "tblMarketingResearch"
	const val tblMarketingDetail = "tblMarketingDetail"
	const val tblMarketingClient = "tblMarketingClient"
	const val tblProductMarketing = "tblProductMarketing"
	const val tblResearch = "tblResearch"
	const val tblQuestion = "tblQuestion" // Otazka v ankete
	const val tblQuestionaire = "tblQuestionaire"
	const val tblJourney = "tblJourney"
	const val tblUserFieldDef = "tblUserFieldDef"
	const val tblUserFieldSel = "tblUserFieldSel"
	const val tblReport = "tblReport"

	/**
	 * The ext-prefixed names are listed in listOfTables just like the tbl names, so they go
	 * through the same Metadata filtering.
	 */
	const val extClient = "extClient"
	const val extOrder = "extOrder"
	const val extProduct = "extProduct"
	const val extResearch = "extResearch"

	const val tblContractType = "tblContractType"
	const val tblContract = "tblContract"
	const val extContract = "extContract"
	const val extVisit = "extVisit"

	const val tblPromo = "tblPromo"
	const val tblPromoDetail = "tblPromoDetail"
	const val tblPromoClient = "tblPromoClient"
	const val tblPhoto = "tblPhoto"
	const val tblPhotoType = "tblPhotoType"

	/**
	 * tblObjects and the names below it except tblReclaimItem, tblVisitPlanCalendar, tblSettings,
	 * tblQuestionSel, tblDelivery and tblDeliveryState are not in listOfTables, so
	 * listOfMAgentTables never returns them.
	 */
	const val tblObjects = "tblObjects"

	const val tblSettings = "tblSettings"
	const val tblQuestionSel = "tblQuestionSel"
	const val tblReclaimItem = "tblReclaimItem"
	const val tblVisitPlanCalendar = "tblVisitPlanCalendar"
	const val tblDeviceLog = "tblDeviceLog"
	const val tblClosure = "tblClosure"
	const val tblCurrency = "tblCurrency"
	const val tblCurrencyRate = "tblCurrencyRate"
	const val tblLabelPrint = "tblLabelPrint"
	const val tblTables = "tblTables"

	const val tblDelivery = "tblDelivery"
	const val tblDeliveryState = "tblDeliveryState"

	// Tables of the list that have a definition in Metadata
	val listOfMAgentTables: ArrayList<String>
		get() = ArrayList<String>(listOfTables.size).also { tables ->
			for (table in listOfTables)
				// The getter builds a new list on every access and keeps the order of
				// listOfTables, skipping any name Metadata has no definition for; the capacity is
				// set to the full array size, so the list never needs to grow.
				if (Metadata.existsTable(table))
					tables.add(table)
		}

	/**
	 * listOfMAgentTables has no backing field, so it reads this array only when it is called,
	 * after the object has set it up; tblVisitState and tblReport are also left out of this array.
	 */
	val listOfTables: Array<String> =
		// tables used in MAgent
		arrayOf(
			tblAccount,
			tblBasket,
			tblExtra,
			tblFilter,
			tblFilterDetail,
			tblRelation,
			tblIDGenerator,
			tblProductGroup1,
			tblProductGroup2,
			tblProductGroup3,
			tblProductGroup4,
			tblProduct,
			tblBarCode,
			tblEet,
			tblEetResponse,
			tblVat,
			tblProductSet,
			tblClientCategory,
			tblClientType,
			tblClient,
			tblClientPriceList,
			tblContactPerson,
			tblClientGroup1,
			tblClientGroup2,
			tblProductList,
			tblActivity,
			tblActivityType,
			tblRegion,
			tblStockIO,
			tblStockIODetail,
			tblStock,
			tblStockDetail,
			tblStockItem,
			tblStockIOItem,
			tblStockBlocked,
			tblDeliveryType,
			tblDistrType,
			tblOrderType,
			tblOrder,
			tblOrderDetail,
			tblOrderProposal,
			tblOrderDetailItem,
			tblPaymentType,
			tblReclaim,
			tblReceivable,
			tblCash,
			tblCashDetail,
			tblPriceList,
			tblPriceListPackage,
			tblPriceListDetail,
			tblPriceListDiscount,
			tblUser,
			tblCostCenter,
			tblVisitRating,
			tblVisit,
			tblVisitType,
			tblVisitPerson,
			tblVisitPlan,
			tblVisitPlanDetail,
			tblVisitPlanCalendar,
			tblManufacturer,
			tblMarketingResearch,
			tblMarketingDetail,
			tblMarketingClient,
			tblProductMarketing,
			tblResearch,
			tblQuestion,
			tblQuestionaire,
			tblJourney,
			tblUserFieldDef,
			tblUserFieldSel,
			extClient,
			extOrder,
			extProduct,
			extResearch,
			tblContractType,
			tblContract,
			extContract,
			extVisit,
			tblReclaimItem,
			tblPromo,
			tblPromoDetail,
			tblPromoClient,
			tblPhoto,
			tblPhotoType,
			tblDelivery,
			tblDeliveryState,
			tblSettings,
			tblQuestionSel
		)

	/**
	 * Returns true only when the DDL was actually run; it returns false when either Metadata or
	 * the database already knows the table, and in that case the DDL is never run.
	 */
	fun createTableIfNotExists(dbSqlite: SQLiteDatabase, table: String, ddl: String): Boolean {
		// The && short-circuits, so the database lookup is skipped whenever Metadata already has a
		// definition for the table.
		if (!Metadata.existsTable(table) && !Metadata.existsMAgentTableInDatabase(dbSqlite, table)) {
			// execSQL runs inside runBlockingOnWriter, so the caller waits until the statement has
			// been run.
			runBlockingOnWriter {
				dbSqlite.execSQL(ddl)
			}
			return true
		}
		return false
	}

	/**
	 * Records the table in tblTables and makes sure Metadata has a definition for it; note that
	 * the count query and the Metadata definition use Db.db, while the insert uses the dbSqlite
	 * that is passed in.
	 */
	fun registerTable(dbSqlite: SQLiteDatabase, nickname: String?, name: String?) {
		val poValues = ContentValues()
		val eqTables = EntityQuery.from(Db.db, Tbl.tblTables)
		// A row is inserted only when no row with this Name exists, so calling this again for the
		// same name adds no duplicate row.
		if (eqTables.where(EntityQuery.builder("Name"), name).selectCount() == 0) {
			// ROWID is a new GUID from Db.createGuid, and the other columns below get fixed
			// starting values.
			poValues.put("ROWID", Db.createGuid())
			poValues.put("AID", "*")
			poValues.put("UID", "*")
			poValues.put("Nickname", nickname)
			poValues.put("Name", name)
			poValues.put("Aging", -1)
			poValues.put("InitSyncStat", "N")
			poValues.put("Replace", "0")
			poValues.put("Export", "1")
			poValues.put("Clear", "0")
			poValues.put("Import", "1")
			runBlockingOnWriter {
				dbSqlite.insert(Tbl.tblTables, null, poValues)
			}
		}
		// A null name throws NullPointerException here, after the count query and any insert have
		// already run; a name Metadata already defines is skipped, so a second call leaves
		// Metadata unchanged.
		if (!Metadata.existsTable(name!!))
			Metadata.addDefinitionForTable(name, Db.db)
	}

	val tables: ArrayList<String>
		get() = try {
			// Reads the Name column of every row in tblTables into a new list on each access.
			EntityQuery.from(tblTables).selectStringList("Name")
		} catch (e: Exception) {
			// Any exception from the query produces an empty list instead of being passed on to
			// the caller.
			ArrayList()
		}
}
