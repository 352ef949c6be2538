/*
 * Maps the columns shared by StockItem and StockIOItem: the stock, document, product and item IDs,
 * three piece counts, a comment and an expiration date. initialize fills the public fields from
 * ContentValues after BO's own, and collect puts the same nine columns back, so any added column
 * needs a constant, a field and a line in both methods.
 */
package cz.zalnevia.magent.stock;

import android.content.ContentValues;

import cz.zalnevia.magent.core.BO;
import cz.zalnevia.magent.sql.SQLiteDateTime;

abstract public class StockItemBase extends BO {
	
	public static final String IDStock = "IDStock"; 
	public static final String IDDoc = "IDDoc"; 
	public static final String IDProduct = "IDProduct"; 
	public static final String IDItem = "IDItem";
    public static final String ReqPcs = "ReqPcs";
    public static final String StockPcs = "StockPcs";
    public static final String OldStockPcs = "OldStockPcs";
    public static final String Comment = "Comment";
    public static final String Expiration = "Expiration";
    
    public String mIDStock;
    public String mIDDoc;
    public String mIDProduct;
    public String mIDItem;
    public Double mReqPcs;
    public Double mStockPcs;
    public Double mOldStockPcs; 
    public String mComment; 
    public SQLiteDateTime mExpiration;

    @Override
	public CVHelper initialize(ContentValues values) {
		CVHelper ret = super.initialize(values);
		mIDStock = ret.getString(IDStock);
		mIDDoc = ret.getString(IDDoc);
		mIDProduct = ret.getString(IDProduct);
		mIDItem = ret.getString(IDItem);
		mStockPcs = ret.getDouble(StockPcs);
		mReqPcs = ret.getDouble(ReqPcs);
		mOldStockPcs = ret.getDouble(OldStockPcs);
		mComment = ret.getString(Comment);
		// Expiration is read through getDate into a SQLiteDateTime, the only column here that is
		// neither a string nor a Double.
		mExpiration = ret.getDate(Expiration);
		return ret; 
    }
    
    @Override
	public CVHelper collect() {
		CVHelper ret = super.collect();
		ret.put(IDStock,mIDStock); 
		ret.put(IDDoc,mIDDoc); 
		ret.put(IDProduct,mIDProduct);
		ret.put(IDItem,mIDItem);
		ret.put(StockPcs,mStockPcs);
		ret.put(ReqPcs,mReqPcs);
		ret.put(OldStockPcs,mOldStockPcs);
		ret.put(Comment,mComment);
		ret.put(Expiration,mExpiration);
		return ret; 
	}
    
    
	
}
