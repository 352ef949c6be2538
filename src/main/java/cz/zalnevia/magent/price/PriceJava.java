/*
 * Price of one product, holding a unit price, its VAT id, an optional action price and bonus data.
 * The id constructor looks up the VAT id in tblProduct. The Bundle constructor copies the values
 * and looks up VAT only when the bundle lacks it. getPrice prefers the action price.
 */
package cz.zalnevia.magent.price;

import android.os.Bundle;

import cz.zalnevia.magent.core.DB;
import cz.zalnevia.magent.data.Vat;
import cz.zalnevia.magent.stock.StockItem;

public class PriceJava {

	public PriceJava(String aIDProduct)
	{
		mIDProduct = aIDProduct;
		mIDVat = DB.fetchString("select IDVAT from tblProduct where IDProduct=?", mIDProduct);
	}
	public PriceJava(Bundle b)
	{
		mIDProduct = b.getString("IDProduct");
		mIDVat = b.getString("IDVAT");
		if( DB.isDBFNull(mIDVat) )
		{
			mIDVat = DB.fetchString("select IDVAT from tblProduct where IDProduct=?", mIDProduct);
		}
		// getDouble returns 0.0 for a missing key, so this constructor never leaves mUnitPrice
		// null.
		mUnitPrice = b.getDouble("PriceUnit");
		mInclVat = b.getBoolean("InclVAT");
		mIDPriceListPackage = b.getString("IDPriceListPackage");
		this.mIDProductBonus = b.getString("IDProductBonus");
		this.mBonusMul = b.getDouble("BonusMul");
		this.mBonusPcs = b.getDouble("BonusPcs");
	}
	
	public String mIDProduct=null;
	public String mIDVat=null;
	public Double mUnitPrice=null;
	public boolean mInclVat=false;
	public String mIDPriceListPackage=null;
	public String mIDProductBonus=null;
	public Double mBonusMul;
	public Double mBonusPcs;
	public String mIDAction=null;
	public Double mActionPrice=null;
	public boolean mActionInclVat=false;
	public StockItem mStockItem=null;
	
	/**
	 * aValue is unboxed whenever either price is set, so it must then be non-null.
	 */
	public void multiplyBy(Double aValue)
	{
		if( mUnitPrice!=null )
			mUnitPrice *= aValue;
		if( mActionPrice!=null )
			mActionPrice *= aValue;
	}
	
	public Double getPrice()
	{
		// Once an action id is set, the action price is returned even if it is null.
		if( !DB.isDBFNull(this.mIDAction) )
			return this.mActionPrice;
		if( !DB.isDBFNull(this.mActionPrice) )
			return this.mActionPrice;
		if( !DB.isDBFNull(this.mUnitPrice) )
			return this.mUnitPrice;
		return 0.0;
	}	
	
	/**
	 * Converts the action price to the same VAT basis as the unit price, only when the two
	 * inclusion flags differ and a VAT id is known.
	 */
	public void normalizeActionVAT()
	{
		if( DB.isDBFNull(this.mActionPrice) ) return;
		if( this.mActionInclVat==this.mInclVat ) return;
		if( DB.isDBFNull(this.mIDVat) ) return;
		Vat vat = Vat.getVat(this.mIDVat);
		this.mActionPrice = vat.getPrice(this.mActionPrice, mActionInclVat, mInclVat);
	}

}
