/*
 * Maps tblStockDetail rows, adding two blocked flags to the StockDetailBase columns, and finds a
 * stock row for a product by following its unit chain in tblProduct while multiplying up
 * PcsPerUnit.
 */
package cz.zalnevia.magent.stock;

import android.content.ContentValues;

import cz.zalnevia.magent.core.BO;
import cz.zalnevia.magent.core.DB;
import cz.zalnevia.magent.core.EntityQuery;

public class StockDetail extends StockDetailBase {

	public static final String Blocked = "Blocked";
	public static final String ClientBlocked = "ClientBlocked";

	public static StockDetail getRecursiveForStockProduct(String IDStock,String IDProduct) {
		if (DB.isDBFNullAny(IDStock,IDProduct)) throw new IllegalArgumentException();
		double pcs_per_unit = 1;
		StockDetail stock = null;
		// Each pass tries the stock row for curr, else moves to that product's IDUnit, stopping
		// when there is no product row, no IDUnit, or the chain returns to IDProduct. Example: A
		// has no row, PcsPerUnit 6, IDUnit B; B has a row, so B's row is returned with factor 6.
		for (String curr=IDProduct;;) {
			stock = BO.getWhere(StockDetail.class,"tblStockDetail", EntityQuery.builder(StockDetailBase.IDStock).and(StockDetailBase.IDProduct),IDStock,curr); 
			if (stock!=null) break;
			// zacina hierarchie zbozi - radek nebyl nalezen
			EntityQuery eq=EntityQuery.from("tblProduct").where(EntityQuery.builder(StockDetailBase.IDProduct),curr);
			ContentValues values=eq.selectContentValues("PcsPerUnit","IDUnit");
			if (values==null) break;
			curr=values.getAsString("IDUnit");
			if (DB.isDBFNull(curr)) break;
			if (DB.equals(IDProduct,curr)) {
				// skoncil jsem na zakladni polozce =~ hierarchie je uzavrena
				break;
			}
			pcs_per_unit*=DB.ifnull(values.getAsDouble("PcsPerUnit"),1.0);
		}
		// When nothing was found, an unsaved row with zero stock is built for the requested IDs.
		if (stock==null) {
			stock = new StockDetail();
			stock.mIDStock = IDStock;
			stock.mIDProduct = IDProduct;
			stock.mStockPcs=0.0;
		}
		stock.mTotalPcsPerUnit = pcs_per_unit;
		return stock;
	}
	
	
	public Boolean mBlocked;
	public Boolean mClientBlocked;
	/**
	 * Kept in memory only; collect does not write it.
	 */
	public double mTotalPcsPerUnit = 1;
	
	@Override
	public String getTable() {
		return "tblStockDetail"; 
	}

	@Override
	public CVHelper initialize(ContentValues values) {
		CVHelper ret = super.initialize(values);
		mBlocked = ret.getBoolean(Blocked); 
		mClientBlocked = ret.getBoolean(ClientBlocked); 
		return ret;  
	}
	
	@Override
	public CVHelper collect() {
		CVHelper ret = super.collect();
		ret.put(Blocked,mBlocked);
		ret.put(ClientBlocked,mClientBlocked);
		return ret;
	}


}
