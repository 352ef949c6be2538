/*
 * Represents one stock from tblStock: it computes how much of a product the stock holds and
 * records stock documents that change those amounts. Each public createStock* call runs inside one
 * writer transaction, where createStockDoc writes a tblStockIO header in state "P" plus detail and
 * item lines taken from a cursor, and closeDoc then applies those lines to tblStockDetail and
 * tblStockItem and marks the header completed. getStockPcs reads a detail or item row and walks up
 * the product's unit chain until a row is found. An instance whose mAllStocks is set instead sums
 * over its member stocks.
 */
package cz.zalnevia.magent.stock

import android.content.ContentValues
import android.database.Cursor
import android.os.Bundle

import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.sql.runBlockingOnWriterWithTransaction

class DaoStock(cv: ContentValues? = null) : DaoStockBase("tblStock", cv) {
	var mStockBlocked: Boolean = false
		private set
	/**
	 * When set on a stock, getStockPcs with bAddBlocked true adds the detail row's client-blocked
	 * quantity back to the available amount.
	 */
	var mClientBlocked: Boolean = false
		private set

	/**
	 * Non-null only on the aggregate built by forIdStockTypeClient for ALL_STOCKS_ID; getStockPcs
	 * then sums the member stocks and never queries this object's own rows.
	 */
	var mAllStocks: ArrayList<DaoStock>? = null

	override val title: String
		get() = ifnull(mLabel, mIDStock)

	override suspend fun getPrintingArgs(fProposal: Boolean): Bundle {
		val bundle = Bundle()
		bundle.putString("ARG_Table", "tblStockDetail")
		// Single quotes are doubled so the stock id can sit inside the SQL string literal handed
		// to the printing screen.
		bundle.putString("ARG_Where", "IDStock='" + mIDStock.replace("'", "''") + "'")
		bundle.putString("ARG_Header", title)
		bundle.putString("ARG_HeaderRow2", mComment)
		return bundle
	}

	/**
	 * Looked up through mIDDoc, which forIdStockTypeClient matches against a client id for
	 * commission stocks (Type 'G').
	 */
	val client: DaoClient?
		get() = DaoClient.forIdClient(mIDDoc)

	/**
	 * Returns the stock converted into units of the requested packaging, together with the pieces
	 * per unit of that packaging. The stock is read in the product's own packaging and then
	 * multiplied; for example, 3 in the product's packaging with a packaging of 12 gives (36.0,
	 * 12.0). A null product gives (0.0, 1.0).
	 */
	fun getBaseStockPcs(product: DaoProduct?, packaging: String?, idItem: String?, bAddBlocked: Boolean = false): Pair<Double, Double> {
		var baseStockPcs = 0.0
		var baseProductPcs = 1.0

		if (product != null) {
			baseProductPcs = ifnull(product.getPcsPerUnitForPackaging(packaging), 1.0)
			baseStockPcs = getStockPcs(product, product.mPackaging, idItem, bAddBlocked) * baseProductPcs
		}
		return Pair(baseStockPcs, baseProductPcs)
    }
	fun getStockPcs(product: DaoProduct?, packaging: String?, idItem: String?, bAddBlocked: Boolean = false): Double {
		if (product == null)
			return 0.0

		var stockPcs = 0.0
		// For the aggregate, each member is asked with the same arguments and the sum is returned;
		// an empty list yields 0.0.
		mAllStocks?.let {
			for (stock in it)
				stockPcs += stock.getStockPcs(product, packaging, idItem, bAddBlocked)
			return stockPcs
		}

		// Writes into the enclosing stockPcs and returns true once a row exists. An item row is
		// taken as it stands, while a detail row has its blocked amount subtracted, and
		// client-blocked stock is added back only when both the stock flag and addBlocked are set.
		fun fetchStockPcs(stock: DaoStock, addBlocked: Boolean, product: DaoProduct, itemId: String?): Boolean {
			if (itemId != null) {
				DaoStockItem.forIdStockIdProductIdItem(stock, product, itemId)?.let {
					stockPcs = ifnull(it.mStockPcs)
					return true
				}
			} else {
				DaoStockDetail.forIdStockIdProduct(stock, product)?.let {
					stockPcs = ifnull(it.mStockPcs) - ifnull(it.mBlocked)
					if (stock.mClientBlocked && addBlocked)
						stockPcs += ifnull(it.mClientBlocked)
					return true
				}
			}
			return false
		}

		// When exists is false, no lookup happens and the result stays 0.0.
		if (exists) {
			var coef = 1.0
			var baseProduct: DaoProduct = product
			// If the product has no row, the loop moves to its unit product and multiplies coef by
			// the pieces per unit of the product it left. For example, a carton of 6 with 60 held
			// on the unit gives coef 6 and 60/6 = 10 cartons. A set without a row returns
			// getSetPcs instead, and the loop stops when there is no unit.
			while (!fetchStockPcs(this, bAddBlocked, baseProduct, idItem)) {
				if (baseProduct.isSet)
					return getSetPcs(baseProduct, bAddBlocked)
				val pcsPerUnit = ifnull(baseProduct.mPcsPerUnit, 1.0)
				baseProduct = baseProduct.daoUnit ?: break
				coef *= pcsPerUnit
			}
			// Coefficients and packaging factors below 0.001 skip the division, so a zero factor
			// leaves the quantity unscaled instead of dividing by zero.
			if (coef >= 0.001)
				stockPcs /= coef
			val pcs = ifnull(product.getPcsPerUnitForPackaging(packaging))
			if (pcs>= 0.001)
				stockPcs /= pcs
		}
		return stockPcs
	}

	// Stock of product sets is not computed; sets report zero.
	fun getSetPcs(product: DaoProduct, bAddBlocked: Boolean): Double {
		return 0.0
	}

	/**
	 * Applies an open document's lines to the stock. Rows come from the detail lines left-joined
	 * to their item lines, ordered by product and then item. Each detail resolves to a stock
	 * detail, possibly on a unit product with a coef, and the IO rows first record the old stock
	 * before the operation changes it.
	 */
	fun closeDoc(idDoc: String, stockOperation: String, fCounted: Boolean = false): Boolean {
		val cv = ContentValues()
		var c = Db.getCursor("SELECT d.sqlite_rowid, d.IDProduct, d.StockPcs, i.sqlite_rowid, i.IDItem, i.StockPcs\nFROM tblStockIODetail d\nLEFT JOIN tblStockIOItem i on i.IDStock=d.IDStock AND i.IDDoc=d.IDDoc AND i.IDProduct=d.IDProduct\nWHERE d.IDStock=? AND d.IDDoc=?\nORDER BY d.IDProduct,i.IDItem", mIDStock, idDoc)
		c?.let {
			do {
				val dSqlidIODet= it.getLong(0)
				val product = DaoProduct.forIdProduct(it.getString(1))
				val dStockPcsIODet = ifnull(it.getDouble(2))
				val detailAndCoef = DaoStockDetail.getRecursiveForStockProduct(this, product)
				var detail = detailAndCoef.first
				var coef = detailAndCoef.second

				if (detail != null) {
					var ioDetail = DaoStockIoDetail.forSqlid(dSqlidIODet)
					if (ioDetail != null) {
						// Detail stock is held in the resolved product's units, so dividing by
						// coef records the old amount in the document line's units.
						ioDetail.mOldStockPcs = detail.mStockPcs / coef
						ioDetail.replace()
					}
					var dSqlidIOItem = it.getLong(3)
					var sIDItemIOItem = it.getString(4)
					var dStockPcsIOItem = ifnull(it.getDouble(5))

					var item: DaoStockItem? = null
					var itemCoef = 1.0
					if (!isnull(sIDItemIOItem)) {
						val itemAndCoef = DaoStockItem.getRecursiveForStockProductItem(this, product, sIDItemIOItem)
						item = itemAndCoef.first
						itemCoef = itemAndCoef.second

						var ioItem = DaoStockIoItem.forSqlid(dSqlidIOItem)
						if (ioItem != null)
							ioItem.mOldStockPcs = ifnull(item?.mStockPcs) / itemCoef
						ioItem?.replace()
					}
					// An inventory whose lines hold the counts (fCounted: the stock module's) sets the
					// stock to them. IN, MOVEIN and INVENTORY add to stock (the order path hands an
					// inventory the differences), while OUT and MOVEOUT subtract. Any other operation
					// leaves quantities unchanged but still rewrites the rows.
					if (fCounted && stockOperation == STOCK_OPERATION_INVENTORY) {
						detail.mStockPcs = dStockPcsIODet * coef
						if (item != null)
							item.mStockPcs = dStockPcsIOItem * itemCoef
					} else if (stockOperation == STOCK_OPERATION_IN || stockOperation == STOCK_OPERATION_MOVEIN || stockOperation == STOCK_OPERATION_INVENTORY) {
						detail.mStockPcs += dStockPcsIODet * coef
						if (item != null)
							item.mStockPcs += dStockPcsIOItem * itemCoef
					} else if (stockOperation == STOCK_OPERATION_OUT || stockOperation == STOCK_OPERATION_MOVEOUT) {
						detail.mStockPcs -= dStockPcsIODet * coef
						if (item != null)
							item.mStockPcs = ifnull(item.mStockPcs) - dStockPcsIOItem * itemCoef
					}
					// Rows are written back even for operations that leave quantities unchanged.
					detail.replace()
					item?.replace()
				}
			} while (it.moveToNext())
			it.close()
		}
		// The header is marked completed even when the cursor was null, and the method has no
		// other return than true, so callers only fail through exceptions.
		cv.clear()
		cv.put("State", STOCK_STATE_COMPLETED.toString())
		Db.update("tblStockIO", cv, "IDStock=? AND IDDoc=?", mIDStock, idDoc)
		return true
	}

	/**
	 * The cursor columns are read as product id, pieces, item id and expiration. Consecutive rows
	 * for the same product merge into one detail line: rows A 2 then A 3 insert A with 2 and then
	 * update it to 5. A product that appears again after another product would reach the insert
	 * branch again. Every row that has an item or an expiration also gets its own item line with
	 * that row's pieces.
	 */
	internal fun createStockDoc(idDoc: String, stockOperation: String, label: String, comment: String, c: Cursor): Boolean {
		val cv = ContentValues()
		cv.put("IDStock", mIDStock)
		cv.put("IDDoc", idDoc)
		cv.put("Type", stockOperation)
		cv.put("State", "P")
		cv.put("Label", label)
		cv.put("Date", SQLiteDateTime.nowISOString())
		cv.put("Comment", comment)

		Db.insert("tblStockIO", null, cv)

		// The header is already inserted before this check; an empty cursor returns false, and the
		// caller turns that into a failure.
		if (!c.moveToFirst())
			return false

		cv.clear()
		cv.put("IDStock", mIDStock)
		cv.put("IDDoc", idDoc)
		var sIDProductAccum: String? = null
		var dStockPcsAccum = 0.0
		// OldStockPcs starts at zero here and is filled in later by closeDoc.
		cv.put("ReqPcs", 0.0)
		cv.put("OldStockPcs", 0.0)
		do {
			val sIDProduct = c.getString(0)
			if (!isnull(sIDProduct)) {
				val dStockPcs = ifnull(c.getDouble(1))
				cv.remove("ROWID")
				// Without IDProduct in cv, the update path rewrites only the amount and the fixed
				// columns, and the insert path puts the product id back.
				cv.remove("IDProduct")

				if (Db.equalsObjects(sIDProductAccum, sIDProduct)) {
					dStockPcsAccum += dStockPcs
					cv.put("StockPcs", dStockPcsAccum)
					Db.update("tblStockIODetail", cv, "IDStock=? AND IDDoc=? AND IDProduct=?", mIDStock, idDoc, sIDProduct)
				} else {
					cv.put("IDProduct", sIDProduct)
					dStockPcsAccum = dStockPcs
					cv.put("StockPcs", dStockPcs)
					Db.insert("tblStockIODetail", null, cv)
				}

				val sIDItem = c.getString(2)
				val sExpiration = c.getString(3)
				if (!isnull(sIDItem) || !isnull(sExpiration)) {
					val item = DaoStockIoItem()
					item.mIDStock = mIDStock
					item.mIDDoc = idDoc
					item.mIDProduct = sIDProduct
					item.mIDItem = sIDItem
					item.mStockPcs = dStockPcs
					item.mExpiration = SQLiteDateTime(sExpiration)
					item.insert()
				}
				sIDProductAccum = sIDProduct
			}
		} while (c.moveToNext())
		return true
	}

	fun addProduct(idProduct: String) {
		val found = Db.fetchInt("select count(*) from tblStockDetail where IDStock=? and IDProduct=?", mIDStock, idProduct)
		// Adds an empty detail row only when the product is not yet listed for this stock, so
		// repeated calls do not duplicate it.
		if (found!! == 0) {
			val cv = ContentValues()
			cv.put(IDStock, mIDStock)
			cv.put("IDProduct", idProduct)
			Db.insert("tblStockDetail", null, cv)
		}
	}

	/**
	 * Creation and closing share one transaction; a false step throws, which makes the result
	 * unsuccessful, and the method then returns null instead of idDoc.
	 */
	fun createStockIn(idDoc: String, label: String, comment: String, c: Cursor): String? {
		val results = runBlockingOnWriterWithTransaction {
			if (!createStockDoc(idDoc, STOCK_OPERATION_IN, label, comment, c))
				throw MAgentException("createStockDoc", "cannot create StockIn")
			if (!closeDoc(idDoc, STOCK_OPERATION_IN))
				throw MAgentException("closeDoc", "cannot close StockIn")
			idDoc
		}

		return if (results.isSuccess) idDoc else null
	}

	fun createStockOut(idDoc: String, label: String, comment: String, c: Cursor): String? {
		val results = runBlockingOnWriterWithTransaction {
			if (!createStockDoc(idDoc, STOCK_OPERATION_OUT, label, comment, c))
				throw MAgentException("createStockDoc", "cannot create StockOut")
			if (!closeDoc(idDoc, STOCK_OPERATION_OUT))
				throw MAgentException("closeDoc", "cannot close StockOut")
		}

		return if (results.isSuccess) idDoc else null
	}

	/**
	 * Both halves use the same idDoc and cursor. createStockDoc calls moveToFirst, so the cursor
	 * is rewound before the destination stock reads it again.
	 */
	fun createStockMove(idDoc: String, label: String, comment: String, c: Cursor, stockDest: DaoStock): String? {
		val results = runBlockingOnWriterWithTransaction {
			if (!createStockDoc(idDoc, STOCK_OPERATION_MOVEOUT, label, comment, c))
				throw MAgentException("createStockDoc", "cannot create StockMove");
			if (!closeDoc(idDoc, STOCK_OPERATION_MOVEOUT))
				throw MAgentException("closeDoc", "cannot close StockMoveOut");
			if (!stockDest.createStockDoc(idDoc, STOCK_OPERATION_MOVEIN, label, comment, c))
				throw MAgentException("createStockDoc", "cannot create StockMoveIn");
			if (!stockDest.closeDoc(idDoc, STOCK_OPERATION_MOVEIN))
				throw MAgentException("closeDoc", "cannot close StockMoveIn");
		}

		return if (results.isSuccess) idDoc else null
	}

	/**
	 * closeDoc runs with fCounted false here, so the lines are added to stock as differences
	 * rather than set as counts.
	 */
	fun createStockInventory(idDoc: String, label: String, comment: String, c: Cursor): String? {
		val results = runBlockingOnWriterWithTransaction {
			if (!createStockDoc(idDoc, STOCK_OPERATION_INVENTORY, label, comment, c))
				throw MAgentException("createStockDoc", "cannot create StockInventory");
			if (!closeDoc(idDoc, STOCK_OPERATION_INVENTORY))
				throw MAgentException("closeDoc", "cannot close StockInventory");
		}

		return if (results.isSuccess) idDoc else null
	}

	companion object {

		/**
		 * Pseudo stock id that forIdStockTypeClient turns into an in-memory aggregate instead of a
		 * table row.
		 */
		val ALL_STOCKS_ID = "<all>"

		val MAX_RECURSE_CNT = 8

		fun forStockType(stockType: String?): ArrayList<DaoStock> {
			return EntityQuery.from("tblStock")
					.where(EntityQuery.builder(Type), stockType)
					.selectDaoList(DaoStock::class.java)
		}

		fun forIdStock(idStock: String?): DaoStock? {
			return idStock?.let {
				DaoRowid.getWhere(DaoStock::class.java, "tblStock", EntityQuery.builder(IDStock), it)
			}
		}

		fun forSqlid(sqlid: Long): DaoStock? {
			return DaoRowid.forSqlid(DaoStock::class.java, sqlid);
		}

		/**
		 * Resolution order: ALL_STOCKS_ID gives the aggregate, then the stock with the given id is
		 * tried. If no id matches, a commission type with a client selects the stock of Type 'G'
		 * whose IDDoc is that client; any other case selects a stock of the given type, defaulting
		 * to the mobile type. If nothing is found, the result is null.
		 */
		fun forIdStockTypeClient(idStock: String?, stockType: String?, idClient: String?): DaoStock? {
			if (Db.equalsObjects(ALL_STOCKS_ID, idStock)) {
				val stock = DaoStock()
				stock.mType = STOCK_TYPE_ALL_STOCKS
				stock.mIDStock = idStock!!
				stock.mLabel = "(Všechny sklady)"

				val q = EntityQuery.from(stock.daoTable)
				if (!isnull(stockType))
					q.where(EntityQuery.builder(Type), stockType)
				// Members are filtered by stockType only when one is given; otherwise every stock
				// is included.
				stock.mAllStocks = q.selectDaoList(DaoStock::class.java)
				return stock
			}

			var cv: ContentValues? = null
			if (!isnull(idStock))
				cv = EntityQuery.selectContentValues("select * from tblStock where IDStock=?", idStock)
			if (cv == null)
				if (STOCK_TYPE_COMISSION == stockType && !isnull(idClient))
					cv = EntityQuery.selectContentValues("select * from tblStock where Type='G' AND IDDoc=?", idClient)
				else
					cv = EntityQuery.selectContentValues("select * from tblStock where Type=?", ifnull(stockType, STOCK_TYPE_MOBILE))
			return if (cv != null) DaoStock(cv) else null
		}
	}
}
