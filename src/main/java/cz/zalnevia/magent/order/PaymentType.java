/*
 * Loads one row of tblPaymentType into public fields and answers flag questions about it. The
 * constructor fetches the row by id through Db.INSTANCE.fetchContentValues and hands it to load.
 * load copies the plain columns, fills the four discount tiers and the six rounding values, and
 * pads the rounding parameters to six characters. isValid is true only after a non-null row has
 * been read. isCash, isEet and isFiscal each test mFlags for a single letter.
 */
package cz.zalnevia.magent.order;

import android.content.ContentValues;
import cz.zalnevia.magent.EtcKt;

import cz.zalnevia.magent.core.Db;

public class PaymentType {

	/**
	 * Column names, used as keys into the fetched ContentValues; load builds the numbered
	 * Discount, Total and InclVAT keys by concatenation rather than through these constants.
	 */
	final static public String IDPaymentType = "IDPaymentType";
	final static public String Name = "Name";
	final static public String Flags = "Flags";
	final static public String Priority = "Priority";
	final static public String DueDays = "DueDays";
	final static public String Discount1 = "Discount1";
	final static public String Discount2 = "Discount2";
	final static public String Discount3 = "Discount3";
	final static public String Discount4 = "Discount4";
	final static public String Total1 = "Total1";
	final static public String Total2 = "Total2";
	final static public String Total3 = "Total3";
	final static public String Total4 = "Total4";
	final static public String InclVAT1 = "InclVAT1";
	final static public String InclVAT2 = "InclVAT2";
	final static public String InclVAT3 = "InclVAT3";
	final static public String InclVAT4 = "InclVAT4";
	final static public String AddDiscount = "AddDiscount";
	final static public String RoundParams = "RoundParams";
	final static public String RoundItemUnit = "RoundItemUnit";
	final static public String RoundItemBase = "RoundItemBase";
	final static public String RoundItemVAT = "RoundItemVAT";
	final static public String RoundSumBase = "RoundSumBase";
	final static public String RoundSumVAT = "RoundSumVAT";
	final static public String RoundSumTotal = "RoundSumTotal";
	
	
	
	
	/**
	 * If the fetch yields null, load returns at once and the object keeps isValid false and every
	 * field at its default.
	 */
	public PaymentType(String anIDPaymentType)
	{
		load(
				Db.INSTANCE.fetchContentValues("select * from tblPaymentType where IDPaymentType=?", anIDPaymentType ));
	}
	
	boolean load(ContentValues aCV)
	{
		// Cleared first so that a null row reports invalid, although fields from an earlier load
		// stay in place.
		isValid = false;
		if( aCV == null ) return false;
		mIDPaymentType = aCV.getAsString(IDPaymentType);
		mName = aCV.getAsString(Name);
		mPriority = aCV.getAsInteger(Priority);
		mFlags = aCV.getAsString(Flags);
		// DueDays is only overwritten when the column holds a value, so a null column keeps the
		// previous value.
		if( aCV.get(DueDays) != null) mDueDays = aCV.getAsInteger(DueDays);
		
		// Tier i+1 goes to index i: for i=0 the keys are Discount1, Total1 and InclVAT1.
		for( int i=0; i<4; i++)
		{
			String s = String.valueOf(i+1);
			this.mDiscount[i] = aCV.getAsInteger("Discount" + s);
			this.mTotal[i] = aCV.getAsDouble("Total" + s);
			this.mInclVAT[i] = aCV.getAsBoolean("InclVAT" + s);
		}
		// mAddDiscount is a primitive, so the nullable Boolean passes through Db.ifnull before it
		// is stored.
		this.mAddDiscount = Db.ifnull(aCV.getAsBoolean(AddDiscount)); 

		mRoundParams = aCV.getAsString(RoundParams);
		// Rounding slots are 0 item unit, 1 item base, 2 item VAT, 3 sum base, 4 sum VAT, 5 sum
		// total; a slot whose key is absent keeps its previous value, which starts as null.
		if( aCV.containsKey(RoundItemUnit) )
			this.mRoundValue[0] = aCV.getAsDouble(RoundItemUnit);
		if( aCV.containsKey(RoundItemBase) )
			this.mRoundValue[1] = aCV.getAsDouble(RoundItemBase);
		if( aCV.containsKey(RoundItemVAT) )
			this.mRoundValue[2] = aCV.getAsDouble(RoundItemVAT);
		if( aCV.containsKey(RoundSumBase) )
			this.mRoundValue[3] = aCV.getAsDouble(RoundSumBase);
		if( aCV.containsKey(RoundSumVAT) )
			this.mRoundValue[4] = aCV.getAsDouble(RoundSumVAT);
		if( aCV.containsKey(RoundSumTotal) )
			this.mRoundValue[5] = aCV.getAsDouble(RoundSumTotal);
		// A null value becomes six X characters, and a shorter string is padded with X, so "AB"
		// becomes "ABXXXX"; longer strings are kept whole.
		if(mRoundParams == null) mRoundParams="XXXXXX";
		// pad to six round parameter characters
		if(this.mRoundParams.length() < 6)
			this.mRoundParams = (this.mRoundParams + "XXXXXX").substring(0, 6);
		
		isValid = true;
		return isValid;

	}

	public boolean isValid=false;
	public String mIDPaymentType;
	public String mName;
	public String mFlags;
	public Integer mPriority;
	public Integer mDueDays;
	public Integer mDiscount[] = new Integer[4];
	public Double mTotal[] = new Double[4];
	public Boolean mInclVAT[] = new Boolean[4];
	public boolean mAddDiscount;
	public Double mRoundValue[] = new Double[6];
	public String mRoundParams;

	/**
	 * The letters may appear anywhere and together, so "CE" makes both isCash and isEet true; a
	 * null mFlags answers false.
	 */
	public boolean isCash(){
		if(this.mFlags == null ) return false;
		return (this.mFlags.indexOf('C') >= 0);
	}
	public boolean isEet() {
		return (this.mFlags == null ? false : this.mFlags.indexOf('E') >= 0);
	}
	public boolean isFiscal() {
		return (this.mFlags == null ? false : this.mFlags.indexOf('F') >= 0);
	}
}
