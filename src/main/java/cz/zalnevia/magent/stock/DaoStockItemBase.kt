/*
 * Extends the stock-detail record with nullable item, expiration and comment columns held through
 * DaoBase delegates, and adds a lookup of a row by stock, product and item keys.
 */
package cz.zalnevia.magent.stock

import android.content.ContentValues

import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoBase
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.sql.SQLiteDateTime

abstract class DaoStockItemBase(table: String, cv: ContentValues? = null) : DaoStockDetailBase(table, cv)
{
	var mIDItem: String? by DaoBase.StringNullDelegate()

	var mExpiration: SQLiteDateTime? by DaoBase.SQLiteDateTimeNullDelegate()

	var mComment: String? by DaoBase.StringNullDelegate()

	companion object
	{
		// These are column names, and IDItem is also the third key in the lookup query.
		const val IDItem = "IDItem"

		const val Expiration = "Expiration"

		const val Comment = "Comment"

		// Looks up the row matching stock, product and item; null when any key is missing
		fun <T : DaoStockDetailBase> forIdStockIdProductIdItem(
			cls: Class<T>, table: String,
			stock: DaoStock?, product: DaoProduct?, idItem: String?) : T?
		{
			val idStock = stock?.mIDStock
			val idProduct = product?.mIDProduct

			return if (idStock != null && idProduct != null && idItem != null)
				// The keys in the query, IDStock then IDProduct then IDItem, must match the order
				// of the values passed after it.
				DaoRowid.getWhere(cls, table,
					EntityQuery.builder("IDStock").and("IDProduct").and(IDItem),
					idStock, idProduct, idItem)
			else null
		}
	}
}
