/*
 * Stock detail rows stored in tblStockIODetail, with getFor loading one by its sqlite_rowid.
 */
package cz.zalnevia.magent.stock;

import cz.zalnevia.magent.core.BO;
import cz.zalnevia.magent.core.DB;

public class StockIODetail extends StockDetailBase {
	

	@Override
	public String getTable() {
		return "tblStockIODetail"; 
	}
	
	public static StockIODetail getFor(long sqlid) {
		// DB.sqlidArgs supplies the bound value for the single placeholder.
		return BO.getWhere(StockIODetail.class,"tblStockIODetail","sqlite_rowid=?",DB.sqlidArgs(sqlid)); 
	}
	

}
