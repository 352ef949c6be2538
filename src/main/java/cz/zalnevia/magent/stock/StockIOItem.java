/*
 * Stock item columns from StockItemBase, stored in tblStockIOItem.
 */
package cz.zalnevia.magent.stock;

public class StockIOItem extends StockItemBase {

	@Override
	public String getTable() {
		return "tblStockIOItem";
	}

}
