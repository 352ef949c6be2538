/*
 * Stock item columns from StockItemBase, stored in tblStockItem.
 */
package cz.zalnevia.magent.stock;

public class StockItem extends StockItemBase {

	@Override
	public String getTable() {
		return "tblStockItem";
	}
	

}
