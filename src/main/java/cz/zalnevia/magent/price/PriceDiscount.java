/*
 * Quantity-tier pricing for one product, with up to nine tiers, each holding a threshold plus
 * either a fixed price or a discount coefficient. The id constructor leaves every tier null, so
 * getPrice then returns the default. The Bundle constructor fills the tiers from numbered keys.
 * getPrice picks the highest tier whose threshold the ordered quantity reaches.
 */
package cz.zalnevia.magent.price;

import android.os.Bundle;

import cz.zalnevia.magent.core.Db;

public class PriceDiscount {

	final static public String IDProduct = "IDPriceList";
	final static public String Pcs1 = "Pcs1";
	final static public String Pcs2 = "Pcs2";
	final static public String Pcs3 = "Pcs3";
	final static public String Pcs4 = "Pcs4";
	final static public String Pcs5 = "Pcs5";
	final static public String Pcs6 = "Pcs6";
	final static public String Pcs7 = "Pcs7";
	final static public String Pcs8 = "Pcs8";
	final static public String Pcs9 = "Pcs9";
	final static public String Price1 = "Price1";
	final static public String Price2 = "Price2";
	final static public String Price3 = "Price3";
	final static public String Price4 = "Price4";
	final static public String Price5 = "Price5";
	final static public String Price6 = "Price6";
	final static public String Price7 = "Price7";
	final static public String Price8 = "Price8";
	final static public String Price9 = "Price9";
	final static public String Coefficient1 = "Coefficient1";
	final static public String Coefficient2 = "Coefficient2";
	final static public String Coefficient3 = "Coefficient3";
	final static public String Coefficient4 = "Coefficient4";
	final static public String Coefficient5 = "Coefficient5";
	final static public String Coefficient6 = "Coefficient6";
	final static public String Coefficient7 = "Coefficient7";
	final static public String Coefficient8 = "Coefficient8";
	final static public String Coefficient9 = "Coefficient9";
	final static public String  IDPriceListPackage  = "IDPriceListPackage";
	final static public String Expiration = "Expiration";
	final static public String IDItem = "IDItem";
	
	
	

	public String mIDProduct = null;
	public Double mPcs[] = new Double[9];
	public Double mPrice[] = new Double[9];
	public Double mCoefficient[] = new Double[9];
	


	public PriceDiscount(String aIDProduct)
	{
		mIDProduct = aIDProduct;
		
	}
	
	/**
	 * Missing keys give null, and a value stored as anything but Double throws ClassCastException.
	 */
	public PriceDiscount(Bundle b)
	{
		mIDProduct = b.getString("IDProduct");
		for( int i=0; i<9; i++ ){
			mPcs[i] = (Double)b.get("Pcs"+(i+1));
			mPrice[i] = (Double)b.get("Price"+(i+1));
			mCoefficient[i] = (Double)b.get("Coefficient"+(i+1));
		}
	}
	
	/**
	 * Pcs and aDefaultPriceOrdered are unboxed, so both must be non-null. Example: thresholds
	 * Pcs1=10 and Pcs2=50 with Pcs=3 and aDefaultPriceOrdered=20 give TotalPcs=60, and the scan
	 * from index 8 down stops at index 1.
	 */
	public Double getPrice(Double aDefaultPrice, Double Pcs, Double aDefaultPriceOrdered )
	{
		Double TotalPcs = Pcs*aDefaultPriceOrdered;
		aDefaultPrice = (aDefaultPrice==null? 0.0 : aDefaultPrice);
		// highest quantity level reached wins
		for( int i=mPcs.length-1 ; i>=0; i-- )
		{
			if( mPcs[i]==null ) continue;
			// A tier with neither a price nor a coefficient is skipped, so a lower tier can still
			// apply.
			if( Db.isDBFNull(mPrice[i]) && Db.isDBFNull(mCoefficient[i]) ) continue;
			if( mPcs[i] > TotalPcs ) continue;
			// A fixed price beats the coefficient and is multiplied by aDefaultPriceOrdered; the
			// coefficient instead discounts the incoming default price. If no tier matches, the
			// default comes back, with null turned into 0.0.
			if (mPrice[i]!=null)
				aDefaultPrice = mPrice[i] * aDefaultPriceOrdered;
			else 
				aDefaultPrice = Discount.getPriceWithDiscount(aDefaultPrice,mCoefficient[i]);
			break;
		}
		
		
		return aDefaultPrice;
	}
}
