/*
 * Holds the stock columns shared by StockDetail and StockIODetail: initialize copies them from
 * ContentValues into public fields after BO's own fields, and collect writes the same six columns
 * back, so the two lists must stay in step.
 */
package cz.zalnevia.magent.stock;

import android.content.ContentValues;

import cz.zalnevia.magent.core.BO;

abstract public class StockDetailBase extends BO {
	
	public static final String IDStock = "IDStock"; 
	public static final String IDDoc = "IDDoc"; 
	public static final String IDProduct = "IDProduct"; 
    public static final String ReqPcs = "ReqPcs";
    public static final String StockPcs = "StockPcs";
    public static final String OldStockPcs = "OldStockPcs";
    
    public String mIDStock;
    public String mIDDoc;
    public String mIDProduct;
    /**
     * Quantities are boxed Doubles and may be null.
     */
    public Double mReqPcs;
    public Double mStockPcs;
    public Double mOldStockPcs;

    @Override
	public CVHelper initialize(ContentValues values) {
		CVHelper ret = super.initialize(values);
		mIDStock = ret.getString(IDStock);
		mIDDoc = ret.getString(IDDoc);
		mIDProduct = ret.getString(IDProduct);
		mStockPcs = ret.getDouble(StockPcs);
		mReqPcs = ret.getDouble(ReqPcs);
		mOldStockPcs = ret.getDouble(OldStockPcs);  
		return ret; 
    }
    
    /**
     * StockDetail calls this first and adds its own columns to the returned helper.
     */
    @Override
	public CVHelper collect() {
		CVHelper ret = super.collect();
		ret.put(IDStock,mIDStock); 
		ret.put(IDDoc,mIDDoc); 
		ret.put(IDProduct,mIDProduct);
		ret.put(StockPcs,mStockPcs);
		ret.put(ReqPcs,mReqPcs);
		ret.put(OldStockPcs,mOldStockPcs);
		return ret; 
	}
    
    
	
}
